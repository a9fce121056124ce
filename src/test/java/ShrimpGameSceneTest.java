import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShrimpGameSceneTest {
   // Holds the key that the height of the hand's move on the screen tells, while the move shows
   private static int key() {
      Object s = Stages.step();
      Sprite hand = (Sprite)Stages.get(s, "hand");
      // Outside phase 4 or while hand.data[0] is not 1 this gives 0, so the tick just runs.
      return Stages.num(s, "phase") == 4 && hand.data[0] == 1 ? Stages.keyOfHeight(hand) : 0;
   }

   @Test
   public void elevenCopiesInARowUnlockAndStartFishGameScene() throws Exception {
      Stages.start(6, false);
      // The run must reach phase 2 within 1000 ticks, and misses must read 11 by then.
      Stages.play(() -> Stages.phase() == 2, 1000, ShrimpGameSceneTest::key);
      assertEquals(11, Stages.num(Stages.step(), "misses"));
      // No free keys now, so only the host's waits are answered until FishGameScene is the step.
      Stages.play(() -> Stages.step() instanceof FishGameScene, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[7]);
   }
}
