/*
 * Produces one mixed sample per nextSample call from three square-wave channels, a shared noise
 * shift register and a 64-step level envelope. Register access goes through selectRegister and
 * then writeRegister. These decode periods into per-sample phase steps, gate channels on and off,
 * and point each channel at one row of waveTables: rows 0–15 are fixed levels and rows 16–31 are
 * envelope shapes. nextSample adds, for each channel, the top bit of its 16-bit phase ANDed with
 * its noise bit, times the current row entry. It then advances the phases, the envelope position
 * and the noise register. buildTables fills the rows in place and reruns when setMode changes the
 * output scale.
 */
package hal8999.sound;

/**
 * Programmable sound generator with three tone channels, a noise generator
 * and an envelope generator.
 */
public final class ToneGenerator {
    /**
     * Indexed by levelIndex (16–31) once the envelope position passes entry 63. A 1<<21 entry
     * wraps it back into entries 32–63, so the second half repeats; a zero entry wraps it to entry
     * 0, so the whole row repeats.
     */
    private static final int[] shiftMask = {
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000000 << 15, 0x000000 << 15,
        0x000001 << 21, 0x000001 << 21,
        0x000001 << 21, 0x000001 << 21,
        0x000001 << 21, 0x000001 << 21,
        0x000001 << 21, 0x000001 << 21,
        0x000000 << 15, 0x000001 << 21,
        0x000000 << 15, 0x000001 << 21,
        0x000000 << 15, 0x000001 << 21,
        0x000000 << 15, 0x000001 << 21,
    };

    /**
     * Set from the public constructor's clockRate. It must be at least 32, or clock >>> 5 is 0 and
     * the constructor throws ArithmeticException.
     */
    private int clock;
    private boolean altTable;

    /* Internal state */
    private int baseRate; // base divisor
    /**
     * Dividend for the envelope step; it divides by clock >>> 5 rather than clock >>> 4, so it
     * comes out about twice baseRate.
     */
    private int halfRate; // envelope divisor
    /**
     * Periods at or below this get the largest step, 32768. Because threshold is baseRate >>> 15,
     * baseRate / (threshold + 1) is below 32768, so no step ever exceeds half the phase range.
     */
    private int threshold; // tone period threshold

    /* Registers */
    private int regIndex;
    /**
     * Raw values as written, returned by readRegister; registers 14 and 15 are stored with no
     * other effect.
     */
    private int[] regs = new int[16];

    /* Periods (12-bit length / 16-bit fixed point) */
    private int[] periods = new int[3]; // divider values
    private int sweepDivider; // divider value

    /* Haltflags */
    private int[] haltFlags = new int[6]; // tone abc, noise abc

    /* Tables */
    private int[] tableIndex = new int[3];// abc
    private int counterPeriod, levelIndex; // envelope
    private int[] rate = new int[3]; // abc
    private int[] step = new int[3]; // abc
    private int[] phase = new int[3]; // abc (frequency)
    private int sweepStep; // noise
    /**
     * output holds each channel's current noise bit, held at 1 while that channel's noise flag is
     * set. frame is the envelope position in 16.16 fixed point, whose integer part indexes a
     * 64-entry row.
     */
    private int accumulator, lfsr, // noise
            output[] = new int[3], // abc
            counterStep, // envelope
            frame; // position
    private boolean active;
    private int mode, sequence;
    /**
     * 32 rows of 64 entries. activeTables holds references to these rows, so buildTables refilling
     * them in place reaches every channel without rewiring.
     */
    private int[][] waveTables = new int[32][64];
    /**
     * These zero rows are replaced by waveTables rows once registers 8–10 are written, which reset
     * does.
     */
    private int[][] activeTables = new int[3][64];

    public ToneGenerator(int clockRate, int resolution) {
        // clockRate becomes the clock and resolution becomes the output mode.
        this(754560, clockRate, 0, true, resolution);
    }

    private ToneGenerator(int clockRate, int sampleRate, int sampleSize, boolean gain, int arg) {
        this.clock = sampleRate;
        this.altTable = false;
        active = true;
        // Example: clock 44100 gives 44100 >>> 4 = 2756, baseRate 70089, threshold 2, and halfRate
        // 193167360 / 1378 = 140179.
        baseRate = 193167360 / (this.clock >>> 4);
        threshold = baseRate >>> 15;
        halfRate = 193167360 / (this.clock >>> 5);
        // Runs while all halt flags are still 0, so each step starts equal to its rate; reset then
        // rewrites every register.
        setPeriod(0, periods[0]);
        setPeriod(1, periods[1]);
        setPeriod(2, periods[2]);
        setSweepPeriod(sweepDivider);
        // reset runs before buildTables, so channels point at rows that are still zero; those rows
        // are filled in place afterwards using the mode set next.
        reset();
        mode = arg;
        sequence = 0;
        buildTables();
    }

