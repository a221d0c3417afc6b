/**
 * The player-controlled actor. Each tick, runState reads input through tryStartAction and
 * handleMovementInput, then steps a numeric state machine: idle, walking, ground and air combos,
 * special casts, counter-turns and several scripted cutscene states. After that it updates
 * equipment bursts, the charge meter, the target marker and the animation. Stats are rebuilt by
 * initStats: base values, then perks, equipped items and fitted materials are added into
 * statBonuses, and recomputeDerivedStats adds skillLevels into stats. Health and mana are mirrored
 * as fixed-point hitPoints and magicPoints. saveState and readState move progress through
 * Angles.saveBytes in a fixed byte layout. Most cross-object state lives in the static Angles
 * class, and abilityCharges and perkLevels stay null until initStats runs.
 */
public class PlayerCharacter extends Npc implements ItemConfig
{
	/**
	 * Static, so it is shared by every PlayerCharacter. Values 0 to 3 choose which key can start a
	 * special in tryStartAction and which sprite set state 31 and runTransitionSequence use.
	 */
	static byte weaponType = 0;
	/**
	 * Set by applyEquipmentBonuses from perk rows whose family is 102 to 105; a perk level of 0 or
	 * less gives 0.
	 */
	public static int musicVolume = 0, effectVolume = 0, soundVolume = 0, voiceVolume = 0;
	
	/**
	 * Element count for each of the 17 effect groups, indexed by group. onReset sizes every group
	 * from it, and states 31 and 32 use it to restore groups 12 to 14. Its length must match the
	 * allocateGroups(17) call.
	 */
	private static final int[] slotDefaults = {6, 6, 6, 1, 2, 1, 2, 2, 1, 2, 1, 1, 1, 1, 1, 20, 1};
	
	/**
	 * The style bytes index Angles.frameSetA, B and C in reloadAppearanceSprites. weaponTier is
	 * the tier of the current special: 4 means a full cooldown gauge was spent, and baseWeaponTier
	 * is the tier used otherwise.
	 */
	byte bodyStyle, headStyle, legStyle, weaponTier = 1, baseWeaponTier = 1;
	/**
	 * hitPoints and magicPoints are fixed-point copies of health and mana. chargeMeter counts
	 * hits, is capped at 999 and clears after 1000 ms without a hit. experience is fixed-point,
	 * and expRemainder is its unscaled value within the current level.
	 */
	int hitPoints = 0, magicPoints = 0, chargeMeter, experienceLevel = 1, experience = 0, expRemainder = 0;
	// mana mirrors magicPoints unscaled, as health does hitPoints; extraBonus sums material stat 22
	int mana, extraBonus;
	/**
	 * stepCounter is the sub-step shared by runTransitionSequence and states 106 and 108.
	 * animFrame counts combo hits from 0 to 5. requiredCoins is the mana cost of a special.
	 * actionCooldown counts the swings left before the element body style reverts.
	 */
	int stepCounter, animFrame, requiredCoins, actionCooldown;
	int auxCount, auxIndex;
	/**
	 * actionTriggered holds this tick's tryStartAction result. hasSpeedBoost is set by material
	 * family 7 and adds 0x80 to several getScale results. overlayFinished freezes the shield
	 * sprites. touchingTarget marks overlap with the boss region.
	 */
	boolean actionTriggered, hasSpeedBoost, overlayFinished, touchingTarget;
	/**
	 * For 1500 ms after cooldownStart, tryStartAction discards every action. lastChargeTime stamps
	 * the last hit that fed chargeMeter.
	 */
	long lastChargeTime, cooldownStart, idleStartTime;
	/**
	 * pendingAction codes 1 to 12 are chosen in tryStartAction and carried out in
	 * performPendingAction; 0 means none.
	 */
	byte pendingAction, idleCount;
	/**
	 * These are created lazily and set to null once their animation finishes, so a null field
	 * means nothing is playing.
	 */
	Particle statusIndicator, shieldSprite, shieldOverlaySprite;
	/**
	 * Only entries 0 to 8 are used: recomputeDerivedStats adds them to the stats, and they are
	 * saved as two bytes each.
	 */
	public int[] skillLevels = new int[10];
	
	/**
	 * One row per stat family, sized by GameDataTables.countList. Most families use element 0
	 * only; family 13 uses four entries and family 19 uses five.
	 */
	int [][] statBonuses = new int[24][];
	/**
	 * One level per perkTable row. Levels are saved as 2 bits, so only 0 to 3 survive a save and
	 * load.
	 */
	int [] perkLevels;
	/**
	 * itemSlots[i][j] is the item index that material j of category i is fitted to, or -1 when the
	 * material is unfitted.
	 */
	int [][] itemSlots = new int[5][];
	/**
	 * Item index equipped in each of the five categories; -1 makes getItemStats return null, so
	 * the category adds nothing.
	 */
	int [] equippedItems = new int[5];
	/**
	 * Sixteen entries. Entries 0 to 5 are saved as 16-bit values, and entries 4 and 5 are the
	 * health and mana potion charges. Entries 6 to 15 are bitsets written through setAbilityBit.
	 */
	int[] abilityCharges;
	
	/**
	 * Four byte counters. Counter 0 is spent and returned by the type-74 actors in onEnter.
	 */
	public byte[] counters = new byte[4];
	/**
	 * nearExit is recomputed on every onEnter. nearInteractable, together with touchingTarget,
	 * keeps the marker of updateTargetMarker shown.
	 */
	boolean nearExit, nearInteractable;
	
	/**
	 * Rebuilds attackBox from hit box 1 of the current frame. getBox gives offsets in entries 0
	 * and 1 and sizes in entries 2 and 3, in pixels; the results are stored in fixed-point.
	 */
	public void onCreate()
	{
		// A null box or a size of 65535 means this frame has no attack box, so the box is zeroed
		// and hasAttackBox is cleared.
		final int[] boxVals = getBox(1);
		
		if (boxVals != null)
		{
			if (boxVals[2] != 65535 && boxVals[3] != 65535)
			{		
				int xDiff = 0; int yDiff = 0;
				if (!flipNext)
				{
					// When facing left (flag bit 0 set), the frame vertex x offset is mirrored.
					// flipNext skips the vertex offset while state 22 already moves the actor by
					// vertex differences.
					int flipOffset = ((flags & 1) == 0) ? 1: -1;
					xDiff = flipOffset * sprite.getGroupVertexX(getAnimation(),getStep());
					yDiff = sprite.getGroupVertexY(getAnimation(),getStep());
				}
	
				// attackBox holds left, top, right and bottom in world fixed-point, so the right
				// and bottom edges add the sizes to the left and top edges.
				attackBox[0] = x + AppLifecycle.toFixed(boxVals[0] + xDiff);
				attackBox[1] = y + AppLifecycle.toFixed(boxVals[1] + yDiff);
				attackBox[2] = attackBox[0] + AppLifecycle.toFixed(boxVals[2]);
				attackBox[3] = attackBox[1] + AppLifecycle.toFixed(boxVals[3]);
				hasAttackBox = true;
				// this pose reaches further on the facing side
				if (getAnimation() == 18)
				{
					if ((flags & 1) == 0)
					{	
						attackBox[2] += AppLifecycle.toFixed(60);
					}
					else
					{
						attackBox[0] -= AppLifecycle.toFixed(60);
					}
				}
			}		
			else
			{
				attackBox[0] = 0;
				attackBox[1] = 0;
				attackBox[2] = 0;
				attackBox[3] = 0;
				hasAttackBox = false;
			}
		}				
		else
		{
			attackBox[0] = 0;
			attackBox[1] = 0;
			attackBox[2] = 0;
			attackBox[3] = 0;
			hasAttackBox = false;
		}
	
	}
	
	/**
	 * Cycles 0, 1, 2 on each bomb use (performPendingAction case 9) and picks the effect group for
	 * circle bursts in drawEquipment, so up to three bursts can overlap.
	 */
	private int animSlot = 0;
	
	/**
	 * Riding flag: set when the player mounts the boss in onEnter. While set, actions and charge
	 * updates are skipped and height is pinned to 25 px.
	 */
	private boolean stopped = false;
	/**
	 * Set in state 104 and cleared in state 105; while set, drawEquipment draws no line bursts.
	 */
	boolean hidden = false;
	
