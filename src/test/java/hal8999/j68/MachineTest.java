/*
 * Runs whole machines as the program builds them: settings with a generated 4 KiB ROM for slot 0
 * and a generated font, an Emulator on its own thread, and a Screen that receives its frames. RAM
 * is read back through the machine's own memory-image save, and console text is caught by swapping
 * System.out or System.err. The checks therefore rest on what the ROM program left in RAM, on
 * Screen pixels, or on logged lines. Timing relies on sleeps and polling.
 */
package hal8999.j68;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.core.Host;
import hal8999.core.PortBus;
import hal8999.j68.machine.Emulator;
import hal8999.j68.render.CrtController;
import hal8999.j68.render.TileRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs small HD46800 programs in ROM slot 0 ($F000, reset and NMI vectors at the top) through the
 * settings, the Emulator and the screen, as Main joins them.
 */
class MachineTest {
	/**
	 * Writes 'A'-'Z' to $0100, then counts a 24-bit number at $0F-$11 shown in hex at $0140, shows
	 * the NMI count ($14, NMI handler at $F06A) at $0160, and echoes typed keys from $0180 on.
	 */
	static final String COUNT = "8E3FFF7F000F7F00107F00117F0014CE0180DF12CE0100C641E700085CC15B26F8DE1008DF1026037C000F"
			+ "CE0140960F8D2296108D1E96118D1ACE016096148D13B6EE01840127D9B6EE00DE12A70008DF1220CD16444444448D0317840F810A2502"
			+ "8B078B30A70008397C00143B";

	/**
	 * The ROM, font, palettes, images and RAM dumps are all written to a fresh directory for each
	 * test.
	 */
	@TempDir
	Path dir;
	/**
	 * These hold the last machine started; start() replaces them, so ram() and the pixel helpers
	 * read the newest machine.
	 */
	Emulator machine;
	Screen screen;
	Host host;
	RenderContext context;

	/**
	 * Exits only the last machine started; tests that start several machines exit the earlier ones
	 * themselves.
	 */
	@AfterEach
	void stop() {
		if (machine != null) {
			machine.exit();
		}
	}

	Properties settings(String program, String... lines) throws Exception {
		// The image covers $F000-$FFFF: unused bytes are $FF and the program starts at $F000. The
		// NMI vector $F06A sits at $FFFC and the reset vector $F000 at $FFFE, high byte first.
		byte[] rom = new byte[4096];
		Arrays.fill(rom, (byte) 0xFF);
		// This is the JDK's HexFormat, not the project class of the same name.
		byte[] code = HexFormat.of().parseHex(program);
		System.arraycopy(code, 0, rom, 0, code.length);
		rom[0xFFC] = (byte) 0xF0;
		rom[0xFFD] = 0x6A;
		rom[0xFFE] = (byte) 0xF0;
		rom[0xFFF] = 0;
		byte[] font = new byte[2048];
		// Font byte i is the low byte of i * 37, so a test can work out any scan line it expects.
		for (int i = 0; i < font.length; i++) {
			font[i] = (byte) (i * 37);
		}
		Properties settings = new Properties();
		settings.setProperty("rom0", Files.write(dir.resolve("rom0.bin"), rom).toString());
		settings.setProperty("font", Files.write(dir.resolve("font.bin"), font).toString());
		for (String line : lines) {
			// Each extra line is key=value, split at its first '=', and may override rom0 or font.
			settings.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return settings;
	}

	Emulator start(Properties settings) {
		context = Main.createContext(settings);
		// Turbo is on unless the settings turn it off. Speed 2 maps to shift 0 and speed 0 to
		// shift -2.
		host = new Host(context, 0, Boolean.parseBoolean(settings.getProperty("turbo", "true")));
		machine = new Emulator(context, host);
		machine.speedShift = Integer.parseInt(settings.getProperty("speed", "2")) - 2;
		screen = new Screen();
		machine.portBus = screen;
		new Thread(machine).start();
		return machine;
	}

	/** The RAM through the machine's own save, from $0000. */
	byte[] ram() throws Exception {
		File file = dir.resolve("ram.bin").toFile();
		// save returns the file on success. Cutting the two-byte load address, always 0 here,
		// makes index i address i.
		assertEquals(file, machine.save(file));
		machine.resume();
		byte[] image = Files.readAllBytes(file.toPath());
		return Arrays.copyOfRange(image, 2, image.length);
	}

	/** The RAM once the program has reached a state, or after a second. */
	byte[] ramWhen(Predicate<byte[]> state) throws Exception {
		// Polls up to 20 times, 50 ms apart. It returns the last RAM even if the state never
		// arrived, leaving the failure to the caller's asserts.
		byte[] ram = ram();
		for (int wait = 0; wait < 20 && !state.test(ram); wait++) {
			Thread.sleep(50);
			ram = ram();
		}
		return ram;
	}

	static int counter(byte[] ram) {
		// A big-endian 24-bit value: bytes $00 $01 $02 at $0F-$11 give 258.
		return (ram[0x0F] & 0xFF) << 16 | (ram[0x10] & 0xFF) << 8 | ram[0x11] & 0xFF;
	}

	interface Action {
		void run() throws Exception;
	}

	/**
	 * The stream is swapped for an autoflushing buffer and restored in finally, even when the
	 * action throws.
	 */
	static String captured(Action action, boolean errors) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = errors ? System.err : System.out;
		PrintStream capture = new PrintStream(bytes, true);
		if (errors) {
			System.setErr(capture);
		} else {
			System.setOut(capture);
		}
		try {
			action.run();
		} finally {
			if (errors) {
				System.setErr(old);
			} else {
				System.setOut(old);
			}
		}
		return bytes.toString();
	}

