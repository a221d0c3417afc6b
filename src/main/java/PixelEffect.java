/**
 * Runs groups of particle elements, where each group holds an array of Element slots with a size,
 * a motion type, an origin and, for emitters, nine spawn parameters. allocateGroups must run
 * first, then setGroupSize, resizeGroup or arrangeDigits gives a group its slots.
 * setElementPosition fills empty or finished slots, and one of the arrange, reset or configure
 * methods starts them and sets the group's motion type. Each frame, updateAndDraw spawns emitter
 * bursts and steps normal elements, while updateElements sends their positions to the particles,
 * draws them and frees finished slots. drawOverlay and updateOverlayElements do the stepping and
 * drawing for drawOnTop elements.
 */
public class PixelEffect {

    int groupSizes[] = new int[0];      //粒子组内粒子总数
    /**
     * The values written are 0 (static), 1 (circle burst), 2 (line drift) and 4 (emitter spiral),
     * and Element.step switches on them.
     */
    int groupTypes[] = new int[0];      //粒子组的运动方式
    /**
     * Sprite sheet that configureEmitter stores for each group; updateAndDraw starts every spawned
     * element with it.
     */
    SpriteSheet[] groupEmitters;

    public PixelEffect() {
    }

    /**
     * Counts updateAndDraw calls and is shared by every group. Only configureEmitter resets it, so
     * all emitter groups burst on the same frame grid.
     */
    int      frameCounter = 0;
    /**
     * Next emitter slot to spawn into, shared by all type 4 groups. Only configureEmitter sets it
     * back to 0.
     */
    int      elementCursor   = 0;
    /**
     * Nine emitter values per group in the fixed layout set by configureEmitter; read only for
     * type 4 groups.
     */
    int[][]  groupParams;
    /**
     * x, y and delay from the last setElementPosition call; x and y are the centre for emitter
     * spawns and for the type 4 spiral.
     */
    int[][]  groupOrigins;
    /**
     * Written by updateElements: true when no live normal element of the group is still
     * unfinished.
     */
    boolean[] groupDone;

    /**
     * Replaces every per-group array and drops all existing elements. Each row stays null with
     * size 0, so the per-frame loops skip it until setGroupSize is called.
     */
    public void allocateGroups(int count) {
        elements    = new Element[count][];
        groupSizes  = new int[count];
        groupTypes  = new int[count];
        groupParams = new int[count][];
        groupOrigins = new int[count][3];
        groupEmitters = new SpriteSheet[count];
        groupDone   = new boolean[count];
    }

    /**
     * Gives the group fresh null slots and drops its previous elements; setElementPosition must
     * fill them before an arrange call.
     */
    public void setGroupSize(int index, int size) {
        elements[index] = new Element[size];
        groupSizes[index]=size;
    }

    /**
     * Only null or finished slots get a new Element, so running particles keep their place. A new
     * Element is still marked finished, which lets the arrange methods start it.
     */
    public void setElementPosition(int group, int x, int y, int delay, boolean drawOnTop) {
        for (int k = 0; k < groupSizes[group]; k++) {
            if (elements[group][k] == null || elements[group][k].finished) {
                elements[group][k]= new Element();
                elements[group][k].setPosition(x, y);
                elements[group][k].setDelay(delay);
                elements[group][k].drawOnTop = drawOnTop;
            }
        }
        // The origin is recorded even when no slot was replaced.
        groupOrigins[group][0] = x;
        groupOrigins[group][1] = y;
        groupOrigins[group][2] = delay;
    }

