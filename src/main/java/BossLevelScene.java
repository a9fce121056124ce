/**
 * Runs a 90-second dodge round in which a central paddle sprite loops through a scripted animation
 * cycle. Each pass through the cycle arms one of two pointer sprites, which fires bullets at the
 * dial, and the player moves the dial out of their path with held keys 4 and 8. start() and
 * onProgress in phase 1 build the sprites, and onProgress type 1 has to come before types 2 and 5
 * because the dial and meter attach to the paddle. update() sets up the round in phase 0, then
 * plays it in phase 3 until endRound moves to phase 4. release() and onProgress in phase 2 free
 * the sprites again. A hit takes one option from the view and starts a 2000 ms penalty, during
 * which draw() blinks the dial.
 */
public final class BossLevelScene implements Scene, ClickListener {
    private GameScreen game;
    private MenuScreen view;
    private Sprite paddle;
    /**
     * Set to true once update has reacted to the paddle's current animation state, and cleared by
     * setFrame(int), so each paddle animation triggers its follow-up step only once.
     */
    private boolean turning;
    private Sprite dial;
    private Sprite meter;
    /**
     * Milliseconds of hit penalty left. It is -1 at round start so the dial draws steadily; while
     * it is positive, new hits are ignored and the dial blinks.
     */
    private int penaltyTimer;
    /**
     * Blink toggle, flipped on every draw while the penalty runs and forced back to false when the
     * penalty expires.
     */
    private boolean reversed;
    private Sprite pointerA;
    private Sprite pointerB;
    private Sprite bar;
    /**
     * Pool of two bullets; a data[7] of 1 marks a slot free for spawnBullet, and 0 marks a bullet
     * in flight.
     */
    private Sprite[] bullets;
    /**
     * 0 sets up the round, 1 loads sprites, 2 releases them, 3 plays and 4 is finished.
     */
    private int phase;
    /**
     * 0 while a pointer fires on a delay, 1 while the paddle turns to the other side.
     */
    private int moveState;
    /**
     * Milliseconds left, starting at 90000 and drawn as whole seconds.
     */
    private int roundTimer;
    /**
     * 0 is the resting lane and 1 and 2 are the two dodge positions; -1 is used only to force
     * setLane(0) to apply.
     */
    private int lane;
    /**
     * Milliseconds until the active pointer fires; it counts down only in moveState 0.
     */
    private int delay;
    /**
     * Either 1 or -1, picking the active side; -1 selects pointerB everywhere.
     */
    private int direction;

    /**
     * Clearing input stops a held key from leaking into the result screen, and phase 4 stops the
     * play branch of update. Success comes from the timer running out, failure from the view
     * running out of options.
     */
    private final void endRound(boolean success) {
        game.clearInput();
        phase = 4;
        if (success) {
            view.showWin(game.getString(26), game.formatString(108, new int[]{69}));
        } else {
            view.showFail(game.getString(26), game.formatString(117, new int[]{69}));
        }
    }

    private final void setMoveState(int state) {
        // Repeated requests return early, so a pointer's shot count is not re-rolled while it is
        // already firing.
        if (state == moveState) return;
        moveState = state;
        switch (moveState) {
            case 0:
                // Gives the active pointer a random shot count from randomRange over
                // pointerB.data[9] and data[10] (4 and 7 as loaded), then arms the first delay.
                Sprite sprite = direction == -1 ? pointerB : pointerA;
                int randomVal = game.randomRange(pointerB.data[9], pointerB.data[10]);
                sprite.data[8] = randomVal;
                resetDelay();
                break;
            case 1:
                // Turning starts paddle frame data[5] (8) when facing side 1 and data[4] (3)
                // otherwise, and the update state machine continues from there.
                if (direction == 1) {
                    setFrame(paddle.data[5]);
                } else {
                    setFrame(paddle.data[4]);
                }
                break;
        }
    }

    private final void setLane(int i) {
        // Out-of-range and unchanged lanes are ignored, so calling this every frame does not
        // restart the dial animation.
        if (i < 0 || i > 2) return;
        if (lane != i) {
            lane = i;
            switch (lane) {
                case 0:
                    dial.setFrame(dial.data[0], -1, -1);
                    break;
                case 1:
                    dial.setFrame(dial.data[1], 1, -1);
                    break;
                case 2:
                    dial.setFrame(dial.data[2], 1, -1);
                    break;
            }
        }
    }

