/**
 * Runs each game unit's per-frame combat and AI, with stats and behaviour chosen by the type code
 * in attrs[0]. act is the per-frame entry point: it clears acted, advances the current action, and
 * sends types 1, 2 and 6 to melee logic, types 3, 4 and 5 to ranged logic and type 88 to movement
 * logic, then applies knockback. Those routines choose actions through changeAction and, while an
 * attack box exists, call attackNearby. attackNearby gathers the level's actors, any extra actors
 * and the player, filters them by type pairing, and applies knockback, damage and touch callbacks
 * to each overlapping target. onRefresh rebuilds attackBox from box 1 and sets hasAttackBox, which
 * gates those scans, and onFacingChange sets maxHealth and attackPower per type.
 */
public class Unit extends Actor {
	int health;
	int damageTaken;
	int maxHealth;
	int score;
	int attackPower = 0;
	int turnCount = 0;
	/**
	 * Left, top, right and bottom in world pixels, filled by onRefresh; all zeros whenever
	 * hasAttackBox is false.
	 */
	int[] attackBox = new int[4];
	boolean hasAttackBox = false;
	byte variant = 0;
	boolean acted = false;
	/**
	 * Time limits indexed by stage, so stage must stay within 0 to 4; stage 0 has a limit of 0.
	 */
	final static int[] STAGE_TIMES = {0, 200, 400, 600, 4000};
	/**
	 * Accumulates Engine.frameDelta inside isStageActive and is compared against
	 * STAGE_TIMES[stage].
	 */
	long stageTimer = 0;
	byte stage = 0;
	public int[] rect = new int[4];
	public boolean selected = false;
	public boolean aggressive = true;
	public boolean playerSeen = false;
	public boolean invincible = false;
	int heading = 0;
	int moveDir = 0;
	int frameCount = 0;

	public void onFacingChange(boolean resetHealth) {
		super.onFacingChange(false);
		// Types not listed here keep their current maxHealth and attackPower, and type 88 changes
		// only attackPower, keeping whatever maxHealth it already had.
		if(attrs[0] == 1) {
			maxHealth = 8000;
			attackPower = 50;
		} else if(attrs[0] == 2) {
			maxHealth = 10000;
			attackPower = 100;
		} else if(attrs[0] == 6) {
			maxHealth = 8000;
			attackPower = 80;
		} else if(attrs[0] == 3) {
			maxHealth = 15000;
			attackPower = 100;
		} else if(attrs[0] == 4) {
			maxHealth = 20000;
			attackPower = 150;
		} else if(attrs[0] == 5) {
			maxHealth = 20000;
			attackPower = 200;
		} else if(attrs[0] == 88) {
			attackPower = 700;
		}
		// Health is refilled to the maxHealth just chosen, so a type 4 unit starts at 20000 with
		// damageTaken cleared.
		if(resetHealth) {
		health = maxHealth;
		damageTaken = 0;
		}
	}

	void updateDebug() {
		// Draws nothing unless debug drawing is on and an attack box currently exists.
		if(!debugDraw || !hasAttackBox) {
			return;
		}
		// The caller's drawing colour is saved here and restored at the end, so this overlay
		// leaves it unchanged.
		int savedColor = Engine.getColor();
		Engine.setColor(0x00FF0000);
		// The screen corner is the box corner minus the camera position, taken as an absolute
		// value; width and height come from the differences between opposite corners.
		int left = Engine.abs(attackBox[0] - GameMain.cameraX);
		int top = Engine.abs(attackBox[1] - GameMain.cameraY);
		int width = Engine.abs(attackBox[2] - attackBox[0]);
		int height = Engine.abs(attackBox[3] - attackBox[1]);
		if(width != 0 && height != 0) {
			Engine.drawRect(left, top, width, height);
		}
		Engine.setColor(savedColor);
	}