	@Test
	void romProgramWritesTheScreenAndCounts() throws Exception {
		start(settings(COUNT));
		Thread.sleep(400);
		byte[] ram = ram();
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", new String(ram, 0x100, 26, "ASCII"));
		int first = counter(ram);
		Thread.sleep(200);
		assertTrue(counter(ram()) > first && first > 0);
		// the first scan line of 'A' is font byte $41 * 8 through the font, drawn inverted
		int scan = (0x41 * 8 * 37) & 0xFF ^ 0xFF;
		// Here $41 * 8 = 520 and 520 * 37 = 19240, whose low byte is $28. Inverted, that is $D7 =
		// 11010111, so pixels 2 and 4 are dark and the other six are white.
		for (int x = 0; x < 8; x++) {
			assertEquals((scan & 0x80 >> x) != 0, screen.pixels[x] == 0xFFFFFFFF, "pixel " + x);
		}
	}

	@Test
	void filledSlotChoosesTheModel() throws Exception {
		String[] names = { "MB-6880L2", "MB-6881", "MB-6885" };
		// rom4, rom5 and rom6 each select one model from the same file. The name is checked once
		// an Emulator is built from the context; these machines are never started.
		for (int slot = 4; slot <= 6; slot++) {
			RenderContext model = Main.createContext(settings("", "rom" + slot + "=" + dir.resolve("rom0.bin")));
			new Emulator(model, new Host(model, 0, false));
			assertEquals(names[slot - 4], model.machineName);
		}
		RenderContext plain = Main.createContext(settings(""));
		new Emulator(plain, new Host(plain, 0, false));
		assertEquals("MB-6880", plain.machineName);
	}

	@Test
	void missingRomAndFontAreReportedAndTheMachineStillRuns() throws Exception {
		Properties settings = settings(COUNT, "rom1=" + dir.resolve("none.rom"), "font=" + dir.resolve("none.font"));
		String errors = captured(() -> start(settings), true);
		assertTrue(errors.contains("ROM1 ERROR"), errors);
		assertTrue(errors.contains("FONT] ERROR"), errors);
		Thread.sleep(300);
		// ROM slot 0 still loads, so the program keeps counting.
		assertTrue(counter(ram()) > 0);
	}

	@Test
	void keysBreakAndResetReachTheProgram() throws Exception {
		start(settings(COUNT));
		Thread.sleep(300);
		host.keyTyped('H');
		ramWhen(state -> state[0x180] == 'H');
		host.keyTyped('I');
		// F1 pressed and released with F2 up sends one break, which the NMI handler counts at $14.
		machine.handleResetKeys(true, false);
		machine.handleResetKeys(false, false);
		byte[] ram = ramWhen(state -> state[0x14] != 0 && state[0x181] == 'I');
		assertEquals("HI", new String(ram, 0x180, 2, "ASCII"));
		assertEquals(1, ram[0x14]);
		int before = counter(ram);
		// (true, true) halts the machine. Releasing the break key while the reset key is still
		// down then resets, so the program runs from the reset vector again.
		machine.handleResetKeys(true, true);
		assertTrue(machine.isHalted());
		machine.handleResetKeys(false, true);
		Thread.sleep(100);
		ram = ram();
		assertTrue(counter(ram) < before, "counter starts again from the reset vector");
		assertEquals(0, ram[0x14]);
	}

	@Test
	void speedScalesTheSyncedMachine() throws Exception {
		int[] counts = new int[2];
		for (int i = 0; i < 2; i++) {
			// With turbo off, the runs use speed 0 (shift -2) and speed 2 (shift 0); after one
			// second their counts should differ by about four times.
			start(settings(COUNT, "turbo=false", "speed=" + (i * 2)));
			Thread.sleep(1000);
			counts[i] = counter(ram());
			machine.exit();
		}
		double ratio = (double) counts[1] / counts[0];
		assertTrue(ratio > 3 && ratio < 5, "x1 against x1/4: " + ratio);
	}

