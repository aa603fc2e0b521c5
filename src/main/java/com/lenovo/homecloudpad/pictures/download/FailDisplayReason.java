/*
 * Reasons passed to a listener when a display request fails.
 */
package com.lenovo.homecloudpad.pictures.download;

public enum FailDisplayReason {
    IO_ERROR, OUT_OF_MEMORY, UNKNOWN_ERROR,
}
