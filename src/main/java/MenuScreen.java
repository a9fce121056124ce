/**
 * Runs a sequence of eleven stages inside one screen. It draws the active stage controller under a
 * shared HUD and can overlay a result dialog, a message panel, a countdown, a final screen or the
 * pause menu. Stage controllers call back into it to report results, to move HUD counters and the
 * answer board, and to use two helpers kept here: a five-tile timing row and a vertical bar meter.
 * Control runs through phase: loadStep starts play in phase 1, a show method opens a dialog in
 * phase 2, and applyPendingAction then either ends the stage through advanceStep or opens the
 * retry prompt through showTimeout. advanceStep stores the next move in state, and runPending
 * later carries it out.
 */
public final class MenuScreen implements Screen
{
    private GameScreen host;
    private boolean paused;
    private boolean dialogOpen;
    /**
     * Next move after a stage ends, set by advanceStep or backToMenu and read by runPending: 0
     * starts the next stage, 1 returns to the title, 2 shows the final screen.
     */
    private int state;
    /**
     * Set to 1 while a stage is loaded; draw, update and release touch stage assets only in that
     * case.
     */
    private int active;
    /**
     * Step patterns for the timing row. resetRound picks one, and currentStepValue reads the entry
     * for the last resolved tile.
     */
    private static int[] patternA = new int[] {1, 2, 1, 2, 3};
    private static int[] patternB = new int[] {1, 2, 2, 2, 3};
    private int[] pattern;
    private int cursor;
    /**
     * Time in update units since the current tile opened; it is reset after each pick.
     */
    private int holdTicks;
    /**
     * Outcome of each timing tile: 0 still open, 1 hit inside the window, 2 miss.
     */
    private int[] results;
    /**
     * Timing kind of each tile: 1 uses the later, wider window and 0 the shorter one.
     */
    private int[] resultFlags;
    private boolean inputOpen;
    private int[] tileSprites;
    private int[] tileSpritesHi;
    private int[] tileSpritesLo;
    private int[] tileSpritesDim;
    private int[] tileSpritesAlt;
    private boolean resultReady;
    /**
     * Counts drawBoard calls after a miss and stops at 3; while the count is even the row is
     * hidden.
     */
    private int blinkTicks;
    private int[] barSprites;
    private int[] barFill;
    private int[] barFrame;
    private int barValue;
    private int barTarget;
    private int barMax;
    /**
     * Anchor frames for the option slots, one for each entry of slotSprites; optionCount indexes
     * at most these five.
     */
    private static final int[] ANIM_FRAMES = new int[] {5030, 5031, 5032, 5033, 5034};
    /**
     * Anchor frames for the choice buttons; setSelection caps choiceCount at their four entries.
     */
    private static final int[] BAR_FRAMES = new int[] {5026, 5027, 5028, 5029};
    private static final int[] COUNT_IDS = new int[] {367, 368, 369, 370, 371};
    /**
     * Sprite ids that setSelection loads, indexed by the selection id.
     */
    private static final int[] DIGIT_IDS = new int[] {-1, 263, 31, 32, 32, 27, 30};
    private static final int[] STEP_IDS = new int[] {201, 202, 203, 204};
    /**
     * Digit sprites in order, so a decimal digit is the index of its own sprite in drawNumber.
     */
    private static final int[] NUM_IDS = new int[] {319, 320, 321, 322, 323, 324, 325, 326, 327, 328};
    private ClickListener step;
    private Sprite effects;
    private ChoicePanel board;
    /**
     * Mode while a stage is active: 1 plays the stage, 2 shows the result dialog, 3 shows that
     * dialog again after a newly marked trophy, 4 the message panel, 5 the countdown and 6 the
     * final screen. loadStep holds it at 0 while loading.
     */
    private int phase;
    /**
     * Countdown time; it is drawn as whole seconds plus an arc for the fraction.
     */
    private int phaseTicks;
    private int[] titleSprite;
    private int[] iconSprite;
    private int[] sprite1;
    private int[] sprite2;
    private int[] sprite3;
    private int[] sprite4;
    private int[] sprite5;
    private int[] sprite6;
    private int[] panelSprite;
    private int[][] slotSprites;
    private int[][] buttonSprites;
    private int[] headerSprite;
    private int[] extraSprite;
    private int[][] digitSprites;
    private int[] cursorSprite;
    /**
     * Option slots still drawn: 5 in tournament mode or 3 otherwise, lowered by decOptions.
     */
    private int optionCount;
    private int selectedId;
    /**
     * Choice buttons drawn, from 0 to 4.
     */
    private int choiceCount;
    private int stepIndex;
    private boolean boardActive;
    private boolean tournamentMode;
    /**
     * Stored score of the stage when it loaded. It appears beside the new score and is restored
     * when the stage is retried.
     */
    private int stepValue;
    private String titleText;
    private String subText;
    private int iconIndex;
    /**
     * Action run when the dialog closes: 0, 2 and 3 finish the stage, 1, 4 and 5 open the retry
     * prompt, and -1 does nothing.
     */
    private int pendingAction;
    /**
     * Set when openDialog marks a trophy for the first time, so the dialog runs again in phase 3
     * before its action.
     */
    private boolean hasFeedback;
    /**
     * Number of dialog parts shown so far, from 0 to 5; update raises it by one per call.
     */
    private int revealCount;
    private int[] miniSprite;
    /**
     * Set once the message panel is dismissed. showMessage then ignores calls until the next
     * loadStep.
     */
    private boolean finished;
    private Menu textPanel;
    
    /**
     * Stores only the host. init builds the pause menu, and startStep or startStepSilent loads a
     * stage.
     */
    public MenuScreen(GameScreen host)
    {
        this.host = host;
    }

    /**
     * Builds the pause menu with entries 0, 1 and 3, which update handles by index. Entry 1 is
     * highlighted while sound is on.
     */
    public final void init()
    {
        paused = false;
        active = 0;
        textPanel = new Menu(host);
        textPanel.init();
        textPanel.setText(79);
        textPanel.addItem(0, 78, 18);
        textPanel.addItem(1, 11, 8226);
        textPanel.setItemHighlight(1, MediaManager.isSoundOn());
        textPanel.addItem(3, 75, 8210);
    }

