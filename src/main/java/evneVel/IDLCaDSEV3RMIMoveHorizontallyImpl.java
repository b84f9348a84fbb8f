/*
 * Forwards horizontal move and stop requests to the wrapped IIDLCaDSEV3RMIMoveHorizontally,
 * printing any exception it throws instead of passing it up, so both methods return normally
 * whatever the delegate does.
 */
package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveHorizontally;

/**
 * This class is used to execute incomming rmi remote requests. It is a skeletonclass.
 */

public class IDLCaDSEV3RMIMoveHorizontallyImpl implements IIDLCaDSEV3RMIMoveHorizontally {
    /**
     * Every call goes to this delegate, which must be given through the constructor before any
     * method runs.
     */
    IIDLCaDSEV3RMIMoveHorizontally  self = null;

    public IDLCaDSEV3RMIMoveHorizontallyImpl(IIDLCaDSEV3RMIMoveHorizontally  _self)
    {
        self = _self;
    }

    public void moveMoveHorizontallyToDegree(int motor, int degree)
    {
        try
        {
            self.moveMoveHorizontallyToDegree(motor, degree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop(int motor)
    {
        try
        {
            self.stop(motor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
