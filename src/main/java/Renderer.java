// The text box of GameScreen.showBanner: the text word-wrapped to the box, scrolled a line at a time when it is taller
public final class Renderer {
   private FontSet font;
   private String[] lines;
   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Index of the first wrapped line drawn at the top of the box.
    */
   private int top;
   /**
    * Milliseconds left before another scroll step is allowed; advance counts it down and a
    * successful scroll sets it back to 250.
    */
   private int repeat;
   private boolean visible;
   private boolean active;

   public Renderer(GameScreen game) {
   }

   public final void setup() {
      this.lines = new String[0];
      this.top = 0;
      this.visible = false;
      this.active = false;
   }

   public final void shutdown() {
      this.lines = null;
      this.font = null;
   }

   public final void show(FontSet[] fonts, String text, int x, int y, int w, int h) {
      this.font = fonts[0];
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      this.top = 0;
      ItemList wrapped = new ItemList();
      int start = 0;

      // each line ends at the last space that keeps it within the width
      while (start < text.length()) {
         int end = text.length();

         // When no space lies after start, end drops one character at a time, so a word wider than
         // the box is split mid-word.
         while (end > start && this.font.measureRange(text, start, end - start) > w) {
            int space = text.lastIndexOf(' ', end - 1);
            end = space > start ? space : end - 1;
         }

         // Guarantees progress: if a single character is wider than w, end would fall back to
         // start and the outer loop would never end.
         end = Math.max(end, start + 1);
         // start lands on the space the previous line broke at, so trim removes it from the front
         // of the next line.
         wrapped.add(text.substring(start, end).trim());
         start = end;
      }

      this.lines = new String[wrapped.count];

      for (int i = 0; i < this.lines.length; ++i) {
         this.lines[i] = (String)wrapped.get(i);
      }
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void render(Canvas2 canvas) {
      if (this.visible) {
         int lineH = this.font.lineHeight() + 2;
         canvas.pushClip(this.x, this.y, this.width, this.height);

         for (int i = this.top; i < this.lines.length; ++i) {
            // Anchor 17 is HCENTER | TOP, so each line is centred on the box's middle; lines past
            // the bottom are cut by the pushed clip.
            this.font.drawText(canvas, this.lines[i], this.x + (this.width >> 1), this.y + (i - this.top) * lineH, 17);
         }

         canvas.popClip();
      }
   }

   // A held arrow scrolls one line every 250 ms
   public final void advance(int dt) {
      this.repeat -= dt;
   }

   public final void scrollUp() {
      this.scroll(-1);
   }

   public final void scrollDown() {
      this.scroll(1);
   }

   private void scroll(int dir) {
      int next = this.top + dir;
      // The bound counts whole rows that fit: height 40 with line height 10 + 2 gives 3 rows, so
      // with 5 lines top stays within 0..2.
      if (this.active && this.repeat <= 0 && next >= 0 && next + this.height / (this.font.lineHeight() + 2) <= this.lines.length) {
         this.top = next;
         this.repeat = 250;
      }
   }
}
