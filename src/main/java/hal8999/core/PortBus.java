/*
 * The one interface behind the boards, the display, the Controller and the buses of the PIA.
 * Each implementor overrides only the members of its own role, so every member has a body that
 * does nothing, passes its value through or answers zero.
 */
package hal8999.core;

import java.io.File;

public interface PortBus {
	// boards: address-decoded access, samples and configuration
	default void write(int address, int data) { }
	default int read(int address, int result) { return result; }
	default void reset(boolean initial) { }
	default int peekSample() { return 0; }
	default int sampleNext() { return 0; }
	default int getLastValue() { return 0; }
	default void configure(int config, int value) { }
	default String describePort(int channel) { return null; }
	default String describe() { return null; }

	// the Controller of the PIA slot
	default void setDirection(boolean forward) { }
	default void writeValue(int data) { }
	default int passThrough(int data) { return data; }
	default int readValue() { return 0; }
	default int mapAddress(int from) { return from; }

	// the bus behind IoPorts
	default int readInput() { return 0; }
	default int readControlA(int control) { return control; }
	default int readControlB(int control) { return control; }
	default void writeOutputA(int data) { }
	default void writeOutputB(int data) { }

	// the screen
	default void clear(int color) { }
	default void dispose() { }
	default void bind(int[] pixels, int color) { }
	default void rebind(int[] pixels, int color, boolean keep) { }
	default void beginFrame() { }
	default void markDirty(int x, int row) { }
	default void endFrame(int color) { }
	default void loadFile(File file) { }
	default void loadFileRange(File file, int address, int maxSize) { }
}
