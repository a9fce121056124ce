// SimonGame.java - uses GameScreen and MenuScreen methods directly
public final class SimonGame implements Scene, ClickListener
{
    // sprite ids created while loading
    private static final int LABEL_ANIM = 28;
    /**
     * Resource id given to createSprite for keyASprite in loading step 2; BUTTON_B_ANIM does the
     * same for keyBSprite in step 3.
     */
    private static final int BUTTON_A_ANIM = 20;
    private static final int BUTTON_B_ANIM = 36;

    // text shown when the first round starts
    private static final int STR_BOUNTY = 57;

    // frames played just after a step is correct
    private static final int[] okTrackB = {
        3, 6, 12, 9
    };

    // frames played on wrong answer
    private static final int[] wrongTrackB = {
        1, 4, 10, 7
    };

    // frames played while the sequence is shown
    private static final int[] advanceTrack = {
        2, 5, 11, 8
    };

    // sound codes played for each button
    private static final int[] okLightCodes = {
        0x1FF, 0x200, 0x201, 0x202
    };

    // frames played from A when a step is correct
    private static final int[] okTrackA = {
        1, 3, 7, 5
    };

    // frames played from A when a step is wrong
    private static final int[] wrongTrackA = {
        2, 4, 8, 6
    };

    // frames played from C when a step is correct
    private static final int[] okTrackC = {
        8, 9, 9, 10
    };

    // frames played from C when a step is wrong
    private static final int[] wrongTrackC = {
        4, 5, 5, 6
    };

    /**
     * Supplies resources, strings, random numbers, input polling, sound and screen size; it is
     * stored once by the constructor and used by every other method.
     */
    private GameScreen context;
    /**
     * Menu-side helper that holds the HUD bar, the tournament flag, the score display and the
     * pending queue this game reads and drives.
     */
    private MenuScreen view;

    // animated sprites used by the game
    private Sprite bgSprite;
    /**
     * Attached to bgSprite at anchor 5009 while loading and attached again after every update so
     * it follows the background; showFeedback sets its mirrored flag.
     */
    private Sprite keyASprite;
    private Sprite keyBSprite;

    /**
     * Button ids the player must repeat, built in STATE_INIT with 10 entries in normal play or
     * 1000 in a tournament; its length caps roundCount.
     */
    private int[] sequence;
    /**
     * Number of sequence steps shown and expected in the current round; it starts at 1 and grows
     * by one after each fully answered round.
     */
    private int roundCount;
    /**
     * Sequence position the player must answer next; it is set to 0 when playback ends and
     * advanced in STATE_BONUS.
     */
    private int stepIndex;
    /**
     * Bit-style ids 1, 2, 4 and 8; the index of an id in this array selects the matching entry of
     * every track and tone array.
     */
    private int[] buttonIds;
    /**
     * Id of the button read this input frame, 0 meaning no press; resetTimers clears it.
     */
    private int pressedId;
    /**
     * Step currently being shown; beginPlayback sets it to -1 so the first increment in
     * STATE_PLAYING lands on 0.
     */
    private int sequenceIndex;
    private int state;
    /**
     * Milliseconds since the last resetTimers: the pause between shown steps during playback, and
     * the answer timer drawn as an arc during input.
     */
    private int elapsed;
    /**
     * Starting fill target for the bar, 70 percent of totalTime, set in loading step 6.
     */
    private int score;
    private int totalTime;
    /**
     * Result of the last answer, read by STATE_FEEDBACK and STATE_BONUS to choose between retrying
     * and advancing.
     */
    private boolean correct;

    // builds a new sequence on the next update
    private static final int STATE_INIT = 0;

    // loading resources step by step
    private static final int STATE_LOADING = 1;

    // releasing resources step by step
    private static final int STATE_UNLOADING = 2;

    // waits for the intro before the first round
    private static final int STATE_PLAY_ANIMS = 3;

    // playing the sequence of tiles
    private static final int STATE_PLAYING = 5;

