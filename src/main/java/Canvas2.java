import java.util.Stack;

import javax.microedition.lcdui.Graphics;

// The Graphics of the frame being painted, with the few calls the screens make on it
public final class Canvas2 {
   /**
    * Only the paint loop ever sets graphics and stack, so every call here needs them set before it
    * runs.
    */
   private GameCore core;
   Graphics graphics;
   Stack<Object> stack;

   public Canvas2(GameCore core) {
      this.core = core;
   }

   // Fills the whole screen with one colour
   public final void clear(int color) {
      this.graphics.setClip(0, 0, this.core.getScreenWidth(), this.core.getScreenHeight());
      this.graphics.setColor(color);
      this.graphics.fillRect(0, 0, this.core.getScreenWidth(), this.core.getScreenHeight());
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void setClip(int x, int y, int w, int h) {
      this.graphics.setClip(x, y, w, h);
   }

   public final void fillRect(int x, int y, int w, int h) {
      this.graphics.fillRect(x, y, w, h);
   }

   public final void fillArc(int x, int y, int w, int h, int start, int arc) {
      this.graphics.fillArc(x, y, w, h, start, arc);
   }

   // Dims the w x h area at the top left of the screen over what is drawn, and clips to it
   public final void dim(int w, int h) {
      this.graphics.setClip(0, 0, w, h);
      // 0x80000000 is black at alpha 0x80, so the area is darkened by half and what is under it
      // still shows.
      GameCore.fillInts(Globals.rowBuffer, 0x80000000);

      for (int y = 0; y < h; ++y) {
         // A scanlength of 0 makes every row read the same w pixels from the start of the buffer,
         // so the buffer needs only one row of them.
         this.graphics.drawRGB(Globals.rowBuffer, 0, 0, 0, y, w, 1, true);
      }
   }

   // Narrows the clip to x, y, w, h until popClip
   public final void pushClip(int x, int y, int w, int h) {
      Graphics g = this.graphics;
      // The current clip is saved so that popClip can put it back, so each push needs its pop.
      // clipRect intersects, so a nested clip never widens.
      this.stack.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.clipRect(x, y, w, h);
   }

   public final void popClip() {
      int[] clip = (int[])this.stack.pop();
      this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }
}
