/*
 * Draws a 256-pixel-wide, 192-line display one scan line at a time from character codes, an
 * 8-byte-per-character font and a bitmap area. There is a two-colour path and a colour path that
 * takes per-cell colour bytes from colorRam. step is called with elapsed cycles, and when
 * a line start is reached it picks a drawing loop from the monochrome flag, the mode's colorMask
 * and whether planeFlag and dirtyFlag are both set. A loop redraws only the cells whose packed
 * value differs from cellCache. setMode, selectPalette and mapFile set the mask, palettes and
 * fallback colours those loops read, and loadFont must allocate the arrays before mapFile or
 * step run.
 */
package hal8999.j68.render;

import hal8999.j68.RenderContext;
import hal8999.j68.machine.FrameSource;

import java.io.File;

public final class TileRenderer extends CrtController
{
  /**
   * mode is the last value passed to setMode, or -1 before the first call. colorMask selects which
   * bits of a cell's glyph byte (bits 0-7) and bitmap byte (bits 8-15) reach the screen. baseIndex
   * + rowOffset is the screenCodes index of the current scan line's 32 bitmap bytes.
   */
  private int mode, colorMask, baseIndex, rowOffset;
  /**
   * Each 128-entry palette is indexed by background index << 4 | foreground index, each 0-7, so
   * 0x77 = 119 is the largest index used. planeAlpha holds one blended colour for each of planes 0
   * and 1.
   */
  private int[] paletteLight, paletteDark, paletteMid, activePalette, planeAlpha;
  private int alphaValue, fallbackColor;
  private boolean planeFlag, dirtyFlag, holdFlag;
  private int paletteIndex, selectedColor;
  private int holdValue;
  private int frameCounter;
  private boolean monochrome;
  /**
   * colorRam holds one colour byte per text cell at indices 256-1023, matching rowBase + col
   * for 24 text rows of 32. colorRamBackup keeps the start values that a hard reset restores.
   */
  private int[] colorRam;
  private int[] colorRamBackup;

  /**
   * For each of three curves, curveTable holds the value, shiftedTable the value << 8 and
   * fullTable the value << 16, so one lookup per channel gives a byte already in place to OR into
   * an RGB int.
   */
  private static final int[][] curveTable = new int[3][256];
  private static final int[][] shiftedTable = new int[3][256];
  private static final int[][] fullTable = new int[3][256];

  // Brightness curves, pre-shifted into the green and red channel positions
  static
  {
    for (int i = 0; i < 256; i++)
    {
      curveTable[0][i] = i;
      // Curve 1 keeps 0 and 255; for i = 128 it gives sqrt(1.498) * 128 = 156.
      curveTable[1][i] = (int)(Math.pow((2.0D - i / 255.0D), 0.5D) * i);
      // Curve 2 lifts middle values and keeps the ends: i = 128 gives 128 * 1.498 = 191, and i =
      // 255 gives 255, so results stay within 0-255.
      curveTable[2][i] = (int)(i * (2.0D - i / 255.0D));

      fullTable[0][i] = (shiftedTable[0][i] = curveTable[0][i] << 8) << 8;
      fullTable[1][i] = (shiftedTable[1][i] = curveTable[1][i] << 8) << 8;
      fullTable[2][i] = (shiftedTable[2][i] = curveTable[2][i] << 8) << 8;
    }
  }

  public TileRenderer(RenderContext rc, FrameSource es, int[] ram)
  {
    super(rc, es, ram);

    this.monochrome = rc.monochrome;

    // mapFile writes planeAlpha and the palette arrays, so loadFont must already have allocated
    // them when this line runs.
    mapFile(1, rc.files[1]);
    // -1 matches no mode, so the setMode(0) below cannot take its early return and always fills
    // the mask, palette and baseIndex.
    this.mode = -1;
    setMode(0);
  }

