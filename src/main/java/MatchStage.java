/**
 * Mini-game scene in which items scroll across three lanes. Load steps
 * (handleMessage while loading):
 * <pre>
 *  1 load player + target sprites
 *  2 load pointer sprite
 *  3 build item pool
 *  4 set HUD icon
 *  5 allocate scroll remainders
 *  6 start running
 * </pre>
 * Release steps:
 * <pre>
 *  5 drop scroll remainders
 *  6 release item pool
 *  7 release pointer
 *  8 release player
 *  9 release target
 * </pre>
 * When the pointer touches an item the player loses an option and the
 * pointer blinks for a short cooldown.
 */
public final class MatchStage implements Scene, ClickListener {

    /**
     * Anchors on the player and target sprites: the target follows the player anchor, the pointer
     * follows the target anchor, and the three lane anchors give the y where items spawn in each
     * lane.
     */
    private static final int CHASE_PLAYER = 5066;
    private static final int CHASE_FOLLOW_POINTER = 5009;
    private static final int ANCHOR_PLAYER = 5019;
    private static final int LANE_LEFT_Y = 5065;
    private static final int LANE_MIDDLE_Y = 5064;
    private static final int LANE_RIGHT_Y = 5067;
    /**
     * Fixed number of item sprites reused for spawning; a spawn is dropped when every slot is
     * active.
     */
    private static final int ITEM_POOL = 9;
    private static final int PHASE_ENDLESS = 10;
    private static final int PHASE_DOUBLE_SPAWN = 11;
    private static final int PHASE_FAST_SPAWN = 12;

    private GameScreen context;
    private MenuScreen hud;

    private Sprite player;
    private Sprite target;
    private Sprite pointer;
    private Sprite[] slots;
    /**
     * Lifecycle: 1 while loading, 2 while releasing, 0 before the round starts, 6 while the intro
     * queue plays, 3 while running, 4 after a timed result and 5 after a tournament score.
     */
    private int state;
    /**
     * An item is active while posX > -margin; inactive items are parked at -2 * margin and spawns
     * enter at screen width plus margin.
     */
    private int margin;
    /**
     * Leftover movement per slot, in thousandths of a pixel, so that 120 px/s survives small frame
     * steps. With dt 16, 1920 moves 1 px and keeps 920; the next frame moves (1920 + 920) / 1000 =
     * 2 px.
     */
    private int[] carry;
    private int phase;
    /** Countdown (ms), shown when not in hard mode. */
    private int timer;
    /**
     * Milliseconds until the next spawn; chooseSpawnDelay sets it again after each spawn.
     */
    private int spawnDelay;
    /**
     * Items that scrolled off the left edge. It is the tournament score and shortens tournament
     * spawn delays by one ms per item.
     */
    private int missed;
    /** -1, 0=left, 1=middle, 2=right — current pointer lane. */
    private int lane;
    /**
     * -1 when idle and 2000 after a touch. While positive, touches are ignored and the pointer
     * blinks.
     */
    private int cooldown;

    public MatchStage(GameScreen context, MenuScreen hud) {
        this.context = context;
        this.hud = hud;
    }

    @Override
    public final void start() {
        state = 1;
        context.showDialogOnTop(10, 42, 30);
        context.setCallback(this);
    }

    @Override
    public final void release() {
        state = 2;
        context.showDialogPlain(10);
        context.setCallback(this);
    }