    /**
     * Acts on a pointer only when its done flag is false. A fire frame (data[2]=13 or data[1]=15)
     * spawns a bullet, moves to its recover frame (14 or 16) and spends one shot. A recover frame
     * returns the pointer to idle and then either turns the paddle or waits again. With 2 shots
     * the sequence is fire, count 1, idle, delay, fire, count 0, idle, setMoveState(1).
     */
    private final void updateSprite(Sprite sprite) {
        if (!sprite.done) {
            if (sprite.frame == sprite.data[2]) {
                spawnBullet(sprite, true);
                sprite.setFrame(sprite.data[4], 1, -1);
                int remaining = sprite.data[8] - 1;
                sprite.data[8] = remaining;
            } else if (sprite.frame == sprite.data[1]) {
                spawnBullet(sprite, false);
                sprite.setFrame(sprite.data[3], 1, -1);
                int remaining = sprite.data[8] - 1;
                sprite.data[8] = remaining;
            } else if (sprite.frame == sprite.data[4] || sprite.frame == sprite.data[3]) {
                sprite.setFrame(sprite.data[0], -1, -1);
                if (sprite.data[8] <= 0) {
                    setMoveState(1);
                } else {
                    resetDelay();
                }
            }
        }
    }

    /**
     * The parameter shadows the blink field. Shots from frame data[2] pass true and get lane tag
     * 0, which hits unless the dial is in lane 2's opposite, lane 1; other shots get tag 1, which
     * hits unless the dial is in lane 2.
     */
    private final void spawnBullet(Sprite sprite, boolean reversed) {
        int i;
        // Scans for the first slot whose data[7] is nonzero; when both bullets are in flight, no
        // bullet is spawned.
        for (i = 0; i < bullets.length && bullets[i].data[7] == 0; i++) {
        }
        if (i >= bullets.length) return;
        Sprite bullet;
        (bullet = bullets[i]).data[7] = 0;
        // Clears the sub-pixel remainders so leftovers from the previous flight do not shift the
        // new one.
        bullet.data[3] = 0;
        bullet.data[4] = 0;
        int direction = reversed ? 0 : 1;
        bullet.data[8] = direction;
        bullet.setFrame(bullet.data[5], -1, -1);
        int[] anchorA = sprite.getAnchor(sprite.data[11], false);
        int[] anchorB = dial.getAnchor(reversed ? dial.data[4] : dial.data[3], false);
        // Velocity in thousandths of a pixel per ms, chosen so the bullet covers the
        // muzzle-to-target distance in data[0] ms (400). For example, dx 200 gives 1000*200/400 =
        // 500, which is 0.5 px per ms and reaches the target after 400 ms; integer division
        // truncates.
        int velocityX = 1000 * (anchorB[0] - anchorA[0]) / bullet.data[0];
        bullet.data[1] = velocityX;
        int velocityY = 1000 * (anchorB[1] - anchorA[1]) / bullet.data[0];
        bullet.data[2] = velocityY;
        bullet.posX = anchorA[0];
        bullet.posY = anchorA[1];
    }

    /**
     * Clearing turning lets update react once this new paddle animation reaches its next state.
     */
    private final void setFrame(int frame) {
        turning = false;
        paddle.setFrame(frame, 1, -1);
    }

    private final void resetDelay() {
        // Picks the wait before a shot from pointerB.data[6] and data[7] (1500 and 2000 ms as
        // loaded).
        delay = game.randomRange(pointerB.data[6], pointerB.data[7]);
    }

    public BossLevelScene(GameScreen gameScreen, MenuScreen screen) {
        game = gameScreen;
        view = screen;
    }

    public void start() {
        phase = 1;
        // phase 1 routes the dialog's progress callbacks into the loading branch of onProgress.
        game.showDialogOnTop(10, 41, 26);
        game.setCallback(this);
    }

    public void release() {
        // phase 2 routes the same callbacks into the teardown branch.
        phase = 2;
        game.showDialogPlain(10);
        game.setCallback(this);
    }

    public void draw(Canvas2 screen) {
        paddle.draw(screen);
        meter.draw(screen);
        pointerA.draw(screen);
        pointerB.draw(screen);
        bar.draw(screen);
        // A negative penalty always draws the dial; a positive one hides it on alternate draws, so
        // the blink rate follows the draw rate.
        if (penaltyTimer < 0 || !reversed) dial.draw(screen);
        if (penaltyTimer > 0) reversed = !reversed;
        for (int i = bullets.length - 1; i >= 0; i--) {
            bullets[i].draw(screen);
        }
        int[] timerPos = view.firstMarker();
        // Integer division truncates, so 89999 ms shows as 89.
        view.drawCentered(screen, timerPos[0], timerPos[1], roundTimer / 1000);
        int[] labelPos = view.secondMarker();
        game.fontSet.drawText(screen, game.getString(95), labelPos[0], labelPos[1], 20);
    }

