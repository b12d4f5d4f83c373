/*
 * What one machine is built from: the settings it was started with and what its construction
 * decides (model, name, menus, timing profile, I/O map).
 */
package hal8999.core;

import hal8999.util.MenuItems;

import java.io.File;

public class MachineContext {
	/**
	 * Pairs of port devices: entry 2i serves reads and 2i + 1 writes of device i.
	 */
	public Device[] ioMap = new Device[6];
	/**
	 * ROM images by slot; slots 4, 5 and 6 choose the model.
	 */
	public File[] romFiles = new File[7];
	public String machineName;
	public MenuItems menuItems;
	public int optionFlags;
	public int[] timingProfile;
	public Object[] attachments = new Object[2];
	/**
	 * Entry 0 is the percentage of starts whose power-on reset fails.
	 */
	public int[] failureRates = new int[1];
	public MenuItems firstSlot, secondSlot, thirdSlot;
	public int model;
	public boolean extendedModel;
}
