import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShrimpGameSceneTest {
   private static final int[] COPY = {Play.DOWN, Play.FIRE, Play.UP};

   // Holds the key of the hand's next move (chosen when its last move is judged)
   private static int key() {
      Object s = Stages.step();
      return Stages.num(s, "phase") == 4 ? COPY[((Sprite)Stages.get(s, "hand")).data[1]] : 0;
   }

   @Test
   public void elevenCopiesInARowUnlockAndStartFishGameScene() throws Exception {
      Stages.start(6, false);
      Stages.play(() -> Stages.phase() == 2, 1000, ShrimpGameSceneTest::key);
      assertEquals(11, Stages.num(Stages.step(), "misses"));
      Stages.play(() -> Stages.step() instanceof FishGameScene, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[7]);
   }
}