	/**
	 * Each call both advances and tests the timer, so calling it twice in one frame advances it
	 * twice. It returns true while the total stays within STAGE_TIMES[stage]: in stage 2 with
	 * 60-unit frames, calls return true until stageTimer passes 400, which takes 7 calls. In stage
	 * 0 the first positive delta already returns false, and state 60 returns false without
	 * advancing.
	 */
	boolean isStageActive() {
		if(state != 60) {
			stageTimer += Engine.frameDelta;
			return stageTimer <= (long)STAGE_TIMES[stage];
		} else {
			return false;
		}
	}

	void setStage(byte newStage) {
		stage = newStage;
		// Setting stage 0 keeps the running timer; any other stage restarts it from zero.
		if(newStage != 0) {
			stageTimer = 0;
		}
	}

	public void onRefresh() {
		int[] box = getBox(1);
		// Box 1 is used only when it exists and neither size field is 255 or 65535; otherwise the
		// box is zeroed and attacks are disabled.
		if(box != null && box[2] != 255 && box[3] != 255 && box[2] != 65535 && box[3] != 65535) {
			// Offsets and sizes go through Engine.toPixels and are added to the position, so
			// indices 2 and 3 hold the far corner, not a width and height.
			attackBox[0] = posX + Engine.toPixels(box[0]);
			attackBox[1] = posY + Engine.toPixels(box[1]);
			attackBox[2] = attackBox[0] + Engine.toPixels(box[2]);
			attackBox[3] = attackBox[1] + Engine.toPixels(box[3]);
			hasAttackBox = true;
		} else {
			attackBox[0] = 0;
			attackBox[1] = 0;
			attackBox[2] = 0;
			attackBox[3] = 0;
			hasAttackBox = false;
		}
	}

	/**
	 * Returns how many targets were counted as hit during this call.
	 */
	public int attackNearby(int attackType) {
		int hits = 0;
		int skipped = 0;
		int count = 0;
		if(GameMain.extraActors != null) {
			// Sizes the candidate array as the level's actors plus any extra actors plus one last
			// slot for the player.
			count = GameMain.levelActorCounts[GameMain.level] + GameMain.extraActors.length + 1;
		} else {
			count = GameMain.levelActorCounts[GameMain.level] + 1;
		}
		Actor[] candidates = new Actor[count];
		System.arraycopy(GameMain.levelActors[GameMain.level], 0, candidates, 0, GameMain.levelActorCounts[GameMain.level]);
		if(GameMain.extraActors != null) {
			System.arraycopy(GameMain.extraActors, 0, candidates, GameMain.levelActorCounts[GameMain.level], GameMain.extraActors.length);
		}
		// On level 0 the player slot stays null and is skipped by the null test below.
		if(GameMain.level != 0) {
			candidates[count - 1] = GameMain.player;
		}
		int counter = 0;
		int slot = 0;
		for(int index = 0;index < count;index++) {
			int hit = 0;
			// Skips null slots, this unit, pairings rejected by isTargetable, targets in states
			// -2, 90 or 60, and hidden targets.
			if(candidates[index] != null && candidates[index] != this && isTargetable(candidates[index])
			&& candidates[index].state != -2 && candidates[index].state != 90 && candidates[index].state != 60
			&& !candidates[index].isHidden()) {
				int kind = 0;
				Unit other = (Unit)candidates[index];
				// A type 0 attacker stops the whole scan at the first target that is not a known
				// type and returns the hits counted so far; the final branch does the same for any
				// target whose type is not 0.
				if(attrs[0] == 0) {
					if(!isKnownType(other.attrs[0])) {return hits;}
					other = (Unit)candidates[index];
					kind = 1;
				} else if(attrs[0] == 88) {
					if(isKnownType(other.attrs[0])) {
						other = (Unit)candidates[index];
						kind = 3;
					}
				} else {
					if(other.attrs[0] != 0) {
						return hits;
					}
					other = (Player)candidates[index];
					kind = 2;
				}
				// Power is taken before the overlap test, and both boxes are refreshed so they
				// match current positions.
				int power = getAttackPower(other);
				refreshHitBox();
				other.refreshHitBox();
				// attackBox is this unit's attack box and other.hitBox is the target's body box.
				// Type 88 sets kind 3, which has no branch here, so its overlaps are never counted
				// as hits.
				if(overlaps(attackBox, other.hitBox)) {
					if(kind == 1) {
						// The hit counts only when this unit is on the ground (height 0) and the
						// target's height is within 55 either way.
						if(height == 0 && Engine.abs(other.height) < 55) {
							hit = 1;
							// Attack type 1 adds knockback: in phase 9 it launches any target
							// except type 5 and puts it in stage 2, which gives that target a 400
							// limit; in other phases the knockback uses this unit's timer.
							if(attackType == 1) {
								if(getPhase() == 9) {
									if(other.attrs[0] != 5) {
										other.setKnockback(Engine.toPixels(-2), Engine.toPixels(15), Engine.toPixels(5));
										other.setStage((byte)2);
									}
								} else {
									other.setKnockback(0, timer, 0);
								}
								other.faceVerticalOpt(this, false);
							}
						}
						// Damage is applied on every overlap, even when the height test fails and
						// the hit is not counted.
						other.applyDamage(computeDamage(power));
					} else if(kind == 2) {
						Actor victim = (Player)other;
						if(height == 0 && Engine.abs(victim.height) < 55) {
							// A type 5 attacker in state 21 or 22 launches the player, switches it
							// to action 50, turns it to angle 180 and shakes the screen; in other
							// states it counts the hit without knockback.
							if(attrs[0] == 5) {
								if(state == 21 || state == 22) {
									hit = 1;
									victim.setKnockback(Engine.toPixels(-2), Engine.toPixels(20), Engine.toPixels(10));
									victim.changeAction(50);
									victim.setAngle(180);
									GameMain.setShake((byte)5);
								} else {
									hit = 1;
								}
							} else {
								hit = 1;
								victim.setKnockback(Engine.toPixels(0), Engine.toPixels(1), 0);
								victim.faceVerticalOpt(this, false);
							}
						}
					}
					if(hit != 0) {
						// onTouch and onAttacked fire only while the target's acted flag is false,
						// and act clears that flag at the start of each frame.
						if(!other.acted) {
							// Power and attack type are packed into one array for onTouch; slot is
							// still 0 here because nothing in this method changes it.
							onTouch(other, (byte)0, new int[] {power, attackType});
							other.onAttacked(power, slot);
						}
					} else if(Engine.abs(Engine.distance(other.height - height)) < 55) {
					}
				}
				if(hit != 0) {hits++;}
			}
		}
		return hits;
	}

