/*
 * Drives a noise generator from a single data port. Each byte written is logged to standard
 * output, bit-reversed and written to the generator, while reads return 0. Resets, volume changes
 * and sample pulls go straight to the generator.
 */
package hal8999.j68.board;

import hal8999.sound.NoiseGenerator;
import hal8999.util.HexFormat;

// J68 BMUG Music Adapter

public final class MusicAdapter extends NullPia  {

    private NoiseGenerator dcsg;

    private int lastValue;

    public MusicAdapter(int frequency, int[] mixLevels) {
        HexFormat.log("PIA", "MUSIC Adapter [BMUG] - SN76489");
        // Only mixLevels[0] is read, so an empty array throws on construction.
        dcsg = new NoiseGenerator(frequency, mixLevels[0]);
        }

    @Override public final void writeData(int data) {
        // Data must lie in 0 to 255, because the top term of the reversal below is unmasked; 0x01
        // becomes 0x80 and 0xC0 becomes 0x03.
        System.out.println("E800 : " + HexFormat.hex(data, 1) + " = " + HexFormat.binary(data));
        // the data lines are wired in reverse bit order
        dcsg.writeRegister(
              (data >>> 7)
            | ((data & 64) >>> 5)
            | ((data & 32) >>> 3)
            | ((data & 16) >>> 1)
            | ((data & 8) << 1)
            | ((data & 4) << 3)
            | ((data & 2) << 5)
            | ((data & 1) << 7));
        }

    @Override public final int readData() {
        return 0;
        }

    @Override public final void reset(boolean initial) {
        dcsg.softReset(initial);
        }

    @Override public final int peekSample() {
        return dcsg.nextSample();
        }

    @Override public final int sampleNext() {
        lastValue = dcsg.nextSample();
        return lastValue;
        }

    @Override public final int getLastValue() { return lastValue; }

    @Override public final void configure(int config, int value) {
        switch(config) { case 0: dcsg.setVolume(value); break; }
        }

    @Override public final String describePort(int channel) {
        switch(channel) { case 0: return "Music Adapter [BMUG] - DCSG"; }
        return null;
        }
    }
