/*
 * The memory map of the MB-6885: RAM $0000-$7FFF and ROM slot 6 at $A000, with the colour video.
 * Writes to the text screen $0100-$03FF go through the TileRenderer, which takes the hold colour
 * for the cell; $EE10 sets the mode, $EE11 the hold colour, $EE12 bit 0 the hold flag and $EE13
 * the palette index.
 */
package hal8999.j68.machine.unit;

import hal8999.j68.RenderContext;
import hal8999.j68.machine.Controller;
import hal8999.j68.machine.FrameSource;
import hal8999.j68.machine.Timing;
import hal8999.j68.render.TileRenderer;

public final class MainUnitModel3 extends MainUnit {
	private final TileRenderer tiles;

	public MainUnitModel3(RenderContext context, FrameSource display, int[] videoRam, TileRenderer tiles, Timing timing, Controller input) {
		super(context, display, videoRam, input, 0x8000, 6);
		this.tiles = tiles;
	}

	@Override
	public void write(int address, int value) {
		if (address >= 0x0100 && address < 0x0400) {
			tiles.writeScreen(address, value);
		} else {
			super.write(address, value);
		}
	}

	@Override
	protected void writeIo(int address, int value) {
		switch (address) {
		case 0xEE10:
			tiles.setMode(value);
			break;
		case 0xEE11:
			tiles.setHoldValue(value);
			break;
		case 0xEE12:
			tiles.setHoldFlag((value & 1) != 0);
			break;
		case 0xEE13:
			tiles.setPaletteIndex(value & 7);
			break;
		default:
			super.writeIo(address, value);
		}
	}
}