  public final void setMode(int mode)
  {
    if (mode == this.mode) return;

    this.mode = mode;
    // The low four mode bits pick a 512-entry bitmap block: mode 0 starts at 2304, mode 3 at 2304
    // + 3 * 512 = 3840.
    this.baseIndex = (2304 + ((mode & 0xF) << 9));
    // All four values of bits 6-7 are handled. 0x00 keeps glyph bits only, 0x80 blanks everything,
    // 0x40 keeps glyph and bitmap bits, and 0xC0 keeps bitmap bits only. fallbackColor is what a
    // pixel shows when exactly one of its two bits is set.
    switch (this.mode & 0xC0)
    {
    case 0:
      this.colorMask = 255;
      this.activePalette = this.paletteLight;
      this.fallbackColor = this.colorOn; break;

    case 128:
      this.colorMask = 0;
      this.activePalette = this.paletteMid;
      this.fallbackColor = this.colorOff; break;

    case 64:
      this.colorMask = 65535;
      this.activePalette = this.paletteDark;
      this.fallbackColor = this.alphaValue; break;

    case 192:
      this.colorMask = 65280;
      this.activePalette = this.paletteLight;
      this.fallbackColor = this.colorOn;
    }

    // Cached cell values hold no mode information, so the cache is cleared to force every cell to
    // be redrawn under the new mask.
    this.activeColor = computeColor();
    clearCache();
  }

  public final void writeScreen(int index, int value)
  {
    this.screenCodes[index] = value;

    // Under holdFlag the current holdValue becomes this cell's colour byte; colorRam has 1024
    // entries, so index must then be below 1024.
    if (this.holdFlag)
      this.colorRam[index] = this.holdValue;
  }

  public final void setHoldValue(int i)
  {
    this.holdValue = i;
  }

  public final void setPaletteIndex(int i)
  {
    // An unchanged index returns early, so selectedColor is refreshed here only when the index
    // changes.
    if (i == this.paletteIndex) return;

    this.paletteIndex = i;
    this.selectedColor = this.palette[i];
    this.activeColor = computeColor();
  }

  public final void setHoldFlag(boolean hold)
  {
    // dirtyFlag is set on the first call and cleared only by a hard reset. Together with planeFlag
    // it switches step and computeColor to the per-cell colour path.
    if (!this.dirtyFlag)
    {
      this.dirtyFlag = true;
      this.activeColor = computeColor();
    }

    this.holdFlag = hold;
  }

  final void loadFont(RenderContext rc)
  {
    super.loadFont(rc);

    this.colorRam = new int[1024];
    this.colorRamBackup = new int[1024];

    // Entries 0-255 stay zero, while the cell colour bytes at 256-1023 start as random values
    // 0-255 copied into colorRamBackup.
    for (int i = 256; i < this.colorRam.length; i++)
      this.colorRamBackup[i] = (this.colorRam[i] = (int)(Math.random() * 256.0D));

    this.paletteLight = new int[128];
    this.paletteDark = new int[128];
    this.paletteMid = new int[128];
    this.planeAlpha = new int[2];
  }

  public final void reset(boolean hard)
  {
    super.reset(hard);

    if (hard)
    {
      // Restores the start colours, so after a hard reset the cells show the same colours they had
      // after loadFont.
      System.arraycopy(this.colorRamBackup, 256, this.colorRam, 256, this.colorRam.length - 256);
      this.dirtyFlag = false;
      this.holdFlag = false;
      this.paletteIndex = 0;
      this.selectedColor = this.palette[0];
    }

    // setMode returns early when the mode is already 0, so the colour and cache are also refreshed
    // explicitly below.
    setMode(0);
    this.activeColor = computeColor();

    clearCache();
  }

