import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font that inflates 1 bit per pixel or 2 bits per pixel glyph data
 * into 32 bit per pixel images.
 */

public class BitmapFont {

  // the number of characters in the font
  private int charCount;
  // the characters of the font, in font index order
  private char chars[];
  private String text;

  // the pixel buffer a glyph is inflated into.
  private int[] pixels;

  /* Keeps track of the width of the fonts characters. Used to determine the size of
   * each bitmap entry in the font.
   */
  private byte[] widths;
  // bitmap data of the font
  private byte[] bitmapData;

  private int[] offsets;
  // character height of the font
  public int cellSize;
  private int bitDepth; // number of bits per pixel
  private int byteShift;
  private int pixelMask;
  private int levelMask;
  private int pixelShift;
  public int spaceWidth;

  // Flag for when fully loaded.
  private boolean loaded = false;

  private int alpha;

  public int fillColor;
  public int outlineColor;

  public boolean hasOutline;

  public static int defaultCount = 0;
  private static int instanceCount = 0;
  public int instanceId;
  public byte extraFlag = 0;

  /**
   * Ids start at 1 and grow with each instance; the count is not thread safe.
   */
  public BitmapFont() {
    instanceCount++;
    instanceId = instanceCount;
  }

  public BitmapFont(String fontFile) {
    instanceCount++;
    instanceId = instanceCount;
    load(fontFile);
  }

  /**
   * Load the font into memory.
   *
   * @param fontFile the font to load into memory.
   *
   * @return true when successful otherwise false.
   */

  public boolean load(String fontFile) {
    // The defaults are reset before reading, so a failed load still changes the colours, outline
    // and space width, and leaves the font unloaded.
    loaded = false;
    fillColor = 0xff000000;
    outlineColor = 0xff000000;
    hasOutline = true;
    bitDepth = 1;
    spaceWidth = 6;
      // check for absolutePath file.
      if (fontFile.charAt(0) != '/') {
        fontFile = "/" + fontFile;
      }

      try {
        // load binary asset
        AppLifecycle.openPack(fontFile);
        byte buffer[] = AppLifecycle.readEntry(0);
        AppLifecycle.closePack();

        // reading the header information.

        // set charCount of the bitmap font.
        charCount = ((buffer[0] & 0xFF)) | (buffer[1] & 0xFF) << 8;

        chars = new char[charCount];
        widths = new byte[charCount];

        // sets the cellSize.
        int pos = 2;
        // Read as a signed byte, so a stored 255 becomes -1 and the load fails; heights over 127
        // come out negative.
        cellSize = buffer[pos++];
        if (cellSize == -1) {
          return false;
        }

        // create the glyph pixel buffer for the font.
        pixels = new int[cellSize * cellSize  * 2];

        bitDepth = buffer[pos++] & 0xFF;

        // At 1 bit per pixel the shift is 3 (8 pixels per byte); at 2 bits it is 2 (4 pixels per
        // byte).
        byteShift = 4 - bitDepth;

        if (bitDepth == 1) {

          pixelMask = 7;
          levelMask = 1;
          pixelShift = 0;
        }
        else {

          pixelMask = 3;
          levelMask = 3;
          pixelShift = 1;
        }

        // One extra entry so glyph i's bytes run from offsets[i] to offsets[i + 1].
        offsets = new int[charCount + 1];
        offsets[0] = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int id = 0;
        // loading the characters, widths and bitmap data.
        for (int i = 0; i < charCount; i++) {

          // read the character
          int ch = (char) ((buffer[pos++] & 0xFF)) | ((char) (buffer[pos++] & 0xFF) << 8);

          // read the width
          int w = buffer[pos++] & 0xFF;

          chars[i] = (char) ch;
          // Widths over 127 become negative once stored in a byte.
          widths[i] = (byte) w;

          // A width of 6 at cellSize 10 and 1 bit per pixel gives 1 + (60 >> 3) = 8 bytes.
          int byteCount = 1 + ((widths[i] * cellSize) >> byteShift);

          offsets[i + 1] = offsets[i] + byteCount;

          baos.write(buffer, pos, byteCount);

          pos += byteCount;
        }

        bitmapData = baos.toByteArray();

        baos.close();
        baos = null;

        // set the text.
        text = new String(chars);

        loaded = true;

      }
      catch (Exception e) {
        // loaded stays false, so later draws return 0 instead of reading half-built arrays.
        return false;
      }

    return true;
  }

