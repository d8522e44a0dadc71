package link.systemlukas.serverbridge.bridge;

/**
 * A request that failed: {@code offline} (never connected / connection lost), {@code timeout} (the
 * backend did not answer in time), or whatever error code the backend answered with.
 */
public final class BridgeException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String code;

    public BridgeException(String code, String message) {
        // With no message the code doubles as the message, so getMessage() is never null.
        super(message == null ? code : message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
