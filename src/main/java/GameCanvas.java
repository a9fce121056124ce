/*
 * A full-screen canvas: each paint lends the platform Graphics to GameCore's Canvas2, lets the
 * current Screen draw, then the soft keys; keys go to GameCore, and paused tracks visibility.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   private GameCore core;
   Screen listener;
   boolean paused;

   public GameCanvas(GameCore core) {
      this.core = core;
      this.setFullScreenMode(true);
   }

   protected final void paint(Graphics g) {
      Canvas2 c = this.core.getGraphics();
      c.graphics = g;
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.listener != null) {
         this.listener.draw(c);
      }

      // Reset again so a clip the screen left behind never cuts off the soft keys.
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      this.core.drawSoftKeys(c);
   }

   protected final void keyPressed(int keyCode) {
      this.core.pressKey(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.core.releaseKey(keyCode);
   }

   protected final void hideNotify() {
      this.paused = true;
   }

   protected final void showNotify() {
      this.paused = false;
   }
}
