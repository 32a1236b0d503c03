package com.mivorio.dev283381.app336264;

/** Written into a serializer's state field (from any thread) to ask it to stop; it polls the field while it works. */
public enum CancelState { CANCELLED }
