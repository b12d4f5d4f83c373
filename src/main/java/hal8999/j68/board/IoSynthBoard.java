/*
 * Connects a tone generator to the bus through an IoPorts instance selected by the address high
 * byte, or by $E880-$E883 in the narrow variant. Matching writes and reads reach the ports, and
 * others are dropped or passed through.
 * writeOutputB and writeOutputA route a byte and the low two control bits to writeControl, which selects a
 * generator register or writes the byte into it. readInput returns the selected register only when the
 * low bits of port B equal 1.
 */
package hal8999.j68.board;

import hal8999.core.PortBus;
import hal8999.port.IoPorts;
import hal8999.sound.ToneGenerator;
import hal8999.util.HexFormat;

// J68 I/O Synth

public final class IoSynthBoard extends NullBus implements PortBus  {

    private ToneGenerator psg;
    private IoPorts pia;

    private int lastValue;

    // chip select: (address & selectMask) == selectValue
    private int selectMask = 0b1111_1111_0000_0000, selectValue = 0b1110_1000_0000_0000;

    public IoSynthBoard(int frequency, int[] mixLevels) {
        initChips(frequency, mixLevels);
        HexFormat.log("   ", "CS = %1110_1000 ****_****");
        }

    /**
     * The byte argument is never read; this constructor narrows the select to the four addresses
     * 59520 to 59523 ($E880-$E883) that it logs.
     */
    public IoSynthBoard(int frequency, int[] mixLevels, byte variant) {
        initChips(frequency, mixLevels);
        selectMask  = 0b1111_1111_1111_1100;
        selectValue = 0b1110_1000_1000_0000;
        HexFormat.log("   ", "CS = $" + HexFormat.hex(59520, 2) + "-" + HexFormat.hex(59523, 2));
        }

    private void initChips(int frequency, int[] mixLevels) {
        HexFormat.log("BUS", "Synthesizer Unit [I/O] - AY38910");
        psg = new ToneGenerator(frequency, mixLevels[0]);
        pia = new IoPorts(this, null);
        }

    @Override public final void write(int address, int data) {

        // The wide board compares only the high byte, so every address from 0xE800 through 0xE8FF
        // selects the ports, 256 in all.
        if ((address & selectMask) != selectValue) return;

        pia.write(address, data);
        }

    @Override public final int read(int address, int result) {

        if ((address & selectMask) != selectValue) return result;

        return pia.read(address);
        }

    @Override public final void reset(boolean initial) {
        psg.reset();
        pia.reset();
        }

    @Override public final int peekSample() {
        return psg.nextSample();
        }

    @Override public final int sampleNext() {
        lastValue = psg.nextSample();
        return lastValue;
        }

    @Override public final int getLastValue() { return lastValue; }

    @Override public final void configure(int config, int value) {
        // Only config 0 is acted on, setting the generator mode; other config values are ignored.
        switch(config) { case 0: psg.setMode(value); break; }
        }

    @Override public final String describePort(int channel) {
        switch(channel) { case 0: return "Synthesizer Unit [I/O]"; }
        return null;
        }

        public final void writeOutputA (int data) { writeControl(pia.getOutputB(), data); };
        public final int translateWrite (int data) { return data; };

        public final int readInput () {
            switch (pia.getOutputB() & 3) { case 1: return psg.readRegister(); }
            return 0;
            };

        public final void writeOutputB (int data) { writeControl(data, pia.getOutputA()); };
        public final int translateRead (int data) { return data; };

    // BDIR/BC1 in the low two bits: 3 = latch register address, 2 = write data
    private void writeControl(int control, int data) {
        switch (control & 3) {
            // The register number is the byte alone, with no extra bit taken from port B.
            case 3: psg.selectRegister(data); break;
            case 2: psg.writeRegister (data); break;
            }
        }
    }
