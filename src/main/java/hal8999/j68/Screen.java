/*
 * The display of the window: the video controller binds its 256 x 192 pixel buffer here, marks
 * the cells it redraws, and at each frame end the changed picture is shown, twice its size, on a
 * border of the frame's colour.
 */
package hal8999.j68;

import hal8999.core.PortBus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.swing.JPanel;

public final class Screen extends JPanel implements PortBus {
	private final BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	int[] pixels;
	private boolean dirty;

	public Screen() {
		setPreferredSize(new Dimension(256 * 2 + 32, 192 * 2 + 32));
		setBackground(Color.BLACK);
		setFocusable(true);
	}

	@Override
	public void bind(int[] pixels, int color) {
		this.pixels = pixels;
		clear(color);
	}

	@Override
	public void rebind(int[] pixels, int color, boolean keep) {
		bind(pixels, color);
	}

	@Override
	public void clear(int color) {
		Arrays.fill(pixels, color);
		dirty = true;
	}

	@Override
	public void markDirty(int x, int row) {
		dirty = true;
	}

	@Override
	public void endFrame(int color) {
		if (!dirty) {
			return;
		}
		dirty = false;
		synchronized (image) {
			image.setRGB(0, 0, 256, 192, pixels, 0, 256);
		}
		setBackground(new Color(color));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int scale = Math.max(1, Math.min(getWidth() / 256, getHeight() / 192));
		synchronized (image) {
			g.drawImage(image, (getWidth() - 256 * scale) / 2, (getHeight() - 192 * scale) / 2, 256 * scale, 192 * scale, null);
		}
	}
}
