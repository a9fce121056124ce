/*
 * Plays stage 7 through Stages. key() holds the key that the cue's height tells during gamePhase 3
 * and nothing otherwise, while Stages.play answers the host's own prompts. Both tests start from a
 * fresh save made by Play.newSave. The first plays to phase 2 and then expects SimonGame to follow
 * with stage 8 cleared. The second presses nothing, loses four rounds in turn and takes the
 * try-again dialog after each loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FishGameSceneTest {
   // Holds the key that the height of the cue on the screen tells: the striking fish, else the tip
   private static int key() {
      Object s = Stages.step();
      // Outside gamePhase 3 there is no cue to read, so 0 lets the tick pass without a key.
      if (Stages.num(s, "gamePhase") != 3) {
         return 0;
      }

      for (Sprite fish : (Sprite[])Stages.get(s, "fishes")) {
         if (fish.data[0] == 3 || fish.data[0] == 4) {
            return Stages.keyOfHeight(fish);
         }
      }

      return Stages.keyOfHeight((Sprite)Stages.get(s, "tinkTip"));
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
