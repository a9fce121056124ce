/*
 * Plays stage 10 with a scripted player that blocks each attack and opens each duel with FIRE
 * until phase 2, waits for phase 6, then checks that FIRE goes back to the title screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaseStageTest {
   /**
    * Indexed by the opponent's attack frame; only frames 2 to 4 are looked up.
    */
   private static final int[] BLOCK = {0, 0, Play.DOWN, Play.FIRE, Play.UP};

   // Blocks each attack with the key of its lane, and opens each duel with FIRE
   private static int key() {
      Object s = Stages.step();
      int phase = Stages.num(s, "phase");
      int attack = ((Sprite)Stages.get(s, "opponent")).frame;
      int lane = Stages.num(s, "lastChoice");
      // A block key is sent only in phase 11 and only while the player's lane differs from
      // lastChoice.
      if (phase == 11 && attack >= 2 && attack <= 4 && Stages.num(s, "lane") != lane) {
         return BLOCK[attack];
      }

      return phase == 16 ? Play.FIRE : 0;
   }

   @Test
   public void fourDuelsWonShowTheEndingAndFireReturnsToTheTitle() throws Exception {
      Stages.start(10, false);
      Stages.play(() -> Stages.phase() == 2, 3000, ChaseStageTest::key);
      Stages.play(() -> Stages.phase() == 6, 100, () -> 0);
      Play.press(Play.FIRE);
      assertTrue(Stages.game.currentScreen instanceof TitleScreen);
   }
}