    @Override
    public final void draw(Canvas2 ctx) {
        player.draw(ctx);

        // Items outside the pointer's lane are drawn before the pointer and items in its lane
        // after it, so they overlap the pointer.
        for (int index = ITEM_POOL - 1; index >= 0; index--) {
            if (slots[index].posX > -margin && slots[index].data[0] != lane) {
                slots[index].draw(ctx);
            }
        }

        // Blinks in 100 ms steps: 1950 gives 19, which is odd, so the pointer is hidden; 1850
        // gives 18, so it is shown.
        if (cooldown < 0 || (cooldown / 100) % 2 == 0) {
            pointer.draw(ctx);
        }

        for (int index = ITEM_POOL - 1; index >= 0; index--) {
            if (slots[index].posX > -margin && slots[index].data[0] == lane) {
                slots[index].draw(ctx);
            }
        }

        if (hud.isTournament()) {
            int[] scoreAt = hud.firstMarker();
            hud.drawCentered(ctx, scoreAt[0], scoreAt[1], missed);
            int[] labelAt = hud.secondMarker();
            context.fontSet.drawText(ctx, context.getString(98), labelAt[0], labelAt[1], 20);
            if (hud.isBetterScore(missed)) {
                context.fontSet.drawText(ctx, context.getString(114), labelAt[0],
                        labelAt[1] + context.fontSet.lineHeight() + 2, 20);
            }
        } else {
            int[] timerAt = hud.firstMarker();
            // The timer is shown in whole seconds, so 45999 ms displays 45.
            hud.drawCentered(ctx, timerAt[0], timerAt[1], timer / 1000);
            int[] labelAt = hud.secondMarker();
            context.fontSet.drawText(ctx, context.getString(95), labelAt[0], labelAt[1], 20);
        }
    }

    @Override
    public final void update(int dt) {
        switch (state) {
            // Tournament play starts running at once; otherwise the HUD entries queued by
            // startPlay play first and state 6 shows a message once they finish. States without a
            // case leave update idle.
            case 0 -> {
                startPlay();
                if (hud.isTournament()) {
                    state = 3;
                } else {
                    hud.advanceQueue();
                    state = 6;
                }
            }
            case 3 -> runUpdate(dt);
            case 6 -> {
                if (hud.isQueueDone()) {
                    hud.showMessage(context.formatString(51, new int[]{72, 73}), 490);
                    state = 3;
                }
            }
        }
    }

    private void startPlay() {
        player.setFrame(0, -1, -1);
        pointer.setFrame(0, -1, -1);
        hud.recountOptions();
        hud.setSelection(6, 0);
        hud.clearPending();

        if (!hud.isTournament()) {
            hud.setPosition(60, 1);
            hud.setPosition(61, 0);
        }

        // Resetting state to 0 makes the next update call startPlay again and choose the mode
        // path, including after load step 6.
        state = 0;
        // The lane survives restarts; only the -1 set at load step 2 becomes the right lane.
        if (lane == -1) {
            lane = 2;
        }

        phase = PHASE_ENDLESS;
        chooseSpawnDelay();
        for (int index = ITEM_POOL - 1; index >= 0; index--) {
            slots[index].posX = -2 * margin;
        }
        missed = 0;
        cooldown = -1;
        timer = 90000;
    }