  // Renders one scan line each time the cycle counter passes the next line start
  public final int step(int cyclesToRun)
  {
    // At most one scan line is drawn per call even if several line starts have passed, and the
    // input count is always returned unchanged.
    if ((this.cycleCounter += cyclesToRun) < this.nextLineTime) return cyclesToRun;

    if (this.row < 192)
    {
      // Row 0 begins a frame: colours are updated and the display and host are notified before the
      // first line is drawn.
      if (this.row == 0)
      {
        updateColor();
        this.display.beginFrame();
        this.host.signal(4);
      }

      if (!this.monochrome)
      {
        if (planeFlag && dirtyFlag)
        {
          // frameCounter runs 0-63, so the rule below flips every 32 frames.
          boolean useHoldColor = frameCounter < 32;
          int pixel = row << 8;
          int glyphRow = lineInRow;
          int bitmapBase = baseIndex + rowOffset;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            int colorRamValue = colorRam[rowBase + col];
            int holdColorIndex;
            // In frames 0-31 a colour byte with bit 7 set keeps only its foreground bits, giving
            // background index 0. In frames 32-63 a byte with bit 3 set keeps only its background
            // bits, giving foreground index 0. Otherwise both 3-bit indices are kept: 0x35 gives
            // foreground 5 and background 3.
            if (useHoldColor)
            {
              if ((colorRamValue & 0x80) == 128)
                holdColorIndex = colorRamValue & 0x7;
              else
                holdColorIndex = colorRamValue & 0x77;
            }
            else if ((colorRamValue & 0x8) == 8)
              holdColorIndex = colorRamValue & 0x70;
            else
              holdColorIndex = colorRamValue & 0x77;

            int glyph = fontRom[(screenCodes[rowBase + col] << 3) + glyphRow] ^ invertMask;
            int bitmap = screenCodes[bitmapBase + col];
            // The colour indices go in bits 16-22, so a colour change alone still misses the cache
            // and redraws the cell.
            int packed = (glyph | bitmap << 8) & colorMask | holdColorIndex << 16;

            // cellCache is indexed by row * 32 + col: row 5, column 3 has pixel 1304 and
            // slot 163.
            if (packed != cellCache[pixel >>> 3])
            {
              int fg = palette[holdColorIndex & 0x7];
              int mid = activePalette[holdColorIndex];
              int bg = palette[holdColorIndex >>> 4 & 0x7];
              // Each pixel tests the glyph bit and the bitmap bit at the same position. Neither
              // set gives the background, both set (0x8080 = 32896) give the foreground, and
              // exactly one gives the blended activePalette entry.
              int bit0 = packed & 0x8080;
              pixels[pixel] = (bit0 == 0 ? bg : bit0 == 32896 ? fg : mid);
              int bit1 = packed & 0x4040;
              pixels[pixel + 1] = (bit1 == 0 ? bg : bit1 == 16448 ? fg : mid);
              int bit2 = packed & 0x2020;
              pixels[pixel + 2] = (bit2 == 0 ? bg : bit2 == 8224 ? fg : mid);
              int bit3 = packed & 0x1010;
              pixels[pixel + 3] = (bit3 == 0 ? bg : bit3 == 4112 ? fg : mid);
              int bit4 = packed & 0x808;
              pixels[pixel + 4] = (bit4 == 0 ? bg : bit4 == 2056 ? fg : mid);
              int bit5 = packed & 0x404;
              pixels[pixel + 5] = (bit5 == 0 ? bg : bit5 == 1028 ? fg : mid);
              int bit6 = packed & 0x202;
              pixels[pixel + 6] = (bit6 == 0 ? bg : bit6 == 514 ? fg : mid);
              int bit7 = packed & 0x101;
              pixels[pixel + 7] = (bit7 == 0 ? bg : bit7 == 257 ? fg : mid);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = packed;
            }
          }
        }
        else
        {
          int pixel = row << 8;
          int fg = colorOn;
          // With colorMask 0xFF only glyph bits survive, so lit pixels show fallbackColor, which
          // is colorOn in mode 0. With mask 0 every cell packs to 0 and shows colorOff.
          int mid = fallbackColor;
          int bg = colorOff;
          int glyphRow = lineInRow;
          int bitmapBase = baseIndex + rowOffset;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            int glyph = fontRom[(screenCodes[rowBase + col] << 3) + glyphRow] ^ invertMask;
            int bitmap = screenCodes[bitmapBase + col];
            int packed = (glyph | bitmap << 8) & colorMask;

            if (packed != cellCache[pixel >>> 3])
            {
              int bit0 = packed & 0x8080;
              pixels[pixel] = (bit0 == 0 ? bg : bit0 == 32896 ? fg : mid);
              int bit1 = packed & 0x4040;
              pixels[pixel + 1] = (bit1 == 0 ? bg : bit1 == 16448 ? fg : mid);
              int bit2 = packed & 0x2020;
              pixels[pixel + 2] = (bit2 == 0 ? bg : bit2 == 8224 ? fg : mid);
              int bit3 = packed & 0x1010;
              pixels[pixel + 3] = (bit3 == 0 ? bg : bit3 == 4112 ? fg : mid);
              int bit4 = packed & 0x808;
              pixels[pixel + 4] = (bit4 == 0 ? bg : bit4 == 2056 ? fg : mid);
              int bit5 = packed & 0x404;
              pixels[pixel + 5] = (bit5 == 0 ? bg : bit5 == 1028 ? fg : mid);
              int bit6 = packed & 0x202;
              pixels[pixel + 6] = (bit6 == 0 ? bg : bit6 == 514 ? fg : mid);
              int bit7 = packed & 0x101;
              pixels[pixel + 7] = (bit7 == 0 ? bg : bit7 == 257 ? fg : mid);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = packed;
            }
          }
        }
      }
      else if ((this.colorMask != 65280) && ((this.colorMask != 65535) || ((this.frameCounter & 0x1) != 1)))
      {
        if (planeFlag && dirtyFlag)
        {
          boolean useHoldColor = frameCounter < 32;
          int pixel = row << 8;
          int glyphRow = lineInRow;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            int colorRamValue = colorRam[rowBase + col];
            int holdColorIndex;
            if (useHoldColor)
            {
              if ((colorRamValue & 0x80) == 128)
                holdColorIndex = colorRamValue & 0x7;
              else
                holdColorIndex = colorRamValue & 0x77;
            }
            else if ((colorRamValue & 0x8) == 8)
              holdColorIndex = colorRamValue & 0x70;
            else
              holdColorIndex = colorRamValue & 0x77;

            // This path has one bit per pixel: a lit bit shows the foreground and a clear bit the
            // background.
            int glyph = (fontRom[(screenCodes[rowBase + col] << 3) + glyphRow] ^ invertMask) & colorMask | holdColorIndex << 16;

            if (glyph != cellCache[pixel >>> 3])
            {
              int fg = palette[holdColorIndex & 0x7];
              int bg = palette[holdColorIndex >>> 4 & 0x7];
              pixels[pixel] = ((glyph & 0x80) == 0 ? bg : fg);
              pixels[pixel + 1] = ((glyph & 0x40) == 0 ? bg : fg);
              pixels[pixel + 2] = ((glyph & 0x20) == 0 ? bg : fg);
              pixels[pixel + 3] = ((glyph & 0x10) == 0 ? bg : fg);
              pixels[pixel + 4] = ((glyph & 0x8) == 0 ? bg : fg);
              pixels[pixel + 5] = ((glyph & 0x4) == 0 ? bg : fg);
              pixels[pixel + 6] = ((glyph & 0x2) == 0 ? bg : fg);
              pixels[pixel + 7] = ((glyph & 0x1) == 0 ? bg : fg);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = glyph;
            }
          }
        }
        else
        {
          int pixel = row << 8;
          int fg = colorOn;
          int bg = colorOff;
          int glyphRow = lineInRow;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            int glyph = (fontRom[(screenCodes[rowBase + col] << 3) + glyphRow] ^ invertMask) & colorMask;

            if (glyph != cellCache[pixel >>> 3])
            {
              pixels[pixel] = ((glyph & 0x80) == 0 ? bg : fg);
              pixels[pixel + 1] = ((glyph & 0x40) == 0 ? bg : fg);
              pixels[pixel + 2] = ((glyph & 0x20) == 0 ? bg : fg);
              pixels[pixel + 3] = ((glyph & 0x10) == 0 ? bg : fg);
              pixels[pixel + 4] = ((glyph & 0x8) == 0 ? bg : fg);
              pixels[pixel + 5] = ((glyph & 0x4) == 0 ? bg : fg);
              pixels[pixel + 6] = ((glyph & 0x2) == 0 ? bg : fg);
              pixels[pixel + 7] = ((glyph & 0x1) == 0 ? bg : fg);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = glyph;
            }
          }
        }
      }
      else
      {
        if (planeFlag && dirtyFlag)
        {
          boolean useHoldColor = frameCounter < 32;
          int pixel = row << 8;
          int glyphRow = lineInRow;
          int bitmapBase = baseIndex + rowOffset;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            int colorRamValue = colorRam[rowBase + col];
            int holdColorIndex;
            if (useHoldColor)
            {
              if ((colorRamValue & 0x80) == 128)
                holdColorIndex = colorRamValue & 0x7;
              else
                holdColorIndex = colorRamValue & 0x77;
            }
            else if ((colorRamValue & 0x8) == 8)
              holdColorIndex = colorRamValue & 0x70;
            else
              holdColorIndex = colorRamValue & 0x77;

            // The bitmap byte is drawn directly as 8 pixels, without the font, with the colour
            // indices above it for the cache comparison.
            int bitmap = screenCodes[bitmapBase + col];
            bitmap |= holdColorIndex << 16;
            if (bitmap != cellCache[pixel >>> 3])
            {
              int fg = palette[holdColorIndex & 0x7];
              int bg = palette[holdColorIndex >>> 4 & 0x7];
              pixels[pixel] = ((bitmap & 0x80) == 0 ? bg : fg);
              pixels[pixel + 1] = ((bitmap & 0x40) == 0 ? bg : fg);
              pixels[pixel + 2] = ((bitmap & 0x20) == 0 ? bg : fg);
              pixels[pixel + 3] = ((bitmap & 0x10) == 0 ? bg : fg);
              pixels[pixel + 4] = ((bitmap & 0x8) == 0 ? bg : fg);
              pixels[pixel + 5] = ((bitmap & 0x4) == 0 ? bg : fg);
              pixels[pixel + 6] = ((bitmap & 0x2) == 0 ? bg : fg);
              pixels[pixel + 7] = ((bitmap & 0x1) == 0 ? bg : fg);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = bitmap;
            }
          }
        }
        else
        {
          int fg = colorOn;
          int bg = colorOff;
          int pixel = row << 8;
          int bitmapBase = baseIndex + rowOffset;
          for (int col = 0; col < 32; col++, pixel += 8)
          {
            // Bitmap bytes and glyph bytes share cellCache, and a cell is redrawn only when its
            // new value differs from whatever was cached last.
            int bitmap = screenCodes[bitmapBase + col];
            if (bitmap != cellCache[pixel >>> 3])
            {
              pixels[pixel] = ((bitmap & 0x80) == 0 ? bg : fg);
              pixels[pixel + 1] = ((bitmap & 0x40) == 0 ? bg : fg);
              pixels[pixel + 2] = ((bitmap & 0x20) == 0 ? bg : fg);
              pixels[pixel + 3] = ((bitmap & 0x10) == 0 ? bg : fg);
              pixels[pixel + 4] = ((bitmap & 0x8) == 0 ? bg : fg);
              pixels[pixel + 5] = ((bitmap & 0x4) == 0 ? bg : fg);
              pixels[pixel + 6] = ((bitmap & 0x2) == 0 ? bg : fg);
              pixels[pixel + 7] = ((bitmap & 0x1) == 0 ? bg : fg);
              display.markDirty(col << 3, row);
              cellCache[pixel >>> 3] = bitmap;
            }
          }
        }
      }
      // lineStarts is read at index row + 1, so it needs an entry at index 192, the line after the
      // last drawn one.
      this.nextLineTime = lineStarts[++this.row];
      this.lineInRow = (this.row & 0x7);
      this.rowBase = (256 + ((this.row & 0xF8) << 2));
      // The bitmap moves on 32 bytes per scan line, so a frame reads 192 * 32 = 6144 bytes from
      // baseIndex.
      this.rowOffset += 32;
    }
    else
    {
      this.display.endFrame(this.lastColor);
      // With nextLineTime at 0, row 0 is drawn on the next call whose running total is not
      // negative.
      this.nextLineTime = (this.row = 0);
      // The frame length is subtracted rather than the counter being zeroed, so cycles past the
      // frame end carry into the next frame.
      this.cycleCounter -= 803331;
      this.lineInRow = 0;
      this.rowBase = 256;
      this.rowOffset = 0;
      // Wraps 63 back to 0, giving the 64-frame cycle that the hold rule and the frame-parity test
      // rely on.
      this.frameCounter = (this.frameCounter + 1 & 0x3F);
    }

    return cyclesToRun;
  }

  // The CrtController constructor loads plane 0 through here, so it gets its blend colour too.
  @Override
  public final File loadPalette(int planeIndex, File file)
  {
    return mapFile(planeIndex, file);
  }

  public final File mapFile(int planeIndex, File file)
  {
    File result = super.loadPalette(planeIndex, file);
    int[] fullTable1 = fullTable[2];
    int[] shiftedTable1 = shiftedTable[2];
    int[] curveTable1 = curveTable[2];
    // Each channel of colorOn is halved and passed through curve 2. A channel of 0xFF gives index
    // 127, and 127 * (2 - 127/255) = 190 = 0xBE, so full white becomes 0xFFBEBEBE.
    this.planeAlpha[planeIndex] = (0xFF000000 | fullTable1[((this.colorOn & 0xFF0000) >>> 17)] | shiftedTable1[((this.colorOn & 0xFF00) >>> 9)] | curveTable1[((this.colorOn & 0xFF) >>> 1)]);
    this.alphaValue = this.planeAlpha[planeIndex];
    // Plane 0 gets only its blend colour; the 8 x 8 palette tables are rebuilt only for other
    // planes.
    if (planeIndex == 0) return result;
    int _colorOff = this.colorOff;
    for (int i = 0; i < 8; i++)
    {
      int baseColor = this.palette[i];
      int baseRed = baseColor & 0xFF0000;
      int baseGreen = baseColor & 0xFF00;
      int baseBlue = baseColor & 0xFF;
      for (int j = 0; j < 8; j++)
      {
        int otherColor = this.palette[j];
        // i, the foreground, goes in the low nibble and j, the background, in the high nibble,
        // matching holdColorIndex in step.
        int idx = j << 4 | i;
        this.paletteLight[idx] = baseColor;
        this.paletteMid[idx] = _colorOff;
        // A mixed pixel under mask 0xFFFF shows the per-channel average of the two colours passed
        // through curve 2, while equal colours are copied unchanged. Red channels 0xFF and 0x00
        // average to 127 and become 190.
        if (otherColor == baseColor)
          this.paletteDark[idx] = otherColor;
        else
          this.paletteDark[idx] = (0xFF000000 | fullTable1[((baseRed + (otherColor & 0xFF0000) >>> 17))] | shiftedTable1[((baseGreen + (otherColor & 0xFF00) >>> 9))] | curveTable1[((baseBlue + (otherColor & 0xFF) >>> 1))]);
      }
    }

    return result;
  }

  final void selectPalette(int plane)
  {
    super.selectPalette(plane);

    // Only plane 1 enables the colour path. planeAlpha has two entries, so plane must be 0 or 1.
    this.planeFlag = (plane == 1);
    this.alphaValue = this.planeAlpha[plane];
    // Chosen from colorMask rather than mode, reading colorOn, colorOff and alphaValue after the
    // superclass call. activeColor is not recomputed here.
    switch (this.colorMask)
    {
    case 255:
    case 65280:
      this.activePalette = this.paletteLight;
      this.fallbackColor = this.colorOn; break;

    case 0:
      this.activePalette = this.paletteMid;
      this.fallbackColor = this.colorOff; break;

    case 65535:
      this.activePalette = this.paletteDark;
      this.fallbackColor = this.alphaValue;
    }

    // Refreshes selectedColor from the current palette, which setPaletteIndex skips for an
    // unchanged index.
    this.selectedColor = this.palette[this.paletteIndex];
  }

  public final int getColor(boolean foreground)
  {
    // The foreground uses the same choice as computeColor; the background is always colorAlt.
    return foreground ? ((this.planeFlag) && (this.dirtyFlag) ? this.selectedColor : this.inverse ? this.fallbackColor : this.colorOff) : this.colorAlt;
  }

  final int computeColor()
  {
    // The colour path gives the selected palette colour; otherwise inverse picks fallbackColor and
    // normal video picks colorOff.
    return (this.planeFlag) && (this.dirtyFlag) ? this.selectedColor : this.inverse ? this.fallbackColor : this.colorOff;
  }

  public final boolean toggleMonochrome()
  {
    // Takes effect from the next drawn scan line, since step reads this flag once per line. A cell
    // can cache the same value on both paths, so the cache is cleared to redraw every cell.
    this.monochrome = (!this.monochrome);
    clearCache();
    return this.monochrome;
  }
}
