/*
 * Contract for objects that can report whether they are still active.
 */
package com.mivorio.dev283381.app336264;

public interface Cancellable {

   public boolean isActive();

}