	/**
	 * Allowed pairings: a known type attacks type 0, type 0 attacks a known type, and type 88
	 * attacks a known type; every other pairing is refused.
	 */
	boolean isTargetable(Actor target) {
		boolean result = false;
		if(target == this) {return false;}
		if(isKnownType(attrs[0]) && target.attrs[0] == 0) {
			result = true;
		} else if(attrs[0] == 0 && isKnownType(target.attrs[0])) {
			result = true;
		} else if(attrs[0] == 88 && isKnownType(target.attrs[0])) {
			result = true;
		}
		return result;
	}

	/**
	 * A type counts as known only if it appears in LevelData.orderTable, which is checked with a
	 * linear scan.
	 */
	public static boolean isKnownType(short type) {
		for(int i = 0;i < LevelData.orderTable.length;i++) {
			if(type == LevelData.orderTable[i]) {return true;}
		}
		return false;
	}

	/**
	 * Only types 1, 5 and 88 rewrite the code; every other type returns it unchanged.
	 */
	public int mapAction(int code) {
		switch(attrs[0]) {
			case 1:
				code = mapCodeType1(code);
				break;
			case 5:
				code = mapCodeType5(code);
				break;
			case 88:
				code = mapCodeType88(code);
				break;
		}
		return code;
	}

	/**
	 * For type 1, -10 becomes 6 only in state 20 and -8 becomes getPhase()+1; -9 and all other
	 * codes pass through unchanged.
	 */
	int mapCodeType1(int code) {
		if(attrs[0] == 1) {
			if(code == -10) {
				if(state == 20) {
					code = 6;
				}
			} else if(code == -9) {
			} else if(code == -8) {
				code = getPhase() + 1;
			}
		}
		return code;
	}

