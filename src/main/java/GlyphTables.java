/**
 * Holds constant rows of shorts for five item tables, five plug-in tables and one sign table,
 * gathered in allTables so that a row's first value finds its own table again. signEntries holds
 * byte pairs that each name a table slot and a row position, and pluginCounts repeats the row
 * count of each plug-in table. Nothing here is computed, so an edit to one table must keep its
 * slot, position and count values in step with allTables, signEntries and pluginCounts.
 */
public class GlyphTables {

  /**
   * Row i is {10, i, 40 + i, 12 + i}, where 10 is this table's slot in allTables; row 3, for
   * example, is {10, 3, 43, 15}.
   */
  public static final short[][] signTable = {
    { 10, 0, 40, 12 },
    { 10, 1, 41, 13 },
    { 10, 2, 42, 14 },
    { 10, 3, 43, 15 },
    { 10, 4, 44, 16 },
    { 10, 5, 45, 17 },
    { 10, 6, 46, 18 },
    { 10, 7, 47, 19 },
    { 10, 8, 48, 20 },
  };

  /**
   * In every item or plug-in table a row's first value is the table's slot in allTables and its
   * second is the row's own position; row lengths differ between tables and sometimes within one.
   */
  public static final short[][] itemTable0 = {
    {  0, 0, -1, 144, 169, 2, 0, 20, 8, 8, 8, 8 },
    {  0, 1, -1, 145, 170, 2, 1, 30, 16, 16, 16, 16 },
    {  0, 2, -1, 146, 171, 2, 2, 50, 32, 32, 32, 32 },
    {  0, 3, -1, 147, 172, 2, 4, 70, 48, 48, 48, 48 },
    {  0, 4, 2, 148, 173, 3, 264, 100, 96, 96, 96, 96 },
  };
  /**
   * Across the five item tables the fourth values run from 124 to 148 with no gaps (itemTable2,
   * itemTable3, this table, itemTable4, then itemTable0), and each fifth value is the fourth plus
   * 25, as 134 and 159 in this first row.
   */
  public static final short[][] itemTable1 = {
    {  1, 0, -1, 134, 159, 2, 0, 50, 20, 0, 0, 0, 0 },
    {  1, 1, -1, 135, 160, 2, 1, 100, 50, 16, 16, 16, 16 },
    {  1, 2, -1, 136, 161, 3, 2, 150, 80, 32, 32, 32, 32 },
    {  1, 3, -1, 137, 162, 4, 4, 200, 100, 52, 52, 52, 52 },
    {  1, 4, 8, 138, 163, 5, 264, 300, 150, 104, 104, 104, 104 },
  };
  public static final short[][] itemTable2 = {
    {  2, 0, -1, 124, 149, 2, 0, 20, 0, 0, 0, 0, 0 },
    {  2, 1, -1, 125, 150, 2, 1, 30, 0, 20, 20, 20, 20 },
    {  2, 2, -1, 126, 151, 3, 2, 50, 3, 40, 40, 40, 40 },
    {  2, 3, -1, 127, 152, 4, 4, 70, 5, 60, 60, 60, 60 },
    {  2, 4, 6, 128, 153, 5, 264, 150, 7, 120, 120, 120, 120 },
  };
  public static final short[][] itemTable3 = {
    {  3, 0, -1, 129, 154, 2, 0, 6, 5, 2, 0, 0, 0, 0 },
    {  3, 1, -1, 130, 155, 2, 1, 12, 5, 3, 12, 12, 12, 12 },
    {  3, 2, -1, 131, 156, 3, 2, 18, 10, 4, 32, 32, 32, 32 },
    {  3, 3, -1, 132, 157, 4, 4, 36, 15, 5, 48, 48, 48, 48 },
    {  3, 4, 4, 133, 158, 5, 264, 60, 10, 10, 96, 96, 96, 96 },
  };
  public static final short[][] itemTable4 = {
    {  4, 0, -1, 139, 164, 2, 0, 5, 5, 0, 0, 0, 0 },
    {  4, 1, -1, 140, 165, 2, 1, 10, 10, 12, 12, 12, 12 },
    {  4, 2, -1, 141, 166, 3, 2, 15, 15, 24, 24, 24, 24 },
    {  4, 3, -1, 142, 167, 4, 4, 20, 20, 40, 40, 40, 40 },
    {  4, 4, 10, 143, 168, 5, 264, 30, 30, 80, 80, 80, 80 },
  };
  /**
   * Across the plug-in tables the fourth values run from 174 to 201 with no gaps, starting with
   * pluginTable2, and each fifth value is the fourth plus 28, as 197 and 225 here.
   */
  public static final short[][] pluginTable0 = {
    {  5, 0, -1, 197, 225, 16, 2, 60, 20, 20, 20, 100, 1, 0, 0, 0 },
    {  5, 1, -1, 198, 226, 32, 2, 20, 60, 20, 20, 100, 0, 1, 0, 0 },
    {  5, 2, -1, 199, 227, 64, 2, 20, 20, 60, 20, 100, 0, 0, 1, 0 },
    {  5, 3, -1, 200, 228, 128, 2, 20, 20, 20, 60, 100, 0, 0, 0, 1 },
    {  5, 4, 3, 201, 229, 264, 3, 100, 100, 100, 100, 100, 1, 1, 1, 1 },
  };
  /**
   * Rows 5 and 6 are shorter than rows 0 to 4, so code reading this table cannot assume one row
   * length.
   */
  public static final short[][] pluginTable1 = {
    {  6, 0, -1, 186, 214, 16, 2, 50, 10, 10, 10, 13, 20, 0, 0, 0 },
    {  6, 1, -1, 187, 215, 32, 2, 10, 50, 10, 10, 13, 0, 20, 0, 0 },
    {  6, 2, -1, 188, 216, 64, 2, 10, 10, 50, 10, 13, 0, 0, 20, 0 },
    {  6, 3, -1, 189, 217, 128, 2, 10, 10, 10, 50, 13, 0, 0, 0, 20 },
    {  6, 4, -1, 190, 218, 8, 3, 75, 75, 75, 75, 13, 20, 20, 20, 20 },
    {  6, 5, 9, 191, 219, 256, 4, 100, 100, 100, 100, 11, 20 },
    {  6, 6, -1, 192, 220, 0, 1, 30, 25, 10, 40, 4, -1, 100 },
  };
  public static final short[][] pluginTable2 = {
    {  7, 0, -1, 174, 202, 0, 1, 5, 20, 10, 5, 6, 20 },
    {  7, 1, -1, 175, 203, 0, 1, 15, 35, 10, 15, 16, 2 },
    {  7, 2, -1, 176, 204, 0, 2, 30, 20, 10, 15, 17, 1 },
    {  7, 3, -1, 177, 205, 0, 2, 45, 50, 40, 10, 2, 2 },
    {  7, 4, -1, 178, 206, 4, 4, 50, 40, 40, 50, 14, 100 },
    {  7, 5, -1, 179, 207, 8, 4, 50, 40, 40, 50, 20, 100 },
    {  7, 6, 7, 180, 208, 264, 5, 50, 40, 40, 50, 2, 5, 16, 10 },
  };
  public static final short[][] pluginTable3 = {
    {  8, 0, -1, 181, 209, 0, 1, 20, 20, 5, 20, 3, 50 },
    {  8, 1, -1, 182, 210, 0, 1, 15, 20, 20, 20, 0, 50 },
    {  8, 2, -1, 183, 211, 0, 2, 10, 20, 25, 45, 10, 5 },
    {  8, 3, -1, 184, 212, 8, 3, 50, 50, 50, 50, 21, 100 },
    {  8, 4, 5, 185, 213, 264, 5, 150, 150, 150, 150, 10, 15, 21, 100 },
  };
  /**
   * In every item and plug-in table exactly one row has a third value other than -1, and over the
   * ten tables those values are 2 to 11 with none repeated.
   */
  public static final short[][] pluginTable4 = {
    {  9, 0, -1, 193, 221, 0, 1, 20, 20, 20, 20, 18, 10 },
    {  9, 1, -1, 194, 222, 0, 1, 40, 40, 40, 40, 19, 10, 0, 0, 0, 0 },
    {  9, 2, -1, 195, 223, 0, 2, 20, 20, 70, 40, 22, 2 },
    {  9, 3, 11, 196, 224, 258, 4, 60, 60, 60, 60, 7 },
  };

