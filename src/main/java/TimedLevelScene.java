/**
 * Runs a lane-matching round. Four obstacle sprites are spawned at random intervals, and as each
 * one resolves, the player's laneMode (chosen by holding key 4 or 8) is checked against the
 * obstacle's kind. A match adds to bonus; a mismatch removes ten bar units and starts a 2000 ms
 * penalty that blinks the ground sprite. In normal play a 71-second clock runs and distance fills
 * the view's bar at about two units per second, and the round succeeds only if the bar is full
 * when the clock ends. In tournament mode there is no clock; mismatches take view options, and the
 * round ends with bonus as the score when none are left. Loading and teardown go through
 * start()/release() and onProgress, as in the boss scene.
 */
public final class TimedLevelScene implements Scene, ClickListener {
    private GameScreen game;
    private MenuScreen view;
    /**
     * 0 sets up, 1 loads, 2 releases, 3 waits for the view's queue, 4 plays, and 5 or 6 is
     * finished in normal or tournament mode.
     */
    private int state;
    /**
     * 0 is neutral, 1 the move from key 4 and 2 the pose held with key 8.
     */
    private int laneMode;
    private boolean started;
    private Sprite sky;
    private Sprite ground;
    private Sprite car;
    private Sprite[] lanes;
    /**
     * Per lane, which of its two obstacle variants is next; flipped each time an obstacle
     * resolves.
     */
    private boolean[] laneFlags;
    private int spawnTimer;
    private int bonus;
    private int elapsed;
    private int distance;
    /**
     * Milliseconds of penalty left; -1 after loading, so the ground draws steadily.
     */
    private int penalty;
    private boolean flipped;

    /**
     * Converts distance into bar units whenever it passes ±1000. For example, 1040 adds one unit
     * and keeps 40, while 500 minus 10000 gives -9500, which subtracts nine units and keeps -500
     * because Java's % keeps the sign.
     */
    private final void addDistance(int val) {
        if (view.isTournament()) return;
        distance += val;
        if (distance > 1000) {
            view.addBar(distance / 1000);
            distance %= 1000;
        } else if (distance < -1000) {
            view.subtractBar(-distance / 1000);
            distance %= 1000;
        }
    }

    private final void setLaneMode(int i) {
        // Out-of-range and unchanged modes are ignored, so an ongoing ground or car animation is
        // not restarted.
        if (i < 0 || i > 2) return;
        if (laneMode != i) {
            laneMode = i;
            switch (laneMode) {
                case 0:
                    ground.setFrame(0, -1, -1);
                    if (car.frame == 2) car.setFrame(0, 1, -1);
                    break;
                case 1:
                    ground.setFrame(3, 1, -1);
                    car.setFrame(1, 1, 0);
                    break;
                case 2:
                    ground.setFrame(4, 1, -1);
                    car.setFrame(2, 1, -1);
                    break;
            }
        }
    }

    private final void resetSpawnTimer() {
        // A positive timer is left alone; otherwise the next spawn comes 1200 to 1750 ms later.
        if (spawnTimer > 0) return;
        spawnTimer = game.randomRange(1200, 1750);
    }

    private final void finishRound(boolean success) {
        game.clearInput();
        // Tournament rounds always end as a score screen in state 6; normal rounds end in state 5
        // as a win or a miss.
        if (view.isTournament()) {
            state = 6;
            view.showScore(game.getString(101), bonus);
            return;
        }
        state = 5;
        if (success) {
            view.showBonus(game.getString(25), game.formatString(109, new int[]{69}), 1);
        } else {
            view.showMiss(game.getString(25), game.formatString(117, new int[]{69}));
        }
    }

    public TimedLevelScene(GameScreen gameScreen, MenuScreen screen) {
        game = gameScreen;
        view = screen;
    }

    public void start() {
        state = 1;
        game.showDialogOnTop(10, 40, 25);
        game.setCallback(this);
    }

    public void release() {
        state = 2;
        game.showDialogPlain(10);
        game.setCallback(this);
    }