	/**
	 * Per-tick update. It advances the timer and refreshes the boxes, then either runs the mash
	 * minigame or reads input and steps the state machine. It finishes with the idle check,
	 * bursts, charge, marker and animation.
	 */
	public void runState()
	{
		tickTimer();
		
		// A pending scripted event forces the player onto the ground; the same flag also blocks
		// movement and actions this tick.
		if (Angles.eventPending)
		{
			height=0;
		}
		updateBoxes();
		// While the mash minigame runs, it replaces the whole tick: no input handling, state
		// logic, effects or animation update take place.
		if (progressActive)
		{
			updateProgress();
			return;
		}
		
		if (!Angles.eventPending)
		{
			Angles.tickHold();
			// Hold tracking advances only in idle, walking and ground-combo states, so a hold
			// started there can turn into a counter-turn in tryStartAction.
			if (state == 0 || state == 10 || state == 11 || state == 20 || state == 12)
			{	
				Angles.updateHold();
			}
		}		
	
		// Input is read once per tick. The states below consume it through performPendingAction
		// and resetAction.
		actionTriggered = tryStartAction();
		
		switch (state)
		{
		// Keeps effect group 13 at the player for the length of the cast pose.
		case 30:
			effects.setElementPosition(13, x, y, 0, false);
			effects.resetElements(13, Angles.sprites[18], 0, 1);
			break;
		// runTransitionSequence returns true only after both shield sprites have finished. Flag
		// bit 2 is then cleared and control returns to idle.
		case 35:
			if (runTransitionSequence())
			{
				flags &= ~4;
				setAction(0);
			}
			
			break;
		case 31:
			// runs on the first tick of the state only
			if (timer == 0)
			{
				// Only the boosted tier 4 shakes the screen during the charge.
				if (weaponTier == 4)
				{
					Angles.setShaking(true);
				}
				else
				{
					Angles.setShaking(false);
				}
				Angles.setHint(true,0); 
				// Resizing group 13 to its default length ends the effect started in state 30.
				effects.resizeGroup(13, slotDefaults[13]);
				// Both effects are placed above the head: the frame height is converted to
				// fixed-point and subtracted along with height.
				int shieldElevation = AppLifecycle.toFixed(sprite.getRectHeight(getSpriteFrame()));
				effects.setElementPosition(12, x, y-height-shieldElevation, 0, true);
				// Each weapon type picks its sprite from the block after sumFrameCounts(1): types
				// 0, 1, 2 and 3 use offsets 4, 7, 5 and 6.
				if (weaponType == 0)
				{	
					effects.resetElements(12, Angles.sprites[4 + Angles.sumFrameCounts(1)], 0, -1);	
				}
				else if (weaponType == 1)
				{
					effects.resetElements(12, Angles.sprites[7 + Angles.sumFrameCounts(1)], 0, -1);	
				}
				else if (weaponType == 2)
				{
					effects.resetElements(12, Angles.sprites[5 + Angles.sumFrameCounts(1)], 0, -1);	
				}
				else if (weaponType == 3)
				{
					effects.resetElements(12, Angles.sprites[6 + Angles.sumFrameCounts(1)], 0, -1);	
				}
				
				effects.setElementPosition(14, x, y-height-shieldElevation, 0, true);
				effects.resetElements(14, Angles.sprites[20], 0, 1);
			}
			break;
			
		case 32:
			// Waits until Angles.busy clears before resolving the cast. Tier 4 branches into the
			// long transition (state 35); lower tiers fire at once and move to state 33.
			if (!Angles.busy)
			{
				if (weaponTier != 4)
				{
					Angles.setShaking(false);
				}
				effects.resizeGroup(12, slotDefaults[12]);
				effects.resizeGroup(14, slotDefaults[14]);
								
				
				if (weaponTier == 4)
				{
					int shieldElevation = AppLifecycle.toFixed(sprite.getRectHeight(getSpriteFrame()));
					
					effects.setElementPosition(15, x, y-height-shieldElevation, 0, false);
					effects.arrangeCircle(15, 0, 80, 20, 50, Angles.sprites[16], -2,4);
	
					setAction(35);
				}
				else if (weaponTier < 4)
				{
					Angles.setHint(false, -1);
					Angles.spawnEffect(weaponType, weaponTier, x,y);			
					setAction(33);
					
					// With any material fitted in category 0, the body takes the element style of
					// the weapon type for 20 swings. computeDamage maps styles 3, 1, 4 and 2 back
					// to elements 0, 1, 2 and 3.
					if (hasEquippedItem())
					{
						switch (weaponType)
						{
						default:
							break;
						case 0:
							bodyStyle = 3;
							break;
						case 1:
							bodyStyle = 1;
							break;
						case 2:
							bodyStyle = 4;
							break;
						case 3:
							bodyStyle = 2;
							break;
						}
						
						reloadAppearanceSprites();
						actionCooldown = 20;
					}
				}
			}
			break;
		case 33:
			// State 34 follows only after the spawned burst has ended.
			if (!Angles.burstActive)
			{
				setAction(34);
			}
			break;
		case 0:
			// Idle stops all motion every tick. A pending action then takes priority over
			// movement.
			setMotion(0,0,0);
			if (actionTriggered)
			{
				performPendingAction();
				resetAction();	
			}
			else if (height != 0 && !isStopped())
			{
				// Airborne and not riding: after timer passes 600, the player is sent to state
				// 100.
				if (timer > 600)
				{
					setAction(100);
				}
			}
			else 
			{
				// Movement starts walking only on the ground, because handleMovementInput returns
				// false while height is not 0.
				if (handleMovementInput())
				{
					setAction(10);
				}
			}
			break;
			
		
		case 10: 
		case 11: 
			// Releasing every direction key ends the walk in state 12, unless an action is
			// pending, which wins.
			if (!handleMovementInput())
			{
				if (actionTriggered)
				{
					performPendingAction();
					resetAction();
				}
				else
				{
					setAction(12);
				}	
			}
			else if (actionTriggered)
			{
				performPendingAction();
				resetAction();
			}
			break;
		case 12:
			if (actionTriggered)
			{
				performPendingAction();
				resetAction();
			}
			break;
			
		case 20:
			// The facing is reasserted from flag bit 0 every tick, so a direction pressed during
			// the swing cannot turn it.
			if ((flags & 1) == 0)
			{
				setFacing(0);
			}
			else if ((flags & 1) != 0)
			{
				setFacing(180);
			}
			
			// When the swing ends, the next combo action chains; otherwise idle resumes and
			// animFrame resets so the next combo reshuffles.
			if (isFinished())
			{
				if (actionTriggered)
				{
					performPendingAction();
					resetAction();	
				}
				else
				{
					setAction(0);
					animFrame = 0;	
				}
			}
			break;
		
		case 22:
			int anim = getAnimation();
			int step = getStep();
			int xDiff=0,yDiff=0;
			// Root motion: the actor moves by the change between this step's group vertex and the
			// next one. For example, x vertices 10 then 14 give xDiff 4. The y difference is taken
			// in the opposite order, and the last step gives no motion.
			if (step < sprite.getGroupSize(anim)-1)
			{
				xDiff = sprite.getGroupVertexX(anim,step+1) - sprite.getGroupVertexX(anim,step);
				yDiff = sprite.getGroupVertexY(anim,step) - sprite.getGroupVertexY(anim,step+1);
			}
			setMotion(0, AppLifecycle.toFixed(xDiff), AppLifecycle.toFixed(yDiff));
			// Stops onCreate from adding the vertex offset on top of this motion while the turn
			// plays.
			flipNext = true;
			if (isFinished())
			{
				flipNext = false;
				if (actionTriggered)
				{
					performPendingAction();
					resetAction();
				}
				else
				{
					setAction(0);
					animFrame = 0;	
				}
				
				// Script 1 runs once, the first time a counter-turn ends while shownTexts[1] is
				// still 0.
				if (Angles.shownTexts[1] == 0)
				{
					Angles.runScriptSingle(1);
				}
				
			}
			break;

		case 23:
			if (isFinished())
			{
				if (actionTriggered)
				{
					performPendingAction();
					resetAction();
				}
				else
				{
					setAction(0);
					animFrame = 0;
				}
			}
			break;
		
		case 104:
		case 107:
			// Fires only when Angles.rowCount equals the shown constant, key 4 is held and
			// inEnding is set. State 104 then moves the player 120 px right of the camera origin,
			// raises it, and hides it.
			if (Angles.rowCount == 0xFFFFFF && Angles.isKeyHeld(4) && Angles.inEnding)
			{
				Angles.setIntroPending(false);
				Angles.startIntro();
				Angles.setShake(true, 0);
				if (state == 104)
				{
					Angles.clampCameraY();
					x = Angles.originX + AppLifecycle.toFixed(120);
					height = y - Angles.originY - AppLifecycle.toFixed(160);
					hidden = true;
				}
			}
			break;
		
		case 105:
			// groupTypes[15] serves as the stage: 0 starts a radial emitter, type 4 once done
			// swaps to a circle and shows the player, and type 1 moves on to state 106.
			if (effects.groupTypes[15] == 0)
			{
				effects.setElementPosition(15, AppLifecycle.toFixed(120)+Angles.originX, AppLifecycle.toFixed(106)+Angles.originY, 0, false);
				effects.configureEmitter(15, 20, 100, 0, 360, 5, 2, 1, 5, Angles.sprites[16]);
				flags |= 4;
			}
			else if (effects.groupDone[15] && effects.groupTypes[15] == 4)
			{
				effects.arrangeCircle(15, 10, 180, 10, 100, Angles.sprites[16], -2,4);
				flags &= ~4;
				hidden = false;
			}
			else if (effects.groupTypes[15] == 1)
			{
				setAction(106);
				Angles.setHint(false,-1);
				
			}
			break;
			
		case 108:
			// The first tick spawns the effects above the head. The state ends only after both
			// more than 15 ticks and the animation have finished, and then the groups are shrunk
			// to one element.
			if (stepCounter == 0)
			{
				final int tileSize = AppLifecycle.toFixed(sprite.getRectHeight(getSpriteFrame()));
				effects.setElementPosition(12, x, y-height-tileSize, 0, true);
				effects.resetElements(12, Angles.sprites[17], 0, -1);
				effects.setElementPosition(14, x, y-height-tileSize, 0, true);
				effects.resetElements(14, Angles.sprites[20], 0, 1);
				flags &= ~4;
			}
			stepCounter++;
			if (isFinished() && stepCounter > 15)
			{
				setAction(109);
				stepCounter = 0;
				Angles.setHint(false,-1);
				effects.resizeGroup(12, 1);
				effects.resizeGroup(14, 1);
			}
			break;
			
		case 106:
			// Spawns happen only on even frames, so the 30 spawns take about 60 frames.
			if (stepCounter < 30 && AppLifecycle.frameCounter % 2 == 0)
			{
				final int tileSize = sprite.getRectHeight(getSpriteFrame());

				effects.setElementPosition(12, AppLifecycle.toFixed(screenX)+Angles.originX, AppLifecycle.toFixed(screenY-tileSize)+Angles.originY, 0, true);
				effects.resetElements(12, Angles.sprites[17], 0, -1);			
				Angles.spawnEffect((byte)4, 0,0,0);
				stepCounter ++;
			}
			// On the thirtieth spawn, the height is set so the player keeps its screen position as
			// state 100 starts. The UI flags are cleared, the iris transition starts, and group
			// 15's stage is reset so state 105 can begin again later.
			if (stepCounter == 30)
			{	
				setAction(100);
				this.height = (y - Angles.originY - AppLifecycle.toFixed(screenY));
				Angles.setShake(false, 0);
				Angles.setMenuOpen(false);
				effects.resizeGroup(12, 1);
				Angles.setWaiting(false);
				stepCounter = 0;
				Angles.setTransitioning(true);
				Angles.startIrisTransition();
				effects.groupTypes[15] = 0;
			}
			break;
		
		// Landing resets the action lock: for 1500 ms after this, tryStartAction discards input.
		case 101:
			height = 0;
			cooldownStart = AppLifecycle.currentTime();
			break;
			
		case 103:
			setMotion(0, AppLifecycle.toFixed(13), AppLifecycle.toFixed(-13));
			
			break;
		case 110:
			height = 0;
			break;
			
		// When the animation finishes, control returns to the player: idle state, UI flags
		// cleared, iris transition, timer and combo reset, and a fresh 1500 ms action lock.
		case 111:
			if (isFinished())
			{
				setAction(0);
				Angles.setShake(false, 0);
				Angles.setMenuOpen(false);
				Angles.setWaiting(false);
				Angles.setTransitioning(true);
				Angles.startIrisTransition();
				timer = 0;
				cooldownStart = AppLifecycle.currentTime();
				Angles.player.animFrame = 0;
			}
			break;
		}
		
		// Within 3000 ms of idleStartTime, an idleCount of 3 or more forces state 21 on the
		// ground. When idleStartTime is 0, the difference is the whole current time, so the
		// counters are simply cleared.
		if (AppLifecycle.currentTime() - idleStartTime < 3000)
		{
			if (idleCount >= 3)
			{
				idleStartTime = 0;
				idleCount = 0;
				height = 0;
				setAction(21);
				setMotion(0,0,0);
	
			}
		}
		else
		{
			idleStartTime = 0;
			idleCount = 0;
		}
		
		drawEquipment();
	
		updateCharge();
	
		updateTargetMarker();
		
		// Riding pins the height to 25 px just before the animation update, whatever the states
		// above set.
		if (isStopped())
		{
			height = AppLifecycle.toFixed(25);
		}
		updateAnimation();
	}
	
	// resolves the placeholder codes -10, -9 and -8 into concrete animation ids
	public int mapActionCode(int action)
	{
		// The -10 code picks the next combo animation. At animFrame 0 the index list is shuffled,
		// and later hits walk the same permutation. animFrame is used directly as the index, so
		// each list must be longer than the highest animFrame reached.
		if (action == -10)
		{
			if (state == 20)
			{
				if (animFrame == 0)
				{				
					comboOrder = shuffledRange(0, GameDataTables.indexListA.length);
				}
				action = GameDataTables.indexListA[comboOrder[animFrame]];
			}
			
			else if (state == 23)
			{
				if (animFrame == 0)
				{				
					comboOrder = shuffledRange(0, GameDataTables.indexListB.length);
				}
				action = GameDataTables.indexListB[comboOrder[animFrame]];
			}
			
		}
		else if (action == -9)
		{
			// The idle variant depends on flag 0x80. The && binds tighter than ||, so a riding
			// player always gets 2; otherwise 2 needs the ground and no busy flag, else 43.
			if (state == 0)
			{
				if ((flags & 0x80)!=0)
				{
					if (height == 0 && !Angles.isBusy() || isStopped())
					{
						action = 2;
					}
					else
					{
						action = 43;
					}
				}
				else
				{
					action = 3;
				}
			}
			else if (state == 101)
			{
				// The landing animation depends on fall height: more than 100 px gives 25,
				// otherwise 26.
				if (AppLifecycle.fromFixed(height) > 100)
				{
					action = 25;
				}
				else
				{
					action = 26;
				}
			}
			else if (state == 30)
			{
				// Tiers 1 to 3 map to animations 27 to 29, and the boosted tier 4 reuses 29. Any
				// other tier leaves -9 unchanged.
				if (weaponTier == 1)
				{
					action = 27;
				}
				else if (weaponTier == 2)
				{
					action = 28;
				}
				else if (weaponTier == 3)
				{
					action = 29;
				}
				else if (weaponTier == 4)
				{
					action = 29;
				}
			}
		}
		else if (action == -8)
		{
			// Maps placeholder -8 to the current animation plus one.
			action = getAnimation()+1;
		}
		return action;
	}

	/**
	 * Returns true when a direction key is held on the ground with no event pending and Angles not
	 * busy, updating the facing as a side effect.
	 */
	public boolean handleMovementInput()
	{
		if ((AppLifecycle.isKeyHeld(3) || AppLifecycle.isKeyHeld(4)||
	        AppLifecycle.isKeyHeld(1)    || AppLifecycle.isKeyHeld(2)) && height == 0
	        && !Angles.eventPending)
	    {
	        if (Angles.isBusy())
	            return false;	
	        
	        // The keys are checked in order, so a later key wins. For example, keys 3 and 1 held
	        // together end with facing 270.
	        if (AppLifecycle.isKeyHeld(3))
	        	setFacing(180);
	        if (AppLifecycle.isKeyHeld(4))
	            setFacing(0);
	        if (AppLifecycle.isKeyHeld(1))
	        	setFacing(270);
	        if (AppLifecycle.isKeyHeld(2))
	        	setFacing(90);
	
	        // Only left and right facings touch flag bit 0, so vertical movement keeps the last
	        // horizontal mirroring.
	        if (facing == 180)
	        {
	        	flags |= 1;
	        }
	        else if (facing == 0)
	        {
	        	flags &= ~1;
	        }
	        
	        return true;
	    }
		return false;
	}
	
