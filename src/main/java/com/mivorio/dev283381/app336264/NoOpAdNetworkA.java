/*
 * Ad network that does nothing. createView returns null, every boolean method reports false, and
 * both the container id and layout id are 0. It can stand in a network slot without showing or
 * loading anything.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetworkA extends AdNetwork {

	@Override
	public final View createView(LayoutInflater inflater) {
		return null;
	}

    @Override
	protected final boolean loadInto(View group) {
		return false;
	}

    @Override
	protected final boolean isLoaded() {
		return false;
	}

    @Override
	public final boolean prepare(Activity context) {
		return false;
	}

    @Override
	public final boolean showAd(Activity context, ViewGroup adlayout, AdCallback shareId) {
		return false;
	}

	@Override
	protected final int getContainerId() {
		return 0;
	}
	
	@Override
	protected final int getLayoutId() {
		return 0;
	}
}