  public void setFillColor(int rgb) {
    fillColor = 0xff000000 | rgb;
  }

  public void setOutlineColor(int rgb) {
    hasOutline = true;
    outlineColor = 0xff000000 | rgb;
  }

  public int getCellSize() {
    return cellSize;
  }

  public int drawChar(Graphics g, char c, int x, int y) {
    // Space and the separator are handled before the lookup, so they draw nothing even when the
    // font has glyphs for them.
    if (c == ' ') {
      return spaceWidth;
    }
     else if (c == SpriteSheet.separatorChar) {
      return 0;
    }
    return drawGlyph(g, c, x, y);
  }

  /**
   * set the alpha value.
   * @param alpha the value of the alpha.
   */

  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  /**
   * Draws a glyph of the font.
   *
   * @return the width of the drawn glyph, zero when nothing was drawn.
   */

  private int drawGlyph(Graphics g, char c, int x, int y) {
    if (!loaded) {
      return 0;
    }

    int idx = findIndex(c);
    if (idx == -1) {
      // character is not found in the font.
      return 0;
    }

    // inflate the current bits to the source image.
    fillGlyph(idx, pixels);
    // draw to the 'canvas' aka Graphics.
    int w = widths[idx];
    // Offset 0 and scan length w match fillGlyph's layout of one row of w pixels after another.
    AppLifecycle.drawRGB(g, pixels, 0, w, x, y, w, cellSize, true);

    // set the draw position to the next character.
    return w;
  }

  /**
   * Retrieve the screen pixel width of a specified character.
   *
   * @param c the specific character to retrieve the width of.
   *
   * @return a value equal or greater than zero, which is the pixel width of the font
   *    specified character, it returns zero when the char wasn't found.
   */
  public int charWidth(char c) {
    if (c == ' ') {
      return spaceWidth;
    }
    else if (c == SpriteSheet.separatorChar) {
      return 0;
    }

    int idx = findIndex(c);
    if (idx == -1) {
      return 0;
    }

    return widths[idx];
  }

  /**
   * Find the font index of a character.
   *
   * @param c the character to find in the font index.
   *
   * @return the index of the character.
   */
  private int findIndex(char c) {
    return text.indexOf(c);
  }

  /**
   * Renders a glyph to a pixel array which can be rendered to the graphics.
   *
   * @param idx the index of the glyph to render.
   * @param pixels the image canvas where to draw it to.
   */
  private void fillGlyph(int idx, int[] pixels) {
    // Pixel i lies at row i / width and column i % width; its bits come from the glyph's data in
    // lowest-bit-first order.
    int end = widths[idx] * cellSize;
    int level = 0;
    int byteIndex = 0;
    int bitShift = 0;

    // The method writes only into the array it was given, so one made here is thrown away on
    // return.
    if (pixels == null) {
      pixels = new int[end];
    }

    for (int i = end; --i >= 0;) {
      // the byte holding this pixel and the bit position within it.
      byteIndex = i >> byteShift;
      bitShift = (i & pixelMask) << pixelShift;
      level = (bitmapData[offsets[idx] + byteIndex] >> bitShift) & levelMask;

      // correct for zero valued levels.
      if (--level == 0) {
        pixels[i] = fillColor | 0xF000000;
      }
      else if (hasOutline && level > 0) {
        pixels[i] = outlineColor | 0xF000000;
      }
      else {
        // transparent
         pixels[i] = 0;
      }
    }
  }

}
