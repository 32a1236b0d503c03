/*
 * Supplies a ViewProvider that does nothing: it reports zero width and height, creates no view
 * (null), and returns false from prepare, attach, bindView and isConfigured.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class EmptyPanelFragment extends ViewProvider {

	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected boolean bindView(View event) {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		return null;
	}

	@Override
	public boolean attach(Activity activity, ViewGroup headerViewLayout, ViewOptions options) {
		return false;
	}

	@Override
	public boolean prepare(Activity activity) {
		return false;
	}

	@Override
	protected boolean isConfigured() {
		return false;
	}

	@Override
	protected int getWidth() {
		return 0;
	}
	
	
}
