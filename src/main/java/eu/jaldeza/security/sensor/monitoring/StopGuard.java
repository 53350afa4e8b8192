/*
 * Holds one-way stopping and destroyed flags, volatile for cross-thread reads; either counts as
 * stopped.
 */
package eu.jaldeza.security.sensor.monitoring;

final class StopGuard {
	private volatile boolean stopping;
	private volatile boolean destroyed;

	void markStopping() { stopping = true; }
	void markDestroyed() { destroyed = true; }
	boolean isStopped() { return stopping || destroyed; }
}
