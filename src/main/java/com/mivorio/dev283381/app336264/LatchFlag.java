/*
 * One-way flag: latch sets it and isLatched reads it, with nothing here to clear it.
 */
package com.mivorio.dev283381.app336264;

public final class LatchFlag implements Latch {

    private boolean latched;

    @Override
    public final void latch() {
        latched = true;
    }

    @Override
    public final boolean isLatched() {
        return latched;
    }
}