	/**
	 * Picks a pendingAction from this tick's key presses and returns whether one is set. It also
	 * handles the two potion keys independently of the action lock.
	 */
	boolean tryStartAction()
	{
		boolean result = false;
	
		boolean counterTurn = false;
	
		if (Angles.eventPending)
			return false;
		
		// Holding the key of the current facing direction, as tracked by Angles, in a grounded
		// ready state marks a counter-turn and clears the hold so it fires once.
		if ((Angles.isHeld(3) && ((flags & 1) != 0)) ||
				(Angles.isHeld(4) && ((flags & 1) == 0)))
		{
			if ((state == 0 && (flags & 0x80) != 0) || 
				state == 20 || state == 10 || state == 11 || state == 12)
			{
				counterTurn = true;
				Angles.resetHold();
				setFacing((flags & 1) == 0 ? 0: 180);
			}
		}
		// New actions are chosen only while flag 0x80 is set; without it, any earlier
		// pendingAction is kept.
		if ((flags & 0x80) != 0)
		{
			// Airborne or busy: key 5 gives 8, key 1 gives 9 and key 2 gives 12. The horizontal
			// keys give 11 for the facing direction and 10 for the opposite one; for example, key
			// 3 while facing left gives 11.
			if (height != 0 || Angles.isBusy())
			{
				if (AppLifecycle.isKeyPressed(5))
				{
					pendingAction = 8;
				}
				else if (AppLifecycle.isKeyPressed(1))
				{
					pendingAction = 9;
				}
				else if (AppLifecycle.isKeyPressed(2))
				{
					pendingAction = 12;
				}
				else if (AppLifecycle.isKeyPressed(3))
				{
					if ((flags & 1) != 0)
					{
						pendingAction = 11;
					}
					else
					{
						pendingAction = 10;		
					}
				}
				else if (AppLifecycle.isKeyPressed(4))
				{
					if ((flags & 1) != 0)
					{
						pendingAction = 10;
					}
					else
					{
						pendingAction = 11;		
					}
				}
			}
			else if (counterTurn)
			{
				pendingAction = 7;
			}
			else
			{
				// On the ground, key 5 starts the basic combo. Each special key works only with
				// its matching weaponType: 7 with 0, 9 with 2, 13 with 1 and 15 with 3.
				if  (AppLifecycle.isKeyPressed(5))
					pendingAction = 1;
				else if (AppLifecycle.isKeyPressed(7) && weaponType == 0)
					pendingAction = 2;
				else if (AppLifecycle.isKeyPressed(9) && weaponType == 2)
					pendingAction = 3;
				else if (AppLifecycle.isKeyPressed(13) && weaponType == 1)
					pendingAction = 4;
				else if (AppLifecycle.isKeyPressed(15) && weaponType == 3)
					pendingAction = 5;
			}
		}
		// Any non-zero code counts, including one kept from an earlier tick.
		if (pendingAction != 0)
		{
			result = true;
		}
		
		// The action lock discards the action outright, so presses inside the 1500 ms window are
		// lost, not queued.
		if (AppLifecycle.currentTime() - cooldownStart <= 1500L)
		{
			result = false;
			pendingAction = 0;
		}
		
		// Heals 30% of current health, not of the maximum, by integer division: 40 health gives
		// 12, and 3 health gives 0. The charge is still spent when the heal is 0. health is then
		// capped at stats[0].
		if (AppLifecycle.isKeyPressed(16) && abilityCharges[4] > 0)
		{
			restoreHealth(health * 3 / 10);
			if (health > stats[0])
				health = stats[0];
			abilityCharges[4]--;
		}
		if (AppLifecycle.isKeyPressed(6))
		{
		}
		// Restores 30% of current mana in the same way, spending a charge from abilityCharges[5].
		if (AppLifecycle.isKeyPressed(17) && abilityCharges[5] > 0)
		{
			restoreMagic(mana * 3 / 10);
			if (mana > stats[1])
				mana = stats[1];
			abilityCharges[5]--;
		}
		
		return result;
	}
	
	/**
	 * Carries out pendingAction by switching state and spending resources. It then ends the
	 * element body style once actionCooldown runs out.
	 */
	void performPendingAction()
	{
		// Riding ignores all actions, and the body-style check below is skipped as well.
		if (isStopped())
			return;
	
		switch (pendingAction)
		{
		// Ground combo: the sixth press (animFrame already 5) plays finisher state 21, resets the
		// combo and starts the 1500 ms action lock; earlier presses play state 20 and count up.
		case 1:
			actionCooldown --;
			if (animFrame == 5)
			{
				animFrame = 0;
				setAction(21);
				cooldownStart = AppLifecycle.currentTime();
			}
			else
			{
				setAction(20);
				animFrame++;
			}
			break;
		// Specials 2 to 5 use cooldown gauge pendingAction minus 2. animFrame resets before the
		// mana check, so a cast refused for lack of mana still breaks the combo.
		case 2:
			animFrame = 0;
			if (mana < requiredCoins)
			{
				return;	
			}
			
			// A gauge at 100 or more is spent for the boosted tier 4; otherwise the tier falls
			// back to baseWeaponTier.
			if (Angles.cooldowns[0] >= 100)
			{
				weaponTier = 4;
				Angles.clearCooldown(0);
			}
			else
			{
				weaponTier = baseWeaponTier;
			}
	
			setAction(30);
			drainMagic(requiredCoins);
			break;
		case 3:
			animFrame = 0;
	    	if (mana < requiredCoins)
	    	{
	    		return;	
	    	}
			
	    	if (Angles.cooldowns[1] >= 100)
	    	{
	    		weaponTier = 4;
				Angles.clearCooldown(1);
			}
	    	else
	    	{
	    		weaponTier = baseWeaponTier;
	    	}
	    	
	    	setAction(30);
	    	drainMagic(requiredCoins);
	    	break;
		case 4:
			animFrame = 0;
			if (mana < requiredCoins)
	    	{
	    		return;		
	    	}
			
			if (Angles.cooldowns[2] >= 100)
			{
				weaponTier = 4;
				Angles.clearCooldown(2);
			}
			else
			{
				weaponTier = baseWeaponTier;
			}
			
			setAction(30);
			drainMagic(requiredCoins);
			break;
		case 5:
			animFrame = 0;
	    	if (mana < requiredCoins)
	    	{
	    		return;		
			}
	    	
	    	if (Angles.cooldowns[3] >= 100)
	    	{
	    		weaponTier = 4;
				Angles.clearCooldown(3);
			}
	    	else
	    	{
	    		weaponTier = baseWeaponTier;
	    	}
			
	    	setAction(30);
	    	drainMagic(requiredCoins);
	    	break;
		

		// Counter-turn: loads slot counts and plays state 22, whose root motion turns the actor.
		case 7:
			animFrame = 0;
			Angles.loadSlotCounts();
	    	setAction(22);
	    	break;
		// Air combo, with the same five-hit count as case 1. After the last hit the player lands
		// in state 23 if Angles is busy, otherwise in state 24.
		case 8:
			actionCooldown --;
			if (animFrame == 5)
			{
				animFrame = 0;
				if (Angles.isBusy())
				{
					setAction(23);
				}
				else
				{
					setAction(24);
				}
			}
			else
			{
				setAction(23);
				animFrame++;
			}
			break;
	
		case 9:
			animFrame = 0;
			// only when no dialog is active
			if (Angles.menuSprite == null && state != 25)
			{
				// Each use draws a menu sprite 6 px further right per remaining item; for example,
				// 2 bombs left gives x 94. When empty, sprite 17 is drawn at 82 and no action
				// starts.
				if (Angles.bombCount > 0)
				{
					Angles.bombCount--;
					Angles.createMenuSprite(16, 82 + Angles.bombCount * 6, 285);
					setAction(25);
					setMotion(0,0,AppLifecycle.toFixed(10));
					
					animSlot++;
					if (animSlot > 2)
						animSlot = 0;
				}
				else
				{
					Angles.createMenuSprite(17, 82, 285);
				}
			}
			break;
		
		// While busy, state 40 starts without spending ammo. The sprite base x is 23 when facing
		// right and 200 when facing left.
		case 10:
			animFrame = 0;
			if (Angles.isBusy())
			{
				setAction(40);
				break;
			}
			if (Angles.menuSprite == null && state != 40)
			{
				if (Angles.ammoTotal > 0)
				{
					Angles.ammoTotal--;
					Angles.createMenuSprite(16, (facing == 0 ? 23: 200) + Angles.ammoTotal * 6, 285);
					setAction(40);
				}
				else
				{
					Angles.createMenuSprite(17, facing == 0 ? 23: 200, 285);
				}
			}
			break;
		// Mirrors case 10 with comboCount and state 26; the base x values are swapped.
		case 11:
			animFrame = 0;
			if (Angles.isBusy())
			{
				setAction(26);
				break;
			}
			if (Angles.menuSprite == null && state != 26)
			{
				if (Angles.comboCount > 0)
				{
					Angles.comboCount--;
					Angles.createMenuSprite(16, (facing == 0 ? 200: 23) + Angles.comboCount * 6, 285);
					setAction(26);
				}
				else
				{
					Angles.createMenuSprite(17, facing == 0 ? 200: 23, 285);
				}
			}
			break;
			
		// Uses Angles.mapWidth as the remaining count, with base x 141, and starts state 102.
		case 12:
			animFrame = 0;
			if (Angles.menuSprite == null && state != 102)
			{
				if (Angles.mapWidth > 0)
				{
					Angles.mapWidth--;
					Angles.createMenuSprite(16, 141 + Angles.mapWidth * 6, 285);
	
					setAction(102);
				}
				else
				{
					Angles.createMenuSprite(17, 141, 285);
				}
			}
			
			break;
		}
		// Runs after every action, including specials. With category 0 material fitted and no
		// swings left, the body style returns to 0.
		if (hasEquippedItem() && actionCooldown <= 0)
		{
			bodyStyle = 0;
			reloadAppearanceSprites();
			actionCooldown = 0;
		}
	}
	
	/**
	 * Clears both the code and the trigger so the same input is not acted on again on a later
	 * tick.
	 */
	void resetAction()
	{
		pendingAction = 0;
		actionTriggered = false;
	}
	
	/**
	 * Maps the current animation to an attack type, feeds hits into chargeMeter, and applies the
	 * small drift during combo hits. Types: 6 to 11 give 1, 13 to 18 give 8, 12 gives 7, 19 gives
	 * 9, 20 gives 10, 21 gives 11, 23 gives 12, and 31 from step 35 gives 14; anything else gives
	 * 0.
	 */
	void updateCharge()
	{
		int attackType = 0;
		int anim = getAnimation();
		int step = getStep();
		// While riding, nothing runs, so the meter neither grows nor times out.
		if (isStopped())
		{
			return;
		}
		
		if (anim >= 6 && anim <= 11)
			attackType = 1;
		else if ((anim >= 13 && anim <= 18))
		{
			attackType = 8;
		}
		else if (anim == 12)
		{
			attackType = 7;
		}
		else if (anim == 19)
		{
			attackType = 9;	
		}
		else if (anim == 20)
		{	
			attackType = 0xA;	
		}
		else if (anim == 21)
		{
			attackType = 0xB;
		}
		else if (anim == 23)
		{
			attackType = 0xC;
		}
		else if (anim == 31 && step>=35)
		{
			attackType = 0xE;	
		}
		
		if (hasAttackBox)
		{
			int hitCount = attackNearby(attackType);
			// Hits during cutscene states 104 and 107 are counted as 0.
			if (Angles.player.state == 104 || Angles.player.state == 107)
			{
				hitCount = 0;
			}
			if (hitCount > 0)
			{
				// For example, 3 hits at 998 give 1001, which is capped to 999.
				chargeMeter += hitCount;
				if (chargeMeter > 999)
					chargeMeter = 999;
				lastChargeTime = AppLifecycle.currentTime();
			}		
		}
			
		// Animations 11 and 18 are left out of the drift motion.
		if ((attackType == 1 || attackType == 8) && !Angles.isBusy() && anim != 11 && anim != 18)
		{
			if (hasAttackBox)
			{
				if (!Angles.isBusy())
				{
					// A hit moves the actor 1 px on the first motion axis. Air hits add a random 3
					// to 5 on the last axis; ground hits add 0 there. Without an attack box,
					// motion stops.
					int liftSpeed = AppLifecycle.randomRange(3, 5);
					if (attackType == 1)
					{
						liftSpeed = 0;
					}
					setMotion(0, AppLifecycle.toFixed(1), AppLifecycle.toFixed(liftSpeed));
				}
			}
			else
			{
				setMotion(0,0, 0);
			}
			
		}
		// An open menu keeps refreshing the stamp, so the meter does not time out behind it.
		if (Angles.isMenuOpen())
			lastChargeTime = AppLifecycle.currentTime();
		
		// The meter resets 1000 ms after the last hit.
		if (AppLifecycle.currentTime() - lastChargeTime > 1000)
			chargeMeter = 0;
	}
	
