import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedLevelSceneTest {
   // The key for the obstacle coming: UP jumps a low one, DOWN (pressed on each tick) ducks a high one
   static int dodge() {
      int key = 0;
      for (Sprite lane : (Sprite[])Stages.get(Stages.step(), "lanes")) {
         // Done lanes with an even frame give the key: frames under 4 UP, others DOWN; the last
         // such lane wins.
         key = lane.done && lane.frame % 2 == 0 ? (lane.frame < 4 ? Play.UP : Play.DOWN) : key;
      }

      return key;
   }

   // Story: dodging every obstacle for 71 s fills the bar; the win marks trophy 1, and the next stage unlocks and
   // starts
   @Test
   public void dodgedForTheWholeRunWinsTrophyAndStartsShrimpGame() throws Exception {
      Stages.start(5, false);
      assertTrue(Stages.step() instanceof TimedLevelScene);
      // Reaching phase 2 within 700 ticks with the bar full means the whole run was dodged.
      Stages.play(() -> Stages.phase() == 2, 700, TimedLevelSceneTest::dodge);
      assertTrue(Stages.hud.barFull());
      Stages.play(() -> Stages.step() instanceof ShrimpGameScene, 20, () -> 0);
      assertTrue(Stages.game.trophyUnlocked[1]);
      assertTrue(Stages.game.stageCleared[6]);
   }
}
