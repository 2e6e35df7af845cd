package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ScriptHost;

import java.util.List;
import java.util.UUID;

/** One block of a script: its statements and how many local slots they use. */
public final class Trigger {
    private final String script;
    private final int localCount;
    private final List<Node.Statement> statements;

    Trigger(final String script, final int localCount, final List<Node.Statement> statements) {
        this.script = script;
        this.localCount = localCount;
        this.statements = statements;
    }

    /** Runs the statements in order in a fresh context, and gives that context back. */
    public ExecutionContext run(final ScriptHost host, final UUID playerId, final Object player,
                                final Object sender, final Object event, final String[] args) {
        final ExecutionContext ctx = new ExecutionContext(host, script, localCount, playerId, player,
                sender, event, args);
        for (final Node.Statement statement : statements) {
            statement.exec(ctx);
        }
        return ctx;
    }
}
