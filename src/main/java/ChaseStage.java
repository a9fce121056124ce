/**
 * Chase scene with a companion and an opponent. Load steps (handleMessage
 * while loading):
 * <pre>
 *  1 load player sprite
 *  2 load companion sprite
 *  3 load opponent sprite
 *  5 load HUD sprites
 *  9 restart
 * </pre>
 * Release steps: 1 opponent, 2 companion, 3 player, 5 HUD sprites.
 */
public final class ChaseStage implements Scene, ClickListener {

    /**
     * Anchor id looked up on the player sprite; the player is moved so that this anchor lands at
     * the horizontal centre of the bottom screen edge, both at load step 1 and on every update.
     */
    private static final int ANCHOR_PLAYER = 5019;

    private GameScreen context;
    private MenuScreen hud;

    private Sprite player;
    private Sprite companion;
    private Sprite opponent;
    /**
     * Lifecycle: 1 while loading, 2 while releasing, 0 after load step 9 or reset so that the next
     * update initialises the round, 3 while playing, 4 after a loss while waiting on the HUD
     * queue, and 5 after a win, when update does nothing.
     */
    private int stage;
    /**
     * Values 0 and 1 are the two facing sides that the player animations toggle between;
     * setSide(2) and setSide(3) also start player animations 1 and 2. Draw order depends on it:
     * with side 0 or 1 the opponent is painted over the companion, otherwise under it.
     */
    private int side;
    /** Lane picked by input in phase 11: -1 none, otherwise 0..2. */
    private int lane;
    /** Blink timer (ms) during which the companion flickers. */
    private int freezeTimer;
    private boolean visible;
    /**
     * Negative values are message steps that wait on the HUD queue; the others are gameplay phases
     * that setPhase enters.
     */
    private int phase;
    /**
     * Recomputed as side != 1 whenever phase 9 or -11 starts; it picks player animations 3 and 4
     * over 5 and 6, sets the opponent's mirroring and gates the tier roll in update.
     */
    private boolean ducking;
    /**
     * Reset to 6 by phases 9 and -11 and recomputed on entering phase 11. Each opponent attack
     * that is not a hit takes one away and each hit adds two. Once it drops below zero, the round
     * moves to phase 16 or 19.
     */
    private int lives;
    /**
     * Countdown in ms; when it crosses zero, update advances the phase: -11 to -12, 9 to 11 or
     * -13, and 16, 17 or 18 to 19. While it is positive, the opponent picks no new attack.
     */
    private int phaseTimer;
    /** Lane the opponent last chose in phase 11. */
    private int lastChoice;
    /** Counts ducking rounds; scales the chance of entering phase 16. */
    private int tier;
    /** Set once the extra phase -13 message has been shown. */
    private boolean bonusUsed;
    /**
     * Set by setAnimation and cleared the first time update sees player.done false, so frame 4 or
     * 6 triggers phase 9 only once per started animation.
     */
    private boolean animating;
    /**
     * Cleared by setPhase on every transition and set again only by phases 15, 16, 17 and 18.
     */
    private boolean showHint;

    /**
     * @param ctx context
     * @param hud shared HUD
     */
    public ChaseStage(GameScreen ctx, MenuScreen hud) {
        context = ctx;
        this.hud = hud;
    }

    @Override
    public final void start() {
        // While stage is 1, onProgress treats each id it receives as a load step.
        stage = 1;
        context.showDialogOnTop(10, 42, 30);
        context.setCallback(this);
    }

    @Override
    public final void release() {
        // While stage is 2, onProgress treats each id as a release step and onFinish runs the
        // HUD's pending action.
        stage = 2;
        context.showDialogPlain(10);
        context.setCallback(this);
    }

