/**
 * Tables of the sprite loaders, menus and HUD: the sprite lists and resource paths the
 * loaders read, the menu rows, HUD frames and colours, text ids of suits, difficulties and stat
 * labels, and the map flags kept in the save record. Rows indexed by category have 13 entries
 * (categoryIndex 0 to 12). Like GameDataTables, final fixes only the array references.
 */
interface ItemConfig {

	// sprite lists: entry ids of the open pack, which are also slot offsets within their group

	/** Pack "/3", group 0; 8 loads only in categories 7 and 12, 28 and 31 only in category 1. */
	static final int[] commonSpriteIds = {1, 2, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 28, 29, 30, 31};
	/** Pack "/3", group 0; the first entry loads in every category. */
	static final int[] effectSpriteIds = {3};
	/** Pack "/3", group 0; not loaded in category 1. */
	static final int[] extraSpriteIds = {24};
	/** Pack "/14", group 1, one row per weapon type: shield, weapon effect and banner sheets. */
	static final int[][] weaponSpriteIds = {{0, 4, 8}, {1, 7, 9}, {2, 5, 10}, {3, 6, 11}};

	/**
	 * Inclusive prefix sums of these give the first sprite slot of each group: [0] is the base of
	 * group 0 and [k] the size of group k-1. Group 0 is pack "/3", group 1 pack "/14", groups 2 to
	 * 11 the actor sheets and groups 12 to 16 the category backdrops; 84 of the 88 slots are used.
	 */
	static final int[] spriteGroupSizes = {0, 32, 12, 5, 2, 3, 2, 3, 2, 1, 1, 1, 1, 3, 9, 3, 2};