    public void onProgress(int type) {
        if (state == 1) {
            switch (type) {
                case 1:
                    sky = game.resources.createSprite(22);
                    sky.setFrame(0, 1, -1);
                    int[] anchor;
                    if ((anchor = sky.getAnchor(5019, true)) != null) {
                        sky.posX = game.getHalfWidth() - anchor[0];
                        sky.posY = game.getScreenHeight() - anchor[1];
                    }
                    break;
                case 2:
                    car = game.resources.createSprite(2);
                    car.attachTo(sky, 5044);
                    car.setFrame(0, -1, -1);
                    break;
                case 3:
                    // Even-indexed lanes carry the frames 4 to 7 kind and odd-indexed lanes the
                    // frames 0 to 3 kind. Each starts in a rest frame (odd number) and is parked
                    // off screen.
                    lanes = new Sprite[4];
                    laneFlags = new boolean[4];
                    for (int i = 0; i < 4; i++) {
                        lanes[i] = game.resources.createSprite(1);
                        laneFlags[i] = i < 2;
                        int frame;
                        if (i % 2 == 0) {
                            frame = laneFlags[i] ? 5 : 7;
                        } else {
                            frame = laneFlags[i] ? 1 : 3;
                        }
                        lanes[i].setFrame(frame, 1, -1);
                        lanes[i].posX = -1000;
                        lanes[i].posY = -1000;
                    }
                    break;
                case 4:
                    ground = game.resources.createSprite(18);
                    ground.attachTo(car, 5009);
                    ground.setFrame(0, -1, -1);
                    break;
                case 5:
                    // The bar target is 95 units; the view's queue is advanced here, and state 3
                    // later waits for it to finish.
                    view.initBar();
                    view.setBarTarget(95);
                    view.clearPending();
                    if (!view.isTournament()) view.setPosition(53, 1);
                    view.advanceQueue();
                    state = 0;
                    penalty = -1;
                    break;
            }
        } else if (state == 2) {
            // Each teardown type frees one sprite set, or the bar with type 2; types 0, 1 and 3 do
            // nothing.
            switch (type) {
                case 0:
                case 1:
                    break;
                case 2:
                    view.freeBar();
                    break;
                case 3:
                    break;
                case 4:
                    car.release();
                    car = null;
                    break;
                case 5:
                    for (int i = 0; i < lanes.length; i++) {
                        lanes[i].release();
                        lanes[i] = null;
                    }
                    lanes = null;
                    laneFlags = null;
                    break;
                case 6:
                    ground.release();
                    ground = null;
                    break;
                case 7:
                    sky.release();
                    sky = null;
                    break;
            }
        }
    }

    public void onFinish() {
        if (state == 2) {
            view.runPending();
            return;
        }
        view.sendHint();
    }

    public void draw(Canvas2 screen) {
        if (screen == null) return;
        sky.draw(screen);
        car.draw(screen);
        // Same blink as the boss scene: a positive penalty hides the ground on alternate draws.
        if (penalty < 0 || !flipped) ground.draw(screen);
        if (penalty > 0) flipped = !flipped;
        for (int i = 0; i < 4; i++) {
            lanes[i].draw(screen);
        }
        if (view.isTournament()) {
            int[] counterPos = view.firstMarker();
            view.drawCentered(screen, counterPos[0], counterPos[1], bonus);
            int[] counterLabel = view.secondMarker();
            game.fontSet.drawText(screen, game.getString(98), counterLabel[0], counterLabel[1], 20);
            if (view.isBetterScore(bonus)) {
                game.fontSet.drawText(screen, game.getString(114), counterLabel[0], counterLabel[1] + game.fontSet.lineHeight() + 2, 20);
            }
        } else {
            int[] timerPos = view.firstMarker();
            // Counts down from 71; for example, elapsed 500 shows (70500)/1000 = 70.
            view.drawCentered(screen, timerPos[0], timerPos[1], (71000 - elapsed) / 1000);
            int[] timerLabel = view.secondMarker();
            game.fontSet.drawText(screen, game.getString(95), timerLabel[0], timerLabel[1], 20);
        }
        if (!view.isTournament()) {
            int[] barPos = view.thirdMarker();
            view.drawBar(screen, barPos[0], barPos[1]);
        }
    }

