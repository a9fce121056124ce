import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimonGameTest {
   // The key of each button mask 1, 2, 4, 8
   private static final int[] KEYS = {0, Play.LEFT, Play.RIGHT, 0, Play.UP, 0, 0, 0, Play.DOWN};

   // Story: repeating each sequence shown, nine rounds, fills the bar; the win marks trophy 2, and the next stage
   // starts only when all three trophies are won (else the title comes back)
   @Test
   public void everySequenceRepeatedWinsTrophy() throws Exception {
      Stages.start(8, false);
      Object simon = Stages.step();
      assertTrue(simon instanceof SimonGame);
      // Keys only in state 6; the mask at stepIndex indexes KEYS directly.
      Stages.play(() -> Stages.phase() == 2, 900, () -> Stages.num(simon, "state") != 6 ? 0
            : KEYS[((int[])Stages.get(simon, "sequence"))[Stages.num(simon, "stepIndex")]]);
      assertTrue(Stages.hud.barFull());
      GameScreen game = Stages.game;
      assertTrue(game.trophyUnlocked[2]);
      // After the win the step empties; then either the title or the next stage comes.
      Stages.play(() -> Stages.step() == null, 20, () -> 0);
      Play.until(() -> game.currentScreen instanceof TitleScreen || Stages.step() != null, 20);
      // MatchStage follows only when trophies 0 and 1 were already won as well.
      assertEquals(game.trophyUnlocked[0] && game.trophyUnlocked[1], Stages.step() instanceof MatchStage);
   }

   // Story: a right button pressed 250 ms late fills the bar by 1500 less the wait
   @Test
   public void aLateRightPressFillsTheBarLess() throws Exception {
      Stages.start(8, false);
      Object simon = Stages.step();
      Stages.play(() -> Stages.num(simon, "state") == 6, 300, () -> 0);
      int bar = Stages.num(Stages.hud, "barValue");
      // Two ticks make the 250 ms wait: 1500 - 250 = 1250 is added.
      Play.tick(2);
      Play.press(KEYS[((int[])Stages.get(simon, "sequence"))[0]]);
      assertEquals(bar + 1250, Stages.num(Stages.hud, "barValue"));
   }
}