    // waiting for the player to press a button
    private static final int STATE_INPUT = 6;

    // feedback animation is playing
    private static final int STATE_FEEDBACK = 7;

    // advance to the next step after feedback
    private static final int STATE_BONUS = 8;

    // show a win/lose alert
    private static final int STATE_WIN = 9;

    // show the final score
    private static final int STATE_GAMEOVER = 10;

    /**
     * Maps the button id to its index and plays that index's success or error frames on all three
     * sprites; an id not in buttonIds does nothing and leaves state unchanged.
     */
    private void showFeedback(int buttonId, boolean isCorrect)
    {
        int idx = indexOfButton(buttonId);
        if(idx >= 0)
        {
            // Indices 0 and 3 draw keyASprite mirrored, indices 1 and 2 draw it unmirrored.
            if(idx == 0)
            {
                keyASprite.mirrored = true;
            }
            else if(idx == 1)
            {
                keyASprite.mirrored = false;
            }
            else if(idx == 2)
            {
                keyASprite.mirrored = false;
            }
            else if(idx == 3)
            {
                keyASprite.mirrored = true;
            }
            // One index picks the matching entry in every track; for example a correct press of
            // index 2 plays background frame 7, keyB frame 12, keyA frame 9 and tone 0x201.
            if(isCorrect)
            {
                // play success animation
                bgSprite.setFrame(okTrackA[idx], 1, -1);
                keyBSprite.setFrame(okTrackB[idx], 1, 0, 1);
                keyASprite.setFrame(okTrackC[idx], 1, 0);
                playTone(okLightCodes[idx]);
            }
            else
            {
                // play error animation
                bgSprite.setFrame(wrongTrackA[idx], 1, -1);
                keyBSprite.setFrame(wrongTrackB[idx], 1, 0, 1);
                keyASprite.setFrame(wrongTrackC[idx], 1, 0);
                // Every wrong answer plays the same tone 0x203 whichever button was expected.
                playTone(0x203);
            }
            // STATE_FEEDBACK makes update wait on bgSprite before judging the outcome.
            state = STATE_FEEDBACK;
        }
    }

    // play a sound code using the global context method
    private void playTone(int code)
    {
        // Stops whatever is playing so tones never overlap, then plays the new code through the
        // world.
        MediaManager.stopAll();
        context.getWorld().playSound(code);
    }

    /**
     * Zeroes the timer and pressedId so the 1500 ms answer window starts fresh for the next
     * expected step.
     */
    private void beginInput()
    {
        resetTimers();
        state = STATE_INPUT;
    }

    private int indexOfButton(int id)
    {
        // Searches from the last index down; with the unique ids 1, 2, 4, 8 it returns the single
        // match, and -1 for any other id such as 0 or 3.
        for(int i = buttonIds.length - 1; i >= 0; i--)
        {
            if(buttonIds[i] == id)
            {
                return i;
            }
        }
        return -1;
    }

    private void resetTimers()
    {
        elapsed = 0;
        pressedId = 0;
    }

    /**
     * Clears input so the last press is not read again, then ends the game: a tournament shows the
     * rounds reached as a score, normal play shows a win or lose alert under title string 27.
     */
    private void showGameOver(boolean hasWon)
    {
        context.clearInput();
        if(view.isTournament())
        {
            state = STATE_GAMEOVER;
            view.showScore(context.getString(27), roundCount);
        } else {
            state = STATE_WIN;
            if(hasWon)
            {
                // hasWon chooses the bonus text 112 over the miss text 117; both are formatted
                // with the value 69.
                view.showBonus(context.getString(27), context.formatString(112, new int[] {
                    69
                }), 2);
            } else {
                view.showMiss(context.getString(27), context.formatString(117, new int[] {
                    69
                }));
            }
        }
    }

    /**
     * With elapsed at 0 and sequenceIndex at -1, the first step of the round is shown only after
     * one full pause.
     */
    private void beginPlayback()
    {
        resetTimers();
        sequenceIndex = -1;
        state = STATE_PLAYING;
    }