    public void update(int dt) {
        if (game == null) return;
        sky.update(dt);
        car.attachTo(sky, 5044);
        car.update(dt);
        ground.attachTo(car, 5009);
        ground.update(dt);
        // Whenever the ground's done flag is false, mode 1 falls back to neutral, so a key-4 move
        // lasts one ground animation; mode 2 instead lasts until key 8 is released.
        if (!ground.done && laneMode != 2) {
            ground.setFrame(0, -1, -1);
            laneMode = 0;
        }
        for (int i = 0; i < 4; i++) {
            lanes[i].attachTo(sky, 5043);
            lanes[i].update(dt);
            if (!lanes[i].done) {
                boolean canSwitch = false;
                // Even frames set canSwitch and fall through into default, while odd rest frames
                // skip the block.
                switch (lanes[i].frame) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        canSwitch = true;
                    default:
                        if (canSwitch) {
                            // Scoring applies only after the start message, before the end and
                            // outside a penalty. The obstacle still moves to its rest frame either
                            // way.
                            if (started && state != 5 && penalty <= 0) {
                                boolean mismatch = false;
                                switch (lanes[i].frame) {
                                    case 0:
                                    case 2:
                                        // Frames 0 and 2 need mode 1 and frames 4 and 6 need mode
                                        // 2.
                                        if (laneMode != 1) mismatch = true;
                                        break;
                                    case 4:
                                    case 6:
                                        if (laneMode != 2) mismatch = true;
                                        break;
                                }
                                if (mismatch == true) {
                                    // In normal play -10000 removes ten bar units.
                                    addDistance(-10000);
                                    penalty = 2000;
                                    if (view.isTournament()) view.decOptions();
                                } else {
                                    bonus++;
                                }
                            }
                            // Each resolved obstacle goes to the odd rest frame that follows it
                            // and records which variant spawns next.
                            if (i >= 0 && i < 4) {
                                switch (lanes[i].frame) {
                                    case 0:
                                        lanes[i].setFrame(1, 1, -1);
                                        laneFlags[i] = true;
                                        break;
                                    case 2:
                                        lanes[i].setFrame(3, 1, -1);
                                        laneFlags[i] = false;
                                        break;
                                    case 4:
                                        lanes[i].setFrame(5, 1, -1);
                                        laneFlags[i] = true;
                                        break;
                                    case 6:
                                        lanes[i].setFrame(7, 1, -1);
                                        laneFlags[i] = false;
                                        break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (state == 0) {
            state = 3;
            game.getWorld().playSound(503);
            laneMode = 0;
            resetSpawnTimer();
            // Adds 1000 ms before the first obstacle, and 1000 more in tournament mode, where
            // bonus and options are also reset.
            spawnTimer += 1000;
            elapsed = 0;
            if (view.isTournament()) {
                bonus = 0;
                view.recountOptions();
                spawnTimer += 1000;
            }
            distance = 0;
        } else if (state == 3) {
            // Play starts only after the view's queue finishes, with the start message shown once.
            if (view.isQueueDone()) {
                view.showMessage(game.formatString(51, new int[]{72, 73}), 490);
                started = true;
                state = 4;
            }
        } else if (state == 6) {
            return;
        }
        if (!started) return;
        if (state == 5) return;
        switch (laneMode) {
            case 0:
                // Key 4 clears input so that it triggers one move. Key 8 leaves input alone so
                // that the hold can keep mode 2.
                if (game.isHeld(4)) {
                    game.clearInput();
                    setLaneMode(1);
                    break;
                } else if (game.isHeld(8)) {
                    setLaneMode(2);
                }
                break;
            case 1:
                // Input is discarded while the move from key 4 plays out.
                game.clearInput();
                break;
            case 2:
                if (game.isHeld(4)) {
                    game.clearInput();
                    setLaneMode(1);
                    break;
                } else if (!game.isHeld(8)) {
                    game.clearInput();
                    setLaneMode(0);
                }
                break;
        }
        if (!view.isTournament()) {
            elapsed += dt;
            if (elapsed > 71000) {
                if (view.barFull()) {
                    finishRound(true);
                } else {
                    finishRound(false);
                }
            }
            // Distance grows by 2 per ms; for example, dt 50 adds 100, so a unit passes about
            // every 500 ms.
            addDistance(dt << 1);
        } else if (view.noOptionsLeft()) {
            finishRound(false);
            return;
        }
        spawnTimer -= dt;
        // Upper obstacles use lanes 0 or 2 and lower ones lanes 1 or 3, trying the first and then
        // the second. The choice is by randomUpTo(2) returning 0. If both lanes of the chosen kind
        // are busy, nothing spawns this time, but the timer still reloads.
        if (spawnTimer < 0) {
            resetSpawnTimer();
            boolean useUpperLane = game.randomUpTo(2) == 0;
            int selectedLane = -1;
            if (useUpperLane) {
                if (!lanes[0].done) {
                    selectedLane = 0;
                } else if (!lanes[2].done) {
                    selectedLane = 2;
                }
            } else {
                if (!lanes[1].done) {
                    selectedLane = 1;
                } else if (!lanes[3].done) {
                    selectedLane = 3;
                }
            }
            if (selectedLane != -1) {
                int frame;
                if (useUpperLane) {
                    // A true flag picks the second variant (6 or 2) and a false flag the first (4
                    // or 0), so each lane alternates its variants.
                    frame = laneFlags[selectedLane] ? 6 : 4;
                } else {
                    frame = laneFlags[selectedLane] ? 2 : 0;
                }
                lanes[selectedLane].setFrame(frame, 1, -1);
            }
        }
        if (penalty > 0) {
            penalty -= dt;
            // Ending the penalty also clears the blink flag, which leaves the ground visible.
            if (penalty <= 0) flipped = false;
        }
    }

    public void reset() {
        // The next update call restarts the round from state 0.
        state = 0;
    }
}
