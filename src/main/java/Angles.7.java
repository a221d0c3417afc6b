/*
 * Holds the game's shared static world state (the player, map object groups, camera, and particle
 * and effect pools) and runs script commands against it. dispatchCommand decodes a short[] whose
 * first element is the opcode and whose fields start at index 4, and uses them to drive sprites,
 * the camera and scene events. Scene events chain further commands, which findScript looks up and
 * dispatchCommand runs recursively. findSprite resolves script sprite ids. spawnParticles and
 * spawnEffect fill the activeObjects, burstSprites, enemyBullets and effects arrays, and
 * updateParticles advances the particles each frame and frees those in state 84. Positions are
 * fixed-point values built with toFixed.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Angles extends AppLifecycle {
	public static Image backImage;
	static int paletteOffset;
	static short[][] tileGrid;
	static int phase;
	static byte bannerAlpha;
	static byte fadeTarget;
	static int lastButton;
	static int[] palette = { 12176844, 942992, 1192779 };
	static int count;
	/**
	 * The player actor. findSprite checks it before any map object, and a sprite command whose
	 * resolved sprite has script[0] equal to 0 acts on the player instead.
	 */
	static PlayerCharacter player;
	/**
	 * Sprite sheets in 88 slots. Spawn code indexes them either directly or as a base plus
	 * sumFrameCounts(n).
	 */
	static SpriteSheet[] sp1st;
	/**
	 * Current category, starting at -1. setPendingTarget compares a requested area with it, and it
	 * selects the first index of mapFlagsGrid.
	 */
	public static int categoryIndex;
	/**
	 * Sub-area within the category. Effect id 4 also uses it as the mapObjects group it searches
	 * for targets.
	 */
	public static int areaIndex;
	/**
	 * Selects the mapFlagsGrid layer that scene events write in categories other than 0, 1, 2, 7
	 * and 12.
	 */
	public static int bonusCount;
	/**
	 * Fixed-point view origin. Camera mode 7 sets it directly, and effect ids 4 and 5 add it to
	 * their random spawn points.
	 */
	public static int originX;
	public static int originY;
	/**
	 * Actor the camera follows. It is null while the camera is scrolled by script or pinned by
	 * origin.
	 */
	static Actor activeLevelData;
	public static byte direction;
	public static boolean active;
	/**
	 * Map actors by group. Only the first groupCounts[g] entries of group g are searched.
	 */
	public static Actor[][] mapObjects;
	public static byte[] groupCounts;
	public static Hashtable cache;
	/**
	 * Rows searched by their first element for a scene id. The index of the matching row becomes
	 * eventSlot.
	 */
	public static short[][] mapTiles;
	/**
	 * Per-row counter matching mapTiles, decremented each time that row's scene event starts.
	 */
	public static byte[] mapData;
	public static int cameraX;
	public static int cameraY;
	public static Vector[] drawQueues;
	public static int lastAreaA;
	public static int hoverIndex;
	public static int anchorIndex;
	public static int bottomLimit;
	static int cameraIndex;
	static boolean cameraDone;
	/**
	 * Particle pool of 10 slots, where a null slot is free.
	 */
	public static Actor[] activeObjects;
	/**
	 * Current burst formation. Every spawnEffect call with id 0 to 3 replaces the whole array.
	 */
	public static Npc[] burstSprites;
	/**
	 * Pools created on first use. Ids 4, 5 and 6 fill the first free slot, and nothing in this
	 * class clears them.
	 */
	public static Npc[] enemyBullets;
	public static Npc[] effects;
	public static boolean burstActive;
	public static int burstType;
	static int bufferedCount;
	public static int choiceRow;
	static boolean cameraSnap;
	public static int cheatIndex;
	/**
	 * These four are set together when a scene event starts: the flag, the mapTiles row, and two
	 * counters reset to 0. pageCol is then raised once per completed command 66.
	 */
	public static boolean eventPending;
	public static int eventSlot;
	public static int pageCol;
	public static int charIndex;
	static int blockCursor;
	/**
	 * Indexed as [category][layer][sprite id]; a value of 1 marks a scene event that has already
	 * run.
	 */
	static byte[][][] mapFlagsGrid;
	private static boolean cameraMoving;

	static {
		backImage = null;
		paletteOffset = 0;
		tileGrid = ((short[][]) null);
		phase = 0;
		bannerAlpha = 0;
		fadeTarget = -1;
		lastButton = -1;
		count = 0;
		sp1st = new SpriteSheet[88];
		categoryIndex = -1;
		areaIndex = 0;
		bonusCount = 0;
		originX = 0;
		originY = 0;
		activeLevelData = null;
		cache = new Hashtable();
		mapTiles = ((short[][]) null);
		mapData = null;
		cameraX = 0;
		cameraY = 0;
		lastAreaA = -1;
		hoverIndex = -1;
		anchorIndex = -1;
		bottomLimit = -1;
		cameraIndex = 0;
		cameraDone = false;
		activeObjects = new Actor[10];
		burstActive = false;
		burstType = -1;
		bufferedCount = 0;
		choiceRow = 0;
		eventPending = false;
		eventSlot = -1;
		pageCol = 0;
		charIndex = 0;
		blockCursor = 0;
		// Shares the ItemConfig.mapFlags array instead of copying it, so flags written by command
		// 66 are also visible through ItemConfig.
		mapFlagsGrid = ItemConfig.mapFlags;
		cameraMoving = false;
	}

	/**
	 * Stores the requested area, sub-area and position, then acts on them unless area is -1. When
	 * area equals categoryIndex, it only changes areaIndex and, if both coordinates are positive,
	 * moves the player there in fixed point. Otherwise it switches to game state 6 and refreshes.
	 * Example: area 3 while categoryIndex is 3, with subArea 2, x 50 and y 0, sets areaIndex to 2
	 * and leaves the player where it is because y is not positive.
	 */
	public static void setPendingTarget(final int area, final int subArea, final int x, final int y) {
		lastAreaA = area;
		hoverIndex = subArea;
		anchorIndex = x;
		bottomLimit = y;
		if (area != -1) {
			if (lastAreaA == categoryIndex) {
				areaIndex = subArea;
				if (x > 0 && y > 0) {
					Angles.player.x = AppLifecycle.toFixed(x);
					Angles.player.y = AppLifecycle.toFixed(y);
				}
			} else {
				setGameState(6);
				AppLifecycle.refreshState();
			}
		}
	}

	// Runs one script command; the opcode is in the first element.
	public static void dispatchCommand(final short[] events) {
		// Logs the opcode and events[1]; the command's own fields start at index 4.
		AppLifecycle.log("controller : " + events[0] + "|" + events[1]);
		switch (events[0]) {
		default: {
		}
			return;
		// Sprite command. It resolves the sprite from group events[6] and id events[5]. Mode 2
		// only sets an action. Mode 0 sets action 0, and every mode except 2 then applies facing,
		// position, walk, animation and end flag in that order. A -1 in a position or target pair
		// leaves that part unchanged.
		case 63: {
			final short mode = events[4];
			final short spriteId = events[5];
			final short actionType = events[6];
			final int flipOn = (events[7] == 0) ? 0 : 1;
			final short x = events[8];
			final short y = events[9];
			final short walkToX = events[10];
			final short walkToY = events[11];
			final short walkSpeed = events[12];
			final short animIndex = events[13];
			final short animCount = events[14];
			final int flipEnd = (events[15] == 0) ? 0 : 1;
			final short u1 = events[16];
			final short u2 = events[17];
			Actor sprite = findSprite(actionType, spriteId);
			if (sprite == null) {
				AppLifecycle.log("sprite controller error:sprite(id==" + spriteId + ") can not be found");
				return;
			}
			// A sprite whose script[0] is 0 is redirected to the player object, so everything
			// below acts on the player.
			if (sprite.script[0] == 0) {
				sprite = Angles.player;
			}
			if (mode == 0) {
				sprite.setAction(0);
			} else if (mode == 2) {
				if (sprite.script[0] == 3) {
					sprite.setAction(4);
				} else {
					sprite.setAction(90);
				}
			}
			// Bit 0x1 of flags follows events[7] and bit 0x4 follows events[15]; each mask clears
			// only its own bit.
			if (mode != 2) {
				if (flipOn != 0) {
					final Actor actor = sprite;
					actor.flags |= 0x1;
				} else {
					final Actor actor2 = sprite;
					actor2.flags &= 0xFFFFFFFE;
				}
				if (x != -1 && y != -1) {
					sprite.x = AppLifecycle.toFixed(x);
					sprite.y = AppLifecycle.toFixed(y);
				}
				if (walkToX != -1 && walkToY != -1 && walkSpeed >= 0) {
					sprite.moveTowardTarget(walkToX, walkToY, walkSpeed);
				}
				if (animIndex >= 0 && animCount != 0) {
					sprite.playAnimation(animIndex, animCount);
				}
				if (flipEnd != 0) {
					final Actor actor3 = sprite;
					actor3.flags |= 0x4;
				} else {
					final Actor actor4 = sprite;
					actor4.flags &= 0xFFFFFFFB;
				}
				// events[17] picks a closing action. A value of 0 gives action 60 to any sprite,
				// and 1 gives action 111 only when the resolved sprite's script[0] is 0. Any other
				// value leaves the action unchanged.
				if (u2 == 0) {
					sprite.setAction(60);
				} else if (u2 == 1 && sprite.script[0] == 0) {
					sprite.setAction(111);
				}
			}
		}
			return;
		// Camera command, with the mode in events[4]: 0 follows the player, 1 scrolls to a
		// scripted target, 2 follows a found sprite, 3 runs the camera path, 4 flashes, 5 toggles
		// shake, 6 requests an area change, and 7 pins the origin.
		case 64: {
			final short cameraMode = events[4];
			final short p94 = events[5];
			final short p95 = events[6];
			final short p96 = events[7];
			final short spriteId2 = events[8];
			final short actionType2 = events[9];
			final short resetPos = events[10];
			final short clamp = events[11];
			final short shakeArg = events[12];
			final int shakeOn = (events[13] == 0) ? 0 : 1;
			final short p97 = events[14];
			final short p98 = events[15];
			final short p99 = events[16];
			final short p100 = events[17];
			if (cameraMode == 0) {
				Angles.activeLevelData = Angles.player;
				Angles.cameraSnap = false;
				Angles.active = false;
			} else if (cameraMode == 1) {
				setScrollTarget(p94, p95, p96);
				Angles.activeLevelData = null;
			} else if (cameraMode == 2) {
				final Actor sprite2 = findSprite(actionType2, spriteId2);
				if (sprite2 == null) {
					AppLifecycle.log("camera controller error:sprite can not be found");
					return;
				}
				Angles.activeLevelData = sprite2;
			} else if (cameraMode == 3) {
				boolean forward = false;
				boolean finish = false;
				// In mode 3, events[10] of -1 finishes the path, 1 runs it forward and any other
				// value runs it backward. events[11] of 1 starts at the path's last point.
				final boolean toEnd = clamp == 1;
				if (resetPos == -1) {
					finish = true;
				} else {
					forward = (resetPos == 1);
				}
				setCameraMode(forward, toEnd, finish);
			} else if (cameraMode == 4) {
				// The flash argument is four times events[12]; for example, 5 gives
				// startFlash(20).
				startFlash(shakeArg * 4);
			} else if (cameraMode == 5) {
				if (shakeOn != 0) {
					setShake((byte)(-1));
				} else {
					setShake((byte)0);
				}
			} else if (cameraMode == 6) {
				// Categories 0 and 2 pass the current category instead of the requested area, so
				// setPendingTarget stays inside the category and only updates areaIndex and the
				// player position. Other categories may trigger a state change and also clear
				// cameraMoving.
				if (Angles.categoryIndex != 0 && Angles.categoryIndex != 2) {
					setPendingTarget(p97, p98, p99, p100);
					Angles.cameraMoving=false;
				} else {
					setPendingTarget(Angles.categoryIndex, p98, p99, p100);
				}
			} else if (cameraMode == 7) {
				Angles.activeLevelData = null;
				// Detaches the camera and moves the origin so the scripted point lies 120 and 160
				// units from it. For the point (300, 400), the origin becomes toFixed(180),
				// toFixed(240).
				Angles.originX = AppLifecycle.toFixed(p99 - 120);
				Angles.originY = AppLifecycle.toFixed(p100 - 160);
			}
		}
			return;
		case 65: {
			applyScriptCommand(events);
		}
			return;
		// Scene event command. When events[5] is 0, it starts the event at most once per flag
		// slot. It then runs up to ten chained commands from events[6] to events[15] in order and
		// advances pageCol.
		case 66: {
			final short sceneId = events[1];
			final short spriteId3 = events[4];
			final int p1 = (events[5] == 0) ? 0 : 1;
			if (p1 == 0) {
				// The run-once check reads layer 0 of this category's flags.
				if (Angles.mapFlagsGrid[Angles.categoryIndex][0][spriteId3] == 1) {
					return;
				}
				// Scans the first 30 mapTiles rows and starts the first one whose first element
				// equals the scene id. With no match, the event fields keep their previous values.
				for (int i = 0; i < 30; ++i) {
					if (Angles.mapTiles[i][0] == sceneId) {
						Angles.eventPending = true;
						Angles.eventSlot = i;
						Angles.pageCol = 0;
						Angles.charIndex = 0;
						--Angles.mapData[i];
						break;
					}
				}
				// Categories 0, 1, 2, 7 and 12 mark layer 0, except in areas 13 and 15, where
				// nothing is marked and the event can run again. Other categories mark the layer
				// given by bonusCount.
				if ((Angles.categoryIndex == 2) || (Angles.categoryIndex == 7) || (Angles.categoryIndex == 0)
						|| (Angles.categoryIndex == 12) || (Angles.categoryIndex == 1)) {
					if (Angles.areaIndex != 13 && Angles.areaIndex != 15) {
						Angles.mapFlagsGrid[Angles.categoryIndex][0][spriteId3] = 1;
					}
				} else {
					Angles.mapFlagsGrid[Angles.categoryIndex][Angles.bonusCount][spriteId3] = 1;
				}
			}
			// Ids of -1 are skipped. Every other id is looked up with findScript and run
			// recursively, so chained commands finish before this one returns, and they may chain
			// further commands of their own.
			for (int j = 0; j < 10; ++j) {
				final short eventId = events[6 + j];
				if (eventId != -1) {
					final short[] lineArgs = findScript(eventId);
					if (lineArgs == null) {
						AppLifecycle.log(new StringBuffer().append("error,,,lc==").append(eventId).toString());
					}
					dispatchCommand(lineArgs);
				}
			}
			++Angles.pageCol;
		}
			return;
		case 69: {
			startScriptWait(events);
		}
			return;
		}
	}

	/**
	 * When finish is set, it only marks the path done and leaves direction and index alone.
	 * Otherwise it selects scroll direction 2 for forward or 3 for backward, and starts
	 * cameraIndex at the last or the first point of ItemConfig.cameraPath.
	 */
	public static void setCameraMode(final boolean forward, final boolean toEnd, final boolean finish) {
		if (finish) {
			Angles.cameraDone = true;
		} else {
			if (forward) {
				AppLifecycle.setScrollDirection(2);
			} else {
				AppLifecycle.setScrollDirection(3);
			}
			if (toEnd) {
				Angles.cameraIndex = ItemConfig.cameraPath.length - 1;
			} else {
				Angles.cameraIndex = 0;
			}
		}
	}

	/**
	 * Returns the first actor whose script[1] equals spriteId, or null if there is none. The
	 * player is checked first, then the requested group, then every other group, skipping null
	 * groups and slots. The requested group's first groupCounts[group] slots are read without null
	 * checks, so they must be filled, and group must be a valid index into groupCounts.
	 */
	public static Actor findSprite(final int group, final int spriteId) {
		if (Angles.player.script[1] == spriteId) {
			return Angles.player;
		}
		for (int i = 0; i < Angles.groupCounts[group]; ++i) {
			if (Angles.mapObjects[group][i].script[1] == spriteId) {
				return Angles.mapObjects[group][i];
			}
		}
		for (int i = 0; i < Angles.groupCounts.length; ++i) {
			if (i != group && Angles.mapObjects[i] != null) {
				for (int j = 0; j < Angles.groupCounts[i]; ++j) {
					if (Angles.mapObjects[i][j] != null && Angles.mapObjects[i][j].script[1] == spriteId) {
						return Angles.mapObjects[i][j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Spawns particles of the given kind at a fixed-point position, with a percent chance taken
	 * from player.stats2[19][2] (10 when that value is 0). A roll of randomInt(0, 100) at or above
	 * the rate cancels the spawn, so at the default rate only rolls 0 to 9 spawn.
	 */
	public static void spawnParticles(final int kind, final int x, final int y) {
		int rate = 0;
		if (Angles.player.stats2[19][2] == 0) {
			rate = 10;
		} else {
			rate = Angles.player.stats2[19][2];
		}
		if (AppLifecycle.randomInt(0, 100) >= rate) {
			return;
		}
		// The cap is 1 when stats2[19][4] is 0; otherwise it is the value in stats2[19][3].
		int max = 0;
		if (Angles.player.stats2[19][4] == 0) {
			max = 1;
		} else {
			max = Angles.player.stats2[19][3];
		}
		int c = 0;
		// One script array, holding the position in whole units, is shared by every particle this
		// call spawns.
		final short[] ks = { 91, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), 0, (short) kind };
		// Fills free slots in order and returns on reaching a free slot once the cap is met, so a
		// nearly full pool spawns fewer particles or none.
		for (int i = 0; i < Angles.activeObjects.length; ++i) {
			if (Angles.activeObjects[i] == null) {
				if (c >= max) {
					return;
				}
				Angles.activeObjects[i] = new Actor();
				Angles.activeObjects[i].setScript(ks);
				Angles.activeObjects[i].setSprite(Angles.sp1st[25]);
				Angles.activeObjects[i].x = x;
				Angles.activeObjects[i].y = y;
				// Angles are multiples of 36; for example, slot 2 with a roll of 5 gets 72 + 180 =
				// 252.
				Angles.activeObjects[i].angle = i * 36 + AppLifecycle.randomInt(5, 11) * 36;
				Angles.activeObjects[i].velocity = 0;
				Angles.activeObjects[i].accel = 1;
				Angles.activeObjects[i].targetVelocity = 100;
				Angles.activeObjects[i].setAction(82);
				// The animation index is three times kind, so kind 2 plays animation 6.
				Angles.activeObjects[i].playAnimation(kind * 3, -1);
				++c;
			}
		}
	}

	/**
	 * Frees particles that are already in state 84 before updating the rest. A particle that
	 * reaches 84 during this update is still queued for drawing on layer 4 this frame and is freed
	 * on the next call.
	 */
	public static void updateParticles() {
		if (Angles.activeObjects != null) {
			for (int i = 0; i < Angles.activeObjects.length; ++i) {
				if (Angles.activeObjects[i] != null) {
					if (Angles.activeObjects[i].state == 84) {
						Angles.activeObjects[i] = null;
					} else {
						Angles.activeObjects[i].update();
						enqueueDrawable(Angles.activeObjects[i], 4);
					}
				}
			}
		}
	}

	/**
	 * Builds an effect of type id around a fixed-point position. Ids 0 to 3 replace burstSprites
	 * with a formation sized by patternId and set burstActive. Ids 4 and 5 drop one Npc on a
	 * target or a random point, and id 6 adds one moving Npc. For ids 0 to 3, an unlisted
	 * patternId leaves an empty burst array and does not touch burstActive.
	 */
	public static void spawnEffect(final byte id, final int patternId, final int x, final int y) {
		if (id == 0) {
			int number = 0;
			if (patternId == 1) {
				number = 1;
			} else if (patternId == 2) {
				number = 5;
			} else if (patternId == 3) {
				number = 11;
			} else if (patternId == 4) {
				number = 20;
			}
			if (number > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] script = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			// The array is always new, so the null test below always passes and any earlier burst
			// is dropped.
			Angles.burstSprites = new Npc[number];
			for (int i = 0; i < number; ++i) {
				if (Angles.burstSprites[i] == null) {
					Angles.burstSprites[i] = new Npc();
					Angles.burstSprites[i].setScript(script);
					Angles.burstSprites[i].setSprite(Angles.sp1st[3]);
					Angles.burstSprites[i].x = x;
					Angles.burstSprites[i].y = y;
					Angles.burstSprites[i].loadItemStats();
					// Pattern 4 builds two chains of 10, each member linked to the one before it.
					// The first chain starts toFixed(40) left of the position and the second
					// toFixed(40) right of it, and later members are spaced 36 apart in angle. The
					// right shift halves every vertical offset.
					if (patternId == 4) {
						if (i < 10) {
							if (i == 0) {
								Angles.burstSprites[i].x = x - AppLifecycle.toFixed(40);
								Angles.burstSprites[i].y = y;
								Angles.burstSprites[i].setAction(80);
							} else if (i > 0) {
								int yOffset = 36 * i;
								// The radius is 40 plus n6. Up to 180, n6 uses the sine of half
								// the angle; past 180, it is 40 minus the cosine of half the
								// angle. In both cases the value is scaled by 40 and shifted right
								// by 8.
								int n6 = 40 * sin(yOffset >> 1) >> 8;
								if (yOffset > 180) {
									n6 = (-40 * cos(yOffset >> 1) >> 8) + 40;
								}
								Angles.burstSprites[i].x = x + (40 + n6) * cos(-180 + yOffset);
								Angles.burstSprites[i].y = y + ((40 + n6) * sin(-180 + yOffset) >> 1);
								Angles.burstSprites[i].linked = Angles.burstSprites[i - 1];
							}
						} else {
							final int tmpI = i - 10;
							if (tmpI == 0) {
								Angles.burstSprites[i].x = x + AppLifecycle.toFixed(40);
								Angles.burstSprites[i].y = y;
								Angles.burstSprites[i].setAction(80);
							} else if (tmpI > 0) {
								int yOffset = 36 * tmpI;
								int n6 = 40 * sin(yOffset >> 1) >> 8;
								if (yOffset > 180) {
									n6 = (-40 * cos(yOffset >> 1) >> 8) + 40;
								}
								Angles.burstSprites[i].x = x + (40 + n6) * cos(yOffset);
								Angles.burstSprites[i].y = y + ((40 + n6) * sin(yOffset) >> 1);
								Angles.burstSprites[i].linked = Angles.burstSprites[i - 1];
							}
						}
					} else if (i > 4) {
						Angles.burstSprites[i].linked = Angles.burstSprites[1];
						Angles.burstSprites[i].moveMode = 2;
						Angles.burstSprites[i].direction = 60 * (i - 5);
						Angles.burstSprites[i].setAction(0);
					} else if (i > 0) {
						Angles.burstSprites[i].linked = Angles.burstSprites[0];
						Angles.burstSprites[i].moveMode = 1;
						Angles.burstSprites[i].direction = 90 * (i - 1);
						Angles.burstSprites[i].setAction(0);
					} else if (i == 0) {
						Angles.burstSprites[i].setAction(80);
					}
				}
			}
		} else if (id == 1) {
			// Id 1 has sizes 1, 5, 13 or 10, and sets positions directly with radii of 55, 65 or
			// 100 and halved vertical offsets.
			int tmpLen = 0;
			if (patternId == 1) {
				tmpLen = 1;
			} else if (patternId == 2) {
				tmpLen = 5;
			} else if (patternId == 3) {
				tmpLen = 13;
			} else if (patternId == 4) {
				tmpLen = 10;
			}
			if (tmpLen > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] marrtest5 = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[tmpLen];
			for (int j = 0; j < tmpLen; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(marrtest5);
					Angles.burstSprites[j].setSprite(Angles.sp1st[3]);
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].x = x;
						Angles.burstSprites[j].y = y - 5;
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 2) {
						// Pattern 2 places a hub 5 units above the position plus four linked
						// sprites at radius 55 in steps of 90, using moveMode 1.
						if (j > 0) {
							Angles.burstSprites[j].x = x + 55 * cos(90 * (j - 1));
							Angles.burstSprites[j].y = y + (55 * sin(90 * (j - 1)) >> 1);
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].x = x;
							Angles.burstSprites[j].y = y - 5;
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 3) {
						// Pattern 3 adds to the pattern 2 layout an outer ring of eight sprites at
						// radius 100 in steps of 45, using moveMode 2.
						if (j > 4) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].x = x + 100 * cos(45 * (j - 5));
							Angles.burstSprites[j].y = y + (100 * sin(45 * (j - 5)) >> 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 2;
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].x = x + 55 * cos(90 * (j - 1));
							Angles.burstSprites[j].y = y + (55 * sin(90 * (j - 1)) >> 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].x = x;
							Angles.burstSprites[j].y = y - 5;
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 4) {
						// Pattern 4 is one chain of 10: four sprites at radius 65 in steps of 90,
						// then six at radius 100 in steps of 60, each linked to the one before it.
						// Only slot 0 gets action 80.
						if (j > 3) {
							Angles.burstSprites[j].x = x + 100 * cos(60 * (j - 4));
							Angles.burstSprites[j].y = y + (100 * sin(60 * (j - 4)) >> 1);
							Angles.burstSprites[j].linked = Angles.burstSprites[j - 1];
							Angles.burstSprites[j].setAction(0);
						} else {
							Angles.burstSprites[j].x = x + 65 * cos(90 * j);
							Angles.burstSprites[j].y = y + (65 * sin(90 * j) >> 1);
							if (j > 0) {
								Angles.burstSprites[j].linked = Angles.burstSprites[j - 1];
								Angles.burstSprites[j].setAction(0);
							} else {
								Angles.burstSprites[j].setAction(80);
							}
						}
					}
				}
			}
		} else if (id == 2) {
			// Id 2 has sizes 4, 1, 5 or 21. Only pattern 1 offsets positions, placing four
			// unlinked sprites at radius 55.
			int tmpLen = 0;
			if (patternId == 1) {
				tmpLen = 4;
			} else if (patternId == 2) {
				tmpLen = 1;
			} else if (patternId == 3) {
				tmpLen = 5;
			} else if (patternId == 4) {
				tmpLen = 21;
			}
			if (tmpLen > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] marrtest5 = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[tmpLen];
			for (int j = 0; j < tmpLen; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(marrtest5);
					Angles.burstSprites[j].setSprite(Angles.sp1st[3]);
					Angles.burstSprites[j].x = x;
					Angles.burstSprites[j].y = y;
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].x = x + 55 * cos(90 * j);
						Angles.burstSprites[j].y = y + (55 * sin(90 * j) >> 1);
						Angles.burstSprites[j].setAction(80);
						Angles.burstSprites[j].moveMode = 0;
					} else if (patternId == 2) {
						Angles.burstSprites[j].setAction(80);
						Angles.burstSprites[j].moveMode = 0;
					} else if (patternId == 3) {
						if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].setAction(80);
							Angles.burstSprites[j].moveMode = 0;
						}
					} else if (patternId == 4) {
						// Pattern 4 builds rings: slots 1 to 4 use moveMode 1, 5 to 12 use
						// moveMode 2 and 13 to 20 use moveMode 3, all linked to slot 0. The outer
						// two rings share the direction formula 45*(j-5), so slot 5 gets 0 and
						// slot 13 gets 360.
						if (j > 12) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 3;
							Angles.burstSprites[j].direction = 45 * (j - 5);
							Angles.burstSprites[j].setAction(0);
						} else if (j > 4) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 2;
							Angles.burstSprites[j].direction = 45 * (j - 5);
							Angles.burstSprites[j].setAction(0);
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 1;
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(0);
						} else if (j == 0) {
							Angles.burstSprites[j].setAction(80);
						}
					}
				}
			}
		} else if (id == 3) {
			// Id 3 has sizes 6, 4, 10 or 13 and sets the sprite per pattern. Patterns 1 and 2 give
			// every slot action 80, with directions in steps of 60 or 90 counted from slot 1, so
			// slot 0 gets -60 or -90.
			int tmpLen = 0;
			if (patternId == 1) {
				tmpLen = 6;
			} else if (patternId == 2) {
				tmpLen = 4;
			} else if (patternId == 3) {
				tmpLen = 10;
			} else if (patternId == 4) {
				tmpLen = 13;
			}
			if (tmpLen > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] marrtest5 = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[tmpLen];
			for (int j = 0; j < tmpLen; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(marrtest5);
					Angles.burstSprites[j].x = x;
					Angles.burstSprites[j].y = y;
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].setSprite(Angles.sp1st[3]);
						Angles.burstSprites[j].direction = 60 * (j - 1);
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 2) {
						Angles.burstSprites[j].setSprite(Angles.sp1st[3]);
						Angles.burstSprites[j].direction = 90 * (j - 1);
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 3) {
						Angles.burstSprites[j].setSprite(Angles.sp1st[3]);
						if (j > 3) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 60 * (j - 1);
							Angles.burstSprites[j].setAction(0);
						} else {
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 4) {
						// Pattern 4 uses the sheet at 3 plus sumFrameCounts(1). Slots 1 to 6
						// circle slot 0 at directions 30 to 330, and slots from 7 on link to slot
						// 1 in moveMode 2.
						Angles.burstSprites[j].setSprite(Angles.sp1st[3 + sumFrameCounts(1)]);
						if (j > 6) {
							Angles.burstSprites[j].linked = Angles.burstSprites[1];
							Angles.burstSprites[j].direction = 60 * (j - 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 2;
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 60 * (j - 1) + 30;
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].setAction(80);
						}
					}
				}
			}
		} else if (id == 4) {
			// Id 4 counts the targetable enemies in the areaIndex group that are not in state 90
			// and pass checkCollision, and picks the one at the rolled position p2. With fewer
			// than p2 + 1 candidates, it falls back to a random point.
			int q = 0;
			int p2 = AppLifecycle.randomInt(0, 10);
			Actor enm = null;
			if (Angles.enemyBullets == null) {
				Angles.enemyBullets = new Npc[10];
			}
			for (int k = 0; k < Angles.groupCounts[Angles.areaIndex]; ++k) {
				final Actor en = Angles.mapObjects[Angles.areaIndex][k];
				if (en != null && en.state != 90 && en.checkCollision()) {
					if (Npc.isTargetable(en.getScript(0))) {
						if (q == p2) {
							enm = en;
							break;
						}
						++q;
					}
				}
			}
			int tx = 0;
			int ty = 0;
			// The random point has x from 0 to 240 whole units plus originX, and y from 192 to
			// 320. originY is added to y only when the Npc is placed below.
			tx = AppLifecycle.toFixed(AppLifecycle.randomInt(0, 240)) + Angles.originX;
			ty = AppLifecycle.toFixed(AppLifecycle.randomInt(192, 320));
			if (enm != null) {
				tx = enm.x;
				ty = enm.y;
			}
			final short[] marrtest6 = { 90, -100, (short) AppLifecycle.fromFixed(tx), (short) AppLifecycle.fromFixed(ty), (short) id };
			// Takes the first free slot of the 10 bullet slots and stops there; when every slot is
			// taken, nothing spawns.
			for (int l = 0; l < 10; ++l) {
				if (Angles.enemyBullets[l] == null) {
					Angles.enemyBullets[l] = new Npc();
					Angles.enemyBullets[l].setScript(marrtest6);
					Angles.enemyBullets[l].setSprite(Angles.sp1st[3]);
					Angles.enemyBullets[l].loadItemStats();
					if (enm != null) {
						Angles.enemyBullets[l].linked = enm;
					}
					Angles.enemyBullets[l].x = tx;
					Angles.enemyBullets[l].y = ty + Angles.originY;
					Angles.enemyBullets[l].height = AppLifecycle.toFixed(320);
					Angles.enemyBullets[l].setAction(80);
					break;
				}
			}
		} else if (id == 5) {
			// Id 5 targets the player when the roll is above 7; otherwise it picks a random point
			// the same way id 4 does. It searches only the first 10 of the 20 effect slots.
			int q = 0;
			Actor enm = null;
			q = AppLifecycle.randomInt(0, 10);
			if (Angles.effects == null) {
				Angles.effects = new Npc[20];
			}
			if (q > 7) {
				enm = Angles.player;
			}
			int tx2 = 0;
			int ty2 = 0;
			tx2 = AppLifecycle.toFixed(AppLifecycle.randomInt(0, 240)) + Angles.originX;
			ty2 = AppLifecycle.toFixed(AppLifecycle.randomInt(192, 320));
			if (enm != null) {
				tx2 = enm.x;
				ty2 = enm.y;
			}
			final short[] marrtest7 = { 89, -100, (short) AppLifecycle.fromFixed(tx2), (short) AppLifecycle.fromFixed(ty2),
					(short) id };
			for (int m = 0; m < 10; ++m) {
				if (Angles.effects[m] == null) {
					Angles.effects[m] = new Npc();
					Angles.effects[m].setScript(marrtest7);
					Angles.effects[m].setSprite(Angles.sp1st[1 + sumFrameCounts(7)]);
					Angles.effects[m].loadItemStats();
					Angles.effects[m].x = tx2;
					Angles.effects[m].y = ty2 + Angles.originY;
					Angles.effects[m].height = AppLifecycle.toFixed(320);
					Angles.effects[m].setAction(80);
					break;
				}
			}
		} else if (id == 6) {
			// Id 6 places one Npc at the given position in the first free slot of the 20 effect
			// slots, passing toFixed(randomInt(4, 8)) as the second argument to setMotion. A
			// patternId of 0 faces it 180 and 1 faces it 0; any other value keeps its default
			// facing.
			if (Angles.effects == null) {
				Angles.effects = new Npc[20];
			}
			final short[] marrtest8 = { 89, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id };
			for (int n2 = 0; n2 < 20; ++n2) {
				if (Angles.effects[n2] == null) {
					Angles.effects[n2] = new Npc();
					Angles.effects[n2].setScript(marrtest8);
					Angles.effects[n2].setSprite(Angles.sp1st[0 + sumFrameCounts(8)]);
					Angles.effects[n2].setAction(80);
					Angles.effects[n2].x = x;
					Angles.effects[n2].y = y;
					Angles.effects[n2].loadItemStats();
					Angles.effects[n2].setMotion(-1, AppLifecycle.toFixed(AppLifecycle.randomInt(4, 8)), 0);
					if (patternId == 0) {
						Angles.effects[n2].setFacing(180);
						break;
					}
					if (patternId == 1) {
						Angles.effects[n2].setFacing(0);
						break;
					}
					break;
				}
			}
		}
	}

}
