package kd.bos.exception;

/** Stand-in for the host platform: the platform's unchecked exception. */
public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code) {
        super(code.getCode() + ": " + cause, cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
