/*
 * Tests the CPU core a few opcodes at a time, on a MainUnit built over a bare 64 KiB array, with a
 * FrameSource serving as its interrupt and reset lines. run() writes the vectors and the hex
 * program, resets and steps. The tests then check registers, flags, memory and the cost that
 * step() returns. The fields are shared, so each run writes over the previous program.
 */
package hal8999.core.cpu.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.core.Channel;
import hal8999.j68.RenderContext;
import hal8999.j68.machine.Controller;
import hal8999.j68.machine.FrameSource;
import hal8999.j68.machine.unit.MainUnit;

import org.junit.jupiter.api.Test;

/**
 * Programs at $1000 in the MB-6880 map; the vectors point IRQ to $2100, SWI to $2200 and NMI to
 * $2000.
 */
class CpuTest {
	final int[] memory = new int[65536];
	final FrameSource display = new FrameSource();
	/**
	 * The public constructor gives RAM up to $3FFF and fills the rest with $FF, so programs and
	 * the stack at $3FFF live in RAM.
	 */
	final MainUnit unit = new MainUnit(new RenderContext(), display, memory, null, null, new Controller(new Channel(2573)));
	final Cpu cpu = new Cpu(display, unit);

	Cpu run(String code, int steps) {
		// The last pair, at $FFFE, is the reset vector $1000, so cpu.reset() starts at the
		// program.
		int[] vectors = { 0x21, 0x00, 0x22, 0x00, 0x20, 0x00, 0x10, 0x00 };
		System.arraycopy(vectors, 0, memory, 0xFFF8, 8);
		for (int i = 0; i < code.length() / 2; i++) {
			memory[0x1000 + i] = Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
		}
		cpu.reset();
		for (int i = 0; i < steps; i++) {
			cpu.step();
		}
		return cpu;
	}

	@Test
	void decimalAdjustCarriesPastNinetyNine() {
		// In BCD, 19 + 28 is 47, and 99 + 01 is 100, which leaves 00 with the carry set.
		assertEquals(0x47, run("86198B2819", 3).a);
		run("86998B0119", 3);
		assertEquals(0x00, cpu.a);
		// The mask drops I, which reset leaves set; $C5 is the top bits $C0 plus Z and C.
		assertEquals(0xC5, cpu.cc & 0xEF, "C and Z set, V clear");
	}

	@Test
	void arithmeticSetsHalfCarryOverflowAndBorrow() {
		run("867F8B01", 2);
		assertEquals(0x80, cpu.a);
		// $C0 plus H $20, N $08 and V $02 gives $EA.
		assertEquals(0xEA, cpu.cc & 0xEF, "H, N and V set, C clear");
		run("86008101", 2);
		assertEquals(0xC9, cpu.cc & 0xCF, "compare borrows: N and C");
		run("C680C001", 2);
		assertEquals(0x7F, cpu.b);
		assertEquals(0xC2, cpu.cc & 0xCF, "$80 - 1 overflows without borrow");
		run("86814946", 3);
		assertEquals(0x81, cpu.a, "ROLA then RORA give the byte back through C");
	}

	@Test
	void indexingLoopsAndSubroutines() {
		// LDX #$0300, LDAB #3, loop: STAB 2,X, INX, DECB, BNE loop, JSR $1020, STAA $0310; at $1020: LDAA #$55, RTS
		memory[0x1020] = 0x86;
		memory[0x1021] = 0x55;
		memory[0x1022] = 0x39;
		run("8E3FFFCE0300C603E702085A26FABD1020B70310", 19);
		assertEquals(0x03, memory[0x0302]);
		assertEquals(0x01, memory[0x0304]);
		assertEquals(0x55, memory[0x0310]);
		assertEquals(0x3FFF, cpu.sp);
		// With zero steps, run only loads and resets, so this step executes the NOP.
		assertEquals(128, run("01", 0).step(), "NOP takes 2 cycles, shifted by 6");
	}

	@Test
	void irqWaitsForIAndRtiRestoresState() {
		display.signal(4);
		run("8E3FFF86420E3E", 2);
		assertEquals(0x1005, cpu.pc, "masked while I is set");
		cpu.step();
		cpu.step();
		assertEquals(0x2100, cpu.pc, "CLI lets the IRQ in");
		assertEquals(0x3FF8, cpu.sp);
		assertEquals(0x42, memory[0x3FFB]);
		assertEquals(0x10, cpu.cc & 0x10);
		// Without the acknowledge, the source would stay pending and re-enter $2100 as soon as RTI
		// restores a clear I.
		display.acknowledge();
		memory[0x2100] = 0x3B;
		cpu.step();
		assertEquals(0x1006, cpu.pc);
		assertEquals(0x3FFF, cpu.sp);
		cpu.step();
		assertEquals(64, cpu.step(), "WAI idles one cycle a step");
		display.signal(4);
		assertEquals(4 << 6, cpu.step(), "the state is already stacked");
		assertEquals(0x2100, cpu.pc);
	}

	@Test
	void breakAndSwiTakeTheirVectors() {
		run("8E3FFF3F", 2);
		assertEquals(0x2200, cpu.pc);
		assertEquals(0x3FF8, cpu.sp);
		assertEquals(0x04, memory[0x3FFF], "return address low byte");
		unit.setBreak(true);
		cpu.step();
		assertEquals(0x2000, cpu.pc, "NMI is not masked by I");
		display.clear();
		cpu.step();
		assertEquals(0x1000, cpu.pc, "the reset line reloads $FFFE");
	}
}
