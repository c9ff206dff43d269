package com.amazon.ion.impl;

/**
 * Holds the default method implementation for {@link SystemValueIterator}.
 */
public final class SystemValueIterator$_CC {

    /**
     * Dispatches to me.next() virtually, so the implementing class's override decides the result.
     */
    public static Object $default$next(SystemValueIterator me) {
        return me.next();
    }
}
