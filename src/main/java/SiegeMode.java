/**
 * Runs a timed key-matching round: up to 15 projectiles move from distance 0 toward 4000, and the
 * player must press the key tied to each one's kind while it is near 4000. The lifecycle matches
 * the other scenes: start or release registers the scene, onProgress builds or frees parts step by
 * step, and onFinish hands control to the panel. Update walks through phases: 0 start, 3 wait for
 * queue, 4 wait for key 16, 5 play, 6 wait for the gun clip, 7 next level or end, 10 queue before
 * the next level, and 8, 9, 11 end. Normal mode needs a full bar within 30 s over three levels.
 * Tournament mode plays level 2, where combo counts hits and each miss costs a panel option.
 */
public final class SiegeMode implements Scene, ClickListener {
    /**
     * Hit window and lateness margin in ms: 100 in normal mode, 200 in tournament mode. It is
     * static, so all instances share it.
     */
    private static int difficulty;
    /**
     * Bar target for each level, from 0 to 2.
     */
    private static final int[] thresholds;
    /**
     * Count of kinds for each level, passed to randomUpTo. Level 2 draws from five kinds.
     */
    private static final int[] typeIds;
    /**
     * Held-key code for each kind, from 0 to 4.
     */
    private static final int[] keyCodes;
    /**
     * Each kind k uses four frames, idle, hit, done and move, taken from these tables at index k.
     */
    private static final int[] frameIdle;
    private static final int[] frameHit;
    private static final int[] frameDone;
    private static final int[] frameMove;
    /**
     * Gun and flash clips for each level, chosen at level start and at level end.
     */
    private static final int[] clipA;
    private static final int[] clipB;
    private static final int[] clipC;
    private static final int[] noClip;
    private GameScreen game;
    private MenuScreen panel;
    private Sprite cannon;
    private Sprite gun;
    private Sprite flash;
    private Sprite[] shots;
    private int[] background;
    private int phase;
    /**
     * Stays 0 until key 16 is first pressed in phase 4, and the key hints are drawn only while it
     * is 0.
     */
    private int ticks;
    /**
     * Smallest remaining distance to 4000 among shots within reach, or 4000 when none is close.
     */
    private int minDist;
    /**
     * How close to 4000 a shot must be to drive the target marker.
     */
    private int reach;
    /**
     * Milliseconds left in a normal-mode level.
     */
    private int timeLeft;
    private int level;
    /**
     * Set in phase 10 so the next update moves to the next level.
     */
    private boolean spawnPending;
    /**
     * Milliseconds of play that drain one bar point.
     */
    private int gapLimit;
    private int spawnAcc;
    private int spawnTimer;
    /**
     * Distance travelled by each shot slot, where -1 marks a free slot.
     */
    private int[] distances;
    private int[] kinds;
    /**
     * Extra distance added on each update, set from the bar level.
     */
    private int speedOffset;
    /**
     * Tournament hit count, which also shortens spawn delays.
     */
    private int combo;

    /**
     * Ends the game: clears the input and shows the score when boosted,
     * otherwise the bonus or the miss message.
     */
    private final void endGame(boolean won) {
        // Clearing the input keeps the key that ended the game from reaching the result screen.
        game.clearInput();
        if (panel.isTournament()) {
            // Phases 9 and 11 make update return before any play.
            phase = 11;
            panel.showScore(game.getString(23), combo);
            return;
        }
        phase = 9;
        if (won) {
            panel.showBonus(game.getString(23), game.formatString(106, new int[]{69}), 0);
        } else {
            panel.showMiss(game.getString(23), game.formatString(117, new int[]{69}));
        }
    }

    /**
     * Starts a level: resets the timer, the projectiles and the animations; when boosted
     * it also jumps to the last level, resets the combo and doubles the timing value.
     */
    private final void beginLevel(boolean resume) {
        // Tournament mode enters phase 5 at level 2 and doubles the hit window to 200 ms.
        if (panel.isTournament()) {
            game.getWorld().playSound(503);
            phase = 5;
            panel.recountOptions();
            level = 2;
            gun.setFrame(0, -1, -1);
            combo = 0;
            game.clearInput();
            difficulty = 200;
        } else {
            panel.resetBar();
            panel.setBarTarget(thresholds[level]);
            gun.setFrame(2, -1, -1);
            difficulty = 100;
        }
        spawnPending = false;
        timeLeft = 30000;
        // Marking every slot -1 drops all shots from the previous level.
        GameCore.fillInts(distances, -1);
        GameCore.fillInts(kinds, -1);
        spawnTimer = 0;
        flash.setFrame(clipA[level], 1, -1);
        // A fresh start sets phase 0, so update replays the start sound and queue. A resume from
        // spawnPending keeps the current phase.
        if (!resume) {
            phase = 0;
        }
    }

