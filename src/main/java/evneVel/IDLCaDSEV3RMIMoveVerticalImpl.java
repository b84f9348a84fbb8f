/*
 * Passes vertical move and stop requests on to the wrapped IIDLCaDSEV3RMIMoveVertical, printing
 * any exception it throws instead of passing it up to the caller.
 */
package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveVertical;

/**
 * This class is used to execute incomming rmi remote requests. It is a skeletonclass.
 */

public class IDLCaDSEV3RMIMoveVerticalImpl implements IIDLCaDSEV3RMIMoveVertical {
    IIDLCaDSEV3RMIMoveVertical  self = null;

    /**
     * The delegate is stored as given; with a null one, each call prints a NullPointerException
     * and returns.
     */
    public IDLCaDSEV3RMIMoveVerticalImpl(IIDLCaDSEV3RMIMoveVertical  _self)
    {
        self = _self;
    }

    public void moveVerticalToDegree(int motor, int degree)
    {
        try
        {
            self.moveVerticalToDegree(motor, degree);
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