	/**
	 * Any state change drops the pending input, so an action chosen in one state never fires in
	 * the next.
	 */
	void onStateChange()
	{
		this.resetAction();
	}
	
	/**
	 * Draws the shield sprites, the effect groups and the status bar.
	 */
	public void drawEffects()
	{
		if (shieldOverlaySprite != null)
		{
			// While overlayFinished is set, the sprites are drawn but not advanced, so they hold
			// their frame during the transition.
			if (!overlayFinished)
			{	
				shieldOverlaySprite.update();	
			}
			shieldOverlaySprite.draw();
			// Nulling finished sprites is how runTransitionSequence detects its end, so the update
			// must reach isFinished.
			if (shieldOverlaySprite.isFinished())
			{
				shieldOverlaySprite = null;
			}
		}
		
		if (shieldSprite != null)
		{
			if (!overlayFinished)
			{	
				shieldSprite.update();	
			}
			shieldSprite.draw();
			if (shieldSprite.isFinished())
			{
				shieldSprite = null;
			}
		}
		
		
		if (effects != null)
		{
			effects.updateAndDraw();
			effects.updateElements();
		}
	
		drawStatusBar();
	}
	
	/**
	 * Replaces effects with a new PixelEffect, which drops any running groups, and sizes all 17
	 * groups from slotDefaults.
	 */
	public void onReset()
	{
		effects = new PixelEffect();
		effects.allocateGroups(17);
		for (int i = 0; i < 17; i++)
		{
			effects.setGroupSize(i, slotDefaults[i]);
		}
	}
	
	/**
	 * Spawns effect bursts on specific sprite frames: frames in indexListC start a circle, and
	 * frames in indexListD start a line.
	 */
	public void drawEquipment()
	{
		final int cell = getSpriteFrame();
		boolean circleBurst = false, lineBurst = false;
		
		for (int i = 0; i < GameDataTables.indexListC.length; i++)
		{
			if (cell == GameDataTables.indexListC[i])
			{
				circleBurst = true;
				break;
			}	
		}
		
		for (int i = 0; i < GameDataTables.indexListD.length; i++)
		{
			if (cell == GameDataTables.indexListD[i])
			{
				lineBurst = true;
				break;
			}
		}

		// Half the frame height in pixels, used to centre bursts on the body.
		final int ownHeight = sprite.getRectHeight(getSpriteFrame())>>1;
		// The circle uses group animSlot, 0 to 2, so the last three bomb uses can each keep a
		// burst alive.
		if (circleBurst)
		{
			int tileRelativeOffset = AppLifecycle.toFixed(ownHeight);
			effects.setElementPosition(0 + animSlot, x, y-height-tileRelativeOffset, 0, false);
			effects.arrangeCircle(0 + animSlot, 10,80,20,50, Angles.sprites[16], -2,4);
		}
		
		if (lineBurst && !hidden)
		{			
			
			final int circleRadius = 80;
			int tileRelativeOffset = AppLifecycle.toFixed(ownHeight - 10);
			// In states 105 and 106 the line is placed in screen coordinates plus the camera
			// origin. It spawns every fifth frame, spans 160 px and covers 45 to 135 degrees.
			if (state == 105 || state == 106)
			{
									
				tileRelativeOffset = AppLifecycle.toFixed(ownHeight - 10);
				// Uses a random effect group from 3 to 11 so that several line bursts can overlap.
				int randSlot = AppLifecycle.randomRange(0, 9) + 3;
	
	
				int fromAngle =  45;
				
				int toAngle = 90 +45;
				
				if (AppLifecycle.frameCounter % 5 == 0)
				{
					effects.setElementPosition(randSlot, AppLifecycle.toFixed(screenX - circleRadius) + Angles.originX, AppLifecycle.toFixed(screenY) - tileRelativeOffset + Angles.originY, 0, false);
					effects.arrangeLine(randSlot, circleRadius<<1, 5, fromAngle, toAngle, Angles.sprites[16], -2,2);
					effects.stopGroup(randSlot);
				}	
						
			}
			else
			{
				int randSlot = AppLifecycle.randomRange(0, 9)+3;
				
				// Both angles are 120 when facing right and 60 when facing left. Taking min and
				// max with 90 turns this into a 30-degree span toward the facing side: 90 to 120
				// or 60 to 90.
				int fromAngle = 90+ (!((flags & 1) != 0) ? 30: -30);
				int toAngle = 90+ (!((flags & 1) != 0) ? 30: -30);
	
				int minAngle = AppLifecycle.min(fromAngle,90);
				int maxAngle = AppLifecycle.max(toAngle,90);
	
				// While busy, the span collapses to the single angle 225.
				if (Angles.isBusy())
				{
					minAngle = 225;
					maxAngle = 225;	
				}
	
				// The origin is shifted back by the 80 px length.
				effects.setElementPosition(randSlot, x - circleRadius, y - height - tileRelativeOffset, 0, false);
	
				effects.arrangeLine(randSlot, circleRadius, 3, minAngle, maxAngle, Angles.sprites[16], -2,4);
				
				effects.stopGroup(randSlot);
			}
			
		}
	}
	
	/**
	 * Draws a diagonal chain of segments from the player to the ground, plus an indicator at its
	 * end. This happens only in state 24 on frames listed in indexListE.
	 */
	void drawStatusBar()
	{
		// Created lazily from the player's own sprite, on the first call.
		if (statusIndicator == null)
		{
			statusIndicator = new Particle();
			statusIndicator.setSprite(sprite);
			statusIndicator.setAnimation(0, -1);
		}
	
		final int cell = getSpriteFrame();
		boolean found = false;
		
		for (int i = 0; i < GameDataTables.indexListE.length; i++)
		{
			if (cell == GameDataTables.indexListE[i])
			{
				found = true;
				break;
			}	
		}
	
		// Outside state 24, nothing is drawn even on a listed frame.
		if (state != 24)
		{
			found = false;
		}
		
		if (found)
		{
			// The screen position comes from the camera origin, and spaceHeight is the height
			// above ground in pixels.
			final int xDraw = AppLifecycle.fromFixed(x - Angles.originX);
			final int yDraw = AppLifecycle.fromFixed(y - Angles.originY - height);
			final int spaceHeight = AppLifecycle.fromFixed(height);
	
			int offsetA = 0;
			int offsetB = 0;

			int offsetX = 95 - offsetA;
			int offsetY = 18 - offsetB;
			int segmentDx = 30;
			final int spriteLength = 15;
			int barGap = 10;
			int flip = 0;
			int clipWidth = 240;
			clipWidth += segmentDx;
			// The current clip is saved and restored after the segments, so later drawing is
			// unaffected.
			final int[] savedClip = {AppLifecycle.getClipX(), AppLifecycle.getClipY(), AppLifecycle.getClipWidth(), AppLifecycle.getClipHeight()};

			AppLifecycle.setClip(xDraw, yDraw, clipWidth, spaceHeight);
			
			// Facing left mirrors every offset and moves the clip rectangle to the other side of
			// the player.
			if ((flags & 1) != 0)
			{
				offsetX = -offsetX;
				segmentDx = -segmentDx;
				barGap = -barGap;

				
				flip = 1;
				
				// clip to the mirrored side
				AppLifecycle.setClip(xDraw - clipWidth, yDraw, clipWidth, spaceHeight);
			}
			// Each segment moves 15 px down and 30 px sideways. The count comes from height + 30
			// reduced in steps of 15 until it is 15 or less; for example, height 60 gives 5
			// segments.
			int boundsLimit = spaceHeight + spriteLength*2;
			int amountDrawn = 0; 
			if (cell == GameDataTables.indexListE[0])
			{
				while (boundsLimit > spriteLength)
				{
					Angles.sprites[0].paintFrame(AppLifecycle.graphics,1, xDraw+offsetX+segmentDx*amountDrawn, yDraw + offsetY + spriteLength*amountDrawn, flip);
					boundsLimit -= spriteLength;
					amountDrawn ++;
				}	
			}
			else if (cell == GameDataTables.indexListE[1])
			{
				while (boundsLimit > spriteLength)
				{
					Angles.sprites[0].paintFrame(AppLifecycle.graphics,2, xDraw+offsetX+segmentDx*amountDrawn, yDraw + offsetY + spriteLength*amountDrawn, flip);
					boundsLimit -= spriteLength;
					amountDrawn ++;
					
				}	
			}
			AppLifecycle.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			
			// The indicator sits three segments back from the chain's end, plus barGap, on the
			// ground line.
			statusIndicator.setPosition(xDraw + offsetX + segmentDx * (amountDrawn - 3) + barGap, yDraw + spaceHeight);
			statusIndicator.update();
			statusIndicator.draw();
		}
	}
	
	/**
	 * Returns whether n is close horizontally. The reach point lies twice this actor's height
	 * toward n; half its distance to n, minus n.height, must fall between -10<<8 and 35<<8. For
	 * example, x 0, height 0, n.x 20000 and n.height 1000 give gap 9000, which is above 8960, so
	 * the result is false.
	 */
	boolean isNearEntity(Actor n)
	{
		boolean result = false;
		int reachX, gap;
		if (n.x > x)
			reachX = x + (height << 1);
		else
			reachX = x - (height << 1);
		
		gap = (AppLifecycle.abs(reachX - n.x)>> 1) - n.height;
	
		if (gap > 0)
		{
			if (gap < 35 << 8)
				result = true;	
		}
		else
		{
			if (gap > -10 << 8)
				result = true;
		}
		return result;
	}
	
	/**
	 * Resets all three styles to 0 and reloads the palette.
	 */
	public void resetAppearance()
	{
		this.setAppearance((byte)0, (byte)0, (byte)0);
	}
	
	/**
	 * Stores the styles and reloads the palette, so the sprite shows the change at once.
	 */
	public void setAppearance(byte bodyStyle, byte headStyle, byte legStyle)
	{
		this.bodyStyle = bodyStyle;
		this.headStyle = headStyle;
		this.legStyle = legStyle;
	
		reloadAppearanceSprites();
	}
	
	/**
	 * Concatenates the body, head and leg remap bytes, in that order, into one array. A null entry
	 * contributes no bytes. The array is loaded as remap 0 and selected.
	 */
	public void reloadAppearanceSprites()
	{
		final int bodyLen = Angles.frameSetA[bodyStyle] == null ? 0: Angles.frameSetA[bodyStyle].length;
		final int headLen = Angles.frameSetB[headStyle] == null ? 0: Angles.frameSetB[headStyle].length;
		final int legLen = Angles.frameSetC[legStyle] == null ? 0: Angles.frameSetC[legStyle].length;
		byte[]combined = new byte[bodyLen + headLen + legLen];
		
		if (Angles.frameSetA[bodyStyle] != null)
			System.arraycopy(Angles.frameSetA[bodyStyle], 0, combined, 0, bodyLen);
		if (Angles.frameSetB[headStyle] != null)
			System.arraycopy(Angles.frameSetB[headStyle], 0, combined, bodyLen, headLen);
		if (Angles.frameSetC[legStyle] != null)
			System.arraycopy(Angles.frameSetC[legStyle], 0, combined, bodyLen + headLen, legLen);
		
		sprite.loadPaletteRemap(0, combined);
		sprite.setRemapIndex(0);
	}
		
