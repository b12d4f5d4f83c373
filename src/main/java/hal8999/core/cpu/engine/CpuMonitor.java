/*
 * The debugger of one CPU. While it is debugging, the machine takes its cycles from nextCycles()
 * and stops when shouldStop() says so: step(n) lets n instructions run, and registers can be
 * printed after each step.
 */
package hal8999.core.cpu.engine;

import hal8999.j68.machine.unit.MainUnit;
import hal8999.util.HexFormat;

public final class CpuMonitor {
	private final Cpu cpu;
	private final String name;
	private final String tag;
	private volatile boolean debugging;
	private volatile int steps;
	public volatile boolean traceRegisters;

	public CpuMonitor(Cpu cpu, MainUnit renderer, String name, String tag) {
		this.cpu = cpu;
		this.name = name;
		this.tag = tag;
	}

	public boolean isDebugging() {
		return debugging;
	}

	public void setDebugging(boolean debugging) {
		steps = 0;
		this.debugging = debugging;
		HexFormat.log(name, debugging ? "DEBUGGER : stop" : "DEBUGGER : run");
	}

	public void step(int count) {
		steps = count;
	}

	public int nextCycles() {
		int units = cpu.step();
		steps--;
		if (traceRegisters) {
			HexFormat.println(registers());
		}
		return units;
	}

	public boolean shouldStop() {
		return !debugging || steps <= 0;
	}

	public void refresh() {
		if (debugging) {
			HexFormat.println(registers());
		}
	}

	public String registers() {
		return tag + "PC=" + HexFormat.hex(cpu.pc, 2) + " A=" + HexFormat.hex(cpu.a, 1) + " B=" + HexFormat.hex(cpu.b, 1) + " X=" + HexFormat.hex(cpu.x, 2) + " SP=" + HexFormat.hex(cpu.sp, 2) + " CC=" + HexFormat.hex(cpu.cc, 1);
	}
}
