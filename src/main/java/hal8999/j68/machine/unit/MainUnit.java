/*
 * The memory map of the MB-6880, read and written by the CPU. The 64 KiB videoRam is the whole
 * address space: RAM from $0000 (the text screen at $0100-$03FF), the ROM images of the settings
 * (slot 0 at $F000, slot 1 at $B000, the model's slot at $A000; writes there are ignored) and the
 * I/O area $E000-$EFFF: the bus board of slot 1 sees every access there, the PIA board of slot 2
 * answers at $EE28, the port devices of the I/O map at $EE00-$EE05, the interrupt sources are
 * read and acknowledged at $EE20 and the printer takes its bytes at $EE30. Unmapped addresses
 * read $FF.
 */
package hal8999.j68.machine.unit;

import hal8999.core.PortBus;
import hal8999.j68.RenderContext;
import hal8999.j68.board.NullPia;
import hal8999.j68.board.NullPrinter;
import hal8999.j68.machine.Controller;
import hal8999.j68.machine.FrameSource;
import hal8999.j68.machine.Timing;
import hal8999.j68.render.CrtController;
import hal8999.util.HexFormat;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.swing.JOptionPane;

public class MainUnit {
	protected final RenderContext context;
	protected final FrameSource display;
	protected final int[] memory;
	protected final Controller input;
	private final int ramTop;
	private PortBus bus;
	private volatile boolean breakRequest;

	public MainUnit(RenderContext context, FrameSource display, int[] videoRam, CrtController crt, Timing timing, Controller input) {
		this(context, display, videoRam, input, 0x4000, 0);
	}

	/**
	 * RAM runs from $0000 to ramTop - 1; modelRom is the ROM slot loaded at $A000, 0 for none.
	 */
	protected MainUnit(RenderContext context, FrameSource display, int[] videoRam, Controller input, int ramTop, int modelRom) {
		this.context = context;
		this.display = display;
		this.memory = videoRam;
		this.input = input;
		this.ramTop = ramTop;
		Arrays.fill(memory, ramTop, memory.length, 0xFF);
		loadRom(0, 0xF000, 0x1000);
		loadRom(1, 0xB000, 0x3000);
		if (modelRom != 0) {
			loadRom(modelRom, 0xA000, 0x1000);
		}
	}

	private void loadRom(int slot, int address, int maxSize) {
		File file = context.romFiles[slot];
		if (file == null) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = in.readNBytes(maxSize);
			for (int i = 0; i < data.length; i++) {
				memory[address + i] = data[i] & 0xFF;
			}
			HexFormat.log("ROM", "$" + HexFormat.hex(address, 2) + " " + file);
		} catch (IOException e) {
			HexFormat.error("ROM" + slot, e);
		}
	}

	public int read(int address) {
		if (address < ramTop || (address & 0xF000) != 0xE000) {
			return memory[address];
		}
		return readIo(address);
	}

	public void write(int address, int value) {
		if (address < ramTop) {
			memory[address] = value;
		} else if ((address & 0xF000) == 0xE000) {
			writeIo(address, value);
		}
	}

	protected int readIo(int address) {
		int result = bus == null ? 0xFF : bus.read(address, 0xFF);
		if ((address & 0xFFF0) == 0xEE20 && input.mapAddress(address) != address) {
			result = input.readValue();
		} else if (address == 0xEE20) {
			result = display.acknowledge();
		} else if ((address & 0xFFF0) == 0xEE00 && context.ioMap != null && (address & 0xF) < context.ioMap.length && context.ioMap[address & 0xE] != null) {
			result = context.ioMap[address & 0xE].read(address & 1);
		}
		return result;
	}

	protected void writeIo(int address, int value) {
		if (bus != null) {
			bus.write(address, value);
		}
		if ((address & 0xFFF0) == 0xEE20 && input.mapAddress(address) != address) {
			input.writeValue(value);
		} else if (address == 0xEE30) {
			input.setState(value);
		} else if ((address & 0xFFF0) == 0xEE00 && context.ioMap != null && (address & 0xF) < context.ioMap.length && context.ioMap[(address & 0xE) + 1] != null) {
			context.ioMap[(address & 0xE) + 1].write(address & 1, value);
		}
	}

	/**
	 * Takes the boards of the slots into the map and resets them.
	 */
	public void reset(boolean power) {
		bus = (PortBus) context.firstSlot.value;
		input.handler = (NullPia) context.secondSlot.value;
		input.printer = (NullPrinter) context.thirdSlot.value;
		// the printer in slot 3 hands the bytes of $EE30 to the channel (kinds 0 and 1 drop them)
		input.kind = input.printer == null ? 0 : 2;
		for (PortBus board : new PortBus[] { bus, input.handler, input.printer }) {
			if (board != null) {
				board.reset(power);
			}
		}
		breakRequest = false;
	}

	public int extraCycles() {
		return 0;
	}

	/**
	 * Each press of the break key asks the CPU for one NMI.
	 */
	public void setBreak(boolean pressed) {
		if (pressed) {
			breakRequest = true;
		}
	}

	public boolean takeBreak() {
		boolean pressed = breakRequest;
		breakRequest = false;
		return pressed;
	}

	/**
	 * Lists what each slot holds: the board that describes its port, or the empty board's label
	 * (which the boards inherit, so it is not theirs).
	 */
	public void showPanel() {
		StringBuilder text = new StringBuilder();
		String[] names = { "BUS", "PIA", "PRN" };
		Object[] boards = { context.firstSlot.value, context.secondSlot.value, context.thirdSlot.value };
		for (int i = 0; i < boards.length; i++) {
			if (boards[i] instanceof PortBus) {
				PortBus slot = (PortBus) boards[i];
				text.append(slot.describePort(0) == null ? slot.describe() : names[i] + " : " + slot.describePort(0)).append('\n');
			}
		}
		HexFormat.println(text.toString().trim());
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, text.toString(), context.machineName, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * A memory image is its load address (two bytes, high first) and the bytes from there on.
	 */
	public File load(File file) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			int address = in.readUnsignedShort();
			byte[] data = in.readAllBytes();
			for (int i = 0; i < data.length && address + i < 0x10000; i++) {
				write(address + i, data[i] & 0xFF);
			}
			HexFormat.log("LOAD", "$" + HexFormat.hex(address, 2) + " " + data.length + " bytes " + file);
			return file;
		} catch (IOException e) {
			HexFormat.error("LOAD", e);
			return null;
		}
	}

	/**
	 * Saves the whole RAM as an image loading at $0000.
	 */
	public File save(File file) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeShort(0);
			for (int i = 0; i < ramTop; i++) {
				out.write(memory[i]);
			}
			HexFormat.log("SAVE", ramTop + " bytes " + file);
			return file;
		} catch (IOException e) {
			HexFormat.error("SAVE", e);
			return null;
		}
	}
}