    /**
     * Handles a miss in boosted mode: ends the game when the panel reports none left,
     * otherwise only plays a warning sound.
     */
    private final void endRound() {
        // Each tournament miss costs one option, and the game ends only when none remain.
        panel.decOptions();
        if (panel.noOptionsLeft()) {
            phase = 6;
            // The loss plays the level's clip. endGame then moves phase 6 straight on to 11.
            gun.setFrame(clipB[level], 1, -1);
            game.getWorld().playSound(noClip[level]);
            endGame(false);
        } else {
            game.getWorld().playSound(515);
        }
        game.clearInput();
    }

    /**
     * Creates the scene for the given game screen and panel.
     */
    public SiegeMode(GameScreen host, MenuScreen panel) {
        game = host;
        this.panel = panel;
    }

    /**
     * Starts the loading sequence.
     */
    public final void start() {
        phase = 1;
        game.showDialogOnTop(10, 40, 23);
        game.setCallback(this);
    }

    /**
     * Starts the unloading sequence.
     */
    public final void release() {
        phase = 2;
        game.showDialogPlain(10);
        game.setCallback(this);
    }

    /**
     * Runs one loading step while loading, or one release step while unloading.
     */
    public final void onProgress(int command) {
        if (phase == 1) {
            if (command == 0) {
                return;
            }
            if (command == 1) {
                cannon = game.resources.createSprite(25);
                cannon.setFrame(1, -1, -1);
                int[] hit;
                // The anchor places the cannon at the bottom, centred, as in the other scene's
                // loader.
                if ((hit = cannon.getAnchor(5019, true)) != null) {
                    cannon.posX = game.getHalfWidth() - hit[0];
                    cannon.posY = game.getScreenHeight() - hit[1];
                }
            } else if (command == 2) {
                gun = game.resources.createSprite(8);
                gun.setFrame(2, -1, -1);
                gun.attachTo(cannon, 5009);
            } else if (command == 3) {
                flash = game.resources.createSprite(9);
                flash.setFrame(0, 1, -1);
                flash.attachTo(gun, 5020);
            } else if (command == 4) {
                // Fifteen sprites, matching the 15 entries of distances and kinds that the loops
                // index directly.
                shots = new Sprite[15];
                for (int s = 0; s < 15; s++) {
                    shots[s] = game.resources.createSprite(4);
                    shots[s].setFrame(0, 1, -1);
                }
            } else if (command == 5) {
                background = game.resources.loadSprite(2);
            } else if (command == 6) {
                reach = 1000;
                level = 0;
                // With gapLimit 500, the bar loses one point per half second of play.
                gapLimit = 500;
                spawnAcc = 0;
            } else if (command == 7) {
                distances = new int[15];
                kinds = new int[15];
            } else if (command == 8) {
                panel.initBar();
                panel.resetBar();
                // Level 0 starts with a bar target of 50.
                panel.setBarTarget(thresholds[level]);
            } else if (command == 9) {
                panel.clearPending();
                if (!panel.isTournament()) {
                    panel.setPosition(45, 1);
                    panel.setPosition(46, 1);
                }
                phase = 0;
                level = 0;
                panel.setSelection(2, 0);
                // beginLevel needs the arrays and bar set up by the earlier steps.
                beginLevel(false);
            }
        } else if (phase == 2) {
            if (command == 0) {
                return;
            }
            if (command == 1) {
                return;
            }
            // Release runs the loader in reverse order, with the panel bar freed last.
            if (command == 2) {
                distances = null;
                kinds = null;
            } else if (command == 3) {
                game.resources.unload(background, 0);
                background = null;
            } else if (command == 4) {
                for (int s = 0; s < shots.length; s++) {
                    shots[s].release();
                    shots[s] = null;
                }
                shots = null;
            } else if (command == 5) {
                flash.release();
                flash = null;
            } else if (command == 6) {
                gun.release();
                gun = null;
            } else if (command == 7) {
                cannon.release();
                cannon = null;
            } else if (command == 8) {
                panel.freeBar();
            }
        }
    }

