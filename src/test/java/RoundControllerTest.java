/*
 * Plays stage 1 answering only the host's prompts until phase 2. Options must remain, then
 * SiegeMode has to follow with stage 2 cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundControllerTest {
   @Test
   public void tenAttacksBeatenUnlockAndStartSiegeMode() throws Exception {
      Stages.start(1, false);
      Stages.play(() -> Stages.phase() == 2, 1000, () -> 0);
      assertFalse(Stages.hud.noOptionsLeft());
      Stages.play(() -> Stages.step() instanceof SiegeMode, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[2]);
   }
}
