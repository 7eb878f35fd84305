package app.game;

public final class Sprite {

    static Sprite current;
    static short[] tmpBounds1 = new short[4];
    static short[] tmpBounds2 = new short[4];
    static short[] tmpBounds3 = new short[4];
    public int cooldown = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] hitBox;
    public int[] velocity;
    public int flags;
    public boolean direction;
    public int energy;
    public int shieldLevel;
    public int kind;
    /** 实体当前模式。 */
    public int mode;
    public int variant;
    private int animFrame;
    public int[] animFrames = null;
    // 衍生子精灵
    public Sprite[] children = null;
    public int state;
    public int nextState;
    public int timer = 0;
    /** 目标 */
    private Sprite target;
    public int stateFlags = 0x1;
    static int sharedCounter;
    public int startX;
    public int aimX;
    public int aimY;
    public int angle;
    public int[] auxData;
    static int selectedIndex = -1;
    static Sprite leader;
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    static boolean scrollLocked;
    static boolean inputLocked;
    static int focusIndex = -1;
    static int lockIndex = -1;
    private static int spawnTimer;
    private static boolean searchDone;
    private int actionFlags;
    private static int keyState;
    private static Sprite escort;
    private static Sprite partner;
    private static int[] tmpInts = new int[4];
    int lastAction = -1;
    int edgeLeft;
    BitmapFont sprite;
    Sprite bonusTarget;
    static int shotCount;
    byte[][] rawData;
    static short[] shapeBuffer;
    private static short[] keyTable = new short[128];
    private static short[] indexTable = new short[256];
    private static int shapeCount;
    private static int[] shapeInfo = new int[5];
    static int[] diffSpeed = new int[] { 2, 2, 1 };
    static final int[][] defaultAni = { new int[0],{ 5569, 0 },
            { 41975809, 0, 16641, 511, -2147483647, 0 },
            { 41975809, 0, 16641, 511 }, new int[0], new int[0],new int[0],new int[0],new int[0],new int[0]};

    private void updateState2() {
        if (kind != 11)
            computeDrawBox(getState(3), getState(4), getState(1), getState(2));

        // Special types in state 30, and every sprite while paused, skip all behavior after the
        // draw box step.
        if (isSpecialType() && state == 30)
            return;
        if (Game.paused())
            return;
        int aniType;
        int[] behaviorArr;
        // Only these kinds have behavior tables; any other kind stops here after the draw box
        // step.
        if (kind == 12) {
            aniType = 0;behaviorArr = runTable[state];
        } else if (kind == 11) {
            aniType = 1;behaviorArr = defaultAni[state];
        } else if (kind == 27) {
            aniType = 2;behaviorArr = idleTable[state];
        } else if (kind == 29) {
            aniType = 3;behaviorArr = hitTable[state];
        } else if(kind == 41) {
            aniType = 4;behaviorArr = dashTable[state];
        }else if (kind == 64) {
            aniType = 8;behaviorArr = chaseTable[state];
        }else if (kind == 43) {
            aniType = 5;behaviorArr = pickTable[state];
        }else if (kind == 55) {
            aniType = 6;behaviorArr = dropTable[state];
        }else if (kind == 57) {
            aniType = 7;behaviorArr = turnTable[state];
        } else
            return;
        if(kind != 11 && sharesHitBox(Game.player)){
            // Kind 11 never sets 0x2 here. A kind 29 sprite that doesn't share the player's hit
            // box runs action 45 instead.
            stateFlags |= 0x2;
        }else if(kind == 29){
            runAction(0x1,0x2D/*45*/,0);
        }
        if(sharesBounds(Game.player)){		//实体间发生碰撞
            setSpeedLevel();
        }
        //时间到达标记
        if(--timer <= 0){
            stateFlags |= 0x20;
            if(isSpecialType() && current != null){
                current.reset();
                current = null;
            }
        }else{
            stateFlags |= 0x80;
        }
        //目标到达标记
        if(animFrames != null){
            // animFrames[8] counts down once per update; it gives 0x40 once it reaches zero and
            // 0x100 while time remains.
            stateFlags |= --animFrames[8] <= 0 ? 0x40:0x100;
        }
        if(!isValidShape(animFrame)){
            stateFlags |= 0x400;
        }
        //是否处于移动方向?
        if(animFrames != null){
            // Velocities are 8.8 fixed point, so >> 8 gives whole pixels (0x200 is 2). Along the
            // axis with the larger gap, 0x1000 is set when the velocity points away from the
            // target in animFrames[0..1], or when both the velocity and the gap are zero.
            int dx = animFrames[0] - (posX + (velocity[2] >> 8));
            int dy = animFrames[1] - (posY + (velocity[3] >> 8));
            if(Math.abs(dx) >= Math.abs(dy)){
                if(((velocity[2] > 0) && (dx < 0)) || ((velocity[2] < 0) && (dx > 0)) || ((velocity[2] == 0) && (dx == 0)))
                    stateFlags |= 0x1000;
            }else{
                if(((velocity[3] > 0) && (dy < 0)) || ((velocity[3] < 0) && (dy > 0)) || ((velocity[3] == 0) && (dy == 0)))
                    stateFlags |= 0x1000;
            }
        }
        //是否在player激活区域?
        int val = posX - Game.cameraX;
        if (val < 0) {
            val = -val;
        }
        if (val > (138 + (boundsWidth() >> 1))) {
            stateFlags |= 0x4000;
        }
        if (isValidShape(animFrame)) {
            if (findShapeKey(scratchValue()) == animFrame)
                stateFlags |= 0x8000;
        }

        if (animFrames != null) {
            // The sum is checked against animFrames[5]..animFrames[6] shifted to 8.8. 0x40000 is
            // set when the sum is outside that range, or when it sits exactly on an edge while
            // velocity[0] + velocity[2] is zero.
            val = velocity[0] + velocity[2] + velocity[4];
            if ((val < (animFrames[5] << 8))
                    || (val > (animFrames[6] << 8))
                    || ((val == velocity[4]) && ((val == (animFrames[5] << 8)) || (val == (animFrames[6] << 8)))))
                stateFlags |= 0x40000;
        }
        if (isBoosting())
            stateFlags |= 0x80000;

        if (animFrames != null) {
            val = velocity[4];
            // 128 is half a pixel in 8.8. 0x200 is set when the player is on one side of
            // velocity[4] and there is still room toward that side within
            // animFrames[5]..animFrames[6].
            if (((val + 128) > (Game.player.posX << 8))
                    && (val + 128) > (animFrames[5] << 8)) {
                stateFlags |= 0x200;
            }else if (((val + 128) < (Game.player.posX << 8))
                    && (val + 128) < (animFrames[6] << 8)) {
                stateFlags |= 0x200;
            }
        }
        // 初始状态处理
        if (state == 0) {
            if(kind == 43)
            {
                Sprite child = Game.spriteById(getState(7));
                children[1] = child;
                child.clearPendingFlags();
            }

            actionFlags = 0x1000004;
            if(aniType == 1){
                actionFlags |= 0x7;
            }

            // aniType 0 skips shape selection and starts directly in state 2.
            if(aniType == 0){
                state = 2;
            }else{
                selectShape(findShapeKey(getState(0)));

                chooseState();
                if (state == 3) {
                    loadShape(animFrame);
                    placeAt(shapeInfo[0] << 8,shapeInfo[1] << 8);
                    clearFlags();
                }
                else {
                    actionFlags &= ~0x1000000;
                }

                if(aniType == 7){
                    runAction(0x1,20/*0x14*/,0);
                }else if(aniType == 5){
                    animFrames[5] = 0;
                    Game.bonusTarget = this;
                    canAct(3);
                    timer = 18;
                    state = 12;

                }
            }
            // actionMap holds -1 where a state has no action to start.
            int action = actionMap[aniType][state];
            if(action != -1){
                canAct(action);
            }
            if(aniType == 3){
                int index;
                // Stored ids are remapped through Game.lookupIndex; a result of -1 keeps the raw
                // value.
                for(index = 5; index <= 7; ++index) {
                    int value = Game.lookupIndex(getState(index));
                    if(value != -1) {
                        setState(index, value);
                    }
                }
            }else if(aniType == 5){
                int index;
                for(index = 8; index <= 13; ++index) {
                    int value = Game.lookupIndex(getState(index));
                    if(value != -1) {
                        setState(index, value);
                    }
                }
                animFrames[4] = 65535;
            }
        }
        // 计算 nextstate
        // Each table entry is a pair: the high bits of the first int hold the flag mask,
        // bits 6-11 the condition type and bits 0-5 the next state (63 means keep searching).
        int oldState = state;

        int tablePos;
        // Only the first pair is chosen by its mask. After that the do-while walks the following
        // pairs in order without rechecking their masks, until one resolves to a state other than
        // 63. Every table must therefore end in a pair that settles on a real state.
        for(tablePos = 0; tablePos < behaviorArr.length; tablePos += 2) {
            if((stateFlags & (behaviorArr[tablePos] >> 12 & 1048575)) != 0) {
                break;
            }
        }
        if(tablePos < behaviorArr.length) {
            int actionIndex;
            do {
                int result;
                result = behaviorArr[tablePos];
                int conditionType = result >> 6 & 0x3F;
                actionIndex = result & 0x3F;
                int condition = behaviorArr[tablePos + 1];

                int hasAction = runAction(stateFlags, conditionType, condition);
                if (hasAction != 63) {
                    actionIndex = hasAction;
                }
                tablePos += 2;
            } while (actionIndex == 0x3f);
            state = actionIndex;
            int nextAction = actionMap[aniType][actionIndex];
            if (nextAction != -1) {
                canAct(nextAction);
            }
            if (oldState != actionIndex) {

                if (actionIndex == 0x1) {
                    flags |= 0x20000;
                    actionFlags &= ~0x4;
                    runAction(stateFlags, 3, -1);
                    clearAction();
                    if (isGrounded())
                        Game.playSound(23);
                }
            }
        }
        // 状态处理开始
        if (state == 1) {
            flags  &= ~0xA0010;
            Game.updateSlot(shieldLevel, 1, false);
            boolean flag;
            if ((actionMap[aniType][state] != -1) || aniType == 4 || aniType == 8 || aniType == 0 || aniType == 6 || aniType == 7) {
                flag = isSettled();
            } else {
                flag = true;
                runAction(stateFlags, 3, -1);
            }
            if (flag) {
                if (isSpecialType()) {
                    enterDeadState();
                    return;
                }
                if ((flags  & 0x80000000) != 0 && bonusTarget == null) {
                    Game.loadFrame(sprite, lastAction, edgeLeft);
                    int xOffset = 0;

                    if(kind == 64 || kind == 57){
                        xOffset = 14;
                    }else{
                        // With frameRect[0] = 4 and frameRect[2] = 16, lastAction 6 gives an
                        // offset of 15, and direction true flips it to -15.
                        switch(lastAction){
                            case 6:
                            case 23:
                            case 25:
                            case 27:
                            case 28:
                                xOffset = Game.frameRect[0] + Game.frameRect[2] - 5;
                                break;
                            case 24:
                            case 26:
                                xOffset = -(Game.frameRect[0] + Game.frameRect[2] - 5);
                                break;
                        }
                    }
                    if(direction){
                        xOffset = -xOffset;
                    }
                    startActionAt(11,(posX + xOffset), posY, 10, 0x4000);
                }
                if ((cooldown > 1) || ((flags  & 0x80000000) == 0)) {
                    Game.remove(this);
                }
                if (aniType == 3) {
                    setFlag(0x80);
                }
            }
            return;
        }
        if ((state == 5) || (state == 4)) {
            clearFlags();
        }else if (state == 3) {
            if (applyShape(animFrame)) {
                selectShape(findShapeKey(shapeInfo[2]));
                chooseState();
                if (state == 3) {
                    loadShape(animFrame);
                    int step = 0x80;
                    int speed = 0x200;

                    // Kind 11 moves with twice the step and a higher speed cap.
                    if (kind == 11) {
                        step = 0x100;
                        speed = 0x480;
                    }
                    moveToward(shapeInfo[0], shapeInfo[1], step,speed);
                }
                else {
                    // Scales by 12/1000, rounded to nearest: 250 gives (3000 + 500) / 1000 = 3,
                    // and anything under 42 gives 0.
                    setWaitFrames((shapeInfo[4] * 12 + 500) / 1000);
                    int action = actionMap[aniType][state];
                    if(action != -1){
                        canAct(action);
                    }
                }
            }else if (oldState != 3) {
                loadShape(animFrame);
                moveToward(shapeInfo[0],shapeInfo[1], 0x80, 0x200);
            }
        }else if ((state == 7) || (state == 6));
        else if (state == 8) {
            if(bonusTarget == null){
                startAction((kind == 29) ? 11 : 10, 11, 0);
            }else if ((bonusTarget.isSettled()
                    && ((bonusTarget.lastAction != 10) && (bonusTarget.lastAction != 11)))
                    || (bonusTarget.lastAction == -1)) {
                startAction(10, 11, 0);
            }

            if (isSpecialType()) {
                if (current == null) {
                    Game.loadFrame(sprite,lastAction,0);
                    int x = posX - (Game.frameRect[2] >> 0x1);
                    int y = posY - Game.frameRect[3];
                    BitmapFont sprite2 = Game.getFont(0xd, 2);
                    Game.loadFrame(sprite2,0xc,0);
                    current = spawnSprite(sprite2, 12, x - Game.frameRect[2], y - Game.frameRect[3], 0xd);
                }
                // The saved count lets a shot fired on this update be detected below; that caps
                // the timer at 18 and ends a child waiting in state 4. children[0] must exist.
                val = shotCount;

                // At most three shots are fired, at counts 0 through 2.
                if (shotCount <= 2) {
                    attackIfInRange();
                    if (tryFire(11,9,4, 5)) {
                        actionFlags &= ~0x4;
                        return;
                    }
                } else if (lastAction == 11) {
                    timer = 0;
                }

                if (val != shotCount){
                    if(timer > 18)
                        timer = 18;
                    if(children[0].state == 4)
                        children[0].timer = 0;
                }
            }
        }
        if ((state != 8) && (bonusTarget != null) && ((state != 1) || (flags & 0x80000000) == 0)){
            clearAction();
        }

        // Facing changes only with nonzero horizontal velocity, so a stopped sprite keeps its last
        // direction.
        if (velocity[2] != 0)
            direction = (velocity[2] > 0);

        // The flags rebuild from 0x1 on every update, so a mask of 0x1 always matches. The early
        // returns above skip this reset, and any flags they leave set are ORed into the next
        // update.
        this.stateFlags = 0x1;
        // 处理碰撞
        if ((Game.player.hitBox != null) && intersects(bounds, Game.player.hitBox) && state != 1
                && (kind != 11 || leader != this) && ! isSpecialType()) {
            if(kind == 29)
                if(state == 8)
                    return;
            trackNearest(this, 1);
        }
    }

    private boolean reduceHealth(int amount) {
        // A sprite without animFrames counts as depleted on any hit. Otherwise it is depleted when
        // health reaches zero or below.
        if(animFrames != null){
            animFrames[2] -= amount;
            if(animFrames[2] <= 0){
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    private void setSpeedLevel() {
        int ind;
        if(kind != 69) {
            ind = 1;
        }else{
            ind = 0;
        }
        // This is the point two-thirds of the way down the player's box: bounds 10 and 40 give (10
        // + 80) / 3 = 30. Power takes precedence. Kind 69 ignores the player's vertical velocity
        // when choosing top or bottom contact.
        int avg = (Game.player.bounds[1] + 2*Game.player.bounds[3]) / 3;
        if(hasPower()){
            addFlags(0x2000);
        }else if((avg <= bounds[1]) && ((ind == 0) || (Game.player.velocity[3] >= 0))){
            addFlags(0x8);
        }else if((avg >= bounds[3]) && ((ind == 0) || (Game.player.velocity[3] < 0))){
            addFlags(0x10);
        }else{
            addFlags(0x4);
        }

    }

    private boolean tryUseItem(int i) {
        if (Game.itemsEnabled) {
            return useItem(i);
        } else {
            return false;
        }
    }

    private boolean useItem(int i) {
        short s1;
        // -1 means no item.
        if((s1 = getState(i)) != -1){
            Game.equipItem(s1);
            Game.activateItem(s1);
            return true;
        }else{
            return false;
        }
    }

    private void updateByState() {        //状态处理
        switch (state) {
            // There is no break, so after steering toward the player this falls through into case
            // 18 and processes input. Each axis is capped at 256 * 7, which is 7 pixels in 8.8; a
            // player 3 pixels away gives 0x300.
            case 7:
                if (posX > Game.player.posX) {
                    velocity[2] = -(Math.min(256 * 7, (posX - Game.player.posX) << 8));
                }
                else {
                    velocity[2] = Math.min(256 * 7, (Game.player.posX - posX) << 8);
                }
                if (posY > Game.player.posY) {
                    velocity[3] = -(Math.min(256 * 7, (posY - Game.player.posY) << 8));
                }
                else {
                    velocity[3] = Math.min(256 * 7, (Game.player.posY - posY) << 8);
                }
            case 18:
                processInput();
                break;
            case 5:
                if (escort != null) {
                    if((escort.applyRetreat())){
                        escort = null;
                        handleCollision();
                    }
                    return;
                }
                // Any key bit outside 0xc0000 ends the move unless 0x200000 is also set. With no
                // such keys, the move ends 180 pixels from startX.
                if ((keyState & ~0xc0000) != 0) {
                    if ((keyState & 0x200000) == 0) {
                        handleCollision();
                    }
                }else if (Math.abs(posX - startX) >= 180) {
                    handleCollision();
                }
                return;
            case 25:
                // Rearranged, this holds when posY <= cameraY - 85. With cameraY at 200 it
                // triggers once posY is 115 or less.
                if ((posY - (Game.cameraY - 138)) - 10 <= 43) {
                    int param = getParam(13);
                    if(param >= 0){
                        sprite = Game.getFont(10, 2);
                        clearModes();
                        startWaiting(param);
                    }
                }
                break;
            case 27:
                // One-shot setup that moves on to state 28 within the same update.
                if(velocity == null){
                    ensureVelocity();
                }
                actionFlags = 0x1000001;
                state = 28;
                return;
            case 28:
                if((isBoosting() || cooldown > 1) && kind == 13){
                    handleCollision();
                    return;
                }else{
                    processInput();
                }
                break;
            case 9:
                if(isSettled()){
                    // 3840 is 15 pixels in 8.8; lastAction 1 pushes left, and any other action
                    // pushes right.
                    push((lastAction == 1) ? -3840 : 3840, 1280);
                    canAct(3);
                    ensureVelocity();
                    actionFlags = 0x1000001;
                    state = 18;
                    return;
                }
                break;
            default:
                if (hasSharedFlag(32)) {
                    if (energy >= 9999) {
                        Game.remove(this);
                        return;
                    }
                }

                flags &= ~0x20000;
                if(Game.bonusTarget != null && Game.bonusTarget.kind == 43 && kind == 13 && getState(2) < 0){
                    state = 27;
                    Game.player.finishRound();
                    return;
                }
                processInput();
                break;

        }

    }

    private void applyMove(int dir, int dis) {
        if (dir == 3) {
            int value = Game.getStat(3);

            if (value > 0) {
                if (value < Game.getStat(7)) {
                    Game.markStat(3);
                }
                Game.setStat(3, Game.getStat(3) + Game.scaleStat(dis, false), true);
                Game.player.showEffect(Game.getFont(14, 2), 0, 1, Game.player.posX, Game.player.posY, 11,
                        40960);
            }
            return ;	//不改变状态
        }else if(dir == 5){
            Game.markStat(1);
            if(dis > 1){
                dis += Game.getStat(dir);
                dis -= 1;
            }else{
                return;		//不改变状态
            }
        }else if(dir == 1){
            if(lastAction >= 3){
                return;
            }else{
                dis = Game.getStat(1) | moveBonus();
            }
        }else{
            dis += Game.getStat(dir);
        }
        Game.setStat(dir, dis, true);
    }

    /**
     * There is one bit per lastAction 0..2: 1, 2 and 4. checkRelease tests the same bit and then
     * switches to action lastAction + 3.
     */
    private int moveBonus() {
        switch(lastAction){
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return 0;
        }
    }

    private void applyTargetEffect(Sprite other) {
        switch(kind){
        case 13:
            // 5 * 1024 is 20 pixels in 8.8, so the sprite is placed 20 pixels above the other
            // sprite's velocity[5].
            placeAt(other.velocity[4] + 0, other.velocity[5] - 5*1024);
            tryStep(1 + 3, lastAction, true);
            actionFlags &= ~0x1;
            clearBounds(Game.catchBounds);
            break;
        case 26:
            placeAt(other.velocity[4] + 0, other.velocity[5] + 0);
            tryStep(7, 2 * 4, true);
            clearAction();
            clearBounds(Game.landBounds);
            break;
        default:
            break;
        }
    }


    private void launch(int force, int val) {
        flags &= ~0x200;
        Game.playSound(5);
        if (force == 1) {
            // Subtraction binds tighter than the shift, so this places the sprite at player Y
            // minus 18, in 8.8 fixed point, 18 pixels above the player.
            placeAt(Game.player.posX << 8, Game.player.posY - 0x12 << 8);
            snapTo(-0x1400, 0x1400);
            // 0x1400 is 20 pixels in 8.8. A val of -1 launches left; anything else launches right.
            velocity[2] = (val == -1 ? -0x1400 : 0x1400);
            actionFlags = 0x1000306;
            Game.onLaunch();
            state = 5;
            // Recorded so state 5 can end the flight after 180 pixels.
            startX = posX; // 开始坐标
            flags |= 0x20000;
        }else{
            placeAt(Game.player.posX << 8, Game.player.posY << 8);
        }
        actionFlags |= 0x200;
        if(kind == 26){
            canAct(9);
        }
    }

    private boolean applyRetreat() {
        // Always succeeds; only the flag added differs by mode.
        if(mode == 6){
            addFlags(0x2000);
            return true;
        }else{
            addFlags(0x10000);
            return true;
        }
    }

    private void handleCollision() {
        switch(kind){
            case 13:
                // This is the same condition as in the default case of updateByState. Such a
                // sprite is held and moved to state 18 instead of being collected.
                if(Game.bonusTarget != null && Game.bonusTarget.kind == 43 && kind == 13 && getState(2) < 0){
                    holdFor(-1);
                    state = 18;
                    return;
                }
                clearFlags();
                setParam0(getState(2) + sprite.getCharWidth(5));
                startLong(5);
                break;
            case 26:
                startWaiting(5);
                break;
            default:
                break;
        }

    }

    private void processInput() {
        copyBounds(Game.player.bounds,tmpBounds2);
        // The player's bounds are cut down to the lowest 0x3F (63) pixels, so only contact with
        // that strip counts. tmpBounds2 is shared static scratch.
        tmpBounds2[1] = (short)(tmpBounds2[3] - 0x3F);

        if (intersects(bounds, tmpBounds2)) {
            final int aim = getParam(12);        //读取type
            countEvent(aim);
            if (kind == 8 && Game.bonusTarget != null) {
                if (Game.bonusTarget.kind == 0x42) {
                    Game.bonusTarget.animFrames[29]--;
                }
            }

            if (aim == 4) {
                // A tracked pickup must be at rest with velocity present, must not already be
                // tracked, and must not be in state 5, 27 or 28.
                if ((state == 5) || (state == 27) ||(state == 28) ||(Game.isTracked(this)) || !hasVelocity() || velocity[2] != 0 || velocity[3] !=0) {
                    return;
                }
                trackNearest(this, 2);
                return;
            }
            final short index = getState(0);
            int effect;

            applyMove(aim, index);
            if (aim == 1) {
                Game.playSound(11);
                Game.updateSlot(shieldLevel, 1, aim == 5);
                Game.remove(this);
                return;
            } else {
                effect = getState(1);
                if ((effect & 0x2) != 0) {
                    Game.player.applyStat(Game.getStat(2));
                    Game.player.showEffect(Game.getFont(14, 2), 0,2, Game.player.posX, Game.player.posY,11, 0xA000);
                }
                if((effect & 0x1) != 0){
                     setParam0(getState(2));
                     clearPendingFlags();
                }else{
                    if(aim != 1){
                        if ((aim == 0)
                                && Game.getStat(0) == 0) {
                            ensureVelocity();
                            // 0xA00 is 10 pixels in 8.8; the sprite is thrown upward and handed to
                            // state 25.
                            velocity[3] = -0xA00;
                            setSpeed(  -0xA00, 0xA00);
                            actionFlags |= 0x40;
                            state = 25;
                            return;
                        }
                        int param = getParam(13);
                        if(param >= 0){
                            sprite = Game.getFont(10, 2);
                            clearModes();
                            startWaiting(param);
                        }else{
                            Game.updateSlot(shieldLevel, 1, aim == 5);
                            Game.remove(this);
                        }
                    }
                    if(aim != 0){
                        Game.playSound(11);
                    }
                }
            }
            clearFlags();
            actionFlags = 0;
        }
    }

    static void resetTimer() {
        Game.player.timer = 0;
        Game.setStat(6, 0, false);
    }

    static boolean isStillMoving() {
        return ((Game.player.timer) > 0 || hasPower());
    }

    private static boolean hasPower() {
        return Game.getStat(6) != 0;
    }

    final void startDelay(int delay) {
        // Ignored while in state 18.
        if (state != 18) {
            flags |= 0x20000;
            state = 9;
            canAct(delay == 1 ? 2 : 1);
        }
    }

    private boolean isBeacon() {
        return kind == 58;
    }

    private void updateTimedState() {
        // The cycle runs 0 to 2, then 2 to 6 when flag 0x10000 is consumed, 6 to 5 once settled,
        // and 5 back to 0 when boosting.
        switch(state){
            case 0:
                flags &= ~0x20000;
                consumeFlag(0x10000);
                actionFlags = 0x1000004;
                state = 2;
                return;
            case 2:
                if(consumeFlag(0x10000)){
                    flags |= 0x20000;
                    canAct(1);
                    state = 6;
                    return;
                }
                break;
            case 5:
                if(isBoosting()){
                    actionFlags &= ~0x4;
                    flags  &= ~0x20000;
                    state = 0;
                    clearFlags();
                    setParam0(60 + sprite.getCharWidth(3));
                    startLong(3);
                    Game.playSound(13);
                }
                break;
            case 6:
                if(isSettled()){
                    canAct(2);
                    velocity[1] = 256 * 4;
                    setSpeed(0, 256 * 20);
                    state = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void checkRelease() {
        int status = Game.getStat(1);

        if((status & moveBonus()) != 0) {
            canAct(lastAction + 3);
        }
    }

}
