/*
 * The start: reads the settings file (the first argument, or j68.properties) into a
 * RenderContext, builds the boards the slots choose, the Host and the Emulator, opens the window
 * on its screen and sets the machine going on its own thread.
 */
package hal8999.j68;

import hal8999.core.Host;
import hal8999.core.PortBus;
import hal8999.j68.board.BmugSynthBoard;
import hal8999.j68.board.IoSynthBoard;
import hal8999.j68.board.MusicAdapter;
import hal8999.j68.board.NullBus;
import hal8999.j68.board.NullPia;
import hal8999.j68.board.NullPrinter;
import hal8999.j68.machine.Emulator;
import hal8999.util.HexFormat;
import hal8999.util.MenuItems;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.function.IntFunction;
import javax.swing.SwingUtilities;

public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// The first argument names the settings file. An unreadable file is logged and the run
		// continues with empty settings, so every default below applies.
		File file = new File(args.length > 0 ? args[0] : "j68.properties");
		try (Reader reader = new FileReader(file)) {
			settings.load(reader);
		} catch (IOException e) {
			HexFormat.error("SETTINGS", e);
		}
		RenderContext context = createContext(settings);
		// Host gets the raw rate, where 0 or less turns the sound off; the boards get their own
		// fallback in createContext.
		Host host = new Host(context, number(settings, "sound.rate", 44100), Boolean.parseBoolean(settings.getProperty("turbo")));
		Emulator machine = new Emulator(context, host);
		// The default speed of 2 gives shift 0. A non-numeric value throws from number() and stops
		// the start.
		machine.speedShift = number(settings, "speed", 2) - 2;
		Screen screen = new Screen();
		machine.portBus = screen;
		// invokeAndWait returns only after the window is built on the Swing thread, so the machine
		// thread starts with the window in place.
		SwingUtilities.invokeAndWait(() -> new Window(machine, context, host, screen));
		new Thread(machine, "j68").start();
	}

	public static RenderContext createContext(Properties settings) {
		RenderContext context = new RenderContext();
		// Keys rom0 to rom6, one per ROM slot; an unset or blank key leaves the slot null.
		for (int i = 0; i < context.romFiles.length; i++) {
			context.romFiles[i] = path(settings, "rom" + i);
		}
		context.filePaths[2] = settings.getProperty("font", "font.rom");
		context.fileOffsets[2] = number(settings, "font.offset", 0);
		context.paletteFiles[0] = path(settings, "palette");
		context.files[1] = path(settings, "palette1");
		context.monochrome = Boolean.parseBoolean(settings.getProperty("monochrome"));
		context.machineName = settings.getProperty("name");
		context.optionFlags = number(settings, "options", 0);
		context.failureRates[0] = number(settings, "failure.power", 0);
		int rate = number(settings, "sound.rate", 44100);
		// the generators divide by the rate, so a board made with the sound off runs at 44100
		int[] levels = { number(settings, "sound.level", 3) };
		int frequency = rate > 0 ? rate : 44100;
		// Indexes 1 and 2 build the BMUG board and 3 and 4 the I/O board, each second variant
		// taking the extra byte argument; any other index yields NullBus.
		context.firstSlot = slot(new String[] { "None", "BMUG Synthesizer", "BMUG Synthesizer ($E8C0-$E8C3)", "I/O Synthesizer", "I/O Synthesizer ($E880-$E883)" }, i -> i == 1 ? new BmugSynthBoard(frequency, levels)
				: i == 2 ? new BmugSynthBoard(frequency, levels, (byte) 0) : i == 3 ? new IoSynthBoard(frequency, levels) : i == 4 ? new IoSynthBoard(frequency, levels, (byte) 0) : new NullBus((byte) 0), number(settings, "bus", 0));
		// Every index other than 1 yields NullPia.
		context.secondSlot = slot(new String[] { "None", "Music Adapter" }, i -> i == 1 ? new MusicAdapter(frequency, levels) : new NullPia((byte) 0), number(settings, "pia", 0));
		// The printer slot offers only None, so its function ignores the index.
		context.thirdSlot = slot(new String[] { "None" }, i -> new NullPrinter((byte) 0), 0);
		return context;
	}

	private static MenuItems slot(String[] labels, IntFunction<PortBus> boards, int selection) {
		// The mask has one bit per label, e.g. five labels give 0x1F.
		MenuItems slot = new MenuItems(labels, boards, (1 << labels.length) - 1);
		slot.selection = selection;
		return slot;
	}

	private static File path(Properties settings, String key) {
		String value = settings.getProperty(key);
		// A blank value counts as unset; any other value is trimmed before becoming a path.
		return value == null || value.isBlank() ? null : new File(value.trim());
	}

	private static int number(Properties settings, String key, int otherwise) {
		String value = settings.getProperty(key);
		// A missing key gives the fallback; a malformed number throws NumberFormatException to the
		// caller.
		return value == null ? otherwise : Integer.parseInt(value.trim());
	}
}
