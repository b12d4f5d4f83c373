/*
 * Base of the machine's devices: the video controller, the timing and the port devices that take
 * a pair of entries in the context's I/O map. It also reads palette files, plain text lines of
 * "key = RRGGBB" (hex) for the colour keys, falling back to the standard colours.
 */
package hal8999.core;

import hal8999.util.HexFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class Device {
	/**
	 * Colours 0 to 7 are indexed by their bits, 1 blue, 2 red and 4 green; 8 is the alternate
	 * colour.
	 */
	protected static final String[] colorKeys = { "black", "blue", "red", "magenta", "green", "cyan", "yellow", "white", "alternate" };
	private static final int[] standardColors = { 0x000000, 0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF, 0x808080 };

	public void reset() {
	}

	public void exit() {
	}

	public boolean isPaused() {
		return false;
	}

	public void loadFile(File file) {
	}

	public void loadFileRange(File file, int address, int maxSize) {
	}

	/**
	 * Takes I/O-map pair index: entry 2 * index serves reads and 2 * index + 1 writes.
	 */
	public void attach(MachineContext context, int index) {
		context.ioMap[index * 2] = this;
		context.ioMap[index * 2 + 1] = this;
	}

	/**
	 * A port device's register at offset 0 or 1 of its pair.
	 */
	public int read(int offset) {
		return 0xFF;
	}

	public void write(int offset, int data) {
	}

	protected void setPaletteEntry(int which, int position, int color) {
	}

	/**
	 * Sets palette which from file, key by key, and returns the file, or null when there is none
	 * or it cannot be read; every key the file does not name keeps its standard colour.
	 */
	public File loadColorFile(String name, int which, File file, String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			setPaletteEntry(which, i, 0xFF000000 | standardColors[i % standardColors.length]);
		}
		if (file == null) {
			return null;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String text;
			while ((text = reader.readLine()) != null) {
				int split = text.indexOf('=');
				if (text.startsWith("#") || split < 0) {
					continue;
				}
				String key = text.substring(0, split).trim();
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(key)) {
						setPaletteEntry(which, i, 0xFF000000 | Integer.parseInt(text.substring(split + 1).trim(), 16));
					}
				}
			}
			HexFormat.log(name, "palette " + file);
			return file;
		} catch (IOException | NumberFormatException e) {
			HexFormat.error(name, e);
			return null;
		}
	}
}