	/**
	 * Both variants resolve -9 the same way: states 0 or 50 give 0, state 21 gives 1 and state 22
	 * gives 2. Other states, variants and codes are left unchanged.
	 */
	int mapCodeType5(int code) {
		if(attrs[0] == 5) {
			if(variant == 0) {
				if(code == -10) {
				} else if(code == -9) {
					if(state == 0 || state == 50) {
						code = 0;
					} else if(state == 21) {
						code = 1;
					} else if(state == 22) {
						code = 2;
					}
				}
			} else if(variant == 1) {
				if(code == -10) {
				} else if(code == -9) {
					if(state == 0 || state == 50) {
						code = 0;
					} else if(state == 21) {
						code = 1;
					} else if(state == 22) {
						code = 2;
					}
				}
			}
		}
		return code;
	}

	/**
	 * Resolves -9 from LevelData index pairs using attrs[4], attrs[5] and whether a parent exists;
	 * for example attrs[4] 3, no parent and attrs[5] 1 gives indexPairB[0].
	 */
	int mapCodeType88(int code) {
		if(attrs[0] == 88) {
			if(code == -9) {
				if(attrs[4] == 0) {
					if(code == -9) {
						if(attrs[5] != 4) {
							if(parent == null) {
								code = LevelData.indexPairA[1];
							} else {
								code = LevelData.indexPairA[0];
							}
						} else {
							code = LevelData.indexPairA[1];
						}
					}
				} else if(attrs[4] == 3) {
					if(code == -9) {
						if(parent == null) {
							if(attrs[5] == 1) {
								code = LevelData.indexPairB[0];
							} else {
								code = LevelData.indexPairB[1];
							}
						} else {
							code = LevelData.indexPairB[0];
						}
					}
				}
			}
		}
		return code;
	}

	public void act() {
		acted = false;
		tickAction();
		// The override state pins the unit to the ground before the type-specific logic runs.
		if(GameMain.overrideState) {
			height = 0;
		}
		switch(attrs[0]) {
		case 1:
		case 2:
		case 6:
			updateMelee();
			break;
		case 3:
		case 4:
		case 5:
			updateRanged();
			break;
		case 88:
			updateMovement();
			break;
		}
		// Knockback is applied after the update so that motion set during this frame takes effect
		// in the same frame.
		applyKnockback();
	}