	/**
	 * True for states 104 through 111.
	 */
	public boolean isInCutscene()
	{
		boolean result = false;
		
		if (state > 103 && state <= 111)
			result = true;
		
		return result;
	}
	
	
	/**
	 * Staged shield animation for the tier 4 cast, driven by stepCounter, one stage per call.
	 * Stage 0 starts the overlay. Stage 1 waits for overlay step 5 and starts the shield. Stage 2
	 * waits for a step that depends on the weapon, then freezes both sprites and starts Angles'
	 * transition. Stage 3 waits for the dialog flag to clear and then fires.
	 */
	boolean runTransitionSequence()
	{
		// The overlay animation is the second entry of the K, L, M or N list for weapon types 0 to
		// 3.
		if (stepCounter == 0)
		{
			shieldOverlaySprite = new Particle();
			shieldOverlaySprite.setSprite(Angles.sprites[3]);
			shieldOverlaySprite.setPosition(screenX,screenY);
	
			if (weaponType == 0)
			{
				shieldOverlaySprite.setAnimation(GameDataTables.indexListK[1], 1);
			}
			else if (weaponType == 1)
			{
				shieldOverlaySprite.setAnimation(GameDataTables.indexListL[1], 1);
			}
			else if (weaponType == 2)
			{
				shieldOverlaySprite.setAnimation(GameDataTables.indexListM[1], 1);
			}
			else if (weaponType == 3)
			{
				shieldOverlaySprite.setAnimation(GameDataTables.indexListN[1], 1);
			}
			stepCounter ++;
		}
		else if (stepCounter == 1)
		{
			// The shield sprite comes from the block after sumFrameCounts(1) at offsets 0 to 3.
			// Only type 3 starts at animation 2.
			if (shieldOverlaySprite.getStep() == 5)
			{
				shieldSprite = new Particle();
				shieldSprite.setPosition(screenX,screenY);

				if (weaponType == 0)
				{
					
					shieldSprite.setSprite(Angles.sprites[0 + Angles.sumFrameCounts(1)]);
					shieldSprite.setAnimation(0, 1);			
				}
				else if (weaponType == 1)
				{
					shieldSprite.setSprite(Angles.sprites[1 + Angles.sumFrameCounts(1)]);
					shieldSprite.setAnimation(0, 1);
				}
				else if (weaponType == 2)
				{
					shieldSprite.setSprite(Angles.sprites[2 + Angles.sumFrameCounts(1)]);
					shieldSprite.setAnimation(0, 1);
				}
				else if (weaponType == 3)
				{
					shieldSprite.setSprite(Angles.sprites[3 + Angles.sumFrameCounts(1)]);
					shieldSprite.setAnimation(2, 1);
				}	
				stepCounter ++;
			}
		}
		else if (stepCounter == 2)
		{
			// The freeze steps are 11, 34, 30 and 28 for types 0 to 3; each is reached while the
			// shield is still playing.
			if (weaponType == 0)
			{
				if (shieldSprite.getStep() == 11)
				{
					overlayFinished = true;
					stepCounter ++;			
					Angles.startTransition();
				}					
			}
			else if (weaponType == 1)
			{
				if (shieldSprite.getStep() == 34)
				{
					overlayFinished = true;
					stepCounter ++;
					Angles.startTransition();
				}	
			}
			else if (weaponType == 2)
			{
				if (shieldSprite.getStep() == 30)
				{
					overlayFinished = true;
					stepCounter ++;			
					Angles.startTransition();
				}	
			}
			else if (weaponType == 3)
			{
				if (shieldSprite.getStep() == 28)
				{
					overlayFinished = true;
					stepCounter ++;			
					Angles.startTransition();
				}	
			}
		}
		else if (stepCounter == 3 && !Angles.dialogFlag)
		{
			// Unfreezing lets drawEffects finish the sprites. The effect then fires and the
			// element body style applies, as in state 32.
			overlayFinished = false;
			Angles.setHint(false, -1);
			Angles.spawnEffect(weaponType, weaponTier, x, y);
			if (hasEquippedItem())
			{
				switch (weaponType)
				{
				default:
					break;
				case 0:
					bodyStyle = 3;
					break;
				case 1:
					bodyStyle = 1;
					break;
				case 2:
					bodyStyle = 4;
					break;
				case 3:
					bodyStyle = 2;
					break;
				}
				
				reloadAppearanceSprites();
				actionCooldown = 20;
			}
			stepCounter++;
		}
		// Done only after drawEffects has discarded both sprites. stepCounter is reset so the next
		// cast starts at stage 0.
		if (shieldOverlaySprite == null && shieldSprite == null)
		{
			stepCounter = 0;
			Angles.setShaking(false);
			return true;
		}
		return false;
	}
	
	/**
	 * Scans the actors of the current area and reacts to the player touching them, by the type in
	 * script[0]: signs, exits, gates, toggles, teleporters, and the boss mount in category 4.
	 */
	void onEnter()
	{
		final Actor[] areaActors = Angles.mapObjects[Angles.areaIndex];
		final byte actorCount = Angles.groupCounts[Angles.areaIndex];
		
		boolean hitAny = false;
		
		for (byte i = 0; i < actorCount; i++)
		{
			final Actor current = areaActors[i];
			if (current == null)
				continue;
			
			// Actors in state 90 are retired and skipped; type-74 toggles move there after their
			// last use.
			if (current.state == 90)
			{
				continue;
			}
	
			switch (current.script[0])
			{
			case 30:
				current.updateCollisionBoxes();
				// The sign is read only on key 5 while overlapping, with no event pending and
				// Angles not busy.
				if (AppLifecycle.isKeyPressed(5) && Actor.overlaps(current.hitBox, hitBox)
					&& !Angles.eventPending && !Angles.busy)
				{
					String textOut;
					
					// The animation index minus 3 selects the row in GlyphTables.signEntries that holds the
					// item group and index.
					final int entryRow = current.getAnimation() - 3;
					
					final byte itemGroup = GlyphTables.signEntries[entryRow][0];
					
					final short[] itemRow = getItemStats(itemGroup, GlyphTables.signEntries[entryRow][1]);
					// Item group 10 keeps its text index in column 2 and other groups in column 4;
					// both are offset by 284 into the text table.
					if (itemGroup == 10)
						textOut = AppLifecycle.getText(itemRow[2] + 284);
					else
						textOut = AppLifecycle.getText(itemRow[4] + 284);
					
					Angles.setDialogText(textOut);
					// Clearing the keys stops the same key 5 press from also starting an attack
					// this tick.
					AppLifecycle.resetKeys();
				}
				break;
			case 52:
			case 61:
			case 71:
			case 78:
			case 81:
				// The trigger rectangle is script[10] and script[11] as offsets from the actor,
				// with script[12] and script[13] as the size, in pixels.
				if (Actor.overlaps(new int[]{current.x + AppLifecycle.toFixed(current.script[10]), current.y + AppLifecycle.toFixed(current.script[11]),
							current.x+ AppLifecycle.toFixed(current.script[10]+ current.script[12]), current.y+ AppLifecycle.toFixed(current.script[11]+ current.script[13])}, hitBox))
				{
					// Only exits with script[6] equal to 1 are active. Any overlapped exit still
					// sets nearExit below.
					if ((current.script[0] == 61 && current.script[6] == 1) || 
						(current.script[0] == 52 && current.script[6] == 1) ||
						(current.script[0] == 71 && current.script[6] == 1) ||
						(current.script[0] == 81 && current.script[6] == 1) || 
						(current.script[0] == 78 && current.script[6] == 1))
					{
						Angles.visited[Angles.categoryIndex][Angles.areaIndex] = 1;
						
						// A script[8] of -2 marks the final exit: it switches to screen 21, queues
						// sound "/34" and sets pendingEvent 2001 instead of moving.
						if (current.script[8] == -2)
						{	
							Angles.setScreen(21);
							AppLifecycle.prepareSound("/34", 2);
							Angles.pendingEvent = 2001;
						}
						else
						{
							// Moving to the linked map; the arrival point is the actor there whose
							// script[1] matches this exit's script[9] and whose type is one of the
							// exit types. Without such an actor the player stays in this map.
							final int fromArea = Angles.areaIndex;
							Angles.areaIndex = current.script[8];
							
							byte destCount = Angles.groupCounts[Angles.areaIndex];
							
							final Actor[] destActors = Angles.mapObjects[Angles.areaIndex];
							Actor target = null;
							for (byte j = 0; j < destCount; j++)
							{
								if (destActors[j].script[1] == (current.script[9]) && 
									(destActors[j].script[0] == 61 || destActors[j].script[0] == 52 || 
									 destActors[j].script[0] == 71 || destActors[j].script[0] == 81 ||
									 destActors[j].script[0] == 78))
								{
									target = destActors[j];
									break;
								}
							}
											
							// With no matching arrival actor, the area index is put back and the
							// scan stops for this tick.
							if (target == null)
							{
								Angles.areaIndex = fromArea;
								return;
							}
							
							// The last area of any category except 1 hands over to the next
							// category through setPendingTarget, without placing the player here.
							if (Angles.areaIndex == Angles.areaBounds.length - 1 && Angles.categoryIndex != 1)
							{
								Angles.setPendingTarget(ItemConfig.nextCategories[Angles.categoryIndex], Angles.areaIndex, -1, -1);
							}
							else
							{
								int px, py;
								px = AppLifecycle.toFixed(target.script[2]);
								py = AppLifecycle.toFixed(target.script[3]);
			
								// Cases 0 and 2 put x past the larger or smaller x edge of the
								// arrival rectangle, and cases 1 and 3 do the same on y, each by a
								// distance from ImageTables.sizes. The player thus does not start
								// inside the arrival trigger.
								switch (target.script[5])
								{
								case 0:
									x = px + AppLifecycle.toFixed(target.script[10] + target.script[12] + ImageTables.sizes[0]);
									break;
								case 1:
									x = px;
									y = py + AppLifecycle.toFixed(target.script[11] + target.script[13] + ImageTables.sizes[1]);
									break;
								case 2:
									x = px + AppLifecycle.toFixed(target.script[10] - ImageTables.sizes[2]);
									break;
								case 3:
									x = px;
									y = py + AppLifecycle.toFixed(target.script[11] - ImageTables.sizes[3]);
									break;
								}
								
								// While riding, the boss is moved along with the player, keeping
								// the same 2 px and 1-unit offsets used when mounting.
								if (isStopped())
								{
									Angles.boss.x = x - AppLifecycle.toFixed(2);
									Angles.boss.y = y - 1;
								}
								
								height = 0;
								
								setAction(0);
							}
							
						}	
						// Runs for every active exit, including the final one.
						Angles.clearPending();
					}
					hitAny = true;	
				}
				break;	
			case 67:
				int x1 = AppLifecycle.toFixed(current.script[2]);
				int y1 = AppLifecycle.toFixed(current.script[3]);
				int x2 = AppLifecycle.toFixed(current.script[2] + current.script[5]);
				int y2 = AppLifecycle.toFixed(current.script[3] + current.script[6]);
				// The region is normalised with min and max, so a negative size in script[5] or
				// script[6] still gives a valid box.
				int[] regionBox = {AppLifecycle.min(x1, x2),
						   		   AppLifecycle.min(y1, y2),
						   		   AppLifecycle.max(x1, x2),
						   		   AppLifecycle.max(y1, y2)};

				// opens only once every linked enemy is down
				boolean cleared = true;
				for (int k = 0; k < 3; k++)
				{
					short enemyId = current.script[7 + k];
					// Up to three linked enemy ids are in script[7] to script[9], with -1 for
					// unused. An enemy counts as down when it is not found, has no health left, or
					// is in state 60.
					if (enemyId != -1)
					{
						final Npc enemy = (Npc)Angles.findSprite(Angles.areaIndex, enemyId);
						if (enemy != null && enemy.health > 0 && enemy.state != 60)
							cleared = false;
					}
				}
				
				// The gate opens only from state 0. It is run at once, so it reacts in this same
				// tick.
				if (Actor.overlaps(regionBox, this.hitBox) && cleared &&
						current.state == 0)
				{					
					setAction(0);
					current.setAction(80);
					current.runState();
				}	
				break;	
			case 74:
				
				// The toggle box spans 30 px by 10 px around the actor. nearInteractable is
				// written by each toggle in turn, so the last one scanned decides it.
				if (Actor.overlaps(new int[] {current.x - AppLifecycle.toFixed(15), current.y - AppLifecycle.toFixed(5), current.x + AppLifecycle.toFixed(15), current.y + AppLifecycle.toFixed(5)}, hitBox))
				{
					switch (current.state)
					{
					case 0:
						// State 0 needs a counter 0 above zero. Key 5 spends one and switches the
						// toggle to state 1.
						if (getCounter((byte)0) > 0)
						{
							nearInteractable = true;
							if (AppLifecycle.isKeyPressed(5))
							{
								decrementCounter((byte)0);
								current.setAction(1);
								Angles.runScriptSingle(-1);
							}
							break;
						}
						nearInteractable = false;
						break;
					// Key 5 returns the counter and switches the toggle back to state 0.
					case 1:
						nearInteractable = true;
						if (AppLifecycle.isKeyPressed(5))
						{
							incrementCounter((byte)0);
							
							current.setAction(0);
							
							Angles.runScriptSingle(-1);
						}
						break;
					// The last use returns the counter and retires the toggle to state 90, which
					// later scans skip.
					case 2:
						nearInteractable = true;
						if (AppLifecycle.isKeyPressed(5))
						{
							incrementCounter((byte)0);
							current.setAction(90);
							nearInteractable = false;
						}
						break;
					}
				}
				else
				{
					nearInteractable = false;
				}
				break;
			case 83:	
				// A teleporter works only in state 1 with a destination area in script[9]. Its
				// trigger rectangle comes from script[11] to script[14].
				if (current.state == 1 && Actor.overlaps(new int[]{current.x + AppLifecycle.toFixed(current.script[11]), current.y + AppLifecycle.toFixed(current.script[12]),
					current.x + AppLifecycle.toFixed(current.script[11] + current.script[13]), current.y + AppLifecycle.toFixed(current.script[12] + current.script[14])} , hitBox)
					&& current.script[9] != -1)
				{
					Angles.visited[Angles.categoryIndex][Angles.areaIndex] = 1;
					final int fromArea = Angles.areaIndex;
					Angles.areaIndex = current.script[9];

					byte destCount = Angles.groupCounts[Angles.areaIndex];
					
					final Actor[] destActors = Angles.mapObjects[Angles.areaIndex];
					Actor target = null;

					for (byte j = 0; j < destCount; j++)
					{
						// Unlike exits, any actor type whose script[1] matches script[10] can be
						// the arrival point.
						if (destActors[j].script[1] == (current.script[10]))
						{
							target = destActors[j];
							break;
						}
					}
					if (target == null)
					{
						Angles.areaIndex = fromArea;
						return;
					}
									
					// The arrival teleporter is switched to state 1, and the player is placed at
					// its script position, one pixel up.
					target.setAction(1);
	
					x = AppLifecycle.toFixed(target.script[2]);
					y = AppLifecycle.toFixed(target.script[3]-1);
				}
				break;
			}
	
		}	
		// True when any exit overlapped this tick, active or not.
		nearExit = hitAny;
		
		if (Angles.categoryIndex == 4)
		{
			// The boss mount box spans 35 px on each side, 15 px above and 5 px below the boss. It
			// is checked only on the ground.
			if (Actor.overlaps(new int[]{Angles.boss.x - AppLifecycle.toFixed(35), Angles.boss.y-AppLifecycle.toFixed(15), 
				 Angles.boss.x + AppLifecycle.toFixed(35), Angles.boss.y+AppLifecycle.toFixed(5)}, hitBox) && height == 0)
			{
				if (isStopped())
				{
					touchingTarget = false;
				}
				else
				{
					touchingTarget = true;
					if (AppLifecycle.isKeyPressed(5))
					{
						// Mounting sets the riding flag, snaps the player 2 px and 1 unit from the
						// boss at height 25, and copies the boss facing.
						setStopped(true);
						y = Angles.boss.y + 1;
						x = Angles.boss.x + AppLifecycle.toFixed(2);
						height = AppLifecycle.toFixed(25);
						facing = Angles.boss.facing;
						
					}	
				}
			}
			else
			{
				touchingTarget = false;
			}		
		}
	}
	
