/*
 * Contract for one-shot toy operations: start with execute, poll isComplete, stop early with
 * cancel.
 */
package com.pelrivo.toyfimessaging.toy;

interface ToyOp {
    boolean isComplete();
    void execute();
    void cancel();
}
