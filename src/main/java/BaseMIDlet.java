/*
 * Ties the MIDlet lifecycle to a game core. startApp builds the core through the subclass factory
 * and starts its loop, pauseApp stops the loop, and destroyApp releases the core and drops it.
 */
import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet {
   private GameCore core = null;

   protected abstract GameCore createGame();

   public void startApp() {
      this.core = this.createGame();
      this.core.startLoop();
   }

   public void pauseApp() {
      if (this.core != null) {
         this.core.stopLoop();
      }
   }

   public void destroyApp(boolean unconditional) {
      if (this.core != null) {
         this.core.release();
         this.core = null;
      }
   }

   public final void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