	void updateMelee() {
		// While the override state is on, roll is forced to 0 and the action to 0, so every branch
		// that needs roll > 0 is skipped.
		int roll = Engine.randomRange(1, 10);
		if(GameMain.overrideState) {
			roll = 0;
			changeAction(0);
		}
		// Facing follows the player only outside states 20 to 39.
		if(state < 20 || state >= 40) {
			faceTowards(GameMain.player, false);
		}
		// playerSeen latches to true within 500 and is never cleared here.
		if(isNear(GameMain.player, 500) && playerSeen == false) {
			playerSeen = true;
		}
		switch(state) {
			case 0:
				// The idle state waits until the stage timer runs out before choosing a new
				// action.
				if(isStageActive()) {return;}
				switch(attrs[0]) {
					case 1:
						// Type 1 attacks with action 20 when within 100 and within reach 5, holds
						// still while shaking, and otherwise switches to action 10.
						if(isNear(GameMain.player, 100) && isWithinReach(GameMain.player, 5)) {
							changeAction(20);
						} else if(shakeTimer > 0) {
						} else {
							if(roll <= 0) {
							} else {
								changeAction(10);
							}
						}
						break;
					case 2:
						// Type 2 uses action 11 very close, within 15; between 15 and 70 it uses
						// 10.
						if(isNear(GameMain.player, 15) && isWithinReach(GameMain.player, 5)) {
							changeAction(11);
						} else if(isNear(GameMain.player, 70) && isWithinReach(GameMain.player, 5)) {
							changeAction(10);
						} else if(shakeTimer > 0) {
						} else {
							if(roll <= 0) {
							} else {
								changeAction(10);
							}
						}
						break;
					case 6:
						// Type 6 attacks only in a ring between 10 and 80 and otherwise chases
						// with action 2.
						if(isNear(GameMain.player, 80) && !isNear(GameMain.player, 10) && isWithinReach(GameMain.player, 5)) {
							changeAction(20);
						} else if(shakeTimer > 0) {
						} else {
							if(roll <= 0) {
							} else {
								changeAction(2);
							}
						}
						break;
					default:
						if(isNear(GameMain.player, 50)) {
							if(roll > 0) {
								changeAction(20);
							}
						} else if(shakeTimer > 0) {
						} else {
							if(roll <= 0) {
							} else {
								changeAction(10);
							}
						}
						break;
				}
				break;
			case 2:
				updateChase(roll);
				break;
			case 10:
				faceTarget(GameMain.player);
				switch(attrs[0]) {
					case 2:
					// Type 2 faces the player vertically when more than 100 apart vertically;
					// otherwise its facing depends on playerSeen and aggressive, and before the
					// player is seen it sets angle 180 or 0 directly.
					if(Engine.distance(GameMain.player.posY - posY) > 100) {
						faceVertical(GameMain.player);
					} else {
						if(playerSeen) {
							if(aggressive == true) {
								faceTarget(GameMain.player);
							} else {
								faceHorizontal(GameMain.player);
							}
						} else if(aggressive) {
							angle = 180;
						} else {
							angle = 0;
						}
					}
					// With roll above 5, about half of the 1 to 10 range, the unit drops back to
					// idle once close.
					if(isNear(GameMain.player, 10)) {
						if(roll > 5) {
							changeAction(0);
						}
					}
						break;
					default:
						if(isNear(GameMain.player, 50)) {
							if(roll > 5) {
								changeAction(0);
							}
						}
						break;
				}
				break;
			case 50:
				if(shakeTimer > 0) {
					// During state 50, type 1 turns an active shake into override action 54 for
					// the shake's duration.
					if(attrs[0] == 1) {
						setOverride(54, shakeTimer);
					}
				}
				break;
			case 59:
				setKnockback(0, 0, 0);
				break;
			case 90:
				if(prevState == 60 && GameMain.player != null) {
					if(Engine.randomRange(0, 100) < 0) {
						// The random sign picks between shot types 101 and 102.
						if(GameMain.randomSign() < 0) {
							spawnShot(101, 30, 30, 1);
						} else {
							spawnShot(102, 30, 30, 1);
						}
					}
				}
				break;
		}
		// With an attack box present, a scan with attack type 0 runs every frame.
		if(hasAttackBox) {
			attackNearby(0);
		}
	}

	void updateChase(int roll) {
		// No decision is made while shaking or when roll is 0.
		if(shakeTimer > 0) {
		} else {
			if(roll > 0) {
				if(playerSeen) {
					if(attrs[0] == 1 || attrs[0] == 6) {
						// Types 1 and 6 return to idle only when farther than 40, within 80 and
						// within reach 5; otherwise they chase with action 10 and turn aggressive
						// off when closer than 40.
						if(isNear(GameMain.player, 40) || !isWithinReach(GameMain.player, 5) || !isNear(GameMain.player, 80)) {
							if(isNear(GameMain.player, 40)) {
								aggressive = false;
							} else if(!isNear(GameMain.player, 40)) {
								aggressive = true;
							}
							changeAction(10);
						} else {
							changeAction(0);
						}
					} else {
						// Other types idle inside the 40 to 120 band or the 20 to 50 band, with
						// reach 10.
						if(isNear(GameMain.player, 120) && isWithinReach(GameMain.player, 10) && !isNear(GameMain.player, 40)) {
							changeAction(0);
						} else if(isNear(GameMain.player, 50) && isWithinReach(GameMain.player, 10) && !isNear(GameMain.player, 20)) {
							changeAction(0);
						} else {
							if(isNear(GameMain.player, 40)) {
								aggressive = false;
							} else if(!isNear(GameMain.player, 40)) {
								aggressive = true;
							}
							changeAction(10);
						}
					}
				} else {
					// Before the player is seen, rolls of 8 to 10 chase with aggressive off and
					// lower rolls with aggressive on.
					if(roll > 7) {
						aggressive = false;
					} else {
						aggressive = true;
					}
					changeAction(10);
				}
			}
		}
	}

