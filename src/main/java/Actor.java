/**
 * Scripted actor whose script[0] selects its type and behaviour. Positions x, y and height are
 * fixed-point and go through AppLifecycle.toFixed / AppLifecycle.fromFixed; facing holds 0, 90, 180 or 270 in
 * degrees; flags bit 1 mirrors the sprite and bit 4 hides it.
 */
public class Actor extends Particle implements GameDataTables {
    /**
     * Current state id, and the row key for lookupStat, which matches it against column 0 of this
     * type's rule table.
     */
    int state;
    /**
     * Holds -1 until setState first runs. After that it holds the state that was current before
     * the latest setState call, even when that call kept the same state.
     */
    int prevState = -1;
    /**
     * Starts at -1, so projectX and projectY use the trig value for -1 until something assigns a
     * facing.
     */
    int facing = -1;
    int x;
    int y;
    int height;
    /**
     * Snapshot taken at the start of every applyMovement call. resolveWalls restores it when a
     * wall push would leave the actor's origin on a solid tile.
     */
    int prevX;
    int prevY;
    /**
     * Fixed-point destination that setTarget sets from pixel input. applyMovement snaps x or y
     * onto it when the remaining gap is smaller than one step.
     */
    int targetX;
    int targetY;
    /**
     * Per-movement-unit increments toward targetX/targetY. While both are zero, applyMovement
     * moves along facing by moveDistance instead.
     */
    int stepX;
    int stepY;
    /**
     * Pixel position relative to the camera origin. computeScreenPos recomputes it on every draw
     * unless a scroll routine has set handled.
     */
    int screenX;
    int screenY;
    /**
     * Added to moveDistance on every facing-based movement frame. A negative value slows the actor
     * until moveDistance drops below zero, and then both are cleared.
     */
    int moveDir;
    /**
     * Fixed-point speed along facing. setState resets it to the state's stat column 3 plus
     * speedBonus, except in states 50 to 59.
     */
    int moveDistance;
    int speedBonus = 0;
    int extraSpeed = 0;
    /**
     * Added to verticalSpeed every frame that applyMovement treats as airborne. The player type
     * gets it only in states 50 to 59.
     */
    final int gravity = AppLifecycle.toFixed(-2);
    int verticalSpeed;
    int flags;
    short[] script;
    /**
     * World-space fixed-point rectangle in the order left, top, right, bottom.
     * updateCollisionBoxes rebuilds it every update from collision box 0.
     */
    int[] hitBox = new int[4];
    /**
     * Rectangles read from the current sprite frame, each as x, y, width, height in pixels
     * relative to the actor. Entry 0 feeds hitBox and adjustForTerrain.
     */
    int[][] collisionBoxes;
    int boxCount;
    /**
     * Milliseconds spent in the current state. tickTimer advances it and setState zeroes it on a
     * real state change.
     */
    int timer;
    /**
     * When true, computeScreenPos ignores height and adjustForTerrain shifts screenX. interact
     * clears it on the actor that was hit.
     */
    boolean flipNext = false;
    /**
     * Set by the scroll and wrap routines after they write screenX/screenY themselves. This makes
     * draw skip computeScreenPos so their values are kept.
     */
    boolean handled = false;
    int[] comboOrder;
    Actor linked;
    PixelEffect effects;
    /**
     * Number of update calls to skip entirely, including movement and state logic. interact sets
     * it to 1 for a one-frame freeze.
     */
    int delay = 0;
    /**
     * Replaces the stat-table time limit while state equals timerOverrideState. tickTimer zeroes
     * it once that limit expires.
     */
    int timerOverride = 0;
    int timerOverrideState = -1;
    public static boolean debug = false;
    static int flagBit1 = 1;
    static int flagBit2 = 2;
    static int flagBit4 = 4;
    static int flagBit8 = 8;
    boolean hasHitBox = false;
    public int[] buffer = new int[10];
    /**
     * Milliseconds during which draw shifts screenX by a random amount each frame. draw counts it
     * down by frameTime.
     */
    int pauseTimer = 0;
    /**
     * Shared by every actor. State 4 of type 3 toggles it between 1 and 2 to alternate the
     * follow-up state between 15 and 16.
     */
    public static byte phase = 1;
    /**
     * Shared state that a type 3 actor in state 1 enters when its animation reaches its last step.
     * The value 4 means stay in state 1.
     */
    public static int nextState = 90;
    /**
     * Shared latch, so a type 3 actor reacts to the player entering state 60 only once until the
     * player leaves that state.
     */
    public static boolean wasChasing = false;
    /**
     * Shared flag that state 4 of type 3 treats like a press of key 6. It is cleared once used.
     */
    public static boolean forceAction = false;
    /**
     * Number of wander calls left before the helper repositions and rechecks the player's health
     * and mana again.
     */
    int cooldown = 0;
    /**
     * angle, velocity, targetVelocity and accel drive the state 82 flight in runFloating. angle is
     * in degrees, and velocity is scaled by the trig value and shifted right by 2.
     */
    int angle;
    int velocity;
    int targetVelocity;
    int accel;
    int jitterX;
    int jitterY;

    /**
     * Subtracts the camera origin before converting to pixels, so the rectangle lands in screen
     * space. The colour is saved and restored so later drawing keeps its colour, and a box with
     * zero width or height is skipped.
     */
    void drawCollisionBox() {
        if (debug && this.hasHitBox) {
            int savedColor = AppLifecycle.getColor();
            AppLifecycle.setColor(255);
            int boxX = AppLifecycle.fromFixed(this.hitBox[0] - Angles.originX);
            int boxY = AppLifecycle.fromFixed(this.hitBox[1] - Angles.originY);
            int boxW = AppLifecycle.fromFixed(this.hitBox[2] - this.hitBox[0]);
            int boxH = AppLifecycle.fromFixed(this.hitBox[3] - this.hitBox[1]);
            if (boxW != 0 && boxH != 0) {
                AppLifecycle.drawRect(boxX, boxY, boxW, boxH);
            }
            AppLifecycle.setColor(savedColor);
        }
    }

    void debugDraw() {
        if (debug) {
        }
    }

    public void setScript(short[] script) {
        this.script = script;
    }

    public short getScript(int index) {
        return script[index];
    }

    /**
     * Order matters here. Movement runs first so prevX/prevY hold last frame's position, boxes are
     * rebuilt from the new position before resolveWalls reads hitBox, and runState ticks the timer
     * last. A non-zero delay skips all of this for that frame.
     */
    public void update() {
        if (this.delay == 0) {
            // With the type filter active, only actors whose type equals Angles.filteredType run.
            // The rest stay frozen but are still drawn.
            if (!Angles.typeFilterActive || Angles.filteredType == this.script[0]) {
                applyMovement();
                updateBoxes();
                resolveWalls();
                onEnter();
                runState();
            }
        } else {
            this.delay--;
        }
    }

