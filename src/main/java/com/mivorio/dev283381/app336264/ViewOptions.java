package com.mivorio.dev283381.app336264;

/**
 * Options for attaching a ViewProvider's view.
 */
public class ViewOptions {
}