    /**
     * Tears down the pause menu. When a stage is active it also unloads every asset loadStep
     * loaded and empties the board. Afterwards the screen is inactive and unpaused, and init must
     * run again before draw or update use the pause menu.
     */
    public final void release()
    {
        textPanel.reset();
        textPanel = null;
        if (active == 1)
        {
            phase = 0;
            if (step != null)
            {
                step.release();
                step = null;
            }
            host.resources.unload(titleSprite, 0);
            titleSprite = null;
            host.resources.unload(iconSprite, 0);
            iconSprite = null;
            host.resources.unload(headerSprite, 0);
            headerSprite = null;
            host.resources.unload(panelSprite, 0);
            panelSprite = null;
            host.resources.unload(miniSprite, 0);
            miniSprite = null;
            if (extraSprite != null)
            {
                host.resources.unload(extraSprite, 0);
                extraSprite = null;
            }

            for (int i = 0; i < 5; ++i)
            {
                host.resources.unload(slotSprites[i], 0);
                slotSprites[i] = null;
            }

            slotSprites = null;

            for (int i = 0; i < 4; ++i)
            {
                host.resources.unload(buttonSprites[i], 0);
                buttonSprites[i] = null;
            }

            buttonSprites = null;
            host.resources.unload(cursorSprite, 0);
            cursorSprite = null;

            for (int i = 0; i < 10; ++i)
            {
                host.resources.unload(digitSprites[i], 0);
                digitSprites[i] = null;
            }

            digitSprites = null;
            host.resources.unload(sprite4, 0);
            sprite4 = null;
            host.resources.unload(sprite5, 0);
            sprite5 = null;
            host.resources.unload(sprite6, 0);
            sprite6 = null;
            host.resources.unload(sprite1, 0);
            sprite1 = null;
            host.resources.unload(sprite2, 0);
            sprite2 = null;
            host.resources.unload(sprite3, 0);
            sprite3 = null;
            effects.release();
            effects = null;
            // The board's lists and its current item are dropped and its index is set to -1 before
            // the board reference itself is cleared.
            ChoicePanel ex = board;
            ex.frame = null;
            ex.pending.items = null;
            ex.pending = null;
            ex.queue.items = null;
            ex.queue = null;

            if (ex.current != null)
            {
                ex.current.release();
            }

            ex.current = null;
            ex.index = -1;
            board = null;
        }

        active = 0;
        paused = false;
    }

    public final void draw(Canvas2 canvas)
    {
        canvas.clear(0);

        // Draw order is stage view, then stage HUD, then the phase overlay. The pause menu comes
        // last so its dimming covers everything beneath it.
        if (active == 1)
        {
            if (step != null)
            {
                step.draw(canvas);
                // Header and extra sprites are placed at anchor points read from the effects
                // sprite.
                int[] coords = effects.getAnchor(5021, false);
                host.resources.drawAnchored(canvas, headerSprite, coords[0], coords[1], 36);

                if (extraSprite != null)
                {
                    coords = effects.getAnchor(5022, false);
                    host.resources.drawAnchored(canvas, extraSprite, coords[0], coords[1], 40);
                }

                effects.draw(canvas);

                // Trophies, option slots and choice buttons are drawn only while the board is
                // inactive; the board's current item is drawn only while it is active.
                if (!boardActive)
                {
                    if (host.trophyUnlocked[0])
                    {
                        coords = effects.getAnchor(5023, false);
                        host.resources.draw(canvas, sprite1, coords[0], coords[1]);
                    }

                    if (host.trophyUnlocked[1])
                    {
                        coords = effects.getAnchor(5025, false);
                        host.resources.draw(canvas, sprite2, coords[0], coords[1]);
                    }

                    if (host.trophyUnlocked[2])
                    {
                        coords = effects.getAnchor(5024, false);
                        host.resources.draw(canvas, sprite3, coords[0], coords[1]);
                    }

                    for (int i = 0; i < optionCount; ++i)
                    {
                        coords = effects.getAnchor(ANIM_FRAMES[i], false);
                        host.resources.draw(canvas, slotSprites[i], coords[0], coords[1]);
                    }

                    for (int i = 0; i < choiceCount; ++i)
                    {
                        coords = effects.getAnchor(BAR_FRAMES[i], false);
                        host.resources.draw(canvas, buttonSprites[i], coords[0], coords[1]);
                    }
                }

                if (boardActive)
                {
                    ChoicePanel p = board;

                    if (p.current != null && p.choice != null)
                    {
                        p.current.draw(canvas, false);
                    }
                }
            }

            // Phases 2 and 3 draw the same dialog; only update treats them differently.
            if (phase == 2)
            {
                drawDialog(canvas);
            }
            else if (phase == 3)
            {
                drawDialog(canvas);
            }
            else if (phase == 4)
            {
                // The message sprite is clipped to its frame 6002. Adding half the screen size
                // turns the sprite-relative rect into screen coordinates.
                int[] coords = host.resources.getRect(miniSprite, 6002, false);
                coords[0] += host.getHalfWidth();
                coords[1] += host.getHalfHeight();
                canvas.setColor(0);
                canvas.setClip(coords[0], coords[1], coords[2], coords[3]);
                host.resources.draw(canvas, miniSprite, host.getHalfWidth(), host.getHalfHeight());
                coords = host.resources.getRect(miniSprite, 5002, false);
                coords[0] += host.getHalfWidth();
                coords[1] += host.getHalfHeight();
                int h = host.resources.getHeight(titleSprite);
                // The title plate stretches to the text width plus 5 pixels when the text is wider
                // than the sprite.
                int w = Math.max(host.fontSet.stringWidth(host.getString(115)) + 5, host.resources.getWidth(titleSprite));
                host.resources.drawClipped(canvas, titleSprite, coords[0], coords[1], w, -1, 17);
                host.fontSet.drawText(canvas, host.getString(115), coords[0], coords[1] + (h >> 1), 3);
                coords = host.resources.getRect(miniSprite, 5003, false);
                coords[0] += host.getHalfWidth();
                coords[1] += host.getHalfHeight();
                host.fontSet.drawText(canvas, host.getString(116), coords[0], coords[1], 17);
                host.paint(canvas);
            }
            else if (phase == 5)
            {
                // For phaseTicks 2500, the arc covers 360*500/1000 = 180 degrees and the digit is
                // 2500/1000 = 2. update leaves this phase at 1000, so only the digits 3, 2 and 1
                // appear.
                int cx = host.getHalfWidth();
                int cy = host.getHalfHeight();
                canvas.setColor(0);
                canvas.fillArc(cx - 22, cy - 22, 44, 44, 0, 360);
                canvas.setColor(11145489);
                canvas.fillArc(cx - 20, cy - 20, 40, 40, 90, 360 * (phaseTicks % 1000) / 1000);
                drawNumber(canvas, cx, cy, phaseTicks / 1000, 3);
            }
            else if (phase == 6)
            {
                host.resources.draw(canvas, iconSprite, host.getHalfWidth(), host.getHalfHeight());
                int[] coords = host.resources.getRect(iconSprite, 5002, false);
                host.fontSet.drawText(canvas, host.getString(89), host.getHalfWidth() + coords[0], host.getHalfHeight() + coords[1], 3);
                host.paint(canvas);
            }
        }

        // The pause overlay is drawn even when no stage is active.
        if (paused)
        {
            canvas.dim(host.getScreenWidth(), host.getScreenHeight());
            textPanel.paint(canvas, host.getHalfWidth(), host.getHalfHeight(), 3);
        }
    }

