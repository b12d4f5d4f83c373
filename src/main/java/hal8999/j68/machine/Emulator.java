/*
 * Builds and runs one emulated machine in one of four variants, chosen by which ROM slot in the
 * context is filled. The constructor wires a matching renderer unit, video controller, timing and
 * interrupts, then attaches port devices to the I/O map. Each pass of execute() updates the video
 * controller and reads the turbo state. It then steps the CPU, or the debug monitor, and passes
 * the cycle counts through the video controller into the host in fast or synced mode. Every 80486
 * accumulated cycles it fires a host and timing tick, and leftover cycles carry into the next pass
 * through the cycles field.
 */
package hal8999.j68.machine;

import hal8999.core.Channel;
import hal8999.core.Device;
import hal8999.core.Host;
import hal8999.core.Interrupts;
import hal8999.core.Machine;
import hal8999.core.MachineContext;
import hal8999.core.cpu.engine.Cpu;
import hal8999.core.cpu.engine.CpuMonitor;
import hal8999.util.HexFormat;
import hal8999.util.MenuItems;
import hal8999.j68.RenderContext;
import hal8999.j68.render.CrtController;
import hal8999.j68.render.TileRenderer;
import hal8999.j68.machine.unit.MainUnit;
import hal8999.j68.machine.unit.MainUnitModel1;
import hal8999.j68.machine.unit.MainUnitModel2;
import hal8999.j68.machine.unit.MainUnitModel3;

import java.io.File;

public final class Emulator extends Machine {
	private Timing timing;
	private CrtController memory;
	private FrameSource display;
	private MainUnit renderer;
	private Controller input;
	private Cpu cpu;

	private int model;
	private boolean resetPending;
	private int toggleBits;
	private boolean turbo;
	private int cycles;
	private boolean powerFailure;
	private boolean firstRun = true;

	/**
	 * Returns the option menu for a model or option-group id: ids 0 to 3 share one seven-entry
	 * menu with third argument 1048575, 8 gets the multiplier labels, 9 to 11 get debug and trace
	 * groups, and any other id leaves config null.
	 */
	public static final MenuItems createModelConfig(int model) {
		MenuItems config = null;

		switch (model) {
		case 0:
		case 1:
		case 2:
		case 3:
			config = new MenuItems(new String[] { null, null, null, null, null, null, null }, null, 1048575);
			break;
		case 8:
			config = new MenuItems(new String[] { "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64" }, (byte) 0);
			break;
		case 9:
			config = new MenuItems(new String[] { "Debug : Main CPU [#1]", null }, null, 0xff);
			break;
		case 10:
			config = new MenuItems(new String[] { "Trace : GUI Thread - Keycode", "Trace : DEBUGGER - Register", null, null, null, null }, null, 0xff);
			break;
		case 11:
			config = new MenuItems();
			break;

		}
		return config;
	}


