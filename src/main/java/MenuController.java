/**
 * Runs a scripted scene in which a marker sprite carries a bomber, a scout and a tower pinned to
 * three of its anchors, all driven by a numbered phase. start and release set phase 1 or 2 and
 * register this object as the engine's callback, so the onProgress steps then create or free the
 * sprites; the last loading step sets phase 0. update moves the sprites each tick and advances the
 * phase from 0 through 3, 4 and 5 to 6, then loops among 5 to 10 by the view's queue, held input
 * and pick results. draw renders the sprites and, from 3 upward, the streak kept in
 * bomber.data[0].
 */
public final class MenuController implements Scene, ClickListener
{
	private GameScreen 		engine;
	private MenuScreen 		view;
	private Sprite			tower, bomber, scout, marker;
	/**
	 * Ticks summed in phase 8; the wait ends once the sum passes 500.
	 */
	private int				delay;
	/**
	 * Phase 1 loads, 2 unloads, 0 starts the script, and 3 to 10 are the steps handled in update.
	 */
	private int				phase;
	/**
	 * Lets position 41 be set only on the first phase 8 wait after loading; step 8 of loading
	 * clears it.
	 */
	private boolean			alarmed;

	public MenuController(GameScreen appGC, MenuScreen gameGraphics)
	{
		engine = appGC;
		view = gameGraphics;
	}
	
	public final void start()
	{
		phase = 1;
		engine.showDialogOnTop(10, 40, 21);
		engine.setCallback(this);
	}
	
	public final void release()
	{
		phase = 2;
		engine.showDialogPlain(10);
		engine.setCallback(this);
	}

	public final void reset()
	{
	}

	public final void onProgress(int id)
	{
		if (phase==1)
		{
			switch (id)
			{
				case 0:
				break;
				
				case 1:
				{
					// The marker is created first because steps 2 to 4 attach the other sprites to
					// it.
					marker = engine.resources.createSprite(27);
					marker.setFrame(0, 1, -1);
					// Places the marker so anchor 5019 lands at the horizontal centre and the
					// bottom of the screen; if the anchor is null, the position is left unchanged.
					int[] p=marker.getAnchor(5019, true);
					if (p!=null)
					{
						marker.posX = engine.getHalfWidth()-p[0];
						marker.posY = engine.getScreenHeight()-p[1];
					}
				}
				break;
				
				case 2:
				{
					bomber = engine.resources.createSprite(19);
					// Slot 0 counts correct picks in a row; a wrong pick resets it to 0.
					bomber.data = new int[1];
					bomber.data[0] = 0;
					bomber.attachTo(marker, 5009);
					bomber.setFrame(0, -1, -1);
				}
				break;
				
				case 3:
				{
					scout = engine.resources.createSprite(10);
					scout.attachTo(marker, 5061);
					scout.setFrame(0, 1, -1);
				}
				break;
				
				case 4:
				{
					tower = engine.resources.createSprite(34);
					tower.attachTo(marker, 5046);
					tower.setFrame(0, -1, -1);
				}
				break;
				
				case 5:
				{
					view.loadSprites();
				}
				break;
				
				case 6:
				{
					view.setSelection(1, 3);
				}
				break;
				
				case 7:
				break;
				
				case 8:
				{
					view.clearPending();
					view.setPosition(34, 1);
					view.setPosition(35, 1);
					view.setPosition(36, 1);
					view.setPosition(37, 1);
					view.setPosition(38, 1);
					alarmed = false;
					// Phase 0 makes the next update begin the script.
					phase = 0;
				}
				break;
			}
		}
		else
		if (phase==2)
		{
			switch (id)
			{
				case 0:
				break;
				
				case 1:
				break;
				
				case 2:
				{
					view.freeSprites();
				}
				break;
				
				case 3:
				break;
				
				case 4:
				{
					// Frees the children before the marker they were attached to, the reverse of
					// the order they were created in.
					tower.release();
					tower = null;
				}
				break;
				
				case 5:
				{
					scout.release();
					scout = null;
				}
				break;
				
				case 6:
				{
					bomber.release();
					bomber = null;
				}
				break;
				
				case 7:
				{
					marker.release();
					marker = null;
				}
				break;
			}
		}
	}

	public final void onFinish()
	{
		if (phase == 2)
		{
			view.runPending();
		}
		else
		{
			view.sendHint();
		}
	}

	public final void draw(Canvas2 canvas)
	{
		// All four sprites must exist, so drawing is only valid between loading and unloading.
		marker.draw(canvas);
		bomber.draw(canvas);
		scout.draw(canvas);
		tower.draw(canvas);
		int[] pos=view.fourthMarker();
		view.drawBoard(canvas, pos[0], pos[1]);
		if (bomber.data[0]>=3)
		{
			pos=view.firstMarker();
			view.drawCentered(canvas, pos[0], pos[1], bomber.data[0]);
			pos=view.secondMarker();			
			engine.fontSet.drawText(canvas, engine.getString(97), pos[0], pos[1], 20);
		}
	}

