/*
 * Blinks one view by flipping it between visible and invisible every half cycle, using this
 * Handler to repost a runnable on itself. start() does the first flip at once and schedules the
 * next one. stop() cancels the pending runnable and restores the resting visibility kept in
 * isVisibleInitial.
 */
package com.caldafen.uihelper;

import android.os.Handler;
import android.view.View;

public class ViewBlinker extends Handler {
	
	private static final int CYCLEMS_DEFAULT = 1000;

	
	private View target;
	private int blinkDelayMs;
	private boolean isVisibleInitial;
	private boolean active = false;
	private Runnable blinkRunnable;
	
	
	public ViewBlinker(View inTarget, boolean visibleInitial, int blinkCycleMs) {
		target = inTarget;
		isVisibleInitial = visibleInitial;
		// Each flip lasts half the cycle, so the default 1000 ms gives 500 ms shown and 500 ms
		// hidden.
		blinkDelayMs = blinkCycleMs>>1;
		
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				updateBlinkState();
			}
		};
		
		// make sure the start blink state starts off correct
		target.setVisibility(!isVisibleInitial ? View.INVISIBLE : View.VISIBLE);
	}
	
	public ViewBlinker(View inTarget, boolean visibleInitial) {
		this(inTarget, visibleInitial, CYCLEMS_DEFAULT);
	}
	
	public boolean isActive() {
		return active;
	}
	public void setVisibility(boolean visible) {
		isVisibleInitial = visible;
		// While blinking, only the stored resting state changes, and stop() applies it later.
		if (!active) {
			target.setVisibility(isVisibleInitial ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void start() {
		if (!active) {
			active = true;
			updateBlinkState();
		}
	}
	
	public void stop() {
		if (active) {
			active = false;
			target.setVisibility(!isVisibleInitial ? View.INVISIBLE : View.VISIBLE);
			removeCallbacks(blinkRunnable);
		}
	}
	
	private void updateBlinkState() {
		target.setVisibility((target.getVisibility()==View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
		postDelayed(blinkRunnable, blinkDelayMs);
	}
	
	
}
