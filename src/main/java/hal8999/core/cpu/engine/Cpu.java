/*
 * MC6800 processor core. Registers live in package fields so the monitor can show them; cc keeps
 * the flags as 11HINZVC. Each step() first checks the reset line, a break request (NMI) and the
 * display interrupt (IRQ, masked by I), then idles in WAI or runs one instruction, and returns its
 * cycle count shifted left by 6. Undefined opcodes run as two-cycle, one-byte no-ops.
 */
package hal8999.core.cpu.engine;

import hal8999.j68.machine.FrameSource;
import hal8999.j68.machine.unit.MainUnit;

public final class Cpu {
	/**
	 * Bit masks into cc. Bits 6 and 7 stay set because the constructor, reset, TAP and RTI OR in
	 * 0xC0, and every flag update clears only the named bits.
	 */
	private static final int C = 0x01;
	private static final int V = 0x02;
	private static final int Z = 0x04;
	private static final int N = 0x08;
	private static final int I = 0x10;
	private static final int H = 0x20;

	/**
	 * These fields are package-visible so CpuMonitor can print them. sp names the next free byte:
	 * push writes before decrementing, and pull increments before reading.
	 */
	int a, b, x, sp, pc, cc;

	private final FrameSource display;
	private final MainUnit renderer;
	/**
	 * Set by WAI once the registers are stacked. While it is set, step() spends one cycle per
	 * call, and an interrupt skips the push.
	 */
	private boolean waiting;

	public Cpu(FrameSource display, MainUnit renderer) {
		this.display = display;
		this.renderer = renderer;
		cc = 0xC0 | I;
	}

	/**
	 * Sets I, leaves any WAI state and loads PC from the reset vector at $FFFE.
	 */
	public void reset() {
		cc |= 0xC0 | I;
		waiting = false;
		pc = read16(0xFFFE);
	}

	/**
	 * Serves the reset line, NMI or IRQ, or idles in WAI, or runs one instruction; returns the
	 * cycles used, shifted left by 6.
	 */
	public int step() {
		if (display.takeReset()) {
			reset();
			return 3 << 6;
		}
		if (renderer.takeBreak()) {
			return interrupt(0xFFFC) << 6;
		}
		if ((cc & I) == 0 && display.pending() != 0) {
			return interrupt(0xFFF8) << 6;
		}
		if (waiting) {
			return 1 << 6;
		}
		return execute(fetch()) << 6;
	}

	private int interrupt(int vector) {
		// If WAI already stacked all seven bytes, only the vector is loaded: 4 cycles instead of
		// 12.
		int cycles = 4;

		if (!waiting) {
			pushAll();
			cycles = 12;
		}
		waiting = false;
		cc |= I;
		pc = read16(vector);
		return cycles;
	}

	private int execute(int op) {
		// The high nibble picks the group. Nibbles 0, 1 and 3 are inherent and 2 is branches. 4
		// and 5 are unary on A and B, 6 and 7 are unary on memory, and 8 upward are the
		// two-operand rows.
		switch (op >> 4) {
		case 0x0:
		case 0x1:
		case 0x3:
			return inherent(op);
		case 0x2:
			return branch(op);
		case 0x4:
			// 0x4826 has bits 1, 2, 5, 11 and 14 set, the low nibbles with no accumulator form.
			// For example, 0x4E takes 2 cycles and leaves A and cc unchanged.
			if ((0x4826 >> (op & 15) & 1) == 0) {
				a = unary(op & 15, a);
			}
			return 2;
		case 0x5:
			if ((0x4826 >> (op & 15) & 1) == 0) {
				b = unary(op & 15, b);
			}
			return 2;
		case 0x6:
		case 0x7:
			return memory(op);
		default:
			return operand(op);
		}
	}

