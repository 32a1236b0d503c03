package com.mivorio.dev283381.app336264;

/** The error statuses of a playlist manager (see {@link PlaylistStatus}). */
public enum ErrorType { ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING }
