/**
 * Builds one GameScreen, initialised and showing its title, and returns that same one on each
 * start.
 */
public class KFP2MIDlet extends BaseMIDlet {
   private GameScreen screen = null;

   public final GameCore createGame() {
      if (screen == null) {
         screen = new GameScreen(this);
         screen.init();
         screen.showTitle();
      }

      return screen;
   }
}