	private int inherent(int op) {
		switch (op) {
		case 0x01: // NOP
			return 2;
		case 0x06: // TAP
			// Bits 6 and 7 of cc are forced set whatever A holds.
			cc = a | 0xC0;
			return 2;
		case 0x07: // TPA
			a = cc | 0xC0;
			return 2;
		case 0x08: // INX
			x = (x + 1) & 0xFFFF;
			cc = x == 0 ? cc | Z : cc & ~Z;
			return 4;
		case 0x09: // DEX
			x = (x - 1) & 0xFFFF;
			cc = x == 0 ? cc | Z : cc & ~Z;
			return 4;
		case 0x0A: // CLV
			cc &= ~V;
			return 2;
		case 0x0B: // SEV
			cc |= V;
			return 2;
		case 0x0C: // CLC
			cc &= ~C;
			return 2;
		case 0x0D: // SEC
			cc |= C;
			return 2;
		case 0x0E: // CLI
			cc &= ~I;
			return 2;
		case 0x0F: // SEI
			cc |= I;
			return 2;
		case 0x10: // SBA
			a = sub(a, b, 0);
			return 2;
		case 0x11: // CBA
			sub(a, b, 0);
			return 2;
		case 0x16: // TAB
			b = logic(a);
			return 2;
		case 0x17: // TBA
			a = logic(b);
			return 2;
		case 0x19: // DAA
			daa();
			return 2;
		case 0x1B: // ABA
			a = add(a, b, 0);
			return 2;
		case 0x30: // TSX
			// sp sits one below the top stacked byte, so TSX points X at that byte and TXS
			// reverses it.
			x = (sp + 1) & 0xFFFF;
			return 4;
		case 0x31: // INS
			sp = (sp + 1) & 0xFFFF;
			return 4;
		case 0x32: // PULA
			a = pull();
			return 4;
		case 0x33: // PULB
			b = pull();
			return 4;
		case 0x34: // DES
			sp = (sp - 1) & 0xFFFF;
			return 4;
		case 0x35: // TXS
			sp = (x - 1) & 0xFFFF;
			return 4;
		case 0x36: // PSHA
			push(a);
			return 4;
		case 0x37: // PSHB
			push(b);
			return 4;
		case 0x39: // RTS
			pc = pull16();
			return 5;
		case 0x3B: // RTI
			// The pull order mirrors pushAll: cc, B, A, X, then PC.
			cc = pull() | 0xC0;
			b = pull();
			a = pull();
			x = pull16();
			pc = pull16();
			return 10;
		case 0x3E: // WAI
			// The state is stacked now, so the interrupt that ends the wait only has to load its
			// vector.
			pushAll();
			waiting = true;
			return 9;
		case 0x3F: // SWI
			pushAll();
			cc |= I;
			pc = read16(0xFFFA);
			return 12;
		default:
			return 2;
		}
	}

	private int branch(int op) {
		// 0x21 takes one byte and 2 cycles; no offset is fetched.
		if (op == 0x21) {
			return 2;
		}
		// The offset is sign-extended and added after it is fetched. An offset of 0xFE (-2)
		// therefore jumps back to the branch opcode itself.
		int offset = (byte) fetch();
		boolean taken;
		// N xor V (cc bits 3 and 1), the signed less-than condition.
		boolean less = ((cc >> 3 ^ cc >> 1) & 1) != 0;

		switch (op & 0x0E) {
		case 0x2: // BHI, BLS
			taken = (cc & (C | Z)) == 0;
			break;
		case 0x4: // BCC, BCS
			taken = (cc & C) == 0;
			break;
		case 0x6: // BNE, BEQ
			taken = (cc & Z) == 0;
			break;
		case 0x8: // BVC, BVS
			taken = (cc & V) == 0;
			break;
		case 0xA: // BPL, BMI
			taken = (cc & N) == 0;
			break;
		case 0xC: // BGE, BLT
			taken = !less;
			break;
		case 0xE: // BGT, BLE
			taken = !less && (cc & Z) == 0;
			break;
		default: // BRA
			taken = true;
			break;
		}
		// In each pair, the even opcode branches when the condition holds and the odd one when it
		// fails. For example, 0x26 BNE branches on Z clear and 0x27 BEQ on Z set.
		if (taken != ((op & 1) != 0)) {
			pc = (pc + offset) & 0xFFFF;
		}
		return 4;
	}

	private int memory(int op) {
		int n = op & 15;
		boolean indexed = op < 0x70;

		// 0x0826 marks the nibbles with no memory form. Unlike the accumulator rows, nibble E
		// passes here, because 0x6E and 0x7E are JMP.
		if ((0x0826 >> n & 1) != 0) {
			return 2;
		}
		// Indexed mode adds a one-byte offset to X; extended mode reads a two-byte address.
		int address = indexed ? address(2, 1) : address(3, 2);
		if (n == 0xE) { // JMP
			pc = address;
			return indexed ? 4 : 3;
		}
		int value = unary(n, read(address));
		// TST only sets flags, so memory is left untouched.
		if (n != 0xD) {
			write(address, value);
		}
		return indexed ? 7 : 6;
	}