    /**
     * Lets the panel continue after unloading (phase 2) or in any other phase.
     */
    public final void onFinish() {
        if (phase == 2) {
            panel.runPending();
        } else {
            panel.sendHint();
        }
    }

    /**
     * Draws the cannon, the gun or the key hints, the projectiles, the target marker
     * and the HUD.
     */
    public final void draw(Canvas2 canvas) {
        cannon.draw(canvas);
        // Phase 4 hides the gun and shows key hints at cannon anchors until the first press.
        if (phase != 4) {
            gun.draw(canvas);
            if (gun.hasFlag(5020)) {
                flash.draw(canvas);
            }
        } else if (phase == 4 && ticks == 0) {
            cannon.getAnchor(5048, false);
            int[] tp = cannon.getAnchor(5049, false);
            game.fontSet.drawText(canvas, game.getString(69), tp[0], tp[1], 6);
            int[] tp2 = cannon.getAnchor(5050, false);
            game.fontSet.drawText(canvas, game.getString(70), tp2[0], tp2[1], 6);
            int[] tp3 = cannon.getAnchor(5051, false);
            game.fontSet.drawText(canvas, game.getString(71), tp3[0], tp3[1], 6);
            int[] tp4 = cannon.getAnchor(5052, false);
            game.fontSet.drawText(canvas, game.getString(72), tp4[0], tp4[1], 6);
            int[] tp5 = cannon.getAnchor(5053, false);
            game.fontSet.drawText(canvas, game.getString(73), tp5[0], tp5[1], 6);
        }
        int[] target = cannon.getAnchor(5047, false);
        game.resources.draw(canvas, background, target[0], target[1]);
        // The target is a white 24 by 24 box, centred horizontally and 30 px above the bottom.
        int ty2 = game.getScreenHeight() - 30;
        int cx = game.getHalfWidth() - 12;
        canvas.setColor(16777215);
        canvas.fillRect(cx, ty2 - 12, 24, 24);
        if (distances != null) {
            for (int k = 0; k < 15; k++) {
                if (distances[k] != -1) {
                    // Maps distance to an x offset: 0 gives 200 px right of the box and 4000 gives
                    // 0. Example: 3000 gives 50, so posX is cx + 62. Shots past 4000 get negative
                    // offsets.
                    int sx = 200 * (4000 - distances[k]) / 4000;
                    shots[k].posX = cx + sx + 12;
                    shots[k].posY = ty2;
                    shots[k].draw(canvas);
                }
            }
        }
        // Example: minDist 500 with reach 1000 gives pct 50, colour (155, 10, 150) and range 10.
        // That draws a 34 px box starting 5 px left of the target.
        if (minDist != 4000) {
            int pct = 100 * minDist / reach;
            canvas.graphics.setColor(255 - (pct << 1), 10, 50 + (pct << 1));
            int range = pct * 20 / 100;
            int half = range / 2;
            canvas.fillRect(cx - half, ty2 - 12 - half, range + 24, range + 24);
        }
        // Normal mode shows whole seconds left, so 12345 ms shows 12, along with the bar.
        if (!panel.isTournament()) {
            int[] pos = panel.firstMarker();
            panel.drawCentered(canvas, pos[0], pos[1], timeLeft / 1000);
            int[] pos2 = panel.secondMarker();
            game.fontSet.drawText(canvas, game.getString(95), pos2[0], pos2[1], 20);
            int[] pos3 = panel.thirdMarker();
            panel.drawBar(canvas, pos3[0], pos3[1]);
            return;
        }
        int[] pos4 = panel.firstMarker();
        panel.drawCentered(canvas, pos4[0], pos4[1], combo);
        int[] pos5 = panel.secondMarker();
        game.fontSet.drawText(canvas, game.getString(97), pos5[0], pos5[1], 20);
        if (panel.isBetterScore(combo)) {
            game.fontSet.drawText(canvas, game.getString(114), pos5[0], pos5[1] + game.fontSet.lineHeight() + 2, 20);
        }
    }

