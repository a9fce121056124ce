/*
 * Plays stage 2 by keys chosen from the stage's private arrays. On the key card key() presses
 * FIRE. While hitting, it presses the key of the first idle shot whose distance after this tick
 * falls inside the hit window. Both tests start from a fresh save. The score-mode test stops
 * hitting at combo 6, so its best score is 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SiegeModeTest {
   /**
    * IDLE holds each kind's idle frame and KEYS its key, matched by index.
    */
   private static final int[] IDLE = {16, 0, 4, 8, 12};
   private static final int[] KEYS = {Play.FIRE, Play.LEFT, Play.RIGHT, Play.UP, Play.DOWN};

   // FIRE on the key card; the key of an idle shot that is inside the hit window after this tick's step (when hit)
   private static int key(boolean hit) {
      Object s = Stages.step();
      int phase = Stages.num(s, "phase");
      int[] d = (int[])Stages.get(s, "distances");
      int[] kind = (int[])Stages.get(s, "kinds");
      Sprite[] shots = (Sprite[])Stages.get(s, "shots");
      // The window is never below 125 ms, one tick.
      int window = Math.max(Stages.num(s, "difficulty"), 125);
      for (int i = 0; i < 15 && hit && phase == 5; ++i) {
         // The next distance adds this tick's 125 ms and the speed offset: 3800 with offset 0
         // gives 3925, which is 75 from 4000 and inside a 125 window.
         int next = d[i] + 125 + Stages.num(s, "speedOffset");
         if (d[i] != -1 && shots[i].frame == IDLE[kind[i]] && Math.abs(4000 - next) <= window) {
            return KEYS[kind[i]];
         }
      }

      return phase == 4 ? Play.FIRE : 0;
   }

   @Test
   public void threeLevelsWonMarkTheTrophyUnlockAndStartBattleMode() throws Exception {
      Play.newSave();
      Stages.start(2, false);
      Stages.play(() -> Stages.phase() == 2, 1000, () -> key(true));
      assertEquals(2, Stages.num(Stages.step(), "level"));
      assertTrue(Stages.game.trophyUnlocked[0]);
      Stages.play(() -> Stages.step() instanceof BattleMode, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[3]);
   }

   @Test
   public void scoreModeKeepsTheBestAndTryAgainGivesFiveLivesBack() throws Exception {
      Play.newSave();
      Stages.start(2, true);
      Object s = Stages.step();
      Stages.play(() -> Stages.phase() == 2, 1000, () -> key(Stages.num(s, "combo") < 6));
      assertTrue(Stages.hud.noOptionsLeft());
      assertEquals(6, Stages.game.stageScores[2]);
      Stages.play(() -> Play.listener() instanceof StatusHud, 10, () -> 0);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      assertEquals(5, Stages.num(Stages.hud, "optionCount"));
      assertEquals(0, Stages.num(s, "combo"));
   }
}
