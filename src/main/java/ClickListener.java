/**
 * A component that can be started, reset, drawn, updated and released.
 */
public interface ClickListener {
   void start();

   void release();

   void draw(Canvas2 canvas);

   void update(int dt);

   void reset();
}
