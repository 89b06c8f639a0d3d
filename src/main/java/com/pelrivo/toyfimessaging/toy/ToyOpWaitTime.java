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
	
	private Status status = Status.IDLE;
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
				end();
			}
		}, waitMs);
	}
	
	@Override public void cancel() {
		if (status == Status.EXECUTING)
			end();
	}
	
	private void end() {
		status = Status.COMPLETE;
		// The timer is only null once end() has run. Status only leaves EXECUTING through end(),
		// so it runs once per execute.
		timer.cancel();
		timer.purge();
		timer = null;
	}
}