    /**
     * Advances the round: sprites, projectiles, spawning, key input, the bar
     * and the level progression.
     */
    public final void update(int delta) {
        // Sprites animate and reattach in every phase, including the waiting ones.
        cannon.update(delta);
        gun.update(delta);
        gun.attachTo(cannon, 5009);
        flash.update(delta);
        flash.attachTo(gun, 5020);
        if (phase == 0) {
            game.getWorld().playSound(503);
            panel.advanceQueue();
            phase = 3;
            return;
        }
        // beginLevel clears spawnPending, so each time phase 10 ends, the level rises only once.
        if (spawnPending) {
            level++;
            beginLevel(true);
        }
        if (phase == 3) {
            if (panel.isQueueDone()) {
                cannon.setFrame(0, 1, -1);
                ticks = 0;
                phase = 4;
            }
            return;
        }
        // Play starts only after key 16 is held.
        if (phase == 4) {
            if (game.isHeld(16)) {
                game.clearInput();
                ticks++;
                cannon.setFrame(1, 1, -1);
                phase = 5;
            }
            return;
        }
        if (phase == 10) {
            if (panel.isQueueDone()) {
                spawnPending = true;
                phase = 5;
            }
            return;
        }
        // In normal mode, phase 5 waits for the panel queue. Phases 6 to 8 fall through, so shots
        // keep moving while the ending plays.
        if (phase == 5) {
            if (!panel.isTournament() && !panel.isQueueDone()) {
                return;
            }
        } else if (phase == 9) {
            return;
        } else {
            if (phase == 11) {
                return;
            }
        }
        for (int k = 0; k < 15; k++) {
            shots[k].update(delta);
        }
        minDist = 4000;
        for (int k = 0; k < 15; k++) {
            if (distances[k] != -1) {
                // Example: delta 33 with speedOffset 20 adds 53 to the distance.
                distances[k] += delta + speedOffset;
                // Only shots still short of 4000 and within reach of it affect the marker.
                if (distances[k] < 4000 && distances[k] + reach > 4000) {
                    int gap = 4000 - distances[k];
                    minDist = minDist > gap ? gap : minDist;
                }
            }
        }
        if (phase == 5) {
            if (!panel.isTournament()) {
                // The timer and bar drain run only in normal mode.
                timeLeft -= delta;
                spawnAcc += delta;
            }
            spawnTimer -= delta;
            // Once the timer drops below 0, the first free slot gets a new shot. With no free
            // slot, none spawns but the timer still restarts.
            if (spawnTimer < 0) {
                int slot = -1;
                for (int k = 0; k < 15; k++) {
                    if (distances[k] == -1) {
                        slot = k;
                        break;
                    }
                }
                if (slot >= 0) {
                    distances[slot] = 0;
                    kinds[slot] = game.randomUpTo(typeIds[level]);
                    shots[slot].setFrame(frameIdle[kinds[slot]], 1, -1);
                }
                // The delay is randomUpTo(1250) + 750. Tournament mode adds 300 - 10 * combo, so
                // combo 40 subtracts 100. The floor is twice the difficulty: 200 normally, 400 in
                // tournament.
                spawnTimer = game.randomUpTo(1250);
                spawnTimer += 750;
                if (panel.isTournament()) {
                    spawnTimer += 300 - 10 * combo;
                }
                if (spawnTimer < difficulty << 1) {
                    spawnTimer = difficulty << 1;
                }
            }
            if (!panel.isTournament()) {
                // Example: spawnAcc 1100 with gapLimit 500 drains 2 points and keeps 100.
                while (spawnAcc > gapLimit) {
                    spawnAcc -= gapLimit;
                    panel.subtractBar(1);
                }
            }
            for (int k = 0; k < 15; k++) {
                if (distances[k] != -1) {
                    // Shots past 7000 free their slot.
                    if (distances[k] > 7000) {
                        distances[k] = -1;
                    } else if (distances[k] > 4000 + difficulty && shots[k].frame != frameDone[kinds[k]] && shots[k].frame != frameHit[kinds[k]]) {
                        boolean bought = shots[k].frame != frameMove[kinds[k]] && shots[k].frame != frameHit[kinds[k]];
                        if (panel.isTournament() && bought) {
                            endRound();
                        }
                        shots[k].setFrame(frameMove[kinds[k]], 1, -1);
                    }
                }
            }
            boolean input = false;
            // Any of the listed keys counts as a press.
            for (int key = 0; key < keyCodes.length; key++) {
                if (game.isHeld(keyCodes[key])) {
                    input = true;
                }
            }
            if (input) {
                // The window is at least one frame's delta, so a long frame cannot step a shot
                // over it.
                int window = difficulty > delta ? difficulty : delta;
                boolean success = false;
                int best = -1;
                for (int s = 0; s < 15; s++) {
                    if (distances[s] != -1) {
                        int rng = Math.abs(4000 - distances[s]);
                        // Shots already hit or marked late cannot be matched again.
                        boolean active = shots[s].frame != frameMove[kinds[s]] && shots[s].frame != frameHit[kinds[s]];
                        if (active && rng <= window) {
                            // best tracks the in-window shot that has travelled furthest, up to
                            // the point where a match ends the loop.
                            if (best == -1) {
                                best = s;
                            } else if (distances[best] < distances[s]) {
                                best = s;
                            }
                            // The first active shot in index order whose kind's key is held counts
                            // as the hit.
                            if (game.isHeld(keyCodes[kinds[s]])) {
                                success = true;
                                shots[s].setFrame(frameHit[kinds[s]], 1, frameDone[kinds[s]], 1);
                                break;
                            }
                        }
                    }
                }
                // In normal mode a hit adds 15 to the bar and a wrong or early press subtracts 5.
                // In tournament mode any press without a match is a miss.
                if (!panel.isTournament()) {
                    if (success) {
                        panel.addBar(15);
                    } else {
                        panel.subtractBar(5);
                    }
                } else if (success) {
                    combo++;
                } else {
                    endRound();
                    if (best != -1) {
                        shots[best].setFrame(frameMove[kinds[best]], 1, -1);
                    }
                }
                // Clearing the input keeps a held key from counting again on the next update.
                game.clearInput();
            }
            if (!panel.isTournament()) {
                // When time runs out, a full bar plays the level's success clip and anything less
                // plays clipC. Phase 6 then waits for the clip.
                if (timeLeft <= 0) {
                    if (panel.barFull()) {
                        gun.setFrame(clipB[level], 1, -1);
                        game.getWorld().playSound(noClip[level]);
                    } else {
                        gun.setFrame(clipC[level], 1, -1);
                    }
                    phase = 6;
                    return;
                }
                int pct2;
                // Bar level sets gun frame and speed: below 30 gives offset 0, below 70 gives 20,
                // and anything higher gives 50. Both change only when the frame differs.
                if ((pct2 = panel.barPercent()) < 30) {
                    if (gun.frame != 2) {
                        gun.setFrame(2, -1, -1);
                        speedOffset = 0;
                        return;
                    }
                    return;
                } else if (pct2 < 70) {
                    if (gun.frame != 1) {
                        gun.setFrame(1, -1, -1);
                        speedOffset = 20;
                        return;
                    }
                    return;
                } else if (gun.frame != 0) {
                    gun.setFrame(0, -1, -1);
                    speedOffset = 50;
                    return;
                } else {
                    return;
                }
            }
            return;
        }
        if (phase == 6) {
            // Once gun.done is false, a tournament game or a full bar goes to phase 7, and a short
            // bar goes to phase 8.
            if (!gun.done) {
                if (!panel.isTournament()) {
                    if (panel.barFull()) {
                        phase = 7;
                        return;
                    }
                    phase = 8;
                    return;
                }
                phase = 7;
                return;
            }
            return;
        } else if (phase == 7) {
            // Levels 0 and 1 queue the next level's message and wait in phase 10. Level 2 ends the
            // game, and a full bar wins it.
            if (level < 2) {
                panel.clearPending();
                if (level + 1 == 1) {
                    panel.setPosition(47, 1);
                } else if (level + 1 == 2) {
                    panel.setPosition(48, 1);
                }
                panel.advanceQueue();
                phase = 10;
                return;
            }
            endGame(panel.barFull());
            return;
        } else {
            if (phase == 8) {
                // Phase 8 ends the game as a loss.
                endGame(false);
            }
        }
    }

    /**
     * Restarts the level when returning to the scene.
     */
    public final void reset() {
        beginLevel(false);
    }

    static {
        // The tables are indexed by kind (0 to 4) or by level (0 to 2). Kind 0 uses frames 16 to
        // 19 and kinds 1 to 4 use frames 0 to 15, four frames each.
        difficulty = 100;
        thresholds = new int[]{50, 80, 95};
        typeIds = new int[]{1, 3, 5};
        keyCodes = new int[]{16, 1, 2, 4, 8};
        frameIdle = new int[]{16, 0, 4, 8, 12};
        frameHit = new int[]{17, 1, 5, 9, 13};
        frameDone = new int[]{18, 2, 6, 10, 14};
        frameMove = new int[]{19, 3, 7, 11, 15};
        clipA = new int[]{0, 2, 4};
        clipB = new int[]{3, 5, 7};
        clipC = new int[]{4, 6, 8};
        noClip = new int[]{-1, -1, -1};
    }
}
