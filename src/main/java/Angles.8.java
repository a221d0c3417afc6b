/*
 * Static helpers for the game scene, run once per frame with the inherited graphics and frameTime.
 * They update several actor pools (burst, bullet, effect, pending shot and pending hit arrays).
 * Each pool runs its members, drops finished ones, queues the rest for drawing at a layer, and
 * releases the whole array once nothing survives. Other methods spawn area content into map zones
 * from areaBounds, track repeated key presses and a key sequence, and paint the HUD: health and
 * magic bars, four cooldown slots, an experience line, slot counters and a combo readout driven by
 * player.chargeMeter.
 */
import javax.microedition.lcdui.Image;

public class Angles extends AppLifecycle {

	public static Image backImage = null;
	static byte mode = 0;
	static Particle[] sprites2;
	static int cameraX = 0;
	static int count = 0;
	static int layer;
	static SpriteSheet textFont = new SpriteSheet();
	static int cursorStep = 0;
	static byte loadProgress = 0;
	static Particle cursorActor = null;
	static boolean musicOn = true;
	static int lives = 0;
	static PlayerCharacter player;
	static Actor camera;
	static Npc boss;
	static SpriteSheet[] sprites = new SpriteSheet[88];
	public static byte[][] frameSetA;
	public static byte[][] frameSetB;
	public static byte[][] frameSetC;
	static boolean hidden = false;
	public static int categoryIndex = -1;
	public static int areaIndex = 0;
	public static int bonusCount = 0;
	public static int difficulty = 1;
	public static SpriteSheet bgLayer;
	public static int originX = 0;
	public static int originY = 0;
	public static int ammoCount = 0;
	public static int enemyCount = 0;
	public static int killCount = 0;
	public static int deathCount = 0;
	static Actor activeLevelData = null;
	public static byte bannerAlpha;
	public static int bannerTimer = 0;
	public static int bannerX = 0;
	public static int[][] areaBounds;
	public static Actor[][] mapObjects;
	public static short[][] mapTiles = (short[][]) null;
	public static int anchorIndex = -1;
	public static Npc[] burstSprites;
	public static Npc[] enemyBullets;
	public static Npc[] effects;
	public static boolean burstActive = false;
	public static int burstType = -1;
	static int bufferedCount = 0;
	public static boolean dialogFlag = false;
	public static Actor[] buttons;
	public static Actor[] effectFrames;
	public static int holdCount;
	public static int columnCount;
	public static int holdKey;
	public static boolean canPause = false;
	public static int cheatIndex = 0;
	public static final int[] cheatCode = { 16, 17, 16, 5 };
	static boolean debugOn = false;
	public static int[] scoreDigits = new int[3];
	public static int hp = 0;
	public static int killCount2 = 0;
	static boolean flashing = false;
	static int coinCount = 0;
	static Particle bgImageLayer;
	static PixelEffect gauge;
	static int gaugeIndex = 0;
	public static int ammoTotal = 0;
	public static int bombCount = 0;
	public static int mapWidth = 0;
	public static int comboCount = 0;
	public static int[] cooldowns = new int[4];
	public static Particle menuSprite;
	public static Particle[] monsters;
	static boolean scoreBonusGiven;
	static boolean cursorReady;
	public static Particle choiceMenu;
	public static boolean eventPending = false;
	public static int eventSlot = -1;
	public static int pageCol = 0;
	private static final int[] gaugeLimits = { 8, 8, 8 };

