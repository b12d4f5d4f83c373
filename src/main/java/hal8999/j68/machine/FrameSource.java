/*
 * The CPU's request lines. signal() raises interrupt sources (the video controller raises 4 at
 * each frame start), which hold the IRQ line until the program acknowledges them by reading
 * $EE20; clear() drops them all and pulls the reset line, which the CPU takes at its next step.
 */
package hal8999.j68.machine;

public final class FrameSource {
	private volatile int pending;
	private volatile boolean resetLine;

	public synchronized void signal(int sources) {
		pending |= sources;
	}

	public synchronized void clear() {
		pending = 0;
		resetLine = true;
	}

	public int pending() {
		return pending;
	}

	public synchronized int acknowledge() {
		int sources = pending;
		pending = 0;
		return sources;
	}

	public synchronized boolean takeReset() {
		boolean reset = resetLine;
		resetLine = false;
		return reset;
	}
}