	@Test
	void powerFailureSkipsTheFirstReset() throws Exception {
		String failed = captured(() -> {
			start(settings(COUNT, "failure.power=100"));
			Thread.sleep(200);
		}, false);
		assertTrue(failed.contains("[PowerON-RESET] Failed"), failed);
		machine.exit();
		String fine = captured(() -> {
			start(settings(COUNT, "failure.power=0"));
			Thread.sleep(200);
		}, false);
		assertFalse(fine.contains("PowerON-RESET"), fine);
	}

	/** Sets up the 6821 at base, then writes PSG registers 0 = $40, 7 = $3E and 8 = $0F. */
	static String psgProgram(int base) {
		String a = String.format("%04X", base), b = String.format("%04X", base + 2);
		return "8E3FFF86FFB7" + a + "B7" + b + "8604B7" + String.format("%04X", base + 1) + "B7" + String.format("%04X", base + 3)
				+ "7F" + b + "CEF03C" + "A600B7" + a + "8603B7" + b + "7F" + b + "A601B7" + a + "8602B7" + b + "7F" + b
				+ "0808" + "8CF042" + "26DF" + "20FE" + "0040073E080F";
	}

	/** The distinct values of 2000 samples of a board. */
	static Set<Integer> samples(Object board) {
		Set<Integer> values = new HashSet<>();
		for (int i = 0; i < 2000; i++) {
			// A single distinct value over 2000 samples counts as silence.
			values.add(((PortBus) board).sampleNext());
		}
		return values;
	}

	@Test
	void busBoardsPlayAtTheirAddresses() throws Exception {
		// board, address, and whether it plays there: the narrow boards are silent outside their four addresses
		String[][] cases = { { "1", "E8C0", "plays" }, { "2", "E8C0", "plays" }, { "3", "E800", "plays" }, { "4", "E880", "plays" },
				{ "2", "E8D0", "silent" }, { "4", "E800", "silent" } };
		// Each case starts a fresh machine with that bus board, writes the registers at the case's
		// address, and exits before the next case.
		for (String[] board : cases) {
			start(settings(psgProgram(Integer.parseInt(board[1], 16)), "bus=" + board[0]));
			Thread.sleep(200);
			int size = samples(context.firstSlot.value).size();
			assertTrue(board[2].equals("plays") ? size > 1 : size == 1, "bus " + board[0] + " at $" + board[1] + " " + board[2]);
			machine.exit();
		}
		// SN76489 tone 0 period 15 and volume 0 dB, bit-reversed for the Music Adapter's data lines
		start(settings("8E3FFF86F1B7EE288600B7EE288609B7EE2820FE", "pia=1"));
		Thread.sleep(200);
		assertTrue(samples(context.secondSlot.value).size() > 1, "Music Adapter plays");
	}

	@Test
	void boardsPanelNamesTheSlots() throws Exception {
		start(settings(COUNT));
		Thread.sleep(100);
		String text = captured(machine::showPanel, false);
		// With no boards chosen, each slot reports the empty board's label under its own name.
		assertTrue(text.contains("BUS : == NC ==\nPIA : == NC ==\nPRN : == NC =="), text);
		machine.exit();
		start(settings(COUNT, "bus=1", "pia=1"));
		Thread.sleep(100);
		text = captured(machine::showPanel, false);
		assertTrue(text.contains("BUS : MUSIC Adapter [BMUG] - PSG\nPIA : Music Adapter [BMUG] - DCSG\nPRN : == NC =="), text);
	}

	@Test
	void printedLineReachesTheConsole() throws Exception {
		// sends "HELLO" CR LF to the printer port $EE30, byte by byte from $F00F
		String printed = captured(() -> {
			start(settings("CEF00FA6002706B7EE300820F620FE48454C4C4F0D0A00"));
			Thread.sleep(200);
		}, false);
		assertTrue(printed.contains("PRN HELLO\n"), printed);
	}

	/** The colours of cell 0 of the MB-6885 screen over a few frames, after a program sets the mode, hold colour 2 (red) and writes 'A'. */
	Set<Integer> colouredCell(String mode, String... lines) throws Exception {
		// Plane 1 is also the plane the Video menu selects at first.
		return colouredCell(plane(1), mode, lines);
	}

	Action plane(int plane) {
		return () -> ((CrtController) machine.video).setActivePalette(plane);
	}

