/*
 * Shows a group of views one at a time in turn, posting a runnable on this Handler every half
 * cycle that hides the current view and shows the next. When the cycle is not running, all views
 * are shown or hidden together according to isShowAll, and stop() restores that state.
 */
package com.caldafen.uihelper;

import android.os.Handler;
import android.view.View;

public class ViewCycler extends Handler {
	
	private static final int CYCLEMS_DEFAULT = 1000;

	
	private View[] targets;
	private int cycleDelayMs;
	private boolean isShowAll = false;
	private boolean active = false;
	private int lastTargetIdx = 0;
	private Runnable cycleRunnable;
	
	
	public ViewCycler(View[] inTargets, int blinkCycleMs) {
		targets = inTargets;
		// Each view stays up for half the cycle, so the default 1000 ms gives 500 ms per view.
		cycleDelayMs = blinkCycleMs>>1;
		
		cycleRunnable = new Runnable() {
			@Override
			public void run() {
				updateAnim();
			}
		};
		
		// make sure the start blink state starts off correct
		setCycleTargetsVisible(isShowAll);
	}
	
	public ViewCycler(View[] inTargets) {
		this(inTargets, CYCLEMS_DEFAULT);
	}
	
	public boolean isActive() {
		return active;
	}
	public void setShowAll(boolean visible) {
		isShowAll = visible;
		if (!active) {
			setCycleTargetsVisible(visible);
		}
	}
	
	public void start() {
		if (!active) {
			active = true;
			// Starting at -1 makes the first updateAnim() skip the hide step and show index 0.
			lastTargetIdx = -1;
			setCycleTargetsVisible(false);
			updateAnim();
		}
	}
	
	public void stop() {
		if (active) {
			active = false;
			setCycleTargetsVisible(isShowAll);
			removeCallbacks(cycleRunnable);
		}
	}
	
	private void setCycleTargetsVisible(boolean isVisible) {
		int state = isVisible ? View.VISIBLE : View.INVISIBLE;

		for (View target : targets) {
			target.setVisibility(state);
		}
	}
	
	private void updateAnim() {
		
		if (lastTargetIdx>=0) 
			targets[lastTargetIdx].setVisibility(View.INVISIBLE);
			
		lastTargetIdx++;
		// Wraps round, so with three views the order is 0, 1, 2, 0.
		if (lastTargetIdx>=targets.length)
			lastTargetIdx = 0;
		
		targets[lastTargetIdx].setVisibility(View.VISIBLE);
		postDelayed(cycleRunnable, cycleDelayMs);
	}
	
	
}
