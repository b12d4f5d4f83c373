/*
 * Base of an emulated machine. It runs on its own thread: a power-on reset, then execute() until
 * exit(). halt() stops the running loops at their next check and syncFrame() holds the thread
 * until resume(); the slots hold the boards that the settings choose.
 */
package hal8999.core;

import hal8999.core.cpu.engine.CpuMonitor;
import hal8999.util.MenuItems;

import java.io.File;

public abstract class Machine implements Runnable {
	protected final MachineContext context;
	public Channel channel;
	public CpuMonitor monitor;
	public Device clock;
	public Device[] devices;
	public Device video;
	public Host host;
	public PortBus portBus;
	public volatile boolean executing;
	public volatile boolean running = true;
	public volatile boolean hackMode;
	public volatile int speedShift;
	public int clockRate = 753000;
	private boolean halted;
	private boolean restart;

	public Machine(MachineContext context, Host host) {
		this.context = context;
		this.host = host;
	}

	@Override
	public void run() {
		reset(true);
		execute();
	}

	/**
	 * Holds the machine thread while it is halted or stopped, and resets the machine when it
	 * leaves the halt of the reset keys.
	 */
	protected final void syncFrame() throws InterruptedException {
		boolean reset;
		synchronized (this) {
			while (executing && (halted || !running)) {
				wait();
			}
			reset = restart;
			restart = false;
		}
		if (reset) {
			reset(false);
		}
	}

	public final synchronized void halt() {
		halted = true;
		running = false;
	}

	public final synchronized void resume() {
		halted = false;
		running = true;
		notifyAll();
	}

	/**
	 * setHalted(false) ends the halt of the reset keys, and the machine resets before it goes on.
	 */
	public final synchronized void setHalted(boolean halted) {
		this.halted = halted;
		restart = !halted;
		notifyAll();
	}

	public final synchronized boolean isHalted() {
		return halted || !running;
	}

	/**
	 * Ends execute() and with it the machine thread.
	 */
	public final synchronized void exit() {
		executing = false;
		running = false;
		notifyAll();
	}

	/**
	 * Puts the board of choice selection into slot 1 (bus), 2 (PIA) or 3 (printer).
	 */
	public void setSlot(int slot, int selection) {
		MenuItems items = slot == 1 ? context.firstSlot : slot == 2 ? context.secondSlot : context.thirdSlot;
		items.select(selection);
	}

	protected abstract void reset(boolean power);
	protected abstract void execute();
	public abstract boolean isTurbo();
	public abstract void handleResetKeys(boolean counterPressed, boolean counterReleased);
	public abstract boolean toggleBit(int index);
	public abstract boolean isFrameReady();
	public abstract boolean canEdit();
	public abstract void showEditor();
	public abstract void showPanel();
	public abstract File load(File in);
	public abstract File save(File in);
}
