/**
 * What GameCanvas paints; it also updates, takes result ids, releases.
 */
public interface Screen {
   void draw(Canvas2 canvas);

   void update(int dt);

   void onResult(int id);

   void release();
}