    private void runUpdate(int dt) {
        for (int index = ITEM_POOL - 1; index >= 0; index--) {
            if (slots[index].posX > -margin) {
                int part = (120 * dt) + carry[index];
                slots[index].posX = slots[index].posX - (part / 1000);
                carry[index] = part % 1000;
                // Crossing the left edge counts as a miss only once, because inactive items are
                // skipped.
                if (slots[index].posX <= -margin) {
                    missed++;
                }
            }
        }

        player.update(dt);
        // The target is attached after the player is updated and the pointer after the target, so
        // each follows its parent's current frame.
        target.attachTo(player, CHASE_PLAYER);
        target.update(dt);
        pointer.attachTo(target, CHASE_FOLLOW_POINTER);
        pointer.update(dt);

        // Frame 1 is the lane-move animation; touches and lane keys act only in frame 0, so a move
        // must finish before the next one.
        if (!pointer.done && pointer.frame != 0) {
            pointer.setFrame(0, -1, -1);
        }

        for (int index = ITEM_POOL - 1; index >= 0; index--) {
            if (slots[index].posX > -margin) {
                slots[index].update(dt);
            }
        }

        if (pointer.frame == 0 && cooldown <= 0) {
            // The hit box comes from pointer anchor 6002 as x, y, width and height, with the width
            // cut to three quarters. Each active item whose position lies strictly inside costs
            // one option, so two overlapping items cost two.
            int[] pointerBox = pointer.getAnchor(6002, false);
            Bounds cursorRect = new Bounds(pointerBox[0], pointerBox[1], (3 * pointerBox[2]) / 4, pointerBox[3]);
            for (int index = ITEM_POOL - 1; index >= 0; index--) {
                if (slots[index].posX > -margin && cursorRect.x < slots[index].posX
                        && slots[index].posX < cursorRect.x + cursorRect.width && cursorRect.y < slots[index].posY
                        && slots[index].posY < cursorRect.y + cursorRect.height) {
                    cooldown = 2000;
                    hud.decOptions();
                }
            }
        }

        if (pointer.frame == 0) {
            // Key 4 wins when both keys are held. Input is cleared only when a move happens, and a
            // press toward the edge from an edge lane is ignored.
            if (context.isHeld(4)) {
                if (lane != 0) {
                    context.clearInput();
                    moveLane(lane - 1);
                }
            } else if (context.isHeld(8)) {
                if (lane != 2) {
                    context.clearInput();
                    moveLane(lane + 1);
                }
            }
        }

        if (cooldown > 0) {
            cooldown -= dt;
        }

        // Running out of options ends the round before the timer is checked.
        if (hud.noOptionsLeft()) {
            showResult(false);
            return;
        }

        if (timer > 0) {
            timer -= dt;
            // The timer also runs in tournament play, but only timed play ends when it expires,
            // with a win.
            if (timer <= 0 && !hud.isTournament()) {
                showResult(true);
            }
        }

        if (spawnDelay > 0) {
            spawnDelay -= dt;
            if (spawnDelay <= 0) {
                switch (phase) {
                    case PHASE_ENDLESS, PHASE_FAST_SPAWN -> spawnItem(chooseLane());
                    case PHASE_DOUBLE_SPAWN -> {
                        int first = chooseLane();
                        int second;
                        do {
                            // The second item of a double spawn always takes a different lane from
                            // the first.
                            second = context.randomUpTo(3);
                        } while (second == first);
                        spawnItem(first);
                        spawnItem(second);
                    }
                    default -> {
                    }
                }
                chooseSpawnDelay();
            }
        }

        if (!hud.isTournament()) {
            // Timed play picks the pattern from the time left: over 60 s, 30 to 60 s, then the
            // last 30 s.
            if (timer > 60000) {
                phase = PHASE_ENDLESS;
            } else if (timer > 30000) {
                phase = PHASE_DOUBLE_SPAWN;
            } else {
                phase = PHASE_FAST_SPAWN;
            }
        }
    }

    @Override
    public final void reset() {
        state = 0;
    }

    @Override
    public final void onProgress(int id) {
        if (state == 1) {
            switch (id) {
                case 0 -> {
                }
                case 1 -> {
                    player = context.resources.createSprite(31);
                    int[] anchor = player.getAnchor(ANCHOR_PLAYER, true);
                    if (anchor != null) {
                        player.posX = context.getHalfWidth() - anchor[0];
                        player.posY = context.getScreenHeight() - anchor[1];
                    }
                    target = context.resources.createSprite(6);
                }
                case 2 -> {
                    pointer = context.resources.createSprite(21);
                    lane = -1;
                }
                case 3 -> {
                    slots = new Sprite[ITEM_POOL];
                    margin = 20;
                    for (int slot = ITEM_POOL - 1; slot >= 0; slot--) {
                        slots[slot] = context.resources.createSprite(5);
                        slots[slot].data = new int[1];
                        slots[slot].data[0] = 0;
                    }
                }
                case 4 -> hud.setSelection(2, 0);
                case 5 -> {
                    carry = new int[ITEM_POOL];
                    GameCore.clearInts(carry);
                }
                case 6 -> startPlay();
                default -> {
                }
            }
            return;
        }
        if (state != 2) {
            return;
        }
        switch (id) {
            case 0 -> {
            }
            case 5 -> carry = null;
            case 6 -> {
                for (int item = slots.length - 1; item >= 0; item--) {
                    slots[item].release();
                    slots[item] = null;
                }
                slots = null;
            }
            case 7 -> {
                pointer.release();
                pointer = null;
            }
            case 8 -> {
                player.release();
                player = null;
            }
            case 9 -> {
                target.release();
                target = null;
            }
            default -> {
            }
        }
    }

