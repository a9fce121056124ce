import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleModeTest {
   // UP for a low minion, DOWN for a high one, on each tick that ends with it at the turret (x 41..63)
   private static int key() {
      Object b = Stages.step();
      int key = 0;
      // A later minion in range overrides an earlier one, and any upper one overrides the lower
      // ones, so at most one key goes each tick.
      for (Sprite m : (Sprite[])Stages.get(b, "lowerMinions")) {
         key = m.posX > 60 && m.posX <= 83 ? Play.UP : key;
      }

      for (Sprite m : (Sprite[])Stages.get(b, "upperMinions")) {
         key = m.posX > 60 && m.posX <= 83 ? Play.DOWN : key;
      }

      // No key is given outside state 6.
      return Stages.num(b, "state") == 6 ? key : 0;
   }

   @Test
   public void twentyDodgesUnlockAndStartBossLevelScene() throws Exception {
      Stages.start(3, false);
      Object hudPanel = Stages.game.resources.cache.get(480);
      Stages.play(() -> Stages.phase() == 2, 1000, BattleModeTest::key);
      Stages.play(() -> Stages.step() instanceof BossLevelScene, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[4]);
      assertEquals(hudPanel, Stages.game.resources.cache.get(480)); // the HUD of the stage left was let go
   }
}
