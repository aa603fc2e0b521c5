// Stands in for Beat of the vendor's customised jbosh library, com.melmevo.jbosh (not served by a registry):
// one heartbeat's start and stop times in milliseconds (stop -1 while it runs).
package com.melmevo.jbosh;

public class Beat {

	private final long startTime;
	private long stopTime;

	public Beat(long startTime, long stopTime) {
		this.startTime = startTime;
		this.stopTime = stopTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	/** The heartbeat's length in seconds. */
	public long getSetp() {
		return (stopTime - startTime) / 1000;
	}
}
