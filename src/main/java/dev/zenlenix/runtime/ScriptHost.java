package dev.zenlenix.runtime;

/** The engine's host a run belongs to. It is handed in by the engine and only passed through. */
public interface ScriptHost {
}