    /**
     * Starts each finished slot as a burst that moves outward, with motion type 1. Slot k is aimed
     * at 360/size*k degrees using integer division: with 7 slots the step is 51, so the angles are
     * 0, 51, …, 306.
     */
    public void arrangeCircle(int index, int radius, int vertical, int minSpeed, int maxSpeed, SpriteSheet particle, int ground, int drawMode) {
        int angle, speed, k;
        for (k = 0; k < groupSizes[index]; k++) {
            if (elements[index][k] == null) {
                // The assert reports a slot that setElementPosition never filled; the loop then
                // goes on to the next slot.
                AppLifecycle.assertCondition(false, "Pixel Effect element is null.Plz call AddEffectPosInfo(int index,int x,int y,int flag) first");
                continue;
            } else if (!elements[index][k].finished) {
                // Running elements are left alone, so calling this again does not restart them.
                continue;
            }

            speed = AppLifecycle.randomRange(minSpeed, maxSpeed);
            angle = 360 / groupSizes[index] * k;
            // Damping starts at half the speed: a speed of 6 gets damping 3, and Element.step
            // halves the damping on each step.
            int damping = speed >> 1;
            int range = AppLifecycle.randomRange(0, radius);
            elements[index][k].posX += range * Angles.cos(angle);
            elements[index][k].posY += range * Angles.sin(angle);
            elements[index][k].setMotion(speed, damping, angle);

            // A ground of -2 gives each element a random time argument from 1 to 5 instead of a
            // shared one.
            if (ground == -2) {
                elements[index][k].start(particle, AppLifecycle.randomRange(1, 5), drawMode);
            } else {
                elements[index][k].start(particle, ground, drawMode);
            }
        }

        groupTypes[index] = 1;
    }

    /**
     * Starts finished slots as a band that drifts, with motion type 2. Each element is offset
     * sideways within |width|, on the side given by width's sign, and down by up to vertical.
     */
    public void arrangeLine(int index, int width, int vertical, int minSpeed, int maxSpeed, SpriteSheet particle, int ground, int drawMode) {
        for (int k = 0; k < groupSizes[index]; k++) {
            if (elements[index][k] == null) {
                AppLifecycle.assertCondition(false, "Pixel Effect element is null.Plz call AddEffectPosInfo(int index,int x,int y,int flag) first");
                continue;
            } else if (!elements[index][k].finished) {
                continue;
            }

            // The random offset is drawn in plain units and turned to fixed point with toFixed
            // before it is added to the position.
            int range = AppLifecycle.randomRange(0, AppLifecycle.abs(width));
            if (width < 0) {
                elements[index][k].posX -= AppLifecycle.toFixed(range);
            } else {
                elements[index][k].posX += AppLifecycle.toFixed(range);
            }
            elements[index][k].posY += AppLifecycle.toFixed(AppLifecycle.randomRange(0, vertical));

            // Callers pass a direction range in degrees as minSpeed..maxSpeed; the angleOf value,
            // a few degrees for a wide flat band, serves as the speed.
            int direction = AppLifecycle.randomRange(minSpeed, maxSpeed);
            // The speed is the angleOf of |width| and vertical plus a random part up to
            // angleOf(width, vertical). Its damping is 0, so the drift stays steady.
            range = AppLifecycle.randomRange(0, AppLifecycle.angleOf(width, vertical));
            int angle = range + AppLifecycle.angleOf(AppLifecycle.abs(width), vertical);
            elements[index][k].setMotion(angle, 0, direction);

            if (ground == -2) {
                elements[index][k].start(particle, AppLifecycle.randomRange(1, 5), drawMode);
            } else {
                elements[index][k].start(particle, ground, drawMode);
            }
            // Each element draws its own palette at random from the sheet's palette count.
            elements[index][k].particle.setPalette(AppLifecycle.randomRange(0, particle.getPaletteCount()));
        }
        groupTypes[index] = 2;
    }

    /**
     * Restarts finished slots in place with zero motion. Type 0 makes step only advance their
     * animation.
     */
    public void resetElements(int index, SpriteSheet particle, int ground, int drawMode) {        
        for (int k = 0; k < groupSizes[index]; k++) {
            if (elements[index][k] == null) {
                AppLifecycle.assertCondition(false, "Pixel Effect element is null.Plz call AddEffectPosInfo(int index,int x,int y,int flag) first");
                continue;
            } else if (!elements[index][k].finished) {
                continue;
            }

            elements[index][k].setMotion(0, 0, 0);
            elements[index][k].start(particle, ground, drawMode);
        }

        groupTypes[index] = 0;
    }

