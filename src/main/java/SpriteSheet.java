/*
 * Loads a binary sprite description into parallel arrays and paints it through MIDP Graphics; it
 * also lays out and draws text, using either frames of this sprite as glyphs or an attached bitmap
 * font. loadSpriteData reads the header and then the module, element, frame, vertex and point
 * tables in a fixed order, followed by palettes and packed pixel data, and may derive frame boxes
 * by painting each frame in a bounds-only mode. Painting runs from paintFrame or paintModuleAt
 * through paintElement to paintModule, composing flip and rotate transforms on the way. Image
 * modules are decoded into the shared static tempIntBuffer and wrapped in Images, which can be
 * held in a ring cache whose slots are shared by all instances. Text methods share static state
 * (wrapBuffer, clipChar fields, textWidth, textHeight, savedPalette), so each call's results are
 * overwritten by the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
  protected static final byte PNG_SIGNATURE[] = { -119, 80, 78, 71, 13, 10, 26, 10 };
  protected static final byte PNG_IHDR[] = { 73, 72, 68, 82 };
  protected static final byte PNG_PLTE[] = { 80, 76, 84, 69 };
  protected static final byte PNG_TRNS[] = { 116, 82, 78, 83 };
  protected static final byte PNG_IDAT[] = { 73, 68, 65, 84 };
  protected static final byte PNG_IEND[] = { 73, 69, 78, 68 };
  protected static final byte PNG_IHDR_RGBA[] = { 8, 6, 0, 0, 0 };
  protected static final byte PNG_IHDR_INDEXED[] = { 8, 3, 0, 0, 0 };
  protected static final byte PNG_IEND_CHUNK[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
      -126 };
  static final byte ZLIB_HEADER[] = { 120, -100, 1 };
  public static int[] crcTable = new int[256];

  static {
    initStaticDefaults();
  }

  public static boolean loggingEnabled = false;
  public static boolean traceEnabled = false;
  public static int cacheCount = 0;
  public static int cacheMissCount = 0;
  /**
   * Index of the shared ring-cache slot this sprite stores Images in; -1 means images are not
   * ring-cached and storeCachedImage does nothing.
   */
  int cacheSlot = -1;
  /**
   * Per slot, one packed key per ring entry: module in the low 10 bits, palette above them, and -1
   * for an empty entry. Example: palette 2, module 5 gives (2 << 10) + 5 = 2053.
   */
  static short[][] slotKeys;
  /**
   * Per slot, the ring position the next stored image will overwrite; it advances modulo the slot
   * capacity.
   */
  static int[] slotCursors;
  static int[] slotCapacities;
  /**
   * Per slot, the sprite that owns each ring entry, so eviction can null the matching entry in
   * that sprite's paletteImages.
   */
  static SpriteSheet[][] slotOwners;
  private int lastOffsetX = -1;
  private int lastOffsetY = -1;
  private int lastScaleX = -1;
  private int lastScaleY = -1;
  private boolean clipEnabled = false;
  private static int[] sharedTempInts = null;
  static boolean fontReady = false;
  static byte[] sharedByteBuffer = null;
  private BitmapFont bitmapFont;
  private int clipTop;
  private int clipBottom;
  /**
   * Switches every text method from frame glyphs to the attached bitmapFont.
   */
  private boolean hasBitmapFont = false;
  static int savedPalette;
  public static int textWidth;
  public static int textHeight;
  private boolean drawOutline = false;
  private int charHeight;
  private int lineGap;
  private int letterSpacing;
  private int spaceWidth;
  private int extraSpacing = 0;
  /**
   * Vertical offset added to y before a string is aligned and drawn.
   */
  private int textOffsetY;
  private boolean underlineOn = false;
  private boolean boldOn = false;
  static byte[] sharedModuleBuffer;
  private byte[] moduleBuffer = sharedModuleBuffer;
  /**
   * Hash buckets for getCharIndex: each row starts with a (char, frame) pair and may hold further
   * colliding pairs after it.
   */
  private int[][] charIndexTable;
  private int charIndexModulus;
  private int pendingSlot = -1;
  private int[] paletteScratch = new int[4];
  /**
   * Shared output of wrapTextWithOptions: [0] is the line count, followed by an (end index, width)
   * pair per line; 100 shorts hold the count plus 49 lines.
   */
  static short[] wrapBuffer;
  /**
   * When set (>= 0), measureText and drawStringInternal only process characters from clipCharStart
   * up to clipCharEnd; drawWrappedLinesAligned sets both per line and resets them to -1
   * afterwards.
   */
  static int clipCharStart = -1;
  static int clipCharEnd = -1;
  /**
   * Absolute character index at which drawStringInternal stops drawing; -1 disables the limit.
   */
  static int clipCharLimit = -1;
  /**
   * Bitmap-font colors stored as (fill, outline) pairs, one pair per palette index; see
   * selectPalette.
   */
  int[] altPalette;
  private boolean remapEnabled = false;
  static int lastFrameA = -1;
  static int lastFrameB = -1;
  /**
   * 0 paints normally; 1 makes paintModule only grow rectLeft..rectBottom (set by
   * computeBoundsInternal); 3 triggers an assertion in paintModule.
   */
  private static int paintOperation = 0;
  /**
   * Shared decode target of decodeImage and the default buffer of getPixelBuffer, allocated with
   * 22000 ints on first use; each decode overwrites it.
   */
  static int[] tempIntBuffer;
  /**
   * Second shared buffer, handed out by getPixelBuffer when the caller's buffer is tempIntBuffer,
   * so a transform does not read and write the same array.
   */
  static int[] transformIntBuffer;
  static int[] pendingBuffer;
  public int moduleCount;
  short[] moduleOffsetX;
  short[] moduleOffsetY;
  byte[] moduleWidth;
  byte[] moduleHeight;
  short[] primitiveParams;
  /**
   * Pairs of (module, start index into primitiveParams), searched linearly by findPrimitiveIndex.
   */
  short[] primitiveLookup;
  /**
   * Per frame, the number of elements it paints; paintAllModules and clearFrameImages use this
   * value as the element count.
   */
  short[] frameIds;
  /**
   * Per frame, the index of its first entry in the shared element arrays.
   */
  public short[] frameStarts;
  /**
   * Per-frame bounding box as x, y, width, height. The byte form is used when flag 0x400 and
   * source flag 0x4 are both clear; otherwise wideRects holds the box.
   */
  byte[] compactRects;
  short[] wideRects;
  byte[] frameRectBytes;
  short[] frameRectShorts;
  /**
   * Prefix sums of per-frame rectangle counts plus a trailing total, so frame f owns rectangles
   * frameBoundaries[f] up to, but not including, frameBoundaries[f + 1].
   */
  short[] frameBoundaries;
  short[] elementIds;
  byte[] elementFlags;
  short[] elementOffsetX;
  short[] elementOffsetY;
  short[] groupSizes;
  public short[] groupStarts;
  byte[] vertexModuleIds;
  byte[] vertexPaletteIndices;
  short[] vertexXs;
  short[] vertexYs;
  byte[] vertexTransforms;
  /**
   * Up to 16 module-id remap tables. When activeRemap >= 0, paintElement and paintModule replace
   * each module id through the table at that index.
   */
  short[][] paletteRemaps;
  /**
   * Index of the remap table in use; -1 paints module ids unchanged.
   */
  private int activeRemap;
  byte[] moduleImageData;
  /**
   * Start of each module's packed pixel data inside the combined moduleImageData array.
   */
  int[] moduleDataOffsets;
  /**
   * Export flags read from the header; each bit selects an optional field, or a wider field, in
   * the tables.
   */
  int spriteFlags;
  short[][] frameDecodeTable;
  int[][] palettes;
  byte[] packedFrameData;
  public int paletteCount;
  int paletteSize;
  /**
   * Palette used by decodeImage and the Image caches; changed by selectPalette, buildCacheImages
   * and text escapes.
   */
  private int activePalette;
  /**
   * Set when any palette entry is not fully opaque; passed to image creation as the alpha hint.
   */
  boolean hasAlphaColors;
  /**
   * Set when any palette entry has an alpha strictly between 0 and 0xFF.
   */
  boolean hasSemiTransparency;
  /**
   * Bit 0x4 forces frame boxes into the 16-bit wideRects form; see setForceShortFrameRc.
   */
  int sourceFlags;
  short encodeFormat;
  /**
   * Mask and shift that split an I64RLE byte into a palette index (low bits) and a run length
   * (high bits); loadPalettes derives them from paletteSize.
   */
  int encodeMask;
  int encodeShift;
  boolean debugPaint = false;
  static int screenWidth = AppLifecycle.WIDTH;
  static int screenHeight = AppLifecycle.HEIGHT;
  /**
   * Images indexed by [palette][module][0]; getCachedImage consults them after paletteImages.
   */
  Image[][][] moduleImagesByPalette;
  /**
   * Optional decoded pixel arrays per [palette][module]; paintModule uses them before decoding.
   */
  int[][][] moduleCache;
  /**
   * Images per [palette][module], filled by buildCacheImages or the ring cache and read first when
   * an image module is painted.
   */
  Image[][] paletteImages;
  static int spriteCounter = 0;
  // Maps the sprite transform to the MIDP Sprite transform constants
  static final int[] TRANSFORM_TO_MIDP = { 0, 2, 1, 3, 5, 7, 4, 6 };
  /**
   * Gives the 3-bit transform that results from adding a horizontal flip; applying it twice
   * returns the start value, e.g. 0 to 1 and back to 0.
   */
  static final int[] FLIP_X_TRANSFORM = { 1, 0, 3, 2, 6, 7, 4, 5 };
  /**
   * Same for a vertical flip: 0 maps to 2 and 1 maps to 3, and each pair maps back.
   */
  static final int[] FLIP_Y_TRANSFORM = { 2, 3, 0, 1, 5, 4, 7, 6 };
  /**
   * Same for adding the rotation bit: 0 maps to 4 and 4 maps to 3.
   */
  static final int[] ROTATE_TRANSFORM = { 4, 5, 6, 7, 3, 2, 1, 0 };
  /**
   * Module kind as drawn by paintModule: 0 image, 1 rectangle outline, 2 filled rectangle, 3 arc,
   * 4 filled arc, 5 size only, 6 triangle outline, 7 filled triangle, 8 line, 9 gradient
   * rectangle. The array is null when every module is an image.
   */
  byte[] moduleTypes;
  byte[] moduleBlendModes;
  /**
   * Per non-image module, a 32-bit value that paintModule passes to setColor; for a gradient it is
   * the start color.
   */
  int[] moduleParams;
  /**
   * Box accumulated by computeBoundsInternal and by paintModule in bounds mode; the fields are
   * static, so a single set serves every sprite.
   */
  static int rectLeft;
  static int rectTop;
  static int rectRight;
  static int rectBottom;
  /**
   * Reused four-int output for the frame boxes computed at load time.
   */
  static int[] scratchRect = new int[4];
  /**
   * When true, loading, cache building and freeing call System.gc around their large allocations.
   */
  static boolean autoGcEnabled = true;
  static boolean useCustomBuffer = false;
  static int debugTag = 0;
  /**
   * Extra break character for word wrapping, ignored when drawing; it only takes effect while a
   * bitmap font is attached.
   */
  static char separatorChar = '|';
  private static boolean hasSecondarySeparator;
  private static char secondarySeparatorChar;
  private int pendingFrame = -1;

  /**
   * Loads with a colorFilter of 0xffffff, load mode 1 and no base image.
   */
  public void loadSprite(byte data[], int offset) {
    loadSpriteData(data, offset, 0xffffff, 1, null);
  }

  /**
   * Creates moduleTypes and moduleParams lazily, the first time a non-image module is read. A
   * sprite made only of image modules therefore keeps both null, and getModuleType reports 0 for
   * every module.
   */
  private void allocateModuleBuffers(int count) {
    if (moduleTypes == null) {
      moduleTypes = new byte[count];
      for (int i = 0; i < count; i++)
        moduleTypes[i] = 0;
    }
    if (moduleParams == null) {
      moduleParams = new int[count];
    }
  }

  /**
   * Reads a 16-bit module count, then one record per module whose layout depends on its marker
   * byte: 0 is an image module, and 0xFF down to 0xF7 are shapes. Inside a record the order is:
   * marker, optional blend byte, optional 4-byte parameter, optional 5-byte gradient data,
   * optional 4-byte x/y offset, optional width and height bytes, optional 4-byte arc data,
   * optional 8-byte triangle data. Returns the offset just past the table.
   */
  private int readModuleTable(int offset, byte data[]) {
    // Multi-byte values are little-endian: bytes 0x03, 0x01 give 3 + (1 << 8) = 259 modules.
    moduleCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (moduleCount > 0) {
      // Flag 0x20 adds a 16-bit x and a 16-bit y offset to each image-module record.
      if ((spriteFlags & 0x20) != 0) {
        moduleOffsetX = new short[moduleCount];
        moduleOffsetY = new short[moduleCount];
      }
      moduleWidth = new byte[moduleCount];
      moduleHeight = new byte[moduleCount];
      int primitiveCount = 0;
      int primitiveValueCount = 0;
      short primitives[][] = null;
      // Flag 0x04 adds a blend-mode byte after the marker of each image module.
      if ((spriteFlags & 0x04) != 0)
        moduleBlendModes = new byte[moduleCount];
      int hasParam = 0;
      int hasOffset = 0;
      int hasSize = 0;
      for (int module = 0; module < moduleCount; module++) {
        int hasArcParams = 0;
        int hasTriangleParams = 0;
        int hasGradientParams = 0;
        // Each branch decides which optional fields follow the marker and records the shape kind
        // in moduleTypes.
        if ((data[offset] & 0xFF) == 0) {
          offset++;
          hasParam = 0;
          hasOffset = 1;
          hasSize = 1;
          if ((spriteFlags & 0x4) != 0) {
            moduleBlendModes[module] = data[offset++];
          }
        } else if ((data[offset] & 0xFF) == 0xff) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 1;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 1;
        } else if ((data[offset] & 0xFF) == 0xfe) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 2;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 1;
        } else if ((data[offset] & 0xFF) == 0xfd) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 5;
          hasParam = 0;
          hasOffset = 0;
          hasSize = 1;
        } else if ((data[offset] & 0xFF) == 0xfc) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 3;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 1;
          hasArcParams = 1;
        } else if ((data[offset] & 0xFF) == 0xfb) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 4;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 1;
          hasArcParams = 1;
        } else if ((data[offset] & 0xFF) == 0xfa) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 6;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 0;
          hasTriangleParams = 1;
        } else if ((data[offset] & 0xFF) == 0xf9) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 7;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 0;
          hasTriangleParams = 1;
        } else if ((data[offset] & 0xFF) == 0xf8) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 8;
          hasParam = 1;
          hasOffset = 0;
          hasSize = 1;
          hasTriangleParams = 0;
        } else if ((data[offset] & 0xFF) == 0xf7) {
          offset++;
          allocateModuleBuffers(moduleCount);
          moduleTypes[module] = 9;
          hasParam = 1;
          hasGradientParams = 1;
          hasOffset = 0;
          hasSize = 1;
          hasTriangleParams = 0;
        } else {
          AppLifecycle.assertCondition(false, "Invalid module type : " + (data[offset] & 0xFF) + "   module #"
              + module);
        }
        if (hasParam != 0) {
          // Four little-endian bytes, kept as the color passed to setColor when the shape is
          // painted.
          moduleParams[module] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
              + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
        }
        if (hasGradientParams != 0) {
          if (primitives == null) {
            primitives = new short[moduleCount][];
          }
          // Gradient data: a 32-bit end color split into its low and high 16 bits, then a signed
          // direction byte (0 to 3, see paintModule case 9).
          short params[] = new short[3];
          int packed = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
              + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
          params[0] = (short) (packed & 0xffff);
          params[1] = (short) ((packed >> 16) & 0xFFFF);
          params[2] = (short) (data[offset++]);
          primitives[module] = params;
          primitiveCount++;
          primitiveValueCount += 3;
        }
        if (hasOffset != 0 && (spriteFlags & 0x20) != 0) {
          moduleOffsetX[module] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          moduleOffsetY[module] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        }
        if (hasSize != 0) {
          moduleWidth[module] = data[offset++];
          moduleHeight[module] = data[offset++];
        }
        if (hasArcParams != 0) {
          if (primitives == null) {
            primitives = new short[moduleCount][];
          }
          // Arc data: a start angle and an arc angle, each a 16-bit value.
          short params[] = new short[2];
          params[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          params[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          primitives[module] = params;
          primitiveCount++;
          primitiveValueCount += 2;
        }
        if (hasTriangleParams != 0) {
          if (primitives == null) {
            primitives = new short[moduleCount][];
          }
          // Triangle data: two (dx, dy) vertex deltas relative to the module position.
          short params[] = new short[4];
          params[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          params[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          params[2] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          params[3] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          primitives[module] = params;
          primitiveCount++;
          primitiveValueCount += 4;
        }
      }
      if (primitiveCount > 0) {
        // Pack the per-module primitive parameters into one array with a (module, start) lookup
        primitiveParams = new short[primitiveValueCount];
        // Example: an arc on module 2 and a triangle on module 5 give primitiveLookup [2, 0, 5, 2]
        // and six primitiveParams values.
        primitiveLookup = new short[primitiveCount << 1];
        int entry = 0;
        short valueIndex = 0;
        for (short module = 0; module < moduleCount; module++) {
          int valueCount;
          // The value count is chosen again from moduleTypes and must match the count stored per
          // kind during the read; other kinds get -1 and are skipped.
          if (moduleTypes[module] == 3 || moduleTypes[module] == 4)
            valueCount = 2;
          else if (moduleTypes[module] == 6 || moduleTypes[module] == 7)
            valueCount = 4;
          else if (moduleTypes[module] == 9)
            valueCount = 3;
          else
            valueCount = -1;
          if (valueCount > 0) {
            primitiveLookup[(entry << 1) + 0] = module;
            primitiveLookup[(entry << 1) + 1] = valueIndex;
            for (int i = 0; i < valueCount; i++) {
              primitiveParams[valueIndex] = primitives[module][i];
              valueIndex++;
            }
            // Each per-module array is dropped as it is copied, so only the packed arrays remain.
            primitives[module] = null;
            entry++;
          }
        }
      }
      primitives = null;
    }
    return offset;
  }

  /**
   * Reads the element table shared by all frames. Each element has an id (2 bytes with flag
   * 0x100000, else 1 unsigned byte), x and y offsets (signed bytes, or 16-bit values with flag
   * 0x400) and a flags byte whose low bits paintElement uses as the element transform.
   */
  private int readElementTable(int offset, byte data[]) {
    short count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (count > 0) {
      elementIds = new short[count];
      elementOffsetX = new short[count];
      elementOffsetY = new short[count];
      elementFlags = new byte[count];
      for (int element = 0; element < count; element++) {
        if ((spriteFlags & 0x100000) != 0) {
          elementIds[element] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        } else {
          elementIds[element] = (short) ((data[offset++] & 0xFF));
        }
        if ((spriteFlags & 0x400) == 0) {
          elementOffsetX[element] = (short) (data[offset++]);
          elementOffsetY[element] = (short) (data[offset++]);
        } else {
          elementOffsetX[element] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          elementOffsetY[element] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        }
        elementFlags[element] = (data[offset++]);
      }
    }
    return offset;
  }

  /**
   * Reads, in order: an optional rectangle pool (flag 0x8000) with four values per rectangle, the
   * frame records, and, unless flag 0x1000 is set, one bounding box per frame. Flag 0x400 selects
   * 16-bit values instead of bytes for rectangles and boxes.
   */
  private int readFrameTable(int offset, byte data[]) {
    if ((spriteFlags & 0x8000) != 0) {
      short rectCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      if ((spriteFlags & 0x400) == 0) {
        frameRectBytes = new byte[rectCount << 2];
        System.arraycopy(data, offset, frameRectBytes, 0, rectCount << 2);
        offset += rectCount << 2;
      } else {
        frameRectShorts = new short[rectCount << 2];
        // 16-bit little-endian values. The byte branch above copies raw bytes instead;
        // getFrameRect reads x and y as signed and width and height as unsigned.
        offset = readShorts(data, offset, frameRectShorts, 0, rectCount << 2, false, false);
      }
    }
    short frameCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (frameCount > 0) {
      frameIds = new short[frameCount];
      frameStarts = new short[frameCount];
      if ((spriteFlags & 0x8000) != 0)
        frameBoundaries = new short[frameCount + 1];
      short rectTotal = 0;
      for (int frame = 0; frame < frameCount; frame++) {
        // Frame record: element count (2 bytes with flag 0x800, else 1), first element index (2
        // bytes), then, with flag 0x8000, a signed byte holding the rectangle count.
        if ((spriteFlags & 0x800) != 0) {
          frameIds[frame] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        } else {
          frameIds[frame] = (short) ((data[offset++] & 0xFF));
        }
        frameStarts[frame] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        if ((spriteFlags & 0x8000) != 0) {
          if ((spriteFlags & 0x8000) != 0) {
            // The running total turns counts into start indexes: counts 2, 0, 3 give
            // frameBoundaries 0, 2, 2 and finally 5.
            frameBoundaries[frame] = rectTotal;
            rectTotal += (data[offset++]);
          }
        }
      }
      if ((spriteFlags & 0x8000) != 0) {
        // Closing sentinel, so the last frame's count is frameBoundaries[n] - frameBoundaries[n -
        // 1].
        frameBoundaries[frameBoundaries.length - 1] = rectTotal;
      }
      // Flag 0x1000 means boxes are not stored; loadSpriteData computes them once all tables are
      // read.
      if ((spriteFlags & 0x1000) == 0) {
        int valueCount = frameCount << 2;
        if ((spriteFlags & 0x400) == 0) {
          compactRects = new byte[valueCount];
          for (int i = 0; i < valueCount; i++)
            compactRects[i] = data[offset++];
        } else {
          wideRects = new short[valueCount];
          for (int i = 0; i < valueCount; i++)
            wideRects[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        }
      }
    }
    return offset;
  }

  /**
   * Reads vertices: module-id and palette bytes, x and y (signed bytes, or 16-bit values with flag
   * 0x40000) and a transform byte. Groups from readPointTable index into these arrays.
   */
  private int readVertexTable(int offset, byte data[]) {
    short count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (count > 0) {
      vertexModuleIds = new byte[count];
      vertexPaletteIndices = new byte[count];
      vertexXs = new short[count];
      vertexYs = new short[count];
      vertexTransforms = new byte[count];
      for (int vertex = 0; vertex < count; vertex++) {
        vertexModuleIds[vertex] = (data[offset++]);
        vertexPaletteIndices[vertex] = (data[offset++]);
        if ((spriteFlags & 0x40000) == 0) {
          vertexXs[vertex] = (short) (data[offset++]);
          vertexYs[vertex] = (short) (data[offset++]);
        } else {
          vertexXs[vertex] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          vertexYs[vertex] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        }
        vertexTransforms[vertex] = (data[offset++]);
      }
    }
    return offset;
  }

  /**
   * Reads groups, each a vertex count (2 bytes with flag 0x80000, else 1) and a 16-bit start index
   * into the vertex arrays.
   */
  private int readPointTable(int offset, byte data[]) {
    short count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (count > 0) {
      groupSizes = new short[count];
      groupStarts = new short[count];
      for (int group = 0; group < count; group++) {
        if ((spriteFlags & 0x80000) != 0) {
          groupSizes[group] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        } else {
          groupSizes[group] = (short) ((data[offset++] & 0xFF));
        }
        groupStarts[group] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      }
    }
    return offset;
  }

  /**
   * Parses a complete sprite starting at offset. Any exception while parsing is caught and
   * reported through an assertion, and the arrays filled up to that point stay in place.
   */
  public void loadSpriteData(byte data[], int offset, int colorFilter, int loadMode, Image baseImage) {
    try {
      if (data == null) {
        AppLifecycle.assertCondition(false, "Cant load sprite, file[] is null");
        return;
      }
      if (autoGcEnabled)
        System.gc();
      // Header: a 16-bit version that must equal 0x5df, then a 32-bit flags word that selects the
      // optional fields each table reader expects. The readers must run in this order because each
      // one starts where the previous one stopped.
      short version = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      if (version != 0x5df) {
        AppLifecycle.assertCondition(
            false,
            "ASprite.Load.Invalid BSprite version !  GLLib supports only (0x"
                + Integer.toHexString(0x5df) + ")    this sprite version (0x"
                + Integer.toHexString(version) + ")");
      }
      spriteFlags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
          + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
      checkSpriteFlags(spriteFlags);
      offset = readModuleTable(offset, data);
      offset = readElementTable(offset, data);
      offset = readFrameTable(offset, data);
      offset = readVertexTable(offset, data);
      offset = readPointTable(offset, data);
      // A sprite without modules has nothing to paint, so palettes, remaps and frame boxes are not
      // set up.
      if (moduleCount <= 0) {
        if (autoGcEnabled)
          System.gc();
        return;
      }
      if ((spriteFlags & 0x1000000) != 0) {
        this.loadPalettes(offset, data, colorFilter, loadMode);
      }
      // Sixteen empty remap tables; with activeRemap at -1, painting uses module ids unchanged.
      paletteRemaps = new short[16][];
      activeRemap = -1;
      if ((spriteFlags & 0x1000) != 0) {
        // Frame rectangles were not exported, so compute them from the frame contents
        int frameCount = this.getFrameCount();
        if (frameCount > 0) {
          int pos = 0;
          // Each box is measured by painting its frame in bounds mode at the origin with no
          // transform. The storage form must match the test used by the rect getters, so both
          // check the same two flags. Example: bounds (-4, -6, 10, 2) are stored as x -4, y -6,
          // width 14, height 8.
          if ((spriteFlags & 0x400) == 0 && (sourceFlags & 0x4) == 0) {
            compactRects = new byte[frameCount << 2];
            for (int frame = 0; frame < frameCount; frame++) {
              this.computeBounds(scratchRect, frame, 0, 0, 0);
              compactRects[pos++] = (byte) scratchRect[0];
              compactRects[pos++] = (byte) scratchRect[1];
              compactRects[pos++] = (byte) (scratchRect[2] - scratchRect[0]);
              compactRects[pos++] = (byte) (scratchRect[3] - scratchRect[1]);
            }
          } else {
            wideRects = new short[frameCount << 2];
            for (int frame = 0; frame < frameCount; frame++) {
              this.computeBounds(scratchRect, frame, 0, 0, 0);
              wideRects[pos++] = (short) scratchRect[0];
              wideRects[pos++] = (short) scratchRect[1];
              wideRects[pos++] = (short) (scratchRect[2] - scratchRect[0]);
              wideRects[pos++] = (short) (scratchRect[3] - scratchRect[1]);
            }
          }
        }
      } else if ((sourceFlags & 0x4) != 0) {
        // Stored boxes come in the form chosen by flag 0x400 alone, so source flag 0x4 is cleared
        // to keep the getters reading the array that was actually filled.
        AppLifecycle
            .log("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
        this.setForceShortFrameRc(false);
      }
      if (autoGcEnabled)
        System.gc();
    } catch (Exception e) {
      AppLifecycle.assertCondition(false,
          "Asprite.Load. error while loading sprite : " + e);
      e.printStackTrace();
    }
    if (pendingBuffer != null)
      this.fillModuleBounds(null, 0, 0, 0, 0);
  }

  /**
   * Drops packed frame data, palettes and module pixel data. Afterwards decodeModuleBuffer returns
   * null, so image modules without a cached Image are no longer drawn.
   */
  final void freeCache() {
    this.freeCacheData(true);
  }

  void freeCacheData(boolean freeAll) {
    this.packedFrameData = null;
    this.frameDecodeTable = null;
    this.palettes = null;
    if (!freeAll)
      AppLifecycle
          .assertCondition(
              false,
              "FreeCacheData: Param is FALSE, but can't free partial compressed data unless sprite_useDoubleArrayForModuleData is TRUE!");
    this.moduleImageData = null;
    this.moduleDataOffsets = null;
    if (autoGcEnabled)
      System.gc();
  }

  /**
   * Builds remap table number remap as the identity, then applies (source, target) 16-bit pairs
   * from data; null data leaves the identity. Example: bytes 3, 0, 7, 0 send module 3 to module 7.
   */
  void loadPaletteRemap(int remap, byte data[]) {
    paletteRemaps[remap] = new short[moduleCount];
    for (int module = 0; module < moduleCount; module++)
      paletteRemaps[remap][module] = (short) module;
    if (data == null)
      return;
    int pos = 0;
    while (pos < data.length) {
      int source = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      int target = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
      paletteRemaps[remap][source] = (short) target;
    }
  }

  /**
   * Selects the remap table used when painting; -1 switches remapping off.
   */
  void setRemapIndex(int remapIndex) {
    this.activeRemap = remapIndex;
  }

  /**
   * Palette byte of the vertex at the given offset within a group, read unsigned.
   */
  public final int getVertexPaletteIndex(int group, int offset) {
    return vertexPaletteIndices[groupStarts[group] + offset] & 0xff;
  }

  public final int getGroupSize(int group) {
    return groupSizes[group];
  }

  final int getFrameId(int frame) {
    return frameIds[frame];
  }

  final int getModuleType(int module) {
    if (moduleTypes != null) {
      return moduleTypes[module];
    } else {
      return 0;
    }
  }

  /**
   * Sizes are stored as bytes and read unsigned, giving 0 to 255: a stored -56 reads as 200.
   */
  public final int getModuleWidth(int module) {
    return moduleWidth[module] & 0xff;
  }

  public final int getModuleHeight(int module) {
    return moduleHeight[module] & 0xff;
  }

  final int getVertexX(int vertex) {
    return vertexXs[vertex];
  }

  final int getGroupVertexX(int group, int offset) {
    return this.getVertexX(groupStarts[group] + offset);
  }

  final int getVertexY(int vertex) {
    return vertexYs[vertex];
  }

  final int getGroupVertexY(int group, int offset) {
    return this.getVertexY(groupStarts[group] + offset);
  }

  final int getElementOffsetX(int index) {
    return elementOffsetX[index];
  }

  final int getElementOffsetY(int index) {
    return elementOffsetY[index];
  }

  /**
   * Frame box width, read unsigned from whichever array the storage test selects. The same test
   * appears in all four rect getters and at load time.
   */
  int getRectWidth(int frame) {
    if ((spriteFlags & 0x400) == 0 && (sourceFlags & 0x4) == 0) {
      return compactRects[(frame << 2) + 2] & 0xff;
    } else {
      return wideRects[(frame << 2) + 2] & 0xffff;
    }
  }

  int getRectHeight(int frame) {
    if ((spriteFlags & 0x400) == 0 && (sourceFlags & 0x4) == 0) {
      return compactRects[(frame << 2) + 3] & 0xff;
    } else {
      return wideRects[(frame << 2) + 3] & 0xffff;
    }
  }

  /**
   * Box x and y are read signed, so a box may start left of or above the frame origin.
   */
  int getRectX(int frame) {
    if ((spriteFlags & 0x400) == 0 && (sourceFlags & 0x4) == 0) {
      return compactRects[(frame << 2) + 0];
    } else {
      return wideRects[(frame << 2) + 0];
    }
  }

  int getRectY(int frame) {
    if ((spriteFlags & 0x400) == 0 && (sourceFlags & 0x4) == 0) {
      return compactRects[(frame << 2) + 1];
    } else {
      return wideRects[(frame << 2) + 1];
    }
  }

  /**
   * Element indexes are relative to the frame's first element in frameStarts.
   */
  int getElementId(int frame, int element) {
    int index = frameStarts[frame] + element;
    return elementIds[index];
  }

  int getElementFlags(int frame, int element) {
    return elementFlags[frameStarts[frame] + element] & 0xff;
  }

  final int getFrameElementOffsetX(int frame, int element) {
    return this.getElementOffsetX(frameStarts[frame] + element);
  }

  final int getFrameElementOffsetY(int frame, int element) {
    return this.getElementOffsetY(frameStarts[frame] + element);
  }

  int getGroupVertexModuleId(int group, int offset) {
    int index = groupStarts[group] + offset;
    return vertexModuleIds[index] & 0xff;
  }

  /**
   * Writes the frame's bounding box into bounds as left, top, right, bottom, measured from the
   * frame's contents.
   */
  public final void computeBounds(int[] bounds, int frame, int x, int y, int transform) {
    this.computeBoundsFlipped(bounds, frame, x, y, transform, false);
  }

  public final void computeBoundsFlipped(int[] bounds, int frame, int x, int y, int transform,
      boolean flipped) {
    this.computeBoundsInternal(bounds, frame, x, y, transform, flipped, true);
  }

  /**
   * Results pass through the static rectLeft..rectBottom fields before being copied into bounds.
   */
  private void computeBoundsInternal(int[] bounds, int frame, int x, int y, int transform,
      boolean flipped, boolean fromFrameContents) {
    if (!fromFrameContents) {
      int rectX = this.getRectX(frame);
      int rectY = this.getRectY(frame);
      int rectWidth = this.getRectWidth(frame);
      int rectHeight = this.getRectHeight(frame);
      if ((transform & 0x1) != 0) {
        rectX = -rectX - rectWidth;
      }
      if ((transform & 0x2) != 0) {
        rectY = -rectY - rectHeight;
      }
      if ((transform & 0x4) != 0) {
        int oldX = rectX;
        rectX = -rectY - rectHeight;
        rectY = oldX;
        int oldWidth = rectWidth;
        rectWidth = rectHeight;
        rectHeight = oldWidth;
      }
      rectLeft = x + rectX;
      rectTop = y + rectY;
      rectRight = rectLeft + rectWidth;
      rectBottom = rectTop + rectHeight;
    } else {
      // Painting with a null Graphics under operation 1 grows rectLeft..rectBottom around each
      // module. The extremes start inverted, so an empty frame keeps MAX/MIN values.
      rectLeft = Integer.MAX_VALUE;
      rectTop = Integer.MAX_VALUE;
      rectRight = Integer.MIN_VALUE;
      rectBottom = Integer.MIN_VALUE;
      // paintOperation must be reset after the measuring paint, or later paints would keep
      // measuring instead of drawing.
      paintOperation = 1;
      this.paintFrame(null, frame, x, y, transform);
      paintOperation = 0;
    }
    bounds[0] = rectLeft;
    bounds[1] = rectTop;
    bounds[2] = rectRight;
    bounds[3] = rectBottom;
  }

  /**
   * Box of a single module placed at x, y: right and bottom add width and height, swapped when
   * rotation bit 0x4 is set. A 10 x 4 module rotated at 0, 0 gives 0, 0, 4, 10.
   */
  void fillModuleBounds(int[] bounds, int module, int x, int y, int transform) {
    bounds[0] = (x);
    bounds[1] = (y);
    bounds[2] = (x);
    bounds[3] = (y);
    if ((transform & 0x4) == 0) {
      bounds[2] += (this.getModuleWidth(module));
      bounds[3] += (this.getModuleHeight(module));
    } else {
      bounds[2] += (this.getModuleHeight(module));
      bounds[3] += (this.getModuleWidth(module));
    }
  }

  /**
   * Looks in paletteImages first, then in moduleImagesByPalette, with range checks on both
   * indexes; returns null when neither holds the image.
   */
  Image getCachedImage(int module, int palette) {
    if (paletteImages != null && palette >= 0 && palette < paletteImages.length
        && paletteImages[palette] != null && module >= 0
        && module < paletteImages[palette].length) {
      return paletteImages[palette][module];
    }
    if (moduleImagesByPalette != null && palette >= 0
        && palette < moduleImagesByPalette.length && moduleImagesByPalette[palette] != null
        && module >= 0 && module < moduleImagesByPalette[palette].length) {
      return moduleImagesByPalette[palette][module][0];
    }
    return null;
  }

  int getGroupCount() {
    if (groupSizes == null)
      return 0;
    return groupSizes.length;
  }

  int getFrameCount() {
    if (frameIds == null)
      return 0;
    return frameIds.length;
  }

  /**
   * True only when both the pixel data and the offsets are loaded; the module index itself is not
   * checked.
   */
  private boolean hasModuleData(int module) {
    if (moduleDataOffsets == null) {
      return false;
    }
    if (this.moduleImageData == null) {
      return false;
    }
    return true;
  }

  private byte[] getModuleData(int module) {
    return this.moduleImageData;
  }

  private int getModuleDataOffset(int module, int reserved) {
    return moduleDataOffsets[module];
  }

  /**
   * Number of pool rectangles recorded for the frame, taken from frameBoundaries; 0 when the
   * sprite has no pool.
   */
  int getFrameElementCount(int frame) {
    if (frameBoundaries != null) {
      return frameBoundaries[frame + 1] - frameBoundaries[frame];
    }
    return 0;
  }

  /**
   * Copies rectangle rectIndex of the frame into rect as x, y, width, height, mirrored by the flip
   * bits of transform. An out-of-range index yields all zeros; a missing table or a null rect
   * leaves rect untouched.
   */
  void getFrameRect(int frame, int rectIndex, int[] rect, int transform) {
    if (frameBoundaries == null || rect == null) {
      return;
    }
    short start = frameBoundaries[frame];
    int count = frameBoundaries[frame + 1] - start;
    if (count > 0 && rectIndex < count) {
      int base = (start + rectIndex) << 2;
      if ((spriteFlags & 0x400) != 0) {
        if (frameRectShorts != null) {
          rect[0] = (frameRectShorts[base + 0]);
          rect[1] = (frameRectShorts[base + 1]);
          rect[2] = (frameRectShorts[base + 2] & 0xFFFF);
          rect[3] = (frameRectShorts[base + 3] & 0xFFFF);
        }
      } else {
        if (frameRectBytes != null) {
          rect[0] = (frameRectBytes[base + 0]);
          rect[1] = (frameRectBytes[base + 1]);
          rect[2] = (frameRectBytes[base + 2] & 0xFF);
          rect[3] = (frameRectBytes[base + 3] & 0xFF);
        }
      }
      // Mirroring about the origin: x 3 with width 4 (span 3..7) becomes -7 (span -7..-3).
      if ((transform & 0x1) != 0) {
        rect[0] = (-rect[0] - rect[2]);
      }
      if ((transform & 0x2) != 0) {
        rect[1] = (-rect[1] - rect[3]);
      }
    } else {
      rect[0] = 0;
      rect[1] = 0;
      rect[2] = 0;
      rect[3] = 0;
    }
  }

  /**
   * Returns a 22000-int scratch array that is not the one passed in: tempIntBuffer normally,
   * transformIntBuffer when buffer is tempIntBuffer. Both are shared statics, so the result stays
   * valid only until the next decode or transform.
   */
  public static int[] getPixelBuffer(int[] buffer) {
    if (buffer != null && buffer == tempIntBuffer) {
      if (buffer != null && buffer == transformIntBuffer) {
        AppLifecycle
            .log("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
        return null;
      }
      if (transformIntBuffer == null) {
        transformIntBuffer = new int[22000];
      }
      return transformIntBuffer;
    }
    if (tempIntBuffer == null) {
      tempIntBuffer = new int[22000];
    }
    return tempIntBuffer;
  }

  public final int getPaletteCount() {
    return paletteCount;
  }

  public static final boolean isDebugBuild() {
    return false;
  }

  /**
   * Sets or clears source flag 0x4, which makes all frame box getters read the 16-bit array.
   */
  void setForceShortFrameRc(boolean force) {
    if (force) {
      sourceFlags |= 0x4;
    } else {
      sourceFlags &= (~0x4);
    }
  }

  /**
   * Paints the frame whose index is stored in a group vertex, at the vertex position relative to
   * x, y. The flip argument mirrors the vertex offset and is composed with the vertex's own
   * transform through the lookup tables, keeping bit 3 of the stored transform.
   */
  public void paintModuleAt(Graphics g, int group, int offset, int x, int y,
      int flip, int reserved, int reservedData) {
    int index = groupStarts[group] + offset;
    int moduleId = vertexModuleIds[index] & 0xFF;
    int offsetX = this.getVertexX(index);
    int offsetY = this.getVertexY(index);
    int transform = (vertexTransforms[index] & 0xf);
    if ((flip & 0x1) != 0) {
      transform = FLIP_X_TRANSFORM[transform & 0x7] | (transform & ~0x7);
      // Vertex offsets are negated without subtracting a size, since a vertex is a single point.
      offsetX = -offsetX;
    }
    if ((flip & 0x2) != 0) {
      transform = FLIP_Y_TRANSFORM[transform & 0x7] | (transform & ~0x7);
      offsetY = -offsetY;
    }
    // Rotation maps (x, y) to (-y, x): offset (3, 5) becomes (-5, 3).
    if ((flip & 0x4) != 0) {
      transform = ROTATE_TRANSFORM[transform & 0x7] | (transform & ~0x7);
      int oldX = offsetX;
      offsetX = -offsetY;
      offsetY = oldX;
    }
    paintAllModules(g, moduleId, x + offsetX, y + offsetY, transform, reserved, reservedData);
  }

  public final void paintFrame(Graphics g, int frame, int x, int y,
      int transform) {
    this.paintAllModules(g, frame, x, y, transform, 0, 0);
  }

  /**
   * Paints every element of a frame in order, taking the element count from frameIds.
   */
  void paintAllModules(Graphics g, int frame, int x, int y, int transform, int reserved,
      int reservedData) {
    int count = getFrameId(frame);
    if (count > 0) {
      if (this.isDebugBuild()) {
        debugTag = 0x0fffffff;
      }
      for (int element = 0; element < count; element++) {
        this.paintElement(g, frame, element, x, y, transform, reserved, reservedData);
      }
      if (this.isDebugBuild()) {
        debugTag = 0x0fffffff;
      }
    }
  }

  /**
   * Places one frame element. The size of the remapped module (swapped when the element's own flag
   * 0x4 is set) is used to mirror its offset inside the frame transform, and the frame transform
   * is composed into the element's transform bits. The unremapped id is passed on because
   * paintModule applies the remap itself.
   */
  void paintElement(Graphics g, int frame, int element, int x, int y, int transform, int reserved,
      int reservedData) {
    int index = frameStarts[frame] + element;
    int flags = (elementFlags[index] & 0xff);
    short module = elementIds[index];
    short originalModule = module;
    if (activeRemap >= 0) {
      module = paletteRemaps[activeRemap][module];
    }
    int width = this.getModuleWidth(module);
    int height = this.getModuleHeight(module);
    int offsetX = this.getElementOffsetX(index);
    int offsetY = this.getElementOffsetY(index);
    if ((flags & 0x4) != 0) {
      int swap = width;
      width = height;
      height = swap;
    }
    if ((transform & 0x1) != 0) {
      flags = FLIP_X_TRANSFORM[flags & 0x7] | (flags & ~0x7);
      // Mirroring keeps the element inside the flipped frame: offset 2 with width 10 (span 2..12)
      // becomes -12 (span -12..-2).
      offsetX = -offsetX - width;
    }
    if ((transform & 0x2) != 0) {
      flags = FLIP_Y_TRANSFORM[flags & 0x7] | (flags & ~0x7);
      offsetY = -offsetY - height;
    }
    if ((transform & 0x4) != 0) {
      flags = ROTATE_TRANSFORM[flags & 0x7] | (flags & ~0x7);
      int oldX = offsetX;
      // Rotation moves the element's top-left corner so that (x, y) becomes (-y - height, x).
      offsetX = -offsetY - height;
      offsetY = oldX;
    }
    // flags & 0xf keeps the composed 3-bit transform plus bit 3 for paintModule.
    this.paintModule(g, originalModule, x + offsetX, y + offsetY, flags & 0xf);
  }

  /**
   * Reads the pixel format, palette count and palette size, then each palette, the encode format,
   * and finally every module's packed pixels. Only two pixel formats are decoded; with any other
   * format the palette arrays are allocated but not filled, and an assertion is raised.
   */
  private int loadPalettes(int offset, byte data[], int colorFilter, int loadMode) {
    if ((spriteFlags & 0x1000000) != 0) {
      if (offset >= data.length) {
        return offset;
      }
      short pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      paletteCount = data[offset++] & 0xFF;
      if (paletteCount > 16) {
        AppLifecycle.assertCondition(false,
            "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
      }
      paletteSize = data[offset++] & 0xFF;
      // A stored size of 0 means 256 entries, the one count a byte cannot hold.
      if (paletteSize == 0) {
        paletteSize = 256;
      }
      // The 16-entry outer array is reused if palettes were loaded before.
      if (palettes == null) {
        palettes = new int[16][];
      }
      for (int palette = 0; palette < paletteCount; palette++) {
        palettes[palette] = new int[paletteSize];
        if (pixelFormat == -30584) {
          // 8888 ARGB entries
          for (int entry = 0; entry < paletteSize; entry++) {
            int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
            // Any entry that is not fully opaque turns on alpha handling; an entry that is neither
            // opaque nor fully transparent also marks semi-transparency.
            if ((color & 0xff000000) != 0xff000000) {
              hasAlphaColors = true;
              if ((color & 0xff000000) != 0) {
                hasSemiTransparency = true;
              }
            }
            palettes[palette][entry] = color;
          }
        } else if (pixelFormat == 25861) {
          // 565 RGB entries, 0xf81f marks a transparent entry
          for (int entry = 0; entry < paletteSize; entry++) {
            short rgb = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            int alpha = 0xff000000;
            if ((rgb & 0xffff) == 0xf81f) {
              alpha = 0;
              hasAlphaColors = true;
            }
            // 565 expansion: 0xF800 << 8 places red in bits 19..23, 0x7E0 << 5 places green in
            // bits 10..15, and 0x1F << 3 places blue in bits 3..7.
            int color = alpha | (rgb & 0xf800) << 8 | (rgb & 0x7e0) << 5 | (rgb & 0x1f) << 3;
            // Only the transparent marker 0xF81F expands to 0xF800F8 (with alpha 0), so
            // transparent entries end up as 0x00FF00FF, the key color that modifyPaletteAlpha
            // leaves alone.
            if (color == 0xf800f8) {
              color = 0xff00ff;
            }
            palettes[palette][entry] = color;
          }
        } else {
          AppLifecycle.assertCondition(false,
              "Sprite Pixel Format Error: Unsupported format! Format ID: 0x"
                  + Integer.toHexString(pixelFormat));
        }
        // Formats other than 8888 get a specific message when they are one of the known but
        // unsupported codes.
        if (pixelFormat != -30584) {
          if (pixelFormat == -30712) {
            AppLifecycle.assertCondition(false,
                "Sprite Pixel Format Error: Using 0888 but it is not enabled! Set sprite_usePixelFormat0888 to TRUE!");
          } else if (pixelFormat == 17476) {
            AppLifecycle.assertCondition(false,
                "Sprite Pixel Format Error: Using 4444 but it is not enabled! Set sprite_usePixelFormat4444 to TRUE!");
          } else if (pixelFormat == 21781) {
            AppLifecycle.assertCondition(false,
                "Sprite Pixel Format Error: Using 1555 but it is not enabled! Set sprite_usePixelFormat1555 to TRUE!");
          } else if (pixelFormat != 25861 && pixelFormat == 12803) {
            AppLifecycle.assertCondition(false,
                "Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
          }
        }
      }
      encodeFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      // For paletteSize 64, the value 63 is shifted out in 6 steps, so encodeMask becomes 64 - 1 =
      // 63 and encodeShift 6; a size of 256 gives mask 255 and shift 8.
      if (encodeFormat == 25840 || encodeFormat == -22976) {
        // Split each RLE byte into a palette index part and a run length part
        int bits = paletteSize - 1;
        encodeMask = 1;
        encodeShift = 0;
        while (bits != 0) {
          bits >>= 1;
          encodeMask <<= 1;
          encodeShift++;
        }
        encodeMask--;
      }
      // Makes two passes over the size-prefixed module blocks. The first records each module's
      // offset in one combined array and sums the total; the second rewinds and copies the bytes.
      // Sizes 10 and 20 give offsets 0 and 10 and a 30-byte array.
      if (moduleCount > 0) {
        moduleDataOffsets = new int[moduleCount];
        int totalSize = 0;
        int dataStart = offset;
        for (int module = 0; module < moduleCount; module++) {
          int size;
          // Flag 0x80 selects 32-bit sizes; otherwise a 16-bit size above 32767 reads as negative
          // and is reported.
          if ((spriteFlags & 0x80) != 0) {
            size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
          } else {
            size = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (size < 0) {
              AppLifecycle.assertCondition(false, "LoadingModules: module " + module
                  + " size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
            }
          }
          moduleDataOffsets[module] = totalSize;
          totalSize += size;
          offset += size;
        }
        offset = dataStart;
        moduleImageData = new byte[totalSize];
        for (int module = 0; module < moduleCount; module++) {
          int size;
          if ((spriteFlags & 0x80) != 0) {
            size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
          } else {
            size = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (size < 0) {
              AppLifecycle.assertCondition(false, "LoadingModules: module " + module
                  + " size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
            }
          }
          System.arraycopy(data, offset, getModuleData(module), getModuleDataOffset(module, 0), size);
          offset += size;
        }
      }
    }
    return offset;
  }

  /**
   * Builds Images for modules firstModule to lastModule (-1 means the last module) in one palette.
   * With sourcePalette >= 0 the Image references of that palette are shared instead, so that
   * palette must be built first. Otherwise each image module with a nonzero size is decoded in
   * this palette and wrapped in an Image; shape modules are skipped.
   */
  public void buildCacheImages(int palette, int firstModule, int lastModule, int sourcePalette) {
    ensurePaletteImages(palette);
    if (moduleCount == 0) {
      return;
    }
    if (lastModule == -1) {
      lastModule = moduleCount - 1;
    }
    if ((spriteFlags & 0x1000008) != 0) {
      if (sourcePalette >= 0) {
        for (int module = firstModule; module <= lastModule; module++) {
          paletteImages[palette][module] = paletteImages[sourcePalette][module];
        }
      } else {
        int previousPalette = this.activePalette;
        // decodeImage reads colors from activePalette, so it is switched for the build and
        // restored afterwards.
        this.activePalette = palette;
        if (autoGcEnabled)
          System.gc();
        for (int module = firstModule; module <= lastModule; module++) {
          if (getModuleType(module) == 0) {
            int width = getModuleWidth(module);
            int height = getModuleHeight(module);
            if (width > 0 && height > 0) {
              // The returned array is the shared tempIntBuffer and the next decode overwrites it,
              // so the Image is created right away.
              int[] pixels = decodeModuleBuffer(module);
              if (pixels != null) {
                createModuleImage(pixels, width, height, palette, module);
              }
            }
          }
        }
        if (autoGcEnabled)
          System.gc();
        this.activePalette = previousPalette;
      }
    }
    if (autoGcEnabled)
      System.gc();
  }

  /**
   * Stores an Image made from pixels in paletteImages; the alpha flag is set as soon as one pixel
   * is not fully opaque.
   */
  public void createModuleImage(int[] pixels, int width, int height, int palette, int module) {
    int size = width * height;
    boolean hasAlpha = false;
    for (int i = 0; i < size; i++) {
      if ((pixels[i] & 0xff000000) != 0xff000000) {
        hasAlpha = true;
        break;
      }
    }
    paletteImages[palette][module] = AppLifecycle.createImage(pixels, width, height, hasAlpha);
  }

  /**
   * Allocates the palette's Image row on demand. The outer array is sized by paletteCount, so
   * palette must be below that count.
   */
  private void ensurePaletteImages(int palette) {
    if (paletteImages == null) {
      paletteImages = new Image[paletteCount][];
    }
    if (paletteImages[palette] == null) {
      paletteImages[palette] = new Image[moduleCount];
    }
  }

  /**
   * A module of -1 drops the whole palette row; otherwise only that module's Image is cleared.
   */
  void clearCachedImage(int palette, int module) {
    if (paletteImages != null && palette < paletteImages.length) {
      if (module == -1) {
        paletteImages[palette] = null;
      } else if (paletteImages[palette] != null) {
        paletteImages[palette][module] = null;
      }
    }
  }

  void clearPaletteImages(int palette) {
    if (palette >= 0 && palette < paletteCount) {
      int module = moduleCount;
      while (--module >= 0) {
        clearCachedImage(palette, module);
      }
      return;
    }
  }

  /**
   * Clears, in the given palette, the cached Image of each module the frame paints.
   */
  void clearFrameImages(int palette, int frame) {
    int count = getFrameId(frame);
    for (int element = 0; element < count; element++) {
      int module = getElementId(frame, element);
      getElementFlags(frame, element);
      if (getCachedImage(module, palette) != null) {
        clearCachedImage(palette, module);
      }
    }
  }

  /**
   * Each vertex's module id is used as a frame index, so this clears every module painted by the
   * frames the group refers to.
   */
  void clearGroupImages(int palette, int group) {
    int count = getGroupSize(group);
    for (int offset = 0; offset < count; offset++) {
      clearFrameImages(palette, getGroupVertexModuleId(group, offset));
    }
  }

  /**
   * Linear scan of the (module, start) pairs; returns the module's first index in primitiveParams,
   * or -1 when the module has no extra data.
   */
  private int findPrimitiveIndex(int module) {
    if (primitiveLookup != null) {
      for (int i = 0; i < primitiveLookup.length; i += 2) {
        if (primitiveLookup[i] == module) {
          return primitiveLookup[i + 1];
        }
      }
    }
    return -1;
  }

  /**
   * Paints one module at x, y with a 4-bit transform: bit 0 flips x, bit 1 flips y, bit 2 rotates.
   * With a non-null g, shape modules are drawn with primitives. In bounds mode an image module, or
   * any module when g is null, only grows the static box. Otherwise image modules are clip-tested,
   * taken from the Image cache or decoded, optionally passed through a pixel effect, and drawn
   * with drawImage or drawRegion.
   */
  public void paintModule(Graphics g, int module, int x, int y, int transform) {
    if (debugPaint) {
      AppLifecycle.log("PaintModule(g" + "_" + "  " + module + ", " + x + ", "
          + y + ", 0x" + Integer.toHexString(transform) + ")");
    }
    if (activeRemap >= 0) {
      module = paletteRemaps[activeRemap][module];
    }
    if (paintOperation == 3) {
      AppLifecycle.assertCondition(false, "PaintModule: Using OPERATION_MARK but sprite_useOperationMark is FALSE!");
    }
    int width = this.getModuleWidth(module);
    int height = this.getModuleHeight(module);
    int srcWidth = width;
    int srcHeight = height;
    // width and height become the on-screen size, while srcWidth and srcHeight keep the stored
    // size for pixel effects.
    if ((transform & 0x4) != 0) {
      int swap = width;
      width = height;
      height = swap;
    }
    if (getModuleType(module) != 0 && g != null) {
      g.setColor(moduleParams[module]);
      switch (moduleTypes[module]) {
        case 1: {
          width--;
          height--;
          // When effect 10 is on, its value replaces the alpha of the module color.
          if (AppLifecycle.isEffectEnabled(10)) {
            int alpha = AppLifecycle.getEffectValue(10, 1);
            AppLifecycle.drawAlphaRect(g, x, y, width, height, (0x00ffffff & moduleParams[module])
                | (alpha << 24));
          } else {
            AppLifecycle.drawRect(x, y, width, height);
          }
          break;
        }
        case 2: {
          // A color with partial alpha is filled with alpha blending; opaque or fully transparent
          // colors use a plain fill unless effect 10 overrides the alpha.
          if ((moduleParams[module] & 0xff000000) != 0xff000000
              && (moduleParams[module] & 0xff000000) != 0) {
            AppLifecycle.setAlphaColor(moduleParams[module]);
            AppLifecycle.fillAlphaRect(g, x, y, width, height);
          } else {
            if (AppLifecycle.isEffectEnabled(10)) {
              int alpha = AppLifecycle.getEffectValue(10, 1);
              AppLifecycle.setAlphaColor((0x00ffffff & moduleParams[module])
                  | (alpha << 24));
              AppLifecycle.fillAlphaRect(g, x, y, width, height);
            } else {
              AppLifecycle.fillRect(g, x, y, width, height);
            }
          }
          break;
        }
        case 3:
        case 4: {
          int primitive = findPrimitiveIndex(module);
          if (primitive != -1) {
            int startAngle = primitiveParams[primitive + 0];
            int arcAngle = primitiveParams[primitive + 1];
            // Adjusts the arc angles for mirroring: an x flip maps each angle a to 180 - a, so the
            // arc starts at 180 minus its old end; a y flip negates both angles, and a rotation
            // moves the start back by 90 degrees.
            if ((transform & 0x1) != 0) {
              startAngle = 180 - startAngle - arcAngle;
            }
            if ((transform & 0x2) != 0) {
              startAngle = -startAngle;
              arcAngle = -arcAngle;
            }
            if ((transform & 0x4) != 0) {
              startAngle -= 90;
            }
            if (moduleTypes[module] == 3) {
              AppLifecycle.drawArc(x, y, width, height, startAngle, arcAngle);
            } else {
              AppLifecycle.fillArc(x, y, width, height, startAngle, arcAngle);
            }
          }
          break;
        }
        case 6:
        case 7: {
          int primitive = findPrimitiveIndex(module);
          if (primitive != -1) {
            int dx1 = primitiveParams[primitive + 0];
            int dy1 = primitiveParams[primitive + 1];
            int dx2 = primitiveParams[primitive + 2];
            int dy2 = primitiveParams[primitive + 3];
            int originX = x;
            int originY = y;
            // Mirroring negates the deltas and moves the anchor by the largest delta, so the
            // triangle stays to the right of the original x: dx 10 and 4 become -10 and -4, with x
            // moved right by 10.
            if ((transform & 0x1) != 0) {
              dx1 = -dx1;
              dx2 = -dx2;
              x += (AppLifecycle.abs(dx1) > AppLifecycle.abs(dx2)
                  ? AppLifecycle.abs(dx1)
                  : AppLifecycle.abs(dx2));
            }
            if ((transform & 0x2) != 0) {
              dy1 = -dy1;
              dy2 = -dy2;
              y += (AppLifecycle.abs(dy1) > AppLifecycle.abs(dy2)
                  ? AppLifecycle.abs(dy1)
                  : AppLifecycle.abs(dy2));
            }
            // Rotation turns the anchor's shift from its original position by 90 degrees, adds the
            // largest |dy| to x, and rotates each delta from (dx, dy) to (-dy, dx).
            if ((transform & 0x4) != 0) {
              int maxDy = AppLifecycle.abs(dy1) > AppLifecycle.abs(dy2)
                  ? AppLifecycle.abs(dy1)
                  : AppLifecycle.abs(dy2);
              int shiftY = y - originY;
              y = originY + (x - originX);
              x = originX - shiftY;
              x += maxDy;
              int swap = dx1;
              dx1 = -dy1;
              dy1 = swap;
              swap = dx2;
              dx2 = -dy2;
              dy2 = swap;
            }
            if (moduleTypes[module] == 6) {
              g.drawLine(x, y, x + dx1, y + dy1);
              g.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
              g.drawLine(x, y, x + dx2, y + dy2);
            } else {
              g.fillTriangle(x, y, x + dx1, y + dy1, x + dx2, y
                  + dy2);
            }
          }
          break;
        }
        case 8: {
          // Flips swap the matching endpoint coordinates to mirror the diagonal; rotation swaps
          // the x coordinates only.
          int x1 = x;
          int x2 = x + width;
          int y1 = y;
          int y2 = y + height;
          if ((transform & 0x1) != 0) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
          }
          if ((transform & 0x2) != 0) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
          }
          if ((transform & 0x4) != 0) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
          }
          AppLifecycle.drawLine(g, x1, y1, x2, y2);
          break;
        }
        case 9: {
          int primitive = findPrimitiveIndex(module);
          if (primitive != -1) {
            int startColor = moduleParams[module];
            // The end color is rebuilt from the two 16-bit halves stored at load time.
            int endColor = (primitiveParams[primitive + 0] & 0xFFFF)
                | ((primitiveParams[primitive + 1] << 16) & 0xffff0000);
            short direction = primitiveParams[primitive + 2];
            int offsetX = 0;
            int offsetY = 0;
            int fillWidth = width;
            int fillHeight = height;
            // Directions 0 and 1 reverse under an x flip, and directions 2 and 3 under a y flip,
            // by swapping the two colors.
            if ((transform & 0x1) != 0 && direction < 2) {
              int swap = startColor;
              startColor = endColor;
              endColor = swap;
            }
            if ((transform & 0x2) != 0 && direction > 1) {
              int swap = startColor;
              startColor = endColor;
              endColor = swap;
            }
            int gradientMode;
            if (direction == 0) {
              gradientMode = 4;
            } else if (direction == 1) {
              gradientMode = 8;
            } else if (direction == 2) {
              gradientMode = 16;
            } else {
              gradientMode = 32;
            }
            // Rotation moves the modes around the cycle 4, 16, 8, 32 and back to 4.
            if ((transform & 0x4) != 0) {
              if (gradientMode == 4) {
                gradientMode = 16;
              } else if (gradientMode == 8) {
                gradientMode = 32;
              } else if (gradientMode == 16) {
                gradientMode = 8;
              } else if (gradientMode == 32) {
                gradientMode = 4;
              }
            }
            AppLifecycle.fillGradientRect(x + offsetX, y + offsetY, fillWidth, fillHeight,
                startColor, endColor, gradientMode);
          }
          break;
        }
        default:
          break;
      }
      return;
    }
    // Bounds mode (computeBoundsInternal) grows the rectangle around the module and draws nothing.
    if (paintOperation == 1) {
      rectLeft = Math.min(rectLeft, x);
      rectTop = Math.min(rectTop, y);
      rectRight = Math.max(rectRight, x + width);
      rectBottom = Math.max(rectBottom, y + height);
      return;
    }
    // Zero-sized image modules draw nothing.
    if (width > 0 && height > 0) {
      if (AppLifecycle.hasClip(g)) {
        int clipX = AppLifecycle.getClipX(g);
        int clipY = AppLifecycle.getClipY(g);
        int clipWidth = AppLifecycle.getClipWidth(g);
        int clipHeight = AppLifecycle.getClipHeight(g);
        // Skips modules lying wholly outside the clip: with a clip starting at x 0 with width 100,
        // a module at x 100 is skipped, while one at x 99 is drawn.
        if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth
            || y >= clipY + clipHeight) {
          return;
        }
      }
      int[] cachedPixels = null;
      Image img = null;
      // Image modules are only drawn when flag 0x8 or flag 0x1000000 is set; the same mask gates
      // buildCacheImages.
      if ((spriteFlags & 0x1000008) != 0) {
        if (paletteImages != null) {
          if (paletteImages[activePalette] != null) {
            img = paletteImages[activePalette][module];
          }
        }
        if (moduleCache != null) {
          if (moduleCache[activePalette] != null) {
            cachedPixels = moduleCache[activePalette][module];
          }
        }
        // The pixel effect may replace hasAlpha for this draw, while the palette-wide flag stays
        // unchanged.
        boolean hasAlpha = hasAlphaColors;
        if (img == null) {
          int[] pixels = cachedPixels;
          if (pixels == null) {
            pixels = decodeModuleBuffer(module);
          }
          if (pixels == null) {
            return;
          }
          if (this.isDebugBuild()) {
            debugTag = ((activePalette << 16) | module);
          }
          // A pixel effect receives the raw pixels and the transform and returns its own size and
          // alpha, so transform is reset to 0 and the effect's size is used afterwards.
          if (AppLifecycle.getPixelEffect() != 0) {
            if (AppLifecycle.getPixelEffect() != 0) {
              pixels = AppLifecycle.applyPixelEffect(g, pixels, x, y, srcWidth,
                  srcHeight, transform, hasAlpha, hasSemiTransparency);
              if (pixels == null) {
                return;
              }
              hasAlpha = AppLifecycle.effectHasAlpha;
              width = AppLifecycle.effectWidth;
              height = AppLifecycle.effectHeight;
              transform = 0;
              srcWidth = width;
              srcHeight = height;
            }
            // With a ring slot, the effect output becomes an Image that is stored in the ring and
            // then drawn.
            if (cacheSlot >= 0) {
              if (paletteImages == null) {
                paletteImages = new Image[paletteCount][];
                for (int palette = 0; palette < paletteCount; palette++)
                  paletteImages[palette] = new Image[moduleCount];
              }
              Image created;
              if ((transform & 0x4) != 0) {
                created = AppLifecycle
                    .createImage(pixels, height, width, hasAlpha);
              } else {
                created = AppLifecycle
                    .createImage(pixels, width, height, hasAlpha);
              }
              this.cacheImage(module, created);
              if (this.checkOperation(created, x, y, width, height,
                  TRANSFORM_TO_MIDP[transform & 0x7], 0, 0)) {
                if (TRANSFORM_TO_MIDP[transform & 0x7] == 0) {
                  g.drawImage(created, x, y, 0);
                } else if ((transform & 0x4) != 0) {
                  g.drawRegion(created, 0, 0, height, width, TRANSFORM_TO_MIDP[transform & 0x7], x,
                      y, 0);
                } else {
                  g.drawRegion(created, 0, 0, width, height, TRANSFORM_TO_MIDP[transform & 0x7], x,
                      y, 0);
                }
              }
              return;
            }
            // Without a slot, the effect output is drawn straight from the pixel array.
            AppLifecycle.drawRgbTransformed(g, pixels, 0, srcWidth, x, y, srcWidth,
                srcHeight, hasAlpha, hasAlpha, transform);
            return;
          }
          // For rotated modules width and height were swapped to screen size above, so passing
          // height, width here gives the module's own stored width and height.
          if ((transform & 0x4) != 0) {
            img = AppLifecycle.createImage(pixels, height, width, this.hasAlphaColors);
          } else {
            img = AppLifecycle.createImage(pixels, width, height, this.hasAlphaColors);
          }
        }
        if (AppLifecycle.getPixelEffect() != 0) {
          int[] pixels = AppLifecycle.applyImagePixelEffect(g, img, x, y, srcWidth,
              srcHeight, transform, hasAlpha, hasSemiTransparency);
          if (pixels == null) {
            return;
          }
          boolean effectAlpha = AppLifecycle.effectHasAlpha;
          int effectWidth = AppLifecycle.effectWidth;
          int effectHeight = AppLifecycle.effectHeight;
          AppLifecycle.drawRGB(g, pixels, 0, effectWidth, x, y, effectWidth,
              effectHeight, effectAlpha);
        } else {
          // drawRegion takes the source region in the Image's own orientation, so the stored
          // module size is used rather than the swapped one.
          int imageWidth = this.getModuleWidth(module);
          int imageHeight = this.getModuleHeight(module);
          // cacheImage keeps the Image only when this sprite has a ring slot; otherwise the Image
          // lives only for this paint unless buildCacheImages stored one.
          this.cacheImage(module, img);
          if (this.checkOperation(img, x, y, imageWidth, imageHeight,
              TRANSFORM_TO_MIDP[transform & 0x7], 0, 0)) {
            if (TRANSFORM_TO_MIDP[transform & 0x7] == 0) {
              g.drawImage(img, x, y, 0);
            } else {
              g.drawRegion(img, 0, 0, imageWidth, imageHeight, TRANSFORM_TO_MIDP[transform & 0x7], x,
                  y, 0);
            }
          }
        }
      }
      return;
    }
  }

  private static void initStaticDefaults() {

  }

  /**
   * Creates the shared slot tables. This must run before allocateCacheSlot, which in turn must run
   * before any sprite uses the slot through setCacheSlot.
   */
  public static void initCacheSlots(int slotCount) {
    slotKeys = new short[slotCount][];
    slotOwners = new SpriteSheet[slotCount][];
    slotCursors = new int[slotCount];
    slotCapacities = new int[slotCount];
  }

  /**
   * Sizes the slot's ring to capacity entries and marks them all empty with key -1. Capacity must
   * be positive, because the cursor advances modulo it.
   */
  public static void allocateCacheSlot(int slot, int capacity) {
    slotCapacities[slot] = capacity;
    slotKeys[slot] = new short[capacity];
    slotOwners[slot] = new SpriteSheet[capacity];
    for (int i = 0; i < slotKeys[slot].length; i++)
      slotKeys[slot][i] = -1;
  }

  /**
   * Forgets the slot's ring without clearing the Images it placed in the owning sprites.
   */
  public static void releaseCacheSlot(int slot) {
    slotKeys[slot] = null;
    slotOwners[slot] = null;
    slotCursors[slot] = 0;
    slotCapacities[slot] = 0;
  }

  /**
   * Joins a ring-cache slot and allocates a full paletteImages table, so evictions can clear
   * entries by palette and module.
   */
  public void setCacheSlot(int slot) {
    cacheSlot = slot;
    if (paletteImages == null) {
      paletteImages = new Image[paletteCount][];
      for (int palette = 0; palette < paletteCount; palette++) {
        paletteImages[palette] = new Image[moduleCount];
      }
    }
  }

  private final void cacheImage(int module, Object image) {
    this.storeCachedImage(module, 0, image);
  }

  // Stores the image in the slot's ring buffer, evicting the image held by the oldest entry
  private void storeCachedImage(int module, int reserved, Object image) {
    // An Image already cached for this palette and module is kept, and nothing is evicted.
    if (cacheSlot >= 0) {
      if (paletteImages[activePalette][module] != null) {
        return;
      }
      int cursor = slotCursors[cacheSlot];
      short key = slotKeys[cacheSlot][cursor];
      int keyPalette = key >> 10;
      int keyModule = key & 1023;
      // Empty entries hold -1, so only real keys cause an eviction; the evicted sprite loses just
      // that one Image.
      if (key >= 0) {
        SpriteSheet owner = slotOwners[cacheSlot][cursor];
        if (owner != null) {
          owner.paletteImages[keyPalette][keyModule] = null;
        }
      }
      // Keys keep the module in 10 bits, so module ids up to 1023 stay distinct.
      short newKey = (short) ((module & 1023) + (activePalette << 10));
      slotKeys[cacheSlot][cursor] = newKey;
      slotOwners[cacheSlot][cursor] = this;
      // The cursor wraps: with capacity 3 it runs 0, 1, 2, 0, so the oldest entry is replaced
      // next.
      slotCursors[cacheSlot] = (slotCursors[cacheSlot] + 1)
          % slotCapacities[cacheSlot];
      paletteImages[activePalette][module] = (Image) image;
    }
  }

  /**
   * Decodes a module in the active palette into tempIntBuffer and returns that shared array, or
   * null when the data or the palette is missing.
   */
  private int[] decodeModuleBuffer(int index) {
    if (hasModuleData(index)
        && decodeImage(this.getModuleData(index), this.getModuleDataOffset(
            index, 0), this.getModuleWidth(index), this.getModuleHeight(index))) {
      return tempIntBuffer;
    } else
      return null;
  }

  /**
   * Expands packed palette indexes starting at offset into ARGB values in tempIntBuffer, one per
   * pixel and width * height in all, using the active palette. Returns false only when the palette
   * is missing; an unsupported encode format is logged and asserted but still returns true.
   */
  private boolean decodeImage(byte[] data, int offset, int width, int height) {
    int pos = 0;
    int size = width * height;
    if (tempIntBuffer == null) {
      tempIntBuffer = new int[22000];
    }
    if (width * height > tempIntBuffer.length) {
      AppLifecycle
          .assertCondition(
              false,
              "DecodeImage_Algorithm: Module WxH > temp_int.length ("
                  + width
                  + " x "
                  + height
                  + " = "
                  + width
                  * height
                  + " > "
                  + tempIntBuffer.length
                  + ")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
    }
    if (this.palettes == null)
      return false;
    int[] palette = this.palettes[this.activePalette];
    if (palette == null)
      return false;
    if (this.encodeFormat == 25840) {
      // I64RLE: palette index in the low bits, run length in the high bits
      while (pos < size) {
        // Example with encodeShift 6: byte 0xC5 gives index 0xC5 & 63 = 5 and run 3, and the run--
        // >= 0 loop writes run + 1 = 4 pixels.
        int value = data[offset++] & 0xff;
        int color = palette[value & this.encodeMask];
        int run = value >> this.encodeShift;
        while (run-- >= 0)
          tempIntBuffer[pos++] = color;
      }
    } else if (this.encodeFormat == 10225) {
      // I127RLE
      while (pos < size) {
        int value = data[offset++] & 0xff;
        // A byte above 127 starts a run: 0x83 followed by 7 writes palette[7] three times. Any
        // other byte is a single index.
        if (value > 127) {
          int color = palette[data[offset++] & 0xFF];
          value -= 128;
          while (value-- > 0)
            tempIntBuffer[pos++] = color;
          continue;
        }
        tempIntBuffer[pos++] = palette[value];
      }
    } else if (this.encodeFormat == 22258) {
      // I256RLE
      offset--;
      // All three cursors start one early because the loop pre-increments before each access. A
      // negative count byte means count + 128 literal indexes follow (-126 gives 2); a
      // non-negative count means the next byte's color repeats count times, and at least once
      // because of the do-while.
      pos--;
      size--;
      while (pos < size) {
        offset++;
        int count = data[offset];
        if (count < 0) {
          count += 128;
          do {
            pos++;
            offset++;
            tempIntBuffer[pos] = palette[data[offset] & 0xff];
          } while (--count > 0);
          continue;
        }
        offset++;
        int color = palette[data[offset] & 0xFF];
        do {
          pos++;
          tempIntBuffer[pos] = color;
        } while (--count > 0);
      }
    } else if (this.encodeFormat == 5632) {
      // I16
      int count = size + ((size & 1) == 0 ? 0 : 2) >> 1;
      while (--count >= 0) {
        byte packed = data[offset++];
        tempIntBuffer[pos++] = palette[packed >> 4 & 0xf];
        tempIntBuffer[pos++] = palette[packed & 0xf];
      }
    } else if (this.encodeFormat == 1024) {
      // I4
      int count = size + ((size & 3) == 0 ? 0 : 4) >> 2;
      while (--count >= 0) {
        byte packed = data[offset++];
        tempIntBuffer[pos++] = palette[packed >> 6 & 3];
        tempIntBuffer[pos++] = palette[packed >> 4 & 3];
        tempIntBuffer[pos++] = palette[packed >> 2 & 3];
        tempIntBuffer[pos++] = palette[packed & 3];
      }
    } else if (this.encodeFormat == 512) {
      // I2
      int count = size + ((size & 7) == 0 ? 0 : 8) >> 3;
      while (--count >= 0) {
        byte packed = data[offset++];
        tempIntBuffer[pos++] = palette[packed >> 7 & 1];
        tempIntBuffer[pos++] = palette[packed >> 6 & 1];
        tempIntBuffer[pos++] = palette[packed >> 5 & 1];
        tempIntBuffer[pos++] = palette[packed >> 4 & 1];
        tempIntBuffer[pos++] = palette[packed >> 3 & 1];
        tempIntBuffer[pos++] = palette[packed >> 2 & 1];
        tempIntBuffer[pos++] = palette[packed >> 1 & 1];
        tempIntBuffer[pos++] = palette[packed & 1];
      }
    } else if (this.encodeFormat == 22018) {
      // I256
      while (--size >= 0) {
        tempIntBuffer[pos++] = palette[data[offset++] & 0xFF];
      }
    } else {
      switch (this.encodeFormat) {
        case -24476:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I64");
          break;
        case -24281:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I127RLE");
          break;
        case -24280:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I128");
          break;
        case -23978:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I256RLE");
          break;
        case -23198:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I256");
          break;
        case -22976:
          AppLifecycle.log("    -. ENCODE_FORMAT_A256_I64RLE");
          break;
        case 512:
          AppLifecycle.log("    -. ENCODE_FORMAT_I2");
          break;
        case 933:
          AppLifecycle.log("    -. ENCODE_FORMAT_A8_I32");
          break;
        case 1024:
          AppLifecycle.log("    -. ENCODE_FORMAT_I4");
          break;
        case 1443:
          AppLifecycle.log("    -. ENCODE_FORMAT_A32_I8");
          break;
        case 5632:
          AppLifecycle.log("    -. ENCODE_FORMAT_I16");
          break;
        case 10225:
          AppLifecycle.log("    -. ENCODE_FORMAT_I127RLE");
          break;
        case 22018:
          AppLifecycle.log("    -. ENCODE_FORMAT_I256");
          break;
        case 22258:
          AppLifecycle.log("    -. ENCODE_FORMAT_I256RLE");
          break;
        case 25840:
          AppLifecycle.log("    -. ENCODE_FORMAT_I64RLE");
          break;
        default:
          break;
      }
      AppLifecycle
          .assertCondition(
              false,
              "ERROR : sprite encoding for "
                  + Integer.toHexString(this.encodeFormat)
                  + " is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
    }
    return true;
  }

  /**
   * Attaches a bitmap font and derives the text metrics from it. The line height must be computed
   * before the line gap, which is a quarter of it: a cell size of 12 gives a gap of 3.
   */
  void initTextRenderer(String fontResource) {
    hasBitmapFont = true;
    bitmapFont = new BitmapFont(fontResource);
    this.computeSpaceWidth();
    this.computeLineHeight();
    this.computeLineGap();
    this.computeLetterSpacing();
    resetClipRange();
  }

  /**
   * Bitmap-font lines are drawn only between clipTop and clipBottom; the default range covers the
   * whole canvas height.
   */
  void resetClipRange() {
    clipTop = 0;
    clipBottom = AppLifecycle.getCanvasHeight();
  }

  void setFontStyle(int color) {
    if (bitmapFont != null) {
      bitmapFont.setAlpha(-1);
      bitmapFont.setFillColor(color);
    }
  }

  /**
   * Maps a character to the frame that draws it; with a bitmap font the character itself is
   * returned. Otherwise the bucket is ch % charIndexModulus: its first pair is checked, then
   * further (char, frame) pairs from index 2, and a character that is not found maps to frame 1.
   * With modulus 10, 'A' (65) falls in bucket 5.
   */
  int getCharIndex(int ch) {
    if (hasBitmapFont)
      return ch;
    int index;

    if (charIndexTable == null) {
      AppLifecycle.log("ERROR: _pMapCharInt is null!!! Did you set the Char Map?");
      return 0;
    }

    index = ch % charIndexModulus;

    if (charIndexTable[index][0] == ch) {
      return charIndexTable[index][1];
    } else {
      // Collision list of (char, frame) pairs after the first pair
      int k = 2;
      int length = charIndexTable[index].length;

      while (k < length && charIndexTable[index][k] != ch)
        k += 2;

      if (k >= length) {
        return 1;
      } else {
        return charIndexTable[index][k + 1];
      }
    }
  }

  final int getLineGap() {
    return lineGap;
  }

  /**
   * For sprite fonts, frame 0 holds the metrics in its element offsets: the gap is element 2's y
   * minus element 1's y.
   */
  public void computeLineGap() {
    if (hasBitmapFont)
      lineGap = charHeight >> 2;
    else
      lineGap = this.getFrameElementOffsetY(0, 2)
          - this.getFrameElementOffsetY(0, 1);
  }

  final int getSpaceWidth() {
    return spaceWidth;
  }

  /**
   * Bitmap fonts use a fixed space of 6 pixels, which is also pushed into the font; sprite fonts
   * take the x offset of element 0 in the space glyph's frame.
   */
  void computeSpaceWidth() {
    if (hasBitmapFont) {
      spaceWidth = 6;
      this.bitmapFont.spaceWidth = spaceWidth;
    } else {
      spaceWidth = this.getFrameElementOffsetX(this.getCharIndex(32), 0);
    }
  }

  final int getLetterSpacing() {
    return letterSpacing;
  }

  void computeLetterSpacing() {
    if (hasBitmapFont)
      letterSpacing = 1;
    else
      letterSpacing = 0;
  }

  final int getLineHeight() {
    return charHeight;
  }

  /**
   * For sprite fonts, the line height is element 1's y minus element 0's y in frame 0.
   */
  void computeLineHeight() {
    if (hasBitmapFont) {
      charHeight = bitmapFont.getCellSize();
    } else {
      charHeight = -getFrameElementOffsetY(0, 0)
          + getFrameElementOffsetY(0, 1);
    }
  }

  /**
   * Line heights plus the gaps between lines: 3 lines of height 10 with gap 2 give 30 + 4 = 34.
   */
  final int getTextBlockHeight(int lines) {
    return lines * this.getLineHeight() + (lines - 1) * this.getLineGap();
  }

  public final short[] wrapText(String text, int maxWidth, int elems) {
    return wrapTextWithOptions(text, maxWidth, elems, false);
  }

  // Result: [0] = line count, then (end index, width) pairs for each line
  public short[] wrapTextWithOptions(String text, int maxWidth, int elems,
      boolean breakAnywhere) {
    // The result is the shared static buffer, which the next call overwrites; 100 shorts hold up
    // to 49 lines.
    if (wrapBuffer == null) {
      wrapBuffer = new short[100];
    }
    int len = text.length();
    short lineWidth = 0;
    short out = 1;
    // The bitmap-font path may break at any character. When adding a character overflows the line,
    // the line ends before it, and pos-- makes the loop measure that character again at the start
    // of the next line.
    if (hasBitmapFont) {
      boolean bold = boldOn;
      for (int pos = 0; pos < len; pos++) {
        char ch = text.charAt(pos);
        if (ch == 10) {
          wrapBuffer[out++] = (short) pos;
          wrapBuffer[out++] = lineWidth;
          lineWidth = 0;
        } else if (ch == '\\') {
          // A backslash escape consumes the next character; '^' toggles bold.
          pos++;
          if (text.charAt(pos) == '^')
            bold = !bold;
        } else {
          lineWidth += this.getCharWidth(ch) + this.getLetterSpacing();
          if (lineWidth > maxWidth) {
            wrapBuffer[out++] = (short) pos;
            wrapBuffer[out++] = (short) (lineWidth - this.getCharWidth(ch) - this
                .getLetterSpacing());
            lineWidth = 0;
            pos--;
          }
        }
      }
      wrapBuffer[out++] = (short) len;
      wrapBuffer[out++] = lineWidth;
      // After n pairs, out is 1 + 2n, so out >> 1 gives the line count n.
      wrapBuffer[0] = (short) (out >> 1);
      return wrapBuffer;
    }
    // The sprite-font path breaks at spaces and separators. lastBreak remembers the latest break
    // position and wordWidth the width added since it, so an overflowing line ends at the break
    // and the partial word moves to the next line.
    short lastBreak = 0;
    boolean savedBold = boldOn;
    int breakFound = 0;
    short wordWidth = 0;
    boolean bold = boldOn;
    for (int pos = 0; pos < len; pos++) {
      char ch = text.charAt(pos);
      if (ch == ' '
          || (hasBitmapFont && ch == separatorChar)
          || (hasSecondarySeparator && ch == secondarySeparatorChar)) {
        if (ch == ' ') {
          lineWidth += this.getSpaceWidth();
        }
        lastBreak = (short) pos;
        savedBold = bold;
        breakFound = 1;
        wordWidth = 0;
        // A space that itself overflows ends the line there: trailing break characters are
        // subtracted from the width, lastBreak skips forward over the whole run, and pos resumes
        // after it.
        if (lineWidth > maxWidth && !breakAnywhere) {
          breakFound = 0;
          for (int back = lastBreak; back >= 0
              && (text.charAt(back) == ' '
                  || (hasBitmapFont && text.charAt(back) == separatorChar) || (hasSecondarySeparator && ch == secondarySeparatorChar)); back--) {
            if (text.charAt(back) == ' ') {
              lineWidth -= this.getSpaceWidth();
            }
          }
          for (; lastBreak < len
              && (text.charAt(lastBreak) == ' '
                  || (hasBitmapFont && text.charAt(lastBreak) == separatorChar) || (hasSecondarySeparator && ch == secondarySeparatorChar)); lastBreak++) {
          }
          lastBreak--;
          pos = lastBreak;
          bold = savedBold;
          wrapBuffer[out++] = (short) (lastBreak + 1);
          wrapBuffer[out++] = (short) (lineWidth - wordWidth);
          lineWidth = 0;
        }
      } else if (ch == '\\') {
        pos++;
        if (text.charAt(pos) == '^')
          bold = !bold;
      } else if (ch == 10) {
        wrapBuffer[out++] = (short) pos;
        wrapBuffer[out++] = lineWidth;
        lineWidth = 0;
        wordWidth = 0;
      } else {
        // Character 1 takes the next character as a parameter and draws nothing; 2 uses the next
        // character as a raw glyph index; other control characters are ignored.
        int glyph;
        if (ch >= ' ') {
          glyph = this.getCharIndex(ch);
        } else {
          if (ch == 1) {
            pos++;
            continue;
          } else if (ch != 2) {
            continue;
          }
          pos++;
          glyph = (text.charAt(pos));
        }
        int advance;
        if (hasBitmapFont) {
          advance = this.getCharWidth(text.charAt(pos)) + this.getLetterSpacing();
        } else {
          // Glyph indexes beyond the frame table fall back to frame 0 for measuring.
          if (glyph >= this.getFrameCount()) {
            glyph = 0;
          }
          advance = this.getCharWidth(glyph) + this.getLetterSpacing();
        }
        // Bold text is drawn twice one pixel apart, so each bold character adds one pixel.
        if (bold)
          advance++;
        wordWidth += advance;
        lineWidth += advance;
        if (lineWidth > maxWidth) {
          // With no earlier break and without breakAnywhere, a word too long for the line is left
          // on it.
          if (breakFound != 0 || breakAnywhere) {
            if (breakAnywhere) {
              lineWidth -= advance;
              lastBreak = (short) (pos - 1);
            }
            breakFound = 0;
            for (int back = lastBreak; back >= 0
                && (text.charAt(back) == ' '
                    || (hasBitmapFont && glyph == separatorChar) || (hasSecondarySeparator && glyph == secondarySeparatorChar)); back--) {
              if (text.charAt(back) == ' ') {
                lineWidth -= this.getSpaceWidth();
              }
            }
            if (breakAnywhere) {
              savedBold = bold;
              wordWidth = 0;
            }
            // The line ends after lastBreak, with the width before the current word; pos =
            // lastBreak makes the loop measure that word again on the next line.
            wrapBuffer[out++] = (short) (lastBreak + 1);
            wrapBuffer[out++] = (short) (lineWidth - wordWidth);
            lineWidth = 0;
            pos = lastBreak;
            bold = savedBold;
          }
        }
      }
    }
    // The last line always ends at the text length, even when it is empty.
    wrapBuffer[out++] = (short) len;
    wrapBuffer[out++] = lineWidth;
    wrapBuffer[0] = (short) (out / 2);
    return wrapBuffer;
  }

  public final void drawWrappedLines(Graphics g, String text, short[] lines,
      int x, int y, int firstLine, int lineCount, int anchor) {
    this.drawWrappedLinesAligned(g, text, lines, x, y, firstLine, lineCount, anchor, -1);
  }

  /**
   * Draws lines from firstLine onward out of a wrapText result, at most lineCount of them (-1 for
   * all), each through drawStringAligned restricted to its character range. Anchor bits follow
   * MIDP Graphics: 0x20 BOTTOM and 0x2 VCENTER move the block up, and 0x8 RIGHT and 0x1 HCENTER
   * shift each line by its own width.
   */
  public void drawWrappedLinesAligned(Graphics g, String text, short[] lines,
      int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
    short totalLines = lines[0];
    int lineHeight = this.getLineHeight();
    if (lineCount == -1) {
      lineCount = totalLines;
    }
    if (firstLine + lineCount > totalLines) {
      lineCount = totalLines - firstLine;
    }
    int lineStep = this.getLineGap() + lineHeight;
    if ((anchor & 0x20) != 0) {
      // Bottom anchoring lifts the block so its last line sits at y: 3 lines with a step of 12
      // start 24 above y.
      y = y - lineStep * (lineCount - 1);
    } else if ((anchor & 0x2) != 0) {
      y = y - (lineStep * (lineCount - 1) >> 1);
    }
    savedPalette = this.activePalette;
    int drawn = 0;
    if (charLimit >= 0) {
      clipCharLimit = firstLine > 0 ? lines[(firstLine - 1)
          * 2 + 1] : 0;
      clipCharLimit += charLimit;
    }
    for (int line = firstLine; line < totalLines && drawn <= lineCount - 1; line++, drawn++) {
      // Line n spans from the end of line n - 1 (slot 2n - 1) to its own end (slot 2n + 1).
      clipCharStart = line > 0 ? lines[(line - 1) * 2 + 1] : 0;
      clipCharEnd = lines[line * 2 + 1];
      // A line that begins at a newline skips it, since the previous line's recorded end points at
      // that newline.
      if (clipCharStart < text.length()
          && text.charAt(clipCharStart) == '\n')
        clipCharStart++;
      int lineX = x;
      int lineY = y + drawn * lineStep;
      if (hasBitmapFont) {
        if (lineY < clipTop)
          continue;
        if (lineY > clipBottom)
          break;
      }
      if ((anchor & 0x2b) != 0) {
        if ((anchor & 0x8) != 0) {
          // Slot 2(n + 1) holds the width of line n.
          lineX -= lines[(line + 1) * 2];
        } else if ((anchor & 0x1) != 0) {
          lineX -= lines[(line + 1) * 2] >> 1;
        }
        if ((anchor & 0x20) != 0) {
          lineY -= this.getLineHeight();
        } else if ((anchor & 0x2) != 0) {
          lineY -= this.getLineHeight() >> 1;
        }
      }
      // Each line is drawn with anchor 0 and no per-line palette restore, so palette changes made
      // by escapes carry into later lines until the restore after the loop.
      this.drawStringAligned(g, text, lineX, lineY, 0, false);
    }
    clipCharStart = -1;
    clipCharEnd = -1;
    clipCharLimit = -1;
    this.activePalette = savedPalette;
  }

  /**
   * Sets the static textWidth and textHeight for str, or for chars when str is null, honoring
   * clipCharStart and clipCharEnd but not clipCharLimit. The width is the widest line minus one
   * trailing letter spacing: glyph widths 5 and 6 with spacing 1 give 13 - 1 = 12.
   */
  void measureText(String str, char[] chars) {
    if (str == null && chars == null) {
      return;
    }
    textWidth = 0;
    textHeight = this.getLineHeight();
    int lineWidth = 0;
    int spacingTotal = 0;
    int useString = (str != null) ? 1 : 0;
    int start = (clipCharStart >= 0) ? clipCharStart : 0;
    int end;
    if (useString != 0) {
      end = (clipCharEnd >= 0) ? clipCharEnd : str.length();
    } else {
      end = (clipCharEnd >= 0) ? clipCharEnd : chars.length;
    }
    boolean bold = boldOn;
    for (int pos = start; pos < end; pos++) {
      char c = (useString != 0 ? str.charAt(pos) : chars[pos]);
      if (c == '\\') {
        pos++;
        if ((useString != 0 ? str.charAt(pos) : chars[pos]) == '^')
          bold = !bold;
      } else {
        int glyph;
        if (c > ' ') {
          glyph = this.getCharIndex(c);
        } else {
          if (c == ' ' || (hasBitmapFont && c == separatorChar)) {
            if (c == ' ') {
              lineWidth += this.getSpaceWidth();
            }
            continue;
          } else if (c == ' ') {
            lineWidth += this.getSpaceWidth();
            continue;
          } else if (c == '\n') {
            if (lineWidth > textWidth)
              textWidth = lineWidth;
            lineWidth = 0;
            // Each newline adds one line gap and one line height.
            textHeight += this.getLineGap() + this.getLineHeight();
            continue;
          } else if (c == (char) 1) {
            pos++;
            continue;
          } else if (c != (char) 2) {
            continue;
          }
          pos++;
          glyph = (useString != 0 ? str.charAt(pos) : chars[pos]);
        }
        if (hasBitmapFont) {
          lineWidth += this.getCharWidth(useString != 0 ? str.charAt(pos)
              : chars[pos])
              + this.getLetterSpacing();
        } else {
          lineWidth += this.getCharWidth(glyph) + this.getLetterSpacing();
        }
        spacingTotal += Math.abs(extraSpacing);
        if (bold)
          lineWidth++;
      }
    }
    if (lineWidth > textWidth)
      textWidth = lineWidth;
    if (textWidth > 0) {
      textWidth -= this.getLetterSpacing();
    }
  }

  public void drawString(Graphics graphics, String text, int x, int y,
      int anchor) {
    this.drawStringAligned(graphics, text, x, y, anchor, true);
  }

  public void drawStringAligned(Graphics graphics, String text, int x, int y,
      int anchor, boolean restorePalette) {
    this.drawStringInternal(graphics, text, null, x, y, anchor, restorePalette, true);
  }

  /**
   * Draws str, or chars when str is null, handling escapes. A backslash followed by '_' toggles
   * underline, by '^' toggles bold, and by any other character selects palette c - '0'. Character
   * 1 followed by c selects palette c, or restores the saved palette when c is 0xFF; character 2
   * followed by c draws glyph c. Underline and bold persist in the instance after the call.
   */
  void drawStringInternal(Graphics g, String str, char[] chars, int x, int y,
      int anchor, boolean restorePalette, boolean measure) {
    AppLifecycle.profileBegin("DrawString");
    if (str == null && chars == null) {
      AppLifecycle.profileEnd();
      return;
    }
    int drawY = y + this.textOffsetY;
    int useString = (str != null) ? 1 : 0;
    // The text is measured whenever measure is true, or when an anchor needs its size; alignment
    // then subtracts the full or half width and height.
    if (measure) {
      this.measureText(str, chars);
    }
    if ((anchor & 0x2b) != 0) {
      if (!measure) {
        this.measureText(str, chars);
      }
      if ((anchor & 0x8) != 0) {
        x -= textWidth;
      } else if ((anchor & 0x1) != 0) {
        x -= textWidth >> 1;
      }
      if ((anchor & 0x20) != 0) {
        drawY -= textHeight;
      } else if ((anchor & 0x2) != 0) {
        drawY -= textHeight >> 1;
      }
    }
    int penX = x;
    int penY = drawY;
    if (restorePalette) {
      savedPalette = this.activePalette;
    }
    int start = (clipCharStart >= 0) ? clipCharStart : 0;
    int end;
    if (useString != 0) {
      end = (clipCharEnd >= 0) ? clipCharEnd : str.length();
    } else {
      end = (clipCharEnd >= 0) ? clipCharEnd : chars.length;
    }
    // clipCharLimit can end drawing inside the current line's range.
    if (clipCharLimit >= 0 && end > clipCharLimit) {
      end = clipCharLimit;
    }
    for (int pos = start; pos < end; pos++) {
      char c = (useString != 0 ? str.charAt(pos) : chars[pos]);
      if (c == '\\') {
        pos++;
        c = (useString != 0 ? str.charAt(pos) : chars[pos]);
        if (c == '_')
          this.underlineOn = !this.underlineOn;
        else if (c == '^')
          this.boldOn = !this.boldOn;
        else
          this.selectPalette((c & 0xff) - 48);
      } else {
        int glyph;
        if (c > ' ') {
          glyph = this.getCharIndex(c);
        } else {
          if (hasBitmapFont && c == separatorChar)
            continue;
          if (c == ' ') {
            if (this.underlineOn) {
              if (hasBitmapFont) {
                // The underscore is centered in the space: a space of 6 and an underscore of 4
                // give an offset of 1.
                int underlineX = penX
                    + ((this.getSpaceWidth() - this.getCharWidth(95)) >> 1);
                this.bitmapFont.drawChar(g, '_', underlineX, penY);
              } else {
                int underlineGlyph = this.getCharIndex(95);
                this.paintFrame(g, underlineGlyph,
                    penX + ((this.getSpaceWidth() - this.getCharWidth(underlineGlyph)) >> 1),
                    penY, 0);
              }
            }
            penX += this.getSpaceWidth();
            continue;
          } else if (c == '\n') {
            penX = x;
            penY += this.getLineGap() + this.getLineHeight();
            continue;
          } else if (c == (char) 1) {
            pos++;
            c = (useString != 0 ? str.charAt(pos) : chars[pos]);
            if (c < this.paletteCount)
              this.selectPalette(c);
            if (c == '\u00ff')
              this.activePalette = savedPalette;
            continue;
          } else if (c != (char) 2) {
            continue;
          }
          pos++;
          glyph = (useString != 0 ? str.charAt(pos) : chars[pos]);
        }
        if (hasBitmapFont) {
          this.bitmapFont.drawChar(g, (useString != 0 ? str.charAt(pos)
              : chars[pos]), penX, penY);
        } else {
          this.paintFrame(g, glyph, penX, penY, 0);
        }
        if (this.underlineOn) {
          if (hasBitmapFont) {
            int underlineX = penX + ((this.getCharWidth(useString != 0 ? str.charAt(pos)
                : chars[pos]) - this.getCharWidth(95)) >> 1);
            this.bitmapFont.drawChar(g, '_', underlineX, penY);
          } else {
            int underlineGlyph = this.getCharIndex(95);
            this.paintFrame(g, underlineGlyph,
                penX + ((this.getCharWidth(glyph) - this.getCharWidth(underlineGlyph)) >> 1),
                penY, 0);
          }
        }
        // Bold redraws the glyph one pixel to the right, and the pen keeps that extra pixel.
        if (boldOn) {
          penX++;
          if (hasBitmapFont) {
            bitmapFont.drawChar(g, (useString != 0 ? str.charAt(pos)
                : chars[pos]), penX, penY);
          } else {
            paintFrame(g, glyph, penX, penY, 0);
          }
        }
        if (hasBitmapFont) {
          penX += this.getCharWidth(useString != 0 ? str.charAt(pos)
              : chars[pos])
              + this.getLetterSpacing();
        } else {
          penX += this.getCharWidth(glyph) + this.getLetterSpacing();
        }
      }
    }

    // Palette changes made by escapes are undone here unless the caller restores the palette
    // itself.
    if (restorePalette)
      this.activePalette = savedPalette;
    AppLifecycle.profileEnd();
  }

  /**
   * Bitmap fonts are measured by the font; sprite fonts use the x offset of element 0 in the
   * glyph's frame as its advance.
   */
  private final int getCharWidth(int ch) {
    if (hasBitmapFont)
      return this.bitmapFont.charWidth((char) ch);
    else
      return this.getFrameElementOffsetX(ch, 0);
  }

  /**
   * Out-of-range indexes are ignored. With a bitmap font and alternate colors, the pair starting
   * at 2 * index gives the fill and outline colors.
   */
  public void selectPalette(int index) {
    if (index >= paletteCount || index < 0) {
      return;
    }
    activePalette = index;
    if (hasBitmapFont && bitmapFont != null && altPalette != null
        && index * 2 + 1 < altPalette.length) {
      this.bitmapFont.setAlpha(activePalette);
      this.bitmapFont.setFillColor(altPalette[index * 2]);
      this.bitmapFont.setOutlineColor(altPalette[index * 2 + 1]);
    }
  }

  /**
   * Only used with bitmap fonts: colors holds (fill, outline) pairs, so 6 values make 3 palettes.
   */
  void setPaletteData(int[] colors) {
    if (hasBitmapFont) {
      this.altPalette = colors;
      paletteCount = altPalette.length >> 1;
    }
  }

  int getActivePalette() {
    return this.activePalette;
  }

  /**
   * Copies the red channel of palette source into the alpha of palette target, entry by entry;
   * magenta key entries and fully transparent entries are left as they are. Example: a source
   * entry of 0xFF800000 gives the target entry alpha 0x80. The source palette needs at least as
   * many entries as the target.
   */
  void modifyPaletteAlpha(int target, int source) {
    if (target < 0) {
      AppLifecycle.assertCondition(false,
          "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
    }
    if (target >= paletteCount) {
      AppLifecycle.assertCondition(
          false,
          "ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: "
              + target);
    }
    if (source < 0) {
      AppLifecycle.assertCondition(false,
          "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
    }
    if (source >= paletteCount) {
      AppLifecycle
          .assertCondition(
              false,
              "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: "
                  + source);
    }
    hasAlphaColors = true;
    hasSemiTransparency = true;
    // The red channel of the source palette becomes the alpha of the target palette
    for (int entry = 0; entry < this.palettes[target].length; entry++) {
      if ((this.palettes[target][entry] & 0x00ffffff) == 0xff00ff) {
      } else if (this.palettes[target][entry] >> 24 == 0) {
      } else {
        this.palettes[target][entry] &= 0x00ffffff;
        this.palettes[target][entry] |= (this.palettes[source][entry] & 0xff0000) << 8;
      }
    }
  }

  /**
   * Reports and refuses a null image; any other image may be drawn.
   */
  private boolean checkOperation(Object image, int x, int y, int width, int height,
      int midpTransform, int offsetX, int offsetY) {
    if (image == null) {
      AppLifecycle.log("ERROR\t\t: CheckOperation img is null");
      return false;
    }
    return true;
  }

  /**
   * Fills count shorts from data, one signed byte each when signedBytes is set and otherwise
   * 16-bit little-endian values; returns the offset after the last byte read.
   */
  private int readShorts(byte data[], int offset, short out[], int outOffset, int count,
      boolean signedBytes, boolean reserved) {
    for (int i = 0; i < count; i++) {
      out[i + outOffset] = signedBytes ? (short) data[offset++]
          : (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    }
    return offset;
  }

  static final int[] transformPixels(int[] src, int width, int height, int transform) {
    return transformPixelsInto(src, width, height, transform, null);
  }

  /**
   * Returns src unchanged for transform 0. Otherwise it writes into output, which must hold width
   * * height values, or into a shared scratch buffer different from src, and returns that array.
   */
  static final int[] transformPixelsInto(int[] src, int width, int height, int transform,
      int[] output) {
    if ((transform & 0x7) == 0)
      return src;
    int[] dest;
    if (output != null) {
      if (output.length < width * height) {
        AppLifecycle
            .assertCondition(false,
                "TransformRGB ERROR: The output_image buffer specified is not big enough");
      }
      dest = output;
    } else {
      dest = getTransformBuffer(src, width, height);
    }
    int destIndex = 0;
    int srcIndex = 0;
    switch (transform & 0x7) {
      // Horizontal mirror: each row is written in reverse into the same row position.
      case 1: {
        int to = width * height;
        int from = width * (height - 1);
        int rows = height;
        while (--rows >= 0) {
          int cols = width;
          while (--cols >= 0) {
            to--;
            dest[to] = src[from++];
          }
          from -= width << 1;
        }
        break;
      }
      // Vertical flip: whole rows are copied in reverse order.
      case 2: {
        int to = (height - 1) * width;
        int rows = height;
        while (--rows >= 0) {
          System.arraycopy(src, srcIndex, dest, to, width);
          to -= width;
          srcIndex += width;
        }
        break;
      }
      // Both flips: the pixel order is fully reversed.
      case 3: {
        int from = width * height - 1;
        while (from >= 0) {
          dest[destIndex++] = src[from--];
        }
        break;
      }
      // The rotating cases 4 to 7 step through the source by height per pixel and fill the
      // destination from its end backwards.
      case 4: {
        int to = width * height;
        int row = height;
        while (--row >= 0) {
          int from = row;
          int cols = width;
          while (--cols >= 0) {
            to--;
            dest[to] = src[from];
            from += height;
          }
        }
        break;
      }
      case 5: {
        int to = width * height;
        int row = height;
        while (--row >= 0) {
          int from = height - 1 - row;
          int cols = width;
          while (--cols >= 0) {
            to--;
            dest[to] = src[from];
            from += height;
          }
        }
        break;
      }
      case 6: {
        int to = width * height;
        int start = to - 1;
        int rows = height;
        while (--rows >= 0) {
          int from = start--;
          int cols = width;
          while (--cols >= 0) {
            to--;
            dest[to] = src[from];
            from -= height;
          }
        }
        break;
      }
      case 7: {
        int to = width * height;
        int start = to - height;
        int rows = height;
        while (--rows >= 0) {
          int from = start++;
          int cols = width;
          while (--cols >= 0) {
            to--;
            dest[to] = src[from];
            from -= height;
          }
        }
        break;
      }
      default:
        break;
    }
    return dest;
  }

  static final int[] getTransformBuffer(int[] src, int width, int height) {
    return getPixelBuffer(src);
  }

  /**
   * Raises an assertion for each of these flags, none of which the table readers handle.
   */
  private static final void checkSpriteFlags(int flags) {
    if ((flags & 0x0000002) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
    if ((flags & 0x0000010) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleWHShort is FALSE!");
    if ((flags & 0x0000040) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
    if ((flags & 0x0002000) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
    if ((flags & 0x0004000) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
    if ((flags & 0x0000008) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
    if ((flags & 0x0200000) != 0)
      AppLifecycle
          .assertCondition(false,
              "Sprite Flag Error: sprite has BS_AF_INDEX_SHORT flag set but this is not enabled, please set sprite_forceShortIndexForAFrames or sprite_allowShortIndexForAFrames to TRUE");
  }
}
