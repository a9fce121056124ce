/*
 * Walks the title menus by Play's keys on the shared game and checks what they leave in the game's
 * fields and in the record store. Progress is forced with completeStage, markTrophy and
 * setStageScore, and the save is read back with loadGame. The @After hook writes a new save after
 * each test, so later tests start on English.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

// The title menu: the language, sound, the story and score lists, the save and its reset
public class TitleMenuTest {
   static final int UP = Play.UP;
   static final int DOWN = Play.DOWN;
   static final int FIRE = Play.FIRE;

   @After
   public void leaveANewSave() throws Exception {
      Play.newSave();
   }

   @Test
   public void languageIsChosenFromLangDatAndKeptInTheSave() throws Exception {
      GameScreen game = Play.newSave();
      assertEquals("Sound", game.getString(11));
      // resetSave and showTitle bring back the language list, whose entries are strings 5000 plus
      // the language.
      game.resetSave();
      game.showTitle();
      assertEquals("Português", game.getString(5001));
      Play.keys(DOWN, DOWN, FIRE); // the list ends at lang.dat's second language
      assertEquals(1, game.getStringSetId());
      // savedOption keeps the chosen language index.
      assertEquals(1, game.savedOption);
      assertEquals("Som", game.getString(11));
      // The language is forgotten in memory and English is loaded, so only the save can bring
      // Portuguese back.
      game.savedOption = -1;
      game.loadStringSet(0);
      game.showTitle(); // a restart: the save brings the language back, and the main list
      assertEquals("Som", game.getString(11));
      Play.keys(DOWN, DOWN, FIRE, FIRE); // story, sound, language: English
      assertEquals("Sound", game.getString(11));
      // Choosing English writes 0 back.
      assertEquals(0, game.savedOption);
   }

   @Test
   public void soundIsSwitchedFromTheTitleAndPlaysAgain() throws Exception {
      GameScreen game = Play.newSave();
      boolean on = MediaManager.isSoundOn();
      // On a fresh save DOWN then FIRE switches sound. FIRE again, with the cursor unmoved,
      // switches it back.
      Play.keys(DOWN, FIRE);
      assertEquals(!on, MediaManager.isSoundOn());
      Play.keys(FIRE);
      assertEquals(on, MediaManager.isSoundOn());
      // Sound is forced on so that playSound makes a player; the test's setting is put back at the
      // end.
      MediaManager.setSoundOn(true);
      game.getWorld().playSound(504);
      Field f = MediaManager.class.getDeclaredField("currentPlayer");
      f.setAccessible(true);
      Object first = f.get(null);
      Assume.assumeNotNull(first); // a machine that plays sound
      game.getWorld().playSound(504); // the same sound again: the first player was closed on the way
      assertNotSame(first, f.get(null));
      MediaManager.setSoundOn(on);
   }

   @Test
   public void storyListsTheOpenStagesAndScoreModeTheSeenOnes() throws Exception {
      GameScreen game = Play.newSave();
      // Completing stage 0 opens stage 1 for the story list.
      game.completeStage(0);
      Play.keys(FIRE, DOWN, DOWN, FIRE); // story: 0, 1, back (2 is locked)
      assertSame(game.currentScreen, Play.listener());
      Play.keys(FIRE, DOWN, FIRE);
      assertEquals(22, ((MessageBox)game.currentScreen).textId); // stage 1's loading box
      Play.load();
      // Entered from the story list, the host is not in score mode.
      assertFalse(((MenuScreen)game.currentScreen).isTournament());
      game.completeStage(2); // score mode for 1 and 2
      game.showTitle();
      Play.keys(DOWN, FIRE, DOWN, FIRE); // score mode: 1, 2, back
      assertEquals(23, ((MessageBox)game.currentScreen).textId);
      Play.load();
      // Entered from the score list, isTournament holds.
      assertTrue(((MenuScreen)game.currentScreen).isTournament());
   }

   @Test
   public void progressIsSavedAndResetAfterAYes() throws Exception {
      GameScreen game = Play.newSave();
      game.completeStage(2);
      game.markTrophy(1);
      // Stage 3 open, trophy 1 and a best of 1234 on stage 1 must all show in record 1 of store
      // kfp2j2me.
      game.setStageScore(1, 1234);
      // the record: option, 3 trophies, 11 open, 11 seen, 11 best scores
      RecordStore rs = RecordStore.openRecordStore("kfp2j2me", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      StringBuilder s = new StringBuilder().append(in.readInt()).append(' ');
      for (int i = 0; i < 25; ++i) {
         s.append(in.readBoolean() ? 1 : 0);
      }

      for (int i = 0; i < 11; ++i) {
         s.append(' ').append(in.readInt());
      }

      // Read as option 0, trophies 010, open stages 0 and 3, seen stages 1 and 2, and 1234 as
      // stage 1's best.
      assertEquals("0 0101001000000001100000000 0 1234 0 0 0 0 0 0 0 0 0", s.toString());
      boolean[] trophies = game.trophyUnlocked;
      boolean[] open = game.stageCleared;
      boolean[] seen = game.stageSeen;
      int[] scores = game.stageScores;
      // Fresh arrays and a savedOption of -1 make loadGame's work visible: every value must come
      // back from the record.
      game.trophyUnlocked = new boolean[3];
      game.stageCleared = new boolean[11];
      game.stageSeen = new boolean[11];
      game.stageScores = new int[11];
      game.savedOption = -1;
      game.loadGame();
      assertEquals(0, game.savedOption);
      assertArrayEquals(trophies, game.trophyUnlocked);
      assertArrayEquals(open, game.stageCleared);
      assertArrayEquals(seen, game.stageSeen);
      assertArrayEquals(scores, game.stageScores);
      Play.keys(DOWN, DOWN, DOWN, FIRE); // story, sound, language, reset progress? no
      // Reset asks through a StatusHud dialog. FIRE on its first choice, no, keeps stage 3 open.
      assertTrue(Play.listener() instanceof StatusHud);
      Play.keys(FIRE);
      assertTrue(game.stageCleared[3]);
      Play.keys(FIRE, UP, FIRE); // yes
      // After yes only stage 0 stays open and every score is zero.
      assertArrayEquals(new boolean[]{true, false, false, false, false, false, false, false, false, false, false},
            game.stageCleared);
      assertEquals(0, game.stageScores[1]);
      // Reloading shows the reset reached the record too: no saved language, and stage 1 unseen.
      game.loadGame();
      assertEquals(-1, game.savedOption);
      assertFalse(game.stageSeen[1]);
      // The title takes the keys again.
      assertSame(game.currentScreen, Play.listener());
   }
}
