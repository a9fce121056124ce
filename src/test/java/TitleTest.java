/*
 * Tests that Play.start leaves a TitleScreen as both the current screen and listener.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
   @Test
   public void startShowsTheTitleScreen() throws Exception {
      GameScreen game = Play.start();
      assertTrue(game.currentScreen instanceof TitleScreen);
      // assertSame requires the identical object, not just an equal one.
      assertSame(game.currentScreen, Play.listener());
      Play.tick(2);
   }
}
