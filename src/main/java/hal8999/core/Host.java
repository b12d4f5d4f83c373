/*
 * What the machine runs in: it paces the emulated time to real time in synced mode (one tick of
 * 80486 units is 1/600 s), runs unpaced in turbo, and mixes the samples of the boards in the
 * slots into an audio line at the rate the boards are built with, one sample for each
 * 1/rate s of emulated time.
 */
package hal8999.core;

import hal8999.util.HexFormat;
import hal8999.util.MenuItems;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class Host {
	private static final long TICK_UNITS = 80486;
	// units of one emulated second: 803331 a frame, 60 frames
	private static final long SECOND_UNITS = 803331L * 60;
	private static final long TICK_NANOS = TICK_UNITS * 1_000_000_000L / SECOND_UNITS;

	private final MachineContext context;
	private final int sampleRate;
	private final boolean turboAtStart;
	private volatile boolean turbo;
	public Interrupts interrupts;
	private SourceDataLine line;
	private PortBus[] sources = new PortBus[0];
	private byte[] buffer = new byte[0];
	private long sampleClock;
	private long anchor;
	private long ticks;

	/**
	 * sampleRate 0 leaves the sound off.
	 */
	public Host(MachineContext context, int sampleRate, boolean turbo) {
		this.context = context;
		this.sampleRate = sampleRate;
		this.turboAtStart = this.turbo = turbo;
		if (sampleRate <= 0) {
			return;
		}
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(sampleRate, 16, 1, true, false));
			line.open(line.getFormat(), sampleRate / 5 * 2);
			line.start();
		} catch (Exception e) {
			HexFormat.warn("SOUND", e);
			line = null;
		}
	}

	public boolean isEnabled() {
		return turboAtStart;
	}

	public void setTurbo(boolean turbo) {
		this.turbo = turbo;
	}

	public boolean checkTurbo() {
		return turbo;
	}

	public void setInterrupts(Interrupts interrupts) {
		this.interrupts = interrupts;
	}

	public void keyTyped(int code) {
		if (interrupts != null) {
			interrupts.keyTyped(code);
		}
	}

	/**
	 * A tick of the fast path: the sound is made but dropped where the line is full.
	 */
	public void execute() {
		mix(true);
	}

	public int runFast(int units) {
		return units;
	}

	public void beginSynced(boolean hack) {
		if (anchor == 0) {
			anchor = System.nanoTime();
			ticks = 0;
		}
	}

	/**
	 * A tick of the synced path: waits until real time reaches the emulated time, or starts
	 * anew when it is more than 0.2 s behind.
	 */
	public void executeSynced(boolean hack) {
		mix(false);
		long wait = anchor + ++ticks * TICK_NANOS - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else if (wait < -200_000_000L) {
			anchor = System.nanoTime();
			ticks = 0;
		}
	}

	public int runSynced(int units) {
		return units;
	}

	/**
	 * The machine stopped running; pacing starts anew when it goes on.
	 */
	public void endFrame() {
		anchor = 0;
	}

	public void reset(boolean power) {
		sources = new PortBus[] { board(context.firstSlot), board(context.secondSlot), board(context.thirdSlot) };
		sampleClock = 0;
		anchor = 0;
	}

	public void exit() {
		if (line != null) {
			line.drain();
			line.close();
		}
	}

	private static PortBus board(MenuItems slot) {
		return slot != null && slot.value instanceof PortBus ? (PortBus) slot.value : null;
	}

	/**
	 * Sums one sample of every board for each sample period in a tick, as 16-bit little-endian.
	 */
	private void mix(boolean drop) {
		if (line == null) {
			return;
		}
		sampleClock += sampleRate * TICK_UNITS;
		int count = (int) (sampleClock / SECOND_UNITS);
		sampleClock -= count * SECOND_UNITS;
		if (buffer.length < count * 2) {
			buffer = new byte[count * 2];
		}
		for (int i = 0; i < count; i++) {
			int sample = 0;
			for (PortBus source : sources) {
				if (source != null) {
					sample += source.sampleNext();
				}
			}
			sample = Math.max(-32768, Math.min(32767, sample));
			buffer[i * 2] = (byte) sample;
			buffer[i * 2 + 1] = (byte) (sample >> 8);
		}
		if (!drop || line.available() >= count * 2) {
			line.write(buffer, 0, count * 2);
		}
	}
}
