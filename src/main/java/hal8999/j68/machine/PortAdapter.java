/*
 * The keyboard port on I/O pair 0: $EE00 reads the code of the last key typed (ASCII, 13 for
 * Return, 8 for Backspace) and clears the ready bit, $EE01 reads the status, bit 0 set while a
 * key is waiting.
 */
package hal8999.j68.machine;

import hal8999.core.Device;
import hal8999.core.MachineContext;

public final class PortAdapter extends Device {
	private volatile int key;
	private volatile boolean ready;

	public PortAdapter(MachineContext context) {
	}

	public void press(int code) {
		key = code & 0xFF;
		ready = true;
	}

	@Override
	public int read(int offset) {
		if (offset == 1) {
			return ready ? 1 : 0;
		}
		ready = false;
		return key;
	}

	@Override
	public void reset() {
		key = 0;
		ready = false;
	}
}
