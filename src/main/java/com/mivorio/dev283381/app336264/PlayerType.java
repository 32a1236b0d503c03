/*
 * Holds one constant, STREAM, its only possible non-null value.
 */
package com.mivorio.dev283381.app336264;

public enum PlayerType { STREAM }
