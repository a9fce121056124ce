public final class BossLevelScene implements Scene, ClickListener {
    private GameScreen game;
    private MenuScreen view;
    private Sprite paddle;
    private boolean turning;
    private Sprite dial;
    private Sprite meter;
    private int penaltyTimer;
    private boolean reversed;
    private Sprite pointerA;
    private Sprite pointerB;
    private Sprite bar;
    private Sprite[] bullets;
    private int phase;
    private int moveState;
    private int roundTimer;
    private int lane;
    private int delay;
    private int direction;

    private final void endRound(boolean success) {
        game.clearInput();
        phase = 4;
        if (success) {
            view.showWrong(game.getString(26), game.formatString(108, new int[]{69}));
        } else {
            view.showFail(game.getString(26), game.formatString(117, new int[]{69}));
        }
    }

    private final void setMoveState(int state) {
        if (state == moveState) return;
        moveState = state;
        switch (moveState) {
            case 0:
                Sprite sprite = direction == -1 ? pointerB : pointerA;
                int randomVal = game.randomRange(pointerB.params[9], pointerB.params[10]);
                sprite.params[8] = randomVal;
                resetDelay();
                break;
            case 1:
                if (direction == 1) {
                    setFrame(paddle.params[5]);
                } else {
                    setFrame(paddle.params[4]);
                }
                break;
        }
    }

    private final void setLane(int i) {
        if (i < 0 || i > 2) return;
        if (lane != i) {
            lane = i;
            switch (lane) {
                case 0:
                    dial.play(dial.params[0], -1, -1);
                    break;
                case 1:
                    dial.play(dial.params[1], 1, -1);
                    break;
                case 2:
                    dial.play(dial.params[2], 1, -1);
                    break;
            }
        }
    }

    private final void updateSprite(Sprite sprite) {
        if (!sprite.done) {
            if (sprite.frame == sprite.params[2]) {
                spawnBullet(sprite, true);
                sprite.play(sprite.params[4], 1, -1);
                int remaining = sprite.params[8] - 1;
                sprite.params[8] = remaining;
            } else if (sprite.frame == sprite.params[1]) {
                spawnBullet(sprite, false);
                sprite.play(sprite.params[3], 1, -1);
                int remaining = sprite.params[8] - 1;
                sprite.params[8] = remaining;
            } else if (sprite.frame == sprite.params[4] || sprite.frame == sprite.params[3]) {
                sprite.play(sprite.params[0], -1, -1);
                if (sprite.params[8] <= 0) {
                    setMoveState(1);
                } else {
                    resetDelay();
                }
            }
        }
    }

    private final void spawnBullet(Sprite sprite, boolean reversed) {
        int i;
        for (i = 0; i < bullets.length && bullets[i].params[7] == 0; i++) {
        }
        if (i >= bullets.length) return;
        Sprite bullet;
        (bullet = bullets[i]).params[7] = 0;
        bullet.params[3] = 0;
        bullet.params[4] = 0;
        int direction = reversed ? 0 : 1;
        bullet.params[8] = direction;
        bullet.play(bullet.params[5], -1, -1);
        int[] anchorA = sprite.findAnchor(sprite.params[11], false);
        int[] anchorB = dial.findAnchor(reversed ? dial.params[4] : dial.params[3], false);
        int velocityX = 1000 * (anchorB[0] - anchorA[0]) / bullet.params[0];
        bullet.params[1] = velocityX;
        int velocityY = 1000 * (anchorB[1] - anchorA[1]) / bullet.params[0];
        bullet.params[2] = velocityY;
        bullet.x = anchorA[0];
        bullet.y = anchorA[1];
    }

    private final void setFrame(int frame) {
        turning = false;
        paddle.play(frame, 1, -1);
    }

    private final void resetDelay() {
        delay = game.randomRange(pointerB.params[6], pointerB.params[7]);
    }

    public BossLevelScene(GameScreen gameScreen, MenuScreen screen) {
        game = gameScreen;
        view = screen;
    }

    public void start() {
        phase = 1;
        game.showDialogOnTop(10, 41, 26);
        game.setCallback(this);
    }

    public void resume() {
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
        if (penaltyTimer < 0 || !reversed) dial.draw(screen);
        if (penaltyTimer > 0) reversed = !reversed;
        for (int i = bullets.length - 1; i >= 0; i--) {
            bullets[i].draw(screen);
        }
        int[] timerPos = view.getCounterPos();
        view.drawCentered(screen, timerPos[0], timerPos[1], roundTimer / 1000);
        int[] labelPos = view.getCounterLabelPos();
        game.fontSet.drawText(screen, game.getString(95), labelPos[0], labelPos[1], 20);
    }

    public void update(int dt) {
        if (phase == 0) {
            phase = 0;
            lane = -1;
            setLane(0);
            dial.mirrored = false;
            view.recountOptions();
            pointerA.play(0, -1, -1);
            pointerB.play(0, -1, -1);
            bar.play(0, 1, -1);
            roundTimer = 90000;
            direction = -1;
            setMoveState(1);
            setFrame(paddle.params[0]);
            direction = 1;
            for (int j = 0; j < 2; j++) {
                bullets[j].params[7] = 1;
                bullets[j].x = -100;
                bullets[j].y = -100;
            }
            game.getWorld().play(508);
            penaltyTimer = -1;
            view.showMessage(game.formatString(51, new int[]{72, 73}), 490);
            phase = 3;
        }
        else if (phase == 3) {
            int[] anchor;
            if ((anchor = paddle.findAnchor(5019, true)) != null) {
                paddle.x = game.getWidth() - anchor[0];
                paddle.y = game.getHeight() - anchor[1];
            }
            paddle.update(dt);
            if (!turning && !paddle.done) {
                turning = true;
                if (paddle.frame == paddle.params[4]) {
                    setFrame(paddle.params[6]);
                    bar.mirrored = true;
                } else if (paddle.frame == paddle.params[5]) {
                    setFrame(paddle.params[7]);
                    bar.mirrored = false;
                } else if (paddle.frame == paddle.params[6] || paddle.frame == paddle.params[7]) {
                    bar.play(bar.params[1], 1, -1);
                } else if (paddle.frame == paddle.params[8] || paddle.frame == paddle.params[9]) {
                    if (direction == 1) {
                        setFrame(paddle.params[1]);
                    } else {
                        setFrame(paddle.params[0]);
                    }
                    direction = direction == -1 ? 1 : -1;
                } else if (paddle.frame == paddle.params[1] || paddle.frame == paddle.params[0]) {
                    if (direction == 1) {
                        setFrame(paddle.params[3]);
                        pointerA.play(pointerA.params[0], -1, -1);
                    } else {
                        setFrame(paddle.params[2]);
                        pointerB.play(pointerA.params[0], -1, -1);
                    }
                } else if (paddle.frame == paddle.params[2] || paddle.frame == paddle.params[3]) {
                    setMoveState(0);
                }
            }
            meter.attachTo(paddle, 5045);
            meter.update(dt);
            dial.update(dt);
            dial.attachTo(paddle, 5009);
            if (!dial.done && dial.frame != dial.params[0]) {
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
            if (!bar.done && bar.frame == bar.params[1]) {
                bar.play(bar.params[0], 1, -1);
                setLane(1);
                if (direction == 1) {
                    setFrame(paddle.params[9]);
                    dial.mirrored = true;
                    meter.play(1, -1, -1);
                } else {
                    setFrame(paddle.params[8]);
                    dial.mirrored = false;
                    meter.play(0, -1, -1);
                }
            }
            // params[7] == 0 marks an active bullet; movement is kept in thousandths
            for (int j = bullets.length - 1; j >= 0; j--) {
                if (bullets[j].params[7] == 0) {
                    bullets[j].update(dt);
                    int velX = bullets[j].params[1] * dt + bullets[j].params[3];
                    int movedX = velX / 1000;
                    int remainderX = velX % 1000;
                    int velY = bullets[j].params[2] * dt + bullets[j].params[4];
                    int movedY = velY / 1000;
                    int remainderY = velY % 1000;
                    bullets[j].x += movedX;
                    bullets[j].y += movedY;
                    bullets[j].params[3] = remainderX;
                    bullets[j].params[4] = remainderY;
                    Sprite bullet = bullets[j];
                    boolean outOfBounds = false;
                    int margin = bullet.params[6];
                    int pos;
                    if ((pos = bullet.x) < 0 - margin || pos > game.getPlayWidth() + margin) {
                        outOfBounds = true;
                    }
                    if ((pos = bullet.y) < 0 - margin || pos > game.getHeight() + margin) {
                        outOfBounds = true;
                    }
                    if (outOfBounds == true) {
                        bullet.params[7] = 1;
                    }
                }
            }
            if (lane == 0) {
                if (game.isHeld(4)) {
                    game.clearInput();
                    setLane(1);
                } else if (game.isHeld(8)) {
                    game.clearInput();
                    setLane(2);
                }
            }
            if (penaltyTimer <= 0) {
                for (int j = 0; j < 2; j++) {
                    if (bullets[j].params[7] == 0 && dial.overlaps(bullets[j])) {
                        boolean hit = false;
                        if (bullets[j].params[8] == 1) {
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
            if (view.noOptionsLeft()) {
                endRound(false);
            } else if (roundTimer > 0) {
                roundTimer -= dt;
                if (roundTimer <= 0) endRound(true);
            }
            if (delay > 0) {
                if (moveState == 0) delay -= dt;
                if (delay <= 0) {
                    Sprite sprite = direction == -1 ? pointerB : pointerA;
                    if (game.randomUpTo(2) == 0) {
                        sprite.play(sprite.params[2], 1, -1);
                    } else {
                        sprite.play(sprite.params[1], 1, -1);
                    }
                }
            }
            if (penaltyTimer > 0) {
                penaltyTimer -= dt;
                if (penaltyTimer <= 0) reversed = false;
            }
        }
        if (phase == 4) return;
    }

    public void reset() {
        phase = 0;
    }

    public void handleEvent(int type) {
        if (phase == 1) {
            switch (type) {
                case 1:
                    paddle = game.resources.loadSprite(23);
                    int[] anchor;
                    if ((anchor = paddle.findAnchor(5019, true)) != null) {
                        paddle.x = game.getWidth() - anchor[0];
                        paddle.y = game.getHeight() - anchor[1];
                    }
                    paddle.params = new int[10];
                    paddle.params[0] = 11;
                    paddle.params[1] = 12;
                    paddle.params[2] = 2;
                    paddle.params[3] = 7;
                    paddle.params[4] = 3;
                    paddle.params[5] = 8;
                    paddle.params[6] = 4;
                    paddle.params[7] = 9;
                    paddle.params[8] = 5;
                    paddle.params[9] = 10;
                    break;
                case 2:
                    dial = game.resources.loadSprite(21);
                    dial.params = new int[5];
                    dial.params[0] = 0;
                    dial.params[1] = 2;
                    dial.params[2] = 1;
                    dial.params[3] = 5041;
                    dial.params[4] = 5042;
                    dial.attachTo(paddle, 5009);
                    break;
                case 3:
                    pointerA = game.resources.loadSprite(37);
                    pointerA.params = new int[12];
                    pointerA.params[0] = 0;
                    pointerA.params[1] = 15;
                    pointerA.params[2] = 13;
                    pointerA.params[3] = 16;
                    pointerA.params[4] = 14;
                    pointerA.params[5] = 6;
                    pointerA.params[6] = 1500;
                    pointerA.params[7] = 2000;
                    pointerA.params[8] = 0;
                    pointerA.params[9] = 4;
                    pointerA.params[10] = 7;
                    pointerA.params[11] = 5070;
                    pointerB = game.resources.loadSprite(37);
                    pointerB.params = new int[12];
                    pointerB.params[0] = 0;
                    pointerB.params[1] = 15;
                    pointerB.params[2] = 13;
                    pointerB.params[3] = 16;
                    pointerB.params[4] = 14;
                    pointerB.params[5] = 6;
                    pointerB.params[6] = 1500;
                    pointerB.params[7] = 2000;
                    pointerB.params[8] = 0;
                    pointerB.params[9] = 4;
                    pointerB.params[10] = 7;
                    pointerB.params[11] = 5070;
                    pointerB.mirrored = true;
                    break;
                case 4:
                    bar = game.resources.loadSprite(13);
                    bar.params = new int[2];
                    bar.params[0] = 0;
                    bar.params[1] = 5;
                    bar.play(bar.params[0], 1, -1);
                    break;
                case 5:
                    bullets = new Sprite[2];
                    for (int j = 0; j < 2; j++) {
                        bullets[j] = game.resources.loadSprite(7);
                        bullets[j].params = new int[9];
                        bullets[j].params[0] = 400;
                        bullets[j].params[1] = 0;
                        bullets[j].params[2] = 0;
                        bullets[j].params[3] = 0;
                        bullets[j].params[4] = 0;
                        bullets[j].params[5] = 0;
                        bullets[j].params[6] = 20;
                        bullets[j].params[7] = 1;
                        bullets[j].params[8] = 1;
                    }
                    meter = game.resources.loadSprite(11);
                    meter.attachTo(paddle, 5045);
                    meter.play(0, -1, -1);
                    break;
                case 6:
                    phase = 0;
            }
        } else if (phase == 2) {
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

    public void onBack() {
        if (phase == 2) {
            view.runPending();
            return;
        }
        view.sendHint();
    }
}
