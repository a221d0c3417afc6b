/**
 * Constant step and frame tables held as interface fields, which are implicitly public, static and
 * final. Step tables are arrays of five-short rows, gathered in order into stepTables. Frame
 * tables come in groups of three, and each group is gathered into a three-entry set array.
 */
interface LevelData {

/**
 * Has fourteen entries, the same count as stepTables.
 */
final short[] stepCodes = {
        0, 1, 2, 88, 60, 5, 3, 4, 54, 50, 63, 101, 102, 6 };

/**
 * Every step row holds five shorts. In several rows the fifth value equals the first value of
 * another row in the same table: here 60 points to 61, and 50 points to 59.
 */
final short[][] introSteps = {
    {0, -9, 0, 0, -1},      {1, 2, 0, 8, -1},       {2, 3, -2, 1, 0},       {60, 12, -2, 0, 61}, 
    {61, 13, 0, 0, -1},     {20, -10, -2, 0, -1},   {21, 9, -2, 0, 0},      {50, 10, -2, 0, 59}, 
    {59, -8, -2, 0, 0},     {90, -7, 0, 0, -1} };

/**
 * Row 50 leads to 54, 54 to 59, and 59 to 0; each target is the first value of another row in this
 * table.
 */
final short[][] menuSteps = {
    {0, 4, 0, 0, -1},       {10, 5, 0, 4, -1},      {20, 6, -2, 0, 1},      {1, 4, 1000, 0, 0}, 
    {50, 8, -2, 0, 54},     {54, -8, -1, 0, 59},    {51, 11, -2, 0, 55},    {55, -8, -1, 0, 59},
    {52, 8, -2, 0, 56},     {53, 11, -2, 0, 56},    {56, -8, -1, 0, 59},    {59, -8, -1, 0, 0}, 
    {60, 14, -2, 10, 90},   {90, -7, 0, 0, -1} };

final short[][] loadSteps = {
    {0, 1, 0, 0, -1},       {1, 1, 1500, 0, 0},     {10, 2, 0, 2, -1},      {11, 3, -2, 0, 1}, 
    {50, 4, -2, 0, 51},     {51, 5, -1, 0, 59},     {59, 6, -1, 0, 0},      {60, 7, -2, 10, 90}, 
    {90, -7, 0, 0, -1} };

final short[][] gameOverSteps = {
    {0, -9, 0, 0, -1},      {20, -9, 0, 0, -1},     {21, -9, -2, 0, 0},     {22, -9, -2, 0, 0},
    {50, -9, 1, 0, 0},      {60, 0, 0, 0, -1} };

final short[][] stateFramesA = {
    {22},
    {22} };

final short[][] stateFramesB = {
    {21, 21},
    {21, 21} };

final short[][] stateFramesC = {
    {21, 21},
    {21, 21} };

/**
 * Each of these three frame tables has two rows, and within each table both rows are identical.
 */
final short[][][] stateFrameSets = {
    stateFramesA, stateFramesB, stateFramesC };

final short[][] mainSteps = {
    {0, 1, 0, 0, -1},       {1, 1, 500, 0, 0},      {10, 2, 1000, 5, 1},    {20, -3, 1, 0, -1},
    {21, 3, -2, 0, 10},     {22, 4, -2, 0, 10},     {50, 5, -2, 0, 51},     {51, 6, -1, 0, 59},
    {59, 7, -2, 0, 10},     {60, 8, -2, 0, 90},     {90, 8, 0, 0, -1} };

final short[][] bonusFramesA = {
    {22},
    {22} };

final short[][] bonusFramesB = {
    {21, 21, 22},
    {21, 21, 22} };

final short[][] bonusFramesC = {
    {21, 21},
    {21, 21} };

final short[][][] bonusFrameSets = {
    bonusFramesA, bonusFramesB, bonusFramesC };

final short[][] levelSteps = {
    {0, 1, 0, 0, -1},       {1, 1, 500, 0, 0},      {10, 2, 1000, 5, 1},    {20, -3, 1, 0, -1}, 
    {21, 3, -2, 0, 0},      {22, 4, -2, 0, 0},      {23, 5, -2, 0, 0},      {24, 6, -2, 0, 0},
    {50, 7, -2, 0, 51},     {51, 8, -1, 0, 59},     {59, 9, -2, 0, 0},      {60, 10, -2, 0, 61},
    {61, 11, -2, 0, 90},    {90, 11, 0, 0, -1} };

final short[][] pickupFramesA = {
    {21, 22}, 
    {21, 22} };

/**
 * Unlike the state and bonus frames, the two rows here differ: the second uses 23 and 24 where the
 * first uses 21 and 22.
 */
final short[][] pickupFramesB = {
    {21, 22, 21, 22}, 
    {23, 24, 23, 24} };

final short[][] pickupFramesC = {
    {21, 22},
    {23, 24} };

final short[][][] pickupFrameSets = {
    pickupFramesA, pickupFramesB, pickupFramesC };

final short[][] pauseSteps = {
    {0, 0, 0, 0, -1},       {1, 0, 800, 0, 0},      {2, 0, 0, 0, -1},       {10, 1, 800, 10, 1},
    {20, 2, -2, 2, 1},      {50, 3, -2, 0, 51},     {51, 4, -1, 0, 59},     {59, 5, -2, 0, 1},
    {60, 6, 10, 0, 90},     {90, -7, 0, 0, -1} };

final int[] indexSetA = {4, 5, 6, 7, 8};

final int[] indexSetB = {94, 95};

final int[] indexSetC = {6, 7};

final int[] indexSetD = {8, 11};

final int[] orderTable = {
    1, 3, 2, 5, 6, 4};

/**
 * -2 appears both as the last value of the row starting 80 and as the first value of the next row.
 */
final short[][] exitSteps = {
    {0, -7, 0, 0, -1},      {80, -9, -2, 0, -2},    {-2, -7, -2, 0, -1} };

final int[] indexPairA = {0, 1};

final int[] indexPairB = {2, 3};

final short[][] endSteps = {
    {0, -7, 0, 0, -1},      {80, -7, 0, 0, -1},     {90, -7, 0, 0, -1} };

final short[][] resetSteps = {
    {0, -9, 0, 0, -1},      {1, -9, 0, 0, -1} };

/**
 * Each second-row value is one more than the value above it.
 */
final int[][] lookupGrid = {
    {6, 0, 3, 9},
    {7, 1, 4, 10} };

final short[][] quitSteps = {
    {0, -9, 0, 0, -1},      {90, -7, 0, 0, -1} };

/**
 * Fourteen references, in which resetSteps appears three times and quitSteps twice as the same
 * shared arrays.
 */
final short[][][] stepTables = {
    introSteps, menuSteps, loadSteps, exitSteps, endSteps, gameOverSteps, mainSteps, levelSteps,
    resetSteps, resetSteps, resetSteps, quitSteps, quitSteps, pauseSteps };

}