	void spawnShot(int shotType, int rangeX, int rangeY, int unused) {
		if(shotType == 101 || shotType == 102) {
			short[] shot = new short[4];
			// Each offset is a random magnitude up to its range times a random sign; the result is
			// added to the absolute position and narrowed to short.
			short offsetX = (short)(Engine.randomRange(0, rangeX) * GameMain.randomSign());
			short offsetY = (short)(Engine.randomRange(0, rangeY) * GameMain.randomSign());
			shot[2] = (short)(Engine.abs(posX) + (int)offsetX);
			shot[3] = (short)(Engine.abs(posY) + (int)offsetY);
			shot[0] = (short)shotType;
			GameMain.spawnSprite(shot, 0);
		}
	}

	void updateRanged() {
		int roll = Engine.randomRange(0, 100);
		if(state < 20 || state >= 40) {
			faceTowards(GameMain.player, false);
		}
		if(state == 90) {
			if(prevState == 60 || prevState == 61) {
				if(GameMain.player != null && Engine.randomRange(0, 100) < 0) {
				}
			}
		} else if(state >= 60) {
			updateDying();
		} else if(state >= 30) {
			updateAnimation();
		} else if(state >= 50) {
			updateSpecial(roll);
		} else if(state >= 20) {
			updateAttack(roll);
		} else if(state >= 10) {
			updateAlert(roll);
		} else if(state >= 0) {
			updateIdle(roll);
		}
		if(hasAttackBox) {
			if(attackNearby(0) == 0) {
			}
		}
	}

	/**
	 * Types 3 and 4 attack with action 20 when roll is at least 30 and otherwise use 10; type 5
	 * only attacks and otherwise stays idle.
	 */
	void updateIdle(int roll) {
		if(GameMain.overrideState) {return;}
		if(state == 0) {
			switch(attrs[0]) {
				case 3:
				case 4:
					if(roll >= 30) {
					changeAction(20);
					} else {
						changeAction(10);
					}
					break;
				case 5:
					if(roll >= 30) {
						changeAction(20);
					}
					break;
			}
		}
	}

	void updateAlert(int roll) {
		if(GameMain.overrideState) {return;}
		// The unit turns toward the player only when it is farther away than 50.
		if(isNear(GameMain.player, 50)) {	} else {
					faceTarget(GameMain.player);
				}
	}

