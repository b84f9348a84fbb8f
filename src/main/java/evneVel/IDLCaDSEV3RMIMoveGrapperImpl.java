package evneVel;

import ralraRen.IIDLCaDSEV3RMIMoveGrapper;

/**
 * This class is used to execute incomming rmi remote requests. It is a skeletonclass.
 */

public class IDLCaDSEV3RMIMoveGrapperImpl implements IIDLCaDSEV3RMIMoveGrapper {
    /**
     * Calls are forwarded to this target.
     */
    IIDLCaDSEV3RMIMoveGrapper  self = null;

    public IDLCaDSEV3RMIMoveGrapperImpl(IIDLCaDSEV3RMIMoveGrapper  _self)
    {
        self = _self;
    }

    public void grap(int index)
    {
        // Failures, including a null target, are printed here and never reach the caller.
        try
        {
            self.grap(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release(int index)
    {
        try
        {
            self.release(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
