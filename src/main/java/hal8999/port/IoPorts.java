/*
 * Models two 8-bit parallel ports, A and B, on top of a PortBus that supplies input bytes and
 * control bytes and receives output bytes. Each port has a control register and a mask register.
 * Bit 2 of the control register decides where data accesses go. With it clear, reads and writes
 * reach the mask. With it set, a write sends value & mask to the bus, and a read returns bus input
 * & ~mask, so set mask bits mark the lines the port drives. The per-port methods and the
 * address-decoded read/write share this state, and when debug is set each access takes the tracing
 * path instead.
 */
package hal8999.port;

import hal8999.core.PortBus;
import hal8999.util.HexFormat;

import java.util.Arrays;

public final class IoPorts {
    private static final String[] portNames = { "A", "B" };
    /**
     * Writes only ever replace bits 0–5 of a control register; bits 6–7 change only through the
     * value the bus returns on a control read.
     */
    private int[] controls = new int[2];
    /**
     * Per-port mask, written while control bit 2 is clear and applied to every data access while
     * it is set.
     */
    private int[] outputLatches = new int[2];
    /**
     * The last masked value actually sent to the bus for port A; getOutputA returns it.
     */
    private int outputA;
    private int outputB;
    private int lastIndex = -1;
    private String tag;
    private PortBus bus;
    private boolean debug;

    public IoPorts(PortBus bus, String tag) {
        this.bus = bus;
        this.tag = "6821";
        init();
    }

    /**
     * Clears registers and latched outputs but leaves the debug flag alone.
     */
    private void init() {
        Arrays.fill(controls, 0);
        Arrays.fill(outputLatches, 0);
        outputB = 0;
        outputA = 0;
    }

    public final void reset() {
        init();

        if (debug)
            System.out.println("\n" + tag + " : RESET");
    }

    public final int readPortA() {
        int v;

        if (debug)
            return debugRead(0, false);

        // bit 2 of the control register selects the data register instead of the direction register
        if ((controls[0] & 4) == 0) {
            return outputLatches[0];
        }

        // Example: mask 0x0F and bus input 0xAB give 0xAB & 0xF0 = 0xA0, so lines configured as
        // outputs always read as 0.
        v = bus.readInput() & (outputLatches[0] ^ 0xFF);
        return v;
    }

    public final int readPortAControl() {
        if (debug)
            return debugRead(0, true);

        // The bus gets the current control byte and its answer replaces it, so bits 6–7 can change
        // here.
        controls[0] = bus.readControlA(controls[0]);

        return controls[0];
    }

    public final int readPortB() {
        int v;

        if (debug)
            return debugRead(1, false);

        if ((controls[1] & 4) == 0) {
            return outputLatches[1];
        }

        // Samples the same bus.readInput() as port A.
        v = bus.readInput() & (outputLatches[1] ^ 0xFF);
        return v;
    }

    public final int readPortBControl() {
        if (debug)
            return debugRead(1, true);

        controls[1] = bus.readControlB(controls[1]);

        return controls[1];
    }

    public final int read(int adDr) {
        int n;
        int v;

        // address bit 1 selects the port, bit 0 the control register
        n = (adDr & 2) >>> 1;

        if (debug) {
            return debugRead(n, (adDr & 1) == 1);
        }

        // Example: address 3 selects port B's control register and address 0 port A's data; bits
        // above 1 are ignored, so address 4 acts like 0.
        if ((adDr & 1) == 1) {
            controls[n] = (n == 0) ? bus.readControlA(controls[n]) : bus.readControlB(controls[n]);
            return controls[n];
        }

        if ((controls[n] & 4) == 0)
            return outputLatches[n];

        // Only port A samples bus input on this path; for port B the input term is 0, so a data
        // read there returns 0 whatever the mask.
        v = ((n == 0) ? bus.readInput() : 0) & (outputLatches[n] ^ 0xFF);
        return v;
    }