    /**
     * Tests a zero-size rectangle at the actor's raised position, x and y minus height in pixels,
     * against the current area's pixel bounds.
     */
    public boolean overlapsView() {
        boolean result = false;
        if (overlaps(new int[] { AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y - this.height), AppLifecycle.fromFixed(this.x),
                AppLifecycle.fromFixed(this.y - this.height) },
                new int[] { Angles.areaBounds[Angles.areaIndex][0], Angles.areaBounds[Angles.areaIndex][1], Angles.areaBounds[Angles.areaIndex][2],
                        Angles.areaBounds[Angles.areaIndex][3] })) {
            result = true;
        }
        return result;
    }

    public boolean checkCollision() {
        // The listed types count as colliding wherever they are. Every other type counts only when
        // its raised position lies inside the current area.
        if (this.script[0] != 55
                && this.script[0] != 56
                && this.script[0] != 57
                && this.script[0] != 58
                && this.script[0] != 107
                && this.script[0] != 8
                && this.script[0] != 108
                && this.script[0] != 110
                && this.script[0] != 109
                && this.script[0] != 111
                && this.script[0] != 86
                && this.script[0] != 85
                && this.script[0] != 87) {
            return overlapsView();
        }
        return true;
    }

    public void resolveWalls() {
        // Wall resolution applies only to the listed types, and only while the current frame
        // supplies a hit box.
        if ((this.script[0] != 0
                && this.script[0] != 1
                && this.script[0] != 2
                && this.script[0] != 4
                && this.script[0] != 5
                && this.script[0] != 6
                && this.script[0] != 7
                && this.script[0] != 12
                && this.script[0] != 9
                && this.script[0] != 10
                && this.script[0] != 11
                && this.script[0] != 13
                && this.script[0] != 14
                && this.script[0] != 15
                && this.script[0] != 19
                && this.script[0] != 16
                && this.script[0] != 17
                && this.script[0] != 18
                && this.script[0] != 20
                && this.script[0] != 21 && this.script[0] != 22)
                || !this.hasHitBox) {
            return;
        }
        // The player type skips wall resolution on flying stages.
        if (this.script[0] == 0 && Angles.isFlyingStage()) {
            return;
        }
        // Works in whole pixels with 16-pixel tiles from here on, and converts back to fixed point
        // only when applying the push.
        int left = AppLifecycle.fromFixed(this.hitBox[0]);
        int top = AppLifecycle.fromFixed(this.hitBox[1]);
        int right = AppLifecycle.fromFixed(this.hitBox[2]);
        int bottom = AppLifecycle.fromFixed(this.hitBox[3]);
        int boxWidth = right - left;
        int boxHeight = bottom - top;
        int blocked = 0;
        int moveX = 0;
        int moveY = 0;
        int movingLeft = 0;
        int movingRight = 0;
        int movingUp = 0;
        int movingDown = 0;
        int outLeft = 0;
        int outRight = 0;
        int outTop = 0;
        int outBottom = 0;
        int hitMask = 0;
        // Only one movement direction is flagged, and only while moveDistance is positive.
        // Movement driven by stepX/stepY alone triggers no tile scan.
        if (this.facing == 180 && this.moveDistance > 0) {
            movingLeft = 1;
        } else if (this.facing == 0 && this.moveDistance > 0) {
            movingRight = 1;
        } else if (this.facing == 270 && this.moveDistance > 0) {
            movingUp = 1;
        } else if (this.facing == 90 && this.moveDistance > 0) {
            movingDown = 1;
        }
        // The else-if chain flags at most one out-of-area side per frame, checked in the order
        // left, right, top, bottom.
        if (left < Angles.areaBounds[Angles.areaIndex][0]) {
            outLeft = 1;
        } else if (right > Angles.areaBounds[Angles.areaIndex][2]) {
            outRight = 1;
        } else if (top < Angles.areaBounds[Angles.areaIndex][1]) {
            outTop = 1;
        } else if (bottom > Angles.areaBounds[Angles.areaIndex][3]) {
            outBottom = 1;
        }
        int leftHit;
        // Moving left into a solid column, or sticking out on the left, snaps the box's left edge
        // to the next tile boundary. For example, left 37 gives edge (2 + 1) * 16 = 48, so moveX
        // is 11. When the box is outside the area, the area edge is used instead.
        if ((movingLeft != 0
                && (leftHit = scanVertical(this, left, top, bottom)) != 0)
                || outLeft != 0) {
            blocked = 1;
            hitMask |= 0x80;
            int edgeX = (left / 16 + 1) * 16;
            if (left < Angles.areaBounds[Angles.areaIndex][0]) {
                edgeX = Angles.areaBounds[Angles.areaIndex][0];
            } else if (right > Angles.areaBounds[Angles.areaIndex][2]) {
                edgeX = Angles.areaBounds[Angles.areaIndex][2] - boxWidth - 1;
            }
            moveX = edgeX - left;
        }
        int rightHit;
        // Snaps the right edge to one pixel before the tile it entered. For example, right 70 and
        // width 20 give 64 - 1 - 20 = 43, so with left 50 moveX is -7. A later check overwrites
        // moveX or moveY set by an earlier one.
        if ((movingRight != 0
                && (rightHit = scanVertical(this, right, top, bottom)) != 0)
                || outRight != 0) {
            blocked = 1;
            hitMask |= 0x40;
            int edgeX = right / 16 * 16 - 1 - boxWidth;
            if (left < Angles.areaBounds[Angles.areaIndex][0]) {
                edgeX = Angles.areaBounds[Angles.areaIndex][0];
            } else if (right > Angles.areaBounds[Angles.areaIndex][2]) {
                edgeX = Angles.areaBounds[Angles.areaIndex][2] - boxWidth - 1;
            }
            moveX = edgeX - left;
        }
        int topHit;
        // Same rule on the vertical axis. For example, top 37 moves down to 48, or to the area top
        // when the box is above it.
        if ((movingUp != 0
                && (topHit = scanHorizontal(this, left, top, right)) != 0)
                || outTop != 0) {
            blocked = 1;
            hitMask |= 0x80;
            int edgeY = (top / 16 + 1) * 16;
            if (top < Angles.areaBounds[Angles.areaIndex][1]) {
                edgeY = Angles.areaBounds[Angles.areaIndex][1];
            }
            moveY = edgeY - top;
        }
        int bottomHit;
        // Places the box so its bottom sits one pixel above the tile row it entered. For example,
        // bottom 70 and height 20 give edgeY 43.
        if ((movingDown != 0
                && (bottomHit = scanHorizontal(this, left, bottom, right)) != 0)
                || outBottom != 0) {
            blocked = 1;
            int edgeMask = hitMask | 0x40;
            int edgeY = bottom / 16 * 16 - 1 - boxHeight;
            if (top < Angles.areaBounds[Angles.areaIndex][1]) {
                edgeY = Angles.areaBounds[Angles.areaIndex][1];
            }
            moveY = edgeY - top;
        }
        // Applies the pixel push in fixed point. If the actor's own origin then sits on a solid
        // tile, the whole frame's movement is undone by restoring prevX/prevY.
        if (blocked != 0) {
            int dx = AppLifecycle.toFixed(moveX);
            int dy = AppLifecycle.toFixed(moveY);
            this.x += dx;
            this.y += dy;
            if (hasFlag(Angles.tileAt(AppLifecycle.fromFixed(this.x), AppLifecycle.fromFixed(this.y)))) {
                this.x = this.prevX;
                this.y = this.prevY;
            }
        }
    }

    void onEnter() {
    }

    void onStateChange() {
    }

    /**
     * Stat column 2 gives the limit and column 4 the follow-up state, where -1 means none. A limit
     * of 0 never expires. For example, with limit 500 and frameTime 33, the timer reaches 528 on
     * the 16th call and the follow-up state is entered.
     */
    public void tickTimer() {
        int expired = 0;
        this.timer += AppLifecycle.frameTime;
        int limit = lookupStat(2);
        // The override applies only in the state it was registered for, so entering another state
        // falls back to the table value.
        if (this.timerOverride > 0 && this.state == this.timerOverrideState) {
            limit = this.timerOverride;
        }
        // -1: until landed, -2: until the animation ends, > 0: time limit
        if (limit == -1 && this.height <= 0) {
            expired = 1;
        } else if (limit == -2 && this.sprite != null && isFinished()) {
            expired = 1;
        } else if (limit > 0 && this.timer >= limit) {
            expired = 1;
            this.timerOverride = 0;
        }
        // setAction to a different state resets the timer through setState. If the follow-up
        // equals the current state, the timer is not reset and the state is set again on every
        // call.
        if (expired != 0 && lookupStat(4) != -1) {
            setAction(lookupStat(4));
        }
    }

    public void setTimerOverride(int overrideState, int overrideTime) {
        this.timerOverrideState = overrideState;
        this.timerOverride = overrideTime;
    }

    /**
     * The timer runs before the type behaviour, so a timed transition has already changed state
     * and animation when the behaviour code runs.
     */
    public void runState() {
        tickTimer();
        switch (this.script[0]) {
        case 3:
            runNpcBehavior();
            break;
        case 60:
        case 70:
        case 76:
        case 80:
            followPlayerX();
            break;
        case 67:
            runEvent();
            break;
        case 110:
            chaseOffscreen();
            break;
        case 88:
            updateVisibility();
            break;
        case 91:
            runFloating();
            break;
        case 83:
            checkNearby();
            break;
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
            clampToBounds();
            break;
        case 111:
            respawnFar();
            break;
        case 55:
        case 85:
        case 86:
        case 87:
            updateParallaxSixteenth();
            break;
        case 107:
            wrapAround();
            break;
        case 57:
            updateParallaxQuarter();
            break;
        case 56:
            updateParallaxHalf();
            break;
        case 84:
            runSpecial();
            break;
        case 52:
        case 61:
        case 71:
        case 78:
        case 81:
            updateSwitch();
            break;
        case 25:
        case 26:
        case 28:
            // Uses both world-space hit boxes. Key 5 works only while the player's box overlaps
            // this actor's box.
            if (!overlaps(this.hitBox, Angles.player.hitBox)) break;
            if (AppLifecycle.isKeyPressed(5)) {
                Angles.setScreen(16);
                AppLifecycle.prepareSound("/34", 2);
                // Stores this actor's type id as the current level before screen 16 takes over.
                Angles.currentLevel = this.script[0];
                Angles.promptShown = false;
            }
            break;
        }
        // The animation advances after state logic, so a setAction this frame starts its new
        // animation on the same frame.
        updateAnimation();
    }

    /**
     * Type 59 is never drawn. Every other actor draws debug boxes, places its sprite, then draws
     * effects and the sprite unless flag 4 hides it.
     */
    public void draw() {
        if (this.script[0] == 59) {
            return;
        }
        drawCollisionBox();
        debugDraw();
        if (!this.handled) {
            computeScreenPos();
        }
        // While pauseTimer runs, screenX gets a random offset scaled by Angles.getScale, so the
        // sprite jitters horizontally.
        if (this.pauseTimer > 0) {
            this.pauseTimer -= AppLifecycle.frameTime;
            int scale = Angles.getScale();
            int drift = AppLifecycle.randomRange(0, 4) * scale;
            this.screenX += drift;
        }
        setPosition(this.screenX, this.screenY);
        // Type 5 gets frame 0 drawn at ground level, screenY plus height, before the effects
        // layer.
        if ((this.flags & 4) == 0 && this.script[0] == 5) {
            int drawY = this.screenY + AppLifecycle.fromFixed(this.height);
            this.sprite.paintFrame(AppLifecycle.graphics, 0, this.screenX, drawY, 0);
        }
        // Effects are suppressed while the player is in state 104 or 107.
        if (Angles.player.state != 104 && Angles.player.state != 107) {
            updateEffects();
        }
        if ((this.flags & 4) == 0) {
            if (!isHidden()) {
                switch (this.script[0]) {
                // Type 2 draws frame 31 and types 9, 10, 12 and 13 draw frame 0 at ground level,
                // under the main sprite drawn below.
                case 2: {
                    int drawY = this.screenY + AppLifecycle.fromFixed(this.height);
                    this.sprite.paintFrame(AppLifecycle.graphics, 31, this.screenX, drawY, 0);
                    break;
                }
                case 12:
                case 13:
                case 10:
                case 9: {
                    int drawY = this.screenY + AppLifecycle.fromFixed(this.height);
                    this.sprite.paintFrame(AppLifecycle.graphics, 0, this.screenX, drawY, 0);
                    break;
                }
                }
            }
            // In states 105 and 106 the player type draws frame 2 of sprite 16 forty pixels above
            // its screen position, once with each of transforms 0 and 1.
            if (this.script[0] == 0 && (this.state == 105 || this.state == 106)) {
                Angles.sprites[16].paintFrame(AppLifecycle.graphics, 2, this.screenX,
                        this.screenY - 40, 0);
                Angles.sprites[16].paintFrame(AppLifecycle.graphics, 2, this.screenX,
                        this.screenY - 40, 1);
            }
            // The actor sprite is painted last, so it sits above the frames drawn here.
            super.draw();
        }
    }

    public void drawOverlay() {
        if (Angles.player.state != 104 && Angles.player.state != 107) {
            drawEffects();
        }
    }

    /**
     * Transform 2 is selected while the mirror bit is set. The result is pixels relative to the
     * camera.
     */
    public void computeScreenPos() {
        if (this.script[0] == 0) {
            this.script[0] = 0;
        }
        if ((this.flags & 1) != 0) {
            setTransform(2);
        } else {
            setTransform(0);
        }
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
        if (this.flipNext) {
            this.screenY = AppLifecycle.fromFixed(this.y) - AppLifecycle.fromFixed(Angles.originY);
        } else {
            // Height is subtracted before conversion, which raises airborne actors. For example, y
            // 100 px, height 20 px and originY 40 px give screenY 40.
            this.screenY = AppLifecycle.fromFixed(this.y - this.height)
                    - AppLifecycle.fromFixed(Angles.originY);
        }
        adjustForTerrain(this.flipNext);
    }

    /**
     * Only used when flip is true. It shifts screenX by the gap between the sprite group's vertex
     * x and collision box 0's x, with the sign reversed while mirrored.
     */
    public void adjustForTerrain(boolean flip) {
        if (flip) {
            int tileX = getAnimation();
            int tileY = getStep();
            int terrainH = this.sprite.getGroupVertexX(tileX, tileY);
            this.sprite.getGroupVertexY(tileX, tileY);
            if (this.collisionBoxes != null && this.collisionBoxes.length > 0
                    && this.collisionBoxes[0] != null
                    && this.collisionBoxes[0].length > 0) {
                this.screenX -= (this.flags & 1) == 0
                        ? terrainH - this.collisionBoxes[0][0]
                        : -terrainH + this.collisionBoxes[0][0];
            }
        }
    }

    /**
     * Two linear searches: first the type's index in ruleTableTypes, then the row whose column 0
     * equals state. Column 1 is the action code, 2 the time limit, 3 the speed and 4 the follow-up
     * state.
     */
    int lookupStat(int column) {
        int ruleIndex = -1;
        int orderIndex = -1;
        for (int i = 0; i < GameDataTables.ruleTableTypes.length; i++) {
            if (GameDataTables.ruleTableTypes[i] == this.script[0]) {
                orderIndex = i;
                break;
            }
        }
        // A type without a table, or a state without a row, gets defaults. Column 1 is -7, which
        // hides the actor, column 4 is -1 for no follow-up, and every other column is 0, meaning
        // no time limit and zero speed.
        if (orderIndex == -1) {
            if (column == 1) {
                return -7;
            }
            if (column == 4) {
                return -1;
            }
            return 0;
        }
        for (int i = 0; i < GameDataTables.ruleTablesAll[orderIndex].length; i++) {
            if (GameDataTables.ruleTablesAll[orderIndex][i][0] == this.state) {
                ruleIndex = i;
                break;
            }
        }
        if (ruleIndex == -1) {
            if (column == 1) {
                return -7;
            }
            if (column == 4) {
                return -1;
            }
            return 0;
        }
        return GameDataTables.ruleTablesAll[orderIndex][ruleIndex][column];
    }

    /**
     * setState runs first so both lookups read the new state's row. The direction argument is 1
     * when that state waits for its animation to end (limit -2), and -1 otherwise.
     */
    void setAction(int action) {
        setState(action);
        int stateValue = lookupStat(1);
        int facingDir;
        if (lookupStat(2) == -2) {
            facingDir = 1;
        } else {
            facingDir = -1;
        }
        applyAction(stateValue, facingDir);
    }

    /**
     * A code of 0 or more starts that animation and clears the hidden flag. -3 only clears the
     * hidden flag, -7 sets it, and any other negative code changes nothing.
     */
    public void applyAction(int actionId, int dir) {
        int code = mapActionCode(actionId);
        if (code >= 0) {
            // These type and script combinations always pass -1 as the direction, whatever the
            // caller gave.
            if ((this.script[0] == 88
                    && this.script[4] == 3
                    && this.script[5] == 4
                    && this.linked != null)
                    || (this.script[0] == 89 && this.script[4] == 5)) {
                setAnimation(code, -1);
            } else {
                setAnimation(code, dir);
            }
            this.flags &= ~4;
        } else if (code == -3) {
            this.flags &= ~4;
        } else if (code == -7) {
            this.flags |= 4;
        }
    }

    /**
     * Some types override the table's action code. -9 is replaced per stage from exitActions
     * using the state (0 to 2) and script[5]. The pickup types 101 to 106 use fixed codes for
     * state 0 and state 1.
     */
    public int mapActionCode(int actionCode) {
        // Only the switch types replace -9, and only in states 0 to 2. In any other state the -9
        // is returned unchanged and applyAction ignores it.
        if ((this.script[0] == 61 || this.script[0] == 52
                || this.script[0] == 71
                || this.script[0] == 81
                || this.script[0] == 78)
                && actionCode == -9) {
            if (this.state == 0) {
                actionCode = GameDataTables.exitActions[Angles.categoryIndex][0][this.script[5]];
            } else if (this.state == 1) {
                actionCode = GameDataTables.exitActions[Angles.categoryIndex][1][this.script[5]];
            } else if (this.state == 2) {
                actionCode = GameDataTables.exitActions[Angles.categoryIndex][2][this.script[5]];
            }
        }
        if (this.script[0] == 105 && this.state == 0) {
            actionCode = 12;
        }
        if (this.script[0] == 106 && this.state == 0) {
            actionCode = 13;
        }
        // For example, type 103 maps to code 11 in state 0 and code 10 in state 1. Other states
        // keep the table value.
        if (this.script[0] == 101
                || this.script[0] == 102
                || this.script[0] == 104
                || this.script[0] == 103) {
            if (this.state == 0) {
                switch (this.script[0]) {
                case 101:
                    actionCode = 5;
                    break;
                case 102:
                    actionCode = 2;
                    break;
                case 103:
                    actionCode = 11;
                    break;
                case 104:
                    actionCode = 8;
                }
            } else if (this.state == 1) {
                switch (this.script[0]) {
                case 101:
                    actionCode = 4;
                    break;
                case 102:
                    actionCode = 1;
                    break;
                case 103:
                    actionCode = 10;
                    break;
                case 104:
                    actionCode = 7;
                }
            }
        }
        return actionCode;
    }

    /**
     * The timer reset and the onStateChange hook run only on a real change. prevState is written
     * every time, so re-entering the same state makes prevState equal the state.
     */
    public void setState(int newState) {
        if (this.state != newState) {
            this.timer = 0;
            onStateChange();
        }
        this.prevState = this.state;
        this.state = newState;
        // States 50 to 59 keep their current motion, as does the player in state 26 on a flying
        // stage. Every other state takes the speed from stat column 3 plus speedBonus and loses
        // any vertical speed.
        if ((newState < 50 || newState >= 60)
                && (!Angles.isFlyingStage() || this.script[0] != 0 || this.state != 26)) {
            this.moveDistance = AppLifecycle.toFixed(lookupStat(3)) + this.speedBonus;
            this.verticalSpeed = 0;
        }
    }

    public void initStats(boolean resetHealth) {
    }

    /**
     * Returns the integers from from to to - 1 in shuffled order, and an empty array when from
     * equals to. The generator is reseeded from the current time on every call, and each slot is
     * swapped with one chosen by randomRange(i, length).
     */
    int[] shuffledRange(int from, int to) {
        AppLifecycle.setSeed(AppLifecycle.currentTime());
        int[] values = new int[to - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = from + i;
        }
        for (int i = 0; i < values.length; i++) {
            int j = AppLifecycle.randomRange(i, values.length);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
        return values;
    }

    public void setMotion(int moveDir, int moveDistance, int verticalSpeed) {
        this.moveDir = moveDir;
        this.moveDistance = moveDistance;
        this.verticalSpeed = verticalSpeed;
    }

    public void setFacing(int newFacing) {
        this.facing = newFacing;
    }

    /**
     * Turns based on the mirror bit, not on facing. An unmirrored actor gets facing 180 and a
     * mirrored one gets 0.
     */
    public void turnAround() {
        if ((this.flags & 1) == 0) {
            setFacing(180);
        } else {
            setFacing(0);
        }
    }

    /**
     * There are two modes. Step mode moves toward the target by stepX/stepY, and facing mode moves
     * along facing by moveDistance. Type 88 always uses facing mode. Vertical motion is applied
     * after either mode.
     */
    public void applyMovement() {
        this.prevX = this.x;
        this.prevY = this.y;
        if ((this.stepX == 0 && this.stepY == 0) || this.script[0] == 88) {
            if (this.moveDistance != 0) {
                // Type 2 in animation 5 moves only on steps 1 to 3, so it stays in place for the
                // rest of that animation.
                if (this.script[0] == 2 && getAnimation() == 5) {
                    if (getStep() < 4 && getStep() > 0) {
                        int step = scaleByTime(this.moveDistance);
                        this.x = projectX(step);
                        this.y = projectY(step);
                    }
                } else {
                    int step = scaleByTime(this.moveDistance);
                    this.x = projectX(step);
                    this.y = projectY(step);
                }
            }
            if (this.moveDir != 0) {
                this.moveDistance += this.moveDir;
                if (this.moveDistance < 0) {
                    this.moveDir = 0;
                    this.moveDistance = 0;
                }
            }
        } else {
            // Snaps onto the target once the remaining gap is smaller than this frame's step. For
            // example, x 96, target 100 and dx 5 give a gap of 4, which is less than 5, so x
            // becomes 100 and stepX is cleared.
            int dx = scaleByTime(this.stepX);
            this.x += dx;
            if (AppLifecycle.abs(this.targetX - this.x) < AppLifecycle.abs(dx)) {
                this.x = this.targetX;
                this.stepX = 0;
            }
            int dy = scaleByTime(this.stepY);
            this.y += dy;
            if (AppLifecycle.abs(this.targetY - this.y) < AppLifecycle.abs(dy)) {
                this.y = this.targetY;
                this.stepY = 0;
            }
        }
        // Runs while airborne or while vertical speed is pending. Landing clamps height to 0 and
        // clears the speed, but non-player types then get gravity added again. The next frame
        // repeats the clamp, so height stays at 0.
        if (this.height > 0 || this.verticalSpeed != 0) {
            int dh = scaleByTime(this.verticalSpeed);
            this.height += dh;
            if (this.height < 0) {
                this.height = 0;
                this.verticalSpeed = 0;
            }
            if (this.script[0] != 0
                    || (this.script[0] == 0
                            && this.state >= 50
                            && this.state <= 59)) {
                this.verticalSpeed += this.gravity;
            }
        }
    }

    // Scales a per-frame amount by the elapsed frame time, capped at 100 ms.
    public static int scaleByTime(int amount) {
        int clamped;
        if (AppLifecycle.frameTime >= 100) {
            clamped = 100;
        } else {
            clamped = AppLifecycle.frameTime;
        }
        // A per-unit amount is spread over 1000 / 15 ms. For example, frameTime 33 and amount 256
        // give 33 * 256 * 15 / 1000 = 126. A 250 ms frame is treated as 100 ms, which gives 1.5
        // times the amount.
        return clamped * amount * 15 / 1000;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Adds the distance times the cosine of facing, shifted right by 8. projectY additionally
     * halves the vertical part, which projectYFrom does not.
     */
    public int projectX(int distance) {
        return this.x + (distance * Angles.cos(this.facing) >> 8);
    }

    public int projectY(int distance) {
        return this.y
                + (distance * Angles.sin(this.facing) >> 8 >> 1);
    }

    public int projectXFrom(int angle, int distance) {
        return this.x + (distance * Angles.cos(angle) >> 8);
    }

    public int projectYFrom(int angle, int distance) {
        return this.y + (distance * Angles.sin(angle) >> 8);
    }

    /**
     * tx and ty are pixels. The gap is split into per-unit steps that applyMovement then scales by
     * frame time, and frames must not be zero. For example, a gap of 1600 fixed units over 8
     * frames gives a step of 200.
     */
    public void moveTowardTarget(int tx, int ty, int frames) {
        setTarget(tx, ty);
        this.stepX = (this.targetX - this.x) / frames;
        this.stepY = (this.targetY - this.y) / frames;
    }

    public void setTarget(int tx, int ty) {
        this.targetX = AppLifecycle.toFixed(tx);
        this.targetY = AppLifecycle.toFixed(ty);
    }

    // Only tile type 1 counts as solid.
    public boolean hasFlag(byte bit) {
        return (1 << bit & 2) != 0;
    }

    /**
     * Samples the tile column at sx at the top, every 16 pixels from top up to bottom rounded down
     * to a tile boundary, and at the bottom. Solid samples add their low five bits, plus 128 for
     * the top end, 32 for a middle sample and 64 for the bottom end, so 0 means the column is
     * clear. For example, top 10 and bottom 40 sample 10, 26 and 40.
     */
    public int scanVertical(Actor other, int sx, int top, int bottom) {
        int mask = 0;
        byte first = Angles.tileAt(sx, top);
        if (other.hasFlag(first)) {
            mask = mask | 31 & first | 128;
        }
        int limit = bottom / 16 * 16;
        for (int y = top; y <= limit; y += 16) {
            byte sample = Angles.tileAt(sx, y);
            if (other.hasFlag(sample)) {
                mask = mask | 31 & sample | 32;
            }
        }
        byte last = Angles.tileAt(sx, bottom);
        if (other.hasFlag(last)) {
            mask = mask | 31 & last | 64;
        }
        return mask;
    }

    /**
     * Same sampling as scanVertical along the row at sy, from left to right.
     */
    public int scanHorizontal(Actor other, int left, int sy, int right) {
        int mask = 0;
        byte first = Angles.tileAt(left, sy);
        if (other.hasFlag(first)) {
            mask = mask | 31 & first | 128;
        }
        int limit = right / 16 * 16;
        for (int x = left; x <= limit; x += 16) {
            byte sample = Angles.tileAt(x, sy);
            if (other.hasFlag(sample)) {
                mask = mask | 31 & sample | 32;
            }
        }
        byte last = Angles.tileAt(right, sy);
        if (other.hasFlag(last)) {
            mask = mask | 31 & last | 64;
        }
        return mask;
    }

    /**
     * The boxes must be loaded from the current frame before the hit box is derived. The onCreate
     * hook then runs after both.
     */
    void updateBoxes() {
        loadBoxes();
        updateCollisionBoxes();
        onCreate();
    }

    void updateCollisionBoxes() {
        int[] box = getBox(0);
        if (box != null) {
            // A width or height of 65535 marks a frame with no hit box. For example, x 100 px with
            // box {-8, -30, 16, 30} gives left 92, top 70, right 108 and bottom 100 px, stored in
            // fixed point.
            if (box[2] != 65535 && box[3] != 65535) {
                this.hitBox[0] = this.x + AppLifecycle.toFixed(box[0]);
                this.hitBox[1] = this.y + AppLifecycle.toFixed(box[1]);
                this.hitBox[2] = this.hitBox[0] + AppLifecycle.toFixed(box[2]);
                this.hitBox[3] = this.hitBox[1] + AppLifecycle.toFixed(box[3]);
                this.hasHitBox = true;
            } else {
                this.hitBox[0] = 0;
                this.hitBox[1] = 0;
                this.hitBox[2] = 0;
                this.hitBox[3] = 0;
                this.hasHitBox = false;
            }
        } else {
            this.hitBox[0] = 0;
            this.hitBox[1] = 0;
            this.hitBox[2] = 0;
            this.hitBox[3] = 0;
            this.hasHitBox = false;
        }
    }

    public void onCreate() {
    }

    /**
     * Returns null when no boxes have been loaded or the index is past the end.
     */
    int[] getBox(int index) {
        if (this.collisionBoxes != null && index < this.collisionBoxes.length) {
            return this.collisionBoxes[index];
        }
        return null;
    }

    /**
     * A frame id of -1 leaves the previous boxes in place. Otherwise a new array is filled, with
     * rectangles read mirrored while the mirror bit is set.
     */
    void loadBoxes() {
        int boxSet = getSpriteFrame();
        if (boxSet != -1) {
            this.boxCount = this.sprite.getFrameElementCount(boxSet);
            this.collisionBoxes = new int[this.boxCount][4];
            int flip = (this.flags & 1) == 0 ? 0 : 1;
            for (int i = 0; i < this.boxCount; i++) {
                this.sprite.getFrameRect(boxSet, i, this.collisionBoxes[i], flip);
            }
        }
    }

    /**
     * Compares the approximate fixed-point distance, shifted right by 8, strictly below distance.
     */
    public boolean isNear(Actor other, int distance) {
        if (approxDistance(other.x - this.x, other.y - this.y) >> 8 < distance) {
            return true;
        }
        return false;
    }

    /**
     * True when the vertical gap in whole pixels is strictly less than distance.
     */
    public boolean isAlignedY(Actor other, int distance) {
        if (AppLifecycle.abs(AppLifecycle.fromFixed(other.y - this.y)) < distance) {
            return true;
        }
        return false;
    }

    public void faceTowards(Actor other, boolean flip) {
        faceDirection(other.x, other.y, flip);
    }

    /**
     * Changes only the mirror bit, never facing. With flip true, a target to the right leaves the
     * actor unmirrored, and a target at the same x counts as being on the left.
     */
    public void faceDirection(int tx, int ty, boolean flip) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        if (dx > 0) {
            if (flip) {
                this.flags &= ~1;
            } else {
                this.flags |= 1;
            }
        } else if (flip) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }
    }

    /**
     * A target at the same y gives facing 270.
     */
    public void faceVertically(Actor other) {
        if (other.y - this.y > 0) {
            this.facing = 90;
        } else {
            this.facing = 270;
        }
    }

    /**
     * The facing points toward the other actor: 0 when it lies to the right, 180 otherwise.
     */
    public void faceHorizontally(Actor other) {
        if (other.x - this.x > 0) {
            this.facing = 0;
        } else {
            this.facing = 180;
        }
    }

    public void faceTarget(Actor other) {
        faceTowardsPoint(other.x, other.y);
    }

    /**
     * Picks the axis with the larger gap, and ties go to the horizontal axis. For example, dx 10
     * and dy -30 give 270.
     */
    public void faceTowardsPoint(int tx, int ty) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                this.facing = 90;
            } else {
                this.facing = 270;
            }
        } else if (dx > 0) {
            this.facing = 0;
        } else {
            this.facing = 180;
        }
    }

    public void faceAwayFrom(Actor other, boolean flip) {
        faceAwayPoint(other.x, other.y, flip);
    }

    /**
     * Faces the opposite way. Vertical facings are used only when flip is true and the vertical
     * gap is larger, otherwise the horizontal opposite is used.
     */
    public void faceAwayPoint(int tx, int ty, boolean flip) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        if (Math.abs(dx) < Math.abs(dy) && flip) {
            if (dy > 0) {
                this.facing = 270;
            } else {
                this.facing = 90;
            }
        } else if (dx > 0) {
            this.facing = 180;
        } else {
            this.facing = 0;
        }
    }

    // Integer approximation of sqrt(dx * dx + dy * dy) using shifts only.
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        // Computes about 0.961 times the larger value plus 0.398 times the smaller value, as
        // 246/256 and 102/256. For example, dx 3 and dy 4 give (4 * 246 + 3 * 102) >> 8 = 1290 >>
        // 8 = 5.
        return (large << 8) + (large << 3) - (large << 4) - (large << 1)
                + (small << 7) - (small << 5) + (small << 3)
                - (small << 1) >> 8;
    }

    /**
     * Only value 0 is handled: this actor hits other. params[0] is the hit amount, and params[1]
     * picks who is frozen for a frame.
     */
    void interact(Actor other, byte value, int[] params) {
        switch (value) {
        case 0:
            // Type 8 in states 23, 24 or 26 stops the actor it hits. A player whose halvesDamage
            // roll passes takes half the amount.
            if (this.script[0] == 8
                    && (this.state == 23 || this.state == 24
                            || this.state == 26)) {
                // The hit target loses all motion here, and the amount is not halved in this case.
                other.setMotion(0, 0, 0);
            } else if (other.script[0] == 0 && other.halvesDamage()) {
                params[0] >>= 1;
            }
            // A hit that takes the last health sends other to state 60. For type 18 it also moves its
            // linked actor onto it, or spawns a type 17 actor at its position.
            if (other.takeDamage(params[0])) {
                other.setAction(60);
                if (other.script[0] == 18) {
                    // The cast requires every type 18 actor to be an Npc. Its linked actor is
                    // moved onto it and put into state 32 with freshly initialised stats.
                    Npc npc = (Npc) other;
                    if (npc.linked != null) {
                        npc.linked.setAction(32);
                        npc.linked.initStats(true);
                        npc.linked.x = npc.x;
                        npc.linked.y = npc.y;
                    } else {
                        npc.spawnActorAt(17, AppLifecycle.fromFixed(npc.x),
                                AppLifecycle.fromFixed(npc.y), 32);
                    }
                }
            } else {
                if (other.flinchesOnHit()) {
                    other.setAction(50);
                }
                // The cast requires the player type to be a PlayerCharacter. A non-fatal hit
                // increments idleCount and records the time of the first such hit.
                if (other.script[0] == 0) {
                    PlayerCharacter pc = (PlayerCharacter) other;
                    if (pc.idleCount == 0) {
                        pc.idleStartTime = AppLifecycle.currentTime();
                    }
                    pc.idleCount++;
                }
            }
            if (other.script[0] == 8) {
                other.setMotion(0, 0, 0);
            }
            // Values 2 to 5 in params[1] freeze the actor that was hit for one frame, and any
            // other value freezes the attacker.
            if (params[1] == 2 || params[1] == 3 || params[1] == 4
                    || params[1] == 5) {
                other.delay = 1;
            } else {
                this.delay = 1;
            }
            // The hit actor takes the attacker's mirror bit, so both sprites face the same way.
            other.flipNext = false;
            if ((this.flags & 1) != 0) {
                other.flags |= 1;
            } else {
                other.flags &= ~1;
            }
            break;
        }
    }

    /**
     * Both arrays are in the order left, top, right, bottom.
     */
    static boolean overlaps(int[] first, int[] second) {
        return AppLifecycle.rectsIntersect(first[0], first[1], first[2], first[3], second[0],
                second[1], second[2], second[3]);
    }

    public void onReset() {
    }

    /**
     * Does nothing when no effect has been attached to this actor.
     */
    public void drawEffects() {
        if (this.effects != null) {
            this.effects.updateAndDraw();
            this.effects.updateElements();
        }
    }

    public void updateEffects() {
        if (this.effects != null) {
            this.effects.drawOverlay();
            this.effects.updateOverlayElements();
        }
    }

    public void setPauseTimer(int pauseTimer) {
        this.pauseTimer = pauseTimer;
    }

    /**
     * Dividing the camera-relative x by 16 makes this layer scroll at one sixteenth of camera
     * speed. For example, 320 px from the camera draws at 20.
     */
    void updateParallaxSixteenth() {
        this.handled = true;
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX) >> 4;
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    /**
     * Half-speed layer, so a camera-relative x of 320 px draws at 160.
     */
    void updateParallaxHalf() {
        this.handled = true;
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX) >> 1;
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    /**
     * Quarter-speed layer, so a camera-relative x of 320 px draws at 80.
     */
    void updateParallaxQuarter() {
        this.handled = true;
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX) >> 2;
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    /**
     * Does nothing while an event is pending. Otherwise x past either area edge jumps to the
     * opposite edge before the drift moves it.
     */
    void wrapAround() {
        this.handled = true;
        if (Angles.eventPending) {
            return;
        }
        int left = Angles.areaBounds[Angles.areaIndex][0];
        int right = Angles.areaBounds[Angles.areaIndex][2];
        if (this.x < AppLifecycle.toFixed(left)) {
            this.x = AppLifecycle.toFixed(right);
        } else if (this.x >= AppLifecycle.toFixed(right)) {
            this.x = AppLifecycle.toFixed(left);
        }
        // On flying stages the actor drifts along angle 225 at script[5] * 6 pixels per unit. Once
        // it is more than 30 px past the left or top edge, it reappears 10 px beyond the right or
        // bottom edge.
        if (Angles.isFlyingStage()) {
            int dist = AppLifecycle.abs(scaleByTime(AppLifecycle.toFixed(this.script[5] * 6)));
            this.x = projectXFrom(225, dist);
            this.y = projectYFrom(225, dist);
            if (AppLifecycle.fromFixed(this.x) < Angles.areaBounds[Angles.areaIndex][0] - 30) {
                this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2] + 10);
            }
            if (AppLifecycle.fromFixed(this.y) < Angles.areaBounds[Angles.areaIndex][1] - 30) {
                this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] + 10);
            }
        } else {
            // On other stages it drifts horizontally by script[5] pixels per unit. More than 30 px
            // past the left edge moves it 10 px beyond the right edge, and more than 30 px past
            // the right edge puts it at pixel x -10.
            int step = scaleByTime(AppLifecycle.toFixed(this.script[5]));
            this.x += step;
            if (AppLifecycle.fromFixed(this.x) < Angles.areaBounds[Angles.areaIndex][0] - 30) {
                this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2] + 10);
            } else if (AppLifecycle.fromFixed(this.x) > Angles.areaBounds[Angles.areaIndex][2] + 30) {
                this.x = AppLifecycle.toFixed(-10);
            }
        }
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    void followPlayerX() {
        this.handled = true;
        // offset is how far the camera has scrolled past the area's left edge. Adding part of it
        // back slows the layer: script[5] of 2, 3 and 4 scroll at 1/2, 3/4 and 7/8 of camera
        // speed, and 5 at full speed. For example, with the camera 200 px in, case 2 gives x -
        // origin + 100.
        int offset = Angles.originX - AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][0]);
        switch (this.script[5]) {
        case 2:
            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX + (offset >> 1));
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
            break;
        case 3:
            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX + (offset >> 2));
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
            break;
        case 4:
            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX + (offset >> 3));
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
            break;
        case 5:
            this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
            this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
            break;
        }
    }

    /**
     * Moves along angle 225 by moveDistance, converted to fixed point and scaled by frame time. It
     * wraps like the flying case of wrapAround, and nothing moves while an event is pending.
     */
    void chaseOffscreen() {
        this.handled = true;
        if (Angles.eventPending) {
            return;
        }
        int dist = scaleByTime(AppLifecycle.toFixed(this.moveDistance));
        this.x = projectXFrom(225, dist);
        this.y = projectYFrom(225, dist);
        if (AppLifecycle.fromFixed(this.x) < Angles.areaBounds[Angles.areaIndex][0] - 30) {
            this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2] + 10);
        }
        if (AppLifecycle.fromFixed(this.y) < Angles.areaBounds[Angles.areaIndex][1] - 30) {
            this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] + 10);
        }
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX);
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    /**
     * In state 80, with script[4] at 0, the script whose id is script[12] is dispatched once. The
     * switch to state 90 keeps it from running again.
     */
    void runEvent() {
        if (this.state == 80) {
            short[] eventScript = Angles.findScript(this.script[12]);
            if (this.script[4] == 0 && eventScript != null) {
                Angles.dispatchCommand(eventScript);
                setAction(90);
            }
        }
    }

    void updateSwitch() {
        // In state 0, script[7] selects the trigger and a non-zero script[6] disables it. State 2
        // writes 1 into script[6], so state 0 treats this switch as already used from then on.
        switch (this.state) {
        case 0:
            // Mode 0 opens once no enemy is left in this area or among the effect actors, except
            // those in states 60, 90 or -2. Type 23 does not count in category 1.
            if (this.script[7] == 0) {
                if (this.script[6] == 0) {
                    int allClear = 1;
                    for (int i = 0; i < Angles.mapObjects[Angles.areaIndex].length; i++) {
                        Actor other = Angles.mapObjects[Angles.areaIndex][i];
                        if (other != null && other.state != 60
                                && other.state != 90 && other.state != -2
                                && Npc.isEnemyType(other.script[0])
                                && (Angles.categoryIndex != 1
                                        || other.script[0] != 23)) {
                            allClear = 0;
                        }
                    }
                    if (Angles.effectFrames != null) {
                        for (int i = 0; i < Angles.effectFrames.length; i++) {
                            Actor other = Angles.effectFrames[i];
                            if (other != null && other.state != 60
                                    && other.state != 90
                                    && other.state != -2
                                    && Npc.isEnemyType(other.script[0])
                                    && (Angles.categoryIndex != 1
                                            || other.script[0] != 23)) {
                                allClear = 0;
                            }
                        }
                    }
                    if (allClear != 0) {
                        // Types 61, 71 and 81 enter state 1 when opened, and the other switch
                        // types enter state 2.
                        if (this.script[0] != 61
                                && this.script[0] != 81
                                && this.script[0] != 71) {
                            setAction(2);
                        } else {
                            setAction(1);
                        }
                    }
                }
            } else if (this.script[7] == 1) {
                // Mode 1 works only in category 4. It fires when a box around the boss, 35 px to
                // each side and from 15 px above to 5 px below, meets this actor's trigger box
                // given by script[10] to script[13].
                if (this.script[6] == 0
                        && Angles.categoryIndex == 4
                        && overlaps(
                                new int[] { Angles.boss.x - AppLifecycle.toFixed(35),
                                        Angles.boss.y - AppLifecycle.toFixed(15),
                                        Angles.boss.x + AppLifecycle.toFixed(35),
                                        Angles.boss.y + AppLifecycle.toFixed(5) },
                                new int[] {
                                        this.x
                                                + AppLifecycle.toFixed(this.script[10]),
                                        this.y
                                                + AppLifecycle.toFixed(this.script[11]),
                                        this.x + AppLifecycle.toFixed(this.script[10]
                                                + this.script[12]),
                                        this.y + AppLifecycle.toFixed(this.script[11]
                                                + this.script[13]) })) {
                    setAction(2);
                    // Also opens the first switch-type actor in room script[8] whose id matches
                    // script[9]. Without a match, no other actor opens.
                    short targetGroup = this.script[8];
                    // Walks the first groupCounts entries of that room and reads script from each,
                    // so none of those entries may be null.
                    byte count = Angles.groupCounts[targetGroup];
                    Actor[] group = Angles.mapObjects[targetGroup];
                    Actor target = null;
                    for (int i = 0; i < count; i++) {
                        if (group[i].script[1] == this.script[9]
                                && (group[i].script[0] == 61
                                        || group[i].script[0] == 52
                                        || group[i].script[0] == 71
                                        || group[i].script[0] == 81
                                        || group[i].script[0] == 78)) {
                            target = group[i];
                            break;
                        }
                    }
                    if (target != null) {
                        target.setAction(2);
                    }
                }
            } else if (this.script[7] == 2) {
            }
            break;
        case 2:
            if (this.script[6] == 0) {
                this.script[6] = 1;
            }
            break;
        }
    }

    /**
     * Puts the actor 50 px in front of the player. A mirrored player gets it on the left, unless
     * the player is within 60 px of the camera's left edge. An unmirrored player gets it on the
     * right, unless the player is within 60 px of originX + 240.
     */
    public void placeNearPlayer() {
        int playerX = Angles.player.x;
        int playerY = Angles.player.y;
        int playerHeight = Angles.player.height;
        int newX;
        if ((Angles.player.flags & 1) != 0) {
            if (Angles.player.x - Angles.originX < AppLifecycle.toFixed(60)) {
                newX = playerX + AppLifecycle.toFixed(50);
            } else {
                newX = playerX - AppLifecycle.toFixed(50);
            }
        } else if (Angles.originX + AppLifecycle.toFixed(240) - Angles.player.x < AppLifecycle.toFixed(60)) {
            newX = playerX - AppLifecycle.toFixed(50);
        } else {
            newX = playerX + AppLifecycle.toFixed(50);
        }
        setPosition(newX, playerY, playerHeight);
    }

    /**
     * All three values are fixed point and are stored as given.
     */
    public void setPosition(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    /**
     * State logic for type 3. State 4 is its idle loop, which queues the next action through the
     * shared nextState. State 1 is a lead-in animation that hands over to that state at its last
     * step.
     */
    void runNpcBehavior() {
        switch (this.state) {
        case 1:
            if (getStep() == getStepLimit() - 1 && nextState != 4) {
                setAction(nextState);
            }
            break;
        case 2:
            // Step 0 moves the actor to the player's x only when Angles.assistCount is 0 or less.
            // The child spawns at the last step only when it is above 0.
            if (getStep() == 0 && Angles.assistCount <= 0) {
                this.x = Angles.player.x;
            }
            if (getStep() == getStepLimit() - 1 && Angles.assistCount > 0) {
                spawnChild(3,
                        AppLifecycle.fromFixed(Angles.player.x)
                                + AppLifecycle.randomRange(-20, 20),
                        AppLifecycle.fromFixed(Angles.player.y)
                                + AppLifecycle.randomRange(-20, 10),
                        2);
            }
            break;
        case 13:
            if (Angles.player.state == 60 && getStep() == getStepLimit() - 1) {
                setAction(19);
            }
            break;
        case 15:
            // At the second-to-last step the actor switches to screen 15, marks the boss active
            // and returns to idle state 4.
            if (getStep() == getStepLimit() - 2) {
                Angles.setScreen(15);
                Angles.bossActive = true;
                setAction(4);
            }
            break;
        case 5:
            // Clears both effect flags that states 17 and 18 set.
            Angles.hpEffectActive = false;
            Angles.mpEffectActive = false;
            break;
        case 17:
        case 18: {
            // Stays 60 px behind the player, 20 px up and 20 px higher, or 60 px ahead when the
            // player is within 60 px of the camera's left edge. The mirror bit turns it toward the
            // player.
            int targetX = Angles.player.x - AppLifecycle.toFixed(60);
            int targetY = Angles.player.y - AppLifecycle.toFixed(20);
            int targetH = Angles.player.height - AppLifecycle.toFixed(20);
            if (Angles.player.x - Angles.originX < AppLifecycle.toFixed(60)) {
                targetX = Angles.player.x + AppLifecycle.toFixed(60);
            }
            if (Angles.player.x > this.x) {
                this.flags &= ~1;
            } else {
                this.flags |= 1;
            }
            setPosition(targetX, targetY, targetH);
            if (getStep() == 8) {
                Angles.effectX = AppLifecycle.fromFixed(this.x - Angles.originX) + (
                        (this.flags & 1) == 0 ? 10 : -10);
                Angles.effectY = AppLifecycle.fromFixed(this.y - Angles.originY) - 48;
                if (this.state == 17) {
                    Angles.hpEffectActive = true;
                } else {
                    Angles.mpEffectActive = true;
                }
            }
            // From step 8 the effect point sweeps around the actor by 20 degrees per step from 270
            // or 180. For example, step 10 while unmirrored gives 310 degrees.
            if (getStep() >= 8) {
                int sprayAngle = ((this.flags & 1) == 0 ? 270 : 180)
                        + (getStep() - 8) * 20;
                Angles.effectX = AppLifecycle.fromFixed(
                        this.x - Angles.originX + 60 * Angles.cos(sprayAngle));
                Angles.effectY = AppLifecycle.fromFixed(this.y - Angles.originY
                        + 60 * Angles.sin(sprayAngle));
            }
            // Restores one fifth of the player's maximum in stats[0] or stats[1] unless the player
            // is in state 60. For example, stats[0] of 200 restores 40.
            if (getStep() == getStepLimit() - 1 && Angles.player.state != 60) {
                spawnChild(3, AppLifecycle.fromFixed(Angles.player.x),
                        AppLifecycle.fromFixed(this.y), 2);
                if (this.state == 17) {
                    Angles.player.restoreHealth(Angles.player.stats[0] / 5);
                } else {
                    Angles.player.restoreMagic(Angles.player.stats[1] / 5);
                }
            }
            break;
        }
        case 19:
            if (getStep() == getStepLimit() - 1) {
                // The global delay is set to the spawned child's step count, so it lasts as long
                // as that child's animation.
                Angles.setDelay(spawnChild(3, AppLifecycle.fromFixed(Angles.player.x)
                        + ((Angles.player.flags & 1) == 0 ? -5 : 5),
                        AppLifecycle.fromFixed(this.y), 3).getStepLimit());
            }
            break;
        case 3:
            if (getStep() == getStepLimit() - 1) {
                Angles.setShake((byte) 20);
                spawnChild(3,
                        AppLifecycle.fromFixed(Angles.player.x)
                                + AppLifecycle.randomRange(-20, 20),
                        AppLifecycle.fromFixed(Angles.player.y)
                                + AppLifecycle.randomRange(-20, 20),
                        2);
                Angles.player.effects.setElementPosition(15, Angles.player.x,
                        Angles.player.y - Angles.player.height - AppLifecycle.toFixed(50), 0, false);
                Angles.player.effects.arrangeCircle(15, 20, 30, 8, 10,
                        Angles.sprites[16], -2, 1);
            }
            break;
        case 4:
            nextState = 4;
            // The toggle works only in categories below 7 or in category 13. It places the actor
            // beside the player, and phase picks state 15 or 16 as the follow-up.
            if ((AppLifecycle.isKeyPressed(6) || forceAction) && (Angles.categoryIndex < 7 || Angles.categoryIndex == 13)) {
                placeNearPlayer();
                if (phase == 1) {
                    phase = 2;
                    setAction(1);
                    nextState = 15;
                    this.flags &= ~4;
                } else if (phase == 2) {
                    phase = 1;
                    setAction(1);
                    nextState = 16;
                    this.flags &= ~4;
                }
                forceAction = false;
            }
            // Wandering, and with it the health and mana checks, is paused during events, while
            // the player is in state 60 and while the player is in states 30 to 35.
            if (!Angles.eventPending && Angles.player.state != 60
                    && (Angles.player.state < 30 || Angles.player.state > 35)) {
                wander();
            }
            // When the player enters state 60, state 13 is queued once through the wasChasing
            // latch. The actor keeps following the player until the player leaves that state.
            if (Angles.player.state == 60) {
                placeNearPlayer();
                if (!wasChasing) {
                    wasChasing = true;
                    setAction(1);
                    nextState = 13;
                    this.flags &= ~4;
                }
            } else {
                wasChasing = false;
            }
            if (Angles.player.x > this.x) {
                this.flags &= ~1;
            } else {
                this.flags |= 1;
            }
            break;
        }
    }

    void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    /**
     * While the cooldown is 0 or less, every call repositions the actor 60 px from the player. At
     * 30% health or below it queues state 17, otherwise at 30% mana or below state 18, with an
     * 80-call cooldown. For example, stats[0] of 150 gives a threshold of 45.
     */
    void wander() {
        if (this.cooldown <= 0) {
            int playerX = Angles.player.x;
            int newY = Angles.player.y - AppLifecycle.toFixed(20);
            int newH = Angles.player.height - AppLifecycle.toFixed(20);
            int newX;
            if ((Angles.player.flags & 1) != 0) {
                if (Angles.player.x - Angles.originX < AppLifecycle.toFixed(60)) {
                    newX = playerX + AppLifecycle.toFixed(60);
                } else {
                    newX = playerX - AppLifecycle.toFixed(60);
                }
            } else if (Angles.originX + AppLifecycle.toFixed(240) - Angles.player.x < AppLifecycle.toFixed(60)) {
                newX = playerX - AppLifecycle.toFixed(60);
            } else {
                newX = playerX + AppLifecycle.toFixed(60);
            }
            setPosition(newX, newY, newH);
            if (Angles.player.health <= Angles.player.stats[0] * 3 / 10) {
                setAction(1);
                nextState = 17;
                this.flags &= ~4;
                setCooldown(80);
            } else if (Angles.player.mana <= Angles.player.stats[1] * 3 / 10) {
                setAction(1);
                nextState = 18;
                this.flags &= ~4;
                setCooldown(80);
            }
        } else {
            this.cooldown--;
        }
    }

    /**
     * Copies this actor's script with a new type and pixel position, which the short cast
     * truncates past the short range. The child faces 180 with the mirror bit clear when this
     * actor is unmirrored, and 0 with it set otherwise.
     */
    Actor spawnChild(int type, int childX, int childY, int action) {
        short[] data = new short[this.script.length];
        for (int i = 0; i < this.script.length; i++) {
            data[i] = this.script[i];
        }
        data[2] = (short) childX;
        data[3] = (short) childY;
        data[0] = (short) type;
        Actor child = Angles.createSprite(data, action);
        if ((this.flags & 1) == 0) {
            child.setFacing(180);
            child.flags &= ~1;
        } else {
            child.setFacing(0);
            child.flags |= 1;
        }
        return child;
    }

    void runFloating() {
        switch (this.state) {
        case 82: {
            // State 82 flies along angle. accel counts down while above 5 and up otherwise, and
            // velocity grows by accel's value before that change. For example, velocity 10 with
            // accel 7 becomes velocity 17 with accel 6.
            int dx = this.velocity * Angles.cos(this.angle) >> 2;
            int dy = this.velocity * Angles.sin(this.angle) >> 2;
            this.x += dx;
            this.y += dy;
            if (this.velocity < this.targetVelocity) {
                int oldVelocity = this.velocity;
                int accelDelta;
                if (this.accel > 5) {
                    accelDelta = this.accel--;
                } else {
                    accelDelta = this.accel++;
                }
                this.velocity = oldVelocity + accelDelta;
                break;
            }
            // Once targetVelocity is reached, the actor enters state 83 and its motion is cleared.
            setAction(83);
            setMotion(0, 0, 0);
            this.jitterX = AppLifecycle.fromFixed(5);
            this.jitterY = AppLifecycle.fromFixed(5);
            break;
        }
        case 83: {
            // Homes toward a point 20 px above the player, closing one fifth of the gap per axis.
            // An axis within 3000 fixed units snaps onto that point.
            int dx = (Angles.player.x - this.x) / 5;
            int dy = (Angles.player.y - AppLifecycle.toFixed(20) - this.y) / 5;
            if (AppLifecycle.abs(Angles.player.x - this.x) < 3000
                    && AppLifecycle.abs(Angles.player.y - AppLifecycle.toFixed(20) - this.y) < 3000) {
                this.x = Angles.player.x;
                this.y = Angles.player.y - AppLifecycle.toFixed(20);
                int gain;
                // A zero bonus still grants 1 point. script[5] values 0 to 3 fill cooldowns slots
                // 2, 0, 3 and 1, capped at 100, and text 5 is shown once on reaching the cap.
                if (Angles.player.statBonuses[19][4] == 0) {
                    gain = 1;
                } else {
                    gain = Angles.player.statBonuses[19][4];
                }
                switch (this.script[5]) {
                case 0:
                    Angles.cooldowns[2] += gain;
                    if (Angles.cooldowns[2] > 100) {
                        Angles.cooldowns[2] = 100;
                        if (Angles.shownTexts[5] == 0) {
                            Angles.runScriptSingle(5);
                        }
                    }
                    break;
                case 1:
                    Angles.cooldowns[0] += gain;
                    if (Angles.cooldowns[0] > 100) {
                        Angles.cooldowns[0] = 100;
                        if (Angles.shownTexts[5] == 0) {
                            Angles.runScriptSingle(5);
                        }
                    }
                    break;
                case 2:
                    Angles.cooldowns[3] += gain;
                    if (Angles.cooldowns[3] > 100) {
                        Angles.cooldowns[3] = 100;
                        if (Angles.shownTexts[5] == 0) {
                            Angles.runScriptSingle(5);
                        }
                    }
                    break;
                case 3:
                    Angles.cooldowns[1] += gain;
                    if (Angles.cooldowns[1] > 100) {
                        Angles.cooldowns[1] = 100;
                        if (Angles.shownTexts[5] == 0) {
                            Angles.runScriptSingle(5);
                        }
                    }
                    break;
                }
                // After collection, state 84 is entered and text 4 runs the first time.
                setAction(84);
                if (Angles.shownTexts[4] == 0) {
                    Angles.runScriptSingle(4);
                }
            } else if (AppLifecycle.abs(Angles.player.x - this.x) < 3000) {
                this.x = Angles.player.x;
                this.y += dy;
            } else if (AppLifecycle.abs(Angles.player.y - AppLifecycle.toFixed(20) - this.y) < 3000) {
                this.y = Angles.player.y - AppLifecycle.toFixed(20);
                this.x += dx;
            } else {
                this.x += dx;
                this.y += dy;
            }
            break;
        }
        }
    }

    /**
     * Keeps the pickup within the area's x range and a 128 px band above the area bottom, and
     * re-places it 5 px inside when it strays.
     */
    void clampToBounds() {
        if (this.x < AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][0])) {
            this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][0] + 5);
        } else if (this.x > AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2])) {
            this.x = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][2] - 5);
        }
        if (this.y < AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128)) {
            this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 128 + 5);
        } else if (this.y > AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3])) {
            this.y = AppLifecycle.toFixed(Angles.areaBounds[Angles.areaIndex][3] - 5);
        }
        // Within 100 px of the player, the pickup covers half the remaining gap each frame and is
        // collected within 5 px. For example, 80 px becomes 40, 20, 10 and then 5 on the fourth
        // frame, which collects it.
        if (approxDistance(Angles.player.x - this.x, Angles.player.y - this.y) <= AppLifecycle.toFixed(
                100)) {
            this.x += Angles.player.x - this.x >> 1;
            this.y += Angles.player.y - this.y >> 1;
            if (approxDistance(Angles.player.x - this.x,
                    Angles.player.y - this.y) <= AppLifecycle.toFixed(5)) {
                if (Angles.shownTexts[2] == 0) {
                    Angles.runScriptSingle(2);
                }
                // State 0 adds 5 to slots 0 to 3, capped at 9999, or 1 to slots 4 and 5, capped at
                // 99. State 1 adds 1 to slots 0 to 3 with no cap check. State 90 follows in every
                // case.
                if (this.state == 0) {
                    switch (this.script[0]) {
                    case 101:
                        Angles.player.abilityCharges[0] += 5;
                        if (Angles.player.abilityCharges[0] > 9999) {
                            Angles.player.abilityCharges[0] = 9999;
                        }
                        break;
                    case 102:
                        Angles.player.abilityCharges[1] += 5;
                        if (Angles.player.abilityCharges[1] > 9999) {
                            Angles.player.abilityCharges[1] = 9999;
                        }
                        break;
                    case 103:
                        Angles.player.abilityCharges[2] += 5;
                        if (Angles.player.abilityCharges[2] > 9999) {
                            Angles.player.abilityCharges[2] = 9999;
                        }
                        break;
                    case 104:
                        Angles.player.abilityCharges[3] += 5;
                        if (Angles.player.abilityCharges[3] > 9999) {
                            Angles.player.abilityCharges[3] = 9999;
                        }
                        break;
                    case 105:
                        Angles.player.abilityCharges[4]++;
                        if (Angles.player.abilityCharges[4] > 99) {
                            Angles.player.abilityCharges[4] = 99;
                        }
                        break;
                    case 106:
                        Angles.player.abilityCharges[5]++;
                        if (Angles.player.abilityCharges[5] > 99) {
                            Angles.player.abilityCharges[5] = 99;
                        }
                        break;
                    }
                } else if (this.state == 1) {
                    switch (this.script[0]) {
                    case 101:
                        Angles.player.abilityCharges[0]++;
                        break;
                    case 102:
                        Angles.player.abilityCharges[1]++;
                        break;
                    case 103:
                        Angles.player.abilityCharges[2]++;
                        break;
                    case 104:
                        Angles.player.abilityCharges[3]++;
                        break;
                    }
                }
                setAction(90);
            }
        }
    }

    /**
     * The cast requires the actor to be an Npc. The result is true when the hit removes the last
     * health, which interact then handles with state 60.
     */
    boolean takeDamage(int value) {
        return ((Npc) this).applyDamage(value);
    }

    int getDefault(int value) {
        return 0;
    }

    boolean flinchesOnHit() {
        return true;
    }

    boolean halvesDamage() {
        return false;
    }

    void respawnFar() {
        this.handled = true;
        // At 496 px or more below the area top the actor always respawns. From 448 px on,
        // randomRange(0, 100) must exceed 90 first. It respawns 256 to 288 px below the top and
        // 640 to 7680 px right of the left edge.
        if (this.y >= AppLifecycle.toFixed(496
                + Angles.areaBounds[Angles.areaIndex][1])) {
            this.y = AppLifecycle.toFixed(AppLifecycle.randomRange(256, 288)
                    + Angles.areaBounds[Angles.areaIndex][1]);
            this.x = AppLifecycle.toFixed(AppLifecycle.randomRange(
                    Angles.areaBounds[Angles.areaIndex][0] + 640,
                    Angles.areaBounds[Angles.areaIndex][0] + 7680));
        } else if (this.y >= AppLifecycle.toFixed(448
                + Angles.areaBounds[Angles.areaIndex][1]) && AppLifecycle.randomRange(0,
                        100) > 90) {
            this.y = AppLifecycle.toFixed(AppLifecycle.randomRange(256, 288)
                    + Angles.areaBounds[Angles.areaIndex][1]);
            this.x = AppLifecycle.toFixed(AppLifecycle.randomRange(
                    Angles.areaBounds[Angles.areaIndex][0] + 640,
                    Angles.areaBounds[Angles.areaIndex][0] + 7680));
        }
        // Drawn as a one-sixteenth-speed layer, like updateParallaxSixteenth.
        this.screenX = AppLifecycle.fromFixed(this.x - Angles.originX) >> 4;
        this.screenY = AppLifecycle.fromFixed(this.y - Angles.originY);
    }

    void updateVisibility() {
        // Visible when script[5] matches the switch, 1 for on and 0 for off. Any other script[5]
        // value keeps it hidden.
        if ((Angles.isSwitchOn() && this.script[5] == 1)
                || (!Angles.isSwitchOn() && this.script[5] == 0)) {
            this.flags &= ~4;
        } else {
            this.flags |= 4;
        }
    }

    void checkNearby() {
        // State 0 opens once no actor in this area has an id in script[1] matching script[6], [7]
        // or [8] outside state 1. If no id matches, it opens at once.
        if (this.state == 0) {
            int allClear = 1;
            for (int i = 0; i < Angles.mapObjects[Angles.areaIndex].length; i++) {
                Actor other = Angles.mapObjects[Angles.areaIndex][i];
                if (other != null
                        && (other.script[1] == this.script[6]
                                || other.script[1] == this.script[7]
                                || other.script[1] == this.script[8])
                        && other.state != 1) {
                    allClear = 0;
                    break;
                }
            }
            if (allClear != 0) {
                setAction(1);
            }
            return;
        }
    }

    void runSpecial() {
        // State 0 watches room script[5]. Each actor there in state 90 calls setAction(1), and a
        // one-group effect is created only the first time.
        if (this.state == 0) {
            for (int i = 0; i < Angles.mapObjects[this.script[5]].length; i++) {
                if (Angles.mapObjects[this.script[5]][i] != null && Angles.mapObjects[this.script[5]][i]
                        .state == 90) {
                    setAction(1);
                    if (this.effects == null) {
                        this.effects = new PixelEffect();
                        this.effects.allocateGroups(1);
                        this.effects.setGroupSize(0, 1);
                    }
                }
            }
        } else if (this.state == 1) {
            // Each frame in state 1 the effect is moved to this actor and reset with sprite 1 plus
            // Angles.randomInt(15). Room 4 uses code 15, room 8 uses 16 and room 10 uses 17.
            this.effects.setElementPosition(0, this.x, this.y, 0, false);
            if (this.script[5] == 4) {
                this.effects.resetElements(0,
                        Angles.sprites[1 + Angles.randomInt(15)], 15, -1);
            } else if (this.script[5] == 8) {
                this.effects.resetElements(0,
                        Angles.sprites[1 + Angles.randomInt(15)], 16, -1);
            } else if (this.script[5] == 10) {
                this.effects.resetElements(0,
                        Angles.sprites[1 + Angles.randomInt(15)], 17, -1);
            }
        }
    }

    boolean isHidden() {
        return false;
    }
}
