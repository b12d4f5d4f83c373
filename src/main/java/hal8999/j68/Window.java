/*
 * The window of the machine: its screen, the keyboard (typed keys go to the keyboard port; F1 is
 * BREAK, F1 held with F2 pressed halts, and letting F1 go first resets; F9 turns turbo on and
 * off) and the menus that Emulator.createModelConfig builds.
 */
package hal8999.j68;

import hal8999.core.Host;
import hal8999.core.Machine;
import hal8999.j68.machine.Emulator;
import hal8999.j68.render.TileRenderer;
import hal8999.util.MenuItems;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Function;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Holds the machine, the host and the held state of the two reset keys. The key handlers and menu
 * actions run on the Swing event thread and call straight into the machine and host.
 */
final class Window extends JFrame {
	private final Machine machine;
	private final Host host;
	/**
	 * These are the last seen states of F1 and F2. Auto-repeated presses of a held key leave them
	 * unchanged, so handleResetKeys is called once for each real change.
	 */
	private boolean breakDown, resetDown;
	/**
	 * Kept as a field so the Run item can clear its check mark when it leaves debugging.
	 */
	private JCheckBoxMenuItem debug;

	Window(Machine machine, RenderContext context, Host host, Screen screen) {
		super(context.machineName);
		this.machine = machine;
		this.host = host;
		setJMenuBar(menus(context));
		add(screen);
		// Keys reach the machine only while the screen has the focus, which the constructor
		// requests last, after pack and setVisible.
		screen.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (c != KeyEvent.CHAR_UNDEFINED) {
					// Swing reports Return as '\n', which is sent on as 13; every other typed
					// character goes through unchanged.
					host.keyTyped(c == '\n' ? 13 : c);
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				resetKeys(e.getKeyCode(), true);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				resetKeys(e.getKeyCode(), false);
			}
		});
		// Closing disposes the frame, which fires windowClosed and so exits the machine; the Exit
		// item calls dispose and ends the same way.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				machine.exit();
			}
		});
		pack();
		setVisible(true);
		screen.requestFocusInWindow();
	}

	/**
	 * For example, F1 down with both flags false sets breakDown and sends (true, false). A
	 * repeated F1 down falls to the last branch and returns, since its state is unchanged. F9
	 * flips turbo on each press and its release is ignored; any other key does nothing.
	 */
	private void resetKeys(int code, boolean down) {
		if (code == KeyEvent.VK_F1 && breakDown != down) {
			breakDown = down;
		} else if (code == KeyEvent.VK_F2 && resetDown != down) {
			resetDown = down;
		} else {
			if (code == KeyEvent.VK_F9 && down) {
				host.setTurbo(!host.checkTurbo());
			}
			return;
		}
		machine.handleResetKeys(breakDown, resetDown);
	}

	private JMenuBar menus(RenderContext context) {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		item(file, "Load memory image...", null, e -> choose(true));
		item(file, "Save memory image...", null, e -> choose(false));
		item(file, "Boards...", null, e -> {
			machine.showPanel();
			machine.resume();
		});
		item(file, "Exit", null, e -> dispose());
		bar.add(file);

		JMenu options = new JMenu("Options");
		MenuItems items = context.menuItems;
		// There is one check item per label, and a null label is shown as 'Option n', counting
		// from 1. Item i starts checked when bit i of optionFlags is set, so for i = 2 the mask is
		// 4.
		for (int i = 0; i < items.labels.length; i++) {
			int bit = i;
			JCheckBoxMenuItem option = new JCheckBoxMenuItem(items.labels[i] == null ? "Option " + (i + 1) : items.labels[i], (context.optionFlags & (1 << i)) != 0);
			option.addActionListener(e -> {
				machine.toggleBit(bit);
				// Flipping the same bit in the context keeps the stored flags in step with the
				// machine's.
				context.optionFlags ^= 1 << bit;
			});
			options.add(option);
		}
		bar.add(options);

		JMenu speed = new JMenu("Speed");
		MenuItems speeds = Emulator.createModelConfig(8);
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < speeds.labels.length; i++) {
			// Entry i stands for speedShift i - 2, so the first entry is -2 and the third is 0.
			// The entry equal to the current shift starts selected.
			int shift = i - 2;
			JRadioButtonMenuItem entry = new JRadioButtonMenuItem(speeds.labels[i], shift == machine.speedShift);
			entry.addActionListener(e -> machine.speedShift = shift);
			group.add(entry);
			speed.add(entry);
		}
		speed.addSeparator();
		JCheckBoxMenuItem turbo = new JCheckBoxMenuItem("Turbo (F9)", host.checkTurbo());
		// Sets turbo to the item's state after the click, rather than toggling the host's own
		// state.
		turbo.addActionListener(e -> host.setTurbo(turbo.getState()));
		speed.add(turbo);
		bar.add(speed);

		JMenu tools = new JMenu("Debug");
		// Checking the item turns the monitor's debugging on and halts the machine; unchecking
		// turns it off and resumes. The null result is unused and is there only because check
		// takes a Function.
		debug = check(tools, Emulator.createModelConfig(9).labels[0], on -> {
			machine.monitor.setDebugging(on);
			if (on) {
				machine.halt();
			} else {
				machine.resume();
			}
			return null;
		});
		item(tools, "Step", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), e -> {
			// Acts only while debugging. step(1) followed by resume runs one instruction, as the
			// debugger test does with step(3).
			if (machine.monitor.isDebugging()) {
				machine.monitor.step(1);
				machine.resume();
			}
		});
		item(tools, "Run", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), e -> {
			debug.setState(false);
			machine.monitor.setDebugging(false);
			machine.resume();
		});
		tools.addSeparator();
		String[] traces = Emulator.createModelConfig(10).labels;
		// Both trace items start unchecked whatever the current flags are, because check sets no
		// initial state.
		check(tools, traces[0], on -> host.interrupts.traceKeys = on);
		check(tools, traces[1], on -> machine.monitor.traceRegisters = on);
		if (machine.canEdit()) {
			tools.addSeparator();
			item(tools, "Memory editor", null, e -> machine.showEditor());
		}
		bar.add(tools);

		if (machine.video instanceof TileRenderer) {
			TileRenderer tiles = (TileRenderer) machine.video;
			JMenu video = new JMenu("Video");
			JCheckBoxMenuItem monochrome = check(video, "Monochrome", on -> tiles.toggleMonochrome());
			monochrome.setState(context.monochrome);
			ButtonGroup planes = new ButtonGroup();
			for (int plane = 0; plane < 2; plane++) {
				int chosen = plane;
				// Plane 1 starts selected; each entry makes its plane the active palette.
				JRadioButtonMenuItem entry = new JRadioButtonMenuItem("Palette : Plane " + plane, plane == 1);
				entry.addActionListener(e -> tiles.setActivePalette(chosen));
				planes.add(entry);
				video.add(entry);
			}
			bar.add(video);
		}
		return bar;
	}

	private void choose(boolean load) {
		JFileChooser chooser = new JFileChooser(new File("."));
		// Cancelling either dialog returns before the machine is touched.
		if ((load ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		if (load) {
			machine.load(chooser.getSelectedFile());
		} else {
			machine.save(chooser.getSelectedFile());
		}
		// Afterwards the machine is resumed, unless the debugger is holding it stopped.
		if (!machine.monitor.isDebugging()) {
			machine.resume();
		}
	}

	private static void item(JMenu menu, String label, KeyStroke key, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.setAccelerator(key);
		item.addActionListener(action);
		menu.add(item);
	}

	private static JCheckBoxMenuItem check(JMenu menu, String label, Function<Boolean, Object> action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(label);
		// The listener runs after Swing has flipped the check mark, so the action receives the new
		// state.
		item.addActionListener(e -> action.apply(item.getState()));
		menu.add(item);
		return item;
	}
}
