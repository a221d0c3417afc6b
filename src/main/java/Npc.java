/**
 * Runs every non-player actor each frame and settles its combat. runState picks a handler from the
 * type id in script[0]: melee, boss, rail rider, projectile, wanderer or floater. It then advances
 * the animation. Each handler decides actions from the player's distance and alignment and from
 * shared static combo flags, and it spawns child actors through Angles.createHit. Hits go through
 * attackNearby, which gathers the area's actors, effect actors and the player, keeps opposing
 * pairs, rolls hit and damage from the stats table, then calls interact and draws effects. Drops
 * and experience are granted from state 90 after state 60.
 */
public class Npc extends Actor {
    /**
     * Current hit points. initStats(true) sets it to stats[0], and applyDamage lowers it. Type 12
     * takes half damage while in state 3 at a fifth of stats[0] or less.
     */
    int health;
    /**
     * Reset to 0 together with health whenever initStats is called with resetHealth set.
     */
    int moveTimer;
    /**
     * One bit per element, tested as 1 << element in getStatusLevel. It is set from typeElements
     * column 1 in initStats, or to a fixed value by loadItemStats.
     */
    int resistMask = 0;
    /**
     * Checked before resistMask in getStatusLevel, so an element whose bit is set in both masks
     * counts as weak, not resisted.
     */
    int weakMask = 0;
    /**
     * Besides the sweep in attackNearby, updateFloatPatrol tests this box against the player's
     * hitBox, and debugDraw outlines it. It is only rebuilt in onCreate.
     */
    int[] attackBox = new int[4];
    /**
     * Gates the per-frame sweep in updateMelee and updateBoss, the second sweep branch in
     * updateProjectile, and the outline in debugDraw.
     */
    boolean hasAttackBox = false;
    /**
     * Picks the row in the boss skill tables and the action code set for type 8. updateShield
     * switches a type 8 actor to 1 at half health unless a blocking map flag is set.
     */
    byte variant = 0;
    /**
     * runState clears it at the start of each frame for this actor. It is set only by projectile
     * hits, and both interact paths skip a target that has it set. After one projectile hit, the
     * target takes no more damage until its own next runState.
     */
    boolean alreadyHit = false;
    /**
     * Lifetime windows per level, in the units of AppLifecycle.frameTime summed by tickLifetime.
     */
    static final int[] LEVEL_THRESHOLDS = { 0, 200, 400, 600, 4000 };
    /**
     * Only a nonzero setLevel restarts this total. After setLevel(0) it keeps growing from where
     * it was.
     */
    long accumulatedTime = 0L;
    byte level = 0;
    /**
     * Group sizes for the 13 effect groups made in onReset, so the length must stay 13. Group 0
     * holds the hit spark and group 1 the flash. Groups 2 to 6 hold the size-4 hit circles picked
     * by effectIndex, and groups 7 to 11 the damage digits picked by effectSlot. Group 12 holds
     * the type 5 marker.
     */
    private static final int[] LAYER_TYPES = {
            0, 1, 4, 4,
            4, 4, 4, 1, 1, 1, 1, 1, 1
    };
    /**
     * Rotates 0 to 4 so hit circles use groups 2 to 6, and type 8 death effects use groups 7 to
     * 11. applyDamage and state 90 set it back to 0. State 60 advances it once per frame up to 5,
     * then holds it there.
     */
    private int effectIndex = 2;
    /**
     * Next digit group for spawnEffect. It cycles 7, 8, 9, 10, 11 and then back to 7.
     */
    private int effectSlot = 7;
    /**
     * Shared by every instance. It counts type 7 hits on the player made in state 3, from 1 to 6
     * and then wrapping to 1. chooseSkill sets it from 6 to 0 in state 23.
     */
    static int comboCount = 0;
    /**
     * Set on the third and sixth combo hit. It lets type 7 states 23 to 26 spawn their strikes,
     * and the state 26 spawn clears it.
     */
    static boolean comboReady = false;
    /**
     * One-shot request, set with comboReady. updateIdle uses it to force a type 4 to 7 boss from
     * state 0 into action 23, and then clears only this flag.
     */
    static boolean comboTrigger = false;
    /**
     * The formulas read these indices: 0 is the health ceiling, 2 and 6 feed computeDamage, 3 and
     * 5 feed element damage, 5 also feeds cooldown and status resistance, 7 feeds evasion and
     * accuracy, 8 feeds canCapture and 9 is the experience granted on death.
     */
    public int[] stats = new int[10];
    /**
     * One-shot guard so types 9 and 10 summon only once, on their low-health action.
     */
    public boolean spawned = false;
    /**
     * Chosen in updateChaseState from the player's distance. In state 10, when true the actor
     * faces the player horizontally once alerted, or fixes facing at 180 before alert. When false
     * it uses faceTarget, or fixes facing at 0.
     */
    public boolean engageTarget = true;
    /**
     * Set once the player comes within the alert radius. After that, the idle and chase code
     * switch from wandering to distance-based attacks.
     */
    public boolean alerted = false;
    /**
     * Charges left for type 2's action 20. initStats refills it to 1, and each charge is spent
     * when the player is within 70 px and aligned.
     */
    public int chargeCount = 0;
    /**
     * Set in state 59 when a type 17 pairs with a partner. The next state 0 frame consumes it to
     * start action 30.
     */
    public boolean hasPendingAction = false;
    /**
     * Pixel offsets from the summoner for the three type 9 actors that a type 10 queues in state
     * 24: one below, one left and one right.
     */
    static int[][] SPAWN_OFFSETS = {
            { 0, 75},
            {-65, 0},
            { 65, 0}
    };
    /**
     * Animation last applied to the type 5 marker in group 12. updateMarker compares against it so
     * the group is restyled only when the wanted animation changes.
     */
    int lastAnim = -1;
    /**
     * Angle in degrees for circling projectiles. It is passed to Angles.cos and Angles.sin and
     * stepped by scaleByTime(3) each frame while in state 80.
     */
    int direction = 0;
    /**
     * Selects the launch rule and movement path for projectile kinds 0 to 3 in updateProjectile.
     */
    int moveMode = 0;
    /**
     * Counts clamps at the edges of the bounce band. Type 7 in state 2 and kind 3 projectiles with
     * script[5] 4 are removed with action -2 on the fourth.
     */
    int bounceCount = 0;
    /**
     * Written only by setCooldown, which picks one of the five slots from the slot argument that
     * tryApplyStatus passes.
     */
    int cooldownSlot0 = 0;
    int cooldownSlot1 = 0;
    int cooldownSlot2 = 0;
    int cooldownSlot3 = 0;
    int cooldownSlot4 = 0;
    int lastSkill = -1;

    /**
     * Refreshes resist/weak masks and the ten stats from the row whose typeElements key matches
     * script[0], at the current difficulty. An unknown type keeps its previous stats and masks.
     */
    public void initStats(boolean resetHealth) {
        // The Actor part runs first with false. The health reset below needs stats[0] from the
        // table, so it is done here after the lookup.
        super.initStats(false);
        int row = -1;

        // Column 0 is the type id, and columns 1 and 2 are the resist and weak element numbers.
        // For example, a resist element of 2 gives resistMask 4. Only the first matching row is
        // used.
        for (int i = 0; i < GameDataTables.typeElements.length; ++i) {
            if (this.script[0] == GameDataTables.typeElements[i][0]) {
                row = i;
                this.resistMask = 1 << GameDataTables.typeElements[i][1];
                this.weakMask = 1 << GameDataTables.typeElements[i][2];
                break;
            }
        }

        if (row != -1) {
            if (Angles.categoryIndex != 0 && Angles.categoryIndex != 12 || !isEnemyType(this.script[0])) {
                // statTable is indexed as [row][Angles.bonusCount][stat], so the same type takes
                // different stats when bonusCount changes.
                for (int i = 0; i < 10; ++i) {
                    this.stats[i] = GameDataTables.statTable[row][Angles.bonusCount][i];
                }
            } else {
                for (int i = 0; i < 10; ++i) {
                    this.stats[i] = GameDataTables.statTable[row][Angles.bonusCount][i];
                }
            }
        }

        // When resetHealth is false, health is kept even if the new stats[0] is lower than it.
        if (resetHealth) {
            this.health = this.stats[0];
            this.moveTimer = 0;
        }

        // Type 2 gets its single charge back on every call, whether or not health is reset.
        if (this.script[0] == 2) {
            this.chargeCount = 1;
        }

    }

    /**
     * Item-driven actors take their stats from script[4]. Kinds 0 to 4 copy the player's ten stats
     * and resist element bit 1, 2, 4 or 8, or every element with -1. Kinds 5 and 6 copy statTable
     * rows 7 and 3 at the current bonusCount and resist element 0. Any other kind changes nothing,
     * and weakMask is never touched.
     */
    public void loadItemStats() {
        switch(this.script[4]) {
            case 0:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = Angles.player.stats[i];
                }

                this.resistMask = 1;
                break;
            case 1:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = Angles.player.stats[i];
                }

