/*
 * Handle for a background toy task that can be cancelled or waited on until it finishes.
 */
package com.pelrivo.toyfimessaging.toy;

interface ToyTask {
	boolean cancel(boolean mayInterruptIfRunning);
	void waitComplete();
}
