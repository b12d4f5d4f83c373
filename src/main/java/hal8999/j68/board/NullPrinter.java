/*
 * Printer slot that is never connected: reset and configure do nothing, every sample query returns
 * 0, no port has a description, and the final class lets nothing override these.
 */
package hal8999.j68.board;

import hal8999.core.PortBus;
import hal8999.util.HexFormat;

// J68 Null Printer.
//

public final class NullPrinter implements PortBus {
    NullPrinter() { }
    public NullPrinter(byte nothing) { HexFormat.log("PRN", "== PRINTER =="); }

    @Override public final void reset(boolean initial) { }
    @Override public final int peekSample() { return 0; };
    @Override public final int sampleNext() { return 0; };
    @Override public final int getLastValue() { return 0; };
    @Override public final void configure(int config, int value) { }
    @Override public final String describePort(int channel) { return null; }
    @Override public final String describe() { return "PRN : == NC =="; }
    }