	/**
	 * Mash minigame fill level, from 0 to 10000.
	 */
	public int progress = 0;
	/**
	 * While true, runState runs only updateProgress.
	 */
	public boolean progressActive = false;
	private int progressStep = 0;
	private int progressDecay = 0;
	
	/**
	 * Starts the mash minigame. duration is the number of presses needed from empty with no decay:
	 * 50 gives a step of 200 per press and a decay of 20 per tick. A duration of 0 or less leaves
	 * it off. showHud sets flag bit 2.
	 */
	void startProgress(int duration, boolean showHud)
	{
		if (duration > 0)
		{
			progressStep = 10000 / duration;
			progressDecay = progressStep / 10;
			progressActive = true;
			if (showHud)
			{
				flags |= 4;
			}
		}
	}
	/**
	 * Resets the minigame and clears flag bit 2. Nothing else in this class sets progressActive
	 * back to false.
	 */
	void stopProgress()
	{
		progress = 0;
		progressActive = false;
		progressStep = 0;
		progressDecay = 0;
		flags &= ~4;
	}
	/**
	 * Each tick subtracts the decay and holds the actor still, and key 5 adds one step. Progress
	 * never drops below 0.
	 */
	void updateProgress()
	{
		progress -= progressDecay;
		setMotion(0,0,0);
		if (progress < 0)
			progress = 0;
		if (AppLifecycle.isKeyPressed(5))
		{
			progress += progressStep;
			// Within one step of the top, progress snaps to exactly 10000, so callers can test for
			// equality.
			if (10000 - progress < progressStep)
				progress = 10000;
		}
	}
	
	/**
	 * The base damage is scaled by 10. An element body style adds a tenth of the element damage:
	 * base 5 with element damage 30 gives 50 + ((30·256/10) >> 8) = 50 + 3 = 53.
	 */
	int computeDamage(Npc opponent)
	{
		final int percentageBonus = 0x100;
		int element = -1;
		// Body styles 1 to 4 map to elements 1, 3, 0 and 2. The default style 0 has no element, so
		// the element call is skipped.
		switch (bodyStyle)
		{
		default:
		case 0:
			break;
		case 1:
			element = 1;
			break;
		case 2:
			element = 3;
			break;
		case 3:
			element = 0;
			break;
		case 4:
			element = 2;
			break;
		}
		
		if (bodyStyle == 0)
		{
			return super.computeDamage(opponent)*10;
		}
		else
		{
			// Adds a tenth of the element damage for the element mapped from bodyStyle;
			// multiplying by 0x100 and then shifting right by 8 cancels out apart from rounding.
			return super.computeDamage(opponent)*10 + ((computeElementDamage(opponent, (byte)element) * percentageBonus) / 10 >> 8);
		}
	}
	
	
	/**
	 * Returns a scale in 8.8 fixed point (0x100 is 1.0) for the current animation, used for hit
	 * strength or motion.
	 */
	int getScale()
	{
		final int anim = getAnimation();
		int scale = 0x100;
		int boost = 0;
		if (hasSpeedBoost)
		{
			boost = 0x80;
		}
		// Ground combo hits scale up by a tenth per hit: animFrame 3 gives 13·256/10 = 332.
		if ((anim >= 6 && anim < 11))
		{
			if (animFrame != 0)
				scale = ((10 + animFrame) * 0x100) / 10;
		}
		else if (anim == 11)
		{
			scale = 0x280;	
		}
		else if (anim >= 13 && anim < 18)
		{
			// Air combo hits start at 1.2, grow a tenth per hit and add the speed boost of 0.5.
			scale = ((12 + animFrame)  *0x100) / 10 + boost; 
		}
		else if (anim == 18)
		{
			// 0xB3 is about 0.7 of the base scale.
			scale = 0xB3 + boost;	
		}
		else if (anim == 12)
		{
			// keeps the default scale
		}
		else if (anim == 19)
		{
			// The + binds before <<, so animFrame 1 gives 3 << 8 = 0x300, plus any boost.
			scale = (0x2 + animFrame << 8) + boost;	
		}
		else if (anim == 21)
		{
			scale = ((18 + animFrame)  *0x100) / 10 + boost;	
		}
		else if (anim == 23)
		{
			// Half the base scale.
			scale = (1 << 7) + boost;	
		}
		else if (anim == 25)
		{
			scale = 0x280;	
		}
		return scale;
	}
	
