import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchStageTest {
   private int busy;

   // An item of lane l is inside the pointer's hit box (x 18..36) k updates from now
   private boolean danger(int l, int k) {
      for (Sprite s : (Sprite[])Stages.get(Stages.step(), "slots")) {
         // Items move 15 px left each update, so x is where this item will be k updates on.
         int x = s.posX - 15 * k;
         // Items at -20 or further left have passed and are skipped.
         if (s.posX > -20 && s.data[0] == l && x > 18 && x < 36) {
            return true;
         }
      }

      return false;
   }

   // Lane l, checked k updates from now, can be held clear of the known items (a move costs 5 updates)
   private boolean safe(int l, int k) {
      // Lanes outside 0..2 are never safe. Past 16 updates ahead, a clear lane counts as safe,
      // which bounds the recursion.
      return l >= 0 && l <= 2 && !danger(l, k) && (k > 16 || safe(l, k + 1) || safe(l - 1, k + 5) || safe(l + 1, k + 5));
   }

   private int dodge() {
      int lane = Stages.num(Stages.step(), "lane");
      if (busy > 0) {
         --busy;
      } else if (!safe(lane, 2)) {
         // A move costs 5 updates: this tick and the next 4, during which no new move is chosen.
         busy = 4;
         // The check is one update past the 5 a move costs. If the lane above will not be clear
         // then, DOWN is taken.
         return safe(lane - 1, 6) ? Play.UP : Play.DOWN;
      }

      return 0;
   }

   @Test
   public void lostTriedAgainThenSurvivedUnlocksAndStartsChaseStage() throws Exception {
      Stages.start(9, false);
      Stages.play(() -> Stages.phase() == 2, 400, () -> 0);
      assertTrue(Stages.hud.noOptionsLeft());
      Stages.play(() -> Play.listener() instanceof StatusHud, 10, () -> 0);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.tick();
      assertFalse(Stages.hud.noOptionsLeft());
      Stages.play(() -> Stages.phase() == 2, 1000, this::dodge);
      assertFalse(Stages.hud.noOptionsLeft());
      Stages.play(() -> Stages.step() instanceof ChaseStage, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[10]);
   }
}
