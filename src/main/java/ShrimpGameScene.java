/**
 * Runs a shorter reaction game built from three sprites: a root, a player sprite attached at
 * anchor 5009 and an opponent hand attached at anchor 5046. onProgress creates and frees them in
 * steps, and update then advances phase from 0 through 3 to the playing phase 4. The hand cycles
 * through wait (0), show (1) and pick (2) in its data array via setPhase, while the player's held
 * key is stored in target.data[1]. When the hand shows its choice the two picks are compared: a
 * match increments misses and a mismatch zeroes it, and a count above 10 ends the game with the
 * correct message.
 */
public final class ShrimpGameScene
implements Scene, ClickListener {

    /**
     * Hand frames for its shown choice, indexed by hand.data[1].
     */
    private static final int[] actionVisuals = {5, 9, 8};
    /**
     * Player frames while a key is held, indexed by the pick 0 to 2.
     */
    private static final int[] cursorVisuals = {3, 2, 1};
    /**
     * Player frames after a match, indexed by the player's pick.
     */
    private static final int[] handVisuals = {10, 9, 8};
    /**
     * Player frames after a mismatch, indexed by the hand's choice.
     */
    private static final int[] eventVisuals = {6, 5, 4};

    // === Fields ===
    private GameScreen engine;
    private MenuScreen screen;
    private Sprite cursor;
    private Sprite target;
    private Sprite hand;
    /**
     * Scene step: 1 loading, 2 unloading, 0 start, 3 waiting for the menu queue, 4 playing, 7
     * finished.
     */
    private int phase;
    /**
     * Set once the counter passes 10; the following update shows the result.
     */
    private boolean finished;
    /**
     * Consecutive matching picks; any mismatch resets it to 0, and draw shows it on screen.
     */
    private int misses;

    public ShrimpGameScene(final GameScreen engine,
                           final MenuScreen screen) {
        this.engine = engine;
        this.screen = screen;
        return;
    }

    public final void start() {
        // Sprites are created later, in onProgress steps 1 to 5.
        phase = 1;
        engine.showDialogOnTop(10, 40, 29);
        engine.setCallback(this);
        return;
    }

    public final void release() {
        // Selects the unloading branch of onProgress, which frees the sprites in steps 2 to 4.
        phase = 2;
        engine.showDialogPlain(10);
        engine.setCallback(this);
        return;
    }

    public final void draw(final Canvas2 canvas) {
        cursor.draw(canvas);
        target.draw(canvas);
        hand.draw(canvas);
        int[] position;
        // The counter is drawn at the first menu marker and string 98 at the second.
        position = screen.firstMarker();
        screen.drawCentered(canvas, position[0], position[1], misses);
        position = screen.secondMarker();
        engine.fontSet.drawText(canvas,
                engine.getString(98),
                position[0], position[1], 20);
        return;
    }

    public final void update(final int delta) {
        cursor.update(delta);
        target.update(delta);
        // Children are reattached after the root updates so they follow its position.
        target.attachTo(cursor, 5009);
        hand.update(delta);
        hand.attachTo(cursor, 5046);
        // Picks are compared while the hand is showing and its done flag is false, and each
        // comparison immediately moves the hand on, so a showing is judged at most once.
        if (!hand.done) {
            if (hand.data[0] == 1) {
                int targetPick = target.data[1];
                int handPick = hand.data[1];
                // Match: counter up, match pose, new hand pick. Mismatch: counter reset, miss
                // pose, attack animation, new pick, and a 3000 value in the wait slot that stands
                // until the next setPhase call overwrites it.
                if (targetPick == handPick) {
                    misses++;
                    target.data[1] = targetPick;
                    this.setUnitPhase(1);
                    engine.getWorld().playSound(515);
                    this.setPhase(2);
                } else {
                    misses = 0;
                    target.data[2] = handPick;
                    this.setUnitPhase(2);
                    engine.getWorld().playSound(515);
                    this.triggerAttack();
                    this.setPhase(2);
                    hand.data[2] = 3000;
                }
            }
        }
        // Finishing takes one more update after the count passes 10: the 11th match sets finished
        // and the update after that shows the result.
        if (finished) {
            engine.clearInput();
            phase = 7;
            screen.showCorrect(engine.getString(29),
                    engine.formatString(110, new int[] {69}));
            return;
        }
        if (misses > 10) {
            finished = true;
            return;
        }
        // Plays the start sound, then waits for the menu queue before showing the prompt and
        // starting play.
        if (phase == 0) {
            engine.getWorld().playSound(503);
            screen.advanceQueue();
            phase = 3;
            return;
        }
        if (phase == 3) {
            if (screen.isQueueDone()) {
                screen.showMessage(engine.formatString(57,
                        new int[] {72, 69, 73}),
                        493);
                phase = 4;
                return;
            }
        }
        if (phase == 4) {
            int ts;
            // A match or miss pose returns to frame 0 once its done flag is false; during a miss
            // pose input is also cleared.
            if ((ts = target.data[0]) != 0) {
                if (ts == 1) {
                    if (!target.done) {
                        this.setUnitPhase(0);
                    }
                } else {
                    if (ts == 2) {
                        engine.clearInput();
                        if (!target.done) {
                            this.setUnitPhase(0);
                        }
                    }
                }
            }
            int hs = hand.data[0];
            // Hand timing runs only while the root's done flag is false: state 0 counts its wait
            // down by delta, state 1 waits for frame 0, and state 2 goes straight back to waiting
            // with a new delay.
            if (!cursor.done) {
                switch (hs) {
                    case 0:
                        int wait = hand.data[2];
                        wait -= delta;
                        hand.data[2] = wait;
                        if (wait <= 0) {
                            this.setPhase(1);
                        }
                        break;
                    case 1:
                        if (hand.frame
                                == 0) {
                            this.setPhase(2);
                        }
                        break;
                    case 2:
                        this.setPhase(0);
                        break;
                    default:
                        break;
                }
            }
            // Input is ignored during a miss pose; otherwise held codes 8, 16 and 4 map to picks
            // 0, 1 and 2, checked in that order.
            if (target.data[0] != 2) {
                int tp = -1;
                if (engine.isHeld(8)) {
                    tp = 0;
                } else {
                    if (engine.isHeld(16)) {
                        tp = 1;
                    } else {
                        if (engine.isHeld(4)) {
                            tp = 2;
                        } else {
                            tp = -1;
                        }
                    }
                }
                target.data[1] = tp;
                if (tp != -1) {
                    int vf = cursorVisuals[tp];
                    // The held pose is not applied over a match pose, and it is set only when it
                    // changes.
                    if (target.data[0]
                            != 1) {
                        if (target.frame != vf) { target.setFrame(vf, 1, -1); }
                    }
                } else {
                    if (!target.done) {
                        target.setFrame(0, -1, -1);
                    }
                }
            }
        }
        return;
    }

    public final void reset() {
        return;
    }

    public final void onProgress(final int progress) {
        switch (phase) {
            case 1:
                if (progress == 0) {
                    break;
                }
                if (progress == 1) {
                    // The root comes first because the other sprites attach to it; its anchor 5019
                    // is placed at the bottom centre of the screen.
                    cursor = engine.resources.createSprite(30);
                    cursor.setFrame(0, -1, -1);
                    int[] origin;
                    origin = cursor.getAnchor(5019, true);
                    if (origin != null) {
                        cursor.posX = engine.getHalfWidth() - origin[0];
                        cursor.posY = engine.getScreenHeight() - origin[1];
                    }
                    break;
                }
                if (progress == 2) {
                    target = engine.resources.createSprite(20);
                    target.data = new int[3];
                    target.attachTo(cursor, 5009);
                    break;
                }
                if (progress == 3) {
                    hand = engine.resources.createSprite(34);
                    hand.data = new int[3];
                    hand.attachTo(cursor, 5046);
                    break;
                }
                if (progress == 4) {
                    screen.setSelection(2, 0);
                    screen.clearPending();
                    screen.setPosition(54, 1);
                    screen.setPosition(55, 1);
                    screen.setPosition(56, 1);
                    break;
                }
                if (progress == 5) {
                    cursor.setFrame(0, 1, 1, 1);
                    target.setFrame(0, -1, -1);
                    target.data[0] = 0;
                    target.data[1] = -1;
                    target.data[2] = -1;
                    hand.setFrame(0, -1, -1);
                    // setPhase(2) draws the first hand choice and delay; overwriting data[0] with
                    // 0 afterwards makes the hand begin by counting that delay down instead of
                    // being judged.
                    this.setPhase(2);
                    hand.data[0] = 0;
                    // The next update plays the start sound and begins the game.
                    phase = 0;
                    break;
                }
                break;
            case 2:
                if (progress == 0) {
                    break;
                }
                if (progress == 1) {
                    break;
                }
                if (progress == 2) {
                    // Freed in reverse order of creation: hand, player, then root.
                    hand.release();
                    hand = null;
                    break;
                }
                if (progress == 3) {
                    target.release();
                    target = null;
                    break;
                }
                if (progress == 4) {
                    cursor.release();
                    cursor = null;
                    break;
                }
                default:
                    break;
        }
        return;
    }

    public final void onFinish() {
        // Only the unloading pass (phase 2) runs the pending menu action; every other finish sends
        // a hint.
        if (phase != 1 && phase == 2) {
            screen.runPending();
            return;
        }
        screen.sendHint();
        return;
    }

    private final void triggerAttack() {
        // Attacks only from root frame 2, which setPhase(1) sets when the hand shows a nonzero
        // choice.
        if (cursor.frame == 2) {
            cursor.setFrame(3, 1, -1);
            hand.setFrame(4, 1, 0);
        }
        return;
    }

    private final void setUnitPhase(final int newPhase) {
        // Pose 1 is indexed by the player's pick in data[1] and pose 2 by the hand's choice stored
        // in data[2].
        target.data[0] = newPhase;
        if (newPhase == 0) {
            target.setFrame(0, -1, -1);
        } else {
            if (newPhase == 1) {
                int ti = target.data[1];
                target.setFrame(handVisuals[ti], 1, -1);
            } else {
                if (newPhase == 2) {
                    int ai = target.data[2];
                    target.setFrame(eventVisuals[ai], 1, -1);
                }
            }
        }
        return;
    }

    private final void setPhase(final int newPhase) {
        int choice = 0;
        int delay = 0;
        hand.data[0] = newPhase;
        if (newPhase == 0) {
            hand.setFrame(0, -1, -1);
            // Wait state: a random delay from 400 to 1500 that update counts down in data[2].
            delay = engine.randomRange(400, 1500);
            hand.data[2] = delay;
        } else {
            if (newPhase == 1) {
                // Shows the stored choice; any choice other than 0 also puts the root at frame 2,
                // which arms triggerAttack.
                choice = hand.data[1];
                hand.setFrame(actionVisuals[choice], 1, -1);
                if (choice != 0) { cursor.setFrame(2, 1, -1); }
            } else {
                if (newPhase == 2) {
                    // With the root at frame 2, a roll under 33 picks choice 0 and otherwise an
                    // attack is triggered; if the root is not at frame 2 at the second check, the
                    // choice becomes 1 or 2 at 50/50, so a roll of 70 gives 2.
                    int rnd = engine.randomUpTo(100);
                    if (cursor.frame == 2) {
                        if (rnd < 33) {
                            choice = 0;
                        } else {
                            this.triggerAttack();
                            choice = -1;
                        }
                    }
                    if (cursor.frame != 2) {
                        choice = (int) (rnd < 50 ? 1 : 2);
                    }
                    int wait;
                    // Choice 0 comes back after 200; any other choice waits 400 to 1500 and also
                    // tries an attack.
                    if (choice != 0) {
                        wait = engine.randomRange(400, 1500);
                    } else {
                        wait = 200;
                    }
                    hand.data[2] = wait;
                    hand.data[1] = choice;
                    if (choice != 0) { this.triggerAttack(); }
                }
            }
        }
        return;
    }
}