	/**
	 * Only the first filled ROM slot among 6, 5 and 4 decides the variant, and with none filled
	 * the base unit is built; for example romFiles[6] null and romFiles[5] set gives model 2 with
	 * MainUnitModel2. Every branch must set timing, memory and renderer because the code after the
	 * branches uses them.
	 */
	public Emulator(RenderContext context, Host host) {
		super(context, host);

		context.screenMode = 1;
		context.overlay = null;
		context.screenWidth = 256;
		context.screenHeight = 192;

		display = new FrameSource();
		PortAdapter portAdapter = new PortAdapter(context);
		Device[] ports = new Device[] { portAdapter };
		// The assignment also stores the new channel in the inherited channel field, and the
		// Controller constructor registers itself as that channel's bus.
		input = new Controller(channel = new Channel(2573));

		Interrupts interrupts;
		// One 65536-entry array is handed to both the video controller and the renderer unit, so
		// both work on the same video memory.
		int[] videoRam = new int[65536];
		if (context.romFiles[6] != null) {
			model = selectModel(context, 3);
			if (context.machineName == null) {
				context.machineName = "MB-6885";
			}
			context.menuItems = createModelConfig(model);
			// ORing with 0xffff sets the low 16 option bits before the menu filters the flags.
			context.optionFlags = context.menuItems.filter(context.optionFlags | 0xffff);
			context.timingProfile = Timing.forModel(4);
			timing = new Timing(context, this);
			TileRenderer tiles = new TileRenderer(context, display, videoRam);
			// Model 3 uses the TileRenderer as its video controller and also passes it to the
			// renderer unit as a separate argument.
			memory = tiles;
			renderer = new MainUnitModel3(context, display, videoRam, tiles, timing, input);
			interrupts = new Interrupts(context, portAdapter, renderer, input);
		} else if (context.romFiles[5] != null) {
			model = selectModel(context, 2);
			if (context.machineName == null) {
				context.machineName = "MB-6881";
			}
			context.menuItems = createModelConfig(model);
			context.optionFlags = context.menuItems.filter(context.optionFlags | 0xffff);
			// Models 0 to 2 clear attachment 1, while model 3 leaves it as it is.
			context.attachments[1] = null;
			context.timingProfile = Timing.forModel(3);
			timing = new Timing(context, this);
			memory = new CrtController(context, display, videoRam);
			renderer = new MainUnitModel2(context, display, videoRam, memory, timing, input);
			interrupts = new Interrupts(context, portAdapter, renderer, input);
		} else if (context.romFiles[4] != null) {
			model = selectModel(context, 1);
			if (context.machineName == null) {
				context.machineName = "MB-6880L2";
			}
			context.menuItems = createModelConfig(model);
			context.optionFlags = context.menuItems.filter(context.optionFlags | 0xffff);
			context.attachments[1] = null;
			context.timingProfile = Timing.forModel(2);
			timing = new Timing(context, this);
			memory = new CrtController(context, display, videoRam);
			renderer = new MainUnitModel1(context, display, videoRam, memory, timing, input);
			interrupts = new Interrupts(context, portAdapter, renderer, input);
		}
		else {
			model = selectModel(context, 0);
			if (context.machineName == null) {
				context.machineName = "MB-6880";
			}
			context.menuItems = createModelConfig(model);
			context.optionFlags = context.menuItems.filter(context.optionFlags | 0xffff);
			context.attachments[1] = null;
			context.timingProfile = Timing.forModel(1);
			timing = new Timing(context, this);
			memory = new CrtController(context, display, videoRam);
			renderer = new MainUnit(context, display, videoRam, memory, timing, input);
			interrupts = new Interrupts(context, portAdapter, renderer, input);
		}
		// Drawn once per construction: with failureRates[0] set to 5, about one run in twenty gets
		// true, and execute() then skips the first CPU reset.
		powerFailure = Math.random() * 100.0 < context.failureRates[0];
		cpu = new Cpu(display, renderer);
		turbo = this.host.isEnabled();

		this.host.setInterrupts(interrupts);

		setSlot(1, context.firstSlot.selection);
		setSlot(2, context.secondSlot.selection);
		setSlot(3, context.thirdSlot.selection);
		monitor = new CpuMonitor(cpu, renderer, "j68", "HD46800 ");
		Timing timing = this.timing;
		CrtController mem = this.memory;
		MachineContext map = context;
		int i;
		int q;
		// i starts at the device count and drops by one for each null entry, leaving the number of
		// real devices.
		i = q = ports.length;

		for (int p = 0; p < q; ++p) {
			if (ports[p] == null) {
				i--;
			}
		}
		if (i != 0) {
			// each device takes a pair of I/O map entries; unused pairs are cleared
			i = 0;
			// Example with an ioMap of length 6 and the single adapter: when p is 0 the adapter
			// attaches with index 0, and the pairs at 2 and 4 are nulled.
			for (int p = 0; p < map.ioMap.length;) {
				if (i < ports.length && ports[i] != null) {
					ports[i].attach(map, i);
				} else {
					map.ioMap[p] = null;
					map.ioMap[p + 1] = null;
				}
				i++;
				p += 2;
			}
		} else {
			// With no real devices the whole I/O map is dropped.
			map.ioMap = null;
		}

		// Hands the timing, the device array and the video controller to the inherited fields used
		// by reset() and the base class.
		this.clock = timing;
		this.devices = ports;
		this.video = mem;
	}

