import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

// Starts the real KFP2MIDlet in MicroEmulator's headless mode, stops its loop, and drives it by keys and ticks
public final class Play {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT = -6;
   static GameScreen game;

   static GameScreen start() throws Exception {
      // One emulator runs per JVM, and later calls reuse it.
      if (game == null) {
         // The system class loader makes the test and the MIDlet share classes, so game is the
         // MIDlet's own object.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "KFP2MIDlet"});
         // This waits up to 200 x 50 ms, 10 s, for the MIDlet to appear.
         for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
            Thread.sleep(50);
         }

         game = (GameScreen)((KFP2MIDlet)MIDletBridge.getCurrentMIDlet()).createGame();
         // With the loop stopped, only tick moves the game on. The sleep gives the loop thread
         // time to stop.
         game.stopLoop();
         Thread.sleep(300);
      }

      return game;
   }

   // The screen that gets the keys and the paint
   static Screen listener() {
      return ((GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()).listener;
   }

   // One 125 ms tick, then a paint of the listener, so that a fault in drawing fails the test
   static void tick() {
      game.tick(125);
      Canvas2 canvas = game.getGraphics();
      // Each tick paints into a fresh off-screen image of the screen's size.
      canvas.graphics = Image.createImage(game.getScreenWidth(), game.getScreenHeight()).getGraphics();
      listener().draw(canvas);
   }

   static void tick(int n) {
      for (int i = 0; i < n; ++i) {
         tick();
      }
   }

   // A key held for one tick
   static void press(int key) {
      game.pressKey(key);
      tick();
      // The key is released after the tick, so it is held for exactly that one tick.
      game.releaseKey(key);
   }

   static void keys(int... keys) {
      for (int k : keys) {
         press(k);
      }
   }

   // Ticks until the condition holds, failing after n ticks
   static void until(java.util.function.BooleanSupplier condition, int n) {
      // The condition is checked up to n + 1 times. With n 0, it fails at once unless the
      // condition already holds.
      for (int i = 0; !condition.getAsBoolean(); ++i) {
         if (i == n) {
            throw new AssertionError("not reached in " + n + " ticks");
         }

         tick();
      }
   }

   // A new save: the title lists the languages again and FIRE picks the first (English), then the main list
   static GameScreen newSave() throws Exception {
      // resetSave, then showTitle, makes the title list the languages.
      start().resetSave();
      game.showTitle();
      press(FIRE);
      return game;
   }

   // Ticks through the loading box of a stage until it waits for a key, then FIRE
   static void load() {
      // currentScreen must be the MessageBox. 40 ticks are 5 s.
      until(() -> !((MessageBox)game.currentScreen).visible, 40);
      press(FIRE);
   }
}
