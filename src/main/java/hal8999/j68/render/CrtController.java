/*
 * Emulates a 32 by 24 character display by counting cycles. advanceCycles adds CPU cycles, and
 * each time the count passes the next line start it draws one 256-pixel scan line from screenCodes
 * through the font ROM into a pixel buffer shared with the display. A per-cell cache of scan bytes
 * skips unchanged cells and marks only redrawn ones dirty. After 192 lines the frame ends and the
 * counter is rewound by a frame's length. update must come before step, since it creates
 * pixels and sets the display.
 */
package hal8999.j68.render;

import hal8999.core.Device;
import hal8999.core.PortBus;
import hal8999.j68.RenderContext;
import hal8999.j68.machine.FrameSource;
import hal8999.util.HexFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

// J68 CRT Controller.

public class CrtController extends Device {

    private static final String[] crtNames = new String[]{ "CRT:1", "CRT:2" };

    PortBus display;
    FrameSource host;
    private boolean attached;
    private boolean enabled;
    boolean inverse;

    int activeColor;
    private int[][] palettes;
    int[] screenCodes;
    int[] palette;
    int[] pixels;
    int[] fontRom;

    int[] cellCache;

    int cycleCounter;
    int nextLineTime;
    int row;
    int lineInRow;
    int rowBase;

    int invertMask;

    int colorOn, colorOff, colorAlt;

    int lastColor;

    // cycle count at which each scan line starts
    static final int lineStarts[];

    static {
        // Holds 263 start times, 3066.1487 cycles apart and rounded: entry 1 is 3066, entry 192 is
        // 588701, and entry 262 is the frame length 803331.
        lineStarts = new int[263];
        for (int i = 0; i < 262; ++i) {
            lineStarts[i] = (int)(3066.1487f * i + 0.5);
            }
        lineStarts[262] = 803331;
        }

    public CrtController(RenderContext context, FrameSource host, int[] screenCodes) {
        this.host = host;
        this.screenCodes = screenCodes;
        // Starts at 588701 minus 803331, that is -214630, about where the frame wrap leaves the
        // counter, so the first frame begins after that many cycles.
        cycleCounter = lineStarts[192] - 803331;
        rowBase = 256;
        palettes = new int[2][];
        palettes[0] = new int[9];
        loadFont(context);
        loadPalette(0, context.paletteFiles[0]);
        // Runs before any display is attached, so it only clears the cache, which loadFont has
        // already created.
        reset(true);
        enabled = true;
        }

    void loadFont(RenderContext context) {
        int i;

        cellCache = new int[6144];

        fontRom = new int[2048];
        int[] font = fontRom;
        String fontFilename = context.filePaths [2];
        long fontOffset     = context.fileOffsets [2];

        BufferedInputStream fontReader = null;
        try {
            fontReader = new BufferedInputStream(new FileInputStream(fontFilename));
            for (long skipped = 0; skipped < fontOffset; ++skipped) {
                fontReader.read();
                }
            for (i = 0; i < font.length; ++i) {
                // read returns -1 at end of file, and the mask turns that into 0xFF, so a short
                // file fills the rest with 0xFF; an IOException leaves unread entries at 0.
                font[i] = fontReader.read() & 0xFF;
                }
            }
        catch(IOException e) {
            HexFormat.error("CRTC[FONT]", e);
            }
        finally {
            if (fontReader != null) {
                try { fontReader.close(); }
                catch(IOException e) { HexFormat.warn("CRTC[FONT]", e); }
                }
            }
        }

    public void reset(boolean initial) {
        if (attached) { display.clear(colorOff); }
        clearCache();
        }

    @Override public final void exit() {
        if (display == null) { return; }
        display.dispose();
        display = null;
        }

    public final void update(PortBus display) {

        // The first attach allocates the pixel buffer and binds it. A different display later is
        // rebound to the same buffer, and the same display again only clears the cache.
        if (!attached) {
            pixels = new int[256 * 192];
            display.bind(pixels, colorOff);
            this.display = display;
            attached = true;
            }
        else if (display != this.display) {
            display.rebind(pixels, colorOff, false);
            this.display = display;
            }

        clearCache();
        }

