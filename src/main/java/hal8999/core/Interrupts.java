/*
 * Takes the keys typed in the window to the keyboard port, tracing each code when the
 * "Trace : GUI Thread - Keycode" entry is on.
 */
package hal8999.core;

import hal8999.j68.machine.Controller;
import hal8999.j68.machine.PortAdapter;
import hal8999.j68.machine.unit.MainUnit;
import hal8999.util.HexFormat;

public final class Interrupts {
	private final PortAdapter keyboard;
	public volatile boolean traceKeys;

	public Interrupts(MachineContext context, PortAdapter keyboard, MainUnit renderer, Controller input) {
		this.keyboard = keyboard;
	}

	public void keyTyped(int code) {
		if (traceKeys) {
			HexFormat.println("KEY : $" + HexFormat.hex(code, 1));
		}
		keyboard.press(code);
	}
}