    public final void reset() {
        // These zero writes enable all tones and noise through register 7, give each channel fixed
        // row 0, and through register 13 select shape row 16 and restart the envelope.
        for (int n = 0; n < 14; n++) {
            selectRegister(n);
            writeRegister(0);
        }

        for (int n = 14; n < 16; n++) {
            selectRegister(n);
            writeRegister(255);
        }

        regIndex = 0;
        // Seventeen set bits; an all-zero register would stay zero because its feedback bit would
        // always be 0.
        lfsr = 131071;
        output[0] = output[1] = output[2] = 1;
    }

    public final void selectRegister(int reg) {
        // Any of bits 4–9 set leaves the previous selection in place, so 16 or 0x20 is ignored;
        // bits above 9 are not checked.
        if ((reg & 0x3F0) != 0) {
            return;
        } else {
            regIndex = reg & 15;
            return;
        }
    }

    public final void writeRegister(int value) {
        // Values are assumed to be 0–255, since the low-period case ORs them in unmasked.
        regs[regIndex] = value;

        switch (regIndex) {
            case 0:
            case 2:
            case 4:
                int n = regIndex >>> 1;
                // regIndex >>> 1 maps register pairs 0/1, 2/3 and 4/5 to channels 0, 1 and 2; the
                // high nibble is kept. Example: 0x34 into register 0 and 0x12 into register 1 give
                // period 0x234.
                setPeriod(n, periods[n] & 0xf00 | value);
                break;

            case 1:
            case 3:
            case 5:
                int p = regIndex >>> 1;
                setPeriod(p, periods[p] & 0xff | (value & 0xf) << 8);
                break;

            case 6:
                setSweepPeriod(value & 0x1f);
                break;

            case 7:
                // A set bit among 0–2 disables that tone; bits 3–5 are the noise flags for
                // channels 0–2 and only reach output at the next noise clock.
                setGate(0, (haltFlags[0] = value & 1) == 0);
                setGate(1, (haltFlags[1] = value >>> 1 & 1) == 0);
                setGate(2, (haltFlags[2] = value >>> 2 & 1) == 0);
                haltFlags[3] = value >>> 3 & 1;
                haltFlags[4] = value >>> 4 & 1;
                haltFlags[5] = value >>> 5 & 1;
                break;

            case 8:
            case 9:
            case 10:
                int t = regIndex & 3;
                // Bit 4 picks the current envelope row (16–31) instead of the fixed level in bits
                // 0–3; only channels whose index is above 15 follow later shape changes.
                tableIndex[t] = (value & 16) != 0 ? levelIndex : value & 15;
                activeTables[t] = waveTables[tableIndex[t]];
                break;

            case 11:
                setCounterPeriod(counterPeriod & 0xff00 | value);
                break;

            case 12:
                setCounterPeriod(counterPeriod & 0xff | value << 8);
                break;

            case 13:
                // OR 16 maps shapes 0–15 onto rows 16–31, and clearing frame restarts the envelope
                // from its first entry.
                levelIndex = (value & 0xf) | 16;

                if (tableIndex[0] > 15) {
                    activeTables[0] = waveTables[tableIndex[0] = levelIndex];
                }

                if (tableIndex[1] > 15) {
                    activeTables[1] = waveTables[tableIndex[1] = levelIndex];
                }

                if (tableIndex[2] > 15) {
                    activeTables[2] = waveTables[tableIndex[2] = levelIndex];
                }

                frame = 0;
                break;

            case 14:
                break;

            case 15:
                break;
        }
    }

    public final int readRegister() {
        return regs[regIndex];
    }

    private void setGate(int index, boolean enabled) {
        if (enabled) {
            // Re-enabling resumes from the current phase with the rate last computed by setPeriod.
            step[index] = rate[index];
        } else {
            step[index] = 0;
            // A disabled tone has step 0 and its top phase bit forced on, so it contributes a
            // constant level gated only by the noise bit.
            phase[index] |= 0x8000;
        }
    }

    private void setPeriod(int index, int period) {
        if (period == 0) {
            period = 1;
        }

        periods[index] = period;
        // Period 0 was turned into 1 above. Example with baseRate 70089: period 100 gives step
        // 700, and periods 1 and 2 both give 32768.
        rate[index] = period > threshold ? baseRate / period : 32768;

        // A disabled channel keeps step 0; setGate picks up the new rate when the channel is
        // enabled.
        if (haltFlags[index] == 0) {
            step[index] = rate[index];
        }
    }

    private void setSweepPeriod(int period) {
        if (period == 0) {
            period = 1;
        }

        sweepDivider = period;
        sweepStep = baseRate / period;
    }

    private void setCounterPeriod(int period) {
        if (period == 0) {
            // Zero stands for the longest period, 65536, giving step 140179 / 65536 = 2 at a 44100
            // clock.
            period = 65536;
        }

        counterPeriod = period;
        counterStep = halfRate / period;
    }