    @Override
    public final void draw(Canvas2 ctx) {
        player.draw(ctx);
        if (side != 0 && side != 1) {
            opponent.draw(ctx);
        }

        // Visible flips once per draw while freezeTimer is positive, so the companion shows on
        // every other frame. With freezeTimer negative it always draws; when the timer runs out,
        // update sets visible to false so the companion is drawn steadily.
        if (freezeTimer < 0 || !visible) {
            companion.draw(ctx);
        }
        if (freezeTimer > 0) {
            visible = !visible;
        }

        if (side == 0 || side == 1) {
            opponent.draw(ctx);
        }

        if (showHint) {
            // The fourth HUD marker gives the x and y where the board is painted.
            int[] pos = hud.fourthMarker();
            hud.drawBoard(ctx, pos[0], pos[1]);
        }
    }

    @Override
    public final void update(int dt) {
        // Phase is forced to 16 first because setPhase does nothing when asked for the phase
        // already held; this way -11 is always entered in full. Stage 3 is then set so that this
        // setup runs once.
        if (stage == 0) {
            companion.setFrame(0, -1, -1);
            side = 0;
            companion.mirrored = side == 1;
            freezeTimer = -1;
            hud.recountOptions();
            phase = 16;
            setPhase(-11);
            context.getWorld().playSound(504);
            bonusUsed = false;
            stage = 3;
            return;
        }

        if (stage == 4) {
            // After a loss the timeout screen waits for the HUD message queue to drain.
            if (hud.isQueueDone()) {
                hud.showTimeout();
            }
            return;
        }

        if (stage == 5) {
            return;
        }

        // Repeats the load-time placement each frame; when the anchor is absent, the previous
        // position is kept.
        int[] pivot = player.getAnchor(ANCHOR_PLAYER, true);
        if (pivot != null) {
            player.posX = context.getHalfWidth() - pivot[0];
            player.posY = context.getScreenHeight() - pivot[1];
        }

        player.update(dt);
        // Player animations 4 and 6 are started by phase 19. When animation 4 ends, side flips
        // (any side other than 1 becomes 1, side 1 becomes 0) before phase 9 begins; when 6 ends,
        // phase 9 begins directly, since phase 19 already flipped the side.
        if (!player.done && animating) {
            animating = false;
            if (player.frame == 4) {
                setSide(side != 1 ? 1 : 0);
                setPhase(9);
            }
            if (player.frame == 6) {
                setPhase(9);
            }
        }

        companion.update(dt);
        companion.attachTo(player, 5009);
        // Companion frame 6 is the side-change animation started by setSide. When it ends, the
        // companion returns to frame 0 and the lane pick is cleared. It faces by side, or in phase
        // 16 by ducking. Frame 5 is face 5 from setFace and leads to phase 17.
        if (!companion.done) {
            if (companion.frame == 6) {
                companion.setFrame(0, -1, -1);
                lane = -1;
                if (phase != 16) {
                    companion.mirrored = side == 1;
                } else {
                    companion.mirrored = !ducking;
                }
            }
            if (companion.frame == 5) {
                setPhase(17);
            }
        }

        opponent.update(dt);
        opponent.attachTo(player, 5068);
        if (!opponent.done) {
            // The finished attack is remembered before the opponent returns to looping frame 1;
            // frame 1 is also what lets the next attack be picked at the end of update.
            int finishedState = opponent.frame;
            opponent.setFrame(1, -1, -1);
            switch (finishedState) {
                case 5 -> {
                    // Frame 5 is the phase 15 animation; phase is set directly to 16, bypassing
                    // setPhase and its side and timer setup.
                    opponent.setFrame(0, 1, -1);
                    phase = 16;
                }
                case 2, 3, 4 -> {
                    // Frames 2, 3 and 4 are the three lane attacks. They are ignored while the
                    // companion blinks. A hit needs phase 11 and a lane pick different from the
                    // attacked lane: with lastChoice 2, a lane of -1 (nothing pressed) counts as a
                    // hit, while a lane of 2 does not and costs a life.
                    if (freezeTimer <= 0) {
                        boolean hit = false;
                        if (phase == 11) {
                            hit = lane != lastChoice;
                        }
                        if (hit) {
                            lives += 2;
                            freezeTimer = 2000;
                            hud.decOptions();
                            if (hud.noOptionsLeft()) {
                                hud.clearPending();
                                hud.setPosition(68, 1);
                                hud.advanceQueue();
                                showOutcome(false);
                            }
                        } else {
                            --lives;
                            if (lives < 0) {
                                // Halving uses integer division, so -1 becomes 0. The roll
                                // succeeds only while ducking; with tier 3 the bound is 120 and
                                // every roll below 100 passes.
                                if (ducking && context.randomUpTo(100) < tier * 40) {
                                    setPhase(16);
                                    lives /= 2;
                                } else {
                                    setPhase(19);
                                }
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }

        // Phase 13 ends the game: it waits for the HUD queue and then shows the win, skipping the
        // rest of update.
        if (phase == 13) {
            if (hud.isQueueDone()) {
                showOutcome(true);
            }
            return;
        }

        if (phase != 9 && (phase != -12 && phase != -13)) {
            if (phase == 16) {
                // Phase 16 accepts key 16 only when ducking matches side 2 and the HUD reports a
                // wrong pick; it then restarts the 2000 ms phase timer, resets the HUD round and
                // shows face 2 or 3 at random.
                if (ducking == (side == 2) && context.isHeld(16) && hud.hasWrongPick()) {
                    context.clearInput();
                    phaseTimer = 2000;
                    hud.resetRound();
                    if (context.randomUpTo(2) == 0) {
                        setFace(3);
                    } else {
                        setFace(2);
                    }
                }
            } else if (phase == 11) {
                // Keys 4, 16 and 8 pick lanes 0, 1 and 2; when several are held, the later check
                // wins. Input is cleared on every phase 11 frame, so a pick must be made again on
                // each frame it is wanted.
                if (context.isHeld(4)) {
                    companion.setFrame(2, 1, -1);
                    lane = 0;
                }
                if (context.isHeld(16)) {
                    companion.setFrame(3, 1, -1);
                    lane = 1;
                }
                if (context.isHeld(8)) {
                    companion.setFrame(1, 1, -1);
                    lane = 2;
                }
                context.clearInput();
            }
        }

        hud.tickTimer(dt);
        // HUD results count only while side is 2, which phase 16 sets. A correct pick shows a face
        // chosen by the step value (1 gives face 2 or 3, 2 gives face 1 or 4, 3 gives face 5).
        // With a wrong pick pending, a choice is spent: phase 13 when none are left, else phase
        // 18. Without one, phase 15 begins. An incorrect pick leads to phase 17.
        if (hud.isShowingResult()) {
            hud.clearResult();
            if (side == 2) {
                if (hud.lastPickCorrect()) {
                    if (hud.currentStepValue() == 1) {
                        if (context.randomUpTo(100) < 50) {
                            setFace(3);
                        } else {
                            setFace(2);
                        }
                    } else if (hud.currentStepValue() == 2) {
                        if (context.randomUpTo(100) < 50) {
                            setFace(1);
                        } else {
                            setFace(4);
                        }
                    } else if (hud.currentStepValue() == 3) {
                        setFace(5);
                    }
                    if (hud.hasWrongPick()) {
                        hud.decChoices();
                        if (hud.noChoicesLeft()) {
                            setPhase(13);
                        } else {
                            setPhase(18);
                        }
                    } else {
                        setPhase(15);
                    }
                } else {
                    setPhase(17);
                    context.getWorld().playSound(515);
                }
            }
        }

        // Once expired, the timer stays at or below zero, for example -16 after a 16 ms step from
        // 0, which makes draw show the companion steadily.
        if (freezeTimer > 0) {
            freezeTimer -= dt;
            if (freezeTimer <= 0) {
                visible = false;
            }
        }

        // Both message steps hand over to phase 11 once the HUD queue has played.
        if (phase == -12) {
            if (hud.isQueueDone()) {
                setPhase(11);
            }
        } else if (phase == -13) {
            if (hud.isQueueDone()) {
                setPhase(11);
            }
        }

        if (phaseTimer > 0) {
            phaseTimer -= dt;
            if (phaseTimer <= 0) {
                switch (phase) {
                    case -11 -> setPhase(-12);
                    case 9 -> {
                        if (ducking) {
                            // While ducking, with exactly one choice left, the -13 message is
                            // shown instead of going straight to phase 11; bonusUsed limits this
                            // to once per round started in stage 0.
                            if (hud.choiceCount() == 1 && !bonusUsed) {
                                setPhase(-13);
                                bonusUsed = true;
                            } else {
                                setPhase(11);
                            }
                        } else {
                            setPhase(11);
                        }
                    }
                    case 16, 17, 18 -> setPhase(19);
                    default -> {
                    }
                }
            }
        } else if (phase == 11 && opponent.frame == 1) {
            int request;
            do {
                request = context.randomUpTo(3);
            } while (lastChoice == request);
            lastChoice = request;
            switch (lastChoice) {
                case 0 -> opponent.setFrame(4, 1, -1);
                case 1 -> opponent.setFrame(3, 1, -1);
                case 2 -> opponent.setFrame(2, 1, -1);
                default -> {
                }
            }
        }
    }

    @Override
    public final void reset() {
        stage = 0;
    }

    @Override
    public final void onProgress(int id) {
        // Load steps 1 to 3 create the sprites that update and draw use; step 9 sets stage 0 so
        // that the next update starts the round.
        if (stage == 1) {
            switch (id) {
                case 0 -> {
                }
                case 1 -> {
                    player = context.resources.createSprite(32);
                    int[] anchor = player.getAnchor(ANCHOR_PLAYER, true);
                    if (anchor != null) {
                        player.posX = context.getHalfWidth() - anchor[0];
                        player.posY = context.getScreenHeight() - anchor[1];
                    }
                }
                case 2 -> companion = context.resources.createSprite(19);
                case 3 -> opponent = context.resources.createSprite(33);
                case 4 -> {
                }
                case 5 -> hud.loadSprites();
                case 9 -> stage = 0;
                default -> {
                }
            }
            return;
        }

        if (stage != 2) {
            return;
        }

        // Release steps drop the sprites in reverse order of creation and let the HUD free its own
        // sprites at step 5.
        switch (id) {
            case 1 -> {
                opponent.release();
                opponent = null;
            }
            case 2 -> {
                companion.release();
                companion = null;
            }
            case 3 -> {
                player.release();
                player = null;
            }
            case 4 -> {
            }
            case 5 -> hud.freeSprites();
            default -> {
            }
        }
    }

    @Override
    public final void onFinish() {
        // Only the release pass runs the HUD's pending action; any other finish sends the HUD
        // hint.
        if (stage == 2) {
            hud.runPending();
            return;
        }
        hud.sendHint();
    }

    private void showOutcome(boolean won) {
        context.clearInput();
        if (won) {
            // A win freezes update at stage 5; a loss uses stage 4, where update shows the timeout
            // once the queue drains.
            stage = 5;
            hud.showWin(context.getString(30), context.getString(30));
        } else {
            stage = 4;
        }
    }

    private void setAnimation(int animationId) {
        player.setFrame(animationId, 1, -1);
        animating = true;
    }

    private void setPhase(int next) {
        // The loop runs only while the phase differs from next; most cases return after one pass.
        // Cases 13, 17, 18 and 19 reach the return after the switch instead. Case 12 records phase
        // 12 and continues into phase 11.
        while (phase != next) {
            showHint = false;
            switch (next) {
                case 9 -> {
                    phase = 9;
                    ducking = side != 1;
                    phaseTimer = 2000;
                    // 2000 / 3 gives a 666 ms pause before phase 11 or -13.
                    phaseTimer /= 3;
                    if (ducking) {
                        ++tier;
                    }
                    lives = 6;
                    opponent.setFrame(7, 1, -1);
                    opponent.mirrored = !ducking;
                    if (ducking) {
                        setAnimation(3);
                    } else {
                        setAnimation(5);
                    }
                    return;
                }
                case 11 -> {
                    phase = 11;
                    phaseTimer = 1000;
                    lastChoice = -1;
                    // Fewer HUD choices mean fewer lives, plus a random offset. With 4 choices and
                    // a roll of 1, lives is 6; with 1 choice and a roll of 0, it is 6 - 3 - 1 = 2.
                    // Anything at or below zero becomes 1.
                    lives = 6 - 1 * (4 - hud.choiceCount())
                            + (context.randomUpTo(3) - 1);
                    if (lives <= 0) {
                        lives = 1;
                    }
                    opponent.setFrame(1, -1, -1);
                    return;
                }
                case 12 -> {
                    phase = 12;
                    next = 11;
                    continue;
                }
                case 13 -> {
                    phase = 13;
                    hud.clearPending();
                    hud.setPosition(67, 0);
                    hud.advanceQueue();
                    opponent.setFrame(0, -1, -1);
                    context.getWorld().playSound(505);
                    companion.mirrored = side == 1;
                    // Side 1 is moved to side 0, which starts the companion's side-change
                    // animation.
                    if (side == 1) {
                        setSide(0);
                        return;
                    }
                }
                case 15 -> {
                    phase = 15;
                    phaseTimer = 2000;
                    if (opponent.frame != 5) {
                        opponent.setFrame(5, 1, -1);
                    }
                    showHint = true;
                    return;
                }
                case 16 -> {
                    phase = 16;
                    phaseTimer = 2000;
                    // Tier resets here, so each entry into phase 16 restarts the ducking count
                    // that scales the next roll.
                    tier = 0;
                    opponent.setFrame(0, -1, -1);
                    setSide(2);
                    showHint = true;
                    return;
                }
                case 17 -> {
                    phase = 17;
                    phaseTimer = 2000;
                    showHint = true;
                    // From side 2 the round moves to side 3, which plays player animation 2.
                    companion.mirrored = side != 0;
                    if (side == 2) {
                        setSide(3);
                        return;
                    }
                }
                case 18 -> {
                    phase = 18;
                    phaseTimer = 2000;
                    showHint = true;
                }
                case 19 -> {
                    phase = 19;
                    opponent.setFrame(6, 1, -1);
                    // The player animation chosen here is what update later watches to re-enter
                    // phase 9.
                    if (ducking) {
                        setAnimation(4);
                    } else {
                        setAnimation(6);
                        setSide(side != 1 ? 1 : 0);
                    }
                }
                case -11 -> {
                    phase = -11;
                    // Matches the phase 9 setup but also sets the HUD selection and resets tier,
                    // where phase 9 increments it.
                    hud.setSelection(6, 4);
                    tier = 0;
                    ducking = side != 1;
                    phaseTimer = 2000;
                    phaseTimer /= 3;
                    lives = 6;
                    opponent.setFrame(7, 1, -1);
                    opponent.mirrored = !ducking;
                    if (ducking) {
                        setAnimation(3);
                        return;
                    }
                    setAnimation(5);
                    return;
                }
                case -12 -> {
                    phase = -12;
                    // Queues two HUD entries and starts the queue; update waits for it to finish
                    // before entering phase 11.
                    hud.clearPending();
                    hud.setPosition(63, 1);
                    hud.setPosition(64, 0);
                    hud.advanceQueue();
                    return;
                }
                case -13 -> {
                    phase = -13;
                    hud.clearPending();
                    hud.setPosition(65, 1);
                    hud.setPosition(66, 0);
                    hud.advanceQueue();
                    return;
                }
                default -> {
                    return;
                }
            }
            return;
        }
    }

    private void setSide(int next) {
        // Only a real change acts. Sides 2 and 3 start player animations 1 and 2, and each change
        // plays companion frame 6, which update turns back to frame 0 when it ends.
        if (side != next) {
            side = next;
            switch (side) {
                case 2 -> setAnimation(1);
                case 3 -> setAnimation(2);
                default -> {
                }
            }
            companion.setFrame(6, 1, -1);
        }
    }

    private void setFace(int faceId) {
        // Faces are companion animations 1 to 5; face 5 ending leads update into phase 17.
        companion.setFrame(faceId, 1, 0);
    }
}