	/**
	 * While eventPending is set, all three pools are emptied before updating, so nothing in them
	 * is drawn. Each pool marks a member finished when its state is -2, queues survivors at layer
	 * 4, and is released after updateSprite(3, 0, 0) once a pass leaves it empty.
	 */
	public static void updateActors() {
		if (eventPending) {
			if (burstSprites != null) {
				for (int i = 0; i < burstSprites.length; i++) {
					burstSprites[i] = null;
				}
				burstActive = false;
				burstType = -1;
			}
			if (enemyBullets != null) {
				for (int i = 0; i < enemyBullets.length; i++) {
					enemyBullets[i] = null;
				}
				burstActive = false;
				burstType = -1;
			}
			if (effects != null) {
				for (int i = 0; i < effects.length; i++) {
					effects[i] = null;
				}
			}
		}
		if (burstSprites != null && burstSprites.length > 0) {
			// Acts as a boolean: stays 1 only if no member survives this pass.
			int bossZoneBegin = 1;
			for (int i = 0; i < burstSprites.length; i++) {
				if (burstSprites[i] != null) {
					burstSprites[i].runState();
					if (burstSprites[i].state == -2) {
						// A member with script[4] == 2 and moveMode == 2 follows slot 0. When it
						// finishes, it restarts at slot 0's position, or is dropped if slot 0 is
						// gone.
						if (burstSprites[i].script[4] == 2 && burstSprites[i].moveMode == 2) {
							if (burstSprites[0] == null) {
								burstSprites[i] = null;
							} else {
								burstSprites[i].x = burstSprites[0].x;
								burstSprites[i].y = burstSprites[0].y;
								burstSprites[i].setAction(0);
							}
						} else {
							burstSprites[i] = null;
						}
					} else if (burstSprites[i].state == 0) {
						if (burstSprites[i].script[4] == 2 && burstSprites[i].moveMode == 2 && burstSprites[0] == null) {
							burstSprites[i] = null;
						}
					}
					if (burstSprites[i] != null) {
						enqueueDrawable(burstSprites[i], 4);
						bossZoneBegin = 0;
					}
					// Checked after every live member, so losing slot 0 clears burst state even
					// while followers remain.
					if (burstSprites[0] == null) {
						burstActive = false;
						burstType = -1;
					}
				}
			}
			if (bossZoneBegin != 0) {
				updateSprite(3, 0, 0);
				burstSprites = null;
			}
		}
		if (enemyBullets != null && enemyBullets.length > 0) {
			int hubBoundsX = 1;
			for (int i = 0; i < enemyBullets.length; i++) {
				if (enemyBullets[i] != null) {
					// Bullets and effects use update() where burst members use runState().
					enemyBullets[i].update();
					if (enemyBullets[i].state == -2) {
						enemyBullets[i] = null;
					}
					if (enemyBullets[i] != null) {
						enqueueDrawable(enemyBullets[i], 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				updateSprite(3, 0, 0);
				enemyBullets = null;
			}
		}
		if (effects != null && effects.length > 0) {
			int hubBoundsX = 1;
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i].update();
					if (effects[i].state == -2) {
						effects[i] = null;
					}
					if (effects[i] != null) {
						enqueueDrawable(effects[i], 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				updateSprite(3, 0, 0);
				effects = null;
			}
		}
	}

	public static void startTransition() {
		// Rewinds the slide offset and arms updateTransition.
		bufferedCount = 0;
		dialogFlag = true;
	}

	/**
	 * Draws the weapon banner while dialogFlag is set. The strip frame is picked from
	 * PlayerCharacter.weaponType. bufferedCount slides sprites[24]: +40 per call up to 80, +7 up
	 * to 160, then +40 again. Trace: 0, 40, 80, 87 … 164, 204, 244. The next call stops the banner
	 * and turns shaking off.
	 */
	public static void updateTransition() {
		if (dialogFlag) {
			int i = 0;
			int y = 28;
			int weaponFrame = -1;
			if (PlayerCharacter.weaponType == 0) {
				weaponFrame = 0;
			} else if (PlayerCharacter.weaponType == 1) {
				weaponFrame = 1;
			} else if (PlayerCharacter.weaponType == 2) {
				weaponFrame = 2;
			} else if (PlayerCharacter.weaponType == 3) {
				weaponFrame = 3;
			}
			// Tiles the strip at x = 0, 111 and 222.
			for (; i < 240; i += 111) {
				sprites[8 + sumFrameCounts(1) + weaponFrame].paintFrame(graphics, 0, i, y, 0);
			}
			sprites[24].paintFrame(graphics, weaponFrame, bufferedCount, 120, 0);
			if (bufferedCount < 80) {
				bufferedCount += 40;
			} else if (bufferedCount < 160) {
				bufferedCount += 7;
			} else if (bufferedCount < 240) {
				bufferedCount += 40;
			} else if (bufferedCount >= 240) {
				dialogFlag = false;
				bufferedCount = 0;
				setShaking(false);
			}
		}
	}

	/**
	 * Adds random actors to zone slot. Columns 0 and 2 of areaBounds give the x range, column 1 a
	 * base y and column 3 a lower edge. Speed is a magnitude from randomInt(1, 3) with a random
	 * sign.
	 */
	static void spawnForSlot(int kind, int slot) {
		if (kind == 3) {
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomInt(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) (randomInt(96, 256) + areaBounds[slot][1]);
				int variant = randomInt(0, 2);
				int frame = (variant == 0 ? 0 : 1) + sumFrameCounts(ItemConfig.categoryFrames[difficulty]);
				int type = variant == 0 ? 5 : 1;
				short speed = (short) (randomInt(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
		}
		if (kind == 4) {
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomInt(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) (randomInt(320, 336) + areaBounds[slot][1]);
				int variant = randomInt(0, 2);
				int frame = 1 + sumFrameCounts(ItemConfig.categoryFrames[difficulty]);
				int type = variant == 0 ? 5 : 1;
				short speed = (short) (randomInt(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
			for (int i = 0; i < 5; i++) {
				short spawnY = (short) (randomInt(256, 288) + areaBounds[areaIndex][1]);
				// These five are placed relative to areaIndex, not slot, between 640 and 7680 past
				// that area's left edge.
				short spawnX = (short) randomInt(areaBounds[areaIndex][0] + 640, areaBounds[areaIndex][0] + 7680);
				int frame = 1 + sumFrameCounts(ItemConfig.categoryFrames[difficulty]);
				int type = 0;
				short speed = (short) randomInt(5, 7);
				addToZone(slot, createActor(new short[] { 111, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
		}
		if (kind == 0 || kind == 2) {
			int volumeLevel = 0;
			int frame = 0;
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomInt(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) randomInt((int) (areaBounds[slot][3] - 96), (int) (areaBounds[slot][3] - 32));
				short speed = (short) (randomInt(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -90, spawnX, spawnY, 1, (short) speed, (short) (2 + sumFrameCounts(12)) }));
			}
		}
	}

	/**
	 * Creates an actor, starts the action, clears flag bit value 4 unless the action is 90, and
	 * registers it in the pending shot pool.
	 */
	public static Actor createSprite(short[] data, int action) {
		Actor npc = createActor(data);
		npc.setAction(action);
		if (action != 90) {
			npc.flags &= ~4;
		}
		addPendingShot(npc);
		return npc;
	}

	public static Actor createEffect(short[] data, int anim) {
		Actor npc = createActor(data);
		npc.setAnimation(anim, -1);
		return npc;
	}

	public static void addPendingShot(Actor npc) {
		// A null or zero-length pool becomes a fresh one-element array.
		if (buttons == null || (buttons != null && buttons.length == 0)) {
			buttons = new Actor[1];
			buttons[0] = npc;
			return;
		}
		for (int i = 0; i < buttons.length; i++) {
			// Reuses the first empty slot or one whose actor reached state 90 before growing the
			// array by one.
			if (buttons[i] == null || buttons[i].state == 90) {
				buttons[i] = npc;
				return;
			}
		}
		int count = buttons.length;
		Actor[] tmp = new Actor[count + 1];
		for (int i = 0; i < buttons.length; i++) {
			tmp[i] = buttons[i];
		}
		tmp[count] = npc;
		buttons = tmp;
		tmp = null;
	}

	/**
	 * Shots finish at state 90 and survivors draw at layer 5. Unlike updateActors, an emptied pool
	 * is released without calling updateSprite.
	 */
	public static void updatePendingShots() {
		if (buttons != null && buttons.length > 0) {
			int count = buttons.length;
			int hubBoundsX = 1;
			for (int i = 0; i < count; i++) {
				if (buttons[i] != null) {
					buttons[i].update();
					if (buttons[i].state == 90) {
						buttons[i] = null;
					}
					if (buttons[i] != null) {
						enqueueDrawable(buttons[i], 5);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				buttons = null;
			}
		}
	}

	public static Actor createHit(short[] data, int action) {
		Actor npc = createActor(data);
		npc.setAction(action);
		addPendingHit(npc);
		return npc;
	}

	/**
	 * Always appends, never reuses slots, so the array grows by one per call until
	 * updatePendingHits releases it. The backing array is an Npc[], so a non-Npc Actor stored here
	 * throws ArrayStoreException.
	 */
	public static void addPendingHit(Actor npc) {
		if (effectFrames == null || (effectFrames != null && effectFrames.length == 0)) {
			effectFrames = new Npc[1];
			effectFrames[0] = npc;
			return;
		}
		int count = effectFrames.length;
		Actor[] tmp = new Npc[count + 1];
		for (int i = 0; i < effectFrames.length; i++) {
			tmp[i] = effectFrames[i];
		}
		tmp[count] = npc;
		effectFrames = tmp;
		tmp = null;
	}

	/**
	 * Hits finish at state 90 or -2. Survivors draw at layer 5 when script[0] is 11, otherwise at
	 * layer 4.
	 */
	public static void updatePendingHits() {
		if (effectFrames != null && effectFrames.length > 0) {
			int count = effectFrames.length;
			int hubBoundsX = 1;
			for (int i = 0; i < count; i++) {
				if (effectFrames[i] != null) {
					effectFrames[i].update();
					if (effectFrames[i].state == 90 || effectFrames[i].state == -2) {
						effectFrames[i] = null;
					}
					if (effectFrames[i] != null) {
						enqueueDrawable(effectFrames[i], effectFrames[i].script[0] == 11 ? 5 : 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				effectFrames = null;
			}
		}
	}

	/**
	 * Drops both pending pools outright, without updating their members.
	 */
	public static void clearPending() {
		buttons = null;
		effectFrames = null;
		clearEffects();
	}

	/**
	 * Returns 1 when randomInt(0, 2) yields 0, otherwise -1.
	 */
	public static int randomSign() {
		return randomInt(0, 2) == 0 ? 1 : -1;
	}

	public static int getTileX(int tileIndex) {
		return cellX(tileCell(tileIndex));
	}

	public static int getTileY(int tileIndex) {
		return cellY(tileCell(tileIndex));
	}

	public static int clamp(int value, int min, int max) {
		// Example: clamp(15, 0, 10) gives 10. If min exceeds max, the result is always max.
		return Math.min(Math.max(value, min), max);
	}

	// Counts repeated presses of the same key within 500 ms.
	public static void updateHold() {
		int key = getPressedKey();
		if (key != -1) {
			// A different key after a run resets the count without counting itself, so its next
			// press starts at 1.
			if (key != holdKey && holdCount != 0) {
				holdCount = 0;
				holdKey = -1;
			} else {
				holdCount++;
				// Each counted press refreshes the 500 ms window, which drains by frameTime every
				// call.
				columnCount = 500;
				holdKey = key;
			}
		}
		columnCount -= frameTime;
		if (columnCount <= 0) {
			holdCount = 0;
			holdKey = -1;
		}
	}

	/**
	 * Only drains the window. Expiry is checked in updateHold.
	 */
	public static void tickHold() {
		columnCount -= frameTime;
	}

	/**
	 * True from the second press of the same key inside the window.
	 */
	public static boolean isHeld(int key) {
		return holdCount >= 2 && holdKey == key;
	}

	public static void resetHold() {
		holdCount = 0;
		holdKey = -1;
	}

	// Toggles cheat mode once the key sequence in cheatCode is entered.
	private static void updateCheatCode() {
		// A correct key advances the index. Any other key restarts at 0 without being checked
		// against cheatCode[0].
		if (isKeyPressed(cheatCode[cheatIndex])) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				canPause = !canPause;
			}
		} else if (getLastKey() != -1) {
			cheatIndex = 0;
		}
		// While canPause is on, a label is painted each call and the previous colour is restored.
		if (canPause) {
			int col = graphics.getColor();
			fillColorRect(0, 0, 80, 20, 0);
			graphics.setColor(0xFF0000);
			graphics.drawString("cheat!!!", 0, 0, 20);
			graphics.setColor(col);
		}
	}

	/**
	 * Sets action 60 on every enemy in the current area. It skips nulls, actors already in state
	 * 60, 90 or -2, non-enemy types, and type 23 when categoryIndex is 1. mapObjects[areaIndex]
	 * must be non-null.
	 */
	public static void freezeRoomObjects() {
		for (int i = 0; i < mapObjects[areaIndex].length; i++) {
			Actor npc = mapObjects[areaIndex][i];
			if (npc == null || npc.state == 60 || npc.state == 90 || npc.state == -2 || !Npc.isEnemyType(npc.script[0])
					|| (categoryIndex == 1 && npc.script[0] == 23)) {
				continue;
			}
			npc.setAction(60);
		}
	}

	public static void drawDebugInfo() {
		if (!debugOn) {
			return;
		}
		fillColorRect(0, 0, 240, 320, 0);
		graphics.setColor(0xffffff);
		graphics.drawString("room=" + areaIndex, 0, 0, 20);
		graphics.drawString("game state=" + gameState, 0, 20, 20);
		graphics.drawString("script run=" + eventPending, 0, 40, 20);
		graphics.drawString("script group=" + eventSlot, 0, 60, 20);
		graphics.drawString("script index=" + pageCol, 0, 80, 20);
		// The id is shown only when both eventSlot and pageCol index inside mapTiles.
		if (mapTiles != null && eventSlot < mapTiles.length && eventSlot >= 0 && pageCol < mapTiles[eventSlot].length && pageCol >= 0) {
			graphics.drawString("script id=" + mapTiles[eventSlot][pageCol], 0, 100, 20);
		}
	}

	/**
	 * scoreDigits is a three-entry history. Entry 0 receives chargeMeter when it changes to a
	 * positive value, and is 0 otherwise. Each call shifts entries toward index 2, which holds its
	 * value while the meter stays nonzero. hp counts 0 to 2 calls since the last change and clamps
	 * at 2. Shake and digit frames depend on it. With all entries zero, the gauge is reset.
	 */
	public static void drawScoreDigits() {
		int v = player.chargeMeter;
		boolean enabled = false;
		if (killCount2 == v) {
			scoreDigits[0] = 0;
		} else if (v > 0) {
			scoreDigits[0] = v;
			killCount2 = v;
			hp = 0;
		}
		for (int i = 0; i < 3; i++) {
			if (scoreDigits[i] > 0) {
				enabled = true;
				break;
			}
		}
		if (enabled) {
			// Example: chargeMeter 65 gives numGauge 3 and text frame (3 - 1) * 2 = 4. Six or more
			// gives frame 10.
			int numGauge = player.chargeMeter / 20;
			if (numGauge > 0) {
				ensureScoreText();
				positionScoreText(230, 125, numGauge >= 6 ? 10 : (numGauge - 1) * 2);
				ensureGauge();
				drawGauge();
				updateGauge();
			}
			sprites[14].paintFrame(graphics, 120, 140, 100, 0);
			// The wobble range shrinks as hp grows. At hp 0 the draw spans 2 to 6, at hp 2 it
			// spans 0 to 0. Odd draws become negative offsets.
			int baseRange = 2 - hp;
			int wobble = randomInt(baseRange, baseRange * 3);
			int wobbleOffset = wobble % 2 == 0 ? wobble : -wobble;
			sprites[14].paintFrame(graphics, 121, 190 + wobbleOffset, 90, 0);
			for (int i = 2; i >= 0; i--) {
				if (scoreDigits[i] != 0) {
					int value = scoreDigits[i];
					int lo = value % 10;
					int hi = value / 10;
					// Values below 100 use smallDigitFrames[tens][digit]. Example: 47 draws [4][7]
					// and, since the tens digit is nonzero, [4][4]. Older entries (lower i) get a
					// larger yShift, from 4 at i = 2 to 12 at i = 0.
					if (hi < 10) {
						int loFrame = ItemConfig.smallDigitFrames[hi][lo];
						int hiFrame = ItemConfig.smallDigitFrames[hi][hi];
						int yShift = (3 - i) * 4;
						sprites[14].paintFrame(graphics, loFrame, 168 - hi - yShift, 86 - yShift, 0);
						if (hi != 0) {
							sprites[14].paintFrame(graphics, hiFrame, 145 - hi * 2 - yShift, 88 - yShift, 0);
						}
					} else {
						// Values of 100 or more pick largeDigitFrames by digit and hp column.
						// Example: 123 draws digit 3 at x 163, 2 at 138 and 1 at 113.
						int loFrame = ItemConfig.largeDigitFrames[lo][hp];
						sprites[14].paintFrame(graphics, loFrame, 163, 76, 0);
						if (hi > 9) {
							int hiLoFrame = ItemConfig.largeDigitFrames[hi % 10][hp];
							int hiHiFrame = ItemConfig.largeDigitFrames[hi / 10][hp];
							sprites[14].paintFrame(graphics, hiLoFrame, 138, 78, 0);
							sprites[14].paintFrame(graphics, hiHiFrame, 113, 78, 0);
						} else {
							int hiLoFrame = ItemConfig.largeDigitFrames[hi % 10][hp];
							sprites[14].paintFrame(graphics, hiLoFrame, 138, 78, 0);
						}
					}
				}
				if (i == 2) {
					if (v == 0) {
						scoreDigits[i] = 0;
					} else if (scoreDigits[i - 1] != 0) {
						scoreDigits[i] = scoreDigits[i - 1];
					}
				} else if (i > 0) {
					scoreDigits[i] = scoreDigits[i - 1];
				}
				// Evaluated on every loop pass, so it fires each call while entry 2 is at least
				// 100 and scoreBonusGiven is false.
				if (scoreDigits[2] >= 100 && !scoreBonusGiven) {
					setIntroPending(true);
				}
			}
			hp++;
			if (hp > 2) {
				hp = 2;
			}
		} else {
			resetGauge();
		}
	}

	static void startFlash() {
		flashing = true;
		coinCount = 0;
	}

	/**
	 * coinCount serves as a millisecond timer here: sprites[26] covers the screen until about 200
	 * ms of frameTime have accumulated.
	 */
	static void updateFlash() {
		if (flashing) {
			if (coinCount < 200) {
				coinCount += frameTime;
				sprites[26].paintFrame(graphics, 0, 0, 0, 0);
			} else {
				flashing = false;
			}
		}
	}

	public static void ensureScoreText() {
		// Created once and kept until something else clears bgImageLayer.
		if (bgImageLayer == null) {
			bgImageLayer = new Particle();
			bgImageLayer.setSprite(sprites[23]);
			bgImageLayer.setAnimation(0, 1);
		}
	}

	public static void positionScoreText(int x, int y, int frame) {
		if (bgImageLayer != null) {
			bgImageLayer.update();
			bgImageLayer.setPosition(x, y);
			// On a frame change, the previous frame group's images are freed before switching, and
			// gaugeIndex returns to 0 so the particle bursts are laid out again.
			if (frame != bgImageLayer.getFrame()) {
				sprites[23].freeGroupImages(0, bgImageLayer.getFrame());
				bgImageLayer.setAnimation(frame, 1);
				gaugeIndex = 0;
			}
			bgImageLayer.draw();
		}
	}

	static void ensureGauge() {
		// One group per gaugeLimits entry, each sized 8.
		if (gauge == null) {
			gauge = new PixelEffect();
			int groupCount = gaugeLimits.length;
			gauge.allocateGroups(groupCount);
			for (int i = 0; i < groupCount; i++) {
				gauge.setGroupSize(i, gaugeLimits[i]);
			}
		}
	}

	static void resetGauge() {
		// Dropping gauge makes ensureGauge rebuild it. Zeroing killCount2 makes the next positive
		// meter count as a change.
		gauge = null;
		gaugeIndex = 0;
		killCount2 = 0;
	}

	static void drawGauge() {
		// Lays out one group per call. After group 2, gaugeIndex becomes -1 and layout stops until
		// positionScoreText resets it.
		if (gauge != null && gaugeIndex != -1) {
			gauge.setElementPosition(gaugeIndex, toScreen(170) + originX, toScreen(150) + originY, 0, false);
			gauge.arrangeCircle(gaugeIndex, 5, 40, 20, 50, sprites[15], 0, 1);
			if (++gaugeIndex >= gaugeLimits.length) {
				gaugeIndex = -1;
			}
		}
	}

	static void updateGauge() {
		if (gauge != null) {
			gauge.updateAndDraw();
			gauge.updateElements();
		}
	}

	public static void loadSlotCounts() {
		// Copies the four PlayerCharacter counts that drawSlotBar uses as pip counts.
		ammoTotal = PlayerCharacter.musicVolume;
		bombCount = PlayerCharacter.soundVolume;
		mapWidth = PlayerCharacter.voiceVolume;
		comboCount = PlayerCharacter.effectVolume;
	}

	public static void clearCooldown(int slot) {
		cooldowns[slot] = 0;
		// Nulling the particle lets ensureSlotSprites recreate it from animation 0 of that slot.
		monsters[slot] = null;
	}

	public static void drawGameFrame() {
		drawBottomBar();
		// The full HUD shows when player height is 0 or less or state is 50–59. Otherwise the slot
		// bar shows. Neither is drawn while eventPending is set.
		if ((player.height <= 0 || (player.state >= 50 && player.state <= 59)) && !eventPending) {
			drawMenu();
		} else if (!eventPending) {
			drawSlotBar();
		}
		if (categoryIndex == 11) {
			textFont.drawString(graphics, "\u96f7\u51fb\uff1a" + Npc.comboCount, 5, 50, 6);
		}
	}

	public static void drawSlotBar() {
		if (player.facing == 0) {
			sprites[7].paintFrame(graphics, 0, 0, 283, 0);
		} else {
			sprites[7].paintFrame(graphics, 1, 0, 283, 0);
		}
		// Facing swaps which count fills the first and last rows. Rows start at x 23, 82, 141 and
		// 200, with pips 6 px apart.
		for (int i = 0; i < (player.facing == 0 ? ammoTotal : comboCount); i++) {
			sprites[7].paintFrame(graphics, 2, 23 + i * 6, 285, 0);
		}
		for (int i = 0; i < bombCount; i++) {
			sprites[7].paintFrame(graphics, 2, 82 + i * 6, 285, 0);
		}
		for (int i = 0; i < mapWidth; i++) {
			sprites[7].paintFrame(graphics, 2, 141 + i * 6, 285, 0);
		}
		for (int i = 0; i < (player.facing == 0 ? comboCount : ammoTotal); i++) {
			sprites[7].paintFrame(graphics, 2, 200 + i * 6, 285, 0);
		}
		updateMenuSprite();
		sprites[6].paintFrame(graphics, 2, 0, 311, 0);
		setDrawColor(0xFFEA00);
		int width = 220;
		// Example: level2 3 gives max 708, so experience 354 draws to x 10 + 220 * 354 / 708 =
		// 120.
		int max = 500 + (player.level2 - 1) * 104;
		drawLine(10, 314, 10 + width * player.experience / max, 314);
	}

	public static void createMenuSprite(int anim, int x, int y) {
		// Does nothing while a previous menu sprite is still playing. updateMenuSprite discards it
		// when its animation finishes.
		if (menuSprite == null) {
			menuSprite = new Particle();
			menuSprite.setSprite(sprites[7]);
			menuSprite.setAnimation(anim, 1);
			menuSprite.setPosition(x, y);
		}
	}

	public static void updateMenuSprite() {
		if (menuSprite != null) {
			menuSprite.update();
			menuSprite.draw();
			if (menuSprite.isFinished()) {
				menuSprite = null;
			}
		}
	}

	public static void drawMenu() {
		sprites[6].paintFrame(graphics, 0, 0, 0, 0);
		prepareHud();
		// Bars scale to 72 and 71 px. Example: 50 of 100 health gives 36. A negative result draws
		// no length.
		int healthWidth = 0x48 * player.currentHealth / player.maxValues[0];
		int magicWidth = 0x47 * player.currentMagic / player.maxValues[1];
		for (int i = 0; i < 3; i++) {
			setDrawColor(ItemConfig.healthBarColors[i]);
			int left = 0x50;
			left -= i;
			int top = 0xC + i;
			int right = 0x50 + (healthWidth > 0 ? healthWidth : 0);
			right -= i;
			int bottom = 0xC + i;
			drawLine(left, top, right, bottom);
		}
		for (int i = 0; i < 2; i++) {
			setDrawColor(ItemConfig.magicBarColors[i]);
			int left = 0x48;
			left -= i;
			int top = 0x15 + i;
			int right = 0x48 + (magicWidth > 0 ? magicWidth : 0);
			right -= i;
			int bottom = 0x15 + i;
			drawLine(left, top, right, bottom);
		}
		sprites[6].paintFrame(graphics, 1, 0, 280, 0);
		sprites[6].paintFrame(graphics, 2, 0, 311, 0);
		setDrawColor(0xFFEA00);
		int width = 220;
		int max = 500 + (player.level2 - 1) * 104;
		drawLine(10, 314, 10 + width * player.experience / max, 314);
		if (!cursorReady) {
			drawCooldowns();
		}
		// Each slot shows its ready frame at cooldown 100. Slots whose weapon does not match get a
		// tiled overlay: slot 0 for type 0, slot 1 for type 2, slot 2 for type 1, slot 3 for type
		// 3.
		if (cooldowns[0] < 100) {
			sprites[6].paintFrame(graphics, 16, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 19, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 0) {
			drawTiledRect(62, 284, 22, 22);
		}
		if (cooldowns[1] < 100) {
			sprites[6].paintFrame(graphics, 20, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 23, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 2) {
			drawTiledRect(92, 284, 22, 22);
		}
		if (cooldowns[2] < 100) {
			sprites[6].paintFrame(graphics, 24, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 27, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 1) {
			drawTiledRect(122, 284, 22, 22);
		}
		if (cooldowns[3] < 100) {
			sprites[6].paintFrame(graphics, 28, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 31, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 3) {
			drawTiledRect(152, 284, 22, 22);
		}
		if (monsters != null) {
			for (int i = 0; i < 4; i++) {
				// Once a ready slot's animation reaches frame 4, it keeps advancing here.
				// drawCooldowns advances it before that.
				if (cooldowns[i] == 100 && monsters[i] != null && monsters[i].getFrame() == 4) {
					updateMonster(i);
				}
			}
		}
		// roll holds the tens digit and tens the units digit. The tens digit is drawn only when it
		// is nonzero.
		int hundreds = player.playerStat[4];
		int roll = hundreds / 10;
		int tens = hundreds % 10;
		if (roll > 0) {
			sprites[6].paintModule(graphics, roll, 48, 302, 0);
		}
		sprites[6].paintModule(graphics, tens, 52, 302, 0);
		hundreds = player.playerStat[5];
		roll = hundreds / 10;
		tens = hundreds % 10;
		if (roll > 0) {
			sprites[6].paintModule(graphics, roll, 182, 302, 0);
		}
		sprites[6].paintModule(graphics, tens, 186, 302, 0);
		textFont.drawString(graphics, "\u83dc\u5355", 240, 290, 24);
	}

	/**
	 * A charging slot is revealed from the bottom in proportion to its cooldown. Example: 50 gives
	 * 50 * 30 / 100 = 15 px, clipped from y 305. A ready slot gets its particle created and
	 * advanced until frame 4.
	 */
	public static void drawCooldowns() {
		for (int i = 0; i < 4; i++) {
			if (cooldowns[i] < 100) {
				int w = 240;
				int h = 30;
				int partial_h = cooldowns[i] * h / 100;
				int partial_y = 320 - partial_h;
				setClip(0, partial_y, w, partial_h);
				sprites[6].paintFrame(graphics, i + 3, 0, 280, 0);
				popClip();
			} else if (cooldowns[i] == 100) {
				ensureSlotSprites();
				if (monsters[i].getFrame() != 4) {
					updateMonster(i);
				}
			}
		}
	}

	public static void ensureSlotSprites() {
		// Builds all four slot particles on first use, then refills only those cleared by
		// clearCooldown.
		if (monsters == null) {
			monsters = new Particle[4];
			for (int i = 0; i < 4; i++) {
				monsters[i] = new Particle();
				monsters[i].setSprite(sprites[6]);
				monsters[i].setAnimation(i, -1);
				monsters[i].setPosition(0, 280);
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if (monsters[i] == null) {
					monsters[i] = new Particle();
					monsters[i].setSprite(sprites[6]);
					monsters[i].setAnimation(i, -1);
					monsters[i].setPosition(0, 280);
				}
			}
		}
	}
}
