/*
 * Empty parallel port board: data writes are dropped, reads return 0xFF with every bit high,
 * samples are zero, and describe is final, so subclasses keep the not-connected label.
 */
package hal8999.j68.board;

import hal8999.core.PortBus;
import hal8999.util.HexFormat;

// J68 Generic Null Board Plugin.

public class NullPia implements PortBus {
    NullPia() { }
    public NullPia(byte nothing) { HexFormat.log("PIA", "== Null Board =="); }

    public void writeData(int data) { }
    public int readData() { return 0xFF; }
    public void reset(boolean initial) { }
    public int peekSample() { return 0; };
    public int sampleNext() { return 0; };
    public int getLastValue() { return 0; };
    public void configure(int config, int value) { }
    public String describePort(int channel) { return null; }
    @Override public final String describe() { return "PIA : == NC =="; }
    }
