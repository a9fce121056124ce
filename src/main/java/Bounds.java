// A rectangle {x, y, width, height}
public final class Bounds {
   int x;
   int y;
   int width;
   int height;

   /**
    * Reads rect[0..3] as x, y, width and height; an array shorter than four throws.
    */
   public Bounds(int[] rect) {
      this(rect[0], rect[1], rect[2], rect[3]);
   }

   public Bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
