/*
 * Drives MenuScreen by Play's keys and ticks on the shared game. enter() opens a stage's host past
 * its loading box. Each test then walks the pause menu, the trophy notice, the ending or the hint
 * queue. Progress is forced through completeStage and markTrophy, so the @After hook writes a new
 * save after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// MenuScreen around a stage: the pause menu, the trophies and their notice, the ending, the hint queue
public class StageHostTest {
   static final int UP = Play.UP;
   static final int DOWN = Play.DOWN;
   static final int FIRE = Play.FIRE;

   @After
   public void leaveANewSave() throws Exception {
      Play.newSave();
   }

   /**
    * Shows the stage in story mode, ticks through its loading box, presses FIRE and returns the
    * host that is now current.
    */
   static MenuScreen enter(GameScreen game, int stage) {
      game.showMenu(stage, false);
      Play.load();
      return (MenuScreen)game.currentScreen;
   }

   @Test
   public void pauseMenuResumesSwitchesSoundAndQuitsAfterAYes() throws Exception {
      GameScreen game = Play.newSave();
      MenuScreen m = enter(game, 0);
      boolean on = MediaManager.isSoundOn();
      Play.keys(Play.SOFT, DOWN, FIRE); // the pause menu: resume, sound, quit
      assertEquals(!on, MediaManager.isSoundOn());
      Play.keys(UP, FIRE, DOWN, FIRE); // resumed: the keys go to the stage
      assertEquals(!on, MediaManager.isSoundOn());
      Play.keys(Play.SOFT, DOWN, DOWN, FIRE);
      // Quit opens a StatusHud dialog before leaving.
      assertTrue(Play.listener() instanceof StatusHud);
      Play.keys(FIRE); // no: the pause menu again
      assertSame(m, Play.listener());
      // UP then FIRE switches sound back, leaving it as the test found it.
      Play.keys(UP, FIRE);
      assertEquals(on, MediaManager.isSoundOn());
      Play.keys(DOWN, FIRE, UP, FIRE); // quit, yes
      Play.until(() -> game.currentScreen instanceof TitleScreen, 30);
      // The title must also take the keys, not only be current.
      assertSame(game.currentScreen, Play.listener());
   }

   @Test
   public void trophiesOpenTheLastStagesAndTheTitleTellsOnceWhatIsMissing() throws Exception {
      GameScreen game = Play.newSave();
      // Completing stages 0 to 7 must open stage 8 and leave stages 1, 2, 3 and 5 seen.
      for (int i = 0; i < 8; ++i) {
         game.completeStage(i);
      }

      assertArrayEquals(new boolean[]{false, true, true, true, false, true, false, false, false, false, false}, game.stageSeen);
      assertTrue(game.stageCleared[8]);
      // Only trophy 0 is held before SimonGame's win adds trophy 2.
      game.markTrophy(0);
      MenuScreen m = enter(game, 8);
      m.showBonus(game.getString(27), "", 2); // SimonGame's win: the third trophy, the second is missing
      assertTrue(game.trophyUnlocked[2]);
      // Presses FIRE through the win's boxes, at most 40 times, until the notice dialog takes the
      // keys.
      for (int i = 0; i < 40 && !(Play.listener() instanceof StatusHud); ++i) {
         Play.press(FIRE);
      }

      assertTrue(game.stageSeen[8]);
      assertFalse(game.stageCleared[9]);
      assertTrue(Play.listener() instanceof StatusHud); // the notice on the title, with OK
      Play.keys(FIRE);
      assertSame(game.currentScreen, Play.listener());
      assertFalse(game.canAdvance()); // told once
      // The last trophy opens stage 9 only, not stage 10.
      game.markTrophy(1);
      assertTrue(game.stageCleared[9]);
      assertFalse(game.stageCleared[10]);
   }

   @Test
   public void endingShowsItsTextThenReturnsToTheTitle() throws Exception {
      GameScreen game = Play.newSave();
      for (int i = 0; i < 10; ++i) {
         // i % 3 cycles trophies 0, 1 and 2, so all three are held and stages 0 to 9 are
         // completed.
         game.markTrophy(i % 3);
         game.completeStage(i);
      }

      MenuScreen m = enter(game, 10);
      m.showWin(game.getString(30), game.getString(30)); // ChaseStage's win
      Play.keys(FIRE, FIRE);
      Play.until(() -> game.currentScreen == m, 30); // past the unloading box: the ending
      // Ticks alone keep the ending up; only FIRE leaves it.
      Play.tick(4);
      assertSame(m, Play.listener());
      Play.keys(FIRE);
      assertTrue(game.currentScreen instanceof TitleScreen);
      assertSame(game.currentScreen, Play.listener());
      Play.tick();
      assertEquals(1, Stages.num(game.currentScreen, "list")); // the main list, until the next key
   }

   @Test
   public void hintQueueShowsItsLinesOneFireEach() throws Exception {
      GameScreen game = Play.newSave();
      MenuScreen m = enter(game, 0);
      m.clearPending();
      assertTrue(m.isQueueDone()); // an empty queue is done
      // Texts 40 and 41 are queued. advanceQueue and one tick bring 40 to the head, and each FIRE
      // then moves one on until none is left.
      m.setPosition(40, 0);
      m.setPosition(41, 1);
      assertFalse(m.isQueueDone());
      m.advanceQueue();
      Play.tick();
      assertEquals(40, m.currentQueueHead());
      Play.keys(FIRE);
      assertEquals(41, m.currentQueueHead());
      assertFalse(m.isQueueDone());
      Play.keys(FIRE);
      assertTrue(m.isQueueDone());
   }
}
