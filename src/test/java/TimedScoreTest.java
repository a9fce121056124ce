import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedScoreTest {
   // Score mode: no clock, five lives; the score is the obstacles dodged, the best is kept, and "try again?" no goes
   // back to the title
   @Test
   public void fiveHitsEndTheRunWithItsScore() throws Exception {
      Stages.start(5, true);
      int best = Stages.game.stageScores[5];
      Object timed = Stages.step();
      // Dodges until bonus is 3, then presses nothing so the five lives run out.
      Stages.play(() -> Stages.num(timed, "bonus") == 3, 300, TimedLevelSceneTest::dodge);
      assertEquals(5, Stages.num(Stages.hud, "optionCount"));
      Stages.play(Stages.hud::noOptionsLeft, 300, () -> 0);
      assertEquals(3, Stages.num(timed, "bonus"));
      // The best keeps the higher of the old best and 3.
      assertEquals(Math.max(best, 3), Stages.game.stageScores[5]);
      Stages.play(() -> Play.listener() instanceof StatusHud, 5, () -> 0);
      // FIRE answers no to try again, which leads back to the title.
      Play.press(Play.FIRE);
      Play.until(() -> Stages.game.currentScreen instanceof TitleScreen, 20);
   }
}
