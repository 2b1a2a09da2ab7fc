package unnamed;

/**
 * Thrown by ScriptEvaluator when a formula cannot be read or computed.
 */
public final class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }
}