	/**
	 * Stores the model on the context and marks only model 3 as extended.
	 */
	private static int selectModel(RenderContext context, int model) {
		context.model = model;
		context.extendedModel = (model == 3);
		
		return model;
	}

	@Override
	protected final void reset(boolean power) {
		HexFormat.println(power ? "RESET.clear" : "RESET");
		resetPending = false;
		timing.reset(false);
		memory.reset(power);
		if (devices != null) {
			for (int p = 0; p < devices.length; p++) {
				if (devices[p] != null) {
					devices[p].reset();
				}
			}
		}
		cpu.reset();
		
		host.reset(power);
		renderer.reset(power);
	}

	@Override
	protected final void execute() {
		executing = true;
		timing.start(clockRate);
		try {
			while (executing) {
				boolean hack = this.hackMode;
				int shift = this.speedShift;
				// When the monitor is debugging, cycle counts come from monitor.nextCycles()
				// instead of cpu.step(), and each step loop can break early.
				boolean debugging = monitor.isDebugging();
				
				// On the first pass only, a power failure leaves the CPU un-reset and reports the
				// failure.
				if (firstRun) {
					if (powerFailure) {
						HexFormat.report("PowerON-RESET", "Failed");
					} else {
						cpu.reset();
					}
					firstRun = false;
				}
				
				memory.update(portBus);

				turbo = host.checkTurbo();

				if (debugging) {
					// The fast path is used only when turbo is on and hack mode is off; otherwise
					// the synced host calls are used.
					if (turbo && !hack) {
						int sum = this.cycles;
						// Pays off a whole block carried over from the previous pass before new
						// cycles are added.
						if (sum >= 80486) {
							sum -= 80486;
							host.execute();
							timing.tick();
						}
						// shift scales each step's cycles before extraCycles() is added: 0 leaves
						// them as they are, -1 turns 10 into 20, and 2 turns 10 into 2.
						if (shift == 0) {
							do {
								sum += host.runFast(memory.step(monitor.nextCycles() + renderer.extraCycles()));
								if (monitor.shouldStop() || !running) {
									break;
								}
								// At most one block is paid per step; for example, a sum of 80480
								// plus a step of 10 gives 80490, which leaves 4 after one
								// host.execute() and one tick.
								if (sum >= 80486) {
									sum -= 80486;
									host.execute();
									timing.tick();
								}
							} while (true);
						} else if (shift < 0) {
							do {
								sum += host.runFast(memory.step((monitor.nextCycles() << -shift) + renderer.extraCycles()));
								if (monitor.shouldStop() || !running) {
									break;
								}
								if (sum >= 80486) {
									sum -= 80486;
									host.execute();
									timing.tick();
								}
							} while (true);
						} else {
							do {
								sum += host.runFast(memory.step((monitor.nextCycles() >>> shift) + renderer.extraCycles()));
								if (monitor.shouldStop() || !running) {
									break;
								}
								if (sum >= 80486) {
									sum -= 80486;
									host.execute();
									timing.tick();
								}
							} while (true);
						}
						this.cycles = sum;
					} else {
						// The synced path opens with beginSynced(hack) and uses
						// executeSynced(hack) wherever the fast path uses execute().
						host.beginSynced(hack);
						int sum = this.cycles;
						if (sum >= 80486) {
							sum -= 80486;
							host.executeSynced(hack);
							timing.tick();
						}
						if (shift == 0) {
							do {
								sum += host.runSynced(memory.step(monitor.nextCycles() + renderer.extraCycles()));
								if (monitor.shouldStop() || !running) {
									break;
								}
								if (sum >= 80486) {
									sum -= 80486;
									host.executeSynced(hack);
									timing.tick();
								}
							} while (true);
						} else if (shift < 0) {
							do {
								sum += host.runSynced(memory.step((monitor.nextCycles() << -shift) + renderer.extraCycles()));
								if (monitor.shouldStop() || !running) {
									break;
								}
								if (sum >= 80486) {
									sum -= 80486;
									host.executeSynced(hack);
									timing.tick();
								}
							} while (true);
						} else {
							do {
								sum += host.runSynced(memory.step((monitor.nextCycles() >>> shift) + renderer.extraCycles()));

								if (monitor.shouldStop() || !running) {
									break;
								}
								if (sum >= 80486) {
									sum -= 80486;
									host.executeSynced(hack);
									timing.tick();
								}
							} while (true);
						}
						this.cycles = sum;
					}
					// running is cleared when the debug run ends, so no normal-mode stepping runs
					// on later passes while it stays false.
					running = false;
				}
				else if (turbo && !hack) {
					int sum = this.cycles;
					if (sum >= 80486) {
						sum -= 80486;
						host.execute();
						timing.tick();
					}
					// the running flag is only checked once per 80486-cycle block
					if (shift == 0) {
						// The inner loop fills one whole block before any check; if the last step
						// lifts sum from 80480 to 80500, one block is paid and 14 carries over.
						while (running) {
							do {
								sum += host.runFast(memory.step(cpu.step() + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.execute();
							timing.tick();
						}
					} else if (shift < 0) {
						while (running) {
							do {
								sum += host.runFast(memory.step((cpu.step() << -shift) + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.execute();
							timing.tick();
						}
					} else {
						while (running) {
							do {
								sum += host.runFast(memory.step((cpu.step() >>> shift) + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.execute();
							timing.tick();
						}
					}
					this.cycles = sum;
				} else {
					host.beginSynced(hack);
					int sum = this.cycles;
					if (sum >= 80486) {
						sum -= 80486;
						host.executeSynced(hack);
						timing.tick();
					}
					if (shift == 0) {
						while (running) {
							do {
								sum += host.runSynced(memory.step(cpu.step() + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.executeSynced(hack);
							timing.tick();
						}
					} else if (shift < 0) {
						while (running) {
							do {
								sum += host.runSynced(memory.step((cpu.step() << -shift) + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.executeSynced(hack);
							timing.tick();
						}
					} else {
						while (running) {
							do {
								sum += host.runSynced(memory.step((cpu.step() >>> shift) + renderer.extraCycles()));
							} while (sum < 80486);
							sum -= 80486;
							host.executeSynced(hack);
							timing.tick();
						}
					}
					this.cycles = sum;
				}

				// Every outer pass closes with endFrame() and then syncFrame().
				host.endFrame();

				syncFrame();
			}
		} catch (InterruptedException ex) {
			HexFormat.logError(null, ex);
		} finally {
			host.exit();
			memory.exit();
			timing.exit();
		}
	}

	@Override
	public final boolean isTurbo() {
		return turbo;
	}

	@Override
	public final void handleResetKeys(boolean counterPressed, boolean counterReleased) {
		if (!executing) {
			return;
		}
		if (resetPending) {
			if (counterReleased) {
				display.clear();
			} else {
				renderer.setBreak(true);
			}
			setHalted(false);
			resume();
			return;
		}
		if (counterPressed && counterReleased) {
			resetPending = true;
			halt();
			return;
		}
		if (counterReleased) {
			return;
		}
		renderer.setBreak(counterPressed);
	}

	@Override
	public final boolean toggleBit(int index) {
		int mask = 1 << index;

		toggleBits ^= mask;

		if ((toggleBits & mask) == 0) {
			return true;
		}

		return false;
	}

	@Override
	public final boolean isFrameReady() {
		return memory.isFrameReady();
	}

	@Override
	public final boolean canEdit() {
		return true;
	}

	@Override
	public final void showEditor() {
		halt();
		HexFormat.report("Util:1", "デバッガ(メモリエディタ)をご利用ください");
	}

	@Override
	public final void showPanel() {
		halt();
		renderer.showPanel();
	}

	@Override
	public final File load(File in) {
		halt();
		in = renderer.load(in);
		monitor.refresh();
		return in;
	}

	@Override
	public final File save(File in) {
		halt();
		in = renderer.save(in);
		monitor.refresh();
		return in;
	}
}
