/**
 * Plays a round in which five unit sprites walk in from either side of a marker sprite while a
 * player sprite reacts to picks taken from the view. Loading, in phase 1, creates the marker, the
 * player and the units through onProgress, and its last step sets phase 0. Each update first runs
 * every unit's own state machine, kept in data[0], and then the round's phase: 0 sets up, 3 waits
 * for the queue, 4 sends units and checks for the end, 5 resolves picks, and 6 and 7 are end
 * states. setUnitState applies each new unit state's side effects, which can send in a further
 * unit or switch the round to phase 5. Unloading, in phase 2, frees the units, the player and the
 * marker in that order.
 */
public final class RoundController implements Scene, ClickListener
{
	/**
	 * The three frame tables are indexed by a unit's variant in data[1]; for example variant 2
	 * uses idle frame 3, busy frame 4 and done frame 5.
	 */
	private static final int[]	 frameIdle	= new int[]	 {
	6,		0,		3
	};
	private static final int[]	 frameBusy	=	new int[]	 {
	7,		1,		4
	};
	private static final int[]	 frameDone	=	new int[]	 {
	8,		2,		5
	};
	private GameScreen 		engine;
	private MenuScreen 		view;
	private Sprite			marker, player, units[];
	/**
	 * Ticks left until phase 4 sends the next unit; it is 3000 at setup and is reset from
	 * randomRange(500, 1500) by unit states 5 and 8.
	 */
	private int				timer;
	private int				phase;
	/**
	 * Highest streak reached this round; it is what a tournament reports as the score.
	 */
	private int				peakRound;
	/**
	 * Pick sequences completed in full; outside a tournament, 10 of them win the round.
	 */
	private int				hits;
		
	public RoundController(GameScreen appGC, MenuScreen gameGraphics)
	{
		engine = appGC;
		view = gameGraphics;
	}
	
	public final void start()
	{
		phase = 1;
		engine.showDialogOnTop(10, 39, 22);
		engine.setCallback(this);
	}
	
	public final void release()
	{
		phase = 2;
		engine.showDialogPlain(10);
		engine.setCallback(this);
	}
	
	public final void draw(Canvas2 canvas)
	{
		marker.draw(canvas);
		for (int i=0; i<5; i++)
		{
			// Skips idle units, state 6, and any unit whose anchor 6002 rectangle does not meet
			// the screen rectangle.
			if (units[i].data[0]!=6 && GameCore.rectsIntersect(units[i].getAnchor(6002, false), new int[] {0, 0, engine.getScreenWidth(), engine.getScreenHeight()}))
			units[i].draw(canvas);
		}
		player.draw(canvas);
		if (phase==5)
		{
			int[] pos=view.fourthMarker();
			view.drawBoard(canvas, pos[0], pos[1]);
		}
		if (player.data[0]>=3)
		{
			int pos[]=view.firstMarker();
			view.drawCentered(canvas, pos[0], pos[1], player.data[0]);
			pos=view.secondMarker();			
			engine.fontSet.drawText(canvas, engine.getString(97), pos[0], pos[1], 20);
			if(view.isTournament())
			{
				// In a tournament, an extra line is drawn below the streak while the peak beats
				// the score the view holds.
				if (view.isBetterScore(Math.max(peakRound, 0)))
				{
					engine.fontSet.drawText(canvas, engine.getString(114), pos[0], pos[1]+engine.fontSet.lineHeight()+2, 20);
				}
			}
		}
	}
	