	/**
	 * Rebuilds every stat from scratch. statBonuses are reallocated and seeded, equipment, perks
	 * and abilities get defaults, readState overwrites them with save data, and the bonuses are
	 * applied. The order matters, because readState needs the arrays allocated and
	 * applyEquipmentBonuses needs the loaded values.
	 */
	public void initStats(boolean resetHealth)	
	{	
		for (int i = 0; i < 24; i++)
			{
				// Reallocating each row discards all earlier bonuses, so repeated calls do not add
				// up.
				this.statBonuses[i] = new int[GameDataTables.countList[i]];
				
				// Nine families get base values from statTable[0][0], in the same order
				// recomputeDerivedStats reads them.
				switch (i)
				{
				case 0:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][0];
					break;
				case 3:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][1];
					break;
				case 6:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][2];
					break;
				case 8:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][3];
					break;
				case 9:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][4];
					break;
				case 12:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][5];
					break;
				case 14:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][6];
					break;
				case 15:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][7];
					break;
				case 16:
					this.statBonuses[i][0] = GameDataTables.statTable[0][0][8];
					break;
				}
			}	
	
		initEquipment();
		initPerks();
		initAbilities();
		readState();
		applyEquipmentBonuses();
	
		// Without resetHealth, health and mana keep their values. hitPoints and magicPoints are
		// set to the maxima in both cases.
		if (resetHealth)
		{		
			health = stats[0];
			mana = stats[1];		
		}
		hitPoints = AppLifecycle.toFixed(stats[0]);
		magicPoints = AppLifecycle.toFixed(stats[1]);
	}
	
	/**
	 * Sets starting equipment and clears every material slot to -1. Categories 0 and 12 get a full
	 * loadout.
	 */
	public void initEquipment()
	{
		for (int i = 0; i < 5; i++)
		{
			if (i == 0)
			{
				// In categories 0 and 12, category 0 equips item 4 and the others item 3;
				// elsewhere category 0 has none (-1) and the others item 0.
				if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
				{
					equippedItems[i] = 4;
				}
				else
				{
					equippedItems[i] = -1;
				}
			}
			else
			{
				if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
				{
					equippedItems[i] = 3;
				}
				else
				{
					equippedItems[i] = 0;
				}
			}
		}
		
		for (int i = 0; i < 5; i++)
		{
			// The slot counts come from GlyphTables.pluginCounts; writeCounts and readState rely
			// on the same counts.
			itemSlots[i] = new int[GlyphTables.pluginCounts[i]];
			for (int j = 0; j < itemSlots[i].length; j++)
			{
				itemSlots[i][j] = -1;
			}
		}
		
		// In categories 0 and 12, one material per category is fitted to item 4, at slots 4, 5, 4,
		// 3 and 3. j++ moves to the next category after each write.
		if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
		{
			int j = 0;
			itemSlots[j++][4] = 4;
			itemSlots[j++][5] = 4;
			itemSlots[j++][4] = 4;
			itemSlots[j++][3] = 4;
			itemSlots[j++][3] = 4;
		}
			
		
	}
	
	public void initPerks()
	{
		// Worlds 0 and 12 start every perk at its value from startPerkLevels.
		perkLevels = new int[GameDataTables.perkTable.length];
		final int all = GameDataTables.perkTable.length;
		
		for (int i = 0; i < all; i++)
		{
			perkLevels[i] = 0;
		}
		
		// Other categories keep every perk at 0 here and rely on readState for saved levels.
		if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
		{
			for (int i = 0; i < all; i++)
			{
				perkLevels[i] = GameDataTables.startPerkLevels[i];
			}
		}
	}
	
	/**
	 * Allocates 16 charges. Bitset entries 7 to 10 start with bit 0 set; all other entries start
	 * at 0. Categories 0 and 12 then unlock extra bits.
	 */
	public void initAbilities()
	{
		abilityCharges = new int[16];
		for (int i = 6; i < 16; i++)
		{
			if (i < 11)
			{
				if (i == 6)
				{
					abilityCharges[i] = 0;	
				}
				else
				{
					abilityCharges[i] = 1;
				}
			} 
			else
			{
				abilityCharges[i] = 0;
			}
		}
		
		if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
		{
			// Sets bit 4 of entry 6 and bit 3 of entries 7 to 10.
			setAbilityBit(0, 4);
			setAbilityBit(1, 3);
			setAbilityBit(2, 3);
			setAbilityBit(3, 3);
			setAbilityBit(4, 3);
		}
	}
	
	/**
	 * index is offset by 6, so indices 0 to 9 reach the bitset entries 6 to 15. For example,
	 * setAbilityBit(0, 4) ORs 16 into abilityCharges[6]; setting a bit that is already set changes
	 * nothing.
	 */
	public void setAbilityBit(int index, int bitIndex)
	{
		if (((abilityCharges[index+6] >> bitIndex) & 1) == 0)
		{
			abilityCharges[index+6] |= (1 << bitIndex);
		}
	}
	/**
	 * Reads the same bit that setAbilityBit writes, with the same index offset of 6.
	 */
	public boolean hasAbilityBit(int index, int bitIndex)
	{
		if (((abilityCharges[index+6] >> bitIndex) & 1) == 0)
		{
			return false;	
		}
		return true;
	}
	
	/**
	 * Categories 0 to 4 hold item rows and categories 5 to 9 the matching material rows. A j of -1
	 * means nothing equipped and returns null.
	 */
	static short[] getItemStats(int i, int j)
	{
		short[] result;
		
		if (j == -1)
			return null;
		
		result = GlyphTables.allTables[i][j];
		
		return result;
	}
	/**
	 * Returns the first perkTable row whose column 0 equals the id, or null. Column 1 of a row is
	 * its stat family, and the per-level values follow.
	 */
	static int[] findPerkRow(int forState)
	{
		int[] result = null;	
		for (int i = 0; i < GameDataTables.perkTable.length; i++)
		{
			if (GameDataTables.perkTable[i][0] == forState)
			{
				result = GameDataTables.perkTable[i];
				break;
			}
		}
		return result;	
	}
	
	/**
	 * Adds perk, item and material bonuses into statBonuses, then derives stats, the weapon tier
	 * and the special cost. It only adds, so it must follow a fresh initStats or bonuses are
	 * counted twice.
	 */
	void applyEquipmentBonuses()
	{
		for (int i = 0; i < perkLevels.length; i++)
		{
			// The perk id searched for is the loop index i; a perk with no row adds nothing.
			int[] targetPerkFamily = findPerkRow(i);
			if (targetPerkFamily != null)
			{
				// Family 19 takes five values per level from columns level·5−3 to level·5+1; level
				// 1 reads columns 2 to 6, and level 2 reads columns 7 to 11.
				if (targetPerkFamily[1] == 19)
				{
					if (perkLevels[i] > 0)
					{
						// Entries still 0 are first given defaults of 10, 2, 10, 1 and 1, so the
						// perk adds on top of a baseline.
						if (statBonuses[targetPerkFamily[1]][0] == 0)
							statBonuses[targetPerkFamily[1]][0] += 10;
						
						if (statBonuses[targetPerkFamily[1]][1] == 0)
							statBonuses[targetPerkFamily[1]][1] += 2;
							
						if (statBonuses[targetPerkFamily[1]][2] == 0)
							statBonuses[targetPerkFamily[1]][2] += 10;
						
						if (statBonuses[targetPerkFamily[1]][3] == 0)
							statBonuses[targetPerkFamily[1]][3]++;
							
						if (statBonuses[targetPerkFamily[1]][4] == 0)
							statBonuses[targetPerkFamily[1]][4]++;
					
						statBonuses[targetPerkFamily[1]][0] += targetPerkFamily[perkLevels[i]*5-3];
						statBonuses[targetPerkFamily[1]][1] += targetPerkFamily[perkLevels[i]*5-2];
						statBonuses[targetPerkFamily[1]][2] += targetPerkFamily[perkLevels[i]*5-1];
						statBonuses[targetPerkFamily[1]][3] += targetPerkFamily[perkLevels[i]*5];
						statBonuses[targetPerkFamily[1]][4] += targetPerkFamily[perkLevels[i]*5+1];
					}
				}
				else if (targetPerkFamily[1] == 13)
				{	
					if (perkLevels[i] > 0)
					{
						// Family 13 takes four values per level: level 1 reads columns 2 to 5.
						statBonuses[targetPerkFamily[1]][0] += targetPerkFamily[perkLevels[i]*4-2];
						statBonuses[targetPerkFamily[1]][1] += targetPerkFamily[perkLevels[i]*4-1];
						statBonuses[targetPerkFamily[1]][2] += targetPerkFamily[perkLevels[i]*4];
						statBonuses[targetPerkFamily[1]][3] += targetPerkFamily[perkLevels[i]*4+1];	
					}
				}
				else if (targetPerkFamily[1] > 24)
				{
					// Families above 24 are settings, not statBonuses rows. Their value is in
					// column level+1 and is cast to byte.
					switch (targetPerkFamily[1])
					{
					default:
						break;
					case 103:
						if (perkLevels[i] <= 0)
							musicVolume = 0;
						else
							musicVolume =  (byte)(targetPerkFamily[perkLevels[i]+1]);
						break;
					case 104:
						if (perkLevels[i] <= 0)
							effectVolume = 0;
						else
							effectVolume =  (byte)(targetPerkFamily[perkLevels[i]+1]);
						break;
					case 105:
						if (perkLevels[i] <= 0)
							soundVolume = 0;
						else
							soundVolume =  (byte)(targetPerkFamily[perkLevels[i]+1]);
						break;
					case 102:
						if (perkLevels[i] <= 0)
							voiceVolume = 0;
						else
						{
							voiceVolume =  (byte)(targetPerkFamily[perkLevels[i]+1]);
						}
						break;
					case 101:
						if (perkLevels[i] > 0)
						{
							weaponTier =  (byte)(targetPerkFamily[perkLevels[i]+1]);
						}
						// The base tier is copied even at level 0, keeping both fields equal.
						baseWeaponTier = weaponTier;
						break;
					}
				}
				else
				{
					if (perkLevels[i] > 0)
					{
						// Single-value families read column level+1; level 1 reads column 2.
						statBonuses[targetPerkFamily[1]][0] += targetPerkFamily[perkLevels[i]+1];
					}
				}
				
			}
		}
	
		// Each equipped item adds its columns from 7 on to fixed families. Category 0 feeds 8;
		// category 1 feeds 0 and 3; category 2 feeds 6 and 16; category 3 feeds 9, 12 and 10;
		// category 4 feeds 15 and 14.
		for (int i = 0; i < equippedItems.length; i++)
		{
			final short[] targetItem = getItemStats(i, equippedItems[i]);
			short[][] mats = null;
			
			if (targetItem != null)
			{
				if (i == 0)
				{
					statBonuses[8][0] += targetItem[7];
				}
				else if (i == 1)
				{
					statBonuses[0][0] += targetItem[7];
					statBonuses[3][0] += targetItem[8];
				}
				else if (i == 2)
				{
					statBonuses[6][0] += targetItem[7];
					statBonuses[16][0] += targetItem[8];
				}
				else if (i == 3)
				{
					statBonuses[9][0] += targetItem[7];
					statBonuses[12][0] += targetItem[8];
					statBonuses[10][0] += targetItem[9];
				}
				else if (i == 4)
				{
					statBonuses[15][0] += targetItem[7];
					statBonuses[14][0] += targetItem[8];
				}
				
				// gather the material tables fitted to this item
				mats = new short[targetItem[5]][];	
				int z = 0;
				// The item row's column 5 is its socket count. A material counts when its slot
				// holds this item's index, and no more materials than sockets may be fitted to one
				// item.
				for (int j = 0; j < itemSlots[i].length; j++)
				{
					if (itemSlots[i][j] == equippedItems[i])
					{
						mats[z++] = getItemStats(i+5, j);
					}
				}
				
				// Sockets without a material stay null and are skipped below.
				for (int j = z; j < targetItem[5]; j++)
				{
					mats[j] = null;
				}
				for (int j = 0; j < mats.length; j++)
				{
					if (mats[j] == null)
					{
						continue;
					}
					
					final int initial = 11;
					// Stat records start at column 11, and the scan stops 11 columns short of the
					// row end.
					final int readEnd = mats[j].length - initial;
	
					int readIndex = initial;
					// Each record is a family id followed by its values: five for family 19, four
					// for 13, none for 7 and one for the rest. For example, 13 a b c d consumes
					// five shorts.
					while (readIndex < readEnd)
					{
						final short family = mats[j][readIndex++];
						if (family == 19)
						{
							statBonuses[family][0] += mats[j][readIndex++];
							statBonuses[family][1] += mats[j][readIndex++];
							statBonuses[family][2] += mats[j][readIndex++];
							statBonuses[family][3] += mats[j][readIndex++];
							statBonuses[family][4] += mats[j][readIndex++];
						}
						else if (family == 13)
						{
							statBonuses[family][0] += mats[j][readIndex++];
							statBonuses[family][1] += mats[j][readIndex++];
							statBonuses[family][2] += mats[j][readIndex++];
							statBonuses[family][3] += mats[j][readIndex++];
						}
						else if (family == 7)
						{
							// Family 7 is a flag and reads no value.
							hasSpeedBoost = true;
						}
						else if (family == 22)
						{
							extraBonus += mats[j][readIndex++];
						}
						else
						{
							statBonuses[family][0] += mats[j][readIndex++];
						}
					}
				}	
			}
		}
		
		if (Angles.categoryIndex == 0 || Angles.categoryIndex == 12)
		{
			// Categories 0 and 12 force level 50 with its fixed remainder.
			experienceLevel = 50;
			expRemainder = 5596;
		}
		
		recomputeDerivedStats(false);		
		
		// Families 1 and 4 are turned from rates into fixed-point amounts of max health and mana:
		// max health 200 with rate 10 gives toFixed(200)·10/2000, the fixed-point form of 1.
		statBonuses[1][0] = AppLifecycle.toFixed(stats[0]) * statBonuses[1][0] / 2000;
		statBonuses[4][0] = AppLifecycle.toFixed(stats[1]) * statBonuses[4][0] / 500;
		
		// weapon tier and charge cost follow perk 2
		if (perkLevels[2] > 0)
		{
			weaponTier = (byte)(perkLevels[2] + 1);
			baseWeaponTier = weaponTier;
			// Cost grows 10 per perk level and is then reduced by the percentage in statBonuses[5];
			// level 2 with 20% gives (20+20)*80/100 = 32.
			requiredCoins = (20 + (perkLevels[2]*10))*(100-statBonuses[5][0])/100;
	
		}
		else
		{
			weaponTier = 1;
			baseWeaponTier = weaponTier;
			// Without perk 2, the cost is 20 less the percentage in family 5: 20% gives 16.
			requiredCoins = 20*(100-statBonuses[5][0])/100;

		}
		
		// Adds one to family 17. Because initStats reallocates statBonuses first, a full rebuild
		// adds exactly one.
		statBonuses[17][0]++;
	}
	
	/**
	 * Sets stats[0..8] to the base family value plus the matching skill level. On a level change
	 * the skills are first advanced toward the tier in skillLevelTiers.
	 */
	void recomputeDerivedStats(boolean levelChange)
	{	
		if (levelChange)
		{
			// Five levels share a tier, and multiples of 5 still belong to the lower tier: levels
			// 1 to 5 use tier 0 and level 12 uses tier 2.
			int tier = experienceLevel / 5;
			if (experienceLevel % 5 == 0)
				tier--;

			for (int i = 0; i < 9; i++)
			{
				// At a multiple of 5 the skills snap to the tier values; otherwise each rolls
				// randomly between its current value and the tier value.
				if (experienceLevel % 5 == 0)
				{
					skillLevels[i] = GameDataTables.skillLevelTiers[tier][i];
				}
				else
				{
					skillLevels[i] = AppLifecycle.randomRange(skillLevels[i], GameDataTables.skillLevelTiers[tier][i]);
				}
			}
		}
		
		
		// Skill i feeds stat i, in family order 0, 3, 6, 8, 9, 12, 14, 15 and 16.
		int skillIndex = 0;
		stats[0] = statBonuses[0][0]  + skillLevels[skillIndex++];
		stats[1] = statBonuses[3][0]  + skillLevels[skillIndex++];		
		stats[2] = statBonuses[6][0]  + skillLevels[skillIndex++];
		stats[3] = statBonuses[8][0]  + skillLevels[skillIndex++];
		stats[4] = statBonuses[9][0]  + skillLevels[skillIndex++];
		stats[5] = statBonuses[12][0] + skillLevels[skillIndex++];	
		stats[6] = statBonuses[14][0] + skillLevels[skillIndex++];
		stats[7] = statBonuses[15][0] + skillLevels[skillIndex++];
		stats[8] = statBonuses[16][0] + skillLevels[skillIndex++];	
	}
	
	/**
	 * Returns the damage reduction as a negative amount from the percentage in family 2: 50 at 20%
	 * gives -10. A rate of 0 or less gives 0.
	 */
	int getDefault(int amount)
	{
		int reduction = 0;			
		if (statBonuses[2][0] > 0)
			reduction = -AppLifecycle.fromFixed(AppLifecycle.toFixed(amount) * statBonuses[2][0]/100);
		return reduction;	
	}
	
	boolean takeDamage(int amount)
	{
		// Damage is applied in fixed point, so health follows hitPoints rounded by fromFixed.
		hitPoints -= AppLifecycle.toFixed(amount);
		
		// Returns true on defeat. hitPoints may stay negative, and restoreHealth restarts from the
		// healed amount in that case.
		if (hitPoints <= 0)
		{
			health = 0;
			return true;
		}
		else
		{
			health = AppLifecycle.fromFixed(hitPoints);
			// A negative amount can heal here, so health and hitPoints are capped at the maximum.
			if (health > stats[0])
			{
				health = stats[0];
				hitPoints = AppLifecycle.toFixed(stats[0]);
			}
		}
		return false;	
	}
	/**
	 * Deducts mana in fixed point. Mana reads 0 once magicPoints reaches 0 or less, and
	 * magicPoints may stay negative.
	 */
	void drainMagic(int amount)
	{
		magicPoints -= AppLifecycle.toFixed(amount);
		
		if (magicPoints <= 0)
		{
			mana = 0;
		}
		else
		{
			mana = AppLifecycle.fromFixed(magicPoints);
		}	
	}
	
	/**
	 * Adds experience with the percentage bonus of family 18 and levels up at most once per call.
	 * Level 50 stops all gain.
	 */
	void gainExperience(int amount)
	{
		if (experienceLevel < 50)
		{
			// statBonuses[18] is a percentage bonus on the base gain, so 10 points at 20% add 12 in
			// unscaled units.
			final int add = AppLifecycle.toFixed(amount) * statBonuses[18][0]/100;
			experience += AppLifecycle.toFixed(amount) + add;
			expRemainder = AppLifecycle.fromFixed(experience);
			
			// The threshold grows 104 per level: level 1 needs 500, and level 10 needs 1436.
			final int threshold = 500 + ((experienceLevel - 1) * 104);
			
			// Any excess carries into the new level, and the level-up refills health and mana to
			// the new maxima.
			if (expRemainder >= threshold)
			{
				experienceLevel ++;
				expRemainder -= threshold;
				experience = AppLifecycle.toFixed(expRemainder);
				
				recomputeDerivedStats(true);
				
				health = stats[0];
				mana = stats[1];
				
				hitPoints = AppLifecycle.toFixed(stats[0]);
				magicPoints = AppLifecycle.toFixed(stats[1]);
			}
		}
	}
	
	/**
	 * Adds to hitPoints, restarting from the amount if hitPoints had gone negative. health is
	 * capped at the maximum, but hitPoints keeps the full sum.
	 */
	void restoreHealth(int amount) 
	{
		if (hitPoints >= 0)
			hitPoints += AppLifecycle.toFixed(amount);
		else
			hitPoints = AppLifecycle.toFixed(amount);
		
		if (hitPoints >= AppLifecycle.toFixed(stats[0]))
			health = stats[0];
		else
			health = AppLifecycle.fromFixed(hitPoints);
	}	
	/**
	 * Works like restoreHealth for magicPoints and mana.
	 */
	void restoreMagic(int amount) 
	{
		if (magicPoints >= 0)
			magicPoints += AppLifecycle.toFixed(amount);
		else
			magicPoints = AppLifecycle.toFixed(amount);
		
		if (magicPoints >= AppLifecycle.toFixed(stats[1]))
			mana = stats[1];
		else
			mana = AppLifecycle.fromFixed(magicPoints);
	}	
	/**
	 * Family 23 is the percent chance to avoid flinching, so a rate of 30 means about 30 hits in
	 * 100 do not flinch.
	 */
	boolean flinchesOnHit()
	{
		if (AppLifecycle.randomRange(0, 100) < statBonuses[23][0])
		{
			return false;
		}
		return true;
	}	
	/**
	 * Family 10 is the percent chance that a hit is halved.
	 */
	boolean halvesDamage()
	{
		if (AppLifecycle.randomRange(0, 100) < statBonuses[10][0])
		{
			return true;
		}
		return false;
	}	
	
	/**
	 * Writes the whole save into Angles.saveBytes. Byte 0 is the valid mark, bytes 1 to 21 the
	 * header, 22 to 28 the perks, 29 to 33 equipment, 34 to 61 material slots, 62 to 83 abilities
	 * and 84 to 91 the session values. Categories 0 and 12 are never saved.
	 */
	public void saveState()
	{
		if (Angles.categoryIndex == 12 || Angles.categoryIndex == 0)
		{
			return;
		}
		
		writeHeader();
		writeBitfields();
		writeCounts();
		writeAbilities();
		
		// Each of these is kept to one byte, so values above 255 wrap.
		Angles.saveBytes[84]= (byte) Angles.difficulty;
		Angles.saveBytes[85]= (byte) Angles.bonusCount;
		Angles.saveBytes[86]= (byte) Angles.categoryIndex;
		Angles.saveBytes[87]= (byte) Angles.areaIndex;
		
		
		// The position is saved as low and high bytes of the pixel coordinates, so only the low 16
		// bits are kept.
		final int screenX = AppLifecycle.fromFixed(x);
		final int screenY = AppLifecycle.fromFixed(y);
		Angles.saveBytes[88] = (byte)(screenX & 0xff);
		Angles.saveBytes[89] = (byte)((screenX >> 8) & 0xff);
		Angles.saveBytes[90] = (byte)(screenY & 0xff);
		Angles.saveBytes[91] = (byte)((screenY >> 8) & 0xff);
		
		Angles.packSaveBits();
		Angles.saveLevelCounter();
		
		// The valid mark is written last. Clearing demoMode makes the next readState load this
		// data.
		Angles.saveBytes[0] = 1;
		Angles.demoMode = false;
		Angles.saveDirty = true;		
	}
	
	/**
	 * Writes the level and skills. Level is one byte, so only 0 to 255 are kept; skills take two
	 * little-endian bytes each.
	 */
	public void writeHeader()
	{
		int dataIndex = 1;
		Angles.saveBytes[dataIndex++] = (byte) (experienceLevel & 0xFF);
		
		int counterIndex = 2;
		for (int i = 0; i < 9; i++)
		{
			Angles.saveBytes[counterIndex++] = (byte)(skillLevels[i] & 0xFF);
			Angles.saveBytes[counterIndex++] = (byte)((skillLevels[i] >> 8) & 0xFF);
		}
		
		// Bytes 20..21 hold expRemainder, little-endian, after experienceLevel at byte 1 and nine 2-byte
		// skill levels at bytes 2..19.
		Angles.saveBytes[counterIndex++] = (byte)(expRemainder & 0xFF);
		Angles.saveBytes[counterIndex++] = (byte)((expRemainder >> 8) & 0xFF);
	}
	
	// packs four 2-bit perk levels per byte
	public void writeBitfields()
	{
		// Bytes 22 to 28 hold the perks, seven bytes for at most 28 perks. A level above 3 would
		// spill into the next perk's bits.
		int i, k = 22;
		int offset = 0;
		
		while (k < 29)
		{
			byte packed = 0;
			int perkLevel, groupStart = offset;
			// The inner loop stops early at the end of perkLevels, so bytes after the last perk
			// stay 0.
			for (i = 0; i < 4 && offset < perkLevels.length; i++, offset++)
			{
				perkLevel = perkLevels[offset];
				packed |= ((perkLevel) << ((i) * 2));
			}
			k++;
			Angles.saveBytes[k - 1] = packed;

			offset = groupStart + 4;
		}		
	}
	
	/**
	 * Bytes 29 to 33 hold the equipped index per category; -1 is stored as 0xFF and reads back as
	 * -1.
	 */
	public void writeCounts()
	{
		int k = 29;
		for (int i = 0; i < 5; i++)
		{
			// Slot bytes then follow in category order.
			Angles.saveBytes[k++] = (byte) (equippedItems[i] & 0xFF);
		}	
		// Slot bytes start at 34 and run for the sum of GlyphTables.pluginCounts, which must stay
		// within 62 where the ability bytes begin.
		k = 34;
		for (int i = 0; i < 5; i++)
		{
			int max = itemSlots[i].length;
			for (int j = 0; j < max; j++)
			{
				Angles.saveBytes[k++] = (byte)(itemSlots[i][j] & 0xFF);
			}
		}
	}
	
	/**
	 * Bytes 62 to 73 hold charges 0 to 5 as two little-endian bytes each. Bytes 74 to 83 hold
	 * bitsets 6 to 15 as one byte each, so bits above 7 are lost.
	 */
	public void writeAbilities()
	{
		int k = 62;
		for (int i = 0; i < 6; i++)
		{
			Angles.saveBytes[k++] =(byte) (abilityCharges[i] & 0xFF);
			Angles.saveBytes[k++] =(byte) ((abilityCharges[i] >> 8) & 0xFF);
		}
		int j = 6;

		while (k < 84)
		{
			Angles.saveBytes[k++] = (byte) abilityCharges[j++];			
		}
	}
	
	/**
	 * Restores the fields in the same byte order that saveState, writeHeader, writeBitfields,
	 * writeCounts and writeAbilities write them; does nothing while Angles.demoMode is set, so
	 * fields keep their current values.
	 */
	public void readState()
	{
		if (Angles.demoMode)
		{
			return;
		}
		
		int k = 1;
		byte[] saved = Angles.saveBytes;
		
		// Reads the level from byte 1, then nine 2-byte skills, then expRemainder, matching
		// writeHeader.
		experienceLevel = saved[k++] & 0xff;
		
		for (int i = 0; i < 9; i++)
		{
			skillLevels[i] = (saved[k++] & 0xFF);
			skillLevels[i] += ((saved[k++] & 0xFF) << 8);
		}
		
		expRemainder = (saved[k++] & 0xFF);
		expRemainder += ((saved[k++] & 0xFF) << 8);
		experience = AppLifecycle.toFixed(expRemainder);
		
		// Each perk takes 2 bits, four to a byte, and k advances after the fourth pair.
		for (int i = 0; i < GameDataTables.perkTable.length; i++)
		{
			int n = i%4 << 1;
			perkLevels[i] = saved[k] >> n & 3;
			if (n == 6) // last pair in this byte
			{
				k++;
			}
		}
		// This steps past the partly filled last perk byte; with 25 to 27 perks it lands on byte
		// 29, where writeCounts puts equippedItems.
		k++;
		// Reading signed bytes lets the stored 0xFF come back as -1.
		for (int i = 0; i < 5; i++)
			equippedItems[i] = saved[k++];
		
		for (int i = 0; i < 5; i++)
		{
			final int all = itemSlots[i].length;
			for (int j = 0; j < all; j++)
			{
				itemSlots[i][j] = saved[k++];
			}
		}	
		// Slots and charges are read in sequence. They line up with the bytes writeAbilities puts
		// at 62 only when the slot counts sum to exactly 28.
		for (int i = 0; i < 6; i++)
		{
			abilityCharges[i] = (saved[k++] & 0xFF);
			abilityCharges[i] |= (saved[k++] & 0xFF) << 8;			
		}
		// The bitsets are read as signed bytes, matching the single-byte writes.
		for (int i = 6; i < abilityCharges.length; i++)
		{
			abilityCharges[i] = saved[k++];
		}		
	}
	
	/**
	 * Reports whether any category 0 material slot is fitted, whichever item it is fitted to. This
	 * gates the element body style.
	 */
	boolean hasEquippedItem()
	{
		boolean result = false;
	
		if (itemSlots[0] != null)
		{
			for (int j = 0; j < itemSlots[0].length; j++)
			{
				if (itemSlots[0][j] != -1)
					return true;
			}
		}
		return result;
	}	
	/**
	 * Sets the riding flag checked throughout the update, damage and charge code.
	 */
	void setStopped(boolean v)
	{
		stopped = v;
	}
	boolean isStopped()
	{
		return stopped;
	}
	// four general-purpose counters
	public byte getCounter(byte type)
	{
		return counters[type];
	}
	/**
	 * No upper limit: a byte counter wraps past 127.
	 */
	public void incrementCounter(byte type)
	{
		counters[type]++;
	}
	/**
	 * Never goes below 0, so spending with none left has no effect.
	 */
	public void decrementCounter(byte type)
	{
		if (counters[type] > 0)
			counters[type]--;
	}
	
	/**
	 * Shows a marker 120 px above and 20 px behind the player while it touches the boss region or
	 * a toggle; otherwise the marker is shrunk away.
	 */
	public void updateTargetMarker()
	{
		if (!touchingTarget && !nearInteractable)
		{
			// Shrinking group 16 to one element ends the marker without reallocating the group.
			if (!effects.isGroupFinished(16))
				effects.resizeGroup(16, 1);
		}
		else
		{
			int tileRelativeOffset = AppLifecycle.toFixed(120);
			int horizontalOffset = AppLifecycle.toFixed(20);

			// A finished group is restarted at the player; a running one is only moved, so its
			// animation keeps going.
			if (effects.isGroupFinished(16))
			{
				effects.setElementPosition(16, x - horizontalOffset, y - height - tileRelativeOffset, 0, false);
				effects.resetElements(16, Angles.sprites[7], 12, -1);
			}
			else
			{
				effects.moveGroup(16, x - horizontalOffset, y - height - tileRelativeOffset);
			}
		}
	}
	
}