    @Override
    public final void onFinish() {
        if (state == 2) {
            hud.runPending();
        } else {
            hud.sendHint();
        }
    }

    private int chooseLane() {
        // Roughly every other item heads for the pointer's current lane; otherwise any lane is
        // chosen, the current one included.
        boolean correct = rollChance();
        return correct ? lane : context.randomUpTo(3);
    }

    private boolean rollChance() {
        // True when the roll is 50 or more.
        return context.randomUpTo(100) <= 49 ? false : true;
    }

    private void chooseSpawnDelay() {
        // Tournament play rerolls the pattern on every delay: a roll below 15 gives double spawns,
        // anything else fast spawns.
        if (hud.isTournament()) {
            phase = context.randomUpTo(100) < 15 ? PHASE_DOUBLE_SPAWN : PHASE_FAST_SPAWN;
        }
        switch (phase) {
            case PHASE_ENDLESS -> spawnDelay = context.randomRange(800, 1400);
            case PHASE_FAST_SPAWN -> spawnDelay = context.randomRange(300, 800);
            case PHASE_DOUBLE_SPAWN -> spawnDelay = context.randomRange(1400, 1750);
            default -> {
            }
        }
        if (hud.isTournament()) {
            // Tournament delays shrink by one ms per missed item but never fall below 250; a fast
            // delay of 300 with 100 misses becomes 250.
            spawnDelay = spawnDelay - missed;
            if (spawnDelay < 250) {
                spawnDelay = 250;
            }
        }
    }

    private void spawnItem(int targetLane) {
        int index;
        // Takes the first inactive slot in index order.
        for (index = 0; index < ITEM_POOL && slots[index].posX > -margin; index++) {
        }
        if (index == ITEM_POOL) {
            return;
        }
        // Only the y of the lane anchor is used; the x always starts past the right edge. The
        // stored lane decides the draw order.
        int[] position = new int[]{-100, -100};
        switch (targetLane) {
            case 0 -> position = player.getAnchor(LANE_LEFT_Y, false);
            case 1 -> position = player.getAnchor(LANE_MIDDLE_Y, false);
            case 2 -> position = player.getAnchor(LANE_RIGHT_Y, false);
            default -> {
            }
        }
        slots[index].posX = context.getScreenWidth() + margin;
        slots[index].posY = position[1];
        slots[index].data[0] = targetLane;
        slots[index].setFrame(0, -1, -1);
    }

    private void moveLane(int next) {
        if (next < 0 || next > 2) {
            return;
        }
        if (lane == next) {
            return;
        }
        // The target's animation depends on the destination and, for the middle lane, on the
        // origin: from the left it plays 2, from the right 0.
        switch (next) {
            case 0 -> target.setFrame(1, 1, -1);
            case 1 -> {
                if (lane == 0) {
                    target.setFrame(2, 1, -1);
                } else {
                    target.setFrame(0, 1, -1);
                }
            }
            case 2 -> target.setFrame(3, 1, -1);
            default -> {
            }
        }
        pointer.setFrame(1, 1, -1);
        lane = next;
    }

    private void showResult(boolean won) {
        context.clearInput();
        // Tournament play reports the miss count as a score at state 5; timed play shows a win or
        // a fail at state 4.
        if (hud.isTournament()) {
            state = 5;
            hud.showScore(context.getString(30), missed);
            return;
        }
        state = 4;
        if (won) {
            hud.showWin(context.getString(30), context.getString(30));
        } else {
            hud.showFail(context.getString(30),
                    context.formatString(117, new int[]{69}));
        }
    }
}