  /**
   * The number of plug-ins in each of pluginTable0 to pluginTable4, in the same order.
   */
  public static final byte[] pluginCounts = new byte[] { 5, 7, 7, 5, 4 };
  // indexed by the first value in the rows of each table
  public static final short[][][] allTables = new short[][][] {
    itemTable0,
    itemTable1,
    itemTable2,
    itemTable3,
    itemTable4,
    pluginTable0,
    pluginTable1,
    pluginTable2,
    pluginTable3,
    pluginTable4,
    signTable,
  };

  /**
   * Each pair is {slot in allTables, row position}: the nine pairs with slot 10 name every
   * signTable row, and the other ten name, one per table, the item or plug-in row whose third
   * value is not -1, such as {6, 5} for row 5 of pluginTable1.
   */
  public static final byte[][] signEntries = new byte[][] {
    { 0x00, 0x04, },
    { 0x03, 0x04, },
    { 0x02, 0x04, },
    { 0x01, 0x04, },
    { 0x04, 0x04, },
    { 0x0a, 0x00, },
    { 0x0a, 0x01, },
    { 0x0a, 0x02, },
    { 0x0a, 0x03, },
    { 0x0a, 0x04, },
    { 0x0a, 0x05, },
    { 0x0a, 0x06, },
    { 0x0a, 0x07, },
    { 0x0a, 0x08, },
    { 0x05, 0x04, },
    { 0x06, 0x05, },
    { 0x07, 0x06, },
    { 0x08, 0x04, },
    { 0x09, 0x03, },
  };

  /**
   * The four modes take the distinct values 0 to 3 in declaration order.
   */
  public static byte MODE_NORMAL = 0;
  public static byte MODE_BOLD = 1;
  public static byte MODE_ITALIC = 2;
  public static byte MODE_UNDERLINE = 3;
}
