/*
 * Serves as the port bus: reads and writes go to the handler object, mapAddress rewrites matching
 * addresses with a direction bit, and setState forwards values to the channel unless kind is 0 or
 * 1.
 */
package hal8999.j68.machine;

import hal8999.core.Channel;
import hal8999.core.PortBus;
import hal8999.j68.board.NullPia;
import hal8999.j68.board.NullPrinter;

public final class Controller implements PortBus {
	private int stateMask = 0;
	private Channel target;
	public int kind;
	private int value;
	public NullPia handler;
	private boolean busy;
	public NullPrinter printer;

	public Controller(Channel channel) {
		target = channel;
		target.bus = this;
	}

	@Override
	public final void setDirection(boolean forward) {
		// Backward direction stores 128, which mapAddress ORs into matching addresses.
		stateMask = (forward ? 0 : 128);
	}

	@Override
	public final void writeValue(int data) {
		handler.writeData(data);
	}
	
	@Override
	public final int passThrough(int data) {
		return data;
	}

	@Override
	public final int readValue() {
		return handler.readData();
	}

	public final void setState(int value) {
		this.value = value;

		if (!busy) {
			busy = true;
		}
		busy = false;

		// only kinds other than 0 and 1 forward the value to the channel
		switch (kind) {
		case 0:
		case 1:
			return;

		default:
			break;
		}
		target.write(this.value);
	}

	@Override
	public final int mapAddress(int from) {
		// Matches when bits 5 and 3 are set and bits 0, 1 and 4 are clear; for example 0x68
		// matches, loses its bits above 0x3f, and becomes 0xA8 when the direction is backward.
		if ((from & 0x3b) == 40)
			return stateMask | (from & 0x3f);
		else
			return from;
	}
}
