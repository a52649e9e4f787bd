package kd.bos.exception;

/** Stand-in for the host platform: the platform's error codes. */
public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError");
}
