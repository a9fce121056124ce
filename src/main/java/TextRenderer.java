import javax.microedition.lcdui.Font;

// Measures text in the phone's own font; FontSet measures and draws it in the game's bitmap font
public class TextRenderer {
   private Font font;

   public void load() {
      this.font = Font.getDefaultFont();
   }

   public void release() {
      this.font = null;
   }

   public int stringWidth(String text) {
      return this.font.stringWidth(text);
   }
}
