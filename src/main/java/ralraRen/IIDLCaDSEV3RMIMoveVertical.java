package ralraRen;

/**
 * Vertical moves; each takes a motor number, and moveVerticalToDegree also takes a target degree.
 */
public interface IIDLCaDSEV3RMIMoveVertical {
    /**
    * @param motor argument of type int
    * @param degree argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void moveVerticalToDegree(int motor, int degree) throws Exception;

    /**
    * @param motor argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void stop(int motor) throws Exception;

}
