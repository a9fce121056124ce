/**
 * Runs a scene in which a player sprite, with a turret and a bolt attached to it, releases minions
 * into two lanes that slide left toward the turret, while held keys switch the turret between
 * three phases. The host drives the lifecycle: start or release sets state 1 or 2 and registers
 * the scene, then onProgress steps 1 to 9 build or free the sprites and arrays, and onFinish hands
 * control back to the panel. Once loaded, update moves minions, chains bolt animations that end in
 * a spawn, reads input, checks collisions and tests for the end, while draw paints in layers split
 * at the turret's x. A minion slot counts as free whenever its posX is -100 or less.
 */
public final class BattleMode implements Scene, ClickListener {
    private GameScreen host;
    private MenuScreen panel;
    /**
     * Turret phase 0 to 2. It is changed only through setPhase, so the turret animation stays in
     * step with it.
     */
    private int phase;
    private boolean active;
    /**
     * Scene state: 1 loading, 2 unloading, 0 loaded and waiting for its first update, 4 waiting
     * for the panel queue, 6 playing, 7 and 8 result shown.
     */
    private int state;
    private Sprite player;
    private Sprite turret;
    private Sprite bolt;
    private Sprite[] upperMinions;
    private Sprite[] lowerMinions;
    /**
     * Lane recorded for each minion index when it is spawned.
     */
    private int[] slots;
    /**
     * Lane for the next spawn: 1 fills lowerMinions, any other value fills upperMinions.
     */
    private int lane;
    /**
     * Milliseconds left before advance picks the next lane. It counts down only while the bolt
     * rests on frame 0.
     */
    private int cooldown;
    /**
     * Holds -1 after loading, which makes the first advance pick choice 0.
     */
    private int lastChoice;
    private int kills;
    /**
     * Sub-pixel remainders in thousandths of a pixel, one per minion index, so slow frames still
     * add up to movement.
     */
    private int[] progressA;
    private int[] progressB;
    /**
     * Holds -1 before play starts. While positive, after a hit, collisions are skipped and the
     * turret blinks.
     */
    private int pauseTimer;
    /**
     * Toggled on each draw during the pause, which hides the turret every other frame.
     */
    private boolean flipped;

    /**
     * Switches the turret to the given phase (0 to 2) and plays the matching animation
     * when the phase actually changes.
     */
    private final void setPhase(int phase) {
        // Out-of-range phases are ignored without touching the animation.
        if (phase < 0 || phase > 2) {
            return;
        }
        // Re-entering the current phase would restart its animation, so it returns early.
        if (this.phase == phase) {
            return;
        }
        this.phase = phase;
        if (phase == 2) {
            turret.setFrame(2, 1, -1);
        } else if (phase == 1) {
            turret.setFrame(1, 1, -1);
        } else if (phase == 0) {
            turret.setFrame(0, -1, -1);
        }
    }