    /**
     * While paused, only the pause menu is handled, and every path returns early. That freezes the
     * stage and skips the pause-key test at the end. Otherwise the current phase advances; in
     * phase 1 the effects, the board and the stage controller update in that order.
     */
    public final void update(int dt)
    {
        if (paused)
        {
            textPanel.handleInput();
            // -1 means no entry was chosen in this call.
            int sel = textPanel.getPendingIndex();

            if (sel == -1)
            {
                return;
            }

            textPanel.clearPending();
            host.clearInput();

            switch (sel)
            {
                case 0:
                {
                    host.clearInput();
                    paused = false;
                    host.setSoftKeys(3, 0);
                    return;
                }

                case 1:
                {
                    // The toggle stops all playback and disables music when sound is on, or
                    // enables music and plays a sound when it is off. The highlight is then synced
                    // to the new state.
                    if (MediaManager.isSoundOn())
                    {
                        MediaManager.stopAll();
                        host.disableMusic();
                    }
                    else
                    {
                        host.enableMusic();
                        host.getWorld().playSound(515);
                    }

                    textPanel.setItemHighlight(1, MediaManager.isSoundOn());
                    return;
                }

                case 3:
                {
                    // Entry 3 hands over to host HUD state 76. Its answer comes back through
                    // onResult, which leaves the stage when the key code is 1.
                    host.setHudState(76, 0);
                    return;
                }
            }

            return;
        }

        if (active == 1)
        {
            if (phase == 2)
            {
                // the dialog reveals one part per tick unless skipped
                if (revealCount < 5)
                {
                    ++revealCount;

                    // Holding key 16 or 32 jumps straight to the full reveal.
                    if (host.isHeld(16) || host.isHeld(32))
                    {
                        revealCount = 5;
                    }
                }
                else
                {
                    // Once fully revealed, the banner updates and a key closes the dialog. A newly
                    // marked trophy sends it through phase 3 first; otherwise the pending action
                    // runs.
                    host.updateBanner(dt);

                    if (host.isHeld(16) || host.isHeld(32))
                    {
                        host.clearInput();

                        if (hasFeedback)
                        {
                            revealCount = 0;
                            phase = 3;
                            host.getWorld().playSound(522);
                        }
                        else
                        {
                            applyPendingAction();
                        }
                    }
                }
            }
            else if (phase == 3)
            {
                if (revealCount < 5)
                {
                    ++revealCount;

                    if (host.isHeld(16) || host.isHeld(32))
                    {
                        revealCount = 5;
                    }
                }
                else
                {
                    host.updateBanner(dt);

                    if (host.isHeld(16) || host.isHeld(32))
                    {
                        host.clearInput();
                        applyPendingAction();
                    }
                }
            }
            else if (phase == 4)
            {
                // Key 16 dismisses the message, marks it finished and starts the countdown at
                // 3999. Play resumes in phase 1 when the countdown reaches 1000.
                host.updateBanner(dt);

                if (host.isHeld(16))
                {
                    finished = true;
                    phaseTicks = 3999;
                    phase = 5;
                }
            }
            else if (phase == 5)
            {
                phaseTicks -= dt;

                if (phaseTicks <= 1000)
                {
                    phase = 1;
                }
            }
            else if (phase == 6)
            {
                host.updateBanner(dt);

                if (host.isHeld(16) || host.isHeld(32))
                {
                    host.clearInput();
                    host.returnToTitle();
                }
            }
            else if (step != null)
            {
                effects.update(dt);
                int prevVal;

                if (boardActive)
                {
                    // prevVal is read before the board advances, so a change of value during this
                    // call can trigger the matching effect below.
                    prevVal = board.getValue();

                    ChoicePanel b = board;

                    if (b.choice != null)
                    {
                        // The item at the board's index is loaded lazily. Key 16 presses the
                        // current item, and a finished item moves the index on and loads the next
                        // one.
                        if (b.index >= 0 && b.current == null)
                        {
                            b.load(b.index);
                        }

                        if (b.current != null)
                        {
                            if (b.host.isHeld(16))
                            {
                                b.host.clearInput();
                                b.current.press();
                            }

                            b.current.update(dt);

                            if (b.current.isDone())
                            {
                                ++b.index;
                                b.load(b.index);
                            }
                        }
                    }

                    // When the board runs out, the HUD returns and the effects go back to frame 0,
                    // which isQueueDone waits for. A new value of 0 plays the correct effect; any
                    // other value plays the wrong one.
                    if (board.isDone())
                    {
                        boardActive = false;
                        effects.setFrame(0, 1, -1);
                    }
                    else if (board.getValue() != prevVal)
                    {
                        if (board.getValue() == 0)
                        {
                            setCorrectEffect();
                        }
                        else
                        {
                            setWrongEffect();
                        }
                    }
                }

                step.update(dt);
            }
        }

        // The pause key is tested after the phase work; pausing also swaps the soft keys.
        if (host.isPressed(32))
        {
            host.clearInput();
            paused = true;
            host.setSoftKeys(1, 0);
        }
    }