	/** The same cell after a choice from the Video menu. */
	Set<Integer> colouredCell(Action video, String mode, String... lines) throws Exception {
		Properties settings = settings("8E3FFF86" + mode + "B7EE108602B7EE118601B7EE128641B7010020FE", lines);
		// Filling rom6 makes the machine an MB-6885, as filledSlotChoosesTheModel checks.
		settings.setProperty("rom6", settings.getProperty("rom0"));
		start(settings);
		// The program gets time to set up; then the video action runs and more frames are drawn.
		Thread.sleep(300);
		video.run();
		Thread.sleep(100);
		// monochrome mode $40 shows glyph and bitmap on alternate frames, so gather several frames
		Set<Integer> colours = new HashSet<>();
		for (int sample = 0; sample < 8; sample++) {
			colours.addAll(cellColours());
			Thread.sleep(10);
		}
		machine.exit();
		return colours;
	}

	Set<Integer> cellColours() {
		Set<Integer> colours = new HashSet<>();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Rows are 256 pixels wide, so this reads the top-left 8 by 8 cell, where 'A' is
				// written.
				colours.add(screen.pixels[y * 256 + x]);
			}
		}
		return colours;
	}

	@Test
	void heldColourPalettesAndMonochromeOnTheMB6885() throws Exception {
		assertTrue(colouredCell("00").contains(0xFFFF0000), "red from the standard colours");
		File palette = dir.resolve("palette.txt").toFile();
		// The palette file maps red to 00FF00, so the held colour shows green and no red remains.
		Files.writeString(palette.toPath(), "# red shown green\nred = 00FF00\n");
		Set<Integer> changed = colouredCell("00", "palette1=" + palette);
		assertTrue(changed.contains(0xFF00FF00) && !changed.contains(0xFFFF0000), changed.toString());
		// mode $40 mixes glyph and bitmap into blended colours; monochrome draws the glyph alone
		assertFalse(colouredCell("40").contains(0xFFFF0000), "blended");
		assertTrue(colouredCell("40", "monochrome=true").contains(0xFFFF0000), "monochrome");
		// on plane 0 a pixel with only its glyph bit lit shows plane 0's blend of white
		assertTrue(colouredCell(plane(0), "40").contains(0xFFBEBEBE), "plane 0 blend");
		// switched off right after a glyph frame, whose cells cache what the blended path would draw
		assertFalse(colouredCell(() -> {
			// Waits up to about 100 ms for a frame showing red, then turns monochrome off; red
			// must not stay on screen after that.
			for (int wait = 0; wait < 100 && !cellColours().contains(0xFFFF0000); wait++) {
				Thread.sleep(1);
			}
			((TileRenderer) machine.video).toggleMonochrome();
		}, "40", "monochrome=true", "turbo=false").contains(0xFFFF0000), "monochrome switched off");
		// A missing palette file is reported under CRT:2, and the standard red is used instead.
		String errors = captured(() -> assertTrue(colouredCell("00", "palette1=" + dir.resolve("none.txt")).contains(0xFFFF0000)), true);
		assertTrue(errors.contains("CRT:2 ERROR"), errors);
	}

	@Test
	void memoryImagesLoadAndUnreadableFilesAreReported() throws Exception {
		start(settings(COUNT));
		Thread.sleep(200);
		File image = dir.resolve("image.bin").toFile();
		// The first two bytes, $02 $00, give load address $0200, so 'O' and 'K' land at $0200 and
		// $0201.
		Files.write(image.toPath(), new byte[] { 0x02, 0x00, 'O', 'K' });
		assertEquals(image, machine.load(image));
		machine.resume();
		assertEquals("OK", new String(ram(), 0x200, 2, "ASCII"));
		// A missing file yields null and a LOAD ERROR line, and the machine must keep running.
		String errors = captured(() -> assertNull(machine.load(dir.resolve("missing.bin").toFile())), true);
		assertTrue(errors.contains("LOAD ERROR"), errors);
		machine.resume();
		int before = counter(ram());
		Thread.sleep(100);
		assertTrue(counter(ram()) > before, "the machine goes on");
	}

	@Test
	void debuggerStopsStepsAndRuns() throws Exception {
		start(settings(COUNT));
		Thread.sleep(200);
		machine.monitor.traceRegisters = true;
		machine.monitor.setDebugging(true);
		// With debugging on and the machine halted, no register trace may appear for 100 ms.
		machine.halt();
		Thread.sleep(100);
		assertFalse(captured(() -> Thread.sleep(100), false).contains("HD46800 "), "debugging stops the program");
		String trace = captured(() -> {
			// step(3) then resume runs exactly three instructions, each traced as one line with PC
			// inside the ROM at $F0xx.
			machine.monitor.step(3);
			machine.resume();
			Thread.sleep(100);
		}, false);
		assertEquals(3, trace.lines().filter(line -> line.matches("HD46800 PC=F0.. A=.. B=.. X=.... SP=3FF. CC=..")).count(), trace);
		machine.monitor.traceRegisters = false;
		// With debugging off and the machine resumed, the counter must rise again.
		machine.monitor.setDebugging(false);
		machine.resume();
		int before = counter(ram());
		Thread.sleep(100);
		assertTrue(counter(ram()) > before);
	}
}
