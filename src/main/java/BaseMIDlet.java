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
   }

   public final void quit() {
      this.core.release();
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