	void updateAttack(int roll) {
		int dist = Engine.abs(Actor.approxDistance(posX - GameMain.player.posX, posY - GameMain.player.posY));
		int distBand;
		// Distance bands: 300 or more is band 0, 100 to 299 is band 1, below 100 is band 2. For
		// example, a distance of 150 with roll 50 for type 3 gives bonusFrameSets[1][variant][1].
		if(dist >= 300) {
			distBand = 0;
		} else if(dist >= 100) {
			distBand = 1;
		} else {
			distBand = 2;
		}
		short skill = 0;
		if(state == 20) {
			switch(attrs[0]) {
				case 3:
					switch(distBand) {
						case 0:
						skill = LevelData.bonusFrameSets[0][variant][0];
						break;
						case 1:
							if(roll >= 86) {
								skill = LevelData.bonusFrameSets[1][variant][0];
							} else {	if(roll >= 43) {
												skill = LevelData.bonusFrameSets[1][variant][1];
											} else {
												skill = LevelData.bonusFrameSets[1][variant][2];
											}	}
										break;
						case 2:
							if(roll >= 70) {
								skill = LevelData.bonusFrameSets[2][variant][0];
							} else {
								skill = LevelData.bonusFrameSets[2][variant][1];
							}
						break;
					}
					changeAction(skill);
					break;
				case 4:
					switch(distBand) {
						case 0:
						// Type 4 always uses action 10 at long range.
						skill = 10;
						break;
						case 1:
							if(roll >= 90) {
								skill = LevelData.pickupFrameSets[1][variant][0];
							} else { if(roll >= 80) {
												skill = LevelData.pickupFrameSets[1][variant][1];
											} else { if(roll >= 40) {
														skill = LevelData.pickupFrameSets[1][variant][2];
													} else {
														skill = LevelData.pickupFrameSets[1][variant][3];
													}}}
										break;
						case 2:
							if(roll >= 70) {
								skill = LevelData.pickupFrameSets[2][variant][0];
							} else {
								skill = LevelData.pickupFrameSets[2][variant][1];
							}
						break;
					}
					changeAction(skill);
					break;
				case 5:
					switch(distBand) {
						case 0:
							// For type 5 a variant other than 0 or 1 leaves skill at 0, so
							// changeAction(0) follows.
							if(variant == 0) {
								skill = LevelData.stateFrameSets[0][variant][0];
							} else { if(variant == 1) { if(roll >= 50) {
																						skill = LevelData.stateFrameSets[0][variant][0];
																					} else {
																						skill = LevelData.stateFrameSets[0][variant][1];
																					}
														} }
							break;
						case 1:
							if(variant == 0) {
								if(roll >= 70) {
								skill = LevelData.stateFrameSets[1][variant][0];
								} else {
								skill = LevelData.stateFrameSets[1][variant][1];
								}
							} else { if(variant == 1) {	if(roll >= 86) {
																					skill = LevelData.stateFrameSets[1][variant][0];
																				} else {	if(roll >= 43) {
																									skill = LevelData.stateFrameSets[1][variant][1];
																								} else {
																									skill = LevelData.stateFrameSets[1][variant][2];
																								}	} 
														} } 

							break;
						case 2:
							if(variant == 0) {
								if(roll >= 70) {
									skill = LevelData.stateFrameSets[2][variant][0];
								} else {
									skill = LevelData.stateFrameSets[2][variant][1];
								}
							} else { if(variant == 1) {	if(roll >= 86) {
																					skill = LevelData.stateFrameSets[2][variant][0];
																				} else {	if(roll >= 43) {
																									skill = LevelData.stateFrameSets[2][variant][1];
																								} else {
																									skill = LevelData.stateFrameSets[2][variant][2];
																								}	} 
														} } 
						break;
					}
					changeAction(skill);
					break;
			}
		} else {
			switch(attrs[0]) {
				case 5:
					// Outside state 20, a type 5 unit in state 22 shakes the screen while
					// getDistance is between 9 and 25 inclusive.
					if(state == 22) {
						int remaining = getDistance();
						if(remaining <= 25 && remaining >= 9) {
							GameMain.setShake((byte)1);
						}
					}
					break;
			}
		}
	}

	void updateSpecial(int roll) {
	}

	void updateAnimation() {
		switch(attrs[0]) {
			default:
				return;
		}
	}

	void updateDying() {
		switch(attrs[0]) {
			default:
				return;
		}
	}

	void onStateChange() {
	}

	public void onAttacked(int damage, int slot) {
	}

