/*
 * Interface pairing a one-way set call with a read of it.
 */
package com.mivorio.dev283381.app336264;

/**
 * A flag that can be set once and read back.
 */
public interface Latch {
    void latch();

    boolean isLatched();
}