    final void clearCache() {
        // All-ones never equals a scan byte, which is 0 to 255, so every cell is redrawn on its
        // next line.
        Arrays.fill(cellCache, 0xFF_FF_FF_FF);
        }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    final void updateColor() {

        // Runs at each frame start, and inverse follows enabled: disabling sets the invert mask to
        // 0 and activeColor to colorOff from the next frame.
        if (enabled != inverse) {
            inverse = enabled;
            invertMask = inverse ? 0xFF : 0x00;
            lastColor = activeColor = computeColor();
            }
        else {
            lastColor = activeColor;
            }
        }

    public int step(int delta) {

        cycleCounter += delta;

        // Returns delta unchanged in every case; at most one line is handled per call, so a large
        // delta is caught up over later calls.
        if (cycleCounter < nextLineTime) {
            return delta;
            }

        if (row < 192) {
            if (row == 0) { updateColor(); display.beginFrame(); host.signal(4); }
            // row8 is the pixel index of the line's first pixel, and row8 >>> 3 indexes the cache
            // by cell; for row 10, column 3 that is pixel 2584 and cache slot 323.
            int row8 = row << 8;            //    8 * 32
            int colorFg = colorOn;
            int colorBg = colorOff;
            int rb = lineInRow;
            for (int column = 0; column < 32; ++column) {
                int code = screenCodes[rowBase + column];
                // code must be 0 to 255 to stay inside the 2048-entry font; bit 7 of the scan byte
                // is the leftmost pixel.
                int scan = fontRom[(code << 3) + rb] ^ invertMask;
                // redraw only cells whose scan line changed
                if (scan != cellCache[row8 >>> 3]) {
                    pixels[row8] = (scan & 0x80) == 0 ? colorBg : colorFg;
                    pixels[row8 + 1] = (scan & 0x40) == 0 ? colorBg : colorFg;
                    pixels[row8 + 2] = (scan & 0x20) == 0 ? colorBg : colorFg;
                    pixels[row8 + 3] = (scan & 0x10) == 0 ? colorBg : colorFg;
                    pixels[row8 + 4] = (scan & 0x08) == 0 ? colorBg : colorFg;
                    pixels[row8 + 5] = (scan & 0x04) == 0 ? colorBg : colorFg;
                    pixels[row8 + 6] = (scan & 0x02) == 0 ? colorBg : colorFg;
                    pixels[row8 + 7] = (scan & 0x01) == 0 ? colorBg : colorFg;

                    display.markDirty(column << 3, row);
                    cellCache[row8 >>> 3] = scan;
                 }
          row8 += 8;
                 }
            nextLineTime = lineStarts[++row];
            lineInRow = row & 7;
            rowBase = 256 + ((row & ~7) << 2);
            }
        else {
            display.endFrame(lastColor);
            nextLineTime = 0;
            row = 0;
            cycleCounter -= 803331;
            lineInRow = 0;
            rowBase = 256;
            }

        return delta;
        }

    public File loadPalette(int which, File newFile) {
        if (palettes[which] == null) { palettes[which] = new int[colorKeys.length]; }
        newFile = loadColorFile(crtNames[which], which, newFile, colorKeys);
        setActivePalette(which);
        return newFile;
        }

    protected final void setPaletteEntry(int which, int position, int color) {
        palettes[which][position] = color;
        }

    public final void setActivePalette(int palzero) {
        selectPalette(palzero);
        activeColor = computeColor();
        // Cached scan bytes carry no colour, so clearing the cache repaints every cell with the
        // new palette.
        clearCache();
        }

    void selectPalette(int palzero) {
        palette = palettes[palzero] == null ? palettes[0] : palettes[palzero];
        colorOff = palette[0];
        colorOn  = palette[7];
        colorAlt = palette[8];
        }

    public int colorFor(boolean isFg) {
        if (isFg) { return inverse ? colorOn : colorOff; }
        else return colorAlt;
        }

    int computeColor() {
        return inverse ? colorOn : colorOff;
        }

    // True between the end of a frame and the start of the next.
    public final boolean isFrameReady() {
        return row == 0;
        }

    @Override public boolean isPaused() {
        return false;
        }

    @Override public final void loadFile(File rom) {
        if (!attached) {
            return;
            }
        display.loadFile(rom);
        }

    @Override public final void loadFileRange(File rom, int address, int maxSize) {
        if (!attached) {
            return;
            }
        display.loadFileRange(rom, address, maxSize);
        }

    }
