/**
 * Receives a numbered progress step and a finish notice.
 */
public interface Scene {
   void onProgress(int step);

   void onFinish();
}