    /**
     * Receives answers from host HUD states. While paused, key code 1 leaves the stage only when
     * the pending top entry is 3. When the retry prompt is open, key code 1 restores stepValue
     * from the stored stage score and resets the controller, and any other code leaves the stage.
     */
    public final void onResult(int keyCode)
    {
        if (paused)
        {
            if (textPanel.getPendingTop() == 3)
            {
                if (keyCode == 1)
                {
                    backToMenu();
                }
            }
        }
        else if (dialogOpen)
        {
            if (keyCode == 1)
            {
                stepValue = host.stageScores[stepIndex];
                step.reset();
            }
            else
            {
                backToMenu();
            }
        }
    }

    /**
     * Records the stage as complete, frees its controller and chooses the next move. After stage
     * 10 it picks the final screen (2). If the next stage is already cleared it goes on (0);
     * otherwise it returns to the title (1). Example: stepIndex 3 with stageCleared[4] true gives
     * state 0, and runPending then starts stage 4.
     */
    private void advanceStep()
    {
        host.clearInput();
        MediaManager.stopAll();
        host.completeStage(stepIndex);
        step.release();
        step = null;

        if (stepIndex == 10)
        {
            state = 2;
        }
        else if (host.stageCleared[stepIndex + 1])
        {
            state = 0;
        }
        else
        {
            state = 1;
        }
    }

    /**
     * Needs a live step controller; it frees the controller and sets the title as the next move.
     */
    private void backToMenu()
    {
        MediaManager.stopAll();
        step.release();
        step = null;
        state = 1;
    }

    public final void startStep(int idx)
    {
        active = 1;
        loadStep(idx, false);
    }

    /**
     * Same as startStep but in tournament mode, which gives five option slots instead of three.
     */
    public final void startStepSilent(int idx)
    {
        active = 1;
        loadStep(idx, true);
    }

    /**
     * step is cleared first, so release does not free the controller that advanceStep or
     * backToMenu already freed. For state 0, release runs while active is still 1 and unloads the
     * old stage assets. init then rebuilds the pause menu before the next stage loads. State 2
     * loads the final-screen sprite and opens its banner in phase 6.
     */
    public final void runPending()
    {
        step = null;

        if (state == 0)
        {
            release();
            init();
            startStep(stepIndex + 1);
            host.previousState = 1;
        }
        else if (state == 1)
        {
            host.returnToTitle();
        }
        else if (state == 2)
        {
            host.clearInput();
            iconSprite = host.resources.loadSprite(494);
            phase = 6;
            int[] coords = host.resources.getRect(iconSprite, 6003, false);
            host.showBanner(host.formatString(113, new int[] {82}), host.getHalfWidth() + coords[0],
                            host.getHalfHeight() + coords[1], coords[2], coords[3]);
            host.setSoftKeys(1, 0);
            host.showMenuDirect();
        }
    }

    /**
     * Loads the timing-row sprites and allocates its arrays; resetRound and tickTimer need these
     * arrays.
     */
    public final void loadSprites()
    {
        results = new int[5];
        resultFlags = new int[5];
        tileSprites = host.resources.loadSprite(89);
        tileSpritesHi = host.resources.loadSprite(90);
        tileSpritesLo = host.resources.loadSprite(91);
        tileSpritesDim = host.resources.loadSprite(92);
        tileSpritesAlt = host.resources.loadSprite(88);
    }

    public final void freeSprites()
    {
        host.resources.unload(tileSprites, 0);
        tileSprites = null;
        host.resources.unload(tileSpritesHi, 0);
        tileSpritesHi = null;
        host.resources.unload(tileSpritesLo, 0);
        tileSpritesLo = null;
        host.resources.unload(tileSpritesDim, 0);
        tileSpritesDim = null;
        host.resources.unload(tileSpritesAlt, 0);
        tileSpritesAlt = null;
        results = null;
        resultFlags = null;
    }

    /**
     * Starts a timing round. It chooses a pattern, rewinds the cursor and timer, clears all
     * results and rolls each tile's kind.
     */
    public final void resetRound()
    {
        int idx;

        if ((idx = host.randomRange(0, 2)) == 0)
        {
            pattern = patternA;
        }
        else if (idx == 1)
        {
            pattern = patternB;
        }

        cursor = 0;
        holdTicks = 0;
        GameCore.fillInts(results, 0);

        for (int i = 0; i < 5; ++i)
        {
            // A tile becomes kind 0 when randomUpTo(100) is below 40 and kind 1 otherwise; tile 0
            // is then forced to kind 1.
            if (host.randomUpTo(100) < 40)
            {
                resultFlags[i] = 0;
            }
            else
            {
                resultFlags[i] = 1;
            }
        }

        resultFlags[0] = 1;
        inputOpen = true;
        resultReady = false;
        blinkTicks = 0;
    }

