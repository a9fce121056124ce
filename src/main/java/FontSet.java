import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's bitmap font: one row of glyphs in an image, and for each character its x and width in that row
public final class FontSet extends TextRenderer {
   GameScreen game;
   Image image;
   int[] charData;

   public FontSet(GameScreen game) {
      this.game = game;
   }

   // The metrics file: short n, then n x (char, short x, short width)
   public final void load(String metricsFile, Image glyphs) {
      this.image = glyphs;
      // Two ints per character code 0..255, its x in the strip and its width. -1 marks a character
      // with no glyph.
      this.charData = new int[512];
      GameCore.fillInts(this.charData, -1);
      DataReader dr = new DataReader();
      dr.attach(this.game.getMenu().open(metricsFile));

      try {
         // A later record for the same character overwrites it. If a read fails, the records not
         // yet read stay at -1 and the error is only logged.
         for (int n = dr.input.readShort(); n > 0; --n) {
            int c = dr.input.readChar();
            this.charData[c * 2] = dr.input.readShort();
            this.charData[c * 2 + 1] = dr.input.readShort();
         }
      } catch (Exception e) {
         GameCore.printError(e);
      }

      dr.closeInput();
      dr.release();
   }

   private int glyph(char c) {
      // Characters at or above 256, or with no glyph, are drawn as '?', so '?' must have an entry
      // in the metrics file.
      return c < 256 && this.charData[c * 2] >= 0 ? c * 2 : '?' * 2;
   }

   public final int lineHeight() {
      return this.image.getHeight();
   }

   public final int stringWidth(String text) {
      return this.measureRange(text, 0, text.length());
   }

   public final int measureRange(String text, int start, int length) {
      int w = 0;

      for (int i = start; i < start + length; ++i) {
         w += this.charData[this.glyph(text.charAt(i)) + 1];
      }

      return w;
   }

   // Draws text at x, y placed by a Graphics anchor
   public final void drawText(Canvas2 canvas, String text, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         // HCENTER moves x left by half the width. For example, a width of 41 moves it by 20.
         x -= this.stringWidth(text) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.stringWidth(text);
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.image.getHeight() >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.image.getHeight();
      }

      for (int i = 0; i < text.length(); ++i) {
         int g = this.glyph(text.charAt(i));
         // Each glyph is its slice of the strip at the full image height. The anchor is already
         // applied to x and y, so it is drawn from the top left.
         canvas.graphics.drawRegion(this.image, this.charData[g], 0, this.charData[g + 1], this.image.getHeight(),
               javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
         x += this.charData[g + 1];
      }
   }
}
