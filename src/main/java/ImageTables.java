/**
 * Constant colour, index, size, resource-path and coordinate tables, held as interface fields and
 * so implicitly public, static and final; only the array references are fixed, so their elements
 * stay writable.
 */
interface ImageTables {

final int[] paletteColors = {
    0xffffff, 0x00, 0xff0000, 0x00, 0x18a31c, 0xffffff};

/**
 * Each entry has a full 0xff alpha byte over equal grey channels, brightening from 0x10 to 0xff.
 */
final int[] colorRamp = {
    0xff101010, 0xff303030, 0xff606060, 0xff808080, 0xffc0c0c0, 0xfff0f0f0, 0xffffffff};

final int[] indexIds = {
    0, 1, 2, 3, 4};

final int[] orderIds = {
    1, 3, 4, 2, 5};

final int[] sizes = {20, 8, 18, 6};

final int[] timings = {91647, 332953};

final int[] flagsA = {
    0, 4, 3, 3, 1, 1, 1, 1};

final int[] flagsB = {
    0, 8, 2, 0, 0, 0, 0, 2};

final int[] thresholds = {
    32, 60, 80, 105, 240};

final int[] zeroIndexes = {0};

final int[] grayPalette = {
    0, 0x888888, 0xffffff};

final int[] pairIds = {1, 2};

final int[] fillColors = {
    0xfe0100, 0xfe0100, 0x910900};

final byte[] byteMarkers = {-1, -1, -1};

final short[] shortSetA = {
    0, 1, 3, 4, 16, 5};

final short[] shortSetB = {
    1, 3, 4, 9};

/**
 * Holds the same two array objects, not copies, so a write through either name shows in both.
 */
final short[][] shortSetPairs = {
    shortSetA, shortSetB};

final int[] valuesB = {1, 1, 2, 2, 0, 0};

final String[] resourcePathsA = { "/4", "/5", "/4", "/5", "/4", "/5" };

final String[] resourcePathsB = { "/7", "/7", "/8", "/8", "/6", "/6" };

final int[] intValuesC = {4, 4, 5, 5, 3, 3};

final int[] zeroValues = {0, 0, 0, 0, 0, 0};

final String[] resourcePathsC = { "/11", "/11", "/13", "/13", "/12", "/12" };

final int[][] coordinatePairs = {
    {0, 0}, {0, 1}, {2, 0}, {2, 1}, {1, 0}, {1, 1} };

/**
 * Lists each of 0 to 5 exactly once, six entries like the tables above.
 */
final byte[] byteOrder = {
    0, 3, 1, 4, 2, 5};

}