    /**
     * Draws five background tiles from x. With a pattern set, it overlays either the finished row
     * or, per tile, past hits plus the growing fill of the current tile.
     */
    public final void drawBoard(Canvas2 canvas, int x, int y)
    {
        int w = host.resources.getWidth(tileSprites);
        int h = host.resources.getHeight(tileSprites);
        // yi holds the x of the next background tile.
        int yi = x;

        for (int i = 0; i < 5; ++i)
        {
            host.resources.draw(canvas, tileSprites, yi, y);
            yi += host.resources.getWidth(tileSprites);
        }

        int xi = x;
        int limit = 0;
        int[] sprite = tileSpritesDim;

        if (pattern != null)
        {
            // after a miss the row blinks a few times
            if (hasWrongPick() && blinkTicks < 3)
            {
                blinkTicks++;
            }

            for (int i = 0; i < 5; ++i)
            {
                if (hasWrongPick())
                {
                    if (blinkTicks % 2 == 0)
                    {
                        return;
                    }

                    if (allPicksDone())
                    {
                        sprite = tileSpritesHi;
                        w = host.resources.getWidth(sprite);
                        host.resources.drawClipped(canvas, sprite, xi, y, w, host.resources.getHeight(sprite), 20);
                    }
                    else
                    {
                        sprite = tileSpritesLo;
                        w = host.resources.getWidth(sprite);
                        host.resources.drawClipped(canvas, sprite, xi, y, w, host.resources.getHeight(sprite), 20);
                    }
                }
                else
                {
                    // limit is the hold time at which the fill spans the whole tile: 900 for kind
                    // 1, 700 for kind 0.
                    if (resultFlags[i] == 1)
                    {
                        limit = 900;
                    }
                    else if (resultFlags[i] == 0)
                    {
                        limit = 700;
                    }

                    if (i == cursor)
                    {
                        if (resultFlags[i] == 1)
                        {
                            sprite = tileSpritesDim;
                        }
                        else if (resultFlags[i] == 0)
                        {
                            sprite = tileSpritesLo;
                        }

                        // Example: holdTicks 450, limit 900 and a sprite 40 wide give 450*40/900 =
                        // 20 filled pixels, and the marker sprite sits at that edge.
                        int filled = holdTicks * host.resources.getWidth(sprite) / limit;
                        host.resources.drawClipped(canvas, sprite, xi, y, filled, host.resources
                                                   .getHeight(sprite), 20);
                        host.resources.drawAnchored(canvas, tileSpritesAlt, xi + filled, y, 33);
                    }
                    else if (i < cursor && results[i] == 1)
                    {
                        sprite = tileSpritesHi;
                        w = host.resources.getWidth(sprite);
                        host.resources.drawClipped(canvas, sprite, xi, y, w, host.resources.getHeight(sprite), 20);
                    }
                }

                // Each tile advances x by the width of the last sprite chosen, which starts as the
                // dim sprite.
                xi += host.resources.getWidth(sprite);
            }
        }
    }

    /**
     * Runs the current tile's clock. On a kind 1 tile, a press at 500 falls inside 450 to 1025 and
     * hits, while a press at 400 misses. With no press, the tile misses once holdTicks passes
     * 1025. Each outcome advances the cursor and sets resultReady. Input closes after the fifth
     * tile, so cursor here stays below 5.
     */
    public final void tickTimer(int dt)
    {
        if (inputOpen)
        {
            holdTicks += dt;
            int minT = 0;
            int maxT = 0;

            // a press counts only inside this time window
            if (resultFlags[cursor] == 0)
            {
                minT = 350;
                maxT = 793;
            }
            else if (resultFlags[cursor] == 1)
            {
                minT = 450;
                maxT = 1025;
            }

            if (host.isHeld(16))
            {
                host.clearInput();

                if (holdTicks >= minT && holdTicks <= maxT)
                {
                    results[cursor] = 1;
                    ++cursor;
                    resultReady = true;
                }
                else
                {
                    results[cursor] = 2;
                    ++cursor;
                    resultReady = true;
                }

                holdTicks = 0;
            }
            else if (holdTicks > maxT)
            {
                holdTicks = 0;
                results[cursor] = 2;
                ++cursor;
                resultReady = true;
            }

            if (cursor >= 5)
            {
                inputOpen = false;
            }
        }
    }

    /**
     * True on any miss, and also once input has closed even after five hits; drawBoard uses this
     * to switch to the finished row.
     */
    public final boolean hasWrongPick()
    {
        for (int i = 0; i < 5; ++i)
        {
            if (results[i] == 2)
            {
                return true;
            }
        }

        if (!inputOpen)
        {
            return true;
        }

        return false;
    }

    /**
     * Kind of the last resolved tile, or 1 before any pick.
     */
    public final int currentPickValue()
    {
        if (cursor > 0)
        {
            return resultFlags[cursor - 1];
        }

        return 1;
    }

    /**
     * Pattern entry for the last resolved tile, or 0 before any pick.
     */
    public final int currentStepValue()
    {
        if (cursor > 0)
        {
            return pattern[cursor - 1];
        }

        return 0;
    }

