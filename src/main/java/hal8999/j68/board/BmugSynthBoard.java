/*
 * Puts a tone generator behind an IoPorts instance on the bus. Accesses whose address passes the
 * chip-select test go to the ports, and all others are dropped or passed through. writeOutputB and
 * writeOutputA hand a byte and two control bits to writeControl, which either selects a generator
 * register or writes to it, and readInput returns the selected register. Samples come from the
 * generator, and sampleNext also keeps the latest one.
 */
package hal8999.j68.board;

import hal8999.core.PortBus;
import hal8999.port.IoPorts;
import hal8999.sound.ToneGenerator;
import hal8999.util.HexFormat;

// J68 BMUG Music Adapter

public final class BmugSynthBoard extends NullBus implements PortBus  {

    private ToneGenerator psg;
    private IoPorts pia;

    // chip select: (address & selectMask) == selectValue
    private int selectMask, selectValue;

    private int lastValue;

    public BmugSynthBoard(int frequency, int[] mixLevels) {
        initChips(frequency, mixLevels);
        // The mask keeps the upper ten bits, so addresses 0xE8C0 to 0xE8FF pass: 0xE8C5 masked
        // gives 0xE8C0 and is selected, while 0xE880 is not.
        selectMask  = 0b1111_1111_1100_0000;
        selectValue = 0b1110_1000_1100_0000;
        if (selectMask == 0b1111_1000_1100_0000) { HexFormat.log("   ", "CS = %1110_1*** 11**_****"); }
        else { HexFormat.log("   ", "CS = %1110_1000 11**_****"); }
        }

    public BmugSynthBoard(int frequency, int[] mixLevels, byte variant) {
        initChips(frequency, mixLevels);
        // This mask keeps fourteen bits, which narrows the select to the four addresses 59584 to
        // 59587 that the log line reports.
        selectMask  = 0b1111_1111_1111_1100;
        selectValue = 0b1110_1000_1100_0000;
        HexFormat.log("   ", "CS = $" + HexFormat.hex(59584, 2) + "-" + HexFormat.hex(59587, 2));
        }

    private void initChips(int frequency, int[] mixLevels) {
        HexFormat.log("BUS", "Synthesizer Unit [BMUG] - AY38910");
        // Only the first mix level is read, so mixLevels must hold at least one entry.
        psg = new ToneGenerator(frequency, mixLevels[0]);
        pia = new IoPorts(this, null);
        }

    @Override public final void write(int address, int data) {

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
        switch(config) { case 0: psg.setMode(value); break; }
        }

    @Override public final String describePort(int channel) {
        switch(channel) { case 0: return "MUSIC Adapter [BMUG] - PSG"; }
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
            // The byte goes to selectRegister with bit 2 of port B moved up to bit 9; for byte
            // 0x0E with that bit set, register 0x20E is selected.
            case 3: psg.selectRegister(data | ((pia.getOutputB() & 4) << 7)); break;
            case 2: psg.writeRegister (data); break;
            }
        }
    }