    /**
     * Checks whether a minion right of the turret touches it; if so, moves the minion
     * off-screen and reports success.
     */
    private final boolean hitsTurret(Sprite target) {
        for (int t = 2; t >= 0; t--) {
            // Only minions still right of the turret's x count, so a minion that has already
            // passed it cannot hit again.
            if (target.posX <= turret.posX) {
                continue;
            }
            if (turret.collidesWith(target)) {
                // Moving the minion to -100 frees its slot without a kill, because update adds a
                // kill only when movement carries a minion to -100.
                target.posX = -100;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether an x-coordinate is at or right of the turret, so the sprite there
     * is drawn after the turret.
     */
    private final boolean isClear(int position) {
        // With no turret, every position counts as in front of it.
        if (turret == null) {
            return true;
        }
        // Example: with turret.posX at 80, a minion at 80 returns true and is drawn over the
        // turret, while one at 79 is drawn under it.
        return position >= turret.posX;
    }

    /**
     * Returns 1 with a 40% chance and 0 otherwise.
     */
    private final int rollChoice() {
        // Draws below 40 pick lane choice 1.
        if (host.randomUpTo(100) < 40) {
            return 1;
        }
        return 0;
    }

    /**
     * Ends the round: clears the input and shows the score when boosted,
     * otherwise the success message.
     */
    private final void showResult() {
        // Clearing the input keeps a held key from carrying over into the result screen.
        host.clearInput();
        pauseTimer = 0;
        if (panel.isTournament()) {
            // States 7 and 8 make update return early, which freezes play behind the result.
            state = 8;
            panel.showScore(host.getString(24), kills);
        } else {
            state = 7;
            panel.showCorrect(host.getString(24), host.formatString(107, new int[]{69}));
        }
    }

    /**
     * Starts the bolt animation after which a new minion is released.
     */
    private final void playBurst() {
        bolt.setFrame(6, 1, -1);
    }

    /**
     * Sets a new random cooldown unless one is still running.
     */
    private final void resetCooldown() {
        // A running countdown is left alone, so a spawn cannot push the next lane change further
        // back.
        if (cooldown > 0) {
            return;
        }
        // The loader's step 9 adds 1000 to this value, so the first change waits about a second
        // longer than later ones.
        cooldown = host.randomRange(10, 20);
    }

    /**
     * Picks the next lane and starts the matching bolt animation.
     * Returns whether the choice differs from the previous one.
     */
    private final boolean advance(boolean forced) {
        boolean changed = false;
        int choice;
        // A non-forced pick rolls a second time when it repeats the last choice, which favours
        // alternating lanes.
        if (!forced) {
            choice = rollChoice();
            if (choice == lastChoice) {
                choice = rollChoice();
            }
        } else {
            // After a hit the caller forces choice 1.
            choice = 1;
        }
        // The first call after loading overrides whatever was picked with choice 0.
        if (lastChoice == -1) {
            choice = 0;
        }
        // The choice is stored and an animation started only while player.done is false. Otherwise
        // changed stays false and the pick is dropped.
        if (!player.done) {
            changed = lastChoice != choice;
            lastChoice = choice;
            if (choice == 1) {
                lane = 1;
                // The bolt animation is skipped when the player already shows frame 2, the frame
                // that update sets together with bolt frame 2.
                if (player.frame != 2) {
                    bolt.setFrame(1, 1, -1);
                }
            } else {
                // Choice 0 still lets the random draw decide the lane, so it can land on lane 1 as
                // well.
                lane = host.randomUpTo(2);
                if (player.frame != 1) {
                    bolt.setFrame(3, 1, -1);
                }
            }
        }
        // In update, a false result triggers playBurst right away, while a changed choice first
        // runs the bolt chain that ends in a burst.
        return changed;
    }

    /**
     * Creates the scene for the given game screen and panel.
     */
    public BattleMode(GameScreen host, MenuScreen panel) {
        this.host = host;
        this.panel = panel;
    }

    /**
     * Starts the loading sequence.
     */
    public final void start() {
        state = 1;
        host.showDialogOnTop(10, 40, 24);
        host.setCallback(this);
    }

    /**
     * Starts the unloading sequence.
     */
    public final void release() {
        state = 2;
        host.showDialogPlain(10);
        host.setCallback(this);
    }

    /**
     * Runs one loading step while loading, or one release step while unloading.
     */
    public final void onProgress(int command) {
        // Each loading step builds one part. Turret and bolt need the player already built, and
        // draw and update need every step done.
        if (state == 1) {
            if (command == 0) {
                return;
            }
            if (command == 1) {
                player = host.resources.createSprite(24);
                player.setFrame(0, 1, -1);
                int[] hit;
                // The anchor puts the player at the bottom, centred. Example: halfWidth 120 and
                // anchor x 30 give posX 90.
                if ((hit = player.getAnchor(5019, true)) != null) {
                    player.posX = host.getHalfWidth() - hit[0];
                    player.posY = host.getScreenHeight() - hit[1];
                }
            } else if (command == 2) {
                turret = host.resources.createSprite(18);
                turret.setFrame(0, -1, -1);
                // Turret and bolt follow player anchors, and update reattaches them each frame as
                // the player animates.
                turret.attachTo(player, 5009);
            } else if (command == 3) {
                bolt = host.resources.createSprite(34);
                bolt.setFrame(0, -1, -1);
                bolt.attachTo(player, 5046);
            } else if (command == 4) {
                upperMinions = new Sprite[3];
                for (int s = 2; s >= 0; s--) {
                    upperMinions[s] = host.resources.createSprite(35);
                    upperMinions[s].setFrame(0, -1, -1);
                    // -200 lies below the -100 free mark, so each slot starts empty and undrawn.
                    upperMinions[s].posX = -200;
                }
            } else if (command == 5) {
                lowerMinions = new Sprite[3];
                for (int s = 2; s >= 0; s--) {
                    lowerMinions[s] = host.resources.createSprite(12);
                    lowerMinions[s].setFrame(0, -1, -1);
                    lowerMinions[s].posX = -200;
                }
            } else if (command == 6) {
                slots = new int[3];
            } else if (command == 7) {
                progressA = new int[3];
                GameCore.clearInts(progressA);
                progressB = new int[3];
                GameCore.clearInts(progressB);
            } else if (command == 8) {
                panel.setSelection(2, 0);
                kills = 0;
                phase = 0;
                // Update ignores the scene while active is false, until step 9 finishes.
                active = false;
            } else if (command == 9) {
                active = true;
                resetCooldown();
                // Cooldown is normally between 10 and 20 ms, so the added 1000 delays the first
                // lane change by about a second.
                cooldown += 1000;
                player.setFrame(2, 1, -1);
                bolt.setFrame(2, 1, -1);
                panel.clearPending();
                if (!panel.isTournament()) {
                    panel.setPosition(49, 1);
                    panel.setPosition(50, 1);
                }
                // -1 keeps the turret drawn steadily and lets collisions run, since both checks
                // treat values of 0 or below as unpaused.
                pauseTimer = -1;
                lastChoice = -1;
                // State 0 makes the next update play the start sound and advance the panel queue
                // once.
                state = 0;
            }
        } else if (state == 2) {
            // Release frees the arrays first and the player last, after the turret and bolt
            // attached to it.
            if (command == 0) {
                return;
            }
            if (command == 1) {
                return;
            }
            if (command == 2) {
                progressA = null;
                progressB = null;
            } else if (command == 3) {
                slots = null;
            } else if (command == 4) {
                for (int s = 2; s >= 0; s--) {
                    lowerMinions[s].release();
                    lowerMinions[s] = null;
                }
                lowerMinions = null;
            } else if (command == 5) {
                for (int s = 2; s >= 0; s--) {
                    upperMinions[s].release();
                    upperMinions[s] = null;
                }
                upperMinions = null;
            } else if (command == 6) {
                bolt.release();
                bolt = null;
            } else if (command == 7) {
                turret.release();
                turret = null;
            } else if (command == 8) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Lets the panel continue after unloading (state 2) or in any other state.
     */
    public final void onFinish() {
        if (state == 2) {
            panel.runPending();
        } else {
            panel.sendHint();
        }
    }

    /**
     * Draws the player, the bolt, the minions behind and in front of the turret,
     * the turret itself (blinking while paused) and the counter.
     */
    public final void draw(Canvas2 canvas) {
        player.draw(canvas);
        bolt.draw(canvas);
        // Minions left of the turret are drawn in this first pass, so the turret covers them.
        // Those at or right of it are drawn after the turret.
        for (int m = 2; m >= 0; m--) {
            if (upperMinions[m].posX > -100 && !isClear(upperMinions[m].posX)) {
                upperMinions[m].draw(canvas);
            }
            if (lowerMinions[m].posX > -100 && !isClear(lowerMinions[m].posX)) {
                lowerMinions[m].draw(canvas);
            }
        }
        // When pauseTimer is 0 and flipped is false, the turret is still drawn.
        if (pauseTimer < 0 || !flipped) {
            turret.draw(canvas);
        }
        if (pauseTimer > 0) {
            flipped = !flipped;
        }
        for (int m = 2; m >= 0; m--) {
            if (upperMinions[m].posX > -100 && isClear(upperMinions[m].posX)) {
                upperMinions[m].draw(canvas);
            }
            if (lowerMinions[m].posX > -100 && isClear(lowerMinions[m].posX)) {
                lowerMinions[m].draw(canvas);
            }
        }
        int[] pos = panel.firstMarker();
        // Tournament mode shows kills and a note when the score beats the best. Otherwise the
        // countdown is 20 - kills, so 7 kills show 13.
        if (panel.isTournament()) {
            panel.drawCentered(canvas, pos[0], pos[1], kills);
            int[] cp = panel.secondMarker();
            host.fontSet.drawText(canvas, host.getString(98), cp[0], cp[1], 20);
            if (panel.isBetterScore(kills)) {
                host.fontSet.drawText(canvas, host.getString(114), cp[0], cp[1] + host.fontSet.lineHeight() + 2, 20);
                return;
            }
            return;
        }
        panel.drawCentered(canvas, pos[0], pos[1], 20 - kills);
        int[] cp2 = panel.secondMarker();
        host.fontSet.drawText(canvas, host.getString(96), cp2[0], cp2[1], 20);
    }

    /**
     * Advances the scene: minion movement, turret and bolt animations, input,
     * hit detection and the end of the round.
     */
    public final void update(int delta) {
        // The first update after loading only starts the round and moves to state 4.
        if (state == 0) {
            host.getWorld().playSound(503);
            panel.advanceQueue();
            state = 4;
            return;
        }
        if (!active) {
            return;
        }
        if (host == null) {
            return;
        }
        // The result states stop all further play.
        if (state == 7) {
            return;
        }
        if (state == 8) {
            return;
        }
        // Minions move 160 px per second, with delta in ms. Example: delta 33 and remainder 0 give
        // 5280, so the minion moves 5 px and 280 is kept.
        int i = 2;
        while (true) {
            if (i < 0) {
                break;
            }
            if (upperMinions[i].posX > -100) {
                int progress = delta * 160 + progressA[i];
                int left = upperMinions[i].posX - progress / 1000;
                upperMinions[i].posX = left;
                // Reaching -100 by movement frees the slot and counts a kill.
                if (upperMinions[i].posX <= -100) {
                    kills++;
                    progressA[i] = 0;
                } else {
                    progressA[i] = progress % 1000;
                }
            }
            if (lowerMinions[i].posX > -100) {
                int progress2 = delta * 160 + progressB[i];
                int left2 = lowerMinions[i].posX - progress2 / 1000;
                lowerMinions[i].posX = left2;
                if (lowerMinions[i].posX <= -100) {
                    kills++;
                    progressB[i] = 0;
                } else {
                    progressB[i] = progress2 % 1000;
                }
            }
            i--;
        }
        int bp = 0;
        player.update(delta);
        // The bolt and turret are reattached after the player updates, so they follow its new
        // anchor positions.
        bolt.attachTo(player, 5046);
        bolt.update(delta);
        turret.attachTo(player, 5009);
        turret.update(delta);
        // In phase 1, the first update in which turret.done is false returns the turret to phase
        // 0.
        switch (phase) {
            case 1:
                if (!turret.done) {
                    setPhase(0);
                    break;
                }
                break;
        }
        // While bolt.done is false, the bolt's frame picks the next step: 3 goes to 4 with player
        // frame 1, and 1 goes to 2 with player frame 2. Frames 4 and 2 burst during play or
        // otherwise rest on 0, frame 6 spawns, and any other frame rests on 0.
        if (!bolt.done) {
            if (bolt.frame == 3) {
                player.setFrame(1, 1, -1);
                bolt.setFrame(4, 1, -1);
            } else if (bolt.frame == 1) {
                player.setFrame(2, 1, -1);
                bolt.setFrame(2, 1, -1);
            } else if (bolt.frame == 4 || bolt.frame == 2) {
                if (state == 6) {
                    playBurst();
                } else {
                    bolt.setFrame(0, -1, -1);
                }
            } else if (bolt.frame == 6) {
                // The spawn uses the first free slot in the chosen lane's array.
                Sprite[] minions = lane == 1 ? lowerMinions : upperMinions;
                int found = 0;
                while (found < minions.length && minions[found].posX > -100) {
                    found++;
                }
                // With all three slots busy no minion appears, but the bolt still moves on to
                // frame 7.
                if (found < 3) {
                    int[] spawn = bolt.getAnchor(5069, false);
                    minions[found].posX = spawn[0];
                    minions[found].posY = spawn[1];
                    minions[found].setFrame(0, -1, -1);
                    slots[found] = lane;
                    // The cooldown is set only if none is running.
                    resetCooldown();
                }
                bolt.setFrame(7, 1, -1);
            } else {
                bolt.setFrame(0, -1, -1);
            }
        }
        for (int i2 = 2; i2 >= 0; i2--) {
            if (upperMinions[i2].posX > -100) {
                upperMinions[i2].update(delta);
            }
            if (lowerMinions[i2].posX > -100) {
                lowerMinions[i2].update(delta);
            }
        }
        // In state 4, movement and animation run but input and collisions wait for the panel
        // queue. After that comes the message and state 6.
        if (state == 4) {
            if (panel.isQueueDone()) {
                panel.showMessage(host.formatString(51, new int[]{72, 73}), 490);
                state = 6;
                return;
            }
            return;
        }
        // In phase 0, key 4 switches to phase 1 and key 8 to phase 2. Phase 2 returns to 0 once
        // key 8 is released. Phase 1 leaves only through the check above.
        switch (phase) {
            case 0:
                if (host.isHeld(4)) {
                    host.clearInput();
                    setPhase(1);
                } else if (host.isHeld(8)) {
                    setPhase(2);
                }
                break;
            case 2:
                if (host.isHeld(4)) {
                    host.clearInput();
                    setPhase(1);
                } else if (!host.isHeld(8)) {
                    host.clearInput();
                    setPhase(0);
                }
                break;
        }
        // No collisions are checked during the pause, so one hit cannot count twice in a row.
        if (pauseTimer <= 0) {
            for (int m = 2; m >= 0; m--) {
                // The || skips the lower minion at an index when the upper one there already hit.
                if (hitsTurret(upperMinions[m]) || hitsTurret(lowerMinions[m])) {
                    bp = 1;
                    break;
                }
            }
        }
        // A tournament hit costs a panel option, while a normal hit sets kills back to 0. Both
        // force lane choice 1, wait 1000 ms and pause for 2000 ms.
        if (bp == 1) {
            if (panel.isTournament()) {
                panel.decOptions();
                advance(true);
                cooldown = 1000;
                pauseTimer = 2000;
            } else {
                kills = 0;
                advance(true);
                cooldown = 1000;
                pauseTimer = 2000;
            }
        }
        // Tournament rounds end when the panel runs out of options. Normal rounds end at 20 kills.
        if (panel.isTournament()) {
            if (panel.noOptionsLeft()) {
                showResult();
            }
        } else if (kills >= 20) {
            showResult();
        }
        // The countdown runs only while the bolt rests on frame 0, so no lane change can interrupt
        // an animation chain.
        if (bolt.frame == 0 && cooldown > 0) {
            cooldown -= delta;
            if (cooldown <= 0 && !advance(false)) {
                playBurst();
            }
        }
        if (pauseTimer > 0) {
            pauseTimer -= delta;
            if (pauseTimer <= 0) {
                // Resetting flipped when the pause ends leaves the turret visible.
                flipped = false;
            }
        }
    }

    /**
     * Restarts the round when the panel is boosted.
     */
    public final void reset() {
        // Outside tournament mode nothing is reset. State 0 replays the round start on the next
        // update.
        if (panel.isTournament()) {
            state = 0;
            kills = 0;
            panel.recountOptions();
        }
    }
}
