/**
 * Runnable that calls GameCore.tick about every 125 ms, passing the real elapsed milliseconds. It
 * sleeps away the rest of each interval. Only the thread currently stored in thread ticks, so a
 * replaced thread keeps looping without ticking until running is cleared.
 */
public final class GameLoop implements Runnable {
   private GameCore core;
   Thread thread;
   boolean running;

   public GameLoop(GameCore core) {
      this.core = core;
      this.thread = null;
      this.running = false;
   }

   public final void run() {
      long now = 0L;
      long lastTick = System.currentTimeMillis();

      while(this.running) {
         now = System.currentTimeMillis();
         long elapsed = now - lastTick;
         if (elapsed < 125L) {
            try {
               Thread.sleep(125L - elapsed);
               continue;
            } catch (Exception e) {
               Thread.yield();
               continue;
            }
         }

         lastTick = now;
         if (Thread.currentThread() == this.thread) {
            this.core.tick((int)elapsed);
         }

         Thread.yield();
      }

   }
}
