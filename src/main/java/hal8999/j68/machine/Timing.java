/*
 * The machine's time base: tick() comes every 80486 units, 600 times an emulated second, and the
 * timing reports at exit how much emulated time passed in how much real time.
 */
package hal8999.j68.machine;

import hal8999.core.Device;
import hal8999.core.Machine;
import hal8999.core.MachineContext;
import hal8999.util.HexFormat;

public final class Timing extends Device {
	private final int[] profile;
	private long ticks;
	private long started;

	/**
	 * Model number and ticks per emulated second.
	 */
	public static int[] forModel(int model) {
		return new int[] { model, 600 };
	}

	public Timing(MachineContext context, Machine machine) {
		profile = context.timingProfile;
	}

	public void start(int clockRate) {
		started = System.nanoTime();
		HexFormat.log("TIMING", "model " + profile[0] + ", " + clockRate + " Hz");
	}

	public void tick() {
		ticks++;
	}

	public void reset(boolean power) {
		ticks = 0;
		started = System.nanoTime();
	}

	@Override
	public void exit() {
		HexFormat.log("TIMING", String.format("%.2f s emulated in %.2f s", (double) ticks / profile[1], (System.nanoTime() - started) / 1e9));
	}
}
