/**
 * Player unit driven once per frame by tick(), which turns input into a pending action, runs a
 * state machine over states 0, 1, 2, 20 and 61, tracks repeated hits, applies tile-column effects
 * and then physics. While paused is set, tick only runs the score meter in tickScore. Health is
 * also held in scaled form in energy, which takeDamage lowers and converts back into health.
 * checkStageTriggers scans the current sub-stage's actors, either moving the player into another
 * sub-stage or stage, or firing a region once its watched units are gone.
 */
public class Player extends Unit implements Tickable {
    /**
     * Health in Util.scale units; takeDamage subtracts from it and derives health from it with
     * Util.healthScale.
     */
    int energy = 0;
    int scaledHeight = 0;
    int cooldown = 0;
    /**
     * Steps taken in the current run; advanceStep counts it up to 5, and resolveCode uses it to
     * index shuffleOrder.
     */
    int stepCount = 0;

    boolean actionTriggered = false;
    /**
     * Set to 1 when input 5 is just pressed; cleared by clearPending or by the cooldown check in
     * checkTrigger.
     */
    byte pendingAction = 0;

    byte phase = 2;
    byte mode = 2;

    static byte sharedState = 0;

    int initialLevel = 100;

    /**
     * Set when the sixth step switches to action 21; checkTrigger drops triggers for 1500 after
     * it.
     */
    long lastTriggerTime = 0;
    long lastHitTime = 0;
    byte hitCount = 0;

    /**
     * Kept between 0 and 10000 by tickScore, which adds scoreGain per press and subtracts
     * scoreDecay per paused tick.
     */
    public int pausedScore = 0;
    public boolean paused = false;

    private int scoreGain = 0;
    private int scoreDecay = 0;

    int[] position;

    /**
     * Builds attackBox as left, top, right, bottom in world units from frame box 1. A null box, or
     * a width or height of 0xFFFF, means there is no box: all four entries are zeroed and
     * hasAttackBox is cleared.
     */
    public void updateAttackBox() {
        int box[] = getBox(1);
        if (box != null) {
            if (box[2] == 0xFFFF || box[3] == 0xFFFF) {
                attackBox[0] = 0;
                attackBox[1] = 0;
                attackBox[2] = 0;
                attackBox[3] = 0;
                hasAttackBox = false;
                return;
            }

            int dx = 0;
            int dy = 0;

            // The terrain offset at the current tile moves the box. dx is negated when flag bit 0
            // is set (angle 180), so terrainDx 3 becomes -3.
            if (!anchorRight) {
                int mirror = (flags & 1) == 0 ? 1 : -1;
                dx = tileMap.terrainDx(tileX(), tileY()) * mirror;
                dy = tileMap.terrainDy(tileX(), tileY());
            }

            attackBox[0] = posX + Util.scale(box[0] + dx);
            attackBox[1] = posY + Util.scale(box[1] + dy);
            // Entries 2 and 3 are edges, not sizes: each is the scaled left or top edge plus the
            // scaled width or height.
            attackBox[2] = attackBox[0] + Util.scale(box[2]);
            attackBox[3] = attackBox[1] + Util.scale(box[3]);

            hasAttackBox = true;
        } else {
            attackBox[0] = 0;
            attackBox[1] = 0;
            attackBox[2] = 0;
            attackBox[3] = 0;
            hasAttackBox = false;
        }
    }

