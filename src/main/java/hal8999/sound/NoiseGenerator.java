/*
 * Generates one mixed sample per nextSample call from three square-wave tones and one noise
 * channel, all driven by byte writes. A latch byte selects one of eight registers and sets its
 * upper bits; data bytes then fill in the rest of a tone period. Periods are stored bit-reversed
 * and converted into 16-bit phase steps. Each tone's top phase bit and the current noise bit are
 * multiplied by amplitudes taken from volumeTable. setVolume rebuilds that table and reapplies it
 * from the stored level registers; in the constructor it runs after softReset, whose level writes
 * would otherwise read an all-zero table.
 */
package hal8999.sound;

/*
Sound generator with three tone channels and one noise channel.
*/

public final class NoiseGenerator {
    /**
     * Indexed by mode bits 1–2; the value 3 there ties the noise rate to channel 2 instead.
     */
    private static final int[] divisors = { 16, 64, 32 };
    private static final int[] noiseTable = new int[16];

    private int clock;

    /* Internal state */
    private int baseRate; // base divisor

    /* Registers */
    private int regIndex;
    /**
     * Slots 0–2 hold the periods for channels 0, 2 and 1 in that order, slot 3 the mode, and slots
     * 4–7 the levels for channels 0, 2, 1 and noise.
     */
    private int[] regs = new int[8];

    /* Tables */
    private int[] rates = new int[4];
    private int[] phases = new int[4];
    /**
     * lastBit is the current noise output, 0 or 1.
     */
    private int lfsrLong, lfsrShort, lastBit; // noise
    private boolean fixedRate, shortMode;
    private boolean active;
    private int[] volumeTable = new int[16];
    private int[] amplitudes = new int[4];

    public NoiseGenerator(int clockRate, int volume) {
        this.clock = clockRate;

        active = true;
        // clock must be at least 64, or the divisor is 0 and this throws ArithmeticException.
        // Example: 44100 >>> 6 = 689 gives baseRate 35044.
        baseRate = 24145920 / (this.clock >>> 6);
        setRate(0, regs[0]);
        setRate(1, regs[2]);
        setRate(2, regs[1]);
        setMode(regs[3]);
        softReset(true);
        setVolume(volume);
    }

    public final void softReset(boolean initial) {
        if (initial) {
            // Odd n from 1 to 15 latches each register 0–7 with upper nibble 0xE, then a zero data
            // byte clears the low period bits of registers 0–2 and is ignored for the rest.
            // Registers 3–7 end at mode 7 and level 14.
            for (int n = 1; n < 17; n += 2) {
                writeRegister(0xe0 | n);
                writeRegister(0);
            }

            lfsrLong = 32767;
            lfsrShort = 1;
            lastBit = lfsrLong & 1;
        }
    }

    public final void writeRegister(int value) {
        // bit 0 set marks a latch byte that selects the register
        if ((value & 1) == 1) {
            // Bits 1–3 pick the register, which stays selected so later data bytes extend the same
            // period.
            regIndex = value >>> 1 & 7;

            switch (regIndex) {
                case 0:
                    // Bits 4–7 of the byte become stored bits 6–9 and the low six stored bits are
                    // kept; the data branch fills bits 0–5 from bits 2–7 of its byte.
                    setRate(0, regs[0] = (regs[0] & 0x3f) | ((value & 0xf0) << 2));
                    break;

                case 1:
                    setRate(2, regs[1] = (regs[1] & 0x3f) | ((value & 0xf0) << 2));

                    if (fixedRate) {
                        // While noise follows channel 2, each period change through register 1 is
                        // copied to it.
                        rates[3] = rates[2];
                    }
                    break;

                case 2:
                    setRate(1, regs[2] = (regs[2] & 0x3f) | ((value & 0xf0) << 2));
                    break;

                case 3:
                    // Only bits 5–7 remain, giving mode 0–7 and keeping the divisors index in
                    // range.
                    setMode(regs[3] = value >>> 5);
                    break;

                case 4:
                    // value >>> 4 is the level 0–15; bytes are assumed to be 0–255 so the index
                    // fits volumeTable.
                    amplitudes[0] = volumeTable[regs[4] = value >>> 4];
                    break;

                case 5:
                    amplitudes[2] = volumeTable[regs[5] = value >>> 4];
                    break;

                case 6:
                    amplitudes[1] = volumeTable[regs[6] = value >>> 4];
                    break;

                case 7:
                    amplitudes[3] = volumeTable[regs[7] = value >>> 4];
                    break;
            }
        } else {
            // Data bytes arriving for registers 3–7 have no effect.
            switch (regIndex) {
                case 0:
                    setRate(0, regs[0] = (regs[0] & 0x3c0) | (value >>> 2));
                    break;

                case 1:
                    setRate(2, regs[1] = (regs[1] & 0x3c0) | (value >>> 2));

                    if (fixedRate) {
                        rates[3] = rates[2];
                    }
                    break;

                case 2:
                    setRate(1, regs[2] = (regs[2] & 0x3c0) | (value >>> 2));
                    break;
            }
        }
    }