    /**
     * Only stores the collaborators; sprites and arrays stay null until start and the loading
     * substates have run, so draw and update rely on loading being finished.
     */
    public SimonGame(GameScreen ctx, MenuScreen menu)
    {
        context = ctx;
        view = menu;
    }

    // starts loading
    public void start()
    {
        // Enters loading and registers this scene as the callback, so onProgress then receives the
        // loading substates one by one.
        state = STATE_LOADING;
        context.showDialogOnTop(10, 40, 27);
        context.setCallback(this);
    }

    // starts unloading
    public void release()
    {
        // Enters unloading and registers the callback, so onProgress then receives the release
        // substates.
        state = STATE_UNLOADING;
        context.showDialogPlain(10);
        context.setCallback(this);
    }

    // one step of loading or unloading
    public void onProgress(int substate)
    {
        // Each substate does one piece of work, which spreads loading and unloading over several
        // calls; substates not listed do nothing.
        if(state == STATE_LOADING)
        {
            switch(substate)
            {
                case 0:
                    break;
                case 1:
                    bgSprite = context.resources.createSprite(LABEL_ANIM);
                    break;
                case 2:
                    // keyASprite is created after bgSprite because it attaches to the background's
                    // anchor 5009; keyBSprite in step 3 attaches to anchor 5062 in the same way.
                    keyASprite = context.resources.createSprite(BUTTON_A_ANIM);
                    keyASprite.attachTo(bgSprite, 5009);
                    keyASprite.setFrame(0, -1, -1);
                    break;
                case 3:
                    keyBSprite = context.resources.createSprite(BUTTON_B_ANIM);
                    keyBSprite.attachTo(bgSprite, 5062);
                    keyBSprite.setFrame(0, -1, -1);
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    // initialize sequences and stats
                    sequence = new int[10];
                    GameCore.fillInts(sequence, 0);
                    buttonIds = new int[] {
                        1, 2, 4, 8
                    };
                    score = 0;
                    totalTime = 0;
                    view.initBar();
                    view.resetBar();
                    // The inner loop adds 1500 once for each j below i, so 0+1+...+9 = 45
                    // additions give totalTime 67500, and 70 percent of that sets score to 47250.
                    for(int i = 0; i < 10; i++)
                    {
                        for(int j = 0; j < i; j++)
                        {
                            totalTime += 1500;
                        }
                    }
                    score += 70 * totalTime / 100;
                    view.setBarMax(totalTime);
                    view.setBarTarget(score);
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 9:
                    // The last loading substate switches to STATE_INIT, so the next update builds
                    // the first sequence.
                    state = STATE_INIT;
                    break;
            }
        }
        else if(state == STATE_UNLOADING)
        {
            // Release runs roughly in reverse of loading: arrays, then the bar, then keyB and
            // keyA, and the background they attach to last.
            switch(substate)
            {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    buttonIds = null;
                    sequence = null;
                    break;
                case 3:
                    view.freeBar();
                    break;
                case 4:
                    keyBSprite.release();
                    keyBSprite = null;
                    break;
                case 5:
                    keyASprite.release();
                    keyASprite = null;
                    break;
                case 6:
                    bgSprite.release();
                    bgSprite = null;
                    break;
            }
        }
    }

    // called when the loader is done
    public void onFinish()
    {
        // After loading, or in any state other than unloading, the view gets sendHint; after
        // unloading it runs its pending action instead.
        if(state != STATE_LOADING)
        {
            if(state != STATE_UNLOADING)
            {
                view.sendHint();
            }
            else
            {
                view.runPending();
            }
        }
        else
        {
            view.sendHint();
        }
    }

