package dev.zenlenix.runtime;

import java.util.UUID;

/** What one run of a block works in: who it is for, what started it, and its local slots. */
public final class ExecutionContext {
    public final ScriptHost host;
    public final String script;
    public final UUID playerId;
    public final Object player;
    public final Object sender;
    public final Object event;
    public final String[] args;
    /** The run's local slots, all empty at the start. */
    public final Object[] locals;

    public ExecutionContext(ScriptHost host, String script, int localCount, UUID playerId,
                            Object player, Object sender, Object event, String[] args) {
        this.host = host;
        this.script = script;
        this.playerId = playerId;
        this.player = player;
        this.sender = sender;
        this.event = event;
        this.args = args;
        this.locals = new Object[localCount];
    }
}
