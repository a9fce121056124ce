/*
 * Central runtime that owns the canvas, graphics wrapper, key state, media, resource reader, loop
 * thread and localized string tables, and hands them to screens through getters. init builds these
 * collaborators, so it must run before startLoop, setListener or any getter that dereferences one;
 * release tears them down and nulls them, so nothing may be used afterwards. The loop thread
 * drives tick, which advances a shared ping-pong value, forwards the elapsed time to the current
 * Screen and repaints the canvas. Key events come in through pressKey and releaseKey as bit masks
 * and per-key flags that screens poll and then clear. Strings come from lang.dat plus one
 * selectable string set, addressed by a single id space split at 5000.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

public class GameCore {
   private GameCanvas canvas;
   private ImageBank imageBank;
   private ResourceReader menu;
   private GameLoop loop;
   private MediaManager data;
   private KeyState input;
   private BaseMIDlet midlet;
   private Screen screen;
   private Canvas2 graphics;
   private Random rng;
   private int leftSoftKey;
   private int rightSoftKey;
   /**
    * Frames counted by incrementFrame; tick clears it each time a full second has accumulated, so
    * it holds the frames seen in the current second.
    */
   private int tickAccum;
   /**
    * Milliseconds summed by tick since the last one-second reset; any overshoot past 1000 is
    * dropped, not carried into the next second.
    */
   private int timeAccum;
   private boolean running;
   /**
    * Static, so shared by every instance; tick moves it by deltaMs per call between 0 and 2000, in
    * the direction given by toastRising.
    */
   private static int toastAlpha = 2000;
   private static boolean toastRising = false;
   /**
    * Filled in parallel with stringsEn from lang.dat; entry i names the resource that
    * loadStringSet(i) opens.
    */
   private String[] stringKeys;
   private String[] stringsEn;
   /**
    * Strings of the chosen set, addressed by ids below 5000.
    */
   private String[] stringsAlt;
   /**
    * Index of the loaded string set, or -1 before loadStringSet and after release.
    */
   protected int localIndex;

   public GameCore(BaseMIDlet midlet) {
      this.midlet = midlet;
      this.screen = null;
      this.graphics = null;
      this.input = null;
      this.data = null;
      this.loop = null;
      this.menu = null;
      this.imageBank = null;
      this.canvas = null;
      this.rng = null;
      this.running = false;
   }

   public void init() {
      this.stringKeys = null;
      this.stringsEn = null;
      this.stringsAlt = null;
      this.localIndex = -1;
      this.input = new KeyState();
      input.held = 0;
      input.pressed = 0;
      // One flag per key index 0..9; isTapped and isLatched index these arrays directly, so key
      // indices used with them must stay below 10.
      input.tapped = new int[10];
      input.latched = new int[10];

      for(int i = 0; i < 10; ++i) {
         input.tapped[i] = 0;
         input.latched[i] = 0;
      }

      input.inputEvent = false;
      this.canvas = new GameCanvas(this);
      GameCanvas gc = this.canvas;
      gc.listener = null;
      gc.paused = false;
      this.graphics = new Canvas2(this);
      Canvas2 cg = this.graphics;
      cg.stack = new Stack<Object>();
      // One int per pixel column, so the canvas must exist before this line.
      Globals.rowBuffer = new int[this.canvas.getWidth()];
      Display.getDisplay(this.midlet).setCurrent(this.canvas);
      this.imageBank = new ImageBank();
      this.imageBank.reader = null;
      this.menu = new ResourceReader(this);
      this.menu.textRenderer = new TextRenderer();
      this.menu.textRenderer.load();
      Display.getDisplay(this.midlet);
      this.loop = new GameLoop(this);
      GameLoop gl = this.loop;
      gl.thread = null;
      gl.running = false;
      this.data = new MediaManager(this);
      this.data.initPlayers();
      // Seeded from the clock, so sequences differ between runs.
      this.rng = new Random(System.currentTimeMillis());
      this.tickAccum = 0;
      this.timeAccum = 0;
      // Gate for tick: before this point and after release, loop ticks do nothing.
      this.running = true;
   }

   /**
    * Assumes init ran and setListener installed a screen, since screen, data, loop, menu, canvas
    * and graphics are all dereferenced without null checks. The loop thread is not joined;
    * clearing its flag and reference only lets GameLoop.run leave its loop at the next check.
    */
   public void release() {
      // Cleared first so that a later tick from the loop thread skips all its work.
      this.running = false;
      this.screen.release();
      this.screen = null;
      MediaManager.stopAll();
      this.data.release();
      this.data = null;
      GameLoop gl = this.loop;
      gl.running = false;
      gl.thread = null;
      this.loop = null;
      ResourceReader dm = this.menu;
      dm.textRenderer.release();
      dm.textRenderer = null;
      this.menu = null;
      this.imageBank.reader = null;
      this.imageBank = null;
      GameCanvas x = this.canvas;
      x.paused = false;
      x.listener = null;
      this.canvas = null;
      Canvas2 cg = this.graphics;
      Globals.rowBuffer = null;
      if (cg.stack != null) {
         cg.stack.removeAllElements();
      }

      cg.stack = null;
      this.graphics = null;
      KeyState gi = this.input;
      gi.inputEvent = false;

      for(int i = 0; i < 10; ++i) {
         gi.tapped[i] = 0;
         gi.latched[i] = 0;
      }

      gi.pressed = 0;
      gi.held = 0;
      this.input = null;
      this.rng = null;
      this.localIndex = -1;
      // Entries are nulled but the array fields keep their references.
      clearArray(this.stringKeys);
      clearArray(this.stringsEn);
      clearArray(this.stringsAlt);
   }

   /**
    * Makes one object both the screen that tick updates and the canvas listener; a previous screen
    * is replaced without being released.
    */
   public final void setListener(Screen s) {
      this.screen = s;
      this.canvas.listener = this.screen;
   }

   /**
    * Each call starts a new thread. An older one still alive keeps looping on the shared running
    * flag but stops ticking, because GameLoop.run ticks only on the thread currently stored.
    */
   public final void startLoop() {
      GameLoop gl = this.loop;
      gl.running = true;
      gl.thread = new Thread(gl);
      gl.thread.start();
   }

   /**
    * The thread is not joined; it ends after its current sleep or tick.
    */
   public final void stopLoop() {
      GameLoop gl = this.loop;
      gl.running = false;
      gl.thread = null;
   }

   public final void exitApp() {
      this.midlet.quit();
   }

   public final BaseMIDlet getMidlet() {
      return this.midlet;
   }

   public final Canvas2 getGraphics() {
      return this.graphics;
   }

   public final int getScreenWidth() {
      return this.canvas.getWidth();
   }

   public final int getScreenHeight() {
      return this.canvas.getHeight();
   }

   public final int getHalfWidth() {
      return this.canvas.getWidth() >> 1;
   }

   public final int getHalfHeight() {
      return this.canvas.getHeight() >> 1;
   }

   public final MediaManager getWorld() {
      return this.data;
   }

   public final ImageBank getImageBank() {
      return this.imageBank;
   }

   public static void printError(Exception exception) {
      if (exception != null) {
         exception.printStackTrace();
      }
   }

   public final void incrementFrame() {
      ++this.tickAccum;
   }

   /**
    * Called on the loop thread with the milliseconds since the previous tick, at least 125 by
    * GameLoop's timing.
    */
   public final void tick(int deltaMs) {
      if (this.running) {
         this.timeAccum += deltaMs;
         // Example: timeAccum 950 plus deltaMs 130 gives 1080, which resets both counters to 0;
         // the 80 over is lost.
         if (this.timeAccum >= 1000) {
            this.timeAccum = 0;
            this.tickAccum = 0;
         }

         // Ping-pong between 0 and 2000
         toastAlpha += deltaMs * (toastRising ? 1 : -1);
         // Example: at 100 and falling with deltaMs 130 it reaches -30, is clamped to 0 and turns
         // to rising.
         if (toastAlpha < 0) {
            toastAlpha = 0;
            toastRising = true;
         }

         if (toastAlpha > 2000) {
            toastAlpha = 2000;
            toastRising = false;
         }

         if (this.screen != null) {
            this.screen.update(deltaMs);
         }

         if (this.canvas != null) {
            GameCanvas wv = this.canvas;
            // serviceRepaints blocks until the requested paint is done, so the frame is drawn
            // within this tick; nothing is drawn while the canvas is paused.
            if (!wv.paused) {
               wv.repaint();
               wv.serviceRepaints();
            }
         }

      }
   }

   /**
    * held tracks keys currently down. pressed only gains bits here and loses them only in
    * clearInput, so it records any press since the last clear even if the key was already
    * released.
    */
   public final void pressKey(int key) {
      int mask = KeyState.bit(key);
      this.input.held |= mask;
      this.input.pressed |= mask;
      this.input.mark(key, 1);
      this.input.inputEvent = true;
   }

   public final void releaseKey(int key) {
      int mask = KeyState.bit(key);
      this.input.held &= ~mask;
      this.input.mark(key, 0);
   }

   /**
    * Tests a raw mask against held, while pressKey converts a key through KeyState.bit; a mask
    * with several bits is true when any of them is set.
    */
   public final boolean isHeld(int key) {
      return (this.input.held & key) != 0;
   }

   public final boolean isPressed(int key) {
      return (this.input.pressed & key) != 0;
   }

   /**
    * Takes a key index that is used directly into the ten-entry array.
    */
   public final boolean isLatched(int key) {
      return this.input.latched[key] == 1;
   }

   public final boolean hasInputEvent() {
      return this.input.inputEvent;
   }

   public final void clearInputEvent() {
      this.input.inputEvent = false;
   }

   public final boolean isTapped(int key) {
      return this.input.tapped[key] == 1;
   }

   /**
    * inputEvent is left set; clearInputEvent clears it separately.
    */
   public final void clearInput() {
      KeyState gi = this.input;
      gi.held = 0;
      gi.pressed = 0;

      for(int i = 0; i < 10; ++i) {
         gi.tapped[i] = 0;
         gi.latched[i] = 0;
      }

   }

   public final ResourceReader getMenu() {
      return this.menu;
   }

   public final void setSoftKeys(int left, int right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Anchors 36 and 40 are MIDP Graphics LEFT|BOTTOM and RIGHT|BOTTOM. The left label sits at x 0
    * and the right one 5 pixels in from the right edge, both 5 pixels above the bottom.
    */
   public final void drawSoftKeys(Canvas2 g) {
      this.drawSoftKey(g, 0, this.canvas.getHeight() - 5, 36, this.leftSoftKey);
      this.drawSoftKey(g, this.canvas.getWidth() - 5, this.canvas.getHeight() - 5, 40, this.rightSoftKey);
   }

   public void drawSoftKey(Canvas2 g, int x, int y, int anchor, int label) {
   }

   /**
    * Nulls every element in place; a null array is ignored.
    */
   public static void clearArray(Object[] array) {
      if (array != null) {
         for(int i = array.length - 1; i >= 0; --i) {
            array[i] = null;
         }

      }
   }

   public static void clearInts(int[] array) {
      fillInts(array, 0);
   }

   /**
    * Writes value into every slot; a null array is ignored.
    */
   public static void fillInts(int[] array, int value) {
      if (array != null) {
         for(int i = array.length - 1; i >= 0; --i) {
            array[i] = value;
         }

      }
   }

   public final int randomUpTo(int max) {
      return this.randomRange(0, max);
   }

   /**
    * The signs of both bounds are dropped and max is exclusive; reversed bounds are swapped.
    * Example: randomRange(3, 10) gives low 3 and high 9, and returns 3 plus a value in 0..6, so 3
    * to 9; randomRange(5, 6) returns 5 directly because low equals high.
    */
   public final int randomRange(int min, int max) {
      int low = Math.abs(min);
      int high = Math.abs(max) - 1;
      if (low == high) {
         return low;
      } else {
         if (low > high) {
            int swap = high;
            high = low;
            low = swap;
         }

         return low + Math.abs(this.rng.nextInt()) % (high - low + 1);
      }
   }

   /**
    * Copies src.length elements from index 0. Any exception, such as a null array or a dst that is
    * too short, is printed and swallowed, so the caller gets no failure signal.
    */
   public static void copyInts(int[] src, int[] dst) {
      try {
         System.arraycopy(src, 0, dst, 0, src.length);
      } catch (Exception e) {
         e.getMessage();
         printError(e);
      }
   }

   public static void copyObjects(Object[] src, Object[] dst) {
      try {
         System.arraycopy(src, 0, dst, 0, src.length);
      } catch (Exception e) {
         e.getMessage();
         printError(e);
      }
   }

   /**
    * Same as copyInts but with explicit positions and length; errors are printed and swallowed as
    * well.
    */
   public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
      try {
         System.arraycopy(src, srcPos, dst, dstPos, length);
      } catch (Exception e) {
         e.getMessage();
         printError(e);
      }
   }

   // Rectangles are {x, y, width, height}
   public static boolean rectsIntersect(int[] a, int[] b) {
      // On each axis the edges of the narrower rectangle (b when a is strictly wider or taller,
      // otherwise a) are tested for lying inside the wider one's span, edges inclusive, so
      // touching counts as overlap. Example: a {0,0,10,10} and b {10,5,4,4}: b's left edge 10 is
      // in 0..10 and its top 5 is in 0..10, so the result is true.
      boolean overlapX = false;
      boolean overlapY = false;
      if (a[2] > b[2]) {
         if (b[0] >= a[0] && b[0] <= a[0] + a[2]) {
            overlapX = true;
         }

         if (b[0] + b[2] >= a[0] && b[0] + b[2] <= a[0] + a[2]) {
            overlapX = true;
         }
      } else {
         if (a[0] >= b[0] && a[0] <= b[0] + b[2]) {
            overlapX = true;
         }

         if (a[0] + a[2] >= b[0] && a[0] + a[2] <= b[0] + b[2]) {
            overlapX = true;
         }
      }

      if (a[3] > b[3]) {
         if (b[1] >= a[1] && b[1] <= a[1] + a[3]) {
            overlapY = true;
         }

         if (b[1] + b[3] >= a[1] && b[1] + b[3] <= a[1] + a[3]) {
            overlapY = true;
         }
      } else {
         if (a[1] >= b[1] && a[1] <= b[1] + b[3]) {
            overlapY = true;
         }

         if (a[1] + a[3] >= b[1] && a[1] + a[3] <= b[1] + b[3]) {
            overlapY = true;
         }
      }

      return overlapX && overlapY;
   }

   /**
    * Acts only between init and release, while data exists; the setting itself is static in
    * MediaManager.
    */
   public final void enableMusic() {
      if (this.data != null) {
         MediaManager.setSoundOn(true);
      }

   }

   public final void disableMusic() {
      if (this.data != null) {
         MediaManager.setSoundOn(false);
      }

   }

   /**
    * Switches MediaManager's vibrate setting, under the same check that data exists.
    */
   public final void enableSfx() {
      if (this.data != null) {
         MediaManager.setVibrateOn(true);
      }

   }

   public final void disableSfx() {
      if (this.data != null) {
         MediaManager.setVibrateOn(false);
      }

   }

   /**
    * platformRequest hands the URL to the device and the MIDlet then quits at once. If no handler
    * exists, the exception is printed and the app keeps running.
    */
   public final void openUrl(String url) {
      try {
         this.midlet.platformRequest(url);
         this.midlet.quit();
      } catch (ConnectionNotFoundException e) {
         (new StringBuffer()).append("ConnectionNotFoundException while trying to connect to URL=").append(url).toString();
         printError(e);
      }

   }

   /**
    * lang.dat holds a short count, then that many pairs of UTF strings: the first of each pair
    * goes to stringsEn, the second to stringKeys. An IOException is swallowed, leaving unread
    * entries null, or the arrays unset if reading the count fails. The reader is closed after
    * success and after an IOException alike.
    */
   public final void loadLanguage() {
      DataReader dr = new DataReader();
      dr.attach(this.menu.open("lang.dat"));

      try {
         int count = dr.input.readShort();
         this.stringsEn = new String[count];
         this.stringKeys = new String[count];

         for(int i = 0; i < count; ++i) {
            this.stringsEn[i] = dr.input.readUTF();
            this.stringKeys[i] = dr.input.readUTF();
         }
      } catch (IOException e) {
      }

      dr.closeInput();
      dr.release();
   }

   /**
    * Size of the lang.dat table; valid only after loadLanguage.
    */
   public final int getStringCount() {
      return this.stringsEn.length;
   }

   public final int getStringSetId() {
      return this.localIndex;
   }

   /**
    * Opens the resource named by stringKeys[index], so loadLanguage must run first. The file holds
    * an int count, then that many UTF strings. localIndex is set before reading, even if the read
    * later fails.
    */
   public final void loadStringSet(int index) {
      DataReader dr = new DataReader();
      dr.input = null;
      dr.output = null;
      this.localIndex = index;
      dr.attach(this.menu.open(this.stringKeys[index]));

      try {
         int count = dr.input.readInt();
         // The existing array is reused when its length matches; otherwise it is replaced. Any
         // exception is swallowed, leaving entries after the failure point null.
         if (this.stringsAlt != null && this.stringsAlt.length == count) {
            for(int i = 0; i < count; ++i) {
               this.stringsAlt[i] = null;
            }
         } else {
            this.stringsAlt = new String[count];
         }

         for(int i = 0; i < count; ++i) {
            this.stringsAlt[i] = dr.input.readUTF();
         }
      } catch (Exception e) {
      }

      dr.closeInput();
      dr.release();
   }

   public final String getString(int id) {
      // Ids 0..4999 index the loaded set and give "" while none is loaded; ids from 5000 index
      // lang.dat's first strings at id - 5000. Example: id 5003 returns stringsEn[3].
      return id < 5000 ? (this.stringsAlt != null ? this.stringsAlt[id] : "") : this.stringsEn[id - 5000];
   }

   // Replaces each ${n} with the string whose id is params[n]
   public final String formatString(int id, int[] params) {
      // Only set strings are formatted; ids from 5000, or a null params, return the raw string.
      if (id < 5000) {
         if (params != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(this.stringsAlt[id]);
            StringBuffer expr = new StringBuffer();

            // Each ${n} spans n's digit count plus 3 characters. Those characters are deleted and
            // replaced by getString(params[n]), then i jumps to the last inserted character so
            // replacement text is not rescanned. Example: "Hi ${1}!" with params {7, 9} deletes
            // the 4 characters at 3..6 and inserts getString(9).
            for(int i = 0; i < buf.length(); ++i) {
               if (buf.charAt(i) == '$') {
                  int start = i;
                  int depth = 0;
                  ++i;
                  if (buf.charAt(i) == '{') {
                     ++i;

                     while(buf.charAt(i) != '}') {
                        expr.append(buf.charAt(i));
                        ++i;
                        ++depth;
                     }

                     // Empty braces "${}" are left in the text unchanged.
                     if (depth > 0) {
                        int total = depth + 3;
                        buf.delete(start, start + total);
                        int pos = Integer.parseInt(expr.toString());
                        // params holds string ids, so a parameter may come from either table.
                        String value = this.getString(params[pos]);
                        buf.insert(start, value);
                        i = start + value.length() - 1;
                     }

                     expr.delete(0, expr.length());
                  }
               }
            }

            return buf.toString();
         } else {
            return this.stringsAlt[id];
         }
      } else {
         return this.stringsEn[id - 5000];
      }
   }

   // Replaces each ${n} with options[n]
   public final String formatStringArgs(int id, String[] options) {
      // Same scan and placeholder length rule as formatString, but the n-th placeholder takes
      // options[n] directly instead of looking up a string id.
      if (id < 5000) {
         if (options != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(this.stringsAlt[id]);
            StringBuffer expr = new StringBuffer();

            for(int i = 0; i < buf.length(); ++i) {
               if (buf.charAt(i) == '$') {
                  int start = i;
                  int depth = 0;
                  ++i;
                  if (buf.charAt(i) == '{') {
                     ++i;

                     while(buf.charAt(i) != '}') {
                        expr.append(buf.charAt(i));
                        ++i;
                        ++depth;
                     }

                     if (depth > 0) {
                        int total = depth + 3;
                        buf.delete(start, start + total);
                        int pos = Integer.parseInt(expr.toString());
                        buf.insert(start, options[pos]);
                        i = start + options[pos].length() - 1;
                     }

                     expr.delete(0, expr.length());
                  }
               }
            }

            return buf.toString();
         } else {
            return this.stringsAlt[id];
         }
      } else {
         return this.stringsEn[id - 5000];
      }
   }
}