    public final boolean lastPickCorrect()
    {
        if (cursor > 0)
        {
            if (results[cursor - 1] == 1)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * resultReady is set on every pick and stays set until clearResult.
     */
    public final boolean isShowingResult()
    {
        return resultReady;
    }

    public final void clearResult()
    {
        resultReady = false;
    }

    /**
     * True whenever no miss is recorded, including while tiles are still open. drawBoard reaches
     * it only after hasWrongPick, where it tells five hits apart from a row with a miss.
     */
    public final boolean allPicksDone()
    {
        boolean bad = false;

        for (int i = 0; !bad && i < 5; ++i)
        {
            if (results[i] == 2)
            {
                bad = true;
            }
        }

        if (!bad)
        {
            return true;
        }

        return false;
    }

    /**
     * Starts the bar empty with target and maximum at 100, and loads its three sprites.
     */
    public final void initBar()
    {
        barValue = 0;
        barTarget = 100;
        barMax = 100;
        barSprites = host.resources.loadSprite(479);
        barFill = host.resources.loadSprite(234);
        barFrame = host.resources.loadSprite(232);
    }

    public final void freeBar()
    {
        host.resources.unload(barSprites, 0);
        barSprites = null;
        host.resources.unload(barFill, 0);
        barFill = null;
        host.resources.unload(barFrame, 0);
        barFrame = null;
    }

    /**
     * Fill height is the value as a truncated percentage of barMax, scaled to the height of frame
     * 6000. Example: value 30, max 100 and height 80 give 30*80/100 = 24. With segments 10 high,
     * that is drawn as 10, 10 and 4 stacked upward. The target line sits at the same scale above
     * the bar's base point.
     */
    public final void drawBar(Canvas2 canvas, int x, int y)
    {
        host.resources.draw(canvas, barSprites, x, y);
        int all = host.resources.getRect(barSprites, 6000, false)[3];
        int fill = (barValue * 100 / barMax) * all / 100;
        int[] coords = host.resources.getRect(barSprites, 5000, false);
        int segH = host.resources.getHeight(barFill);
        int segY = y + coords[1];

        // the fill is stacked upwards from the bottom in segments
        while (fill > 0)
        {
            host.resources.drawClipped(canvas, barFill, x + coords[0], segY, -1, Math.min(fill, segH), 36);
            segY -= Math.min(fill, segH);
            fill -= segH;
        }

        int target = (barTarget * 100 / barMax) * all / 100;
        int lineY = y + coords[1] - target;
        host.resources.draw(canvas, barFrame, x, lineY);
    }

    public final void resetBar()
    {
        barValue = 0;
    }

    public final boolean barFull()
    {
        if (barValue >= barTarget)
        {
            return true;
        }

        return false;
    }

    /**
     * Integer percentage; barMax must not be 0.
     */
    public final int barPercent()
    {
        return 100 * barValue / barMax;
    }

    /**
     * Clamps at barMax, so adding beyond it leaves the bar full.
     */
    public final void addBar(int amount)
    {
        barValue += amount;

        if (barValue > barMax)
        {
            barValue = barMax;
        }
    }

    /**
     * Clamps at 0.
     */
    public final void subtractBar(int amount)
    {
        barValue -= amount;

        if (barValue < 0)
        {
            barValue = 0;
        }
    }

    public final void setBarTarget(int target)
    {
        barTarget = target;
    }

    /**
     * barValue is not re-clamped here; addBar clamps against the new maximum on its next call.
     */
    public final void setBarMax(int max)
    {
        barMax = max;
    }

    /**
     * Resets the per-stage flags, rebuilds the effects sprite and the board, loads all HUD and
     * dialog sprites, creates the controller for idx and starts it in phase 1.
     */
    private final void loadStep(int idx, boolean tournament)
    {
        phase = 0;
        pendingAction = -1;
        finished = false;
        revealCount = 0;
        hasFeedback = false;
        dialogOpen = false;
        tournamentMode = tournament;
        boardActive = false;
        // The stored score is captured before the stage runs, so showScore compares against the
        // score held at load time.
        stepValue = host.stageScores[idx];

        if (effects != null)
        {
            effects.release();
            effects = null;
        }

        effects = host.resources.createSprite(14);
        effects.setFrame(0, 1, -1);
        effects.posX = host.getHalfWidth();
        effects.posY = 0;
        // The board's bounds come from the effects sprite's anchor 6004, read after the sprite is
        // positioned at the top centre.
        int[] coords = effects.getAnchor(6004, false);
        board = new ChoicePanel(host, host.choiceData, new Bounds(coords));
        board.init();
        sprite1 = host.resources.loadSprite(256);
        sprite2 = host.resources.loadSprite(255);
        sprite3 = host.resources.loadSprite(257);
        sprite4 = host.resources.loadSprite(185);
        sprite5 = host.resources.loadSprite(184);
        sprite6 = host.resources.loadSprite(186);
        titleSprite = host.resources.loadSprite(477);
        iconSprite = null;
        digitSprites = new int[10][];

        for (int i = 0; i < 10; ++i)
        {
            digitSprites[i] = host.resources.loadSprite(NUM_IDS[i]);
        }

        cursorSprite = host.resources.loadSprite(481);
        headerSprite = host.resources.loadSprite(29);
        panelSprite = host.resources.loadSprite(480);
        slotSprites = new int[5][];

        for (int i = 0; i < 5; ++i)
        {
            slotSprites[i] = host.resources.loadSprite(COUNT_IDS[i]);
        }

        buttonSprites = new int[4][];

        for (int i = 0; i < 4; ++i)
        {
            buttonSprites[i] = host.resources.loadSprite(STEP_IDS[i]);
        }

        // recountOptions reads tournamentMode, which is set above.
        selectedId = 0;
        recountOptions();
        stepIndex = idx;

        // idx must be from 0 to 10 for a controller to be created by this chain.
        if (idx == 0)
        {
            step = new MenuController(host, this);
        }
        else if (idx == 1)
        {
            step = new RoundController(host, this);
        }
        else if (idx == 2)
        {
            step = new SiegeMode(host, this);
        }
        else if (idx == 3)
        {
            step = new BattleMode(host, this);
        }
        else if (idx == 4)
        {
            step = new BossLevelScene(host, this);
        }
        else if (idx == 5)
        {
            step = new TimedLevelScene(host, this);
        }
        else if (idx == 6)
        {
            step = new ShrimpGameScene(host, this);
        }
        else if (idx == 7)
        {
            step = new FishGameScene(host, this);
        }
        else if (idx == 8)
        {
            step = new SimonGame(host, this);
        }
        else if (idx == 9)
        {
            step = new MatchStage(host, this);
        }
        else if (idx == 10)
        {
            step = new ChaseStage(host, this);
        }

        step.start();
        phase = 1;
    }

    /**
     * Phase returns to 1 before the action runs. pendingAction -1, or any value not listed, leaves
     * the dialog phase unchanged.
     */
    private final void applyPendingAction()
    {
        host.clearInput();

        if (pendingAction == 0)
        {
            phase = 1;
            advanceStep();
            return;
        }

        if (pendingAction == 2)
        {
            phase = 1;
            advanceStep();
            return;
        }

        if (pendingAction == 1)
        {
            phase = 1;
            showTimeout();
            return;
        }

        if (pendingAction == 3)
        {
            phase = 1;
            advanceStep();
            return;
        }

        if (pendingAction == 4)
        {
            phase = 1;
            showTimeout();
            return;
        }

        if (pendingAction == 5)
        {
            phase = 1;
            showTimeout();
        }
    }

    public final boolean isTournament()
    {
        return tournamentMode;
    }

    /**
     * Marker points come from frames of the cursor sprite and are measured from the bottom centre
     * of the screen. The first and first-alt markers both use frame 5005, and the second pair both
     * use 5006.
     */
    public final int[] firstMarker()
    {
        return hudPoint(5005);
    }

    public final int[] secondMarker()
    {
        return hudPoint(5006);
    }

    public final int[] firstMarkerAlt()
    {
        return hudPoint(5005);
    }

    public final int[] secondMarkerAlt()
    {
        return hudPoint(5006);
    }

    public final int[] fourthMarker()
    {
        return hudPoint(5008);
    }

    public final int[] thirdMarker()
    {
        return hudPoint(5007);
    }

    /**
     * Shifts the frame rect by half the screen width and the full screen height.
     */
    private final int[] hudPoint(int frameId)
    {
        int[] coords = host.resources.getRect(cursorSprite, frameId, false);
        coords[0] += host.getHalfWidth();
        coords[1] += host.getScreenHeight();
        return coords;
    }

    /**
     * Pops the queue and pending lists together so their entries stay paired, then rewinds the
     * index.
     */
    public final void clearPending()
    {
        ChoicePanel b = board;

        while (b.queue.count > 0)
        {
            b.queue.removeLast();
            b.pending.removeLast();
        }

        b.index = 0;
    }

    /**
     * Appends a queue/pending pair, clears the board callback, rewinds to the first entry and
     * loads it.
     */
    public final void setPosition(int total, int index)
    {
        ChoicePanel b = board;
        b.queue.add(total);
        b.pending.add(index);
        b.callback.set(null);
        b.index = 0;
        b.load(b.index);
    }

    /**
     * Queue entry at the board's current index.
     */
    public final int currentQueueHead()
    {
        ChoicePanel b;
        return (b = board).queue.get(b.index);
    }

    /**
     * Does nothing once the board is done. Otherwise it shows the board and plays the correct
     * effect for value 0 or the wrong effect for any other value.
     */
    public final void advanceQueue()
    {
        if (!board.isDone())
        {
            boardActive = true;

            if (board.getValue() == 0)
            {
                setCorrectEffect();
            }
            else
            {
                setWrongEffect();
            }
        }
    }

    private final void setCorrectEffect()
    {
        effects.setFrame(3, 1, -1);
    }

    private final void setWrongEffect()
    {
        effects.setFrame(4, 1, -1);
    }

    /**
     * True only after the board is done and the effects sprite is back on frame 0, which update
     * sets when the board runs out.
     */
    public final boolean isQueueDone()
    {
        if (board.isDone() && effects.frame == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Opens the retry prompt through HUD state 99; dialogOpen routes its answer through onResult.
     */
    public final void showTimeout()
    {
        host.clearInput();
        dialogOpen = true;
        host.setHudState(99, 0);
    }

    public final boolean noOptionsLeft()
    {
        if (optionCount == 0)
        {
            return true;
        }

        return false;
    }

    public final void recountOptions()
    {
        if (tournamentMode)
        {
            optionCount = 5;
        }
        else
        {
            optionCount = 3;
        }
    }

    /**
     * Replays the option effect without changing optionCount.
     */
    public final void refreshOptions()
    {
        effects.setFrame(2, 1, 0, 1);
    }

    /**
     * Clamps at 0 and plays the same effect as refreshOptions.
     */
    public final void decOptions()
    {
        --optionCount;

        if (optionCount < 0)
        {
            optionCount = 0;
        }

        effects.setFrame(2, 1, 0, 1);
    }

    /**
     * Caps the count at 4. extraSprite is swapped only when id differs from selectedId, which
     * loadStep resets to 0.
     */
    public final void setSelection(int id, int count)
    {
        choiceCount = count;

        if (choiceCount > 4)
        {
            choiceCount = 4;
        }

        if (id != selectedId)
        {
            selectedId = id;

            if (extraSprite != null)
            {
                host.resources.unload(extraSprite, 0);
                extraSprite = null;
            }

            extraSprite = host.resources.loadSprite(DIGIT_IDS[id]);
        }
    }

    /**
     * Clamps at 0 and plays effect frame 1.
     */
    public final void decChoices()
    {
        --choiceCount;

        if (choiceCount < 0)
        {
            choiceCount = 0;
        }

        effects.setFrame(1, 1, 0, 1);
    }

    public final boolean noChoicesLeft()
    {
        if (choiceCount == 0)
        {
            return true;
        }

        return false;
    }

    public final int choiceCount()
    {
        return choiceCount;
    }

    public final void sendHint()
    {
        host.setSoftKeys(3, 0);
    }

    /**
     * Panel frame rect shifted from sprite-relative to screen coordinates by adding half the
     * screen size.
     */
    private final int[] spriteFor(int frameId)
    {
        int[] coords = host.resources.getRect(panelSprite, frameId, false);
        coords[0] += host.getHalfWidth();
        coords[1] += host.getHalfHeight();
        return coords;
    }

    /**
     * Every show method sets pendingAction before openDialog. The success variants pass icon 1 and
     * play sound 522; the failure variants pass icon 0 and play sound 502.
     */
    public final void showCorrect(String trophy, String stepName)
    {
        pendingAction = 0;
        openDialog(trophy, host.getString(83), stepName, 1, -1);
        host.getWorld().playSound(522);
    }

    public final void showWin(String trophy, String stepName)
    {
        pendingAction = 2;
        openDialog(trophy, host.getString(84), stepName, 1, -1);
        host.getWorld().playSound(522);
    }

    public final void showFail(String trophy, String stepName)
    {
        pendingAction = 1;
        openDialog(trophy, host.getString(85), stepName, 0, -1);
        host.getWorld().playSound(502);
    }

    /**
     * Only this variant passes a trophy index, so it alone can mark a trophy and trigger the phase
     * 3 repeat.
     */
    public final void showBonus(String trophy, String stepName, int idx)
    {
        pendingAction = 3;
        openDialog(trophy, host.getString(86), stepName, 1, idx);
        host.getWorld().playSound(522);
    }

    public final void showMiss(String trophy, String stepName)
    {
        pendingAction = 4;
        openDialog(trophy, host.getString(87), stepName, 0, -1);
        host.getWorld().playSound(502);
    }

    /**
     * The subtitle is left empty. If host.isBetterScore accepts the score, it is stored first and
     * string 102 is used; otherwise string 103 is used. Both receive the new score and stepValue.
     * Example: stored 40 and an accepted score of 55 give arguments "55" and "40", and 55 becomes
     * the stored score.
     */
    public final void showScore(String trophy, int score)
    {
        String subText = "";
        String bannerText;

        if (host.isBetterScore(stepIndex, score))
        {
            host.setStageScore(stepIndex, score);
            bannerText = host.formatStringArgs(102, new String[] {"" + score, "" + stepValue});
        }
        else
        {
            bannerText = host.formatStringArgs(103, new String[] {"" + score, "" + stepValue});
        }

        pendingAction = 5;
        openDialog(trophy, subText, bannerText, 1, -1);
        host.getWorld().playSound(522);
    }

    /**
     * Enters phase 2 and restarts the reveal. Trophy index -1, or a trophy already unlocked, skips
     * the phase 3 repeat; a new trophy is marked and sets hasFeedback. The body text goes to the
     * host banner inside panel frame 6001.
     */
    private final void openDialog(String title, String subtitle, String body, int icon, int trophyIndex)
    {
        phase = 2;
        titleText = title;
        subText = subtitle;
        iconIndex = icon;

        if (trophyIndex == -1)
        {
            hasFeedback = false;
        }
        else if (host.trophyUnlocked[trophyIndex])
        {
            hasFeedback = false;
        }
        else
        {
            host.markTrophy(trophyIndex);
            hasFeedback = true;
        }

        int[] coords = spriteFor(6001);
        host.showBanner(body, coords[0], coords[1], coords[2], coords[3]);
        revealCount = 0;
        host.setSoftKeys(1, 0);
    }

    /**
     * Draws parts by revealCount: 1 the title plate, 2 the subtitle, 3 the icon frame, 4 the icon
     * (sprite5 for icon 0, sprite4 otherwise) and 5 the banner text.
     */
    private final void drawDialog(Canvas2 canvas)
    {
        canvas.dim(host.getScreenWidth(), host.getScreenHeight());

        if (revealCount > 0)
        {
            int[] coords = spriteFor(5002);
            int h = host.resources.getHeight(titleSprite);
            int w = Math.max(host.fontSet.stringWidth(titleText) + 5, host.resources.getWidth(titleSprite));
            host.resources.drawClipped(canvas, titleSprite, coords[0], coords[1], w, -1, 17);
            host.fontSet.drawText(canvas, titleText, coords[0], coords[1] + (h >> 1), 3);
        }

        if (revealCount > 1)
        {
            int[] coords = spriteFor(5003);
            host.fontSet.drawText(canvas, subText, coords[0], coords[1], 17);
        }

        if (revealCount > 2)
        {
            int[] coords = spriteFor(5004);
            host.resources.drawAnchored(canvas, sprite6, coords[0], coords[1], 20);
            int w = host.resources.getWidth(sprite6);
            int h = host.resources.getHeight(sprite6);

            if (revealCount > 3)
            {
                if (iconIndex == 0)
                {
                    host.resources.drawAnchored(canvas, sprite5, coords[0] + (w >> 1), coords[1] + (h >> 1), 3);
                }
                else
                {
                    host.resources.drawAnchored(canvas, sprite4, coords[0] + (w >> 1), coords[1] + (h >> 1), 3);
                }
            }
        }

        if (revealCount > 4)
        {
            host.paint(canvas);
        }
    }

    public final boolean isBetterScore(int score)
    {
        return host.isBetterScore(stepIndex, score);
    }

    /**
     * Flags 20 set none of bits 1, 2, 8 or 32, so x and y are the top-left of the first digit.
     */
    public final void drawCentered(Canvas2 canvas, int x, int y, int value)
    {
        drawNumber(canvas, x, y, value, 20);
    }

    /**
     * value must be non-negative, because each character is turned into a digit index by
     * subtracting '0'. Example: 305 sums the widths of the sprites for 3, 0 and 5.
     */
    private final int digitsWidth(int value)
    {
        String text = "" + value;
        int len = text.length();
        int total = 0;

        for (int i = 0; i < len; ++i)
        {
            int d = text.charAt(i) - 48;
            total += host.resources.getWidth(digitSprites[d]);
        }

        return total;
    }

    /**
     * Tallest digit sprite of the number; same precondition as digitsWidth.
     */
    private final int digitsHeight(int value)
    {
        String text = "" + value;
        int len = text.length();
        int maxH = 0;

        for (int i = 0; i < len; ++i)
        {
            int d = text.charAt(i) - 48;
            maxH = Math.max(maxH, host.resources.getHeight(digitSprites[d]));
        }

        return maxH;
    }

    /**
     * Bit 1 centres horizontally and bit 8 right-aligns; bit 2 centres vertically and bit 32
     * bottom-aligns. Example: flags 3 with digits 30 wide and 20 high at (100, 100) start drawing
     * at (85, 90). Digits are then laid left to right at their own widths.
     */
    private void drawNumber(Canvas2 canvas, int x, int y, int value, int flags)
    {
        String text = "" + value;
        int fx = x;
        int fy = y;
        int len = text.length();

        if ((flags & 1) != 0)
        {
            fx = x - (digitsWidth(value) >> 1);
        }
        else if ((flags & 8) != 0)
        {
            fx = x - digitsWidth(value);
        }

        if ((flags & 2) != 0)
        {
            fy = y - (digitsHeight(value) >> 1);
        }
        else if ((flags & 32) != 0)
        {
            fy = y - digitsHeight(value);
        }

        for (int i = 0; i < len; ++i)
        {
            int d = text.charAt(i) - 48;
            host.resources.drawAnchored(canvas, digitSprites[d], fx, fy, 20);
            fx += host.resources.getWidth(digitSprites[d]);
        }
    }

    /**
     * Ignored once the message has been dismissed for this stage. Otherwise it loads the panel
     * sprite, places the text banner in frame 6001 and switches to phase 4.
     */
    public final void showMessage(String text, int spriteId)
    {
        if (finished)
        {
            return;
        }

        host.clearInput();
        miniSprite = host.resources.loadSprite(spriteId);
        int[] coords = host.resources.getRect(miniSprite, 6001, false);
        coords[0] += host.getHalfWidth();
        coords[1] += host.getHalfHeight();
        host.showBanner(text, coords[0], coords[1], coords[2], coords[3]);
        phase = 4;
    }
}
