public final class MenuController implements Scene, ClickListener
{
	private GameScreen 		engine;
	private MenuScreen 		view;
	private Sprite			tower, bomber, scout, marker;
	private int				delay;
	private int				phase;
	private boolean			alarmed;

	public MenuController(GameScreen appGC, MenuScreen gameGraphics)
	{
		engine = appGC;
		view = gameGraphics;
	}
	
	public final void load()
	{
		phase = 1;
		engine.showDialogOnTop(10, 40, 21);
		engine.setCallback(this);
	}
	
	public final void unload()
	{
		phase = 2;
		engine.showDialogPlain(10);
		engine.setCallback(this);
	}

	public final void reset()
	{
	}

	public final void handleEvent(int id)
	{
		if (phase==1)
		{
			switch (id)
			{
				case 0:
				break;
				
				case 1:
				{
					marker = engine.resources.createSprite(27);
					marker.setAnimation(0, 1, -1);
					int[] p=marker.getAnchor(5019, true);
					if (p!=null)
					{
						marker.posX = engine.getRight()-p[0];
						marker.posY = engine.getHeight()-p[1];
					}
				}
				break;
				
				case 2:
				{
					bomber = engine.resources.createSprite(19);
					bomber.data = new int[1];
					bomber.data[0] = 0;
					bomber.attachTo(marker, 5009);
					bomber.setAnimation(0, -1, -1);
				}
				break;
				
				case 3:
				{
					scout = engine.resources.createSprite(10);
					scout.attachTo(marker, 5061);
					scout.setAnimation(0, 1, -1);
				}
				break;
				
				case 4:
				{
					tower = engine.resources.createSprite(34);
					tower.attachTo(marker, 5046);
					tower.setAnimation(0, -1, -1);
				}
				break;
				
				case 5:
				{
					view.prepare();
				}
				break;
				
				case 6:
				{
					view.playSound(1, 3);
				}
				break;
				
				case 7:
				break;
				
				case 8:
				{
					view.clearTutorials();
					view.addTutorial(34, 1);
					view.addTutorial(35, 1);
					view.addTutorial(36, 1);
					view.addTutorial(37, 1);
					view.addTutorial(38, 1);
					alarmed = false;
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

	public final void handleInput()
	{
		if (phase == 2)
		{
			view.flushInput();
		}
		else
		{
			view.processInput();
		}
	}

	public final void render(Canvas2 canvas)
	{
		marker.draw(canvas);
		bomber.draw(canvas);
		scout.draw(canvas);
		tower.draw(canvas);
		int[] pos=view.getBoardPos();
		view.drawBoard(canvas, pos[0], pos[1]);
		if (bomber.data[0]>=3)
		{
			pos=view.getCounterPos();
			view.drawCentered(canvas, pos[0], pos[1], bomber.data[0]);
			pos=view.getHintPos();			
			engine.fontSet.drawString(canvas, engine.getText(97), pos[0], pos[1], 20);
		}
	}

	public final void advance(int ticks)
	{
		marker.update(ticks);
		bomber.attachTo(marker, 5009);
		bomber.update(ticks);
		scout.attachTo(marker, 5061);
		scout.update(ticks);
		tower.attachTo(marker, 5046);
		tower.update(ticks);
		if (phase==0)
		{
			engine.getSound().play(503);
			marker.setAnimation(1, 1, -1);
			phase = 3;
		}
		else
		if (phase == 3)
		{
			if (!marker.moving)
			{
				view.startTutorial();
				phase = 4;
			}
		}
		else
		if (phase == 4)
		{
			if (view.isTutorialFinished() && !marker.moving)
			{
				marker.setAnimation(5, 1, -1);
				tower.setAnimation(5, 1, 0);
				scout.setAnimation(2, 1, -1);
				view.showMessage(engine.formatText(39, new int[] {69}), 491);
				phase = 5;
			}
			else
			if (view.getCurrentTutorial()==37 && marker.state!=2)
			{
				marker.setAnimation(2, 1, -1);
				scout.setAnimation(1, 1, -1);
			}
		}
		else if (phase == 5)
		{
			if (!marker.moving && engine.hasFlag(16))
			{
				engine.stopEffects();
				view.startSequence();
				bomber.setAnimation(3, 1, -1);
				phase = 6;
			}
		}
		else if (phase == 6)
		{
			if(view.isTutorialFinished())
			{
				if (bomber.hasReached(5040) && !scout.moving)
				{
					int p=view.getSelectedSide();
					int s;
					if (p==0)
					{
						s=1;
					}
					else
					{
						s=2;
					}
					scout.setAnimation(s, 1, -1);
					scout.update(ticks);
				}
				view.updateBoard(ticks);
				if (view.hasResult())
				{
					view.consumeResult();
					if (view.isSuccess())
					{
						if (view.getGrade()==1)
						{
							if (engine.random(100)<50)
							{
								bomber.setAnimation(3, 1, 0);
							}
							else
							{
								bomber.setAnimation(2, 1, 0);
							}
							engine.getSound().play(-1);
						}
						else
						if (view.getGrade()==2)
						{
							if (engine.random(100)<50)
							{
								bomber.setAnimation(1, 1, 0);
							}
							else
							{
								bomber.setAnimation(4, 1, 0);
							}
							engine.getSound().play(-1);
						}
						else
						if (view.getGrade()==3)
						{
							bomber.setAnimation(5, 1, 0);
						}
						scout.setAnimation(3, 1, -1);
						bomber.data[0]++;
					}
					else
					{
						bomber.data[0]=0;
						bomber.setAnimation(7, 1, 0);
						view.onMiss();
					}
				}
				if (view.isRoundOver())
				{
					if (view.isCleared())
					{
						engine.stopEffects();
						view.onSuccess();
						scout.setAnimation(1, 1, -1);
						marker.setAnimation(6, 1, -1);
						phase = 7;
					}
					else
					{
						engine.stopEffects();
						engine.getSound().play(515);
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
			if (delay>2*0+500)
			{
				delay=0;
				if (!alarmed)
				{
					alarmed = true;
					view.clearTutorials();
					view.addTutorial(41, 1);
				}
				view.startTutorial();
				phase = 5;
			}
		}
		else
		if (phase==7)
		{
			if (!marker.moving)
			{
				if (view.isComplete())
				{
					view.clearTutorials();
					view.addTutorial(42, 1);
					view.startTutorial();
					engine.stopEffects();
					phase = 9;
				}
				else
				{
					view.clearTutorials();
					view.addTutorial(40, 1);
					view.startTutorial();
					phase = 10;
				}
			}
		}
		else
		if (phase==10)
		{
			if (view.isTutorialFinished())
			{
				engine.stopEffects();
				marker.setAnimation(5, 1, -1);
				tower.setAnimation(5, 1, 0);
				scout.setAnimation(2, 1, -1);
				phase = 5;
			}
		}
		else
		if (phase == 9)
		{
			if (view.isTutorialFinished())
			{
				view.showResult(engine.getText(21), 
				engine.formatText(104, new int[] {69}));
			}
		}
	}
}