    /**
     * Rebuilds the group as one element per decimal digit of number, drawn as a centred static
     * label. The first pass counts digits and adds up their frame widths. The second pass places
     * them.
     */
    public void arrangeDigits(int index, int x, int y, int number, SpriteSheet particle, int style) {
        int m = number;
        int arraySize = 0;
        int offsetX = 0;
        int height = 0;
        // Zero needs its own branch because the digit loop would not run for it.
        if (number == 0) {
            arraySize++;
            offsetX += particle.getRectWidth(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][m], 0));
        } else {
            while (m != 0) {
                int digit = m % 10;
                m = m / 10;
                offsetX += particle.getRectWidth(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][digit], 0));
                arraySize++;
            }
        }

        // The total width is turned to fixed point and then halved, so the label spans from x
        // minus half to x plus half.
        offsetX = AppLifecycle.toFixed(offsetX);
        offsetX = offsetX >> 1;

        // The group's slots are replaced whatever size they had before.
        elements[index] = new Element[arraySize];
        groupSizes[index] = arraySize;

        arraySize = 0;
        int usedWidth = 0;
        m = number;
        if (number == 0) {
            height = AppLifecycle.toFixed(particle.getRectHeight(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][m], 0)));
            usedWidth += AppLifecycle.toFixed(particle.getRectWidth(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][m], 0)));
            elements[index][arraySize] = new Element();
            // y minus height puts the digit's bottom edge on y.
            elements[index][arraySize].setPosition(x + offsetX - usedWidth, y - height);
            // The digit's frame id is passed as start's time argument.
            elements[index][arraySize].start(particle, ItemConfig.digitFrames[style][m], 1);
        } else {
            // Digits come out least significant first. For 42, slot 0 holds 2 at x+offsetX-w2, and
            // slot 1 holds 4 at x+offsetX-w2-w4, to the left of it.
            while (m != 0) {
                int digit = m % 10;
                m = m / 10;
                height = AppLifecycle.toFixed(particle.getRectHeight(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][digit], 0)));               
                // usedWidth is the running width of the digits placed so far. It adds this digit's
                // width so the digit ends up to the left of the previous one.
                usedWidth += AppLifecycle.toFixed(particle.getRectWidth(particle.getGroupVertexModuleId(ItemConfig.digitFrames[style][digit], 0)));
                elements[index][arraySize] = new Element();
                elements[index][arraySize].setPosition(x + offsetX - usedWidth, y - height);
                elements[index][arraySize].start(particle, ItemConfig.digitFrames[style][digit], 1);                
                arraySize++;
            }
        }
        groupTypes[index] = 0;
    }

    /**
     * elements[group][slot]; a null slot is empty or has been freed after its particle finished.
     */
    Element[][] elements = new Element[0][];
    /**
     * Turns a group into an emitter (type 4). The slot count is taken from the group's current
     * array, so setGroupSize or resizeGroup must come first.
     */
    public void configureEmitter(int index, int spread, int radius, int startAngle, int endAngle, int speed, int spawnChance, int minTime, int maxTime, SpriteSheet p) {
        groupParams[index] = new int[9];        //发射器参数：粒子数、半径、散布、角度范围、速度、发射间隔、时间范围

        groupParams[index][0] = elements[index].length;          //粒子组中的粒子总数
        groupParams[index][1] = radius;
        groupParams[index][2] = spread;
        // Index 3 holds endAngle and index 4 holds startAngle; updateAndDraw draws its angles
        // between them.
        groupParams[index][3] = endAngle;
        groupParams[index][4] = startAngle;
        groupParams[index][5] = speed;
        groupParams[index][6] = spawnChance;
        groupParams[index][7] = minTime;
        groupParams[index][8] = maxTime;
        groupEmitters[index] = p;

        groupTypes[index] = 4;
        
        // Resetting the shared counters restarts spawning for every emitter group, not just this
        // one.
        frameCounter = 0;
        elementCursor   = 0;
    }

    /**
     * Steps the motion of all normal elements and, for emitters, spawns new ones. Drawing happens
     * later in updateElements.
     */
    public void updateAndDraw() {        
        int pixelCount;

        int base;

        for (int j = 0; j < groupSizes.length; j++) {
            if (groupTypes[j] == 4) {
                // A burst happens when frameCounter is a multiple of spawnChance: with 4, on
                // frames 0, 4, 8 and so on. A spawnChance of 0 makes the % throw
                // ArithmeticException.
                if (frameCounter % groupParams[j][6] == 0) {
                    // Each burst fills up to this many slots from the cursor and stops at the slot
                    // count. The cursor never wraps here, so spawning ends once every slot has
                    // been passed.
                    pixelCount = AppLifecycle.randomRange(3, 7);
                    base = elementCursor;
                    while (elementCursor < base + pixelCount && elementCursor < groupParams[j][0]) {
                        // A slot still running from an earlier burst is passed over; a freed
                        // (null) slot is filled again.
                        if (elements[j][elementCursor] != null && elements[j][elementCursor].updating) {
                            elementCursor++;
                            continue;
                        }

                        elements[j][elementCursor] = new Element();
                        // A random target radius of up to twice spread; the type 4 spiral shrinks
                        // toward it.
                        int spread = AppLifecycle.randomRange(0, groupParams[j][2] << 1);
                        int radius = groupParams[j][1];
                        int angle = AppLifecycle.randomRange(groupParams[j][4], groupParams[j][3]);
                        // The motion angle set below is arc+180, which is the spawn angle plus 90,
                        // at right angles to the radius.
                        int arc = angle - 90;
                        // The spawn point lies on a circle of the given radius around the group
                        // origin.
                        int px = groupOrigins[j][0] + radius * Angles.cos(angle);
                        int py = groupOrigins[j][1] + radius * Angles.sin(angle);
                        int time = AppLifecycle.randomRange(groupParams[j][7], groupParams[j][8]);
                        elements[j][elementCursor].setPosition(px, py);
                        elements[j][elementCursor].start(groupEmitters[j], time, -1);
                        elements[j][elementCursor].setMotion(groupParams[j][5], 0, arc + 180);
                        // offsets[0] is the radius to end at and offsets[1] the current radius,
                        // both in fixed point. Step case 4 shrinks offsets[1] down to offsets[0].
                        elements[j][elementCursor].setOffsets(new int[]{AppLifecycle.toFixed(spread), AppLifecycle.toFixed(radius)});
                        elementCursor++;                        
                    }
                }
            } else if (groupTypes[j] == 5) {
            }

            // drawOnTop elements are skipped here and stepped in drawOverlay.
            for (int k = 0; k < groupSizes[j]; k++) {
                if (elements[j][k] != null && !elements[j][k].drawOnTop) {
                    elements[j][k].step(groupTypes[j], j);
                }
            }
        }

        frameCounter++;
    }

    /**
     * Steps only the drawOnTop elements. It neither spawns nor advances frameCounter.
     */
    public void drawOverlay() {
        for (int j = 0; j < groupSizes.length; j++) {
            for (int k = 0; k < groupSizes[j]; k++) {
                if (elements[j][k] != null && elements[j][k].drawOnTop) {
                    elements[j][k].step(groupTypes[j], j);
                }
            }
        }
    }

    /**
     * For each live, updating normal element, sends its position to the particle and draws it. The
     * slot is freed once the particle reports that it has finished.
     */
    public void updateElements() {
        for (int j = 0; j < groupSizes.length; j++) {
            // An empty group, or one whose slots are all null, counts as done.
            boolean done = true;
            for (int k = 0; k < groupSizes[j]; k++) {
                if (elements[j][k] != null && !elements[j][k].drawOnTop && elements[j][k].updating) {
                    elements[j][k].update();
                    if (elements[j][k].particle.isFinished()) {
                        elements[j][k] = null;
                    }
                    // The null check is needed again because the line above may have just freed
                    // this slot.
                    if (elements[j][k] != null) {
                        if (!elements[j][k].finished) {
                            done = false;
                        }
                    }
                }
            }
            groupDone[j] = done;
        }
    }

    /**
     * Overlay counterpart of updateElements. It does not check updating and does not set
     * groupDone.
     */
    public void updateOverlayElements() {
        for (int j = 0; j < groupSizes.length; j++) {
            for (int k = 0; k < groupSizes[j]; k++) {
                if (elements[j][k] != null && elements[j][k].drawOnTop) {
                    elements[j][k].update();
                    if (elements[j][k].particle.isFinished()) {
                        elements[j][k] = null;
                    }
                }
            }
        }
    }

    /**
     * Drops the group's elements and gives it newsize null slots, the same as setGroupSize.
     */
    void resizeGroup(int index, int newsize) {
        elements[index] = null;
        elements[index] = new Element[newsize];
        groupSizes[index] = newsize;
    }

    /**
     * Null slots count as finished, so an empty or fully freed group returns true. The loop stops
     * at the first running element.
     */
    boolean isGroupFinished(int index) {
        boolean allFinished = true;

        for (int k = 0; k < groupSizes[index]; k++) {
            if (elements[index][k] == null) {
                continue;
            }
            if (!elements[index][k].finished) {
                allFinished = false;
                break;
            }
        }

        return allFinished;
    }

    // 将组内所有粒子设置到同一坐标
    public void moveGroup(int index, int x, int y) {
        // Every slot must be non-null, or this throws NullPointerException.
        for (int k = 0; k < groupSizes[index]; k++) {
            elements[index][k].setPosition(x, y);
        }
    }

    /**
     * Restarts every slot, running ones included; a null slot throws.
     */
    public void restyleGroup(int index, SpriteSheet p, int time, int style) {
        for (int k = 0; k < groupSizes[index]; k++) {
            elements[index][k].start(p, time, style);
        }
    }

    /**
     * Only sets wobbling on each live element. That flag changes motion only in type 2 steps.
     */
    public void stopGroup(int index) {
        for (int k = 0; k < groupSizes[index]; k++) {
            if (elements[index][k] == null) {
                continue;
            }
            if (!elements[index][k].wobbling) {
                elements[index][k].wobbling = true;
            }
        }
    }

    /**
     * One particle: a fixed-point world position, its motion values, the Particle it draws through
     * and the flags that the group loops check.
     */
    private class Element {

        /**
         * posX and posY are fixed-point world coordinates; update turns them into screen
         * positions.
         */
        int posX;
        int posY;
        int speed;
        int damping;
        int angle; //0-360
        Particle particle;
        /**
         * wobble is the sideways push while wobbling, and it shrinks by wobbleStep on each type 2
         * step.
         */
        int wobble;
        int wobbleStep;
        /**
         * Used only by type 4: index 0 is the target radius and index 1 the current radius.
         */
        int[] offsets;
        /**
         * True when the slot may be reused by setElementPosition or an arrange call.
         */
        boolean finished;
        boolean visible;
        boolean wobbling;
        boolean drawOnTop;
        boolean started;
        boolean updating;
        /**
         * Phase of the type 4 spiral: 0 waits one step, 1 spirals inward, 2 holds at the target
         * radius.
         */
        byte phase;

        {
            // A new element is finished but not started, so step ignores it until start is called.
            particle = new Particle();
            finished = true;
            visible = true;
            wobbling = false;
            drawOnTop = false;
            started = false;
            updating = false;
            phase = 0;
        }

        void setPosition(int x, int y) {
            posX = x;
            posY = y;
        }

        /**
         * speed and damping are turned to fixed point. wobble is reset to 8 with a step of -2, so
         * a wobble runs out after 4 steps.
         */
        void setMotion(int speed, int damping, int angle) {
            this.speed = AppLifecycle.toFixed(speed);
            this.damping = AppLifecycle.toFixed(damping);
            this.angle = angle;
            wobble = AppLifecycle.toFixed(8);
            wobbleStep = AppLifecycle.toFixed(-2);
        }

        /**
         * Marks the element running: it is unfinished, updated and stepped.
         */
        void start(SpriteSheet info, int time, int type) {
            particle.setSprite(info);
            particle.setAnimation(time, type);
            finished = false;
            updating = true;
            started = true;
        }

        void setOffsets(int[] offsets) {
            this.offsets = offsets;
        }

        void setDelay(int delay) {
            particle.setTransform(delay);
        }

        /**
         * Moves the element according to its group's motion type, then advances its animation.
         * Nothing happens before start has been called.
         */
        void step(int type, int gid) {
            if (!started) {
                return;
            }

            switch (type) {
                case 0: {
                    break;
                }

                // 径向惯性移位，速度衰减到阈值以下时重新选取角度
                case 1: {
                    // Once speed falls below 2 it is reset to 5 and the element is re-aimed
                    // between 70 and 110 degrees. With speed 6 and damping 3 the speed goes 3,
                    // then 1.5, so the third step re-aims.
                    if (speed < AppLifecycle.toFixed(2)) {
                        speed = AppLifecycle.toFixed(5);
                        angle = AppLifecycle.randomRange(0, 20);
                        angle *= Angles.randomSign();
                        angle += 90;
                        int move = Actor.scaleByTime(speed);
                        // The cos and sin products are shifted right by 8 to bring them back to
                        // the position's scale.
                        posX = posX + (move * Angles.cos(angle) >> 8);
                        posY = posY + (move * Angles.sin(angle) >> 8);
                    } else {
                        speed = speed - damping;
                        damping = damping >> 1;
                        int move = Actor.scaleByTime(speed);
                        posX = posX + (move * Angles.cos(angle) >> 8);
                        posY = posY + (move * Angles.sin(angle) >> 8);
                    }
                    break;
                }

                case 2: {

                    int move = Actor.scaleByTime(speed);
                    int walk = 0;

                    // 径向运动，摆动时叠加逐渐减小的横向偏移
                    if (wobbling) {
                        wobble = wobble + wobbleStep;
                        if (wobble < 0) {
                            wobble = 0;
                        }
                        if (angle > 90 && angle < 180) {
                            walk = -Actor.scaleByTime(wobble);
                        } else if (angle < 90 && angle > 0) {
                            walk = Actor.scaleByTime(wobble);
                        }
                        posX = posX + (move * Angles.cos(angle) >> 8) + walk;
                    } else {
                        posX = posX + (move * Angles.cos(angle) >> 8);
                    }
                    posY = posY + (move * Angles.sin(angle) >> 8);
                    break;
                }

                // 绕组原点旋转并向内收缩
                case 4: {

                    Actor.scaleByTime(speed);
                    // The distance is measured before the element moves, so it reflects the
                    // position from the previous step.
                    int distance = Actor.approxDistance(groupOrigins[gid][0] - posX, groupOrigins[gid][1] - posY);
                    switch (phase) {
                        case 0:
                            phase++;
                            particle.updateAnimation();
                            return;

                        case 1:

                            // 按当前半径定位
                            posX = (offsets[1] * Angles.cos(angle) >> 8) + groupOrigins[gid][0];
                            posY = (offsets[1] * Angles.sin(angle) >> 8) + groupOrigins[gid][1];

                            // 旋转并缩小半径
                            angle = angle - 10;
                            offsets[1] = offsets[1] - speed;
                            if (AppLifecycle.abs(distance - offsets[0]) < speed) {
                                phase++;
                            }
                            particle.updateAnimation();
                            return;

                        case 2:
                            // In phase 2 the element sits on the target radius with a small random
                            // turn and is marked finished, though it keeps being stepped until its
                            // slot is freed.
                            posX = (offsets[0] * Angles.cos(angle) >> 8) + groupOrigins[gid][0];
                            posY = (offsets[0] * Angles.sin(angle) >> 8) + groupOrigins[gid][1];

                            angle = angle - AppLifecycle.randomRange(3, 10);
                            finished = true;
                            particle.updateAnimation();
                            return;
                    }
                }
            }
            // Types 0, 1 and 2, and any other value, advance the animation once per step here;
            // type 4 does it inside its phases.
            particle.updateAnimation();
        }

        /**
         * Subtracts Angles.originX and Angles.originY from the fixed-point world position, turns
         * the result into plain units and draws the particle there.
         */
        void update() {
            int offX = posX - Angles.originX;
            int offY = posY - Angles.originY;
            offX = AppLifecycle.fromFixed(offX);
            offY = AppLifecycle.fromFixed(offY);

            particle.setPosition(offX, offY);
            particle.draw();
        }
    }
}