    private void setRate(int index, int value) {
        // the 10-bit period arrives with its bits in reverse order
        int period = ((value & 1) << 9) | ((value & 2) << 7) | ((value & 4) << 5) | ((value & 8) << 3)
            | ((value & 16) << 1) | ((value & 32) >>> 1) | ((value & 64) >>> 3) | ((value & 128) >>> 5)
            | ((value & 256) >>> 7) | ((value & 512) >>> 9);

        // Stored bit 0 becomes period bit 9 and stored bit 9 becomes bit 0, so a stored 0x200 is
        // period 1 and a stored 1 is period 512. Period 0 is turned into 1 before dividing.
        if (period == 0) {
            period = 1;
        }

        // Example: period 512 gives 35044 / 512 = 68.
        rates[index] = baseRate / period;
    }

    private void setMode(int value) {
        // Bit 0 clear selects the 16-bit rotating register; set selects the 15-bit feedback
        // register.
        shortMode = (value & 1) == 0;
        int i = value >>> 1;

        if (fixedRate = (i == 3)) {
            rates[3] = rates[2];
        } else {
            rates[3] = baseRate / divisors[i];
        }
    }

    public final int nextSample() {
        int p = (phases[0] >>> 15) * amplitudes[0] + (phases[1] >>> 15) * amplitudes[1]
            + (phases[2] >>> 15) * amplitudes[2] + lastBit * amplitudes[3];
        phases[0] = phases[0] + rates[0] & 0xffff;
        phases[1] = phases[1] + rates[1] & 0xffff;
        phases[2] = phases[2] + rates[2] & 0xffff;
        // Not wrapped here, so the check below can see when 65536 has been passed.
        phases[3] += rates[3];

        if (phases[3] >= 65536) {
            if (shortMode) {
                lastBit = lfsrShort & 1;
                // Rotates right through 16 bits, so the single set bit left by softReset recurs
                // every 16 clocks.
                lfsrShort = lfsrShort >>> 1 | (lastBit << 15);
            } else {
                lastBit = lfsrLong & 1;
                // The new bit 14 is old bit 1 XOR old bit 0: << 13 moves bit 1 to position 14,
                // lastBit << 14 moves bit 0 there, and 16384 keeps only that bit.
                lfsrLong = lfsrLong >>> 1 | ((lfsrLong << 13 ^ (lastBit << 14)) & 16384);
            }

            phases[3] &= 0xffff;
        }

        return p;
    }

    public final void setVolume(int volume) {
        int gain = active ? 1 : -1;
        // Volume 0 shifts by 15, silencing every level since the largest is 16384; volumes 1–5
        // shift by 4 down to 0.
        int shift = volume == 0 ? 15 : 5 - volume;

        for (int n = 0; n < 16; n++) {
            volumeTable[n] = gain * (noiseTable[n] >>> shift);
        }

        amplitudes[0] = volumeTable[regs[4]];
        amplitudes[1] = volumeTable[regs[6]];
        amplitudes[2] = volumeTable[regs[5]];
        amplitudes[3] = volumeTable[regs[7]];
    }

    //
    // Class initializers
    //
    static {
        for (int i = 0; i < 15; i++) {
            // Level i gets 16384 * 2^(-r/3), where r is i with its four bits reversed: i = 6 gives
            // r = 6 and 4096, i = 9 gives 2048, and i = 3 gives r = 12 and 1024.
            noiseTable[i] = (int) (16384D * Math.pow(2D,
                (((i & 1) << 3) | ((i & 2) << 1) | ((i & 4) >>> 1) | (i >>> 3)) / -3D));
        }

        // Level 15 is silence.
        noiseTable[15] = 0;
    }
}
