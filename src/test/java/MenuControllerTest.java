/*
 * Holds FIRE on every tick through tutorial stage 0 until its phase is 2, then until
 * RoundController follows, which must leave stage 1 cleared.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuControllerTest {
   @Test
   public void tutorialWonByKeysUnlocksAndStartsRoundController() throws Exception {
      Stages.start(0, false);
      Stages.play(() -> Stages.phase() == 2, 2000, () -> Play.FIRE);
      Stages.play(() -> Stages.step() instanceof RoundController, 100, () -> Play.FIRE);
      assertTrue(Stages.game.stageCleared[1]);
   }
}