    public void update(int dt) {
        // Round setup. lane is set to -1 so setLane(0) is not skipped as unchanged.
        if (phase == 0) {
            phase = 0;
            lane = -1;
            setLane(0);
            dial.mirrored = false;
            view.recountOptions();
            pointerA.setFrame(0, -1, -1);
            pointerB.setFrame(0, -1, -1);
            bar.setFrame(0, 1, -1);
            roundTimer = 90000;
            direction = -1;
            // Leaves moveState at 1, so the first setMoveState(0) during play is not ignored; the
            // paddle frame it sets is immediately replaced by data[0] (11).
            setMoveState(1);
            setFrame(paddle.data[0]);
            direction = 1;
            // Frees both bullets and parks them off screen so they neither draw on screen nor
            // collide.
            for (int j = 0; j < 2; j++) {
                bullets[j].data[7] = 1;
                bullets[j].posX = -100;
                bullets[j].posY = -100;
            }
            game.getWorld().playSound(508);
            penaltyTimer = -1;
            view.showMessage(game.formatString(51, new int[]{72, 73}), 490);
            phase = 3;
        }
        else if (phase == 3) {
            int[] anchor;
            // The paddle is re-anchored every frame so that its anchor 5019 sits at bottom centre.
            if ((anchor = paddle.getAnchor(5019, true)) != null) {
                paddle.posX = game.getHalfWidth() - anchor[0];
                paddle.posY = game.getScreenHeight() - anchor[1];
            }
            paddle.update(dt);
            // Paddle cycle with the loaded frames, on side 1: turn 8, then 9, then the bar cue at
            // frame 5. Next come 10 and 12, after which the side flips to -1. Then frame 2 resets
            // pointerB, and setMoveState(0) fires it. Side -1 mirrors this with 3, 4, bar, 5, 11,
            // flip, 7 and pointerA. The first frame 11 set at round start leads straight to
            // pointerA.
            if (!turning && !paddle.done) {
                turning = true;
                if (paddle.frame == paddle.data[4]) {
                    setFrame(paddle.data[6]);
                    bar.mirrored = true;
                } else if (paddle.frame == paddle.data[5]) {
                    setFrame(paddle.data[7]);
                    bar.mirrored = false;
                } else if (paddle.frame == paddle.data[6] || paddle.frame == paddle.data[7]) {
                    bar.setFrame(bar.data[1], 1, -1);
                } else if (paddle.frame == paddle.data[8] || paddle.frame == paddle.data[9]) {
                    if (direction == 1) {
                        setFrame(paddle.data[1]);
                    } else {
                        setFrame(paddle.data[0]);
                    }
                    direction = direction == -1 ? 1 : -1;
                } else if (paddle.frame == paddle.data[1] || paddle.frame == paddle.data[0]) {
                    if (direction == 1) {
                        setFrame(paddle.data[3]);
                        pointerA.setFrame(pointerA.data[0], -1, -1);
                    } else {
                        setFrame(paddle.data[2]);
                        pointerB.setFrame(pointerA.data[0], -1, -1);
                    }
                } else if (paddle.frame == paddle.data[2] || paddle.frame == paddle.data[3]) {
                    setMoveState(0);
                }
            }
            // Child sprites are re-attached after the paddle moves so that they follow its
            // anchors.
            meter.attachTo(paddle, 5045);
            meter.update(dt);
            dial.update(dt);
            dial.attachTo(paddle, 5009);
            // Once the dial's animation leaves this check, the dial drops back to lane 0 and the
            // keys are read again.
            if (!dial.done && dial.frame != dial.data[0]) {
                setLane(0);
            }
            pointerA.update(dt);
            pointerA.attachTo(paddle, 5010);
            updateSprite(pointerA);
            pointerB.update(dt);
            pointerB.attachTo(paddle, 5011);
            updateSprite(pointerB);
            bar.update(dt);
            bar.attachTo(paddle, 5018);
            // The bar cue pushes the dial into lane 1 and faces dial and meter toward the side
            // about to fire.
            if (!bar.done && bar.frame == bar.data[1]) {
                bar.setFrame(bar.data[0], 1, -1);
                setLane(1);
                if (direction == 1) {
                    setFrame(paddle.data[9]);
                    dial.mirrored = true;
                    meter.setFrame(1, -1, -1);
                } else {
                    setFrame(paddle.data[8]);
                    dial.mirrored = false;
                    meter.setFrame(0, -1, -1);
                }
            }
            // params[7] == 0 marks an active bullet; movement is kept in thousandths
            for (int j = bullets.length - 1; j >= 0; j--) {
                if (bullets[j].data[7] == 0) {
                    bullets[j].update(dt);
                    // Keeps fractional movement in data[3] and data[4]. For example, velocity 500
                    // with dt 33 gives 16500, which moves 16 px and keeps 500; the next frame
                    // reaches 17000 and moves 17. Java's truncating division and sign-keeping %
                    // make negative velocities carry the same way.
                    int velX = bullets[j].data[1] * dt + bullets[j].data[3];
                    int movedX = velX / 1000;
                    int remainderX = velX % 1000;
                    int velY = bullets[j].data[2] * dt + bullets[j].data[4];
                    int movedY = velY / 1000;
                    int remainderY = velY % 1000;
                    bullets[j].posX += movedX;
                    bullets[j].posY += movedY;
                    bullets[j].data[3] = remainderX;
                    bullets[j].data[4] = remainderY;
                    Sprite bullet = bullets[j];
                    boolean outOfBounds = false;
                    // A bullet is freed once it is more than data[6] (20) px past any screen edge.
                    int margin = bullet.data[6];
                    int pos;
                    if ((pos = bullet.posX) < 0 - margin || pos > game.getScreenWidth() + margin) {
                        outOfBounds = true;
                    }
                    if ((pos = bullet.posY) < 0 - margin || pos > game.getScreenHeight() + margin) {
                        outOfBounds = true;
                    }
                    if (outOfBounds == true) {
                        bullet.data[7] = 1;
                    }
                }
            }
            // Keys are read only from the resting lane, and clearInput makes one press produce one
            // shift.
            if (lane == 0) {
                if (game.isHeld(4)) {
                    game.clearInput();
                    setLane(1);
                } else if (game.isHeld(8)) {
                    game.clearInput();
                    setLane(2);
                }
            }
            // Collisions are skipped during a penalty. A bullet tagged 1 misses only in lane 2,
            // and one tagged 0 misses only in lane 1.
            if (penaltyTimer <= 0) {
                for (int j = 0; j < 2; j++) {
                    if (bullets[j].data[7] == 0 && dial.collidesWith(bullets[j])) {
                        boolean hit = false;
                        if (bullets[j].data[8] == 1) {
                            if (lane != 2) hit = true;
                        } else {
                            if (lane != 1) hit = true;
                        }
                        if (hit == true) {
                            penaltyTimer = 2000;
                            view.decOptions();
                        }
                    }
                }
            }
            // The options check runs first, so losing the last option on the frame the timer ends
            // still counts as a loss.
            if (view.noOptionsLeft()) {
                endRound(false);
            } else if (roundTimer > 0) {
                roundTimer -= dt;
                if (roundTimer <= 0) endRound(true);
            }
            // When the wait runs out, the active pointer gets fire frame data[2] if randomUpTo(2)
            // returns 0, or data[1] otherwise. delay then stays at or below zero, so this fires
            // once until updateSprite calls resetDelay.
            if (delay > 0) {
                if (moveState == 0) delay -= dt;
                if (delay <= 0) {
                    Sprite sprite = direction == -1 ? pointerB : pointerA;
                    if (game.randomUpTo(2) == 0) {
                        sprite.setFrame(sprite.data[2], 1, -1);
                    } else {
                        sprite.setFrame(sprite.data[1], 1, -1);
                    }
                }
            }
            if (penaltyTimer > 0) {
                penaltyTimer -= dt;
                // Ending the penalty also clears the blink flag, which leaves the dial visible.
                if (penaltyTimer <= 0) reversed = false;
            }
        }
        if (phase == 4) return;
    }