	public final void update(int ticks)
	{
		marker.update(ticks);
		// Re-attaching after the marker moves keeps each child on its anchor as the marker's frame
		// changes.
		bomber.attachTo(marker, 5009);
		bomber.update(ticks);
		scout.attachTo(marker, 5061);
		scout.update(ticks);
		tower.attachTo(marker, 5046);
		tower.update(ticks);
		if (phase==0)
		{
			engine.getWorld().playSound(503);
			marker.setFrame(1, 1, -1);
			phase = 3;
		}
		else
		if (phase == 3)
		{
			if (!marker.done)
			{
				view.advanceQueue();
				phase = 4;
			}
		}
		else
		if (phase == 4)
		{
			// When the queue is done and marker.done is false, the pick stage begins; otherwise
			// head entry 37 switches the marker to frame 2, and the frame check stops the
			// animation from restarting on every tick.
			if (view.isQueueDone() && !marker.done)
			{
				marker.setFrame(5, 1, -1);
				tower.setFrame(5, 1, 0);
				scout.setFrame(2, 1, -1);
				view.showMessage(engine.formatString(39, new int[] {69}), 491);
				phase = 5;
			}
			else
			if (view.currentQueueHead()==37 && marker.frame!=2)
			{
				marker.setFrame(2, 1, -1);
				scout.setFrame(1, 1, -1);
			}
		}
		else if (phase == 5)
		{
			// Clearing input stops the same held key from being read again in the next phase.
			if (!marker.done && engine.isHeld(16))
			{
				engine.clearInput();
				view.resetRound();
				bomber.setFrame(3, 1, -1);
				phase = 6;
			}
		}
		else if (phase == 6)
		{
			if(view.isQueueDone())
			{
				if (bomber.hasFlag(5040) && !scout.done)
				{
					int p=view.currentPickValue();
					int s;
					if (p==0)
					{
						s=1;
					}
					else
					{
						s=2;
					}
					// Pick value 0 gives scout frame 1; any other value gives frame 2.
					scout.setFrame(s, 1, -1);
					scout.update(ticks);
				}
				view.tickTimer(ticks);
				if (view.isShowingResult())
				{
					view.clearResult();
					if (view.lastPickCorrect())
					{
						if (view.currentStepValue()==1)
						{
							// A roll below 50 out of 100 picks frame 3, otherwise frame 2; for
							// example a roll of 49 gives 3 and a roll of 50 gives 2.
							if (engine.randomUpTo(100)<50)
							{
								bomber.setFrame(3, 1, 0);
							}
							else
							{
								bomber.setFrame(2, 1, 0);
							}
							engine.getWorld().playSound(-1);
						}
						else
						if (view.currentStepValue()==2)
						{
							if (engine.randomUpTo(100)<50)
							{
								bomber.setFrame(1, 1, 0);
							}
							else
							{
								bomber.setFrame(4, 1, 0);
							}
							engine.getWorld().playSound(-1);
						}
						else
						if (view.currentStepValue()==3)
						{
							bomber.setFrame(5, 1, 0);
						}
						scout.setFrame(3, 1, -1);
						bomber.data[0]++;
					}
					else
					{
						bomber.data[0]=0;
						bomber.setFrame(7, 1, 0);
						view.refreshOptions();
					}
				}
				// After a wrong pick, if all picks are done the scene goes to phase 7; otherwise a
				// sound plays and phase 8 waits before input returns in phase 5.
				if (view.hasWrongPick())
				{
					if (view.allPicksDone())
					{
						engine.clearInput();
						view.decChoices();
						scout.setFrame(1, 1, -1);
						marker.setFrame(6, 1, -1);
						phase = 7;
					}
					else
					{
						engine.clearInput();
						engine.getWorld().playSound(515);
						delay=0;
						phase = 8;
					}
				}
			}
		}
		else
		if (phase==8)
		{
			delay+=ticks;
			// At 100 ticks per update the sum reaches 600 on the sixth update, which passes 500
			// and ends the wait.
			if (delay>2*0+500)
			{
				delay=0;
				if (!alarmed)
				{
					alarmed = true;
					view.clearPending();
					view.setPosition(41, 1);
				}
				view.advanceQueue();
				phase = 5;
			}
		}
		else
		if (phase==7)
		{
			// With no choices left, position 42 is set and phase 9 follows; otherwise position 40
			// is set and phase 10 leads back to phase 5.
			if (!marker.done)
			{
				if (view.noChoicesLeft())
				{
					view.clearPending();
					view.setPosition(42, 1);
					view.advanceQueue();
					engine.clearInput();
					phase = 9;
				}
				else
				{
					view.clearPending();
					view.setPosition(40, 1);
					view.advanceQueue();
					phase = 10;
				}
			}
		}
		else
		if (phase==10)
		{
			if (view.isQueueDone())
			{
				engine.clearInput();
				// Sets the same frames as on entering phase 5 the first time, so the next round
				// looks the same.
				marker.setFrame(5, 1, -1);
				tower.setFrame(5, 1, 0);
				scout.setFrame(2, 1, -1);
				phase = 5;
			}
		}
		else
		if (phase == 9)
		{
			if (view.isQueueDone())
			{
				view.showCorrect(engine.getString(21), 
				engine.formatString(104, new int[] {69}));
			}
		}
	}
}
