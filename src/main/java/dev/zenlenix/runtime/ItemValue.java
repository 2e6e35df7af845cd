package dev.zenlenix.runtime;

/** The runtime's item, made from a stack or from another value. */
public final class ItemValue {
    private final Object base;

    public ItemValue(Object base) {
        this.base = base;
    }

    /** The value this item was made from. */
    public Object base() {
        return base;
    }
}