    public void reset() {
        // The next update call rebuilds the round from phase 0.
        phase = 0;
    }

    public void onProgress(int type) {
        if (phase == 1) {
            switch (type) {
                case 1:
                    paddle = game.resources.createSprite(23);
                    int[] anchor;
                    if ((anchor = paddle.getAnchor(5019, true)) != null) {
                        paddle.posX = game.getHalfWidth() - anchor[0];
                        paddle.posY = game.getScreenHeight() - anchor[1];
                    }
                    // Frame numbers used by the paddle cycle in update: 0 and 1 are the pre-aim
                    // frames, 2 and 3 aim frames, 4 and 5 turn starts, 6 and 7 turn ends, and 8
                    // and 9 dodge frames.
                    paddle.data = new int[10];
                    paddle.data[0] = 11;
                    paddle.data[1] = 12;
                    paddle.data[2] = 2;
                    paddle.data[3] = 7;
                    paddle.data[4] = 3;
                    paddle.data[5] = 8;
                    paddle.data[6] = 4;
                    paddle.data[7] = 9;
                    paddle.data[8] = 5;
                    paddle.data[9] = 10;
                    break;
                case 2:
                    dial = game.resources.createSprite(21);
                    // Entries 0 to 2 are the frames for lanes 0 to 2, and 5041 and 5042 are the
                    // anchors bullets aim at.
                    dial.data = new int[5];
                    dial.data[0] = 0;
                    dial.data[1] = 2;
                    dial.data[2] = 1;
                    dial.data[3] = 5041;
                    dial.data[4] = 5042;
                    dial.attachTo(paddle, 5009);
                    break;
                case 3:
                    pointerA = game.resources.createSprite(37);
                    // Entry 0 is the idle frame, 1 and 2 are fire frames, 3 and 4 the matching
                    // recover frames, 6 and 7 the delay range in ms, 8 the shots left, 9 and 10
                    // the shot-count range, and 11 the muzzle anchor.
                    pointerA.data = new int[12];
                    pointerA.data[0] = 0;
                    pointerA.data[1] = 15;
                    pointerA.data[2] = 13;
                    pointerA.data[3] = 16;
                    pointerA.data[4] = 14;
                    pointerA.data[5] = 6;
                    pointerA.data[6] = 1500;
                    pointerA.data[7] = 2000;
                    pointerA.data[8] = 0;
                    pointerA.data[9] = 4;
                    pointerA.data[10] = 7;
                    pointerA.data[11] = 5070;
                    pointerB = game.resources.createSprite(37);
                    pointerB.data = new int[12];
                    pointerB.data[0] = 0;
                    pointerB.data[1] = 15;
                    pointerB.data[2] = 13;
                    pointerB.data[3] = 16;
                    pointerB.data[4] = 14;
                    pointerB.data[5] = 6;
                    pointerB.data[6] = 1500;
                    pointerB.data[7] = 2000;
                    pointerB.data[8] = 0;
                    pointerB.data[9] = 4;
                    pointerB.data[10] = 7;
                    pointerB.data[11] = 5070;
                    pointerB.mirrored = true;
                    break;
                case 4:
                    bar = game.resources.createSprite(13);
                    bar.data = new int[2];
                    bar.data[0] = 0;
                    bar.data[1] = 5;
                    bar.setFrame(bar.data[0], 1, -1);
                    break;
                case 5:
                    // Bullet data: 0 is flight time in ms, 1 and 2 velocity, 3 and 4 remainders, 5
                    // the flight frame, 6 the off-screen margin, 7 the free flag and 8 the lane
                    // tag.
                    bullets = new Sprite[2];
                    for (int j = 0; j < 2; j++) {
                        bullets[j] = game.resources.createSprite(7);
                        bullets[j].data = new int[9];
                        bullets[j].data[0] = 400;
                        bullets[j].data[1] = 0;
                        bullets[j].data[2] = 0;
                        bullets[j].data[3] = 0;
                        bullets[j].data[4] = 0;
                        bullets[j].data[5] = 0;
                        bullets[j].data[6] = 20;
                        bullets[j].data[7] = 1;
                        bullets[j].data[8] = 1;
                    }
                    meter = game.resources.createSprite(11);
                    meter.attachTo(paddle, 5045);
                    meter.setFrame(0, -1, -1);
                    break;
                case 6:
                    // Loading is complete, and phase 0 makes the next update start the round.
                    phase = 0;
            }
        } else if (phase == 2) {
            // Each teardown type frees one sprite and nulls its field; types 0, 1 and 3 do
            // nothing.
            switch (type) {
                case 0:
                case 1:
                    break;
                case 2:
                    if (bullets != null) {
                        for (int j = 0; j < bullets.length; j++) {
                            bullets[j].release();
                            bullets[j] = null;
                        }
                    }
                    bullets = null;
                    break;
                case 3:
                    break;
                case 4:
                    bar.release();
                    bar = null;
                    break;
                case 5:
                    pointerB.release();
                    pointerB = null;
                    break;
                case 6:
                    pointerA.release();
                    pointerA = null;
                    break;
                case 7:
                    dial.release();
                    dial = null;
                    break;
                case 8:
                    paddle.release();
                    paddle = null;
                    break;
                case 9:
                    meter.release();
                    meter = null;
                    break;
            }
        }
    }

    public void onFinish() {
        // After teardown the view runs its pending action; after loading it sends a hint instead.
        if (phase == 2) {
            view.runPending();
            return;
        }
        view.sendHint();
    }
}