    public void tick() {
        tickAction();

        // Height is zeroed before refreshHitBox, so an open dialog grounds the hit box this tick.
        if (Game.dialogOpen) height = 0;

        refreshHitBox();

        // The return skips input, the state machine, hit tracking and physics.
        if (paused) {
            tickScore();
            return;
        }

        if (!Game.dialogOpen) {
            Game.tickCombo();
            if (state == 0 || state == 1 || state == 20 || state == 2) {
                Game.updateCombo();
            }
        }

        // The trigger is read once per tick. Each state that acts on it calls advanceStep and then
        // clearPending, so one press starts at most one step.
        actionTriggered = checkTrigger();

        switch (state) {
            // State 0 zeroes knockback and height, then either starts a step or moves to action 1
            // when a direction is handled.
            case 0:
                setKnockback(0, 0, 0);
                height = 0;
                if (actionTriggered) {
                    advanceStep();
                    clearPending();
                } else if (handleRotationInput()) {
                    changeAction(1);
                }
                break;

            // State 1 stays put while a direction is handled. Without one it starts a step if
            // triggered, otherwise it moves to action 2.
            case 1:
                if (handleRotationInput()) {
                    if (actionTriggered) {
                        advanceStep();
                        clearPending();
                    }
                    break;
                }
                if (actionTriggered) {
                    advanceStep();
                    clearPending();
                } else {
                    changeAction(2);
                }
                break;

            // State 20 snaps to angle 0 or 180 from flag bit 0. Once finished, it chains the next
            // step if triggered, otherwise it returns to action 0 and resets stepCount.
            case 20:
                if ((flags & 1) == 0) {
                    setAngle(0);
                } else if ((flags & 1) != 0) {
                    setAngle(180);
                }
                if (isFinished()) {
                    if (actionTriggered) {
                        advanceStep();
                        clearPending();
                    } else {
                        changeAction(0);
                        stepCount = 0;
                    }
                }
                break;

            case 61:
                frozen = true;
                Game.setState(14);
                break;

            case 2:
                if (actionTriggered) {
                    advanceStep();
                    clearPending();
                }
                break;
        }

        // Within 3000 of lastHitTime, three hits force action 21 with zero height and knockback.
        // Outside that window both counters reset. Zeroing lastHitTime makes the next tick take
        // the reset branch.
        if (Util.currentTime() - lastHitTime < 3000) {
            if (hitCount >= 3) {
                lastHitTime = 0;
                hitCount = 0;
                height = 0;
                changeAction(21);
                setKnockback(0, 0, 0);
            }
        } else {
            lastHitTime = 0;
            hitCount = 0;
        }

        // These run last so they act on the action and knockback chosen above.
        handleLanding();
        applyPhysics();
    }

    // Negative codes are placeholders resolved from the current state.
    public int resolveCode(int code) {
        // For -10 in state 20, a stepCount of 0 draws a new shuffled order of indexSetA positions,
        // and stepCount then picks an entry, so each run of steps walks a fresh order. Any other
        // code, or a placeholder whose state does not match, is returned unchanged.
        if (code == -10) {
            if (state == 20) {
                if (stepCount == 0) {
                    shuffleOrder = shuffledRange(0, LevelData.indexSetA.length);
                }
                code = LevelData.indexSetA[shuffleOrder[stepCount]];
            }
        } else if (code == -9) {
            if (state == 0) code = 0;
        } else if (code == -8) {
            // The column to the right of the player: tileX 3 gives 4.
            code = tileX() + 1;
        }
        return code;
    }

    /**
     * Inputs 3, 4, 1 and 2 map to angles 180, 0, 270 and 90, and later checks win, so holding 3
     * and 1 gives 270. It only acts on the ground (height 0). Flag bit 0 changes only for
     * horizontal angles, so a vertical turn keeps the last horizontal facing.
     */
    public boolean handleRotationInput() {
        if ((Util.isPressed(3) || Util.isPressed(4) || Util.isPressed(1) || Util.isPressed(2)) && height == 0) {
            if (Game.dialogOpen) return false;

            if (Util.isPressed(3)) setAngle(180);
            if (Util.isPressed(4)) setAngle(0);
            if (Util.isPressed(1)) setAngle(270);
            if (Util.isPressed(2)) setAngle(90);

            if (angle == 180) {
                flags |= 1;
            } else if (angle == 0) {
                flags &= ~1;
            }
            return true;
        }
        return false;
    }

    boolean checkTrigger() {
        boolean trigger = false;
        boolean matched = false;

        if (Game.dialogOpen) return false;

        // Holding toward the current facing (3 with bit 0 set, 4 without) in states 0, 1, 2 or 20
        // resets the combo and re-snaps the angle.
        if ((Game.isHeld(3) && (flags & 1) != 0) || (Game.isHeld(4) && (flags & 1) == 0)) {
            if (state == 0 || state == 20 || state == 1 || state == 2) {
                matched = true;
                Game.resetCombo();
                setAngle((flags & 1) == 0 ? 0 : 180);
            }
        }

        if (Util.isJustPressed(5)) pendingAction = 1;

        if (pendingAction != 0) trigger = true;
        // Presses during the cooldown are dropped, not queued. With lastTriggerTime 10000 and a
        // current time of 11200, the gap of 1200 is within 1500, so both trigger and pendingAction
        // are cleared.
        if (Util.currentTime() - lastTriggerTime <= 1500) {
            trigger = false;
            pendingAction = 0;
        }

        return trigger;
    }

