/*
 * One menu of the window: its labels (a null label is an unused entry), the mask of entries that
 * may be set, the chosen entry of a one-choice menu, and the set entries of a check menu. A slot
 * menu also carries the factory that builds the board of each choice and the board now chosen.
 */
package hal8999.util;

import java.util.function.IntFunction;

public final class MenuItems {
	public final String[] labels;
	public final Object source;
	public final int mask;
	public int selection;
	public int checked;
	public Object value;

	public MenuItems(String[] labels, Object source, int mask) {
		this.labels = labels;
		this.source = source;
		this.mask = mask;
	}

	/**
	 * A one-choice menu whose first chosen entry is selection.
	 */
	public MenuItems(String[] labels, byte selection) {
		this(labels, null, 0);
		this.selection = selection;
	}

	public MenuItems() {
		this(new String[0], null, 0);
	}

	/**
	 * Keeps only the flags this menu may set.
	 */
	public int filter(int flags) {
		return flags & mask;
	}

	public boolean isChecked(int index) {
		return (checked & (1 << index)) != 0;
	}

	/**
	 * Chooses an entry and, for a slot menu, builds the board of that entry.
	 */
	@SuppressWarnings("unchecked")
	public Object select(int selection) {
		this.selection = selection;
		if (source instanceof IntFunction) {
			value = ((IntFunction<Object>) source).apply(selection);
		}
		return value;
	}
}
