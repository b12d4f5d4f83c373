/*
 * The memory map of the MB-6881: RAM $0000-$7FFF and ROM slot 5 at $A000, the rest as the
 * MB-6880.
 */
package hal8999.j68.machine.unit;

import hal8999.j68.RenderContext;
import hal8999.j68.machine.Controller;
import hal8999.j68.machine.FrameSource;
import hal8999.j68.machine.Timing;
import hal8999.j68.render.CrtController;

public final class MainUnitModel2 extends MainUnit {
	public MainUnitModel2(RenderContext context, FrameSource display, int[] videoRam, CrtController crt, Timing timing, Controller input) {
		super(context, display, videoRam, input, 0x8000, 5);
	}
}