    /**
     * From stepCount 0 to 4, each trigger enters action 20 and counts up. The trigger after
     * stepCount reaches 5 switches to action 21, resets the count and starts the trigger cooldown.
     */
    void advanceStep() {
        switch (pendingAction) {
            case 1:
                if (stepCount == 5) {
                    stepCount = 0;
                    changeAction(21);
                    lastTriggerTime = Util.currentTime();
                } else {
                    changeAction(20);
                    stepCount++;
                }
                break;
        }
    }

    void clearPending() {
        pendingAction = 0;
        actionTriggered = false;
    }

    void handleLanding() {
        int x = tileX();
        int y = tileY();
        boolean isGrass = false;

        // Tile columns 4 to 9 count as grass. applyTerrain gets 1 or 0 only while an attack box
        // exists.
        if (x >= 4 && x <= 9) isGrass = true;

        if (hasAttackBox) {
            applyTerrain(isGrass ? 1 : 0);
        }

        // Columns 4 to 8 (column 9 excluded) override knockback every tick. With an attack box the
        // second component is Util.scale(1) and the third is Util.scale(w). Without a box, all
        // three are zero.
        if (isGrass && x != 9) {
            if (hasAttackBox) {
                int w = Util.randomRange(3, 5);
                if (isGrass) w = 0;
                setKnockback(0, Util.scale(1), Util.scale(w));
            } else {
                setKnockback(0, 0, 0);
            }
        }
    }

    void cancelAction() {
        clearPending();
    }

    void checkStageTriggers() {
        Actor actors[] = Game.mapSprites[Game.subStageId];
        byte count = Game.spriteCounts[Game.subStageId];
        int loc = 0;

        for (int idx = 0; idx < count; idx++) {
            Actor src = actors[idx];
            // Null actors and actors in state 90 are skipped.
            if (src == null || src.state == 90) continue;

            switch (src.attrs[0]) {
                case 63:
                case 54:
                case 50:
                    // Trigger box from the actor's offset (attrs 10, 11) and size (attrs 12, 13),
                    // in the same left, top, right, bottom form as hitBox.
                    int box[] = {
                        src.posX + Util.scale(src.attrs[10]),
                        src.posY + Util.scale(src.attrs[11]),
                        src.posX + Util.scale(src.attrs[10] + src.attrs[12]),
                        src.posY + Util.scale(src.attrs[11] + src.attrs[13])
                    };
                    if (Actor.overlaps(box, hitBox)) {
                        if ((src.attrs[0] == 54 && src.attrs[6] == 1) || (src.attrs[0] == 50 && src.attrs[6] == 1) || (src.attrs[0] == 63 && src.attrs[6] == 1)) {
                            // subStageId is switched before the target is searched, so the search
                            // runs in the destination sub-stage; without a target it is switched back.
                            int fromSubStage = Game.subStageId;
                            Game.subStageId = src.attrs[8];

                            byte destCount = Game.spriteCounts[Game.subStageId];
                            Actor[] destActors = Game.mapSprites[Game.subStageId];
                            Actor target = null;
                            for (int j = 0; j < destCount; j++) {
                                // The first actor of type 54, 50 or 63 whose attrs[1] matches the
                                // source's attrs[9] is chosen. When none is found, the early
                                // return also ends the scan.
                                if (destActors[j].attrs[1] == src.attrs[9] && (destActors[j].attrs[0] == 54 || destActors[j].attrs[0] == 50 || destActors[j].attrs[0] == 63)) {
                                    target = destActors[j];
                                    break;
                                }
                            }

                            if (target == null) {
                                Game.subStageId = fromSubStage;
                                return;
                            }

                            // Reaching the last sub-stage index queues the next stage instead of
                            // placing the player.
                            if (Game.subStageId == Game.mapBounds.length - 1) {
                                Game.setPending(Game.stageId + 1, 0, -1, -1);
                            } else {
                                int x = Util.scale(target.attrs[2]);
                                int y = Util.scale(target.attrs[3]);
                                // attrs[5] picks the side. 0 puts posX sizes[0] past the box's far
                                // x edge, and 2 puts it sizes[2] before the near x edge, both
                                // keeping posY. 1 and 3 align posX to the target and put posY past
                                // the far or before the near y edge. Any other value leaves the
                                // position unchanged.
                                switch (target.attrs[5]) {
                                    case 0:
                                        posX = x + Util.scale(target.attrs[10] + target.attrs[12] + Tickable.sizes[0]);
                                        break;
                                    case 2:
                                        posX = x + Util.scale(target.attrs[10] - Tickable.sizes[2]);
                                        break;
                                    case 1:
                                        posX = x;
                                        posY = y + Util.scale(target.attrs[11] + target.attrs[13] + Tickable.sizes[1]);
                                        break;
                                    case 3:
                                        posX = x;
                                        posY = y + Util.scale(target.attrs[11] - Tickable.sizes[3]);
                                        break;
                                }
                                height = 0;
                                changeAction(0);

                            }
                            Game.clearQueues();
                        }
                    }
                    break;

                case 60:
                    // Region from origin attrs 2, 3 and extents attrs 5, 6. The min/max step
                    // normalizes negative extents.
                    int regionX1 = Util.scale(src.attrs[2]);
                    int regionY1 = Util.scale(src.attrs[3]);
                    int regionX2 = Util.scale(src.attrs[2] + src.attrs[5]);
                    int regionY2 = Util.scale(src.attrs[3] + src.attrs[6]);
                    // Normalized region box: left, top, right, bottom.
                    int hitLoc[] = {Util.min(regionX1, regionX2), Util.min(regionY1, regionY2), Util.max(regionX1, regionX2), Util.max(regionY1, regionY2)};
                    boolean allGone = true;

                    // Up to three watched unit ids sit in attrs 7 to 9, with -1 marking an empty
                    // slot. A unit counts as gone when it is missing, has no health, or is in
                    // state 60.
                    for (int j = 0; j < 3; j++) {
                        short id = src.attrs[7 + j];
                        if (id != -1) {
                            Unit unit = (Unit) Game.findSprite(Game.subStageId, id);
                            if (unit != null && unit.health > 0 && unit.state != 60) allGone = false;
                        }
                    }

                    if (Actor.overlaps(hitLoc, hitBox) && allGone && src.state == 0) {
                        changeAction(0);
                        src.changeAction(80);
                        src.update();
                    }
                    break;
            }
        }
    }