    private int debugRead(int n, boolean ctrl) {
        int data;

        if (ctrl) {
            data = (n == 0) ? bus.readControlA(controls[n]) : bus.readControlB(controls[n]);
            // Traces first, then stores the bus answer as the control value, just like the plain
            // path.
            System.out.println("\tMPU <- " + tag + ":CR" + portNames[n] + "  : $" + HexFormat.hex(data, 1));
            controls[n] = data;
            return data;
        }

        data = outputLatches[n];

        if ((controls[n] & 4) == 0) {
            System.out.println("\tMPU <- " + tag + ":DDR" + portNames[n] + " : $" + HexFormat.hex(data, 1));
            return data;
        }

        // The mask is taken from the latch before data is replaced by the input, so the trace
        // shows both the raw input and the mask.
        int mask = data ^ 0xFF;
        data = (n == 0) ? bus.readInput() : 0;
        System.out.println("\tMPU <- " + tag + ":DR" + portNames[n] + "  : $" + HexFormat.hex(data, 1)
                + " & $" + HexFormat.hex(mask, 1));

        data &= mask;
        return data;
    }

    public final void writePortA(int value) {
        if (debug) {
            debugWrite(0, false, value);
            return;
        }

        if ((controls[0] & 4) == 0) {
            outputLatches[0] = value;
            return;
        }

        // Example: value 0x5C with mask 0x0F sends 0x0C, and outputA keeps that masked value.
        outputA = value & outputLatches[0];
        bus.writeOutputA(outputA);
    }

    public final void writePortAControl(int value) {
        if (debug) {
            debugWrite(0, true, value);
            return;
        }

        // 192 keeps bits 6–7 and 63 takes bits 0–5 from value: an old 0x41 written with 0x04
        // becomes 0x44.
        controls[0] = (controls[0] & 192) | (value & 63);
    }

    public final void writePortB(int value) {
        if (debug) {
            debugWrite(1, false, value);
            return;
        }

        if ((controls[1] & 4) == 0) {
            outputLatches[1] = value;
            return;
        }

        outputB = value & outputLatches[1];
        bus.writeOutputB(outputB);
    }

    public final void writePortBControl(int value) {
        if (debug) {
            debugWrite(1, true, value);
            return;
        }

        controls[1] = (controls[1] & 192) | (value & 63);
    }

    public final void write(int adDr, int value) {
        int n = (adDr & 2) >>> 1;

        if (debug) {
            debugWrite(n, (adDr & 1) == 1, value);
            return;
        }

        if ((adDr & 1) == 1) {
            controls[n] = (controls[n] & 192) | (value & 63);
            return;
        }

        if ((controls[n] & 4) == 0) {
            outputLatches[n] = value;
            return;
        }

        if (n == 0) {
            outputA = value & outputLatches[n];
            bus.writeOutputA(outputA);
        } else {
            outputB = value & outputLatches[n];
            bus.writeOutputB(outputB);
        }
    }

    private void debugWrite(int n, boolean ctrl, int value) {
        if (ctrl) {
            // The trace names which register the new bit 2 routes later data accesses to, then
            // applies the same 6-bit merge as the plain path.
            System.out.print("\tMPU -> " + tag + ":CR" + portNames[n] + "  : $" + HexFormat.hex(value, 1) + "\t MPU \u21d4 < ");
            if ((value & 4) == 0) {
                System.out.println("DDR" + portNames[n] + " >");
            } else {
                System.out.println("DR" + portNames[n] + " >");
            }
            controls[n] = (controls[n] & 192) | (value & 63);
            return;
        }

        if ((controls[n] & 4) == 0) {
            System.out.println("\tMPU -> " + tag + ":DDR" + portNames[n] + " : $" + HexFormat.hex(value, 1));
            outputLatches[n] = value;
            return;
        }

        // The masking matches the plain path; it is logged before being applied.
        int mask = outputLatches[n];

        System.out.println("\tMPU -> " + tag + ":DR" + portNames[n] + "  : $" + HexFormat.hex(value, 1)
                + " & $" + HexFormat.hex(mask, 1));

        value &= mask;
        if (n == 0) {
            outputA = value;
            bus.writeOutputA(value);
        } else {
            outputB = value;
            bus.writeOutputB(value);
        }
    }

    /**
     * Stays 0 after reset until a data write is made with bit 2 set.
     */
    public final int getOutputA() {
        return outputA;
    }

    public final int getOutputB() {
        return outputB;
    }
}
