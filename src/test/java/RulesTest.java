/*
 * Checks engine rules on the one GameScreen from Play.start: key masks and digit latches set by
 * canvas events, each language's string table and its formatting, word wrap in Menu and Renderer,
 * sprite animation timing and markers, and reference-counted pictures in ResourceManager. Private
 * fields are reached by reflection. Tests that switch language load set 0 again at their end, so
 * later tests read English.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules the game rests on: key masks, strings, word wrap, sprites and their markers, shared picture handles
public class RulesTest {
   // every string id the code uses
   static final String USED = "0-14 21-31 34-51 53-61 63-76 78-79 82-87 89 91 94-99 101-117 119";

   /**
    * Builds a mask from the six bits 1 to 32, one per game key; with only FIRE held it is 16.
    */
   static int mask(GameScreen game, boolean held) {
      int m = 0;
      for (int bit = 1; bit <= 32; bit <<= 1) {
         m |= (held ? game.isHeld(bit) : game.isPressed(bit)) ? bit : 0;
      }

      return m;
   }

   @Test
   public void keysSetTheirMasksHeldUntilReleasedPressedUntilCleared() throws Exception {
      GameScreen game = Play.start();
      GameCanvas canvas = (GameCanvas)Display.getDisplay(game.getMidlet()).getCurrent();
      int[] keys = {-1, -2, -3, -4, -5, -6, '2', '8', '4', '6', '5', '0', '1', '3', '7', '9'};
      // Expected masks are LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 16 and SOFT 32. Digits 2, 8, 4, 6
      // and 5 give the same bits as the arrows and FIRE, while 0, 1, 3, 7 and 9 give none.
      int[] bits = {4, 8, 1, 2, 16, 32, 4, 8, 1, 2, 16, 0, 0, 0, 0, 0};
      for (int i = 0; i < keys.length; ++i) {
         int k = keys[i];
         game.clearInput();
         canvas.keyPressed(k);
         assertEquals(bits[i], mask(game, true));
         assertEquals(bits[i], mask(game, false));
         // A digit key also marks its number tapped and latched while it is down.
         assertEquals(k >= '0', k >= '0' && game.isTapped(k - '0') && game.isLatched(k - '0'));
         canvas.keyReleased(k);
         assertEquals(0, mask(game, true));
         // After release the held mask is empty, but the pressed mask and the latch stay until
         // clearInput.
         assertEquals(bits[i], mask(game, false));
         assertEquals(k >= '0', k >= '0' && !game.isTapped(k - '0') && game.isLatched(k - '0'));
         game.clearInput();
         assertEquals(0, mask(game, false));
         assertFalse(k >= '0' && game.isLatched(k - '0'));
      }

      // Releasing UP while FIRE is still down leaves only FIRE's 16 held.
      canvas.keyPressed(-1);
      canvas.keyPressed(-5);
      canvas.keyReleased(-1);
      assertEquals(16, mask(game, true));
      game.clearInput();
      canvas.paint(Image.createImage(game.getScreenWidth(), game.getScreenHeight()).getGraphics()); // the title and soft keys
   }

   @Test
   public void everyUsedStringIsSaidInEachLanguageAndFormats() throws Exception {
      GameScreen game = Play.start();
      for (int lang = 0; lang < game.getStringCount(); ++lang) {
         game.loadStringSet(lang);
         for (String range : USED.split(" ")) {
            String[] ends = range.split("-");
            // A range without a dash has one end, so both bounds come from the same number.
            for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); ++id) {
               String at = game.getString(5000 + lang) + " " + id;
               assertFalse(at, game.getString(id).isEmpty());
               for (char c : game.getString(id).toCharArray()) {
                  // Each character must be below 256 and have a glyph, a non-negative entry at
                  // twice its code in the font's charData.
                  assertTrue(at + " has no glyph " + c, c < 256 && game.fontSet.charData[c * 2] >= 0);
               }

               // Formatting with three arguments must replace every placeholder.
               assertFalse(at, game.formatString(id, new int[]{69, 72, 73}).contains("$"));
               assertFalse(at, game.formatStringArgs(id, new String[]{"7", "8", "9"}).contains("$"));
            }
         }
      }

      game.loadStringSet(0);
      // Integer arguments are string ids whose text is put in: 72, 69 and 73 give UP, FIRE and
      // DOWN in English.
      assertEquals("UP high, FIRE middle, DOWN low.", game.formatString(57, new int[]{72, 69, 73}));
      assertEquals("Score 7. The best is 12.", game.formatStringArgs(103, new String[]{"7", "12"}));
      assertTrue(game.formatString(113, new int[]{82}).startsWith("Po has beaten"));
      assertEquals("Training", game.formatString(21, null));
      Field f = GameCore.class.getDeclaredField("stringsAlt");
      f.setAccessible(true);
      String[] strings = (String[])f.get(game);
      String kept = strings[0];
      strings[0] = "${0}${1} ${2}"; // placeholders side by side
      assertEquals("UPFIRE DOWN", game.formatString(0, new int[]{72, 69, 73}));
      assertEquals("78 9", game.formatStringArgs(0, new String[]{"7", "8", "9"}));
      strings[0] = kept;
   }

   static String[] field(Object o, String name) throws Exception {
      // getDeclaredField looks only at the object's own class, not at its superclasses.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (String[])f.get(o);
   }

   // Each line fits the width (or is one word), and the lines joined give the text back
   static void assertWrapped(GameScreen game, String text, String[] lines, int width) {
      for (String line : lines) {
         // A line over the width passes only as a single word, which cannot be broken.
         assertTrue(line, game.fontSet.stringWidth(line) <= width || line.indexOf(' ') < 0);
      }

      // Spaces are collapsed and trimmed before the comparison, so wrapping may drop spaces but
      // never words. The failure message shows the breaks as bars.
      assertEquals(String.join("|", lines), text.trim().replaceAll(" +", " "), String.join(" ", lines).trim());
   }

   @Test
   public void menuTextAndTextBoxWrapWordsWithinTheirWidth() throws Exception {
      GameScreen game = Play.start();
      Menu menu = new Menu(game);
      menu.init();
      Renderer box = new Renderer(game);
      box.setup();
      for (int lang = 0; lang < game.getStringCount(); ++lang) {
         game.loadStringSet(lang);
         for (int id = 0; id < 120; ++id) {
            // Every placeholder gets string 82, so texts with arguments are wrapped at their
            // formatted length.
            String text = game.formatString(id, new int[]{82, 82, 82});
            if (text.isEmpty()) {
               continue;
            }

            // The box wraps to 100 pixels; the menu wraps the unformatted string to the screen
            // width less 8.
            box.show(game.fonts, text, 0, 0, 100, 60);
            assertWrapped(game, text, field(box, "lines"), 100);
            menu.setText(id);
            assertWrapped(game, game.getString(id), field(menu, "wrappedLines"), game.getScreenWidth() - 8);
         }
      }

      game.loadStringSet(0);
   }

   @Test
   public void spritePlaysAOneShotThenItsFollowUpOrHoldsItsLastFrame() throws Exception {
      GameScreen game = Play.start();
      Sprite s = game.resources.createSprite(14); // the HUD: five animations
      // Animation n lasts a[2n] * a[2n+1] ms, frame count times ms per frame.
      int[] a = (int[])game.resources.definition(14).get(0); // frames and ms of each
      s.setFrame(1, 1, 0);
      // One ms short of animation 1's length it still plays; the next ms moves it to follow-up 0.
      s.update(a[2] * a[3] - 1);
      assertEquals(1, s.frame);
      s.update(1);
      assertEquals(0, s.frame); // the follow-up, for ever
      s.update(a[0] * a[1] * 5);
      assertEquals(0, s.frame);
      assertTrue(s.done);
      // A follow-up of -1 keeps animation 2 at its last frame after a full run.
      s.setFrame(2, 1, -1);
      s.update(a[4] * a[5]);
      assertEquals(2, s.frame); // held at its last frame
      assertFalse(s.done);
      // Two loops of animation 3 take 2 * a[6] * a[7] ms before follow-up 0 starts.
      s.setFrame(3, 2, 0, 1); // twice, then the follow-up once
      s.update(2 * a[6] * a[7] - 1);
      assertEquals(3, s.frame);
      s.update(1);
      assertEquals(0, s.frame);
      assertTrue(s.done);
      s.update(a[0] * a[1]);
      assertEquals(0, s.frame);
      assertFalse(s.done);
      s.release();
   }

   @Test
   public void markersAreLocalOnScreenMirroredAndMoveOverTheirAnimation() throws Exception {
      GameScreen game = Play.start();
      Sprite root = game.resources.createSprite(26); // RoundController: 5060 carries a unit away in anim 1
      root.setFrame(0, -1, -1);
      // With true, getAnchor gives the marker relative to the sprite; with false it adds posX and
      // posY.
      int[] still = root.getAnchor(5060, true);
      root.setFrame(1, 1, -1);
      int[] from = root.getAnchor(5060, true);
      root.posX = 100;
      root.posY = 200;
      assertArrayEquals(new int[]{from[0] + 100, from[1] + 200, 0, 0}, root.getAnchor(5060, false));
      root.mirrored = true;
      assertEquals(-from[0], root.getAnchor(5060, true)[0]);
      root.mirrored = false;
      Sprite unit = game.resources.createSprite(29);
      // attachTo places the unit at the root's marker in screen terms, here from plus 100 and 200.
      unit.attachTo(root, 5060);
      assertEquals(from[0] + 100, unit.posX);
      assertEquals(from[1] + 200, unit.posY);
      // 10000 ms runs past the end of animation 1, whose follow-up of -1 holds it there.
      root.update(10000);
      assertFalse(root.done);
      int[] to = root.getAnchor(5060, true);
      assertFalse(to[0] == from[0] && to[1] == from[1]); // it moved, and holds its end
      unit.attachTo(root, 5060);
      assertEquals(to[0] + 100, unit.posX);
      unit.attachTo(root, 5099); // a marker the frame has not: it stays
      assertEquals(to[0] + 100, unit.posX);
      assertFalse(root.hasFlag(5099));
      // Back on animation 0, the marker is where it started.
      root.setFrame(0, -1, -1);
      assertArrayEquals(still, root.getAnchor(5060, true));
      unit.release();
      root.release();
   }

   @Test
   public void aPictureLoadedTwiceStaysUntilItsLastUnload() throws Exception {
      ResourceManager r = Play.start().resources;
      assertNull(r.cache.get(494)); // the ending's picture: nobody holds it yet
      // Each loadSprite of 494 returns the same handle and counts one more holder. Each unload
      // drops one, and the image and the cache entry go only when the count reaches zero.
      int[] h = r.loadSprite(494);
      assertSame(h, r.loadSprite(494));
      assertNotNull(r.images[494]);
      r.unload(h, 0);
      assertNotNull(r.images[494]);
      r.unload(h, 0);
      assertNull(r.images[494]);
      assertNull(r.cache.get(494));
   }
}