    void tickScore() {
        // Decay runs every paused tick, and the floor keeps pausedScore at 0 or above.
        pausedScore -= scoreDecay;
        setKnockback(0, 0, 0);
        if (pausedScore < 0) pausedScore = 0;

        if (Util.isJustPressed(5) || Util.isJustPressed(18)) {
            pausedScore += scoreGain;
            // A result within scoreGain of 10000 snaps to 10000. With a gain of 300, 9600 becomes
            // 9900, and since 10000 - 9900 = 100 < 300, it snaps to 10000. 9000 becomes 9300 and
            // stays.
            if (10000 - pausedScore < scoreGain) pausedScore = 10000;
        }
    }

    public void initStats(boolean initial) {
        initPosition();
        initState();
        initResources();

        maxHealth = 1400;
        score = 500;
        attackPower = 500;

        // health and damageTaken are set only on the first call. energy and scaledHeight are
        // recomputed every call, so a later call refills energy while health keeps its old value
        // until takeDamage runs.
        if (initial) {
            health = maxHealth;
            damageTaken = score;
        }

        energy = Util.scale(maxHealth);
        scaledHeight = Util.scale(score);

    }

    public void initPosition() {
        // A new zeroed array is made on every call.
        position = new int[2];
        position[0] = 0;
        position[1] = 0;
    }

    void initResources() {

    }

    boolean takeDamage(int amount) {
        energy -= Util.scale(amount);
        // At zero or less, health becomes 0 and true is returned, leaving energy as it is. A
        // negative amount heals, clamped to maxHealth with energy reset to match.
        if (energy <= 0) {
            health = 0;
            return true;
        }
        health = Util.healthScale(energy);
        if (health > maxHealth) {
            health = maxHealth;
            energy = Util.scale(maxHealth);
        }
        return false;
    }

    public void saveProgress() {
        // The stage is stored before onReset runs, and the saved flag is set after it. The byte
        // cast keeps only the low 8 bits of stageId.
        Game.saveData[1] = (byte) Game.stageId;
        Game.onReset();
        Game.saveData[0] = 1;
        Game.freshSave = false;
        Game.introShown = true;
    }

    public void initState() {

    }

}