                this.resistMask = 2;
                break;
            case 2:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = Angles.player.stats[i];
                }

                this.resistMask = 4;
                break;
            case 3:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = Angles.player.stats[i];
                }

                this.resistMask = 8;
                break;
            case 4:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = Angles.player.stats[i];
                }

                this.resistMask = -1;
                break;
            case 5:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = GameDataTables.statTable[7][Angles.bonusCount][i];
                }

                this.resistMask = 1;
                break;
            case 6:
                for(int i = 0; i < 10; ++i) {
                    this.stats[i] = GameDataTables.statTable[3][Angles.bonusCount][i];
                }

                this.resistMask = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws attackBox in screen pixels. The camera origin is subtracted from the world fixed-point
     * corners before fromFixed. The size is derived from the box extents, a zero width or height
     * draws nothing, and the previous color is restored afterwards.
     */
    void debugDraw() {
        if (Actor.debug && this.hasAttackBox) {
            int oldColor = AppLifecycle.getColor();
            AppLifecycle.setColor(16711680);
            int left = AppLifecycle.fromFixed(this.attackBox[0] - Angles.originX);
            int top = AppLifecycle.fromFixed(this.attackBox[1] - Angles.originY);
            int width = AppLifecycle.fromFixed(this.attackBox[2] - this.attackBox[0]);
            int height = AppLifecycle.fromFixed(this.attackBox[3] - this.attackBox[1]);
            if (width != 0 && height != 0) {
                AppLifecycle.drawRect(left, top, width, height);
            }

            AppLifecycle.setColor(oldColor);
        }

    }

    /**
     * Returns true while the time gathered since the last nonzero setLevel is within that level's
     * window, for example level 2 allows 400. Level 0 has a window of 0, so any positive frameTime
     * ends it at once. State 60 always returns false.
     */
    boolean tickLifetime() {
        if (this.state != 60) {
            this.accumulatedTime += AppLifecycle.frameTime;
            // For example, at level 1 (window 200) with a frameTime of 50, the totals 50, 100, 150
            // and 200 return true, and the fifth frame, at 250, returns false.
            if (this.accumulatedTime <= LEVEL_THRESHOLDS[this.level]) {
                return true;
            }
        }

        return false;
    }

    /**
     * A nonzero level restarts the window from zero. Level 0 keeps the running total, so
     * tickLifetime fails on the next positive frame.
     */
    void setLevel(byte level) {
        this.level = level;
        if (level != 0) {
            this.accumulatedTime = 0L;
        }

    }

    /**
     * Level an attacker takes after a sweep: 1, the shortest window, when it dealt damage, else 0.
     */
    byte attackStatusOf(int damage) {
        return (byte)(damage > 0 ? 1 : 0);
    }

    /**
     * Builds attackBox from sprite box 1 in world fixed point as {left, top, right, bottom}. A width
     * or height of 65535 means no box, and hasAttackBox then stays false, which disables the melee
     * sweep in updateMelee and updateBoss.
     */
    public void onCreate() {
        int[] box = this.getBox(1);
        if (box != null && box[2] != 65535 && box[3] != 65535) {
            // box[0] and box[1] are pixel offsets from the actor position, and box[2] and box[3]
            // are width and height. For example, box {-10, -20, 20, 30} gives a left edge 10 px
            // left of x, a top edge 20 px above y, a right edge 10 px right of x and a bottom edge
            // 10 px below y.
            this.attackBox[0] = this.x + AppLifecycle.toFixed(box[0]);
            this.attackBox[1] = this.y + AppLifecycle.toFixed(box[1]);
            this.attackBox[2] = this.attackBox[0] + AppLifecycle.toFixed(box[2]);
            this.attackBox[3] = this.attackBox[1] + AppLifecycle.toFixed(box[3]);
            this.hasAttackBox = true;
        } else {
            this.attackBox[0] = 0;
            this.attackBox[1] = 0;
            this.attackBox[2] = 0;
            this.attackBox[3] = 0;
            this.hasAttackBox = false;
        }

    }

    /**
     * Sweeps every candidate once and returns how many were hit. Projectiles pass their script[4]
     * kind as attackType, and the melee and boss handlers pass 0. The scan stops at once and
     * returns the count so far when a type 0 attacker meets a non-enemy, or another non-88/90
     * attacker meets a non-player, so later candidates are not tested that frame.
     */
    public int attackNearby(int attackType) {
        int hitCount = 0;
        int actorCount;
        // One extra slot is kept for the player. For example, 5 area actors and 3 effect actors
        // give 9 slots, with the player at index 8.
        if (Angles.effectFrames != null) {
            actorCount = Angles.groupCounts[Angles.areaIndex] + Angles.effectFrames.length + 1;
        } else {
            actorCount = Angles.groupCounts[Angles.areaIndex] + 1;
        }

        // The candidate array holds this stage's actors first, then the spawned actors of
        // effectFrames, then the player in the last slot. On stage 0 the last slot stays null and is
        // skipped by the null check.
        Actor[] candidates = new Actor[actorCount];
        System.arraycopy(Angles.mapObjects[Angles.areaIndex], 0, candidates, 0, Angles.groupCounts[Angles.areaIndex]);
        if (Angles.effectFrames != null) {
            System.arraycopy(Angles.effectFrames, 0, candidates, Angles.groupCounts[Angles.areaIndex], Angles.effectFrames.length);
        }

        if (Angles.areaIndex != 0) {
            candidates[actorCount - 1] = Angles.player;
        }

        int damage = 0;
        int critical = 0;
        // canCapture is rolled once per sweep, so every target hit in this sweep shares the same
        // critical flag and the doubled damage.
        if (this.canCapture()) {
            critical = 1;
        }

        for(int i = 0; i < actorCount; ++i) {
            int hit = 0;
            // A candidate is skipped when it is missing, is this actor, does not oppose it, is in
            // state -2, 90 or 60, or is in a group-active state. Every candidate is cast to Npc,
            // so all slots must hold Npc instances.
            if (candidates[i] != null && candidates[i] != this && this.isAllyRelation(candidates[i]) && candidates[i].state != -2 && candidates[i].state != 90 && candidates[i].state != 60 && !((Npc)candidates[i]).isGroupActiveState()) {
                int targetKind = 0;
                Npc target = (Npc)candidates[i];
                // targetKind 1 means the player is striking an enemy, 2 an enemy striking the
                // player, and 3 a type 88 or 90 striking an enemy. Kind 3 is tested with the hit
                // box, and the other kinds with attackBox.
                if (this.script[0] == 0) {
                    if (!isEnemyType(target.script[0])) {
                        return hitCount;
                    }

                    target = (Npc)candidates[i];
                    targetKind = 1;
                } else if (this.script[0] != 88 && this.script[0] != 90) {
                    if (target.script[0] != 0) {
                        return hitCount;
                    }

                    target = (PlayerCharacter)candidates[i];
                    targetKind = 2;
                } else if (isEnemyType(target.script[0])) {
                    target = (Npc)candidates[i];
                    targetKind = 3;
                }

                // Special attackers use element damage, with the element taken from their
                // script[4]. Kinds 5 and 6 use element 0. Any other kind leaves damage as last
                // computed, which starts at 0, and the floor below then raises it to 1.
                boolean special = this.script[0] == 88 || this.script[0] == 89 || this.script[0] == 17 || this.script[0] == 19;
                if (special) {
                    switch(this.script[4]) {
                        case 0:
                            damage = this.computeElementDamage(target, (byte)0);
                            break;
                        case 1:
                            damage = this.computeElementDamage(target, (byte)1);
                            break;
                        case 2:
                            damage = this.computeElementDamage(target, (byte)2);
                            break;
                        case 3:
                            damage = this.computeElementDamage(target, (byte)3);
                            break;
                        case 5:
                            damage = this.computeElementDamage(target, (byte)0);
                            break;
                        case 6:
                            damage = this.computeElementDamage(target, (byte)0);
                            break;
                        default:
                            break;
                    }

                    if (critical == 1) {
                        damage *= 2;
                    }
                } else if (this.script[0] == 90 && this.script[4] == 4) {
                    if (critical == 1) {
                        damage = Angles.player.computeDamage(target) * 2;
                    } else {
                        damage = Angles.player.computeDamage(target);
                    }
                } else if (critical == 1) {
                    damage = this.computeDamage(target) * 2;
                } else {
                    damage = this.computeDamage(target);
                }

                // Every hit deals at least 1, so a negative result from low attack against high
                // defence still counts.
                if (damage <= 0) {
                    damage = 1;
                }

                // Both boxes are rebuilt from this frame's positions before any overlap test, so
                // movement made earlier in the frame is included.
                this.updateBoxes();
                target.updateBoxes();
                // Projectiles (kind 3) test their main hitBox. Every other kind tests the
                // secondary attackBox built in onCreate.
                if (targetKind == 3) {
                    // effectType is sent to interact as the second value: 2 for kind 0, 4 for kind
                    // 1, 5 for kind 3, 3 for kind 2 and -1 for kind 4. Kind 4 connects only within
                    // 30 px of height.
                    int effectType = -1;
                    if (Actor.overlaps(this.hitBox, target.hitBox)) {
                        if (attackType == 0) {
                            hit = 1;
                            // Type 8 targets keep their motion here, while other targets are
                            // knocked upward by 10 px of vertical speed.
                            if (target.script[0] != 8) {
                                target.setMotion(0, 0, AppLifecycle.toFixed(10));
                            }

                            effectType = 2;
                            if (this.script[5] < 4) {
                                Angles.spawnParticles(1, target.x, target.y);
                            }
                        } else if (attackType == 1) {
                            hit = 1;
                            // From step 31 the hit launches the target back and away. Earlier
                            // steps only stop it, and either way its window is set to level 2.
                            if (this.getStep() >= 31) {
                                if (target.script[0] != 8) {
                                    target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(5));
                                    target.faceAwayFrom(this, false);
                                }
                            } else {
                                target.setMotion(0, 0, 0);
                            }

                            target.setLevel((byte)2);
                            effectType = 4;
                            if (this.script[5] < 4) {
                                Angles.spawnParticles(0, target.x, target.y);
                            }
                        } else if (attackType == 3) {
                            // With script[5] 4, the first overlap frame switches to sprite 3,
                            // animation 10, and stops movement without a hit. Hits land only while
                            // animation 1 or 10 plays, with a 500 pause on the target.
                            if (this.script[5] == 4) {
                                if (this.getAnimation() == 0) {
                                    this.setSprite(Angles.sprites[3]);
                                    this.setAnimation(10, 1);
                                    this.stepX = 0;
                                    this.stepY = 0;
                                } else if (this.getAnimation() == 1 || this.getAnimation() == 10) {
                                    hit = 1;
                                    target.setPauseTimer(500);
                                    if (this.isFinished() && target.script[0] != 8) {
                                        target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(5));
                                        target.faceAwayFrom(this, false);
                                    } else {
                                        target.setMotion(0, 0, 0);
                                    }

                                    target.setLevel((byte)2);
                                    effectType = 5;
                                    if (this.script[5] < 4) {
                                        Angles.spawnParticles(2, target.x, target.y);
                                    }
                                }
                            } else {
                                hit = 1;
                                target.setPauseTimer(500);
                                if (this.getStep() >= 33 && target.script[0] != 8) {
                                    target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(5));
                                    target.faceAwayFrom(this, false);
                                } else {
                                    target.setMotion(0, 0, 0);
                                }

                                target.setLevel((byte)2);
                                effectType = 5;
                                if (this.script[5] < 4) {
                                    Angles.spawnParticles(2, target.x, target.y);
                                }
                            }
                        } else if (attackType == 2) {
                            hit = 1;
                            effectType = 3;
                            // From step 33 the target is launched. Before that, only a target that
                            // is already moving or rising is stopped. Type 8 targets are launched
                            // too in this kind.
                            if (this.getStep() >= 33) {
                                target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(5));
                                target.faceAwayFrom(this, false);
                            } else if (target.moveDistance != 0 || target.verticalSpeed != 0 || target.moveDir != 0) {
                                target.setMotion(0, 0, 0);
                            }

                            Angles.spawnParticles(3, target.x, target.y);
                        } else if (attackType == 4 && AppLifecycle.fromFixed(AppLifecycle.abs(target.height - this.height)) < 30) {
                            hit = 1;
                        }
                    }

                    // The hit is delivered once per target per frame. interact receives {damage,
                    // effectType}, and the floating digits show the same damage.
                    if (hit != 0 && !target.alreadyHit) {
                        this.interact(target, (byte)0, new int[]{damage, effectType});
                        target.spawnEffect(damage, critical);
                        target.alreadyHit = true;
                    }
                } else if (Actor.overlaps(this.attackBox, target.hitBox)) {
                    // A player strike connects in one of three height cases. In animation 12 it
                    // connects within 55 px of height. From the ground it connects with targets
                    // below 55 px. Airborne against airborne, it connects within 55 px of each
                    // other. Each case also needs canAttack to pass.
                    if (targetKind == 1) {
                        if (this.getAnimation() == 12 && AppLifecycle.fromFixed(AppLifecycle.abs(target.height - this.height)) < 55 && this.canAttack(target, special)) {
                            hit = 1;
                            // No launch for types 8, 16 and 18, for type 12 in state 3, or for
                            // type 13 unless it is in state 20 or 21 within two steps of its
                            // animation end. A launched target is lifted to the player's height
                            // and thrown at the player's speed plus 6 px.
                            if (target.script[0] != 8 && target.script[0] != 16 && target.script[0] != 18 && (target.script[0] != 12 || target.state != 3) && (target.script[0] != 13 || (target.state != 20 && target.state != 21 || target.getStep() >= target.getStepLimit() - 2) && (target.state == 20 || target.state == 21))) {
                                target.height = this.height;
                                target.setMotion(-this.moveDistance - AppLifecycle.toFixed(6), this.moveDistance + AppLifecycle.toFixed(6), AppLifecycle.toFixed(10));
                                target.setFacing(this.facing);
                                target.updateVisibility();
                            }
                        } else if (this.height == 0 && AppLifecycle.fromFixed(target.height) < 55 && this.canAttack(target, special)) {
                            hit = 1;
                            // attackType picks the reaction. Type 1 with animation 11 launches to
                            // level 2, and otherwise pushes at the player's speed. Type 14 lifts
                            // the target unless it is at step 37. Animation 25 throws it 22 px.
                            if (attackType == 1) {
                                if (this.getAnimation() == 11) {
                                    if (target.script[0] != 8) {
                                        target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(5));
                                        target.setLevel((byte)2);
                                    }
                                } else {
                                    target.setMotion(0, this.moveDistance, 0);
                                }

                                target.faceAwayFrom(this, false);
                            } else if (attackType == 14) {
                                if (target.getStep() == 37) {
                                    target.setMotion(0, 0, 0);
                                } else if (target.script[0] != 8) {
                                    target.setMotion(AppLifecycle.toFixed(0), AppLifecycle.toFixed(10), AppLifecycle.toFixed(10));
                                }

                                target.faceAwayFrom(this, false);
                            } else if (this.getAnimation() == 25 && target.script[0] != 8) {
                                target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(22), AppLifecycle.toFixed(5));
                                target.setLevel((byte)2);
                            }
                        } else if (this.height > 0 && target.height > 0 && AppLifecycle.fromFixed(AppLifecycle.abs(target.height - this.height)) < 55 && this.canAttack(target, special)) {
                            hit = 1;
                            if (attackType == 8) {
                                if (this.getAnimation() == 18) {
                                    // On the last step of animation 18 the target is thrown to
                                    // level 2. On earlier steps it is dragged 5 px while sinking
                                    // 3, which keeps it in a juggle.
                                    if (this.getStep() == this.getStepLimit() - 1) {
                                        target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(-2));
                                        target.setLevel((byte)2);
                                    } else if (this.getStep() < this.getStepLimit()) {
                                        target.setMotion(0, AppLifecycle.toFixed(5), AppLifecycle.toFixed(-3));
                                    }

                                    target.faceAwayFrom(this, false);
                                } else {
                                    // This sets the target's height equal to the attacker's, so
                                    // the follow-up motion starts level with the player.
                                    target.height += this.height - target.height;
                                    target.setMotion(0, this.moveDistance, AppLifecycle.toFixed(5));
                                    target.faceAwayFrom(this, false);
                                }
                            } else if (attackType == 9) {
                                target.height += this.height - target.height;
                                target.setMotion(0, this.moveDistance, AppLifecycle.toFixed(5));
                                target.faceAwayFrom(this, false);
                            } else if (attackType == 11) {
                                target.height += this.height - target.height;
                                target.setMotion(0, this.moveDistance >> 1, AppLifecycle.toFixed(5));
                                target.setFacing(this.facing);
                            } else if (attackType == 12) {
                                target.setMotion(0, this.moveDistance >> 1, this.verticalSpeed >> 1);
                                target.setFacing(this.facing);
                            }
                        }

                        // A struck type 13 gets the longer level 3 window (600) when it is caught
                        // mid animation 3 or 4, or outside states 20 and 21.
                        if (hit != 0 && target.script[0] == 13 && ((target.getAnimation() == 3 || target.getAnimation() == 4) && target.getStep() < target.getStepLimit() - 2 || target.state != 20 && target.state != 21)) {
                            target.setLevel((byte)3);
                        }

                        // damage is at least 1 by this point, so this sets the attacker to level 1
                        // and restarts its 200 window.
                        this.setLevel(this.attackStatusOf(damage));
                    } else if (targetKind == 2 && !Angles.player.isStopped()) {
                        PlayerCharacter player = (PlayerCharacter)target;
                        if (target.getAnimation() != 12 && (target.state < 104 || target.state > 111) && this.height == 0 && AppLifecycle.fromFixed(player.height) < 55 && this.canAttack(target, special)) {
                            if (this.script[0] == 8) {
                                // A type 8 in state 21 grabs instead of hitting. It moves to
                                // action 23, pins the player 160 px to its left, and starts
                                // progress 5. chooseSkill then waits in state 24 for that progress
                                // to reach 10000.
                                if (this.state == 21) {
                                    this.setAction(23);
                                    player.x = this.x - AppLifecycle.toFixed(160);
                                    player.y = this.y - AppLifecycle.toFixed(-1);
                                    player.startProgress(5, true);
                                } else if (this.state != 27 && this.state != 28) {
                                    if (this.state != 23 && this.getAnimation() != 9) {
                                        hit = 1;
                                        if (this.state != 26) {
                                            player.setMotion(AppLifecycle.toFixed(0), AppLifecycle.toFixed(3), 0);
                                        } else {
                                            Angles.startFlash();
                                        }
                                    }
                                } else {
                                    // States 27 and 28 throw the player hard with action 50, face
                                    // it to 180 and shake the screen at strength 5.
                                    hit = 1;
                                    player.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(20), AppLifecycle.toFixed(10));
                                    player.setAction(50);
                                    player.setFacing(180);
                                    Angles.setShake((byte)5);
                                }
                            } else if (this.script[0] == 7) {
                                // A type 7 touching the player in state 2 switches to state 3 and
                                // stops. Only state 3 contacts count toward the combo.
                                if (this.state == 2) {
                                    this.setAction(3);
                                    this.stepX = 0;
                                    this.stepY = 0;
                                } else {
                                    hit = 1;
                                    player.setMotion(AppLifecycle.toFixed(0), AppLifecycle.toFixed(1), 0);
                                    player.faceAwayFrom(this, false);
                                    if (this.state == 3) {
                                        // For example, the counts 1, 2 and 3 set both combo flags
                                        // on the third hit, and after the sixth the next hit
                                        // counts as 1 again.
                                        ++comboCount;
                                        if (comboCount > 6) {
                                            comboCount = 1;
                                        }

                                        if (comboCount == 3 || comboCount == 6) {
                                            comboReady = true;
                                            comboTrigger = true;
                                        }
                                    }
                                }
                            } else if (this.script[0] == 2 && (this.getAnimation() == 2 || this.getAnimation() == 1)) {
                                // Type 2 in animation 1 or 2 only rolls status slot 4 on the
                                // player. No hit is recorded, so no damage follows.
                                this.tryApplyStatus(player, (byte)4, 0);
                            } else if (this.script[0] == 17 && this.getAnimation() == 3) {
                                hit = 1;
                                player.setMotion(AppLifecycle.toFixed(0), AppLifecycle.toFixed(1), 0);
                                player.faceAwayFrom(this, false);
                                this.tryApplyStatus(player, (byte)1, 0);
                            } else if (this.script[0] != 16 && this.script[0] != 18 && this.script[0] != 20) {
                                if (this.script[0] == 21 && this.getAnimation() == 1) {
                                    if (player.getAnimation() != 11) {
                                        hit = 1;
                                        player.setMotion(0, this.moveDistance, 0);
                                        player.faceAwayFrom(this, false);
                                    }
                                } else {
                                    hit = 1;
                                    player.setMotion(AppLifecycle.toFixed(0), AppLifecycle.toFixed(1), 0);
                                    player.faceAwayFrom(this, false);
                                }
                            } else {
                                hit = 1;
                                player.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(10));
                                player.faceAwayFrom(this, false);
                            }
                        }
                    }

                    if (hit != 0) {
                        // A type 10 in state 90 struck by the player gets no interact. Type 109
                        // targets are damaged without floating digits.
                        if ((targetKind != 1 || target.script[0] != 10 || target.state != 90) && !target.alreadyHit) {
                            this.interact(target, (byte)0, new int[]{damage, attackType});
                            if (target.script[0] != 109) {
                                target.spawnEffect(damage, critical);
                            }
                        }
                    } else if (AppLifecycle.fromFixed(AppLifecycle.abs(target.height - this.height)) < 55 && (this.script[0] != 2 || this.getAnimation() != 2)) {
                        target.effects.setElementPosition(0, target.x, target.y - target.height - AppLifecycle.toFixed(80), 0, false);
                        target.effects.resetElements(0, Angles.sprites[14], 123, 1);
                    }
                } else if (targetKind == 1 && ((PlayerCharacter)this).isNearEntity(target) && this.getAnimation() == 18 && AppLifecycle.abs(this.y - target.y) < 2560) {
                    hit = 1;
                    if (this.getStep() == this.getStepLimit() - 1) {
                        target.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(15), AppLifecycle.toFixed(-2));
                        target.setLevel((byte)2);
                    } else if (this.getStep() < this.getStepLimit()) {
                        target.setMotion(0, AppLifecycle.toFixed(5), AppLifecycle.toFixed(-3));
                    }

                    target.faceAwayFrom(this, false);
                    if (hit != 0 && target.script[0] == 13 && ((target.getAnimation() == 3 || target.getAnimation() == 4) && target.getStep() < target.getStepLimit() - 2 || target.state != 20 && target.state != 21)) {
                        target.setLevel((byte)3);
                    }

                    this.setLevel(this.attackStatusOf(damage));
                }

                // Hit effects anchor at half the struck sprite's height above its feet. A circle
                // burst goes in the next of groups 2 to 6, then a spark in group 0 and a flash in
                // group 1.
                if ((targetKind == 1 || targetKind == 3) && hit != 0) {
                    Npc struck = target;
                    int halfHeight = AppLifecycle.toFixed(struck.sprite.getRectHeight(struck.getSpriteFrame()) >> 1);
                    int effectX;
                    int effectY;
                    // For a type 8 target the effects are placed on the player instead, then
                    // shifted 50 px along the mirror side below.
                    if (target.script[0] == 8) {
                        int playerHalfHeight = AppLifecycle.toFixed(Angles.player.sprite.getRectHeight(Angles.player.getSpriteFrame()) >> 1);
                        effectX = Angles.player.x;
                        effectY = Angles.player.y - Angles.player.height - playerHalfHeight;
                    } else {
                        effectX = struck.x;
                        effectY = struck.y - struck.height - halfHeight;
                    }

                    struck.effects.setElementPosition(2 + struck.effectIndex, effectX, effectY, 0, false);
                    struck.effects.arrangeCircle(2 + struck.effectIndex, 10, 80, 20, 50, Angles.sprites[15], 0, 1);
                    ++struck.effectIndex;
                    if (struck.effectIndex > 4) {
                        struck.effectIndex = 0;
                    }

                    // A random spark frame is picked between 0 and the length of indexListJ.
                    int sparkFrame = AppLifecycle.randomRange(0, GameDataTables.indexListJ.length);
                    int mirror;
                    // When the struck actor's flag bit 0 is set, the effects are mirrored (mode
                    // 2).
                    if ((struck.flags & 1) != 0) {
                        mirror = 2;
                        if (target.script[0] == 8) {
                            effectX -= AppLifecycle.toFixed(50);
                        }
                    } else {
                        mirror = 0;
                        if (target.script[0] == 8) {
                            effectX += AppLifecycle.toFixed(50);
                        }
                    }

                    struck.effects.setElementPosition(0, effectX, effectY, mirror, false);
                    struck.effects.resetElements(0, Angles.sprites[12], sparkFrame, 1);
                    int flashFrame = 0;
                    // The flash is left out for type 13 outside the late part of states 20 and 21,
                    // for type 12 in state 3, and for type 8.
                    if ((target.script[0] != 13 || (target.state != 20 && target.state != 21 || target.getStep() >= target.getStepLimit() - 2) && (target.state == 20 || target.state == 21)) && (target.script[0] != 12 || target.state != 3) && target.script[0] != 8) {
                        struck.effects.setElementPosition(1, effectX, effectY, mirror, false);
                        struck.effects.resetElements(1, Angles.sprites[13], flashFrame, 1);
                    }
                }

                if (hit != 0) {
                    ++hitCount;
                    // A type 11 that hits the player spawns a type 11 child 8 px ahead of the
                    // player along its facing and 20 px above its height when airborne, or above
                    // its y otherwise.
                    if (targetKind == 2 && this.script[0] == 11) {
                        int spawnX = AppLifecycle.fromFixed(Angles.player.x) + (Angles.player.facing == 0 ? 8 : -8);
                        int spawnY;
                        if (Angles.player.height != 0) {
                            spawnY = AppLifecycle.fromFixed(Angles.player.height) - 20;
                        } else {
                            spawnY = AppLifecycle.fromFixed(Angles.player.y) - 20;
                        }

                        this.spawnActorAt(11, spawnX, spawnY, 1);
                    }
                }
            }
        }

        return hitCount;
    }

    /**
     * Returns true only for opposing pairs: an enemy type against type 0, type 0 against an enemy
     * type, or type 88 or 90 against an enemy type. Self and every other pairing give false.
     */
    boolean isAllyRelation(Actor other) {
        boolean result = false;
        if (other != this) {
            if (isEnemyType(this.script[0]) && other.script[0] == 0) {
                result = true;
            } else if (this.script[0] == 0 && isEnemyType(other.script[0])) {
                result = true;
            } else if ((this.script[0] == 88 || this.script[0] == 90) && isEnemyType(other.script[0])) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Linear scan of the enemy type ids (enemyTypes); the cost grows with the table length.
     */
    public static boolean isEnemyType(short type) {
        for(int i = 0; i < GameDataTables.enemyTypes.length; ++i) {
            if (type == GameDataTables.enemyTypes[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only types 1, 8 and 88 to 90 rewrite request codes. Every other type returns the code
     * unchanged.
     */
    public int mapActionCode(int code) {
        switch(this.script[0]) {
            case 1:
                code = this.adjustForTypeOne(code);
                break;
            case 8:
                code = this.adjustForTypeEight(code);
                break;
            case 88:
            case 89:
            case 90:
                code = this.adjustForTypeEighties(code);
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * For type 1, -10 becomes action 6 while in state 20, and -8 becomes the next animation index,
     * current plus 1. -9 and all other codes pass through.
     */
    int adjustForTypeOne(int code) {
        if (this.script[0] == 1) {
            if (code == -10) {
                if (this.state == 20) {
                    code = 6;
                }
            } else if (code != -9 && code == -8) {
                code = this.getAnimation() + 1;
            }
        }

        return code;
    }

    /**
     * Only the code -9 is mapped, from the current state. Variant 0 maps states 21 to 28 to 1 to
     * 8, and states 0 and 50 to 0. Variant 1 maps 21 to 27 to 13 to 19, 28 to 22, and 0 and 50 to
     * 12. For example, variant 1 in state 24 gives 16, and any other state keeps -9.
     */
    int adjustForTypeEight(int code) {
        if (this.script[0] == 8) {
            if (this.variant == 0) {
                if (code != -10 && code == -9) {
                    if (this.state != 0 && this.state != 50) {
                        if (this.state == 21) {
                            code = 1;
                        } else if (this.state == 22) {
                            code = 2;
                        } else if (this.state == 23) {
                            code = 3;
                        } else if (this.state == 24) {
                            code = 4;
                        } else if (this.state == 25) {
                            code = 5;
                        } else if (this.state == 26) {
                            code = 6;
                        } else if (this.state == 27) {
                            code = 7;
                        } else if (this.state == 28) {
                            code = 8;
                        }
                    } else {
                        code = 0;
                    }
                }
            } else if (this.variant == 1 && code != -10 && code == -9) {
                if (this.state != 0 && this.state != 50) {
                    if (this.state == 21) {
                        code = 13;
                    } else if (this.state == 22) {
                        code = 14;
                    } else if (this.state == 23) {
                        code = 15;
                    } else if (this.state == 24) {
                        code = 16;
                    } else if (this.state == 25) {
                        code = 17;
                    } else if (this.state == 26) {
                        code = 18;
                    } else if (this.state == 27) {
                        code = 19;
                    } else if (this.state == 28) {
                        code = 22;
                    }
                } else {
                    code = 12;
                }
            }
        }

        return code;
    }

    /**
     * For type 88, the action comes from indexListK, L, M or N for its element (script[4] 0..3).
     * Index 0 is used when linked to a source and index 1 when free, with script[5] picking some
     * cases. Type 89 kinds 5 and 6 always use action 0.
     */
    int adjustForTypeEighties(int code) {
        if (this.script[0] == 88) {
            if (code == -9) {
                if (this.script[4] == 0) {
                    if (code == -9) {
                        if (this.script[5] != 4) {
                            if (this.linked == null) {
                                code = GameDataTables.indexListK[1];
                            } else {
                                code = GameDataTables.indexListK[0];
                            }
                        } else {
                            code = GameDataTables.indexListK[1];
                        }
                    }
                } else if (this.script[4] == 1) {
                    if (this.script[5] == 1) {
                        code = GameDataTables.indexListL[1];
                    } else if (this.script[5] != 2 && this.script[5] != 3) {
                        if (this.script[5] == 4) {
                            code = GameDataTables.indexListL[1];
                        }
                    } else if (this.linked == null) {
                        code = GameDataTables.indexListL[1];
                    } else {
                        code = GameDataTables.indexListL[0];
                    }
                } else if (this.script[4] == 2) {
                    if (code == -9) {
                        if (this.linked == null) {
                            if (this.script[5] == 1) {
                                code = GameDataTables.indexListM[0];
                            } else {
                                code = GameDataTables.indexListM[1];
                            }
                        } else {
                            code = GameDataTables.indexListM[0];
                        }
                    }
                } else if (this.script[4] == 3) {
                    if (this.script[5] == 1) {
                        code = GameDataTables.indexListN[0];
                    } else if (this.script[5] == 2) {
                        code = GameDataTables.indexListN[1];
                    } else if (this.script[5] == 3) {
                        if (this.linked == null) {
                            code = GameDataTables.indexListN[1];
                        } else {
                            code = GameDataTables.indexListN[0];
                        }
                    } else if (this.script[5] == 4) {
                        // Element 3 with script[5] 4 returns the literal codes 1 when free and 0
                        // when linked, not table entries.
                        if (this.linked == null) {
                            code = 1;
                        } else {
                            code = 0;
                        }
                    }
                }
            }
        } else if (this.script[0] == 89) {
            if (this.script[4] == 6) {
                code = 0;
            } else if (this.script[4] == 5) {
                code = 0;
            }
        }

        return code;
    }

    public void runState() {
        // Cleared first, so this actor can be struck again during this frame's sweeps.
        this.alreadyHit = false;
        this.tickTimer();
        if (Angles.eventPending) {
            // During a pending event every actor's height is forced to 0 before its handler runs.
            this.height = 0;
        }

        // Types not listed here get only the timer tick and the animation step each frame.
        switch(this.script[0]) {
            case 1:
            case 2:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                this.updateMelee();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                this.updateBoss();
                break;
            case 75:
                this.updateSpecial();
                break;
            case 88:
            case 89:
            case 90:
                this.updateProjectile();
                break;
            case 108:
                this.initWander();
                break;
            case 109:
                this.updateFloatPatrol();
                break;
            default:
                break;
        }

        // Animation advances last, after every type handler, as in Actor.runState.
        this.updateAnimation();
    }

    void updateMelee() {
        // roll comes from randomRange(1, 10) and is forced to 0 during a pending event. Every roll
        // > 0 test below therefore also holds decisions back during events.
        int roll = AppLifecycle.randomRange(1, 10);
        if (Angles.eventPending) {
            roll = 0;
            this.setAction(0);
        }

        // Outside attack states 20 to 39 the actor turns toward the player every frame, while
        // attack states keep the facing they started with.
        if (this.state < 20 || this.state >= 40) {
            this.faceTowards(Angles.player, false);
        }

        this.steerTowardPlayer();
        // Types 11, 14, 17, 19 and 21 become alerted within 700 px, and every type within 500 px.
        // Type 12 starts action 4 at the moment it is alerted.
        if ((this.script[0] == 11 && this.isNear(Angles.player, 700) || this.script[0] == 14 && this.isNear(Angles.player, 700) || this.script[0] == 17 && this.isNear(Angles.player, 700)
                || this.script[0] == 19 && this.isNear(Angles.player, 700) || this.script[0] == 21 && this.isNear(Angles.player, 700) || this.isNear(Angles.player, 500)) && !this.alerted) {
            this.alerted = true;
            if (this.script[0] == 12) {
                this.setAction(4);
            }
        }

        switch(this.state) {
            case 0:
                // While the lifetime window from setLevel is still open, the actor makes no
                // decision this frame. For example, after being struck at level 2 it waits until
                // 400 of frame time has passed.
                if (this.tickLifetime()) {
                    return;
                }

                switch(this.script[0]) {
                    case 1:
                        if (this.isNear(Angles.player, 100) && this.isAlignedY(Angles.player, 5)) {
                            this.setAction(20);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(10);
                        }
                        break;
                    case 2:
                        // Type 2 uses action 21 at 15 px. Within 70 px it spends a stored charge
                        // on action 20, or falls back to action 10 when none is left.
                        if (this.isNear(Angles.player, 15) && this.isAlignedY(Angles.player, 5)) {
                            this.setAction(21);
                            break;
                        }
                        if (this.isNear(Angles.player, 70) && this.isAlignedY(Angles.player, 5)) {
                            if (this.chargeCount > 0) {
                                this.setAction(20);
                                --this.chargeCount;
                                break;
                            }
                            this.setAction(10);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(10);
                        }
                        break;
                    case 9:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (this.alerted) {
                                // The low-health summon fires once, below a fifth of stats[0]. For
                                // example, with stats[0] of 500 it fires when health is under 100.
                                if (this.health < this.stats[0] / 5 && !this.spawned) {
                                    this.setAction(21);
                                } else if (!this.isNear(Angles.player, 10) && this.isNear(Angles.player, 50) && this.isAlignedY(Angles.player, 5)) {
                                    this.setAction(20);
                                } else {
                                    this.setAction(2);
                                }
                            } else {
                                this.setAction(1);
                            }
                        }
                        break;
                    case 10:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (this.alerted) {
                                if (this.health < this.stats[0] / 5 && !this.spawned) {
                                    this.setAction(24);
                                } else if (!this.isNear(Angles.player, 10) && this.isNear(Angles.player, 90) && this.isAlignedY(Angles.player, 5)) {
                                    this.setAction(20);
                                } else if (!this.isNear(Angles.player, 90) && this.isNear(Angles.player, 120) && this.isAlignedY(Angles.player, 5)) {
                                    this.setAction(22);
                                } else {
                                    this.setAction(2);
                                }
                            } else {
                                this.setAction(1);
                            }
                        }
                        break;
                    case 11:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5)) {
                                if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5)) {
                                    this.setAction(20);
                                } else {
                                    this.setAction(3);
                                }
                            } else {
                                this.setAction(2);
                            }
                        }
                        break;
                    case 12:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (this.isNear(Angles.player, 10) && Angles.player.height <= 0) {
                                this.setAction(20);
                            } else {
                                this.setAction(1);
                            }
                        }
                        break;
                    case 13:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (this.isNear(Angles.player, 60)) {
                                this.setAction(21);
                            } else if (!this.isNear(Angles.player, 60) && this.isNear(Angles.player, 80)) {
                                this.setAction(20);
                            } else {
                                this.setAction(1);
                            }
                        }
                        break;
                    case 14:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5)) {
                                if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5)) {
                                    this.setAction(20);
                                } else {
                                    this.setAction(1);
                                }
                            } else {
                                this.setAction(2);
                            }
                        }
                        break;
                    case 15:
                        if (this.isNear(Angles.player, 100) && this.isAlignedY(Angles.player, 5)) {
                            this.setAction(20);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(1);
                        }
                        break;
                    case 16:
                        if (this.isNear(Angles.player, 80) && !this.isNear(Angles.player, 10) && this.isAlignedY(Angles.player, 5)) {
                            // Types 16 and 18, when the player is between 10 and 80 px and
                            // aligned, take action 20 on rolls above 3. Otherwise they turn to
                            // face the player and take action 21.
                            if (roll > 3) {
                                this.setAction(20);
                                break;
                            }
                            this.faceHorizontally(Angles.player);
                            this.setAction(21);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(2);
                        }
                        break;
                    case 17:
                        if (this.hasPendingAction) {
                            this.hasPendingAction = false;
                            this.setAction(30);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (!this.isNear(Angles.player, 60) && this.isNear(Angles.player, 120) && this.isAlignedY(Angles.player, 5)) {
                                this.setAction(20);
                            } else {
                                this.setAction(2);
                            }
                        }
                        break;
                    case 18:
                        if (this.isNear(Angles.player, 80) && !this.isNear(Angles.player, 10) && this.isAlignedY(Angles.player, 5)) {
                            if (roll > 3) {
                                this.setAction(20);
                                break;
                            }
                            this.faceHorizontally(Angles.player);
                            this.setAction(21);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(2);
                        }
                        break;
                    case 19:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (!this.isNear(Angles.player, 100) && this.isNear(Angles.player, 150) && this.isAlignedY(Angles.player, 5)) {
                                this.setAction(20);
                            } else {
                                this.setAction(2);
                            }
                        }
                        break;
                    case 20:
                        if (this.isNear(Angles.player, 80) && !this.isNear(Angles.player, 10) && this.isAlignedY(Angles.player, 5)) {
                            this.setAction(20);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(2);
                        }
                        break;
                    case 21:
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5)) {
                                // Type 21 fires only when no child is linked or the linked child
                                // is in state 90, so at most one of its projectiles is live at a
                                // time.
                                if (!this.isNear(Angles.player, 60) && this.isAlignedY(Angles.player, 5) && (this.linked == null || this.linked.state == 90)) {
                                    this.setAction(20);
                                } else {
                                    this.setAction(1);
                                }
                            } else {
                                this.setAction(2);
                            }
                        }
                        break;
                    case 22:
                        if (this.isNear(Angles.player, 80) && !this.isNear(Angles.player, 10) && this.isAlignedY(Angles.player, 5)) {
                            this.setAction(20);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(2);
                        }
                        break;
                    default:
                        if (this.isNear(Angles.player, 50) && roll > 0) {
                            this.setAction(20);
                            break;
                        }
                        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
                            this.setAction(10);
                        }
                        break;
                }
                break;
            case 2:
                this.updateChaseState(roll);
                break;
            case 3:
                // An alerted type 12 in state 3 regains stats[0] >> 7 per frame. With stats[0] of
                // 512 that is 4 per frame. At full health it moves to action 4.
                if (this.alerted && this.script[0] == 12) {
                    this.health += this.stats[0] >> 7;
                    if (this.health >= this.stats[0]) {
                        this.health = this.stats[0];
                        this.setAction(4);
                    }
                }
                break;
            case 10:
                // Horizontal turning toward the player is skipped in two-player co-op and for
                // types 9, 10 and 21.
                if ((!Angles.coopActive || Angles.playerCount != 2) && this.script[0] != 10 && this.script[0] != 9 && this.script[0] != 21) {
                    this.faceHorizontally(Angles.player);
                }

                if (Angles.player.isInCutscene()) {
                    this.setAction(0);
                }

                switch(this.script[0]) {
                    case 2:
                        if (AppLifecycle.abs(Angles.player.y - this.y) > 100) {
                            this.faceVertically(Angles.player);
                        } else if (this.alerted) {
                            if (this.engageTarget) {
                                this.faceHorizontally(Angles.player);
                            } else {
                                this.faceTarget(Angles.player);
                            }
                        } else if (this.engageTarget) {
                            this.facing = 180;
                        } else {
                            this.facing = 0;
                        }

                        if (this.isNear(Angles.player, 10) && roll > 5) {
                            this.setAction(0);
                        }
                        break;
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    case 18:
                    case 20: {
                        int deltaY = Angles.player.y - this.y;
                        // Within 500 fixed-point units vertically, type 12 treats the gap as 99.
                        // That stays under the 100 limit below, so it keeps horizontal facing.
                        if (this.script[0] == 12 && AppLifecycle.abs(deltaY) < 500) {
                            deltaY = 99;
                        }

                        if (AppLifecycle.abs(deltaY) > 100) {
                            this.faceVertically(Angles.player);
                        } else if (this.alerted) {
                            if (this.engageTarget) {
                                this.faceHorizontally(Angles.player);
                            } else {
                                this.faceTarget(Angles.player);
                            }
                        } else if (this.engageTarget) {
                            this.facing = 180;
                        } else {
                            this.facing = 0;
                        }

                        // Flag bit 0 is kept in step with facing, clear at 180 and set at 0.
                        // spawnActor and the drawing mirror both read this bit.
                        if (this.facing == 180) {
                            this.flags &= -2;
                        } else if (this.facing == 0) {
                            this.flags |= 1;
                        }

                        if (this.script[0] == 22 && this.engageTarget && this.isAlignedY(Angles.player, 5) && this.isNear(Angles.player, 50)) {
                            this.setAction(20);
                        }
                        break;
                    }
                    case 11:
                    case 14:
                    case 17:
                    case 19:
                    case 21: {
                        int deltaY = Angles.player.y - this.y;
                        if (this.script[0] == 17 && this.isNear(Angles.player, 80)) {
                            this.faceAwayFrom(Angles.player, false);
                            break;
                        }

                        // More than 5 px of vertical gap turns these types vertically and skips
                        // the horizontal choice.
                        if (AppLifecycle.abs(AppLifecycle.fromFixed(deltaY)) > 5) {
                            this.faceVertically(Angles.player);
                            break;
                        }

                        if (this.alerted) {
                            if (this.engageTarget) {
                                this.faceHorizontally(Angles.player);
                            } else {
                                this.faceTarget(Angles.player);
                            }
                        }
                        break;
                    }
                    default:
                        if (this.isNear(Angles.player, 50) && roll > 5) {
                            this.setAction(0);
                        }
                        break;
                }
                break;
            case 20:
                if (this.script[0] == 9) {
                    // Type 9 lunges at 12 px of speed from step 8 of action 20, and stops on the
                    // last step.
                    if (this.getStep() == 8) {
                        this.moveDistance = AppLifecycle.toFixed(12);
                        this.updateAnimation();
                    }

                    if (this.getStep() == this.getStepLimit() - 1) {
                        this.setMotion(0, 0, 0);
                    }
                }

                // Type 10 releases its three-child burst two steps before the end of action 20.
                if (this.script[0] == 10 && this.getStep() == this.getStepLimit() - 2) {
                    this.spawnBurstLayout();
                }

                // Type 2 spawns a mode 22 child 6 px ahead of itself at step 4, on the side given
                // by flag bit 0.
                if (this.script[0] == 2 && this.getStep() == 4) {
                    int spawnX = AppLifecycle.fromFixed(this.x);
                    int spawnY = AppLifecycle.fromFixed(this.y);
                    if ((this.flags & 1) == 0) {
                        spawnX -= 6;
                    } else {
                        spawnX += 6;
                    }

                    this.spawnActor(spawnX, spawnY, 22);
                }

                if (this.script[0] == 14 && this.getStep() == 4) {
                    this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 21);
                }

                if (this.script[0] == 17 && this.getStep() == 3) {
                    this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 21);
                }

                if (this.script[0] == 19 && this.getStep() == 5) {
                    this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 21);
                }

                if (this.script[0] == 21 && this.getStep() == 3) {
                    // Type 21 keeps its child in linked, and the state 0 check uses that link to
                    // allow only one child at a time.
                    this.linked = this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 21);
                }
                break;
            case 21:
                // On the last step of state 21, type 9 queues one type 9 spawn. Its x is random
                // within 240 px right of the camera origin.
                if (this.script[0] == 9 && this.getStep() == this.getStepLimit() - 1 && !this.spawned) {
                    this.queueSpawn(AppLifecycle.randomRange(AppLifecycle.fromFixed(Angles.originX), AppLifecycle.fromFixed(Angles.originX) + 240), this.script[3]);
                    this.spawned = true;
                }

                if (this.script[0] == 10 && this.getStep() == 5) {
                    this.setMotion(0, 0, 0);
                }

                // Only types 14, 17, 19 and 21 check collision in state 21. When checkCollision
                // reports false they end in state 90. Type 21 also ends when the player, in
                // animation 11, comes within 20 px.
                if (this.script[0] != 14 && this.script[0] != 19 && this.script[0] != 17 && this.script[0] != 21) {
                    break;
                }

                if (!this.checkCollision()) {
                    this.setAction(90);
                }

                if (this.script[0] == 21 && Angles.player.getAnimation() == 11 && this.isNear(Angles.player, 20)) {
                    this.setAction(90);
                }
                break;
            case 22:
                if (this.script[0] == 10 && this.getStep() == 7) {
                    int spawnX = AppLifecycle.fromFixed(this.x);
                    int spawnY = AppLifecycle.fromFixed(this.y);
                    // At step 7 of state 22, type 10 spawns a mode 23 child 60 px ahead along flag
                    // bit 0 and 40 px up.
                    this.spawnActor(spawnX + ((this.flags & 1) == 0 ? -60 : 60), spawnY - 40, 23);
                }
                break;
            case 23:
                // The type 10 in state 23 removes itself with action -2 once it is outside 15 to
                // 225 px from the camera origin.
                if (this.script[0] == 10 && (this.x < Angles.originX + AppLifecycle.toFixed(15) || this.x > Angles.originX + AppLifecycle.toFixed(225))) {
                    this.setAction(-2);
                }
                break;
            case 24:
                if (this.script[0] == 10 && this.getStep() == this.getStepLimit() - 1 && !this.spawned) {
                    // On the last step of state 24 the three offsets are added to the summoner's
                    // pixel position, once per actor.
                    for(int i = 0; i < 3; ++i) {
                        this.queueSpawn(AppLifecycle.fromFixed(this.x) + SPAWN_OFFSETS[i][0], AppLifecycle.fromFixed(this.y) + SPAWN_OFFSETS[i][1]);
                    }

                    this.spawned = true;
                }
                break;
            case 30:
                // Type 17 walks to its linked partner. Within 5 px and aligned it moves to state
                // 31, where on finishing both go to state 90 and the partner spawns a type 18
                // linked back to this actor.
                if (this.script[0] == 17) {
                    this.faceHorizontally(this.linked);
                    if (this.isNear(this.linked, 5) && this.isAlignedY(this.linked, 5)) {
                        this.setAction(31);
                    }
                }
                break;
            case 31:
                if (this.script[0] == 17 && this.isFinished()) {
                    this.setAction(90);
                    this.linked.setAction(90);
                    ((Npc)this.linked).spawnActorAt(18, AppLifecycle.fromFixed(this.linked.x), AppLifecycle.fromFixed(this.linked.y), 0).linked = this;
                }
                break;
            case 50:
                // A type 1 with time left on its pause timer hands that time to timer override 54.
                if (this.pauseTimer > 0 && this.script[0] == 1) {
                    this.setTimerOverride(54, this.pauseTimer);
                }

                // A type 17 entering state 50 from the pairing states 30 or 31 drops the link on
                // both sides, so neither actor points at the other afterwards.
                if (this.script[0] == 17 && (this.prevState == 30 || this.prevState == 31) && this.linked != null) {
                    if (this.linked.linked != null) {
                        this.linked.linked = null;
                    }

                    this.linked = null;
                }
                break;
            case 59:
                this.setMotion(0, 0, 0);
                if (this.script[0] == 17) {
                    // Pairing takes the first free, living type 16 in the area. The two actors
                    // link to each other, and hasPendingAction starts the approach from state 0.
                    Actor partner = this.findUnattachedPartner();
                    if (partner != null) {
                        partner.linked = this;
                        this.linked = partner;
                        this.hasPendingAction = true;
                    }
                }
                break;
            case 60:
                // While dying, one circle burst is placed per frame in groups 2 to 6. Once
                // effectIndex passes 4 it holds at 5, so no further bursts are added.
                if (this.effectIndex > 4) {
                    this.effectIndex = 5;
                } else {
                    int halfHeight = AppLifecycle.toFixed(this.sprite.getRectHeight(this.getSpriteFrame()) >> 1);
                    this.effects.setElementPosition(2 + this.effectIndex, this.x, this.y - this.height - halfHeight, 0, false);
                    this.effects.arrangeCircle(2 + this.effectIndex, 10, 60, 20, 50, Angles.sprites[15], 0, 2);
                    ++this.effectIndex;
                }

                if (this.script[0] == 17 && this.linked != null) {
                    if (this.linked.linked != null) {
                        this.linked.linked = null;
                    }

                    this.linked = null;
                }
                break;
            case 90:
                if (this.prevState == 60) {
                    this.effectIndex = 0;
                    if (Angles.player != null) {
                        // getDropCounts returns null for a type with no typeElements row, so only
                        // types with a row can reach this path safely.
                        int[] drops = this.getDropCounts();
                        this.spawnDrop(101, 30, 30, drops[0]);
                        this.spawnDrop(102, 30, 30, drops[1]);
                        this.spawnDrop(103, 30, 30, drops[2]);
                        this.spawnDrop(104, 30, 30, drops[3]);
                        // statBonuses[19][1] is a percent chance of one extra drop of type 105 or 106,
                        // with even odds between them.
                        if (AppLifecycle.randomRange(0, 100) < Angles.player.statBonuses[19][1]) {
                            if (Angles.randomSign() < 0) {
                                this.spawnDrop(105, 30, 30, 1);
                            } else {
                                this.spawnDrop(106, 30, 30, 1);
                            }
                        }

                        // The player gains stats[9] experience here, in the same pass that spawns
                        // the drops.
                        Angles.player.gainExperience(this.stats[9]);
                    }
                }
                break;
            default:
                break;
        }

        // The melee sweep runs every frame in every state whenever this actor has an attack box,
        // after the state logic above.
        if (this.hasAttackBox) {
            this.attackNearby(0);
        }

    }

    /**
     * Runs only when the player is not in a cutscene, the pause timer is done and no event is
     * pending. Alerted actors pick by distance bands per type. Unalerted types other than 11 and
     * 12 pick engageTarget at random and go to action 10.
     */
    void updateChaseState(int roll) {
        if (!Angles.player.isInCutscene() && this.pauseTimer <= 0 && roll > 0) {
            if (this.alerted) {
                if (this.script[0] == 14) {
                    if (!this.isAlignedY(Angles.player, 5)) {
                        this.setAction(10);
                    } else if (this.isNear(Angles.player, 180) && this.isAlignedY(Angles.player, 5)) {
                        // Type 14, when aligned within 180 px, turns away and takes action 40
                        // inside 80 px on rolls of 5 or more. Otherwise it takes action 20.
                        if (this.isNear(Angles.player, 80) && roll >= 5) {
                            this.faceAwayFrom(Angles.player, false);
                            this.setAction(40);
                        } else {
                            this.setAction(20);
                        }
                    }
                } else if (this.script[0] != 19 && this.script[0] != 21) {
                    if (this.script[0] == 17) {
                        // Type 17 stays in chase only when it is aligned and between 60 and 90 px
                        // from the player. Otherwise it goes back to action 10.
                        if (!this.isAlignedY(Angles.player, 5) || this.isNear(Angles.player, 60) || !this.isNear(Angles.player, 90)) {
                            this.setAction(10);
                        }
                    } else if (this.script[0] == 11) {
                        // Type 11 returns to idle when it is aligned and between 70 and 700 px.
                        // Otherwise engageTarget is true beyond 700 px and false inside 60 px, and
                        // action 10 follows.
                        if (!this.isNear(Angles.player, 70) && this.isAlignedY(Angles.player, 5) && this.isNear(Angles.player, 700)) {
                            this.setAction(0);
                        } else {
                            if (!this.isNear(Angles.player, 700)) {
                                this.engageTarget = true;
                            } else if (this.isNear(Angles.player, 60)) {
                                this.engageTarget = false;
                            }

                            this.setAction(10);
                        }
                    } else if (this.script[0] != 13 && this.script[0] != 18 && this.script[0] != 20 && this.script[0] != 16 && this.script[0] != 15 && this.script[0] != 1 && this.script[0] != 22) {
                        if (this.script[0] == 12) {
                            if (this.isNear(Angles.player, 10)) {
                                this.setAction(0);
                            } else {
                                if (!this.isNear(Angles.player, 20)) {
                                    this.engageTarget = true;
                                } else if (this.isNear(Angles.player, 20)) {
                                    this.engageTarget = false;
                                }

                                this.setAction(10);
                            }
                        } else if (this.isNear(Angles.player, 120) && this.isAlignedY(Angles.player, 10) && !this.isNear(Angles.player, 40) && this.script[0] != 9) {
                            this.setAction(0);
                        } else if (this.isNear(Angles.player, 50) && this.isAlignedY(Angles.player, 10) && !this.isNear(Angles.player, 20) && this.script[0] == 9) {
                            this.setAction(0);
                        } else {
                            if (!this.isNear(Angles.player, 40)) {
                                this.engageTarget = true;
                            } else if (this.isNear(Angles.player, 40)) {
                                this.engageTarget = false;
                            }

                            this.setAction(10);
                        }
                    } else if (!this.isNear(Angles.player, 40) && this.isAlignedY(Angles.player, 5) && this.isNear(Angles.player, 80)) {
                        this.setAction(0);
                    } else {
                        if (!this.isNear(Angles.player, 40)) {
                            this.engageTarget = true;
                        } else if (this.isNear(Angles.player, 40)) {
                            this.engageTarget = false;
                        }

                        this.setAction(10);
                    }
                } else if (this.isAlignedY(Angles.player, 5) && !this.isNear(Angles.player, 80) && this.isNear(Angles.player, 200)) {
                    if (this.isNear(Angles.player, 160) && this.isAlignedY(Angles.player, 5)) {
                        this.setAction(20);
                    }
                } else {
                    if (!this.isNear(Angles.player, 40)) {
                        this.engageTarget = true;
                    } else if (this.isNear(Angles.player, 40)) {
                        this.engageTarget = false;
                    }

                    this.setAction(10);
                }
            } else if (this.script[0] != 11 && this.script[0] != 12) {
                if (roll > 7) {
                    this.engageTarget = false;
                } else {
                    this.engageTarget = true;
                }

                this.setAction(10);
            }
        }

    }

    /**
     * Creates a type 9 actor at the given pixel position in mode 1, with its facing copied through
     * spawnActorAt.
     */
    void queueSpawn(int spawnX, int spawnY) {
        this.spawnActorAt(9, spawnX, spawnY, 1);
    }

    /**
     * Spawns three mode 21 children: one 20 px above, one 20 px below, and one 25 px ahead on the
     * side given by flag bit 0.
     */
    void spawnBurstLayout() {
        for(int i = 0; i < 3; ++i) {
            int offsetX = 0;
            int offsetY = 0;
            int spawnX;
            int spawnY;
            if (i == 2) {
                if ((this.flags & 1) == 0) {
                    offsetX = -25;
                } else {
                    offsetX = 25;
                }

                spawnX = AppLifecycle.fromFixed(this.x) + offsetX;
                spawnY = AppLifecycle.fromFixed(this.y);
            } else {
                spawnX = AppLifecycle.fromFixed(this.x);
                if (i == 1) {
                    offsetY = 20;
                } else {
                    offsetY = -20;
                }

                spawnY = AppLifecycle.fromFixed(this.y) + offsetY;
            }

            this.spawnActor(spawnX, spawnY, 21);
        }

    }

    /**
     * The child gets a copy of the whole script with the pixel position in slots 2 and 3, cut to
     * short. It then faces the same way as this actor: flag bit 0 clear gives facing 180 and a
     * clear bit, set gives 0 and a set bit.
     */
    Actor spawnActor(int spawnX, int spawnY, int mode) {
        short[] spawnScript = new short[this.script.length];

        for(int i = 0; i < this.script.length; ++i) {
            spawnScript[i] = this.script[i];
        }

        spawnScript[2] = (short)spawnX;
        spawnScript[3] = (short)spawnY;
        Actor spawnedActor = Angles.createHit(spawnScript, mode);
        if ((this.flags & 1) == 0) {
            spawnedActor.setFacing(180);
            spawnedActor.flags &= -2;
        } else {
            spawnedActor.setFacing(0);
            spawnedActor.flags |= 1;
        }

        return spawnedActor;
    }

    /**
     * Same as spawnActor, but script[0] is replaced, so the child runs as the given type.
     */
    Actor spawnActorAt(int type, int spawnX, int spawnY, int mode) {
        short[] spawnScript = new short[this.script.length];

        for(int i = 0; i < this.script.length; ++i) {
            spawnScript[i] = this.script[i];
        }

        spawnScript[2] = (short)spawnX;
        spawnScript[3] = (short)spawnY;
        spawnScript[0] = (short)type;
        Actor spawnedActor = Angles.createHit(spawnScript, mode);
        if ((this.flags & 1) == 0) {
            spawnedActor.setFacing(180);
            spawnedActor.flags &= -2;
        } else {
            spawnedActor.setFacing(0);
            spawnedActor.flags |= 1;
        }

        return spawnedActor;
    }

    /**
     * amount is split into fives. For example, 13 makes 2 sprites in mode 0 and 3 in mode 1. Types
     * 105 and 106 always make a single mode 0 sprite whatever the amount. Each sprite lands at a
     * random offset up to the spread, either sign, from this actor.
     */
    void spawnDrop(int type, int spreadX, int spreadY, int amount) {
        if (type != 105 && type != 106) {
            int bigCount = amount / 5;
            int smallCount = amount % 5;

            for(int i = 0; i < bigCount; ++i) {
                short[] dropScript = new short[4];
                short offsetX = (short)(AppLifecycle.randomRange(0, spreadX) * Angles.randomSign());
                short offsetY = (short)(AppLifecycle.randomRange(0, spreadY) * Angles.randomSign());
                dropScript[2] = (short)(AppLifecycle.fromFixed(this.x) + offsetX);
                dropScript[3] = (short)(AppLifecycle.fromFixed(this.y) + offsetY);
                dropScript[0] = (short)type;
                Angles.createSprite(dropScript, 0);
            }

            for(int i = 0; i < smallCount; ++i) {
                short[] dropScript = new short[4];
                short offsetX = (short)(AppLifecycle.randomRange(0, spreadX) * Angles.randomSign());
                short offsetY = (short)(AppLifecycle.randomRange(0, spreadY) * Angles.randomSign());
                dropScript[2] = (short)(AppLifecycle.fromFixed(this.x) + offsetX);
                dropScript[3] = (short)(AppLifecycle.fromFixed(this.y) + offsetY);
                dropScript[0] = (short)type;
                Angles.createSprite(dropScript, 1);
            }
        } else {
            short[] dropScript = new short[4];
            short offsetX = (short)(AppLifecycle.randomRange(0, spreadX) * Angles.randomSign());
            short offsetY = (short)(AppLifecycle.randomRange(0, spreadY) * Angles.randomSign());
            dropScript[2] = (short)(AppLifecycle.fromFixed(this.x) + offsetX);
            dropScript[3] = (short)(AppLifecycle.fromFixed(this.y) + offsetY);
            dropScript[0] = (short)type;
            Angles.createSprite(dropScript, 0);
        }

    }

    void updateBoss() {
        // roll is drawn from randomRange(0, 100). The idle test roll >= 30 and the skill tables'
        // cut points compare against this range.
        int roll = AppLifecycle.randomRange(0, 100);
        if (this.state < 20 || this.state >= 40) {
            this.faceTowards(Angles.player, false);
        }

        if (this.state == 90) {
            // Boss drops spread 60 px, wider than the 30 px of regular actors. They follow state
            // 60 or 61, and the bonus drop keeps the 30 px spread.
            if ((this.prevState == 60 || this.prevState == 61) && Angles.player != null) {
                int[] drops = this.getDropCounts();
                this.spawnDrop(101, 60, 60, drops[0]);
                this.spawnDrop(102, 60, 60, drops[1]);
                this.spawnDrop(103, 60, 60, drops[2]);
                this.spawnDrop(104, 60, 60, drops[3]);
                if (AppLifecycle.randomRange(0, 100) < Angles.player.statBonuses[19][1]) {
                    if (Angles.randomSign() < 0) {
                        this.spawnDrop(105, 30, 30, 1);
                    } else {
                        this.spawnDrop(106, 30, 30, 1);
                    }
                }

                Angles.player.gainExperience(this.stats[9]);
            }
        } else if (this.state >= 60) {
            this.updateEffect();
        } else if (this.state >= 30) {
            this.updateFlag();
        } else if (this.state >= 50) {
            this.updateEmpty(roll);
        } else if (this.state >= 20) {
            this.chooseSkill(roll);
        } else if (this.state >= 10) {
            this.updateApproach(roll);
        } else if (this.state >= 0) {
            this.updateIdle(roll);
        }

        this.updateShield();
        // A type 8 in state 21 whose sweep connects with nobody moves on to state 22.
        if (this.hasAttackBox && this.attackNearby(0) == 0 && this.script[0] == 8 && this.state == 21) {
            this.setAction(22);
        }

        this.updateMarker();
    }

    void updateIdle(int roll) {
        if (Angles.eventPending) {
            return;
        }

        if (this.state == 0) {
            switch(this.script[0]) {
                case 4:
                case 5:
                case 6:
                case 7:
                    // Types 4 to 7 pick action 20 on rolls of 30 or more, else action 10. A
                    // pending combo then overrides either choice with action 23 and clears only
                    // comboTrigger.
                    if (roll >= 30) {
                        this.setAction(20);
                    } else {
                        this.setAction(10);
                    }

                    if (comboReady && comboTrigger) {
                        this.setAction(23);
                        comboTrigger = false;
                    }
                    break;
                case 8:
                    // During the ending, type 8 calls setShake(false, rowCount) before choosing,
                    // then starts action 20 on rolls of 30 or more.
                    if (Angles.inEnding) {
                        Angles.setShake(false, Angles.rowCount);
                    }

                    if (roll >= 30) {
                        this.setAction(20);
                    }
                    break;
                default:
                    break;
            }
        } else if (this.state == 2) {
            switch(this.script[0]) {
                case 7: {
                    int moveX = Actor.scaleByTime(this.stepX);
                    int moveY = Actor.scaleByTime(this.stepY);
                    this.x += moveX;
                    this.y += moveY;
                    // Type 7 bounces in a 128 px band whose bottom is 30 px below the area's
                    // bottom bound. For example, a bottom of 200 gives 102 to 230 px. Each clamp
                    // counts a bounce, and the fourth removes the actor.
                    if (this.y >= AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] + 30)) {
                        this.stepY *= -1;
                        this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] + 30);
                        ++this.bounceCount;
                    } else if (this.y <= AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128 + 30)) {
                        this.stepY *= -1;
                        this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128 + 30);
                        ++this.bounceCount;
                    }

                    if (this.bounceCount >= 4) {
                        this.setAction(-2);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    void updateApproach(int roll) {
        if (Angles.eventPending) {
            return;
        }

        // Outside 50 px the boss only turns horizontally toward the player, and leaving the
        // approach state is left to the action itself.
        if (!this.isNear(Angles.player, 50)) {
            this.faceHorizontally(Angles.player);
        }
    }

    void chooseSkill(int roll) {
        // The pixel distance sets the band: 300 and over is far (0), 100 to 299 is mid (1), and
        // under 100 is near (2). The tables are indexed [band][variant][choice]. For example, at
        // 150 px with roll 50, a type 4 takes choiceTableGroups[1][variant][1].
        int distance = AppLifecycle.fromFixed(Actor.approxDistance(this.x - Angles.player.x, this.y - Angles.player.y));
        int chosenRange = -1;
        int range;
        if (distance >= 300) {
            range = 0;
        } else if (distance >= 100) {
            range = 1;
        } else {
            range = 2;
        }

        short skill = 0;
        if (this.state == 20) {
            switch(this.script[0]) {
                case 4:
                    switch(range) {
                        case 0:
                            skill = GameDataTables.choiceTableGroups[0][this.variant][0];
                            break;
                        case 1:
                            if (roll >= 86) {
                                skill = GameDataTables.choiceTableGroups[1][this.variant][0];
                            } else if (roll >= 43) {
                                skill = GameDataTables.choiceTableGroups[1][this.variant][1];
                            } else {
                                skill = GameDataTables.choiceTableGroups[1][this.variant][2];
                            }
                            break;
                        case 2:
                            if (roll >= 70) {
                                skill = GameDataTables.choiceTableGroups[2][this.variant][0];
                            } else {
                                skill = GameDataTables.choiceTableGroups[2][this.variant][1];
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAction(skill);
                    break;
                case 5:
                    switch(range) {
                        case 0:
                            skill = GameDataTables.choiceTableGroupsB[0][this.variant][0];
                            break;
                        case 1:
                            if (roll >= 86) {
                                skill = GameDataTables.choiceTableGroupsB[1][this.variant][0];
                            } else if (roll >= 43) {
                                skill = GameDataTables.choiceTableGroupsB[1][this.variant][1];
                            } else {
                                skill = GameDataTables.choiceTableGroupsB[1][this.variant][2];
                            }
                            break;
                        case 2:
                            if (roll >= 70) {
                                skill = GameDataTables.choiceTableGroupsB[2][this.variant][0];
                            } else {
                                skill = GameDataTables.choiceTableGroupsB[2][this.variant][1];
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAction(skill);
                    break;
                case 6:
                    switch(range) {
                        case 0:
                            // Types 6 and 7 always take action 10 at long range instead of reading
                            // a table.
                            skill = 10;
                            break;
                        case 1:
                            if (roll >= 90) {
                                skill = GameDataTables.choiceTableGroupsC[1][this.variant][0];
                            } else if (roll >= 80) {
                                skill = GameDataTables.choiceTableGroupsC[1][this.variant][1];
                            } else if (roll >= 40) {
                                skill = GameDataTables.choiceTableGroupsC[1][this.variant][2];
                            } else {
                                skill = GameDataTables.choiceTableGroupsC[1][this.variant][3];
                            }
                            break;
                        case 2:
                            if (roll >= 70) {
                                skill = GameDataTables.choiceTableGroupsC[2][this.variant][0];
                            } else {
                                skill = GameDataTables.choiceTableGroupsC[2][this.variant][1];
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAction(skill);
                    break;
                case 7:
                    switch(range) {
                        case 0:
                            skill = 10;
                            break;
                        case 1:
                            if (roll >= 50) {
                                // Type 7 reads row 0 of its table whatever its variant, choosing
                                // on a 50 split.
                                skill = GameDataTables.choiceTableGroupsD[1][0][0];
                            } else {
                                skill = GameDataTables.choiceTableGroupsD[1][0][1];
                            }
                            break;
                        case 2:
                            if (roll >= 50) {
                                skill = GameDataTables.choiceTableGroupsD[2][0][0];
                            } else {
                                skill = GameDataTables.choiceTableGroupsD[2][0][1];
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAction(skill);
                    break;
                case 8:
                    switch(range) {
                        case 0:
                            // Type 8 supports variants 0 and 1 only. Any other variant leaves
                            // skill 0, so setAction(0) follows.
                            if (this.variant == 0) {
                                skill = GameDataTables.optionTableGroups[0][this.variant][0];
                            } else if (this.variant == 1) {
                                if (roll >= 50) {
                                    skill = GameDataTables.optionTableGroups[0][this.variant][0];
                                } else {
                                    skill = GameDataTables.optionTableGroups[0][this.variant][1];
                                }
                            }
                            break;
                        case 1:
                            if (this.variant == 0) {
                                if (roll >= 70) {
                                    skill = GameDataTables.optionTableGroups[1][this.variant][0];
                                } else {
                                    skill = GameDataTables.optionTableGroups[1][this.variant][1];
                                }
                            } else if (this.variant == 1) {
                                if (roll >= 86) {
                                    skill = GameDataTables.optionTableGroups[1][this.variant][0];
                                } else if (roll >= 43) {
                                    skill = GameDataTables.optionTableGroups[1][this.variant][1];
                                } else {
                                    skill = GameDataTables.optionTableGroups[1][this.variant][2];
                                }
                            }
                            break;
                        case 2:
                            if (this.variant == 0) {
                                if (roll >= 70) {
                                    skill = GameDataTables.optionTableGroups[2][this.variant][0];
                                } else {
                                    skill = GameDataTables.optionTableGroups[2][this.variant][1];
                                }
                            } else if (this.variant == 1) {
                                if (roll >= 86) {
                                    skill = GameDataTables.optionTableGroups[2][this.variant][0];
                                } else if (roll >= 43) {
                                    skill = GameDataTables.optionTableGroups[2][this.variant][1];
                                } else {
                                    skill = GameDataTables.optionTableGroups[2][this.variant][2];
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    this.setAction(skill);
                    break;
                default:
                    break;
            }
        } else {
            switch(this.script[0]) {
                case 4:
                    // At step 5 of state 21, type 4 spawns effect 6 14 px ahead. side is 1 when
                    // flag bit 0 is set.
                    if (this.state == 21 && this.getStep() == 5) {
                        int posX = this.x;
                        int posY = this.y;
                        int side = 0;
                        int spawnX;
                        if ((this.flags & 1) == 0) {
                            spawnX = posX - AppLifecycle.toFixed(14);
                        } else {
                            spawnX = posX + AppLifecycle.toFixed(14);
                            side = 1;
                        }

                        Angles.spawnEffect((byte)6, side, spawnX, posY);
                    }
                    break;
                case 6:
                    // Spawn positions are computed here but not used.
                    if (this.state == 21) {
                        if (this.getStep() == 5) {
                            for(int i = 0; i < 3; ++i) {
                                int posX = this.x;
                                int posY = this.y;
                                int angle = 180;
                                if ((this.flags & 1) == 0) {
                                    int spawnX = posX - AppLifecycle.toFixed(14);
                                } else {
                                    int spawnX = posX + AppLifecycle.toFixed(14);
                                    int side = 0;
                                }
                            }
                        }
                        break;
                    }

                    if (this.state == 22) {
                        if (this.getSpriteFrame() == 21) {
                            for(int i = 0; i < 3; ++i) {
                                int posX = this.x;
                                int posY = this.y;
                                int angle = 180;
                                if ((this.flags & 1) == 0) {
                                    int spawnX = posX - AppLifecycle.toFixed(14);
                                } else {
                                    int spawnX = posX + AppLifecycle.toFixed(14);
                                    int side = 0;
                                }

                                if (i == 0) {
                                    int spawnY = posY - AppLifecycle.toFixed(10);
                                } else {
                                    int spawnY = posY + AppLifecycle.toFixed(10);
                                }
                            }
                        }
                        break;
                    }

                    if (this.state == 27 && !this.checkCollision()) {
                    }
                    break;
                case 7:
                    if (this.state == 21) {
                        // From step 6 of state 21, type 7 spawns two mode 3 children on every
                        // frame. The first lands 20 to 150 px ahead with up to 30 px of vertical
                        // jitter, and the second 30 to 50 px further right.
                        if (this.getStep() >= 6) {
                            int offset = AppLifecycle.randomRange(20, 150);
                            int spawnX = AppLifecycle.fromFixed(this.x) + ((this.flags & 1) == 0 ? -offset : offset);
                            int spawnY = AppLifecycle.fromFixed(this.y) + AppLifecycle.randomRange(-30, 30);
                            this.spawnActor(spawnX, spawnY, 3);
                            this.spawnActor(spawnX + AppLifecycle.randomRange(30, 50), spawnY, 3);
                        }
                        break;
                    }

                    if (this.state == 22) {
                        // At step 9 of state 22, type 7 spawns two mode 2 children at one point.
                        // They are sent apart at twice the unit speed, at 225 and 135 degrees when
                        // flag bit 0 is clear, or 315 and 45 when set.
                        if (this.getStep() == 9) {
                            int spawnX = AppLifecycle.fromFixed(this.x) + ((this.flags & 1) == 0 ? -20 : 20);
                            int spawnY = AppLifecycle.fromFixed(this.y);
                            Actor first = (Npc)this.spawnActor(spawnX, spawnY, 2);
                            Actor second = (Npc)this.spawnActor(spawnX, spawnY, 2);
                            if ((this.flags & 1) == 0) {
                                first.stepX = 2 * Angles.cos(225);
                                first.stepY = 2 * Angles.sin(225);
                                second.stepX = 2 * Angles.cos(135);
                                second.stepY = 2 * Angles.sin(135);
                                break;
                            }

                            first.stepX = 2 * Angles.cos(315);
                            first.stepY = 2 * Angles.sin(315);
                            second.stepX = 2 * Angles.cos(45);
                            second.stepY = 2 * Angles.sin(45);
                        }
                        break;
                    }

                    if (this.state == 23) {
                        // At a count of 6 the counter resets to 0. The next combo hit on the
                        // player then counts as 1.
                        if (comboCount == 6) {
                            comboCount = 0;
                        }

                        int step = this.getStep();
                        // While comboReady is set, steps 8 and 23 of state 23 drop a mode 24
                        // strike at the player's current pixel position.
                        if (step == 23 && comboReady || step == 8 && comboReady) {
                            Npc strike = (Npc)this.spawnActor(AppLifecycle.fromFixed(Angles.player.x), AppLifecycle.fromFixed(Angles.player.y), 24);
                        }
                        break;
                    }

                    // States 24 and 25 each spawn the next mode on their last step. State 26
                    // spawns all three and clears comboReady, which ends the chain.
                    if (this.state == 24 && comboReady) {
                        if (this.getStep() == this.getStepLimit() - 1) {
                            this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 25);
                        }
                        break;
                    }

                    if (this.state == 25 && comboReady) {
                        if (this.getStep() == this.getStepLimit() - 1) {
                            this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 26);
                        }
                        break;
                    }

                    if (this.state == 26 && comboReady) {
                        if (this.getStep() == this.getStepLimit() - 1) {
                            this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 24);
                            this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 25);
                            this.spawnActor(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y), 26);
                            comboReady = false;
                        }
                        break;
                    }

                    if (this.state == 27) {
                    }
                    break;
                case 8:
                    if (this.state == 24) {
                        // Waits for the progress started by the grab to reach 10000, then stops it
                        // and moves to action 25.
                        if (Angles.player.progress == 10000) {
                            Angles.player.stopProgress();
                            this.setAction(25);
                        }
                        break;
                    }

                    if (this.state == 26) {
                        // At step 11 of state 26, the player's progress is stopped, the player
                        // faces 180, and it is thrown with action 50.
                        if (this.getStep() == 11) {
                            Angles.player.stopProgress();
                            Angles.player.setFacing(180);
                            Angles.player.setMotion(AppLifecycle.toFixed(-2), AppLifecycle.toFixed(30), AppLifecycle.toFixed(10));
                            Angles.player.setAction(50);
                            break;
                        }

                        if (this.isFinished()) {
                            this.setAction(0);
                        }
                        break;
                    }

                    if (this.state == 28) {
                        int step = this.getStep();
                        // Shakes the screen at strength 1 for every step from 9 to 25 of state 28.
                        if (step <= 25 && step >= 9) {
                            Angles.setShake((byte)1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    void updateEmpty(int roll) {
    }

    /**
     * For type 8, state 30 on finishing moves to 31, starts a shake and places effect 5 on the
     * actor. In state 31 it repeats effect 5 every fourth frame.
     */
    void updateFlag() {
        switch(this.script[0]) {
            case 8:
                if (this.state == 30) {
                    if (this.isFinished()) {
                        this.setAction(31);
                        Angles.setShake(true, Angles.rowCount);
                        Angles.spawnEffect((byte)5, 0, this.x, this.y);
                    }
                } else if (this.state == 31 && AppLifecycle.frameCounter % 4 == 0) {
                    Angles.spawnEffect((byte)5, 0, this.x, this.y);
                }
                break;
            default:
                break;
        }
    }

    void updateEffect() {
        switch(this.script[0]) {
            case 8: {
                // Each frame while dying, type 8 places a random one of sprites 1 to 7 up to 130
                // px left and 20 to 160 px above itself, rotating through groups 7 to 11.
                int offsetX = -AppLifecycle.toFixed(AppLifecycle.randomRange(0, 130));
                int offsetY = -AppLifecycle.toFixed(AppLifecycle.randomRange(20, 160));
                this.effects.setElementPosition(7 + this.effectIndex, this.x + offsetX, this.y + offsetY, 0, false);
                this.effects.resetElements(7 + this.effectIndex, Angles.sprites[1 + Angles.randomInt(7)], 1, 1);
                ++this.effectIndex;
                if (this.effectIndex > 4) {
                    this.effectIndex = 0;
                }

                if (Angles.inEnding) {
                    Angles.setShake(false, Angles.rowCount);
                }
                break;
            }
            default:
                break;
        }

        // Every dying boss frame follows the camera, except in category 12, and calls unlockItem
        // for the current category and bonusCount.
        if (Angles.categoryIndex != 12) {
            Angles.updateCamera();
        }

        Angles.unlockItem(Angles.categoryIndex, Angles.bonusCount);
    }

    void updateShield() {
        if (!Angles.eventPending) {
            switch(this.script[0]) {
                case 8:
                    // At half of stats[0] or less, type 8 dispatches script 5 while its map slot
                    // counts above zero, and resets the player to the ground in action 0.
                    if (this.health <= this.stats[0] >> 1) {
                        short[] template = Angles.findScript((short)5);
                        byte slot = Angles.findSlot((short)5);
                        if (Angles.mapData[slot] > 0) {
                            Angles.dispatchCommand(template);
                            Angles.player.height = 0;
                            Angles.player.setAction(0);
                        }
                    }

                    // Returns early when any of mapData 7, 12, 13 or 15 equals 1. Otherwise
                    // variant 1 is set, which switches chooseSkill and adjustForTypeEight to their
                    // second sets.
                    if (Angles.categoryIndex != 7 && Angles.categoryIndex == 7 || Angles.mapData[7] == 1 || Angles.mapData[12] == 1 || Angles.mapData[13] == 1 || Angles.mapData[15] == 1) {
                        return;
                    }

                    this.variant = 1;
                    break;
                default:
                    break;
            }
        }
    }

    void updateExtra() {
    }

    public void drawEffects() {
        // effects exists only after onReset, so drawing and updating do nothing before it.
        if (this.effects != null) {
            this.effects.updateAndDraw();
            this.effects.drawOverlay();
        }

    }

    public void updateEffects() {
        if (this.effects != null) {
            this.effects.updateElements();
            this.effects.updateOverlayElements();
        }

    }

    /**
     * Builds the 13 effect groups with sizes from LAYER_TYPES. A type 5 also starts its marker in
     * group 12 with frame 16 and records 16 in lastAnim, so updateMarker does not restyle it on
     * the first still frame.
     */
    public void onReset() {
        this.effects = new PixelEffect();
        this.effects.allocateGroups(13);

        for(int i = 0; i < 13; ++i) {
            this.effects.setGroupSize(i, LAYER_TYPES[i]);
        }

        if (this.script[0] == 5) {
            this.effects.setElementPosition(12, this.x, this.y - this.height, 0, true);
            this.effects.resetElements(12, this.sprite, 16, -1);
            this.lastAnim = 16;
        }

    }

    public void spawnEffect(int amount, int critical) {
        int jitter = AppLifecycle.randomRange(0, AppLifecycle.toFixed(0)) * Angles.randomSign();
        // The digits start at the top of the current sprite frame above the actor's height, moved
        // by the per-type heightOffsets entry.
        int effectY = this.y - AppLifecycle.toFixed(this.sprite.getRectHeight(this.getSpriteFrame())) - this.height + AppLifecycle.toFixed(ItemConfig.heightOffsets[this.script[0]]);
        // The slot is used and then advanced. For example, slot 11 is used and becomes 12, which
        // resets it to 7.
        this.effects.arrangeDigits(this.effectSlot++, this.x + jitter, effectY + jitter, amount, Angles.sprites[14], critical);
        if (this.effectSlot >= 12) {
            this.effectSlot = 7;
        }

        if (critical == 1) {
            Angles.startFlash();
        }

    }

    /**
     * For a moving type 5, the marker uses animation 14 at facings 180, 225 and 135, and animation
     * 15 at 0, 315 and 45. A still type 5 uses 16. Each is restyled only on change, and the group
     * follows the actor. In states 60 and 90 the group shrinks to size 1 until it finishes.
     */
    void updateMarker() {
        if (this.script[0] == 5) {
            if (this.moveDistance != 0) {
                if (this.lastAnim != 14 && (this.facing == 180 || this.facing == 225 || this.facing == 135)) {
                    this.effects.restyleGroup(12, this.sprite, 14, -1);
                    this.lastAnim = 14;
                } else if (this.lastAnim != 15 && (this.facing == 0 || this.facing == 315 || this.facing == 45)) {
                    this.effects.restyleGroup(12, this.sprite, 15, -1);
                    this.lastAnim = 15;
                }

                this.effects.moveGroup(12, this.x, this.y - this.height);
            } else if (this.state != 60 && this.state != 90) {
                if (this.lastAnim != 16) {
                    this.effects.restyleGroup(12, this.sprite, 16, -1);
                    this.lastAnim = 16;
                }

                this.effects.moveGroup(12, this.x, this.y - this.height);
            } else if (!this.effects.isGroupFinished(12)) {
                this.effects.resizeGroup(12, 1);
            }
        }

    }

    void updateProjectile() {
        this.updateBoxes();
        // Flag value 4 marks the projectile as outside the vertical band, which turns off the
        // sweep at the end. Only state 80 inside the band clears it.
        if (!this.isInBounds()) {
            this.flags |= 4;
        } else if (this.state == 80) {
            this.flags &= -5;
        }

        int offsetX;
        int offsetY;
        if (this.script[4] == 0) {
            // Element 0 waits in place until its caster (linked) passes step 5, or step 3 with
            // script[5] 4, then launches into state 80.
            if (this.linked != null && this.state != 80 && this.state != -2) {
                if (this.script[5] == 4) {
                    if (this.linked.getStep() > 3) {
                        this.setAction(80);
                    }
                } else if (this.linked.getStep() > 5) {
                    this.setAction(80);
                }
            }

            if (this.state == 80 && this.script[5] != 4) {
                if (this.moveMode == 1) {
                    // The orbit is centred on the spawn point in script slots 2 and 3. The radius
                    // is 55 times Angles.cos and Angles.sin, halved vertically, so the path is an
                    // ellipse twice as wide as it is tall. Mode 2 uses radius 100 and turns the
                    // other way.
                    offsetX = Angles.cos(this.direction) * 55;
                    offsetY = Angles.sin(this.direction) * 55 >> 1;
                    this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                    this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                    this.direction -= Actor.scaleByTime(3);
                } else if (this.moveMode == 2) {
                    offsetX = Angles.cos(this.direction) * 100;
                    offsetY = Angles.sin(this.direction) * 100 >> 1;
                    this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                    this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                    this.direction += Actor.scaleByTime(3);
                }
            }
        } else if (this.script[4] == 1) {
            if (this.linked != null && this.state == 0) {
                // Element 1 launches from state 0 once the caster passes step 3 in mode 1, or step
                // 7 in mode 2, or step 3 with script[5] 4.
                if (this.linked.getStep() > 3 && this.moveMode == 1) {
                    this.setAction(80);
                } else if (this.linked.getStep() > 7 && this.moveMode == 2) {
                    this.setAction(80);
                } else if (this.script[5] == 4 && this.linked.getStep() > 3) {
                    this.setAction(80);
                }
            }
        } else if (this.script[4] == 2) {
            if (this.linked != null && this.state == 0) {
                if (this.moveMode == 1) {
                    if (this.linked.getStep() > 6) {
                        this.setAction(80);
                    }
                } else if (this.moveMode == 2) {
                    // Mode 2 launches whenever the caster's step is a nonzero multiple of 8, for
                    // example 8 or 16. Mode 3 waits for multiples of 16.
                    if (this.linked.getStep() != 0 && this.linked.getStep() % 8 == 0) {
                        this.setAction(80);
                    }
                } else if (this.moveMode == 3 && this.linked.getStep() != 0 && this.linked.getStep() % 16 == 0) {
                    this.setAction(80);
                }
            }

            if (this.state == 80) {
                if (this.moveMode == 1) {
                    offsetX = Angles.cos(this.direction) * 55;
                    offsetY = Angles.sin(this.direction) * 55 >> 1;
                    this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                    this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                    this.direction -= Actor.scaleByTime(3);
                } else if (this.moveMode == 2) {
                    offsetX = Angles.cos(this.direction) * 10;
                    offsetY = Angles.sin(this.direction) * 10 >> 1;
                    // Modes 2 and 3 fly straight at 10 times the direction vector per frame, again
                    // halved vertically.
                    this.x += offsetX;
                    this.y += offsetY;
                } else if (this.moveMode == 3) {
                    offsetX = Angles.cos(this.direction) * 10;
                    offsetY = Angles.sin(this.direction) * 10 >> 1;
                    this.x += offsetX;
                    this.y += offsetY;
                }
            }

            // Straight-flying element 2 projectiles are removed once checkCollision reports false.
            if ((this.moveMode == 2 || this.moveMode == 3) && this.state == 80 && !this.checkCollision()) {
                this.setAction(-2);
            }
        } else if (this.script[4] == 3) {
            if (this.linked != null && this.state == 0) {
                if (this.script[5] == 4) {
                    // With script[5] 4, element 3 launches at 5 times the direction vector, in
                    // mode 1 when the caster finishes or in mode 2 at the caster's step 2.
                    if (this.moveMode == 1 && this.linked.isFinished()) {
                        this.setAction(80);
                        this.stepX = 5 * Angles.cos(this.direction);
                        this.stepY = 5 * Angles.sin(this.direction);
                    } else if (this.moveMode == 2 && this.linked.getStep() == 2) {
                        this.setAction(80);
                        this.stepX = 5 * Angles.cos(this.direction);
                        this.stepY = 5 * Angles.sin(this.direction);
                    }
                } else if (this.linked.getStep() > 4) {
                    this.setAction(80);
                }
            }

            if (this.state == 80) {
                if (this.script[5] == 1) {
                    offsetX = Angles.cos(this.direction) * 55;
                    offsetY = Angles.sin(this.direction) * 55 >> 1;
                    this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                    this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                } else if (this.script[5] == 2) {
                    offsetX = Angles.cos(this.direction) * 55;
                    offsetY = Angles.sin(this.direction) * 55 >> 1;
                    this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                    this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                    this.direction -= Actor.scaleByTime(3);
                } else if (this.script[5] == 3) {
                    if (this.linked == null) {
                        offsetX = Angles.cos(this.direction) * 55;
                        offsetY = Angles.sin(this.direction) * 55 >> 1;
                        this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                        this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                        this.direction -= Actor.scaleByTime(3);
                    } else {
                        offsetX = Angles.cos(this.direction) * 100;
                        offsetY = Angles.sin(this.direction) * 100 >> 1;
                        this.x = AppLifecycle.toFixed(this.script[2]) + offsetX;
                        this.y = AppLifecycle.toFixed(this.script[3]) + offsetY;
                        this.direction += Actor.scaleByTime(3);
                    }
                } else if (this.script[5] == 4 && this.linked != null) {
                    offsetX = Actor.scaleByTime(this.stepX);
                    offsetY = Actor.scaleByTime(this.stepY);
                    this.x += offsetX;
                    this.y += offsetY;
                    // The bounce band is 240 px wide from the camera origin and 128 px tall,
                    // ending at the area's bottom bound. Each clamp reverses one velocity
                    // component and counts a bounce, and the fourth removes the projectile.
                    if (this.x >= Angles.originX + AppLifecycle.toFixed(240)) {
                        this.stepX *= -1;
                        this.x = Angles.originX + AppLifecycle.toFixed(240);
                        ++this.bounceCount;
                    } else if (this.x <= Angles.originX) {
                        this.stepX *= -1;
                        this.x = Angles.originX;
                        ++this.bounceCount;
                    }

                    if (this.y >= AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3])) {
                        this.stepY *= -1;
                        this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3]);
                        ++this.bounceCount;
                    } else if (this.y <= AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128)) {
                        this.stepY *= -1;
                        this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128);
                        ++this.bounceCount;
                    }

                    if (this.bounceCount >= 4) {
                        this.setAction(-2);
                    }
                }
            }
        } else if (this.script[4] == 4) {
            if (this.linked != null) {
                // Element 4 rides on its caster's position while its height falls 14 px per frame.
                this.x = this.linked.x;
                this.y = this.linked.y;
            }

            if (this.height > 0) {
                this.height -= AppLifecycle.toFixed(14);
            }
        } else if (this.script[4] == 6) {
            this.x = this.projectX(Actor.scaleByTime(this.moveDistance));
        } else if (this.script[4] == 5) {
            // Element 5 falls 14 px per frame. On landing it plays animation 1 and removes itself
            // once that animation finishes.
            if (this.height > 0) {
                this.height -= AppLifecycle.toFixed(14);
            } else {
                this.height = 0;
                this.setAnimation(1, 1);
            }

            if (this.getAnimation() == 1 && this.isFinished()) {
                this.setAction(-2);
            }
        }

        int hits;
        // The sweep is skipped while flag value 4 is set. Hits from element 4 add to the player's
        // charge meter, capped at 999, so 997 plus 5 hits gives 999, and record the time of the
        // charge.
        if (this.hasHitBox && (this.flags & 4) == 0) {
            hits = this.attackNearby(this.script[4]);
            if (hits > 0 && this.script[4] == 4) {
                Angles.player.chargeMeter += hits;
                if (Angles.player.chargeMeter > 999) {
                    Angles.player.chargeMeter = 999;
                }

                Angles.player.lastChargeTime = AppLifecycle.currentTime();
            }
        } else if (this.hasAttackBox && (this.flags & 4) == 0) {
            hits = this.attackNearby(this.script[4]);
            if (hits > 0 && this.script[4] == 4) {
                Angles.player.chargeMeter += hits;
                if (Angles.player.chargeMeter > 999) {
                    Angles.player.chargeMeter = 999;
                }

                Angles.player.lastChargeTime = AppLifecycle.currentTime();
            }
        }

    }

    /**
     * In two-player co-op, while the player's status level is above 1, this actor follows
     * players[0]. Beyond 40 px it walks toward the leader; within 40 px it circles the leader 45°
     * per frame at a radius of 40 (20 vertically).
     */
    void steerTowardPlayer() {
        // Actors in a group-active state keep their own motion and are not steered.
        if (this.isGroupActiveState()) {
            return;
        }

        if (Angles.coopActive && Angles.playerCount == 2 && Angles.player.level > 1) {
            int leaderX = Angles.players[0].x;
            int leaderY = Angles.players[0].y;
            if (AppLifecycle.fromFixed(Actor.approxDistance(leaderX - this.x, leaderY - this.y)) > 40) {
                this.setMotion(0, AppLifecycle.toFixed(5), 0);
                this.facing = AppLifecycle.angleOf(this.x - leaderX, this.y - leaderY);
                if (this.y - leaderY > 0) {
                    this.facing -= 180;
                } else {
                    this.facing -= 90;
                }
            } else {
                this.setMotion(0, 0, 0);
                this.facing -= 45;
                this.x = Angles.players[0].x + 40 * Angles.cos(this.facing);
                this.y = Angles.players[0].y + (40 * Angles.sin(this.facing) >> 1);
            }
        }
    }

    /**
     * Element 6 is always in bounds. Every other actor must have y within the 128 px band ending
     * at the area's bottom bound.
     */
    boolean isInBounds() {
        if (this.script[4] == 6) {
            return true;
        } else {
            int bottom = Angles.areaBounds[Angles.areaIndex][3];
            int top = bottom - 128;
            int bottomFixed = AppLifecycle.toFixed(bottom);
            int topFixed = AppLifecycle.toFixed(top);
            return this.y >= topFixed && this.y <= bottomFixed;
        }
    }

    void initWander() {
        // Sets handled and, unless an event is pending, moves along 225 degrees by the time-scaled
        // moveDistance. Past 30 px beyond the left or top bound it wraps to 10 px past the
        // opposite bound.
        this.handled = true;
        if (!Angles.eventPending) {
            int step = Actor.scaleByTime(AppLifecycle.toFixed(this.moveDistance));
            this.x = this.projectXFrom(225, step);
            this.y = this.projectYFrom(225, step);
            if (AppLifecycle.fromFixed(this.x) < Angles.areaBounds[Angles.areaIndex][0] - 30) {
                this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2] + 10);
            }

            if (AppLifecycle.fromFixed(this.y) < Angles.areaBounds[Angles.areaIndex][1] - 30) {
                this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] + 10);
            }

            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
            // Kind 4 wanderers deal 2 damage to the player on box overlap. The player takes action
            // 60 when applyDamage returns true, else action 52.
            if (this.script[4] == 4) {
                this.updateBoxes();
                if (Actor.overlaps(this.hitBox, Angles.player.hitBox)) {
                    if (Angles.player.applyDamage(2)) {
                        Angles.player.setAction(60);
                    } else {
                        Angles.player.setAction(52);
                    }
                }
            }

        }
    }

    void updateFloatPatrol() {
        this.handled = true;
        if (!Angles.eventPending) {
            int step = Actor.scaleByTime(AppLifecycle.toFixed(this.moveDistance));
            // In state 0 the floater drifts along 195 degrees and deals 2 damage with action 52
            // only to a player in states 50 to 59. State 50 puts it back at its spawn point in
            // state 0.
            if (this.state == 0) {
                int towardX = (Angles.player.x - this.x) / 15;
                int towardY = (Angles.player.y - this.y) / 15;
                this.x = this.projectXFrom(195, step);
                this.y = this.projectYFrom(195, step);
                if (Actor.overlaps(this.attackBox, Angles.player.hitBox) && Angles.player.state >= 50 && Angles.player.state <= 59) {
                    Angles.player.setAction(52);
                    Angles.player.applyDamage(2);
                }
            } else if (this.state == 50) {
                this.x = AppLifecycle.toFixed(this.script[2]);
                this.y = AppLifecycle.toFixed(this.script[3]);
                this.state = 0;
            }

            // Leaving the area by more than 10 px to the left or above resets it to the spawn
            // point in state 0. Screen coordinates are refreshed after the move.
            if (AppLifecycle.fromFixed(this.x) < Angles.areaBounds[Angles.areaIndex][0] - 10 || AppLifecycle.fromFixed(this.y) < Angles.areaBounds[Angles.areaIndex][1] - 10 || AppLifecycle.fromFixed(this.y) > Angles.areaBounds[Angles.areaIndex][3] && this.state == 50) {
                this.x = AppLifecycle.toFixed(this.script[2]);
                this.y = AppLifecycle.toFixed(this.script[3]);
                this.state = 0;
            }

            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
        }
    }

    /**
     * The raw value is 2 × stats[2] / 5 − target stats[4] / 6 + stats[6] / 5 − 3 × target stats[7]
     * / 5, plus a random variance. For example, 100, 60, 20 and 10 give 40 − 10 + 4 − 6 = 28, and
     * getScale's 256 >> 8 leaves it unchanged.
     */
    int computeDamage(Npc target) {
        int variance = AppLifecycle.randomRange(0, 4) * Angles.randomSign();
        return ((this.stats[2] << 1) / 5 - target.stats[4] / 6 + this.stats[6] / 5 - target.stats[7] * 3 / 5 + variance) * this.getScale() >> 8;
    }

    /**
     * 256 stands for 1.0 in 8-bit fixed point. Callers multiply by it and shift right by 8.
     */
    int getScale() {
        return 256;
    }

    /**
     * Works in 8.8 fixed point. For example, stats[3] 80 against target stats[5] 50 gives (40 −
     * 20) << 8 = 5120. Element 0 halves it to 2560, a weak target triples it, and the two final
     * shifts return 30. Types 88 and 90 use a smaller variance and multiply the base by script[5]
     * × 20.
     */
    int computeElementDamage(Npc target, byte element) {
        int variance = (AppLifecycle.randomRange(0, 4) << 8) * Angles.randomSign();
        if (this.script[0] == 88 || this.script[0] == 90) {
            variance = AppLifecycle.randomRange(0, 128) * Angles.randomSign();
        }

        int base = ((this.stats[3] >> 1) - (target.stats[5] << 1) / 5 << 8) + variance;
        if (this.script[0] == 88 || this.script[0] == 90) {
            base *= this.script[5] * 20;
        }

        int elementScale = 256;
        switch(element) {
            case 0:
                elementScale >>= 1;
                break;
            case 2:
                elementScale >>= 2;
                break;
            case 3:
                elementScale /= 3;
                break;
            default:
                break;
        }

        int scaled = base * elementScale >> 8;
        int statusScale = 256;
        switch(target.getStatusLevel(element)) {
            case 1:
                statusScale *= 3;
                break;
            case 2:
                statusScale >>= 1;
                break;
            default:
                break;
        }

        return scaled * statusScale >> 8 >> 8;
    }

    /**
     * Returns 0 for neutral, 1 for weak or 2 for resisted. The masks are single bits set from
     * typeElements in initStats, or fixed values in loadItemStats; -1 resists every element.
     */
    byte getStatusLevel(byte element) {
        int statusLevel = 0;
        if ((this.weakMask & 1 << element) != 0) {
            statusLevel = 1;
        } else if ((this.resistMask & 1 << element) != 0) {
            statusLevel = 2;
        }

        return (byte)statusLevel;
    }

    /**
     * Stores the duration in one of the five cooldown slots. A slot outside 0 to 4 is ignored.
     */
    void setCooldown(byte slot) {
        // For example stats[5]=50 gives 40 - 10 = 30. The player subtracts statBonuses[21][0] from
        // that, and a value of 100 or more gives 0. Otherwise the result can go negative.
        int duration = 40 - this.stats[5] / 5;
        if (this.script[0] == 0) {
            if (Angles.player.statBonuses[21][0] >= 100) {
                duration = 0;
            } else {
                duration -= Angles.player.statBonuses[21][0];
            }
        }

        switch(slot) {
            case 0:
                this.cooldownSlot0 = duration;
                break;
            case 1:
                this.cooldownSlot1 = duration;
                break;
            case 2:
                this.cooldownSlot2 = duration;
                break;
            case 3:
                this.cooldownSlot3 = duration;
                break;
            case 4:
                this.cooldownSlot4 = duration;
                break;
            default:
                break;
        }

    }

    /**
     * Bosses of types 4 to 8 start with a base chance of 0, so only player bonuses can land a
     * status on them. On success, the duration comes from the target's own setCooldown. For
     * example, target stats[5] 25 with no bonus gives 10 − 5 = 5.
     */
    void tryApplyStatus(Npc target, byte slot, int resistBonus) {
        int applied = 0;
        int baseChance = 10;
        if (target.script[0] == 4 || target.script[0] == 5 || target.script[0] == 6 || target.script[0] == 7 || target.script[0] == 8) {
            baseChance = 0;
        }

        // The roll passes when random(0,100) <= chance. A negative chance never passes and 100
        // always does. statBonuses[20][0] of 100 or more guarantees it for the player.
        int chance = baseChance - (target.stats[5] / 5 + resistBonus);
        if (this.script[0] == 0) {
            if (Angles.player.statBonuses[20][0] >= 100) {
                chance = 100;
            } else {
                chance += Angles.player.statBonuses[20][0];
            }
        }

        if (AppLifecycle.randomRange(0, 100) <= chance) {
            applied = 1;
        }

        if (applied != 0) {
            target.setCooldown(slot);
        }

    }

    boolean canCapture() {
        // For example, stats[8] of 10 and stats[6] of 20 give a chance of 14, and the roll passes
        // when randomRange(0, 100) is at or under it.
        int chance = this.stats[8] + this.stats[6] / 5;
        if (AppLifecycle.randomRange(0, 100) <= chance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The player always connects with statBonuses[14][0] at 100 or more, or when airborne or in action
     * 12 or 31. Types 9 and 10 are a coin flip unless the attack is special.
     */
    boolean canAttack(Npc target, boolean special) {
        if (this.script[0] == 0 && Angles.player.statBonuses[14][0] >= 100) {
            return true;
        }

        if (this.script[0] == 0 && (this.height > 0 || this.getAnimation() == 12 || this.getAnimation() == 31)) {
            return true;
        }

        if (target.script[0] != 10 && target.script[0] != 9 || special) {
            int targetEvasion = target.stats[7];
            int accuracyBonus = this.stats[7] / 5;
            int baseChance;
            if (this.script[0] == 0) {
                baseChance = 50;
            } else {
                baseChance = 80;
            }

            // For example, an enemy with stats[6] 30 and stats[7] 25 against evasion 20 gets 30 −
            // 20 + 5 + 80 = 95.
            int chance = this.stats[6] - targetEvasion + accuracyBonus + baseChance;
            if (AppLifecycle.randomRange(0, 100) <= chance) {
                return true;
            }

            return false;
        }

        if (Angles.randomSign() > 0) {
            return true;
        }

        return false;
    }

    boolean applyDamage(int amount) {
        // A type 12 already in state 3 at a fifth of stats[0] or less takes half damage. For
        // example, 7 becomes 3. Dropping into that range while in any other state starts action 3.
        if (this.script[0] == 12 && this.health <= this.stats[0] / 5 && this.health > 0 && this.state == 3) {
            this.health -= amount >> 1;
        } else {
            this.health -= amount;
        }

        if (this.script[0] == 12 && this.health <= this.stats[0] / 5 && this.health > 0 && this.state != 3) {
            this.setAction(3);
        }

        // Returns true when health reaches zero or below, except for type 109, which always
        // returns false. effectIndex resets to 0 either way, so death bursts start at group 2.
        if (this.health <= 0) {
            if (this.script[0] == 109) {
                this.effectIndex = 0;
                return false;
            }

            this.effectIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the drop counts for this type and difficulty, or null when the type has no typeElements
     * row.
     */
    int[] getDropCounts() {
        int row = -1;

        for(int i = 0; i < GameDataTables.typeElements.length; ++i) {
            if (this.script[0] == GameDataTables.typeElements[i][0]) {
                row = i;
                break;
            }
        }

        if (row != -1) {
            return GameDataTables.bonusTable[row][Angles.bonusCount];
        } else {
            return null;
        }
    }

    /**
     * Returns the first type 16 in the current area that has no link and health above zero.
     * Unlinked type 16 actors with no health are passed over, and null means none was found.
     */
    Npc findUnattachedPartner() {
        Npc partner = null;

        for(int i = 0; i < Angles.groupCounts[Angles.areaIndex]; ++i) {
            Actor candidate = Angles.mapObjects[Angles.areaIndex][i];
            if (candidate != null && candidate.script[0] == 16 && candidate.linked == null) {
                partner = (Npc)candidate;
                if (partner.health > 0) {
                    return partner;
                }

                partner = null;
            }
        }

        return partner;
    }

    /**
     * Rail rider: while the player is stopped, this actor moves 8 px along its facing. It looks
     * for type 73 rail pieces whose hit box contains the point ahead and carries the player, 2 px
     * to the right. With no rail ahead it releases the player and reverses its facing.
     */
    void updateSpecial() {
        this.handled = true;
        if (Angles.eventPending) {
            return;
        }

        if (Angles.player.isStopped()) {
            int step = AppLifecycle.toFixed(8);
            byte mask = 0;
            Actor[] actors = Angles.mapObjects[Angles.areaIndex];
            Actor[] rails = new Actor[6];
            int aheadX = this.projectXFrom(this.facing, step);
            int aheadY = this.projectYFrom(this.facing, step);

            for(int i = 0; i < actors.length; ++i) {
                if (actors[i] != null && actors[i].script[0] == 73) {
                    actors[i].updateBoxes();
                    if (AppLifecycle.boxContains(actors[i].hitBox, aheadX, aheadY, aheadX, aheadY)) {
                        // script[4] codes map to mask bits: 22 to 1 and 16 to 2 are straight
                        // pieces, 17 to 4 is a crossing, and 19 to 8, 18 to 16 and 21 to 32 are
                        // corners. Each piece is kept in rails at its bit's index.
                        switch(actors[i].script[4]) {
                            case 16:
                                mask |= 2;
                                rails[1] = actors[i];
                                break;
                            case 17:
                                mask |= 4;
                                rails[2] = actors[i];
                                break;
                            case 18:
                                mask |= 16;
                                rails[4] = actors[i];
                                break;
                            case 19:
                                mask |= 8;
                                rails[3] = actors[i];
                                break;
                            case 21:
                                mask |= 32;
                                rails[5] = actors[i];
                                break;
                            case 22:
                                mask |= 1;
                                rails[0] = actors[i];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (mask != 0) {
                // Corners take priority in the order 16, 8, then 32. Crossings come next, then the
                // horizontal and vertical pieces.
                if ((mask & 16) != 0) {
                    if (this.facing == 0 && this.isClear(mask)) {
                        // When isClear allows the turn, the rider moves until it reaches the
                        // corner's x, snaps to it, and on the next frame turns to 90. For example,
                        // facing 0 at x just left of the corner ends exactly on it.
                        if (this.x < rails[4].x) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.x >= rails[4].x) {
                                this.x = rails[4].x;
                            }
                        } else if (this.x >= rails[4].x) {
                            this.facing = 90;
                            this.x = rails[4].x;
                            this.y = this.projectY(step);
                        } else {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                        }
                    } else if (this.facing == 270 && this.isClear(mask)) {
                        if (this.y > rails[4].y) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.y <= rails[4].y) {
                                this.y = rails[4].y;
                            }
                        } else if (this.y <= rails[4].y) {
                            this.facing = 180;
                            this.x = this.projectX(step);
                            this.y = rails[4].y;
                        }
                    } else {
                        this.x = this.projectX(step);
                        this.y = this.projectY(step);
                    }
                } else if ((mask & 8) != 0) {
                    if (this.facing == 0 && this.isClear(mask)) {
                        if (this.x < rails[3].x) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.x >= rails[3].x) {
                                this.x = rails[3].x;
                            }
                        } else if (this.x >= rails[3].x) {
                            this.facing = 270;
                            this.x = rails[3].x;
                            this.y = this.projectY(step);
                        }
                    } else if (this.facing == 90 && this.isClear(mask)) {
                        if (this.y < rails[3].y) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.y >= rails[3].y) {
                                this.y = rails[3].y;
                            }
                        } else if (this.y >= rails[3].y) {
                            this.facing = 180;
                            this.x = this.projectX(step);
                            this.y = rails[3].y;
                        }
                    } else {
                        this.x = this.projectX(step);
                        this.y = this.projectY(step);
                    }
                } else if ((mask & 32) != 0) {
                    if (this.facing == 180 && this.isClear(mask)) {
                        if (this.x > rails[5].x) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.x <= rails[5].x) {
                                this.x = rails[5].x;
                            }
                        } else if (this.x <= rails[5].x) {
                            this.facing = 90;
                            this.x = rails[5].x;
                            this.y = this.projectY(step);
                        }
                    } else if (this.facing == 270 && this.isClear(mask)) {
                        if (this.y > rails[5].y) {
                            this.x = this.projectX(step);
                            this.y = this.projectY(step);
                            if (this.y <= rails[5].y) {
                                this.y = rails[5].y;
                            }
                        } else if (this.y <= rails[5].y) {
                            this.facing = 0;
                            this.x = this.projectX(step);
                            this.y = rails[5].y;
                        }
                    } else {
                        this.x = this.projectX(step);
                        this.y = this.projectY(step);
                    }
                } else if ((mask & 4) != 0) {
                    // A crossing keeps the rider on the piece's line: x is held while moving
                    // vertically, and y while moving horizontally.
                    if (this.facing != 180 && this.facing != 0) {
                        if (this.facing == 270 || this.facing == 90) {
                            this.y = this.projectY(step);
                            this.x = rails[2].x;
                        }
                    } else {
                        this.x = this.projectX(step);
                        this.y = rails[2].y;
                    }
                } else if ((mask & 1) != 0) {
                    this.x = this.projectX(step);
                    this.y = rails[0].y;
                } else if ((mask & 2) != 0) {
                    this.y = this.projectY(step);
                    this.x = rails[1].x;
                }
            } else {
                Angles.player.setStopped(false);
                // The facing is reversed, for example 90 becomes 270, so the rider heads back the
                // way it came.
                this.facing = (180 + this.facing) % 360;
            }

            // The sprite transform follows horizontal facing: 2 at 180 and 0 at 0. Vertical
            // facings keep the last transform.
            if (this.facing == 180) {
                this.setTransform(2);
            } else if (this.facing == 0) {
                this.setTransform(0);
            }

            Angles.player.x = this.x + AppLifecycle.toFixed(2);
            Angles.player.y = this.y + 1;
        }

        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    /**
     * A corner is passable in a direction only when no straight rail is also ahead, unless a rail
     * switch (type 74, see Angles.hasMonsterAt) is on.
     */
    boolean isClear(byte mask) {
        boolean clear = false;
        if ((mask & 8) != 0) {
            if (this.facing == 0 && (Angles.hasMonsterAt() || (mask & 1) == 0 && (mask & 4) == 0)) {
                clear = true;
            } else if (this.facing == 90 && (Angles.hasMonsterAt() || (mask & 2) == 0 && (mask & 4) == 0)) {
                clear = true;
            }
        } else if ((mask & 16) != 0) {
            if (this.facing == 0 && (Angles.hasMonsterAt() || (mask & 1) == 0 && (mask & 4) == 0)) {
                clear = true;
            } else if (this.facing == 270 && (Angles.hasMonsterAt() || (mask & 2) == 0 && (mask & 4) == 0)) {
                clear = true;
            }
        } else if ((mask & 32) != 0) {
            if (this.facing == 180 && (Angles.hasMonsterAt() || (mask & 1) == 0 && (mask & 4) == 0)) {
                clear = true;
            } else if (this.facing == 270 && (Angles.hasMonsterAt() || (mask & 2) == 0 && (mask & 4) == 0)) {
                clear = true;
            }
        }

        return clear;
    }

    /**
     * These type and state pairs make an actor skip steerTowardPlayer and be ignored as a target
     * by every attackNearby sweep. Its own sweep keeps working.
     */
    boolean isGroupActiveState() {
        if (this.script[0] == 14 && this.state == 21 || this.script[0] == 6 && this.state == 27
                || this.script[0] == 7 && (this.state == 3 || this.state == 2 || this.state == 24 || this.state == 25 || this.state == 26)
                || this.script[0] == 10 && (this.state == 21 || this.state == 23) || this.script[0] == 19 && (this.state == 21 || this.state == 22)
                || this.script[0] == 17 && (this.state == 21 || this.state == 22) || this.script[0] == 21 && this.state == 21
                || this.script[0] == 2 && (this.state == 22 || this.state == 23)) {
            return true;
        }

        return false;
    }
}
