package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** The runnable pieces a parsed script line becomes. */
public final class Node {

    private Node() {
    }

    /** A line that does something. */
    public interface Statement {
        void exec(ExecutionContext ctx);
    }

    /** Anything that stands for a value. */
    public interface Expression {
        Object eval(ExecutionContext ctx);
    }

    /** A place a value can be read from and written to. */
    public interface Target {
        Object get(ExecutionContext ctx);

        void set(ExecutionContext ctx, Object value);
    }

    /** A constant. */
    public static final class Literal implements Expression {
        public final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(ExecutionContext ctx) {
            return value;
        }
    }

    /** The player the run is about. */
    public static final class PlayerRef implements Expression {
        @Override
        public Object eval(ExecutionContext ctx) {
            return ctx.player;
        }
    }

    /** The value held in one of the run's local slots. */
    public static final class Stored implements Expression {
        public final int slot;

        public Stored(int slot) {
            this.slot = slot;
        }

        @Override
        public Object eval(ExecutionContext ctx) {
            return ctx.locals[slot];
        }
    }
}