    // draws the sprites, the answer timer and the HUD
    public void draw(Canvas2 c)
    {
        // Background first, then keyB, then keyA, so keyA is drawn on top.
        bgSprite.draw(c);
        keyBSprite.draw(c);
        keyASprite.draw(c);
        // The answer timer is a 44 px black disk with a red wedge whose sweep is -(360 * elapsed /
        // 1500) degrees from 90; for example elapsed 750 sweeps -180, half the disk.
        if(state == STATE_INPUT)
        {
            c.setColor(0);
            c.fillArc(18, 198, 44, 44, 0, 360);
            c.setColor(0xAA1111);
            c.fillArc(20, 200, 40, 40, 90, -((360 * elapsed) / 1500));
        }
        // Normal play draws the time bar at the third marker; a tournament draws the round count,
        // label 96 and, for a better score, label 114 one line height plus 2 px lower.
        if(!view.isTournament())
        {
            int offsetX;
            int offsetY;
            int []buf = view.thirdMarker();
            offsetX = buf[0];
            offsetY = buf[1];
            view.drawBar(c, offsetX, offsetY);
        }
        else
        {
            int offsetX;
            int offsetY;
            int []buf = view.firstMarker();
            offsetX = buf[0];
            offsetY = buf[1];
            view.drawCentered(c, offsetX, offsetY, roundCount);
            int []buf4 = view.secondMarker();
            offsetX = buf4[0];
            offsetY = buf4[1];
            context.fontSet.drawText(c, context.getString(96), offsetX, offsetY, 0x14);
            if(view.isBetterScore(roundCount))
            {
                context.fontSet.drawText(c, context.getString(114), offsetX, offsetY + context.fontSet.lineHeight() + 2, 0x14);
            }
        }
    }

