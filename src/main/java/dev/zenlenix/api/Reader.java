package dev.zenlenix.api;

/** One line of script, handed to an add-on's rules to read. */
public final class Reader {
    private final String line;

    public Reader(String line) {
        this.line = line;
    }

    /** The line's text. */
    public String line() {
        return line;
    }
}