	/**
	 * attrs[4] selects the movement: 0 circles the spawn point attrs[2], attrs[3]; 3 either
	 * circles or moves in a straight line; 6 projects X from the timer.
	 */
	void updateMovement() {
		refreshHitBox();
		// flag bit 4 is set while the unit is outside its lane
		if(!isInLane()) {
			flags |= 4;
		} else if(state == 80) {
			// The flag is cleared only once the unit is back in its lane and in state 80.
			flags &= ~4;
		}
		if(attrs[4] == 0) {
			// A child starts moving with action 80 once its parent's distance passes 3 when
			// attrs[5] is 4, or passes 5 otherwise.
			if(parent != null && state != 80 && state != -2) {
				if(attrs[5] == 4) {
					if(parent.getDistance() > 3) {
						changeAction(80);
					}
				} else {
					if(parent.getDistance() > 5) {
						changeAction(80);
					}
				}
			}
			if(state == 80) {
				if(attrs[5] != 4) {
					if(moveDir == 1) {
						// Position is the spawn point plus the heading direction scaled by 55,
						// with the vertical part halved so the path is flattened. moveDir 1 turns
						// heading down and moveDir 2 uses radius 100 and turns it up.
						int dx = GameMain.getItemX(heading) * 55;
						int dy = (GameMain.getItemY(heading) * 55) >> 1;
						posX = Engine.toPixels(attrs[2]) + dx;
						posY = Engine.toPixels(attrs[3]) + dy;
						heading -= scaleByTicks(3);
					} else if(moveDir == 2) {
						int dx = GameMain.getItemX(heading) * 100;
						int dy = (GameMain.getItemY(heading) * 100) >> 1;
						posX = Engine.toPixels(attrs[2]) + dx;
						posY = Engine.toPixels(attrs[3]) + dy;
						heading += scaleByTicks(3);
					}
				}
			}
		} else if(attrs[4] == 3) {
			if(parent != null) {
				if(state == 0) {
					if(moveDir == 1) {
						if(parent.getDistance() > 6) {
							changeAction(80);
						}
					} else if(moveDir == 2) {
						// moveDir 2 triggers on non-zero multiples of 8 of the parent's distance,
						// and moveDir 3 on multiples of 16.
						if(parent.getDistance() != 0 && (parent.getDistance() % 8) == 0) {
							changeAction(80);
						}
					} else if(moveDir == 3) {
						if(parent.getDistance() != 0 && (parent.getDistance() % 16) == 0) {
							changeAction(80);
						}
					}
				}
			}
			if(state == 80) {
				if(moveDir == 1) {
					int dx = GameMain.getItemX(heading) * 55;
					int dy = (GameMain.getItemY(heading) * 55) >> 1;
					posX = Engine.toPixels(attrs[2]) + dx;
					posY = Engine.toPixels(attrs[3]) + dy;
					heading -= scaleByTicks(3);
				} else if(moveDir == 2) {
					// moveDir 2 and 3 step 10 along a fixed heading each frame instead of
					// circling.
					int dx = GameMain.getItemX(heading) * 10;
					int dy = (GameMain.getItemY(heading) * 10) >> 1;
					posX += dx;
					posY += dy;
				} else if(moveDir == 3) {
					int dx = GameMain.getItemX(heading) * 10;
					int dy = (GameMain.getItemY(heading) * 10) >> 1;
					posX += dx;
					posY += dy;
				}
			}
			if((moveDir == 2 || moveDir == 3)) {
				// Straight-line movers are removed with action -2 once they leave the view.
				if(state == 80 && !overlapsView()) {
					changeAction(-2);
				}
			}
		} else if(attrs[4] == 6) {
			posX = projectX(Actor.scaleByTicks(timer));
		}
		// Attacks are suppressed while the out-of-lane flag is set. The body box takes priority
		// over attackBox, and attrs[4] is passed as the attack type.
		if(hasHitBox && ((flags & 4) == 0)) {
			attackNearby(attrs[4]);
		} else if(hasAttackBox && ((flags & 4) == 0)) {
			attackNearby(attrs[4]);
		}
	}

	boolean isInLane() {
		// Type 6 movement counts as in lane at all times; otherwise the lane spans from 128 below
		// the map's bound up to the bound, inclusive, both converted to pixels.
		if(attrs[4] == 6) {return true;}
		int bound;
		int lowerBound;
		int top;
		int bottom;
		bound = GameMain.mapBounds[GameMain.level][3];
		lowerBound = bound - 128;
		top = Engine.toPixels(bound);
		bottom = Engine.toPixels(lowerBound);
		if(posY >= bottom && posY <= top) {
			return true;
		} else {	return false;}
	}

	int getAttackPower(Unit other) {
		// The target is ignored; every target receives the same attackPower.
		return attackPower;
	}

	boolean applyDamage(int damage) {
		// Health may go below zero; the result is true once health is at or below 0.
		health -= damage;
		if(health <= 0) {
			return true;
		} else {	return false;
		}
	}

	boolean isHidden() {
		return false;
	}

}