    // advances the game state
    public void update(int dt)
    {
        // Builds a fresh sequence, resets the round and HUD, places the background, then waits for
        // the intro.
        if(state == STATE_INIT)
        {
            playTone(0x1F7);
            // 10 steps in normal play, 1000 in a tournament.
            sequence = !view.isTournament() ? new int[10] : new int[1000];
            GameCore.fillInts(sequence, 0);
            SimonGame _runningInstance = this;
            int pos = -1;
            int allowRepeat = 1;
            // How often each button index has been chosen so far, used to keep the buttons
            // balanced.
            int[] counts = new int[_runningInstance.buttonIds.length];
            GameCore.clearInts(counts);
            // Each position forces the first button lagging the most chosen one by more than 2,
            // otherwise picks at random; for example counts {5, 2, 3, 4} force index 1, which
            // stores id 2.
            for(int counter = 0; counter < _runningInstance.sequence.length; ++counter)
            {
                // find index of maximum value
                int maxIndex = 0;
                // Only a strictly greater count replaces maxIndex, so ties keep the lowest index.
                for(int ix = 1; ix < counts.length; ++ix)
                {
                    if(counts[ix] > counts[maxIndex])
                    {
                        maxIndex = ix;
                    }
                }
                // first button chosen more than two times less than the most frequent one
                int diffIndex = -1;
                for(int ix = 0; ix < counts.length; ++ix)
                {
                    if(counts[maxIndex] - counts[ix] > 2)
                    {
                        diffIndex = ix;
                        break;
                    }
                }
                int selection = diffIndex;
                // if selection is still -1
                if(diffIndex < 0)
                {
                    // allowRepeat is 1 for the first pick and whenever the last two picks
                    // differed; after a repeat it is 0, so the random path rejects a third copy in
                    // a row.
                    if(allowRepeat == 1)
                    {
                        selection = _runningInstance.context.randomUpTo(_runningInstance.buttonIds.length);
                    }
                    else
                    {
                        // the last two were the same button, so pick another one
                        while(true)
                        {
                            diffIndex = _runningInstance.context.randomUpTo(_runningInstance.buttonIds.length);
                            selection = diffIndex;

                            if(diffIndex != pos)
                            {
                                break;
                            }
                        }
                    }
                }
                // The sequence stores the button id, not its index; indexOfButton turns it back
                // later.
                _runningInstance.sequence[counter] = _runningInstance.buttonIds[selection];
                ++counts[selection];
                allowRepeat = pos != selection ? 1 : 0;
                pos = selection;
            }
            // The first round shows and expects one step.
            roundCount = 1;
            view.resetBar();
            view.clearPending();
            if(!view.isTournament())
            {
                view.setPosition(58, 0x1);
                view.setPosition(59, 0x1);
            }
            keyASprite.setFrame(0, -1, -1);
            view.recountOptions();
            keyBSprite.setFrame(0, -1, -1);
            // Places bgSprite so its anchor 5019 sits at the horizontal centre of the bottom edge;
            // a null anchor leaves the position as it is.
            int[] marker = bgSprite.getAnchor(5019, true);
            if(marker != null)
            {
                bgSprite.posX = _runningInstance.context.getHalfWidth() - marker[0];
                bgSprite.posY = _runningInstance.context.getScreenHeight() - marker[1];
            }
            view.setSelection(0x2, 0);
            view.advanceQueue();
            // STATE_PLAY_ANIMS waits until the view reports its queue done.
            state = STATE_PLAY_ANIMS;
        }
        else {
            SimonGame _runningInstance = this;
            // Every state after init animates all three sprites each frame, attaching keyB and
            // keyA again afterwards so they follow the background's anchors.
            bgSprite.update(dt);
            _runningInstance.keyBSprite.update(dt);
            _runningInstance.keyBSprite.attachTo(_runningInstance.bgSprite, 5062);
            _runningInstance.keyASprite.update(dt);
            _runningInstance.keyASprite.attachTo(_runningInstance.bgSprite, 5009);
            if(state == STATE_PLAY_ANIMS)
            {
                if(view.isQueueDone())
                {
                    // When the intro queue is done, shows STR_BOUNTY formatted with 72, 69 and 73,
                    // then starts playing the first round.
                    view.showMessage(_runningInstance.context.formatString(STR_BOUNTY, new int[] {72, 69, 73}), 492);
                    beginPlayback();
                }
            }
            else {
                if(state == STATE_PLAYING)
                {
                    // Playback shows one step each time elapsed passes 1000 minus the delay below.
                    elapsed += dt;

                    // pause between two shown steps
                    int delay = !view.isTournament() ? stepIndex * 20 : 180;
                    // For example with stepIndex 5 in normal play a step appears after 900 ms; a
                    // tournament always waits 820 ms.
                    if(elapsed > 1000 - delay)
                    {
                        resetTimers();
                        ++sequenceIndex;
                        // After all roundCount steps have been shown, the next expiry switches to
                        // input and resets stepIndex to 0 for answering.
                        if(sequenceIndex < roundCount)
                        {
                            int buttonId = sequence[sequenceIndex];
                            int ind = indexOfButton(buttonId);
                            if(ind >= 0)
                            {
                                // Each shown step plays its button's tone and its advanceTrack
                                // frame on keyB.
                                playTone(okLightCodes[ind]);
                                _runningInstance.keyBSprite.setFrame(advanceTrack[ind], 1, 0);
                            }
                        }
                        else
                        {
                            beginInput();
                            _runningInstance.stepIndex = 0;
                            _runningInstance.correct = false;
                        }
                    }
                }
                else if(state == STATE_INPUT)
                {
                    // check which button is pressed
                    for(int i = _runningInstance.buttonIds.length - 1; i >= 0; --i)
                    {
                        // Every held button overwrites pressedId, so with several held the lowest
                        // index wins because it is checked last; input is cleared after each hit.
                        if(_runningInstance.context.isHeld(_runningInstance.buttonIds[i]))
                        {
                            _runningInstance.pressedId = _runningInstance.buttonIds[i];
                            _runningInstance.context.clearInput();
                        }
                    }

                    // With no press the answer timer runs; passing 1500 ms counts as a wrong
                    // answer to the current step.
                    if(pressedId == 0)
                    {
                        // count the time spent waiting
                        elapsed += dt;
                        if(elapsed > 1500)
                        {
                            showFeedback(sequence[stepIndex], false);
                            resetTimers();
                        }
                    }
                    else
                    {
                        _runningInstance = this;
                        // the press is correct when it matches the current step
                        boolean got_input = _runningInstance.pressedId == _runningInstance.sequence[_runningInstance.stepIndex];
                        correct = got_input;
                        // Kept before resetTimers zeroes elapsed, so the bar reward can still use
                        // it.
                        int waited = elapsed;
                        // reset timer
                        resetTimers();
                        if(!got_input)
                        {
                            showFeedback(sequence[stepIndex], false);
                        }
                        else
                        {
                            showFeedback(sequence[stepIndex], true);
                            if(!view.isTournament())
                            {
                                // Faster answers fill more of the bar; for example an answer after
                                // 400 ms adds 1100.
                                view.addBar(1500 - waited);
                            }
                        }
                    }
                }
                else if(state == STATE_FEEDBACK)
                {
                    if(!bgSprite.done)
                    {
                        bgSprite.setFrame(0, 1, -1);
                        _runningInstance = this;
                        if(!correct)
                        {
                            if(state != STATE_FEEDBACK)
                            {
                                _runningInstance.showFeedback(sequence[stepIndex], false);
                            }
                            else
                            {
                                beginPlayback();
                            }
                            // A tournament miss costs one option and ends the game once none
                            // remain; in normal play the bar loses 1500 per step not yet answered,
                            // for example roundCount 4 at stepIndex 1 subtracts 4500.
                            if(view.isTournament())
                            {
                                view.decOptions();
                                if(view.noOptionsLeft())
                                {
                                    showGameOver(false);
                                }
                            }
                            else
                            {
                                view.subtractBar(1500 * (roundCount - stepIndex));
                            }
                        }
                        else
                        {
                            _runningInstance.context.clearInput();
                            // Clears input so the held button is not read as the next answer, and
                            // lets STATE_BONUS advance.
                            state = STATE_BONUS;
                        }
                    }}
                else if(state == STATE_BONUS)
                {
                    // A wrong result returns to input; a correct one clears correct, so if steps
                    // remain the next update takes the beginInput branch for the following step.
                    if(!_runningInstance.correct)
                    {
                        beginInput();
                    }
                    else
                    {
                        _runningInstance.correct = false;
                        ++_runningInstance.stepIndex;
                        // Once every step of the round is answered, the round grows by one and is
                        // replayed; in normal play the 10-entry sequence ends after round 9.
                        if(_runningInstance.stepIndex >= _runningInstance.roundCount)
                        {
                            ++_runningInstance.roundCount;
                            if(_runningInstance.roundCount < _runningInstance.sequence.length)
                            {
                                beginPlayback();
                            }
                            else if(!_runningInstance.view.isTournament())
                            {
                                // Normal play starts the closing frame 13 on keyB and moves to
                                // state 11.
                                _runningInstance.keyBSprite.setFrame(13, 1, -1);
                                _runningInstance.state = 11;
                            }
                            else
                            {
                                // A tournament that fills its sequence keeps roundCount at its
                                // last valid length.
                                _runningInstance.roundCount = _runningInstance.sequence.length - 1;
                            }
                        }
                    }
                }
                else if(state != STATE_WIN)
                {
                    // STATE_WIN and STATE_GAMEOVER leave update with nothing more to do.
                    if(state != STATE_GAMEOVER)
                    {
                        // all rounds done, wait for the closing animation
                        if(state == 11)
                        {
                            // In state 11 keyB's done flag is checked, and the game ends with a
                            // win only if the bar is full.
                            if(!_runningInstance.keyBSprite.done)
                            {
                                _runningInstance = this;
                                showGameOver(_runningInstance.view.barFull());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to STATE_INIT, so the next update builds a new sequence and restarts at round 1.
     */
    public void reset()
    {
        state = STATE_INIT;
    }
}
