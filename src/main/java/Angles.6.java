/*
 * Builds actors from short-array commands, sorts them into rectangular areas, and each frame
 * updates the actors of the current area and files them into six draw queues ordered by y.
 * createActor turns one command into an actor, or into a cached or registered script for the table
 * opcodes. buildObjectGrid then reads the opcode-59 entries as area rectangles and distributes the
 * remaining actors among them. updateFrame runs the player, camera and boss, updates and enqueues
 * the current area's actors, and advances the world helpers. stepQueue draws one queue that
 * updateFrame filled. All state is static and shared by these methods, so the steps depend on
 * running in this order.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Angles extends GameBase {

	/**
	 * Public static image; no method shown here reads or writes it.
	 */
	public static Image backImage = null;

	static byte mode = 0;
	static int tick = 0;
	static int elapsed = 0;

	static short[][] tileGrid = null;

	static int timer = 0;
	static byte subMode = 0;
	static byte selection = -1;
	/**
	 * Static handle shared by the class; no method shown here reads or writes it.
	 */
	static Controller controller;
	static boolean paused;
	static SpriteSet sharedSprites = new SpriteSet();
	public static boolean finished = false;
	static int offsetX = 0;
	static int offsetY = 0;
	static boolean enabled = true;
	static int waitCounter = 0;

	/**
	 * Set by assignToZone when it places the opcode-0 actor; updateFrame calls update on it every
	 * frame and assumes it is non-null.
	 */
	static Player player;
	/**
	 * Set by assignToZone for the opcode-3 actor; may stay null, and updateFrame checks for that.
	 */
	static Actor camera;
	/**
	 * Set by assignToZone for the opcode-75 actor; used by updateFrame only while categoryIndex is
	 * 4.
	 */
	static MovingActor boss;

	/**
	 * Sprite sets indexed either as an offset plus groupStartIndex(group) or directly, as with
	 * entries 25 and 30 or cmd[6] for opcode 107.
	 */
	static SpriteSet[] sprites = new SpriteSet[88];

	/**
	 * Selects per-category behaviour: player flags, which queue-0 draws are dropped, random start
	 * animations and boss handling.
	 */
	public static int categoryIndex = -1;

	/**
	 * Index into mapObjects and groupCounts of the area that updateFrame processes.
	 */
	public static int areaIndex = 0;
	public static int bonusCount = 0;

	/**
	 * Horizontal reference in world units; enqueueDrawable compares each actor's screen x against
	 * it to cull distant actors.
	 */
	public static int originX = 0;

	/**
	 * One row per area: [left, top, right, bottom] in command units, built from opcode-59 entries.
	 * The rows are converted with toWorld before being compared to actor positions.
	 */
	public static int[][] areaBounds;
	/** Actors assigned to each area. */
	public static Actor[][] mapObjects;
	/** How many entries are filled per area. */
	public static byte[] groupCounts;
	/**
	 * Number of leading entries of the areaObjects array that buildObjectGrid scans.
	 */
	public static short entityCount = 0;
	/**
	 * Script data keyed by its id. The ids are referenced from mapTiles.
	 */
	public static Hashtable cache = new Hashtable();
	/**
	 * Per slot, ids of scripts to be looked up in cache, ordered by their
	 * order value.
	 */
	public static short[][] mapTiles = null;

	/**
	 * Per slot, set to 1 once registerScript has stored an order-0 script in entry 0 of that slot.
	 */
	public static byte[] mapData = null;

	public static int playerX = 0;
	public static int playerY = 0;

	/**
	 * Six queues, one per layer 0 to 5, each kept sorted by ascending y. They are created lazily
	 * on the first updateFrame call.
	 */
	public static Vector[] drawQueues;

	/**
	 * The three markers are created lazily once and then reused, so they keep the position of the
	 * first opcode-28 or opcode-27 actor that produced them.
	 */
	public static Actor firstMarker;
	public static Actor secondMarker;
	public static Actor thirdMarker;

	static boolean dialogActive = false;
	public static Actor[] pendingActors = new Actor[10];
	public static int selectedIndex = -1;
	static int updateCount = 0;

	static boolean inChoiceDialog;
	static boolean dragging = false;
	/**
	 * While true, updateFrame still queues actors for drawing but skips all actor, world, hit and
	 * shot updates and marker animation.
	 */
	static boolean dropped = false;

	/**
	 * Reads cmd[0] as the opcode and returns a configured actor, or null for table opcodes and
	 * unknown opcodes. Most branches pick a sprite set as an offset plus groupStartIndex(group).
	 * For example, opcode 13 uses sprites[3 + groupStartIndex(2)]. The command array is kept as
	 * the actor's script, so later code reads its fields, such as cmd[4] for animation or layer,
	 * cmd[5] and cmd[6].
	 */
	public static Actor createActor(short[] cmd) {
		Actor created = null;
		int cmd_idx = 0;
		switch (cmd[cmd_idx++]) { // opcode

			case 0: // player
				created = new Player();
				created.setSprites(sprites[0 + groupStartIndex(0)]);
				created.setScript(cmd);
				created.setMode(0);
				// Every category except 1 gives the player flag 128.
				if (categoryIndex != 1) {
					created.flags |= 128;
				}
				created.setAngle(0);
				created.prepare();
				created.setActive(true);
				break;
			case 1:
				created = new MovingActor();
				created.setSprites(sprites[0 + groupStartIndex(4)]);
				created.setScript(cmd);
				created.setMode(0);
				created.setAngle(180);
				created.prepare();
				created.setActive(true);
				break;
			case 2:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 3:
				// Opcode 3 is the actor that assignToZone stores as camera. It gets mode 4 and is
				// neither prepared nor activated here.
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(0)]);
				created.setMode(4);
				break;
			case 4:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(8)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 5:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(9)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 6:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(11)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 7:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(10)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 8:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(7)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 9:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 10:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 11:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[4 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 12:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[2 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(3);
				created.prepare();
				created.setActive(true);
				break;
			case 13:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[3 + groupStartIndex(2)]);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 14:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(4)]);
				created.playAnimation(1, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 15:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[2 + groupStartIndex(4)]);
				created.playAnimation(0, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 16:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(5)]);
				created.playAnimation(12, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 17:
				created = new MovingActor();
				// Overwrites cmd[4] in the caller's array before it becomes the script, so any
				// later reader of this command sees 1. Opcodes 19 and 21 do the same.
				cmd[4] = 1;
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(5)]);
				created.playAnimation(4, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 18:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(5)]);
				created.playAnimation(21, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 19:
				created = new MovingActor();
				cmd[4] = 1;
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(5)]);
				created.playAnimation(2, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 20:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(6)]);
				created.playAnimation(4, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 21:
				created = new MovingActor();
				cmd[4] = 2;
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(6)]);
				created.playAnimation(4, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 22:
				created = new MovingActor();
				created.setScript(cmd);
				created.setSprites(sprites[2 + groupStartIndex(6)]);
				created.playAnimation(4, -1);
				created.setAngle(180);
				created.setMode(0);
				created.prepare();
				created.setActive(true);
				break;
			case 24:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(0, -1);
				break;
			case 25:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(1, -1);
				break;
			case 26:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(2, -1);
				break;
			case 27:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(4, -1);
				break;
			case 28:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(6, -1);
				break;
			case 30:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[1 + groupStartIndex(3)]);
				created.playAnimation(cmd[4], -1);
				break;
			case 52:
				created = new Actor();
				created.setSprites(sprites[2 + groupStartIndex(13)]);
				created.setScript(cmd);
				// cmd[6] selects the mode: 0 gives mode 0 and 1 gives mode 2. Any other value
				// leaves the mode unset.
				if (cmd[6] == 0) {
					created.setMode(0);
				} else if (cmd[6] == 1) {
					created.setMode(2);
				}
				break;
			case 53:
				created = new Actor();
				created.setSprites(sprites[2 + groupStartIndex(13)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 54:
				created = new Actor();
				created.setSprites(sprites[3 + groupStartIndex(13)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 56:
				created = new Actor();
				created.setSprites(sprites[5 + groupStartIndex(13)]);
				created.playAnimation(0, -1);
				created.setScript(cmd);
				break;
			case 57:
				created = new Actor();
				created.setSprites(sprites[6 + groupStartIndex(13)]);
				created.playAnimation(0, -1);
				created.setScript(cmd);
				break;
			case 59:
				// Opcode 59 entries get no sprites; buildObjectGrid reads them as area rectangles
				// and never places them in an area.
				created = new Actor();
				created.setScript(cmd);
				break;
			case 60:
				created = new Actor();
				created.setSprites(sprites[2 + groupStartIndex(12)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 61:
				created = new Actor();
				created.setSprites(sprites[2 + groupStartIndex(12)]);
				created.setScript(cmd);
				if (categoryIndex == 1) {
					created.setMode(2);
				} else {
					created.setMode(0);
				}
				break;
			case 62:
				created = new Actor();
				created.setSprites(sprites[2 + groupStartIndex(12)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 63:
			case 64:
			case 65:
			case 69:
				// Table opcodes only store the whole command in cache under its id cmd[1] and
				// create no actor. For example, {63, 12, ...} becomes retrievable with
				// findScript(12).
				Integer key = new Integer(cmd[1]);
				cache.put(key, cmd);
				break;
			case 66:
				// Inserts the command into mapTiles by slot and order and caches it; no actor is
				// returned.
				registerScript(cmd);
				break;
			case 67:
				created = new Actor();
				created.setScript(cmd);
				created.setMode(0);
				break;
			case 70:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 71:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setMode(2);
				} else {
					created.setMode(0);
				}
				break;
			case 72:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 73:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 74:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);

				// cmd[4] sets both the animation and the mode: 23 gives mode 2, 24 gives mode 0,
				// 25 gives mode 1. Other values leave the mode unset.
				if (cmd[4] == 23) {
					created.setMode(2);
				} else if (cmd[4] == 24) {
					created.setMode(0);
				} else if (cmd[4] == 25) {
					created.setMode(1);
				}
				break;
			case 75:
				// Opcode 75 is the actor that assignToZone stores as boss. It is angled 0 instead
				// of the 180 used by the other moving actors.
				created = new MovingActor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(26, -1);
				created.setScript(cmd);
				created.setAngle(0);
				break;
			case 76:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(16)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 78:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(16)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setMode(2);
				} else {
					created.setMode(0);
				}
				break;
			case 79:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(16)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 80: {
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(15)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			}
			case 81: {
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(15)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setMode(2);
				} else {
					created.setMode(0);
				}
				break;
			}
			case 82: {
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(15)]);
				created.playAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			}
			case 83:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(15)]);
				created.setScript(cmd);
				created.setMode(0);
				break;
			case 84:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(15)]);
				created.setScript(cmd);
				created.setMode(0);
				break;
			case 88:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[2 + groupStartIndex(14)]);
				created.playAnimation(cmd[4], -1);
				break;
			case 92:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[30]);
				break;
			case 93:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(3, -1);
				break;
			case 94:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[0 + groupStartIndex(3)]);
				created.playAnimation(5, -1);
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
				created = new Actor();
				created.setScript(cmd);
				created.setSprites(sprites[25]);
				break;

			case 107:
				created = new Actor();
				// cmd[6] indexes sprites directly here, not through groupStartIndex, so it must
				// lie within 0 to 87.
				created.setSprites(sprites[cmd[6]]);
				created.setScript(cmd);
				// An id of -90 starts on animation 7 or 8 depending on the random draw. Otherwise
				// the actor starts on animation 0, unless categoryIndex is 4, where the start
				// index also comes from random(0, 2).
				if (cmd[1] == -90) {
					created.playAnimation(GameBase.random(0, 2) == 0 ? 7 : 8, -1);
				} else {
					int rand = 0;

					if (categoryIndex == 4) {
						rand = GameBase.random(0, 2);
					}
					created.playAnimation(rand, -1);
				}
				if (cmd[5] > 0) {
					created.setVariant(2);
				}
				break;
			case 111:
				created = new Actor();
				created.setSprites(sprites[1 + groupStartIndex(14)]);
				created.playAnimation(5, -1);
				created.setScript(cmd);
				created.facing = 170;

				// cmd[5] is converted from command units to world units with the same toWorld used
				// for positions.
				created.moveDistance = GameBase.toWorld(cmd[5]);
				break;

			default:
				break;
		}

		// Positions are converted only for created actors; cached or registered commands keep
		// cmd[2] and cmd[3] unconverted.
		if (created != null) {
			created.x = GameBase.toWorld(cmd[2]);
			created.y = GameBase.toWorld(cmd[3]);
		}
		return created;
	}

	/**
	 * The player, camera and boss are updated before the queues are cleared, so their new
	 * positions are current when the area actors are sorted. They are enqueued last, at layers 4,
	 * 5 and 4, which affects only their order among actors with equal y.
	 */
	public static void updateFrame() {

		if (drawQueues == null) {

			drawQueues = new Vector[6];

			// Six queues match the layer values 0 to 5 chosen below.
			for (int i = 0; i < 6; i++) {
				drawQueues[i] = new Vector(20);
			}

		}

		player.update();

		if (camera != null) {
			camera.runState();
		}

		if (categoryIndex == 4 && boss != null) {
			boss.runState();
		}

		clearDrawQueues();

		// Only the current area's filled entries, 0 to groupCounts[areaIndex] - 1, are visited;
		// other areas stay frozen.
		for (int i = 0; i < groupCounts[areaIndex]; i++) {
			Actor actor = mapObjects[areaIndex][i];

			// Actors in state 90 are skipped entirely, markers included.
			if (actor == null || actor.state == 90) continue;

			short layer = 4;
			// Only actors for which checkCollision returns true are handled. Opcode-0 entries are
			// excluded because the player is enqueued separately at the end of this method.
			if (actor.checkCollision() && actor.script[0] != 0) {

				if (actor.script[0] == 55 || actor.script[0] == 86 || actor.script[0] == 85 || actor.script[0] == 87) {
					layer = 0;
				} else if (actor.script[0] == 56) {
					layer = 1;
				} else if (actor.script[0] == 57) {
					layer = 2;
				} else if (actor.script[0] == 58) {
					layer = 5;
				} else if (actor.script[0] == 107) {
					// Opcodes 107, 108, 110 and 111 take their layer from script[4], which must be
					// 0 to 5 to index drawQueues.
					layer = actor.script[4];
				} else if (actor.script[0] == 108) {
					layer = actor.script[4];
				} else if (actor.script[0] == 110) {
					layer = actor.script[4];
				} else if (actor.script[0] == 60 || actor.script[0] == 76 || actor.script[0] == 70 || actor.script[0] == 80) {

					// script[5] maps 2, 3, 4 and 5 to layers 0 to 3. Other values keep the default
					// layer 4.
					switch (actor.script[5]) {
						case 2:
							layer = 0;
							break;
						case 3:
							layer = 1;
							break;
						case 4:
							layer = 2;
							break;
						case 5:
							layer = 3;
							// Under script[5] 5, animations 7 and 8 move the actor from layer 3 up
							// to layer 5.
							if (actor.currentAnimation() == 8 || actor.currentAnimation() == 7) {
								layer = 5;
							}
							break;
					}

				} else if (actor.script[0] == 73 || actor.script[0] == 83) {
					layer = 3;
				} else if (actor.script[0] == 111) {
					layer = actor.script[4];
				}

				// Checked after the chain so opcode 3 always ends on layer 5.
				if (actor.script[0] == 3) {
					layer = 5;
				}

				// Markers are handled even when the actor is in state -2 and is itself neither
				// updated nor drawn.
				placeMarkerA(actor, layer);

				if (actor.state != -2 && actor.state != 90) {

					if (!dropped) {
						actor.update();
					}

					enqueueDrawable(actor, layer);
				}

				placeMarkerB(actor, layer);

			}

		}

		// World, actor, hit and shot updates run after every area actor has been updated and
		// queued.
		if (!dropped) {

			updateWorld();
			updateActors();
			updatePendingHits();
			updatePendingShots();

		}

		enqueueDrawable(player, 4);

		if (camera != null) {
			enqueueDrawable(camera, 5);
		}

		if (categoryIndex == 4 && boss != null) {
			enqueueDrawable(boss, 4);
		}

	}

	/**
	 * Opcode 28 drives firstMarker and opcode 27 drives secondMarker. Each marker is built once by
	 * createEffect with opcode 93 at the actor's script position and is then animated and queued
	 * on the actor's layer.
	 */
	public static void placeMarkerA(Actor actor, int layer) {

		if (actor.script[0] == 28) {
			if (firstMarker == null) {
				firstMarker = createEffect(new short[]{93, 999, actor.script[2], actor.script[3]}, 3);
			}

			if (!dropped) {
				firstMarker.animate();
			}

			enqueueDrawable(firstMarker, layer);
		}

		if (actor.script[0] == 27) {
			if (secondMarker == null) {
				secondMarker = createEffect(new short[]{93, 999, actor.script[2], actor.script[3]}, 3);
			}

			if (!dropped) {
				secondMarker.animate();
			}

			enqueueDrawable(secondMarker, layer);
		}

	}

	/**
	 * Called after the actor itself is queued. Only opcode 27 gets this marker, built once with
	 * opcode 94 and queued on the actor's layer.
	 */
	public static void placeMarkerB(Actor actor, int layer) {

		if (actor.script[0] == 27) {
			if (thirdMarker == null) {
				thirdMarker = createEffect(new short[]{94, 999, actor.script[2], actor.script[3]}, 5);
			}

			if (!dropped) {
				thirdMarker.animate();
			}

			enqueueDrawable(thirdMarker, layer);
		}

	}

	/**
	 * Two passes let every overlay in the queue draw after every body in that queue. Actors with
	 * opcode 0 always draw; all others are hidden while inChoiceDialog or dragging is set.
	 */
	public static void stepQueue(int drawQueueIndex) {
		Actor item = null;

		for (int i = 0; i < drawQueues[drawQueueIndex].size(); i++) {

			item = (Actor) drawQueues[drawQueueIndex].elementAt(i);

			if (item.script[0] == 0) {
				item.draw();
			} else {
				if (!inChoiceDialog && !dragging) {
					item.draw();
				}
			}
		}

		for (int i = 0; i < drawQueues[drawQueueIndex].size(); i++) {

			item = (Actor) drawQueues[drawQueueIndex].elementAt(i);

			if (item.script[0] == 0) {
				item.drawOverlay();
			} else {
				if (!inChoiceDialog && !dragging) {
					item.drawOverlay();
				}
			}
		}

	}

	/**
	 * Requests for queues 1 and 2 are discarded, and queue 0 is discarded for categories 0, 1, 2,
	 * 7, 12 and 13.
	 */
	public static void enqueueDrawable(Actor actor, int queueIndex) {
		Actor tempItem = null;
		if (queueIndex == 2 || queueIndex == 1) return;
		if (queueIndex == 0 && (categoryIndex == 0 || categoryIndex == 1 || categoryIndex == 2 || categoryIndex == 13 || categoryIndex == 12 || categoryIndex == 7)) return;
		// skip actors too far from the visible area
		if ((actor.script[0] != 8 && actor.script[0] != 4 && actor.script[0] != 5 && actor.script[0] != 11 && actor.script[0] != 76) &&
				GameBase.abs(GameBase.toScreen(actor.x) - GameBase.toScreen(originX) - 120) > 240) return;

		int i = 0;

		// keep each queue sorted by y
		for (i = 0; i < drawQueues[queueIndex].size(); i++) {

			tempItem = (Actor) drawQueues[queueIndex].elementAt(i);

			// Stops at the first queued actor with strictly greater y, so an actor with equal y
			// goes after the existing ones and ties keep their insertion order.
			if (actor.y < tempItem.y) {
				break;
			}

		}

		drawQueues[queueIndex].insertElementAt(actor, i);

	}

	/**
	 * mapObjects must already be allocated with rows for every area, and entityCount must already
	 * count the entries to scan. Opcode-8 actors always go to area 20, so that index must exist as
	 * well.
	 */
	public static void buildObjectGrid(int categoryCount, Actor[] areaObjects) {
		areaBounds = new int[categoryCount][4];
		groupCounts = new byte[categoryCount];

		// The first pass builds the rectangles. For example, script {59, id, 10, 20, k, 100, 50}
		// sets area k to [10, 20, 110, 70]. script[4] must be below categoryCount.
		for (int i = 0; i < entityCount; i++) {
			Actor actor = areaObjects[i];
			if (actor == null || actor.script[0] != 59) continue;
			// This local shadows the static categoryIndex inside the loop.
			short categoryIndex = actor.script[4];

			areaBounds[categoryIndex][0] = actor.script[2];
			areaBounds[categoryIndex][1] = actor.script[3];
			areaBounds[categoryIndex][2] = actor.script[2] + actor.script[5];
			areaBounds[categoryIndex][3] = actor.script[3] + actor.script[6];
			groupCounts[categoryIndex] = 0;

		}

		for (int i = 0; i < entityCount; i++) {
			Actor actor = areaObjects[i];

			if (actor == null) continue;

			// Opcodes 55 to 58 and 85 to 87 go to the nearest area, opcode 8 always goes to area
			// 20, and every other non-59 actor goes to the first area that contains it.
			if (actor.script[0] == 56 || actor.script[0] == 57 || actor.script[0] == 55 || actor.script[0] == 58 || actor.script[0] == 87 || actor.script[0] == 85 || actor.script[0] == 86) {
				assignToNearestZone(actor);
			} else if (actor.script[0] == 8) {
				addToZone(20, actor);
			} else if (actor.script[0] != 59) {
				assignToZone(actor);
			}
		}

		for (int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
			// Passes the static categoryIndex, read through the class name because the loop
			// variable shadows it, together with each area index.
			spawnForSlot(Angles.categoryIndex, categoryIndex);
		}

	}

	/**
	 * Places the actor in the first area, in areaBounds order, whose converted rectangle contains
	 * it, with the edges counted as inside. An actor outside every area is added nowhere. Only
	 * placed actors can become player, camera or boss.
	 */
	public static void assignToZone(Actor actor) {

		int insertAt;
		for (insertAt = 0; insertAt < areaBounds.length; insertAt++) {

			if (actor.y < GameBase.toWorld(areaBounds[insertAt][1]) || actor.y > GameBase.toWorld(areaBounds[insertAt][3]) || actor.x < GameBase.toWorld(areaBounds[insertAt][0]) || actor.x > GameBase.toWorld(areaBounds[insertAt][2]))
				continue;

			addToZone(insertAt, actor);

			if (actor.scriptAt(0) == 0) {
				player = (Player) actor;
				player.resetAppearance();
			}
			if (actor.scriptAt(0) == 3) {
				camera = actor;
			}
			if (actor.scriptAt(0) == 75) {
				boss = (MovingActor) actor;
			}
			break;

		}

	}

	/**
	 * Considers only areas whose vertical range contains the actor and picks the one whose left
	 * edge is horizontally closest. For example, with left edges at 0 and 200 and x at 120, the
	 * deltas are 120 and 80, so area 1 wins. Because the test is <=, ties go to the later area.
	 */
	public static void assignToNearestZone(Actor actor) {
		int bestDelta = Integer.MAX_VALUE;
		int bestZone = -1;

		for (int i = 0; i < areaBounds.length; i++) {
			if (actor.y < GameBase.toWorld(areaBounds[i][1]) || actor.y > GameBase.toWorld(areaBounds[i][3])) continue;

			int delta = GameBase.abs(GameBase.toWorld(areaBounds[i][0]) - actor.x);
			if (delta <= bestDelta) {
				bestDelta = delta;
				bestZone = i;
			}
		}

		if (bestZone != -1) {
			addToZone(bestZone, actor);
		}
	}

	/**
	 * No bounds check: adding past the row length of mapObjects, or past 127 entries in the byte
	 * counter, fails.
	 */
	public static void addToZone(int categoryIndex, Actor actor) {
		mapObjects[categoryIndex][groupCounts[categoryIndex]] = actor;
		groupCounts[categoryIndex]++;
	}

	/**
	 * decMap[4] selects the slot (0 to 29), decMap[5] is the order and decMap[1] is the id. The
	 * tables are allocated on the first call.
	 */
	public static void registerScript(short[] decMap) {
		short targetLayer = decMap[4];
		short order = decMap[5];
		short key = decMap[1];

		if (mapTiles == null) {
			mapTiles = new short[30][50];
			mapData = new byte[30];
		}

		// order 0 fills the slot's first entry; others are inserted sorted by order
		if (order != 0) {
			int replace = -1;
			// entry 0 is skipped
			for (int i = 1; i < 50; i++) {

				if (mapTiles[targetLayer][i] == 0) {

					mapTiles[targetLayer][i] = key;
					break;

				} else {
					short[] controller = findScript(mapTiles[targetLayer][i]);

					if (controller[5] > order) {
						replace = i;
						break;
					}

				}

			}

			// The entries from replace onward move back one place and the old entry 49 is lost. If
			// entries 1 to 49 are full and none has a larger order, the id is cached but placed
			// nowhere. For example, orders [3, 7] with a new order 5 become [3, 5, 7].
			if (replace > 0) {
				// shift the following entries back before inserting
				for (int i = 49; i > replace; i--) {
					mapTiles[targetLayer][i] = mapTiles[targetLayer][i - 1];
				}

				mapTiles[targetLayer][replace] = key;
			}

		} else {
			// An order-0 script overwrites entry 0 of its slot, which findSlot searches.
			mapTiles[targetLayer][0] = key;
			mapData[targetLayer] = 1;
		}

		Integer newKey = new Integer(key);
		// Caching happens in every branch, even when the id found no place in mapTiles.
		cache.put(newKey, decMap);

	}

	/**
	 * Returns null when the id was never cached.
	 */
	public static short[] findScript(short key) {
		Integer newKey = new Integer(key);

		if (cache.containsKey(newKey)) return (short[]) cache.get(newKey);
		return null;
	}

	/**
	 * Returns the first slot, 0 to 29, whose entry 0 equals the given id, or -1 if none does.
	 * mapTiles must already be allocated by registerScript.
	 */
	public static byte findSlot(short relativeTarget) {

		for (int i = 0; i < 30; i++) {
			if (mapTiles[i][0] == relativeTarget) return (byte) i;
		}
		return -1;
	}

}
