/**
 * Runs a timed reaction mini-game built from a root sprite, a pond attached to it, a player sprite
 * held in the pond, five reusable fish sprites and a tip sprite. After start or release,
 * onProgress builds or frees these sprites one step at a time. update then plays the game only
 * while gamePhase is 3, after a one-time setup pass at gamePhase 0. Each fish walks a state
 * machine kept in its data array, and the tip walks a second one driven by setAction and the
 * strike timer. schoolPhase cycles through wait, flow and retreat via setPhase, while tryAttack
 * compares the input choice with currentHotspot and feeds the menuScreen counters that decide
 * endRound.
 */
public final class FishGameScene
implements Scene, ClickListener {

    // === Constants ===
    private static final int HOLE_LAYER_ID = 5009;

    // Fish data slots: [0] state, [1] variant, [2] side, [3] speed

    // Fish spawn direction
    private static final int SPAWN_LEFT = 0;
    /**
     * Side codes stored in a fish's data[2]: side 1 starts at anchor 5011 drawn mirrored, side 0
     * starts at 5010, and spawning picks either at 50/50.
     */
    private static final int SPAWN_RIGHT = 1;

    // Game phase identifiers
    private static final int PHASE_WAIT_SCHOOL = 0;
    /**
     * Values of schoolPhase, changed only through setPhase: wait sends fish in one by one, flow
     * runs the tip's track and strike sequence, retreat pauses before the round is scored.
     */
    private static final int PHASE_SCHOOL_FLOW = 1;
    private static final int PHASE_RETREAT = 2;

    // === Animation Frame Tables ===
    private static final int[] kingVisuals = {3, 2, 1};
    /**
     * Frames for kingTink after a matching tryAttack, indexed by playerChoice.
     */
    private static final int[] kingSuccessVisuals = {10, 9, 8};
    /**
     * Frames for kingTink after a mismatch, indexed by currentHotspot rather than by the player's
     * choice.
     */
    private static final int[] kingFailVisuals = {6, 5, 4};
    /**
     * Tip frames used by setAction(5), indexed by the hotspot it picks.
     */
    private static final int[] kingTrackVisuals = {3, 2, 4};
    /**
     * Tip frames for the strike cycle started by scheduleNext in tip state 3, indexed by the
     * random hotspot.
     */
    private static final int[] kingSqueakVisuals = {5, 7, 6};

    /**
     * Fish frames indexed by the fish's variant in data[1], used while resting (state 0) and
     * retreating (state 5).
     */
    private static final int[] kingSleepVisuals = {6, 0, 3};
    /**
     * Variant-indexed fish frames for entering (state 1), leaving (state 2) and approaching (state
     * 3).
     */
    private static final int[] kingDashVisuals = {7, 1, 4};
    /**
     * Variant-indexed fish frames for the strike in state 4.
     */
    private static final int[] kingJabVisuals = {8, 2, 5};

    // === Fields ===
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    /**
     * Root sprite; update moves it every frame so the pond's anchor 5019 stays at the bottom
     * centre of the screen.
     */
    private Sprite iris;
    private Sprite pond;
    /**
     * Player sprite; data[0] is 0 when idle and ready for input, 1 after a hit and 2 after a miss.
     */
    private Sprite kingTink;
    /**
     * Five fish reused for the whole game; state 6 in data[0] marks a fish free to be sent in.
     */
    private Sprite[] fishes;
    /**
     * Tip sprite; data[0] holds the action set by setAction and data[1] the hotspot it last
     * picked.
     */
    private Sprite tinkTip;
    /**
     * Fish that reached the strike state during the current wait phase, compared with spawnTarget
     * when a fish retreats.
     */
    private int fishesSpawned;
    private int spawnTarget;
    /**
     * Milliseconds until a resting fish is sent to approach; counted down only while positive.
     */
    private int spawnTimer;
    /**
     * Scene step: 1 loading, 2 unloading, 0 setup on the next update, 3 playing, 4 round over.
     */
    private int gamePhase;
    /**
     * Track steps done in the current flow phase; setAction(5) raises it and forces hotspot 2 on
     * the last step before catchTarget.
     */
    private int catchCount;
    private int catchTarget;
    /**
     * Successful strikes in the tip's strike cycle; reaching flowSteps starts the retreat.
     */
    private int bubblesPopped;
    private int flowSteps;
    /**
     * Choice tryAttack expects, set by a striking fish, by setAction(5) or by scheduleNext.
     */
    private int currentHotspot;
    /**
     * Input choice 0 to 2 read in the latest update, or -1 when nothing matching is pressed or
     * input is being ignored.
     */
    private int playerChoice;
    /**
     * Retreat pause in milliseconds before the round is scored.
     */
    private int roundEndTimer;
    /**
     * Milliseconds until the tip's next strike step; only tip states 6 and 3 act on its expiry.
     */
    private int strikeTimer;
    /**
     * Current wait, flow or retreat value; set to -1 during setup so the first setPhase call is
     * not skipped.
     */
    private int schoolPhase;

    /**
     * Constructor.
     */
    public FishGameScene(final GameScreen gameScreen,
                         final MenuScreen menuScreen) {
        this.gameScreen = gameScreen;
        this.menuScreen = menuScreen;
    }

    // — Public lifecycle methods —

    public final void start() {
        // Sprites are created later, one per onProgress step, while gamePhase stays 1.
        gamePhase = 1;
        gameScreen.showDialogOnTop(15, 38, 28);
        gameScreen.setCallback(this);
    }

    public final void release() {
        // Selects the unloading branch of onProgress, which frees the sprites in steps 4 to 8.
        gamePhase = 2;
        gameScreen.showDialogPlain(15);
        gameScreen.setCallback(this);
    }

    public final void onProgress(final int progress) {
        switch (gamePhase) {
            case 1:
                if (progress == 0) {
                    break;
                }
                if (progress == 1) {
                    // The root is built first because the pond and then kingTink are attached
                    // below it.
                    iris = gameScreen.resources.createSprite(29);
                    iris.setFrame(0, -1, -1);
                    pond = gameScreen.resources.createSprite(3);
                    pond.attachTo(iris, 5063);
                    pond.setFrame(0, -1, -1);
                    // Placement: with half width 120 and anchor x 40 the root sits at x 80, so the
                    // anchor lands on the screen's centre; y is handled the same way against the
                    // screen height.
                    int[] pondMouth = pond.getAnchor(5019, true);
                    if (pondMouth != null) {
                        iris.posX = gameScreen.getHalfWidth() - pondMouth[0];
                        iris.posY = gameScreen.getScreenHeight() - pondMouth[1];
                    }
                    // Re-attached after the root moved so the pond follows its new position.
                    pond.attachTo(iris, 5063);
                    break;
                }
                if (progress == 2) {
                    kingTink = gameScreen.resources.createSprite(20);
                    kingTink.data = new int[3];
                    kingTink.attachTo(pond, HOLE_LAYER_ID);
                    kingTink.setFrame(0, -1, -1);
                    break;
                }
                if (progress == 3) {
                    // All five fish start idle (state 6), which also sets variant 0, speed 3 and
                    // side 0.
                    fishes = new Sprite[5];
                    int si;
                    for (si = 0; si < 5; si++) {
                        fishes[si] = gameScreen.resources.createSprite(37);
                        fishes[si].data = new int[4];
                        setUnitState(si, 6);
                    }
                    break;
                }
                if (progress == 4) {
                    tinkTip = gameScreen.resources.createSprite(13);
                    // Two slots: action in data[0] and picked hotspot in data[1].
                    tinkTip.data = new int[2];
                    tinkTip.setFrame(1, -1, -1);
                    break;
                }
                if (progress == 5) {
                    menuScreen.setSelection(5, 4);
                    break;
                }
                if (progress == 6) {
                    break;
                }
                if (progress == 7) {
                    break;
                }
                if (progress == 8) {
                    break;
                }
                if (progress == 9) {
                    break;
                }
                if (progress == 10) {
                    // Setting 0 makes the next update run the one-time game setup.
                    gamePhase = 0;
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
                    break;
                }
                if (progress == 3) {
                    break;
                }
                if (progress == 4) {
                    // Sprites are freed one per step, tip first and pond last.
                    tinkTip.release();
                    tinkTip = null;
                    break;
                }
                if (progress == 5) {
                    int ui;
                    for (ui = 0; ui < 5; ui++) {
                        fishes[ui].release();
                        fishes[ui] = null;
                    }
                    fishes = null;
                    break;
                }
                if (progress == 6) {
                    kingTink.release();
                    kingTink = null;
                    break;
                }
                if (progress == 7) {
                    iris.release();
                    iris = null;
                    break;
                }
                if (progress == 8) {
                    pond.release();
                    pond = null;
                    break;
                }
                default:
                    break;
        }
    }

    public final void onFinish() {
        // Only the unloading pass (gamePhase 2) runs the pending menu action; every other finish
        // sends a hint instead.
        if (gamePhase != 1 && gamePhase == 2) {
            menuScreen.runPending();
            return;
        }
        menuScreen.sendHint();
    }

    public final void draw(final Canvas2 canvas) {
        iris.draw(canvas);
        pond.draw(canvas);
        // In wait and retreat the tip is drawn beneath the fish; during flow it is drawn last, on
        // top of everything.
        if (schoolPhase == PHASE_WAIT_SCHOOL
                || schoolPhase == PHASE_RETREAT) {
            this.drawHint(canvas);
        }
        int ui;
        // Layering by fish state: idle and retreating fish go under the player, resting, entering
        // and leaving fish over it, and approaching and striking fish on top.
        for (ui = 0; ui < 5; ui++) {
            int fs = fishes[ui].data[0];
            if (fs == 5 || fs == 6) {
                this.drawUnit(canvas, ui);
            }
        }
        kingTink.draw(canvas);
        for (ui = 0; ui < 5; ui++) {
            int fs = fishes[ui].data[0];
            if (fs == 0 || fs == 1 || fs == 2) {
                this.drawUnit(canvas, ui);
            }
        }
        for (ui = 0; ui < 5; ui++) {
            int fs = fishes[ui].data[0];
            if (fs == 3 || fs == 4) {
                this.drawUnit(canvas, ui);
            }
        }
        if (schoolPhase == PHASE_SCHOOL_FLOW) {
            this.drawHint(canvas);
        }
    }

    public final void update(final int delta) {
        // One-time setup after loading or reset: the player returns to idle, schoolPhase is forced
        // to -1 so setPhase(PHASE_WAIT_SCHOOL) takes effect, and gamePhase moves to 3.
        if (gamePhase == 0) {
            gameScreen.getWorld().playSound(508);
            kingTink.setFrame(0, -1, -1);
            kingTink.data[0] = 0;
            kingTink.data[1] = -1;
            menuScreen.recountOptions();
            kingTink.mirrored = false;
            schoolPhase = -1;
            this.setPhase(PHASE_WAIT_SCHOOL);
            menuScreen.setSelection(5, 4);
            menuScreen.showMessage(gameScreen.formatString(57,
                    new int[] {72, 69, 73}), 493);
            gamePhase = 3;
            return;
        }
        // Loading, unloading and a finished round (gamePhase 4) skip all game logic.
        if (gamePhase != 3) {
            return;
        }
        int[] imp;
        int ui;
        // Same bottom-centre placement as in loading; each child is reattached after its parent
        // has updated so it follows the new position.
        if ((imp = pond.getAnchor(5019, true)) != null) {
            iris.posX = gameScreen.getHalfWidth() - imp[0];
            iris.posY = gameScreen.getScreenHeight() - imp[1];
        }
        iris.update(delta);
        pond.attachTo(iris, 5063);
        pond.update(delta);
        kingTink.attachTo(pond, HOLE_LAYER_ID);
        kingTink.update(delta);
        // A hit or miss pose lasts until the player's done flag is false, then the player returns
        // to idle and input is read again.
        if (kingTink.data[0] != 0) {
            if (!kingTink.done) {
                kingTink.setFrame(0, -1, -1);
                kingTink.data[0] = 0;
            }
        }
        ui = 0;
        // Fish states: 6 idle, 1 entering, 0 resting, 3 approaching, 4 striking, 5 retreating, 2
        // leaving; moving states add data[3] to posX each update and are clamped exactly onto a
        // pond anchor's x.
        while (ui < 5) {
            fishes[ui].update(delta);
            switch (fishes[ui].data[0]) {
                case 6:
                    break;
                case 0:
                    break;
                case 1: {
                    int side = fishes[ui].data[2];
                    int speed_val = fishes[ui].data[3];
                    // Entering fish on side 1 move toward larger x and stop at anchor 5013, side 0
                    // fish move toward smaller x and stop at 5012; at speed 3 a fish 9 px short of
                    // its anchor rests after three updates.
                    int move_dir = side == 1 ? 1 : -1;
                    int edge_far = pond.getAnchor(5013, false)[0];
                    int edge_near_x = pond.getAnchor(5012, false)[0];
                    fishes[ui].posX += speed_val * move_dir;
                    if (side == 1) {
                        if (fishes[ui].posX >= edge_far) {
                            fishes[ui].posX = edge_far;
                            setUnitState(ui, 0);
                        }
                    } else if (side == 0 && fishes[ui].posX <= edge_near_x) {
                        fishes[ui].posX = edge_near_x;
                        setUnitState(ui, 0);
                    }
                    break;
                }
                case 3: {
                    int side = fishes[ui].data[2];
                    int move_spd = fishes[ui].data[3];
                    // Approaching uses the same direction rule with anchors 5015 and 5014 and
                    // switches to the strike state when clamped.
                    int move_mult = side == 1 ? 1 : -1;
                    int edge_far = pond.getAnchor(5015, false)[0];
                    int edge_near_x = pond.getAnchor(5014, false)[0];
                    fishes[ui].posX += move_spd * move_mult;
                    if (side == 1) {
                        if (fishes[ui].posX >= edge_far) {
                            fishes[ui].posX = edge_far;
                            setUnitState(ui, 4);
                        }
                    } else if (side == 0 && fishes[ui].posX <= edge_near_x) {
                        fishes[ui].posX = edge_near_x;
                        setUnitState(ui, 4);
                    }
                    break;
                }
                case 2: {
                    int side = fishes[ui].data[2];
                    int mvSpeed = fishes[ui].data[3];
                    // Leaving reverses the direction and ends on the entry anchors 5011 and 5010,
                    // where the fish becomes idle again.
                    int mvSign = side == 1 ? -1 : 1;
                    int edge_far = pond.getAnchor(5011, false)[0];
                    int edge_near_x = pond.getAnchor(5010, false)[0];
                    fishes[ui].posX += mvSpeed * mvSign;
                    if (side == 1) {
                        if (fishes[ui].posX <= edge_far) {
                            fishes[ui].posX = edge_far;
                            setUnitState(ui, 6);
                        }
                    } else if (side == 0 && fishes[ui].posX >= edge_near_x) {
                        fishes[ui].posX = edge_near_x;
                        setUnitState(ui, 6);
                    }
                    break;
                }
                case 4:
                    // When the striking fish's done flag is false the strike is judged and the
                    // fish retreats; tryAttack reads playerChoice as left by the previous update,
                    // because it is recomputed further down.
                    if (!fishes[ui].done) {
                        this.tryAttack();
                        setUnitState(ui, 5);
                    }
                    break;
                case 5: {
                    int side = fishes[ui].data[2];
                    int retreat_spd = fishes[ui].data[3];
                    // Retreat runs at speed 10, set on entering state 5, toward anchor 5017 or
                    // 5016, after which the fish is idle.
                    int retreat_sgn = side == 1 ? 1 : -1;
                    int edge_far = pond.getAnchor(5017, false)[0];
                    int edge_near_x = pond.getAnchor(5016, false)[0];
                    fishes[ui].posX += retreat_spd * retreat_sgn;
                    if (side == 1) {
                        if (fishes[ui].posX >= edge_far) {
                            fishes[ui].posX = edge_far;
                            setUnitState(ui, 6);
                        }
                    } else if (side == 0 && fishes[ui].posX <= edge_near_x) {
                        fishes[ui].posX = edge_near_x;
                        setUnitState(ui, 6);
                    }
                    break;
                }
                default:
                    break;
            }
            ui++;
        }
        tinkTip.attachTo(pond, 5018);
        tinkTip.update(delta);
        int tipState = tinkTip.data[0];
        // Tip state 1 waits for the pond's done flag to be false, then moves to 6; state 2 does
        // the same but moves into 3.
        switch (tipState) {
            case 0:
                break;
            case 1:
                if (!pond.done) {
                    this.setAction(6);
                }
                break;
            case 6:
                break;
            case 2:
                if (!pond.done) {
                    this.setAction(3);
                }
                break;
            default:
                break;
        }
        // Track state 5 ends when the tip's done flag is false: the sequence continues with 6 and
        // the choice is judged against the hotspot setAction(5) picked.
        if (!tinkTip.done) {
            if (tipState == 5) {
                this.setAction(6);
                this.tryAttack();
            }
        }
        // Input is read only while the player is idle; during retreat it is cleared instead and
        // playerChoice stays -1.
        playerChoice = -1;
        if (kingTink.data[0] == 0) {
            if (schoolPhase == PHASE_RETREAT) {
                gameScreen.clearInput();
            } else {
                // Each choice accepts one held code or any of three tapped codes; groups are
                // checked in order 0, 1, 2, so the earlier group wins when several match.
                if ((this.gameScreen.isHeld(8))
                        || (this.gameScreen.isTapped(7))
                        || (this.gameScreen.isTapped(8))
                        || (this.gameScreen.isTapped(9)))
                {
                    playerChoice = 0;
                } else {
                    if ((this.gameScreen.isHeld(16))
                            || (this.gameScreen.isTapped(6))
                            || (this.gameScreen.isTapped(5))
                            || (this.gameScreen.isTapped(4)))
                    {
                        playerChoice = 1;
                    } else {
                        if ((this.gameScreen.isHeld(4))
                                || (this.gameScreen.isTapped(3))
                                || (this.gameScreen.isTapped(2))
                                || (this.gameScreen.isTapped(1)))
                        {
                            playerChoice = 2;
                        } else {
                            // With no input the player drops back to frame 0 unless its done flag
                            // is set.
                            if (!kingTink.done
                                    && kingTink.frame != 0)
                            {
                                kingTink.setFrame(0, -1, -1);
                            }
                        }
                    }
                }
                if (playerChoice != -1) {
                    // The pose is restarted only when it changes, so holding a key does not replay
                    // it on every update.
                    if (kingTink.frame != kingVisuals[playerChoice]) {
                        kingTink.setFrame(kingVisuals[playerChoice], 1, -1);
                    }
                }
            }
        }
        // When the spawn delay runs out a side is picked at 50/50 and the lowest-index resting or
        // entering fish on that side starts its approach; if none qualifies nothing is sent.
        if (spawnTimer > 0) {
            spawnTimer -= delta;
            if (spawnTimer <= 0) {
                int spawn_tick = this.gameScreen.randomUpTo(100);
                int spawn_side = spawn_tick < 50 ? SPAWN_LEFT
                        : SPAWN_RIGHT;
                int sa = 0;
                while (sa < 5) {
                    if ((fishes[sa].data[0] == 0 || fishes[sa].data[0] == 1)
                            && fishes[sa].data[2] == spawn_side)
                    {
                        setUnitState(sa, 3);
                        break;
                    }
                    sa++;
                }
            }
        }
        // In tip state 6 the tip moves to track (5); in state 3 a strike is counted and judged, a
        // hit reschedules until bubblesPopped reaches flowSteps (with flowSteps 5 the fifth hit
        // starts the retreat), and a miss restarts the wait phase.
        if (strikeTimer > 0) {
            strikeTimer -= delta;
            if (strikeTimer <= 0) {
                int ts;
                if ((ts = tinkTip.data[0]) == 6) {
                    this.setAction(5);
                } else {
                    if (ts == 3) {
                        bubblesPopped++;
                        if (this.tryAttack()) {
                            if (bubblesPopped < flowSteps) {
                                this.scheduleNext();
                            } else {
                                this.setPhase(PHASE_RETREAT);
                            }
                        } else {
                            this.setPhase(PHASE_WAIT_SCHOOL);
                        }
                    }
                }
            }
        }
        // Once catchTarget track steps are done, the next time the tip is back in state 6 it moves
        // to state 2, which leads into the strike cycle.
        if (catchCount >= catchTarget) {
            if (tinkTip.data[0] == 6) {
                this.setAction(2);
            }
        }
        // After the retreat pause one choice is used up; the round is won when none are left,
        // otherwise fish are sent in again.
        if (roundEndTimer > 0) {
            roundEndTimer -= delta;
            if (roundEndTimer <= 0) {
                menuScreen.decChoices();
                kingTink.setFrame(7, 1, 0);
                if (menuScreen.noChoicesLeft()) {
                    this.endRound(true);
                    return;
                }
                this.setPhase(PHASE_WAIT_SCHOOL);
            }
        }
        // Running out of options through failed tryAttack calls ends the round as a loss; this
        // check runs after the win check.
        if (menuScreen.noOptionsLeft()) { this.endRound(false); }
        return;
    }

    public final void reset() {
        // Returns to the setup step and parks every fish, idle, at anchor 5017's x.
        gamePhase = 0;
        int ui;
        for (ui = 0; ui < 5; ui++) {
            setUnitState(ui, 6);
            fishes[ui].posX = pond.getAnchor(5017, false)[0];
        }
    }

    /** Arms the strike timer for the tip's current state. */
    private final void scheduleNext() {
        int ptn;
        // State 6 only arms the timer with randomRange(700, 1100); state 3 also picks a hotspot
        // with randomUpTo(3), stores it as currentHotspot and shows its squeak frame. Any other
        // state leaves strikeTimer unchanged.
        if ((ptn = tinkTip.data[0]) == 6) {
            strikeTimer = this.gameScreen.randomRange(700, 1100);
        } else {
            if (ptn == 3) {
                strikeTimer = this.gameScreen.randomRange(1000, 1200);
                tinkTip.data[1] = this.gameScreen.randomUpTo(3);
                currentHotspot = tinkTip.data[1];
                tinkTip.setFrame(kingSqueakVisuals[tinkTip.data[1]], 1, -1);
            }
        }
    }

    // === Private methods ===

    /**
     * Compares the player's choice with the expected direction, plays the
     * matching kingfisher animation and sound, and reports the result.
     */
    private final boolean tryAttack() {
        // With no input (playerChoice -1) the call is a miss, since currentHotspot is used as a
        // table index below. A miss costs an option; both outcomes put the player in a non-idle
        // state that blocks input until its done flag is false.
        if (currentHotspot != playerChoice) {
            menuScreen.decOptions();
            kingTink.setFrame(
                    kingFailVisuals[currentHotspot], 1, -1);
            gameScreen.getWorld().playSound(515);
            kingTink.data[0] = 2;
            return false;
        }
        kingTink.data[0] = 1;
        kingTink.setFrame(kingSuccessVisuals[playerChoice], 1, -1);
        gameScreen.getWorld().playSound(515);
        return true;
    }

    /** Draws a single fish. */
    private final void drawUnit(final Canvas2 canvas,
            final int si) {
        fishes[si].draw(canvas);
    }

    /** Transitions between game phases (wait → flow → retreat). */
    private final void setPhase(final int newPhase) {
        // Repeated calls with the same phase are ignored, so timers and counters are not reset
        // twice.
        if (schoolPhase == newPhase) { return; }
        schoolPhase = newPhase;
        if (schoolPhase == PHASE_WAIT_SCHOOL) {
            flowSteps = 0;
            strikeTimer = 0;
            roundEndTimer = 0;
            this.setAction(0);
            int idx;
            // one ready fish from each side
            if ((idx = this.findReadyUnit()) != -1) {
                // Side is set before state 1 because state 1 reads it to pick the start anchor and
                // mirroring.
                fishes[idx].data[2] = SPAWN_RIGHT;
                setUnitState(idx, 1);
            }
            if ((idx = this.findReadyUnit()) != -1) {
                fishes[idx].data[2] = SPAWN_LEFT;
                setUnitState(idx, 1);
            }
            fishesSpawned = 0;
            spawnTarget = this.gameScreen.randomRange(4, 7);
            // Spawn delay: the roll is raised to at least 1 and then 1000 is added, so a roll of 0
            // gives 1001 ms and a roll of 600 gives 1600 ms.
            spawnTimer = this.gameScreen.randomRange(0, 1000);
            if (spawnTimer <= 0) {
                spawnTimer = 1;
            }
            spawnTimer += 1000;
            pond.setFrame(3, 1, 0, 1);
        } else {
            if (schoolPhase == PHASE_SCHOOL_FLOW) {
                int ui;
                // Every fish still in states 0 to 4 turns back and leaves; retreating and idle
                // fish are left alone.
                for (ui = 0; ui < 5; ui++) {
                    if (fishes[ui].data[0] != 5
                            && fishes[ui].data[0] != 6) { this.setUnitState(ui, 2); }
                }
                kingTink.mirrored = false;
                catchCount = 0;
                // Track steps for this flow and strikes for the later cycle are drawn anew on
                // every entry.
                catchTarget = this.gameScreen.randomRange(4, 9);
                bubblesPopped = 0;
                flowSteps = this.gameScreen.randomRange(5, 8);
                this.setAction(1);
            } else {
                if (schoolPhase == PHASE_RETREAT) {
                    // One-second pause that update counts down before scoring the round.
                    roundEndTimer = 1000;
                    tinkTip.setFrame(0, -1, -1);
                }
            }
        }
    }

    /** Finds an idle fish (state 6), or -1. */
    private final int findReadyUnit() {
        // The lowest index wins, so fish are handed out 0, 1, 2 in order as each one leaves state
        // 6.
        int i = 0;
        while (i < 5) {
            if (fishes[i].data[0] == 6) { return i; }
            i++;
        }
        return -1;
    }

    /** Draws the tip sprite. */
    private final void drawHint(final Canvas2 canvas) {
        tinkTip.draw(canvas);
    }

    /** Sets the tip's state and starts the matching animation. */
    private final void setAction(final int act) {
        // data[0] is written first because scheduleNext, called for actions 3 and 6, branches on
        // it.
        tinkTip.data[0] = act;
        switch (act) {
            case 0:
                break;
            case 1:
                tinkTip.setFrame(1, -1, -1);
                pond.setFrame(1, 1, -1);
                break;
            case 2:
                pond.setFrame(2, 1, -1);
                tinkTip.setFrame(0, -1, -1);
                break;
            case 3:
                this.scheduleNext();
                break;
            case 4:
                pond.setFrame(3, 1, 0, 1);
                tinkTip.setFrame(0, -1, -1);
                break;
            case 5:
                // Earlier track steps pick from randomUpTo(2) and the last one always uses hotspot
                // 2: with catchTarget 5, the step at catchCount 3 is random (4 < 5) and the step
                // at catchCount 4 is fixed to 2.
                if (catchCount + 1 < catchTarget) {
                    tinkTip.data[1] = this.gameScreen.randomUpTo(2);
                } else {
                    tinkTip.data[1] = 2;
                }
                currentHotspot = tinkTip.data[1];
                tinkTip.setFrame(kingTrackVisuals[tinkTip.data[1]], 1, -1);
                catchCount++;
                break;
            case 6:
                tinkTip.setFrame(1, -1, -1);
                this.scheduleNext();
                break;
            default:
                break;
        }
    }

    /** Configures a fish's state and visual frame based on state ID. */
    private final void setUnitState(final int si,
            final int state) {
        // The state is stored before the switch, so findReadyUnit and the draw layering see it at
        // once.
        fishes[si].data[0] = state;
        switch (state) {
            case 0:
                fishes[si].setFrame(
                        kingSleepVisuals[fishes[si].data[1]], -1, -1);
                return;
            case 1:
                int[] origin;
                boolean mirror;
                // Side 1 starts at anchor 5011 drawn mirrored, side 0 at 5010; variant odds are
                // 30% for 2, 40% for 1 and 30% for 0, so a roll of 45 gives variant 1.
                if (fishes[si].data[2] == 1) {
                    origin = pond.getAnchor(5011, false);
                    mirror = true;
                } else {
                    origin = pond.getAnchor(5010, false);
                    mirror = false;
                }
                fishes[si].posX = origin[0];
                fishes[si].posY = origin[1];
                fishes[si].mirrored = mirror;
                int rn = this.gameScreen.randomUpTo(100);
                fishes[si].data[1] = rn < 30 ? 2 : rn < 70 ? 1 : 0;
                fishes[si].setFrame(kingDashVisuals[fishes[si].data[1]], -1,
                        -1);
                return;
            case 2:
                fishes[si].setFrame(kingDashVisuals[fishes[si].data[1]], -1,
                        -1);
                return;
            case 3:
                // The player faces the approaching fish's side, and a ready fish is sent in on the
                // same side to replace it; that inner call uses state 1, so it does not recurse
                // further.
                int so = fishes[si].data[2];
                if (so == 1) {
                    kingTink.mirrored = true;
                } else {
                    kingTink.mirrored = false;
                }
                fishes[si].setFrame(kingDashVisuals[fishes[si].data[1]], -1,
                        -1);
                int fps;
                if ((fps = findReadyUnit()) != -1) {
                    fishes[fps].data[2] = so;
                    setUnitState(fps, 1);
                    return;
                }
                return;
            case 4:
                // The striking fish sets the hotspot the player must match and counts toward
                // spawnTarget.
                currentHotspot = fishes[si].data[1];
                fishes[si].setFrame(kingJabVisuals[fishes[si].data[1]], 1, -1);
                fishesSpawned++;
                return;
            case 5:
                // Once enough fish have struck (spawnTarget 5 and the fifth one retreating) the
                // flow phase begins; otherwise a new spawn delay of at least 1 ms starts, without
                // the extra 1000 that setPhase adds.
                fishes[si].data[3] = 10;
                fishes[si].setFrame(kingSleepVisuals[fishes[si].data[1]], -1,
                        -1);
                if (fishesSpawned >= spawnTarget) {
                    this.setPhase(PHASE_SCHOOL_FLOW);
                    return;
                }
                spawnTimer = this.gameScreen.randomRange(0, 1000);
                if (spawnTimer <= 0) {
                    spawnTimer = 1;
                }
                return;
            case 6:
                // Idle resets variant, speed and side, so a reused fish always enters at speed 3.
                fishes[si].data[1] = 0;
                fishes[si].data[3] = 3;
                fishes[si].data[2] = 0;
                return;
            default:
                return;
        }
    }

    /** Ends the fishing round with success or failure. */
    private final void endRound(final boolean success) {
        // gamePhase 4 stops all further updates; both outcomes use string 28 as the title.
        gameScreen.clearInput();
        gamePhase = 4;
        if (success) {
            menuScreen.showWin(gameScreen.getString(28),
                    gameScreen.formatString(111,
                            new int[] {69}));
            return;
        }
        menuScreen.showFail(gameScreen.getString(28),
                gameScreen.formatString(117,
                        new int[] {69}));
    }
}
