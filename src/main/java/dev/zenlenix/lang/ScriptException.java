package dev.zenlenix.lang;

/** A script error, with the 1-based line it is about, or 0 when that is not known. */
public class ScriptException extends RuntimeException {
    private final int line;

    public ScriptException(String message) {
        this(message, 0);
    }

    public ScriptException(String message, int line) {
        super(message);
        this.line = line;
    }

    public int line() {
        return line;
    }
}