	public final void update(int ticks)
	{
		marker.update(ticks);
		player.attachTo(marker, 5009);
		player.update(ticks);
		for (int i=0; i<5; i++)
		{
			// the state is taken before the unit is updated
			int state=units[i].data[0];
			units[i].update(ticks);
			// An idle unit still gets its sprite update but runs no state logic.
			if (state == 6)
			{
				continue;
			}
			switch (state)
			{
				// The walk-in moves the unit by speed data[3] toward anchor 5055 for side 1 or
				// 5054 for side 0, then clamps it and makes it idle; for example x 100 at speed 3
				// with the limit at 110 goes 103, 106, 109, then 112, which is clamped to 110.
				case 1:
				{
					int d=units[i].data[2]==1?1:-1;
					int max=marker.getAnchor(5055, false)[0];
					int min=marker.getAnchor(5054, false)[0];
					units[i].posX+=units[i].data[3]*d;
					if (units[i].data[2]==1)
					{
						if (units[i].posX>=max)
						{
							units[i].posX = max;
							setUnitState(i, 0);
						}
					}
					else
					{
						if (units[i].data[2]==0)
						{
							if (units[i].posX<=min)
							{
								units[i].posX = min;
								setUnitState(i, 0);
							}
						}
					}
				}
				break;
				
				case 0:
				break;
				
				// The same walk toward anchors 5057 and 5056; arriving sets state 3, which starts
				// pick resolution.
				case 2:
				{
					int d=units[i].data[2]==1?1:-1;
					int max=marker.getAnchor(5057, false)[0];
					int min=marker.getAnchor(5056, false)[0];
					units[i].posX+=units[i].data[3]*d;
					if (units[i].data[2]==1)
					{
						if (units[i].posX>=max)
						{
							units[i].posX = max;
							setUnitState(i, 3);
						}
					}
					else
					{
						if (units[i].data[2]==0)
						{
							if (units[i].posX<=min)
							{
								units[i].posX = min;
								setUnitState(i, 3);
							}
						}
					}
				}
				break;
				
				case 3:
				break;
				
				case 7:
				break;
				
				case 4:
				{
					// Once the unit's done flag is false, the streak resets, an option is removed
					// and the unit walks out.
					if (!units[i].done)
					{
						player.data[0]=0;
						player.setFrame(7, 1, 0);
						view.decOptions();
						setUnitState(i, 5);
					}
				}
				break;
				
				// Walks out at the speed of 10 set on entering state 5, to anchor 5059 or 5058,
				// then goes idle.
				case 5:
				{
					int d=units[i].data[2]==1?1:-1;
					int max=marker.getAnchor(5059, false)[0];
					int min=marker.getAnchor(5058, false)[0];
					units[i].posX+=units[i].data[3]*d;
					
					if (units[i].data[2]==1)
					{
						if (units[i].posX>=max)
						{
							units[i].posX = max;
							setUnitState(i, 6);
						}
					}
					else
					{
						if (units[i].data[2]==0)
						{
							if (units[i].posX<=min)
							{
								units[i].posX = min;
								setUnitState(i, 6);
							}
						}
					}
				}
				break;
				
				case 8:
				{
					// Rides on marker anchor 5060 until marker.done is false, then resets the
					// marker frame and goes idle.
					units[i].attachTo(marker, 5060);
					if (!marker.done)
					{
						marker.setFrame(0,-1,-1);
						setUnitState(i, 6);
					}
				}
				break;
			}
		}
		
		switch (phase)
		{
			case 0:
			{
				marker.setFrame(0,1,-1);
				int[] p;
				// If the anchor is null, the marker keeps its position.
				if ((p=marker.getAnchor(5019, true))!=null)
				{
					marker.posX = engine.getHalfWidth()-p[0];
					marker.posY = engine.getScreenHeight()-p[1];
				}
				player.data[0]=0;
				peakRound=0;
				player.setFrame(0,-1,-1);
				view.recountOptions();
				hits=0;
				for (int i=0; i<5; i++)
				{
					// Every unit starts idle, so findIdleUnit can hand them out in phase 3.
					setUnitState(i, 6);
				}
				view.setSelection(3, 1);
				engine.getWorld().playSound(508);
				timer=3000;
				view.loadSprites();
				view.clearPending();
				// Outside a tournament, the positions 43 and 44 are set before the queue advances.
				if (!view.isTournament())
				{
					view.setPosition(43, 0);
					view.setPosition(44, 1);
				}
				view.advanceQueue();
				phase=0;
				phase=1+2;
			}
			break;
			
			case 1+2:
			{
				if (view.isQueueDone())
				{
					view.showMessage(engine.formatString(39, new int[] {69}), 491);
					// Sends one unit from side 1 and one from side 0, each only if an idle unit is
					// left.
					int i=findIdleUnit();
					if (i!=-1)
					{
						units[i].data[2] = 1;
						setUnitState(i, 1);
					}
					i=findIdleUnit();
					if (i!=-1)
					{
						units[i].data[2] = 0;
						setUnitState(i, 1);
					}
					phase = 4;
				}
			}
			break;
			
			case 4:
			{
				// A tournament ends only when no options are left, showing max(peakRound, 0);
				// otherwise running out of options loses and 10 hits win.
				if (view.isTournament())
				{
					if (view.noOptionsLeft())
					{
						engine.clearInput();
						phase=7;
						view.showScore(
						engine.getString(22), 
						Math.max(peakRound, 0));
					}
				}
				else if (view.noOptionsLeft())
				{
					endRound(false);
				}
				else if (hits>=10)
				{
					endRound(true);
				}
				// The countdown only runs while positive, so if no unit on the chosen side is in
				// state 0 or 1 nothing is sent, and no unit is sent until state 5 or 8 sets the
				// timer again.
				if (timer>0)
				{
					timer-=ticks;
					if (timer<=0)
					{
						int s=0;
						int p=engine.randomUpTo(100);
						if (p<50)
						{
							s=0;
						}
						else
						{
							s=1;
						}
						for (int i=0; i<5; i++)
						{
							if (units[i].data[0]==0 || units[i].data[0]==1)
							{
								if (units[i].data[2]==s)
								{
									view.setSelection(3, 1);
									setUnitState(i, 2);
									break;
								}
							}
						}
					}
				}
			}
			break;
			
			case 5:
			{
				view.tickTimer(ticks);
				if (view.hasWrongPick())
				{
					// A wrong pick with all picks done counts as a hit; units in state 3 or 7 ride
					// the marker away, with the marker frame set by their side. Otherwise the
					// units retreat.
					if (view.allPicksDone())
					{
						player.setFrame(5, 1, 0);
						view.decChoices();
						hits++;
						player.data[0]+=1;
						peakRound=Math.max(peakRound, player.data[0]);
						for (int i=0; i<5; i++)
						{
							if (units[i].data[0]==3 || units[i].data[0]==7)
							{
								if (units[i].data[2]==1)
								{
									marker.setFrame(1, 1, -1);
								}
								else
								{
									marker.setFrame(2, 1, -1);							
								}
								setUnitState(i, 8);
							}
						}
						phase = 4;
					}
					else
					{
						retreatUnits();
						phase = 4;
					}
					// Leaves phase 5 at once, so the result is not also read on this tick.
					break;
				}
				if (view.isShowingResult())
				{
					view.clearResult();
					if (view.lastPickCorrect())
					{
						int c = view.currentStepValue();
						if (c==1)
						{
							player.setFrame(3, 1, 0);
						}
						else
						{
							if (c==2)
							{
								player.setFrame(1, 1, 0);
							}
							else
							{
								if (c==3)
								{
									player.setFrame(5, 1, 0);
								}
							}
						}
						player.data[0]++;
						peakRound=Math.max(peakRound, player.data[0]);
						for (int i=0; i<5; i++)
						{
							// On a correct pick, units waiting in state 3 move to state 7.
							if (units[i].data[0]==3)
							{
								setUnitState(i, 7);
							}
						}
					}
					else
					{
						retreatUnits();
						phase=4;
					}
				}
			}
			break;
		}
	}