	private int operand(int op) {
		// Bits 4 and 5 pick the mode: 0x8B is ADDA immediate, 0x9B direct, 0xAB indexed and 0xBB
		// extended. Opcodes from 0xC0 up work on B.
		int mode = (op >> 4) & 3;
		int n = op & 15;
		boolean useB = op >= 0xC0;
		int cycles = mode == 0 ? 2 : mode == 1 ? 3 : mode == 2 ? 5 : 4;
		int value;

		switch (n) {
		case 0x3:
			return 2;
		case 0x7: // STAA, STAB
			if (mode == 0) {
				return 2;
			}
			// Stores cost one cycle more than the base, e.g. STAA extended, 0xB7, takes 4 + 1 = 5.
			write(address(mode, 1), logic(useB ? b : a));
			return cycles + 1;
		case 0xC: // CPX
			if (useB) {
				return 2;
			}
			value = read16(address(mode, 2));
			int r = x - value;
			// The compare uses all 16 bits and leaves C alone. For X = 0x8000 and a value of 1, r
			// = 0x7FFF: N is clear, and V is set because the sign flips.
			cc = cc & ~(N | Z | V) | (r >> 12 & N) | ((r & 0xFFFF) == 0 ? Z : 0)
					| (((x ^ value) & (x ^ r)) >> 14 & V);
			return cycles + 1;
		case 0xD: // BSR, JSR
			// Only 0x8D BSR, 0xAD JSR and 0xBD JSR exist; 0x9D and the whole B row run as 2-cycle
			// no-ops.
			if (useB || mode == 1) {
				return 2;
			}
			if (mode == 0) {
				int offset = (byte) fetch();
				// The pushed pc already points past the offset byte, so RTS returns to the next
				// instruction.
				push16(pc);
				pc = (pc + offset) & 0xFFFF;
				return 8;
			}
			// In indexed mode this reads a one-byte offset; in extended mode it fetches two bytes
			// whatever the size says.
			value = address(mode, 1);
			push16(pc);
			pc = value;
			return mode == 2 ? 8 : 9;
		case 0xE: // LDS, LDX
			value = read16(address(mode, 2));
			logic16(value);
			// The 0xCE row (B side) loads X, and the 0x8E row loads SP.
			if (useB) {
				x = value;
			} else {
				sp = value;
			}
			return cycles + 1;
		case 0xF: // STS, STX
			if (mode == 0) {
				return 2;
			}
			value = useB ? x : sp;
			logic16(value);
			write16(address(mode, 2), value);
			return cycles + 2;
		default:
			break;
		}
		int acc = useB ? b : a;
		value = read(address(mode, 1));
		switch (n) {
		case 0x0: // SUB
			acc = sub(acc, value, 0);
			break;
		case 0x1: // CMP
			sub(acc, value, 0);
			return cycles;
		case 0x2: // SBC
			// The carry-in is the current C, so multi-byte subtraction chains through SBC.
			acc = sub(acc, value, cc & C);
			break;
		case 0x4: // AND
			acc = logic(acc & value);
			break;
		case 0x5: // BIT
			logic(acc & value);
			return cycles;
		case 0x6: // LDA
			acc = logic(value);
			break;
		case 0x8: // EOR
			acc = logic(acc ^ value);
			break;
		case 0x9: // ADC
			acc = add(acc, value, cc & C);
			break;
		case 0xA: // ORA
			acc = logic(acc | value);
			break;
		default: // ADD
			acc = add(acc, value, 0);
			break;
		}
		if (useB) {
			b = acc;
		} else {
			a = acc;
		}
		return cycles;
	}

	// Mode 0 immediate (operand of the given size at PC), 1 direct, 2 indexed, 3 extended.
	private int address(int mode, int size) {
		switch (mode) {
		case 0:
			// Immediate mode returns the operand's own address and steps pc past it, so the
			// caller's read or read16 gets the inline bytes.
			int address = pc;
			pc = (pc + size) & 0xFFFF;
			return address;
		case 1:
			// Direct mode reaches only 0x00 to 0xFF.
			return fetch();
		case 2:
			return (x + fetch()) & 0xFFFF;
		default:
			return fetch16();
		}
	}

	private int unary(int n, int value) {
		int r;

		switch (n) {
		case 0x0: // NEG
			r = -value & 0xFF;
			// V is set only for 0x80, which negates to itself; C is set for every nonzero input.
			cc = cc & ~(N | Z | V | C) | nz(r) | (r == 0x80 ? V : 0) | (r != 0 ? C : 0);
			return r;
		case 0x3: // COM
			r = ~value & 0xFF;
			cc = cc & ~(N | Z | V | C) | nz(r) | C;
			return r;
		case 0x4: // LSR
			return shift(value >> 1, value & 1);
		case 0x6: // ROR
			// The old C enters bit 7, and the old bit 0 becomes the new C.
			return shift(value >> 1 | (cc & C) << 7, value & 1);
		case 0x7: // ASR
			return shift(value >> 1 | (value & 0x80), value & 1);
		case 0x8: // ASL
			return shift(value << 1 & 0xFF, value >> 7);
		case 0x9: // ROL
			return shift((value << 1 | (cc & C)) & 0xFF, value >> 7);
		case 0xA: // DEC
			r = (value - 1) & 0xFF;
			cc = cc & ~(N | Z | V) | nz(r) | (value == 0x80 ? V : 0);
			return r;
		case 0xC: // INC
			r = (value + 1) & 0xFF;
			cc = cc & ~(N | Z | V) | nz(r) | (value == 0x7F ? V : 0);
			return r;
		case 0xD: // TST
			cc = cc & ~(N | Z | V | C) | nz(value);
			return value;
		default: // CLR
			cc = cc & ~(N | V | C) | Z;
			return 0;
		}
	}