	/** Pack of the level sheets of each category. */
	static final String[] levelPackPaths = {"/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4"};
	/** Group that the level sheets of each category fill, the one its backdrop is drawn from. */
	static final int[] levelSpriteGroups = {12, 12, 12, 13, 14, 15, 16, 12, 13, 14, 15, 16, 12};
	static final int[][] levelSpriteIds = {
			{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2}, {0, 1}, {0, 1},
			{0, 1, 2}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2}, {0, 1}, {0, 1}, {0, 1, 2}};
	/** Pack of the actor sheets of each category. */
	static final String[] levelExtraPackPaths = {"/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4", "/4"};
	/** Actor group of each category: 3 holds the town's shop points, 7 the sealed monster. */
	static final int[] levelExtraSpriteGroups = {2, 3, 2, 2, 2, 2, 2, 7, 2, 2, 2, 2, 7};
	static final int[][] levelExtraSpriteIds = {
			{0, 1, 2, 3, 4}, {0, 1}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
			{0, 1, 2, 3, 4}, {0, 1}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1}};
	/** Frames of entry 10 of "/3" cached per category when it is loaded selectively. */
	static final int[][] levelFrameIds = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
	/** Group whose slots 0 and 1 hold the ambient actors spawned in categories 3 and 4. */
	static final int[] ambientActorGroups = {2, 2, 2, 2};

	// level data

	/** Archive with the tile layers (entries 1 to 5) and the object records of each category. */
	static final String[] levelArchives = {"/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5", "/5"};
	/** {tile sheet entry in "/2", object record entry in levelArchives}. */
	static final int[][] levelEntries = {
			{0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}, {0, 12}, {0, 13}, {0, 14}, {0, 15}, {0, 16},
			{0, 17}, {0, 18}};
	/** Category entered on leaving the last area of each category. */
	static final int[] nextCategories = {2, 1, 1, 8, 9, 10, 11, 12, 1, 1, 1, 1, 1};

	/**
	 * Scene-event flags, [category][layer][flag]. Categories 0, 1, 2, 7 and 12 have one layer, the
	 * others one per difficulty. The save record holds them one bit each from byte 94 on (31
	 * bytes).
	 */
	static final byte[][][] mapFlags = {
			{new byte[8]}, {new byte[8]}, {new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[16]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[16]}};
	/** Flags of a new game, in the same shape as mapFlags. */
	static final byte[][][] defaultMapFlags = {
			{new byte[8]}, {new byte[8]}, {new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[16]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[8], new byte[8], new byte[8]}, {new byte[8], new byte[8], new byte[8]},
			{new byte[16]}};
	/** Purchase counters of a player who has bought nothing, indexed by item field 2. */
	static final byte[] defaultPayData = new byte[12];

	// menus

	/**
	 * Action codes per menu: 0 main menu, 1 in-game menu (also text ids), 2 stage entry menu,
	 * 3 and 4 the menus at points 28 and 25.
	 */
	static final int[][] menuOptions = {
			{0, 1, 2, 3, 4, 5, 263},
			{1, 2, 3, 4, 9, 10, 21},
			{0, 1, 2, 3, 4},
			{1, 2, 6, 7, 3},
			{1, 8, 3}};
	/** Frame of sheet 5 naming each main-menu row. */
	static final int[] menuRowFrames = {110, 111, 112, 113, 114, 115, 116};
	/** Rows of the menu at point 26; only the count is read. */
	static final int[] menuLabels = {0, 1};
	/** Category entered from each row of the stage list. */
	static final int[] stageCategories = {3, 4, 5, 6, 7};
	/** Category shown for each row of the stage list. */
	static final int[] menuStages = {3, 4, 5, 6, 7};
	/** Sheet-31 animation played on confirming each stage row. */
	static final int[] menuAnimations = {1, 2, 3, 4, 5};
	/** x, y of the sheet-30 cursor for each stage row. */
	static final int[][] menuCursorPositions = {{40, 100}, {80, 100}, {120, 100}, {160, 100}, {200, 100}};
	/** Per category, on sheet 30: {scene frame, stage preview animation}. */
	static final int[][] stageInfo = {
			{30, 15}, {31, 16}, {32, 17}, {33, 18}, {34, 19}, {35, 20}, {36, 21}, {37, 22}, {38, 23},
			{39, 24}, {40, 25}, {41, 26}, {42, 27}};
	/**
	 * Per category, on sheet 30: {first actor animation, looping actor animation, scene frame}; the
	 * scene frame has one rect per area of the category.
	 */
	static final int[][] sceneFrames = {
			{2, 3, 30}, {2, 3, 31}, {2, 3, 32}, {2, 3, 33}, {2, 3, 34}, {2, 3, 35}, {2, 3, 36}, {2, 3, 37},
			{2, 3, 38}, {2, 3, 39}, {2, 3, 40}, {2, 3, 41}, {2, 3, 42}};
	/** Per category, the sheet-30 animation of the character on the area scene. */
	static final int[][] characterFrames = {{4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}, {4}};
	/** Text ids of the difficulty rows. */
	static final int[] difficultyNames = {302, 303, 304};

	// equipment

	/** Item table of each equipment category. */
	static final int[] slotIndexes = {0, 1, 2, 3, 4};
	/** Text ids of the names and descriptions of suits 0 to 3. */
	static final int[] suitNameIds = {294, 295, 296, 297};
	static final int[] suitDescIds = {298, 299, 300, 301};
	/**
	 * Per equipment category, {item field, label text id} for each compared stat; the last row is
	 * the plug-in slot count.
	 */
	static final int[][][] statRows = {
			{{7, 20}, {5, 311}},
			{{7, 11}, {8, 15}, {5, 311}},
			{{7, 18}, {8, 310}, {5, 311}},
			{{7, 305}, {8, 307}, {9, 306}, {5, 311}},
			{{7, 309}, {8, 308}, {5, 311}}};

	// HUD and effects

	static final int[] healthBarColors = {0xfe0100, 0xfe0100, 0x910900};
	static final int[] magicBarColors = {0x2060ff, 0x103090};
	/** Text colours of a caption fading in from black; white follows. */
	static final int[] fadeColors = {0x101010, 0x303030, 0x606060, 0x808080, 0xc0c0c0, 0xf0f0f0};
	/** Sheet-14 frames of the combo digits, [tens][digit] below 100. */
	static final int[][] smallDigitFrames = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
	/** Sheet-14 frames of the combo digits from 100 on, [digit][hp 0 to 2]. */
	static final int[][] largeDigitFrames = {
			{10, 20, 30}, {11, 21, 31}, {12, 22, 32}, {13, 23, 33}, {14, 24, 34}, {15, 25, 35}, {16, 26, 36},
			{17, 27, 37}, {18, 28, 38}, {19, 29, 39}};
	/** Sheet-14 animations of the damage digits, [critical][digit]. */
	static final int[][] digitFrames = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}};
	/** Pixels added to the y of damage numbers, per actor type. */
	static final int[] heightOffsets = new int[112];
	/** Half-side of the clip square around the player per step of the sheet-22 transition. */
	static final int[] clipRadii = {20, 40, 80, 120, 160, 200, 260, 320};
	/** Sheet-10 frames of the dialog portraits 1 to 8. */
	static final int[] iconIds = {1, 2, 3, 4, 5, 6, 7, 8};
	/** Height of the cut-scene bars per step; step 0 shows none. */
	static final int[] barHeights = {0, 8, 16, 24, 32};

	// font

	/** Fill and outline colour of text palettes 0 to 2: plain, highlighted, notice. */
	static final int[] fontPalette = {0xffffff, 0x000000, 0xff0000, 0x000000, 0x18a31c, 0xffffff};
	/** Not read. */
	static final byte[][][] glyphTables = {};
}