    public final int nextSample() {
        // Fixed-level rows hold the same value in all 64 entries, so this index only matters for
        // shape rows.
        int n = frame >>> 16;

        // Both the phase bit and the noise bit are 0 or 1, so each term is either 0 or the row
        // entry.
        int p = (phase[0] >>> 15 & output[0]) * activeTables[0][n]
            + (phase[1] >>> 15 & output[1]) * activeTables[1][n]
            + (phase[2] >>> 15 & output[2]) * activeTables[2][n];

        phase[0] = phase[0] + step[0] & 0xffff;
        phase[1] = phase[1] + step[1] & 0xffff;
        phase[2] = phase[2] + step[2] & 0xffff;
        frame += counterStep;

        // 0x400000 is entry 64. Masking to 21 bits keeps an index in 0–31 plus the fraction, and
        // shiftMask then picks which half is used.
        if (frame >= 0x400000) {
            frame = frame & 0x1fffff | shiftMask[levelIndex];
        }

        accumulator += sweepStep;

        // At most one shift happens per sample; any amount above 65536 carries into the next call.
        if (accumulator >= 65536) {
            // Feedback comes from bits 16 and 13. lfsr is never masked, but only those two bits
            // are read, so bits shifted past bit 31 have no effect.
            int bit = (lfsr >>> 16 ^ lfsr >>> 13) & 1;

            lfsr = lfsr << 1 | bit;
            // With a channel's noise flag set, its output stays 1 and noise no longer gates that
            // channel.
            output[0] = haltFlags[3] | bit;
            output[1] = haltFlags[4] | bit;
            output[2] = haltFlags[5] | bit;
            accumulator &= 0xffff;
        }

        return p;
    }

    /**
     * Rebuilding changes every channel's scale at once through the shared rows.
     */
    public final void setMode(int value) {
        mode = value;
        sequence = 0;
        buildTables();
    }

    private void buildTables() {
        // Mode 0 shifts by 15, making every entry 0 since the largest level is 16384; modes 1–5
        // shift by 4 down to 0.
        int shift = mode == 0 ? 15 : 5 - mode;
        // 10^0 is 1, so volume is 100 and volume * x / 100 equals x; it only flips the sign when
        // active is false.
        int volume = (int) (100D * Math.pow(10D, 0.0D));

        if (!active) {
            volume = -volume;
        }

        for (int level = 0; level < 16; level++) {
            // rateTableB[2*level] equals rateTableA[2*level+1]: level 15 is 16384 before the
            // shift, each lower level is 2^-0.5 of the one above, and level 0 is 0.
            int amp = volume * (rateTableB[level << 1] >>> shift) / 100;

            for (int i = 0; i < 64; i++) {
                waveTables[level][i] = amp;
            }
        }

        // altTable is false, so shapes read rateTableB, in which most values appear twice in a
        // row.
        int[] volumes = altTable ? rateTableA : rateTableB;
        int index = 0;

        // envelope shapes: a 32-step ramp followed by the continuation selected by the shape bits
        for (int pattern = 16; pattern < 32; pattern++) {
            // Bit 2 chooses the first half: set ramps from entry 0 up to 31, clear from 31 down to
            // 0. After the loop, index is 31 * step, so base + index is the level the ramp ended
            // on.
            boolean direction = (pattern & 8) == 8;
            boolean alternate = (pattern & 4) == 4;
            boolean attack = (pattern & 2) == 2;
            boolean hold = (pattern & 1) == 1;
            int n = 0;
            int base = alternate ? 0 : 0x1f;
            int step = alternate ? 1 : -1;
            int i = 0;

            for (; n < 32; n++) {
                index = i * step;
                waveTables[pattern][n] = (volume * (volumes[base + index] >>> shift)) / 100;
                i++;
            }

            int o;
            int p;

            // With bit 3 clear, the second half is filled with volumes[0], which is 0, so the
            // shape ends silent.
            if (!direction) {
                o = 0;
                p = 0;
            } else {
                int position;

                // With bit 3 set, bits 0 and 1 decide: 01 holds the end level, 11 holds the start
                // level, 00 repeats the ramp and 10 runs it back. Example: shape 14 (row 30) rises
                // 0–31, falls 31–0, and repeats because shiftMask[30] is 0.
                if (hold) {
                    position = attack ? base : base + index;
                } else {
                    position = attack ? base + index : base;
                }

                o = position;
                p = hold ? 0 : attack ? -step : step;
            }

            i = 0;

            for (; n < 64; n++) {
                waveTables[pattern][n] = (volume * (volumes[o + p * i++] >>> shift)) / 100;
            }
        }
    }

    //
    // Variables
    //
    private static final int[] rateTableA = new int[32];
    private static final int[] rateTableB = new int[32];

    //
    // Class initializers
    //
    static {
        for (int i = 1; i < 32; i++) {
            // rateTableA[31] is 16384 and each step down scales by 2^-0.25, so every four entries
            // halve the value; entry 0 stays 0.
            rateTableA[i] = (int) (16384D * Math.pow(2D, -0.25D * (31 - i)));
        }

        // Entries 0 and 1 stay 0, and each later pair 2k, 2k+1 shares rateTableA[2k+1].
        for (int i = 2; i < 32; i++) {
            rateTableB[i] = rateTableA[i | 1];
        }
    }
}
