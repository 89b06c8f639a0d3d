/*
 * Outcomes a toy task can report: SUCCESS or one of the named FAIL_ reasons.
 */
package com.pelrivo.toyfimessaging.toy;

public enum StatusToyTask {
    FAIL_REQUIREFIRMWAREUPDATE,
    FAIL_ERROR,
    FAIL_BUSY,
    FAIL_DEVICENOTCOMPATIBLE,
    FAIL_NODEVICEFOUND,
    FAIL_BLENOTSUPPORTED,
    FAIL_CANCELLED,
    SUCCESS,
}
