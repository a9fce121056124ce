import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchScoreTest {
   // A score-mode run of MatchStage, left to be hit five times: its score is the number of items that passed
   private static int run(int best) {
      // The best is set before the run, so the run is compared with it.
      Stages.game.stageScores[9] = best;
      Stages.play(() -> Stages.phase() == 2, 600, () -> 0);
      assertTrue(Stages.hud.noOptionsLeft());
      return Stages.num(Stages.step(), "missed");
   }

   @Test
   public void scoreModeKeepsTheBestOnlyWhenBeaten() throws Exception {
      Stages.start(9, true);
      int score = run(1000);
      assertTrue(score > 0 && score < 1000);
      // 1000 is not beaten, so it stays.
      assertEquals(1000, Stages.game.stageScores[9]);
      Stages.play(() -> Play.listener() instanceof StatusHud, 10, () -> 0);
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      // With a best of 0, any positive score replaces it.
      score = run(0);
      assertTrue(score > 0);
      assertEquals(score, Stages.game.stageScores[9]);
   }
}
