/*
 * Empty port bus that the synthesizer boards extend: writes are dropped, samples are zero, no port
 * is described, and describe is final.
 */
package hal8999.j68.board;

import hal8999.core.PortBus;
import hal8999.util.HexFormat;

// J68 Null Bus

public class NullBus implements PortBus {
    NullBus() { }
    public NullBus(byte nothing) { HexFormat.log("BUS", "== Null Board =="); }

    public void write(int address, int data) { }
    /**
     * Hands back the caller's value, so an unanswered read passes through unchanged.
     */
    public int read(int address, int result) { return result; }
    public void reset(boolean initial) { }
    public int peekSample() { return 0; };
    public int sampleNext() { return 0; };
    public int getLastValue() { return 0; };
    public void configure(int config, int value) { }
    public String describePort(int channel) { return null; }
    @Override public final String describe() { return "BUS : == NC =="; }
    }