	public final void reset()
	{
		// Phase 0 makes the next update run the full round setup again.
		phase = 0;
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
					// The marker comes first because the player and the units attach to its
					// anchors.
					marker = engine.resources.createSprite(26);
					marker.setFrame(0, -1, -1);
				}
				break;
				
				case 2:
				{
					player = engine.resources.createSprite(19);
					player.data = new int[1];
					player.attachTo(marker, 5009);
				}
				break;
				
				case 3:
				{
					units = new Sprite[5];
					for (int i=0; i<5; i++)
					{
						units[i] = engine.resources.createSprite(37);
						// The four slots hold state, variant, side (1 walks right, 0 left) and
						// speed.
						units[i].data = new int[4];
					}
				}
				break;
				
				case 4:
				{
					// Loading is complete, so the next update runs setup.
					phase=0;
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
				{
					view.freeSprites();
				}
				break;
				
				case 2:
				break;
				
				case 3:
				break;
				
				case 4:
				break;
				
				case 5:
				{
					for (int i=0; i<5; i++)
					{
						units[i].release();
					}
					units = null;
				}
				break;
				
				case 6:
				{
					player.release();
					player = null;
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
	private final void endRound(boolean win)
	{
		engine.clearInput();
		// No case in update handles phase 6, so the phase logic stops while the units keep
		// updating.
		phase=6;
		if (win)
		{
			view.showCorrect(engine.getString(22), 
			engine.formatString(105, new int[] {69}));
		}
		else
		{
			// A lost round shows the fail message; a won one shows the correct message.
			view.showFail(engine.getString(22), engine.formatString(117, new int[] {69}));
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
	
	private final void retreatUnits()
	{
		// Units in state 3 or 7 move to state 4.
		for(int i=0; i<5; i++)
		{
			if (units[i].data[0]==3 || units[i].data[0]==7)
			{
				setUnitState(i, 4);
			}
		}
	}
	private final void setUnitState(int index, int newState)
	{
		// The new state is stored before its entry effects run.
		units[index].data[0]=newState;
		switch (newState)
		{
			case 1:
			{
				// Side 0 starts at anchor 5010 unmirrored and side 1 at 5011 mirrored. A roll
				// below 30 gives variant 2, 30 to 69 gives 1, and 70 or more gives 0; for example
				// a roll of 45 gives variant 1 and busy frame 1.
				boolean movingLeft=units[index].data[2]==0;
				int anchor;
				if (movingLeft)
				{
					anchor=5010;
				}
				else
				{
					anchor=5011;
				}
				units[index].attachTo(marker, anchor);
				units[index].mirrored=!movingLeft;
				int p=engine.randomUpTo(100);
				if (p<30)
				{
					units[index].data[1]=2;
				}
				else
				if (p<70)
				{
					units[index].data[1]=1;
				}
				else
				{
					units[index].data[1]=0;
				}
				units[index].setFrame(frameBusy[units[index].data[1]], -1, -1);
			}
			break;
			
			case 0:
			{
				units[index].setFrame(frameIdle[units[index].data[1]], -1, -1);
			}
			break;
			
			case 2:
			{
				// The player is mirrored when the unit comes from side 1.
				int d=units[index].data[2];
				if (d==1)
				{
					player.mirrored = true;
				}
				else
				{
					player.mirrored=false;
				}
				units[index].setFrame(frameBusy[units[index].data[1]], -1, -1);
				// an idle unit is sent in from the same side
				int i=findIdleUnit();
				// With no idle unit, only the chosen unit changes.
				if (i==-1)
				{
					break;
				}
				else
				{
					units[i].data[2] = d;
					index=i;
					newState=1;
					// Repeats the state 1 entry steps for the extra unit, which takes the same
					// side; the first unit stays in state 2.
					units[index].data[0]=1;
					boolean movingLeft=units[index].data[2]==0;
					int anchor;
					if (movingLeft)
					{
						anchor=5010;
					}
					else
					{
						anchor=5011;
					}
					units[index].attachTo(marker, anchor);
					units[index].mirrored=!movingLeft;
					int p=engine.randomUpTo(100);
					if (p<30)
					{
						units[index].data[1]=2;
					}
					else
					if (p<70)
					{
						units[index].data[1]=1;
					}
					else
					{
						units[index].data[1]=0;
					}
					units[index].setFrame(frameBusy[units[index].data[1]], -1, -1);
					break;
				}
			}
			case 3:
			{
				view.resetRound();
				phase = 5;
			}
			break;
			
			case 4:
			{
				units[index].setFrame(frameDone[units[index].data[1]], 1, -1);
			}
			break;
			
			case 5:
			{
				// Sets the walk-out speed and resets the countdown to the next unit.
				units[index].data[3]=10;
				units[index].setFrame(frameBusy[units[index].data[1]], -1, -1);
				timer = engine.randomRange(500, 1500);
			}
			break;
			
			case 6:
			{
				// An idle unit gets the defaults used by the next walk-in: side 0, speed 3,
				// variant 1.
				units[index].data[0]=6;
				units[index].data[2]=0;
				units[index].data[3]=3;
				units[index].data[1]=1;
			}
			break;
			
			case 7:
			{
				units[index].setFrame(17, 1, frameIdle[units[index].data[1]]);
			}
			break;
			
			case 8:
			{
				units[index].setFrame(frameBusy[units[index].data[1]], 1, -1);
				timer = engine.randomRange(500, 1500);
			}
			break;
		}
	}
	private final int findIdleUnit()
	{
		// Returns the lowest index in state 6, or -1 when none is idle.
		for (int i=0; i<5; i++)
		{
			if (units[i].data[0]==6)
			{
				return i;
			}
		}
		return -1;
	}
}
