package ralraRen;

/**
 * Horizontal moves; the stub sends motor then degree as parameter positions 1 and 2.
 */
public interface IIDLCaDSEV3RMIMoveHorizontally {
    /**
    * @param motor argument of type int
    * @param degree argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void moveMoveHorizontallyToDegree(int motor, int degree) throws Exception;

    /**
    * @param motor argument of type int
    * @throws Exception throws an exception when an error occurs
    */
    public void stop(int motor) throws Exception;

}
