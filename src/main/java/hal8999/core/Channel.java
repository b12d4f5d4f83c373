/*
 * An output line of the machine, such as the printer's: bytes written collect into a line, which
 * is printed when one of the two terminator bytes arrives (2573 = 0x0A0D, LF and CR).
 */
package hal8999.core;

import hal8999.util.HexFormat;

public final class Channel {
	public PortBus bus;
	private final int terminators;
	private final StringBuilder line = new StringBuilder();

	public Channel(int terminators) {
		this.terminators = terminators;
	}

	public void write(int data) {
		data &= 0xFF;
		if (data == (terminators & 0xFF) || data == (terminators >>> 8)) {
			if (line.length() > 0) {
				HexFormat.log("PRN", line.toString());
				line.setLength(0);
			}
			return;
		}
		line.append((char) data);
	}
}
