import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FishGameSceneTest {
   private static final int[] ANSWER = {Play.DOWN, Play.FIRE, Play.UP};

   // Holds the key of the attack to answer
   private static int key() {
      Object s = Stages.step();
      return Stages.num(s, "gamePhase") == 3 ? ANSWER[Stages.num(s, "currentHotspot")] : 0;
   }

   @Test
   public void fourRoundsWonWithoutAMissUnlockAndStartSimonGame() throws Exception {
      Play.newSave();
      Stages.start(7, false);
      Stages.play(() -> Stages.phase() == 2, 2000, FishGameSceneTest::key);
      assertTrue(Stages.hud.noChoicesLeft());
      assertEquals(3, Stages.num(Stages.hud, "optionCount"));
      Stages.play(() -> Stages.step() instanceof SimonGame, 100, () -> 0);
      assertTrue(Stages.game.stageCleared[8]);
   }

   @Test
   public void threeMissesOfferTryAgainAndYesStartsARoundThatComesToAResult() throws Exception {
      Play.newSave();
      Stages.start(7, false);
      for (int i = 0; i < 4; ++i) {
         Stages.play(() -> Stages.phase() == 2, 1000, () -> 0);
         assertTrue(Stages.hud.noOptionsLeft());
         Stages.play(() -> Play.listener() instanceof StatusHud, 10, () -> 0);
         Play.press(Play.UP);
         Play.press(Play.FIRE);
         Play.tick();
         assertEquals(3, Stages.num(Stages.hud, "optionCount"));
         assertEquals(4, Stages.hud.choiceCount());
         assertEquals(3, Stages.num(Stages.step(), "gamePhase"));
      }
   }
}
