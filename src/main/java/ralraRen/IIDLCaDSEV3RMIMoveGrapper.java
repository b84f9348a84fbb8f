package ralraRen;

/**
 * Gripper operations; the stub sends each method name as the request's FunctionName.
 */
public interface IIDLCaDSEV3RMIMoveGrapper {
    /**
    * @param index argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void grap(int index) throws Exception;

    /**
    * @param index argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void release(int index) throws Exception;

}
