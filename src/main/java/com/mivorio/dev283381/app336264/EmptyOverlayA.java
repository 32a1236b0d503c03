/*
 * Supplies an OverlayProvider whose show does nothing and whose prepare and isConfigured return
 * false.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;

public final class EmptyOverlayA extends OverlayProvider {

	@Override
	protected void show() {
		
	}

	@Override
	protected boolean prepare(Activity activity) {
		return false;
	}

	@Override
	protected boolean isConfigured() {
		return false;
	}

}