	private int shift(int r, int carry) {
		// V is N xor the new C. For example, ASL of 0x40 gives 0x80 with C clear, so N and V are
		// set.
		cc = cc & ~(N | Z | V | C) | nz(r) | carry | ((r >> 7 ^ carry) << 1);
		return r;
	}

	private int add(int r, int m, int carry) {
		int s = r + m + carry;

		// H comes from bit 4 of r^m^s, V is set when both inputs share a sign the sum lacks, and C
		// comes from bit 8. For example, 0x7F + 0x01 = 0x80 sets H, N and V and clears C.
		cc = cc & ~(H | N | Z | V | C) | ((r ^ m ^ s) & 0x10) << 1 | nz(s & 0xFF)
				| ((r ^ s) & (m ^ s) & 0x80) >> 6 | s >> 8;
		return s & 0xFF;
	}

	private int sub(int r, int m, int carry) {
		int d = r - m - carry;

		// A negative d has its high bits set, so d >> 8 & C gives the borrow. 0x00 - 0x01 yields
		// 0xFF with N and C set and V clear.
		cc = cc & ~(N | Z | V | C) | nz(d & 0xFF) | ((r ^ m) & (r ^ d) & 0x80) >> 6 | (d >> 8 & C);
		return d & 0xFF;
	}

	private void daa() {
		int low = a & 0x0F;
		int high = a & 0xF0;
		int fix = 0;

		// After 0x45 + 0x55, A = 0x9A: the low nibble 0xA is over 9 and the high nibble 0x90 is
		// over 0x80, so fix = 0x66. A becomes 0x00 and C is set.
		if ((cc & H) != 0 || low > 9) {
			fix = 0x06;
		}
		if ((cc & C) != 0 || high > 0x90 || (high > 0x80 && low > 9)) {
			fix |= 0x60;
		}
		a = (a + fix) & 0xFF;
		// The old C survives the mask, so DAA can set C but never clears it.
		cc = cc & ~(N | Z | V) | nz(a) | (fix >> 6 & C);
	}

	private int logic(int r) {
		cc = cc & ~(N | Z | V) | nz(r);
		return r;
	}

	private void logic16(int r) {
		// For 16-bit values N comes from bit 15. LDS, LDX, STS and STX also clear V here.
		cc = cc & ~(N | Z | V) | (r >> 12 & N) | (r == 0 ? Z : 0);
	}

	private static int nz(int r) {
		// Bit 7 of an 8-bit result lands in N (bit 3).
		return (r >> 4 & N) | (r == 0 ? Z : 0);
	}

	private int fetch() {
		int value = read(pc);
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetch16() {
		int value = read16(pc);
		pc = (pc + 2) & 0xFFFF;
		return value;
	}

	private int read(int address) {
		return renderer.read(address & 0xFFFF);
	}

	private int read16(int address) {
		// Big-endian: the high byte sits at the lower address.
		return read(address) << 8 | read(address + 1);
	}

	private void write(int address, int value) {
		renderer.write(address & 0xFFFF, value & 0xFF);
	}

	private void write16(int address, int value) {
		write(address, value >> 8);
		write(address + 1, value);
	}

	private void push(int value) {
		write(sp, value);
		sp = (sp - 1) & 0xFFFF;
	}

	private void push16(int value) {
		// The low byte goes first, which leaves the high byte at the lower address, so pull16
		// reads back high then low.
		push(value);
		push(value >> 8);
	}

	private int pull() {
		sp = (sp + 1) & 0xFFFF;
		return read(sp);
	}

	private int pull16() {
		int high = pull();
		return high << 8 | pull();
	}

	private void pushAll() {
		// This pushes seven bytes, PC low first and cc last, which leaves cc at sp + 1.
		push16(pc);
		push16(x);
		push(a);
		push(b);
		push(cc);
	}
}
