import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

// Plays a stage by keys from showMenu; private state is read only to choose the key
final class Stages {
   static GameScreen game;
   static MenuScreen hud;

   static void start(int stage, boolean score) throws Exception {
      game = Play.start();
      // A game without a string set asks for the language first; FIRE answers that list.
      if (game.getStringSetId() < 0) {
         Play.press(Play.FIRE);
      }

      // Seeding rng with the stage number makes each run of a stage repeat, so the tick limits
      // hold.
      Field rng = GameCore.class.getDeclaredField("rng");
      rng.setAccessible(true);
      rng.set(game, new Random(stage));
      // stage < 10 keeps stage + 1 inside the 11 entries.
      if (!score && stage < 10) {
         // a save where the next stage is still locked
         game.stageCleared[stage + 1] = false;
      }

      game.showMenu(stage, score);
      hud = (MenuScreen)get(game, "menuScreen");
   }

   static Object get(Object o, String name) {
      try {
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (Exception e) {
         // Any reflection failure fails the test instead of being skipped.
         throw new AssertionError(e);
      }
   }

   static int num(Object o, String name) {
      // Unboxes an Integer field; a field of another type throws ClassCastException.
      return (Integer)get(o, name);
   }

   static Object step() {
      return get(hud, "step");
   }

   static int phase() {
      return num(hud, "phase");
   }

   static boolean board() {
      return (Boolean)get(hud, "inputOpen");
   }

   // The key that a sprite's height on the screen tells: UP high, FIRE middle, DOWN low
   static int keyOfHeight(Sprite s) {
      int[] shift = s.getAnchor(0, true);
      // No anchor or a zero vertical shift means middle; a negative shift means high.
      return shift == null || shift[1] == 0 ? Play.FIRE : shift[1] < 0 ? Play.UP : Play.DOWN;
   }

   // The key the host waits for (FIRE for the loading box, a hint line, the popup, a dialog, a tile held 625 ms),
   // else free; none while a board runs
   static int key(IntSupplier free) {
      Object l = Play.listener();
      if (l instanceof MessageBox) {
         MessageBox box = (MessageBox)l;
         // Only a box waiting for a key and no longer visible gets FIRE; otherwise a tick.
         return box.waitForKey && !box.visible ? Play.FIRE : 0;
      }

      if (l != hud || phase() > 1 || (Boolean)get(hud, "boardActive")) {
         return Play.FIRE;
      }

      if (board()) {
         // FIRE once holdTicks is at least 500, else the hold goes on for another tick.
         return num(hud, "holdTicks") >= 500 ? Play.FIRE : 0;
      }

      return free.getAsInt();
   }

   // Ticks until the condition holds, pressing before each tick the key that key() chooses
   static void play(BooleanSupplier until, int n, IntSupplier free) {
      for (int i = 0; !until.getAsBoolean(); ++i) {
         // Fails after n steps; a press counts as a step just as a tick does.
         if (i == n) {
            throw new AssertionError("not reached in " + n + " ticks");
         }

         int k = key(free);
         // 0 means no key, so the game only advances a tick.
         if (k == 0) {
            Play.tick();
         } else {
            Play.press(k);
         }
      }
   }
}
