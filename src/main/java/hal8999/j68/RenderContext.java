/*
 * The machine context with what the video controllers read: screen size and mode, palette files,
 * the font ROM path and offset (index 2) and the monochrome switch.
 */
package hal8999.j68;

import hal8999.core.MachineContext;

import java.io.File;

public class RenderContext extends MachineContext {
	public int screenMode;
	public Object overlay;
	public int screenWidth, screenHeight;
	public File[] paletteFiles = new File[1];
	/**
	 * Index 1: the palette file of plane 1.
	 */
	public File[] files = new File[2];
	public String[] filePaths = new String[3];
	public long[] fileOffsets = new long[3];
	public boolean monochrome;
}
