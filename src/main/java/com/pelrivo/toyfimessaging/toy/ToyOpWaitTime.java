package com.pelrivo.toyfimessaging.toy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Completes after waitMs milliseconds on a Timer thread, or when cancelled.
 */
class ToyOpWaitTime implements ToyOp {
	enum Status {
		IDLE,
		EXECUTING,
		COMPLETE
	}
	
	private volatile Status status = Status.IDLE;
	private Timer timer;
	private int waitMs;
	
	public ToyOpWaitTime(int inWaitMs) {
		waitMs = inWaitMs;
	}

	@Override public boolean isComplete() {
		return (status == Status.COMPLETE);
	}

	@Override public void execute() {
		assert(status == Status.IDLE);
		
		status = Status.EXECUTING;
		
		if (timer == null)
			timer = new Timer();
			
		timer.schedule(new TimerTask() {
			@Override public void run() {
				cancel();
			}
		}, waitMs);
	}
	
	@Override public synchronized void cancel() {
		if (status == Status.EXECUTING)
			end();
	}
	
	private void end() {
		status = Status.COMPLETE;
		// The timer is only null once end() has run. Timer and caller both come through the
		// synchronized cancel(), and status only leaves EXECUTING here, so it runs once per execute.
		timer.cancel();
		timer.purge();
		timer = null;
	}
}
