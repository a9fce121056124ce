/*
 * Runs the game's top-level screens and keeps saved progress. init loads the small font, sets
 * progress to defaults, builds the resource manager and renderer, and loads three soft-key
 * sprites; release takes these down again. The show methods set screenState (0 title, 1 menu, 2
 * message box) and pass input to the chosen screen through setListener. openMessageBox stores the
 * earlier state so that resumeScreen can go back to it. markTrophy, completeStage and
 * setStageScore change the trophy, stage and score arrays and then call saveGame, which writes
 * record 1 of the "kfp2j2me" store; loadGame reads it back in the same byte order.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCore {
   private TitleScreen               titleScreen;
   private MenuScreen                menuScreen;
   private MessageBox                messageBox;
   private StatusHud                 statusHud;
   Screen                            currentScreen;
   ResourceManager                   resources;
   private int                       screenState;
   int                               previousState;
   public FontSet                    fontSet;
   public FontSet[]                  fonts;
   private Renderer                  renderer;
   private int[]                     imageSetA;
   private int[]                     imageSetB;
   private int[]                     imageSetC;
   boolean[]                         trophyUnlocked;
   boolean[]                         stageCleared;
   boolean[]                         stageSeen;
   int[]                             stageScores;
   int                               bonusState;
   int                               savedOption;
   FontSet[]                         choiceData;

   public GameScreen(KFP2MIDlet midlet) {
      super(midlet);
   }

   public final void init() {
      super.init();
      this.fontSet = new FontSet(this);
      String fileName = "font2.png";
      System.out.println("filename: " + fileName);
      // The font image is decoded from raw bytes read through the menu helper and paired with the
      // separate character-data file.
      byte[] fontBytes = getMenu().readBytes(fileName);
      this.fontSet.load("default_small_font_f.dat", Image.createImage(fontBytes, 0, fontBytes.length));
      this.fonts = new FontSet[1];
      this.fonts[0] = this.fontSet;
      // choiceData is the same array object as fonts, not a copy, so changing an element through
      // one is seen through the other.
      this.choiceData = this.fonts;
      // This must run before loadGame, because loadGame writes into the existing arrays and does
      // not allocate them.
      this.resetProgress();
      this.resources = new ResourceManager(this);
      this.resources.loadAll();
      this.renderer = new Renderer(this);
      this.renderer.setup();
      // These three sprites are drawn by drawSoftKey for labels 1, 2 and 3 in that order.
      this.imageSetA = this.resources.loadSprite(420);
      this.imageSetB = this.resources.loadSprite(419);
      this.imageSetC = this.resources.loadSprite(421);
   }

   /**
    * Shuts down the renderer, frees each resource buffer and clears the font references. Drawing
    * needs init to be called again after this.
    */
   public final void release() {
      super.release();
      this.renderer.shutdown();
      this.renderer = null;
      ResourceManager res = this.resources;
      res.cache.free();
      res.cache = null;
      res.stream.close();
      res.stream = null;
      res.imageData.free();
      res.imageData = null;
      res.spriteData.free();
      res.spriteData = null;
      GameCore.clearArray(res.images);
      res.images = null;
      this.resources = null;
      this.fonts = null;
      FontSet font = this.fontSet;
      font.charData = null;
      font.image = null;
      font.game = null;
      this.fontSet = null;
   }

   /**
    * Creates the title screen only on the first call and reuses it after that, resetting it each
    * time.
    */
   public final void showTitle() {
      this.screenState = 0;
      if (this.titleScreen == null) {
         this.titleScreen = new TitleScreen(this);
      }

      this.titleScreen.reset();
      this.currentScreen = this.titleScreen;
      super.setListener(this.titleScreen);
   }

   /**
    * Saves even when the flag was already set. Stage 9 opens only when all three trophies are held
    * and stages 0–8 are all cleared; for example, a third trophy won with stage 7 still locked
    * leaves stage 9 locked.
    */
   public final void markTrophy(int trophyIndex) {
      this.trophyUnlocked[trophyIndex] = true;
      boolean allTrophies = true;

      for (int s = 0; s < 3; s++) {
         if (!this.trophyUnlocked[s]) {
            allTrophies = false;
         }
      }

      boolean allStages = true;

      for (int t = 0; t < 9; t++) {
         if (!this.stageCleared[t]) {
            allStages = false;
            break;
         }
      }

      if (allTrophies && allStages) {
         this.unlockStage(9);
      }

      this.saveGame();
   }

   /**
    * Releases the title screen first, so showTitle must already have created it. silent picks
    * startStepSilent instead of startStep for the given step id.
    */
   public final void showMenu(int id, boolean silent) {
      this.screenState = 1;
      this.titleScreen.release();
      if (this.menuScreen == null) {
         this.menuScreen = new MenuScreen(this);
      }

      this.menuScreen.init();
      super.setListener(this.menuScreen);
      this.currentScreen = this.menuScreen;
      if (silent) {
         this.menuScreen.startStepSilent(id);
      } else {
         this.menuScreen.startStep(id);
      }
   }

   /**
    * Reuses the menu screen without init, so showMenu must have created it earlier. It only plays
    * sound 505.
    */
   public final void showMenuDirect() {
      this.screenState = 1;
      super.setListener(this.menuScreen);
      this.currentScreen = this.menuScreen;
      super.getWorld().playSound(505);
   }

   /**
    * Some stages mark pairs of stages as seen; completing 5 marks 3 and 5 as seen and then unlocks
    * 6. Completing 8 asks for stage 9, which unlockStage grants only when all trophies are held.
    * Completing 10 asks for 11, which is ignored.
    */
   public final void completeStage(int stageIndex) {
      if (stageIndex == 2) {
         this.stageSeen[1] = true;
         this.stageSeen[2] = true;
      } else if (stageIndex == 5) {
         this.stageSeen[3] = true;
         this.stageSeen[5] = true;
      } else if (stageIndex == 8) {
         this.stageSeen[8] = true;
      } else if (stageIndex == 9) {
         this.stageSeen[9] = true;
      }

      this.unlockStage(stageIndex + 1);
      this.saveGame();
   }

   private void unlockStage(int stageIndex) {
      // The stage arrays hold 11 entries, so index 11 and higher are dropped here.
      if (stageIndex >= 11) {
         return;
      }

      // Stage 9 also needs all three trophies. Stages 0–8 are not checked here; markTrophy checks
      // them before it calls this.
      if (stageIndex == 9) {
         boolean allTrophies = true;

         for (int s = 0; s < 3; s++) {
            if (!this.trophyUnlocked[s]) {
               allTrophies = false;
            }
         }

         if (allTrophies) {
            this.stageCleared[stageIndex] = true;
         }
      } else {
         this.stageCleared[stageIndex] = true;
      }
   }

   /**
    * These three wrappers set the box mode. showDialog runs to its end and returns to the earlier
    * screen. showDialogOnTop waits for a key and adds a header image and text. showDialogPlain
    * uses timed mode and does not return by itself.
    */
   public final void showDialog(int duration) {
      this.openMessageBox(duration, false, true, -1, 91);
   }

   public final void showDialogOnTop(int duration, int imageId, int textId) {
      this.openMessageBox(duration, true, true, imageId, textId);
   }

   public final void showDialogPlain(int duration) {
      this.openMessageBox(duration, false, false, -1, 91);
   }

   private void openMessageBox(int duration, boolean waitForKey, boolean exitOnFinish, int imageId, int textId) {
      // Saved so that resumeScreen can go back to the title or menu once the box closes.
      this.previousState = this.screenState;
      this.screenState = 2;
      // The box and its three frame sprites are built only on first use; later calls reuse them
      // and reset only the fields below.
      if (this.messageBox == null) {
         this.messageBox = new MessageBox(this);
         MessageBox box = this.messageBox;
         box.duration = 0;
         box.elapsed = 0;
         box.textId = 91;
         box.visible = false;
         box.waitForKey = false;
         box.exitOnFinish = true;
         box.bodyImage = box.game.resources.loadSprite(301);
         box.tailImage = box.game.resources.loadSprite(300);
         box.titleImage = box.game.resources.loadSprite(477);
      }

      super.setSoftKeys(0, 0);
      MessageBox box = this.messageBox;
      box.visible = false;
      box.duration = duration;
      box.waitForKey = waitForKey;
      box.exitOnFinish = exitOnFinish;
      box.elapsed = 0;
      // timeLeft starts at 2500 in both cases, but MessageBox counts it down only when timed is
      // set, which happens when exitOnFinish is false.
      if (!exitOnFinish) {
         box.timed = true;
         box.timeLeft = 2500;
      } else {
         box.timed = false;
         box.timeLeft = 2500;
      }

      box.textId = textId;
      // Any header left from the earlier dialog is unloaded before a new one loads; an imageId of
      // -1 means the box has no header.
      box.game.resources.unload(box.headerImage, 0);
      box.headerImage = null;
      if (imageId != -1) {
         box.headerImage = box.game.resources.loadSprite(imageId);
      }

      // visible is set last, after every field is ready, because it starts the progress run in
      // update.
      box.visible = true;
      this.currentScreen = this.messageBox;
      super.setListener(this.messageBox);
   }

   /**
    * messageBox is created on first open, so this works only after a dialog has been opened once.
    * It must also run before update, which calls the callback without checking for null.
    */
   public final void setCallback(Scene scene) {
      this.messageBox.callback = scene;
   }

   public final void resumeScreen() {
      // Does nothing while the box is still running. If the saved state is neither 0 nor 1, the
      // listener stays as it is.
      if (!this.messageBox.visible) {
         this.clearInput();
         this.screenState = this.previousState;
         if (this.screenState == 0) {
            super.setListener(this.titleScreen);
            this.currentScreen = this.titleScreen;
         } else if (this.screenState == 1) {
            super.setListener(this.menuScreen);
            this.currentScreen = this.menuScreen;
         }
      }
   }

   public final void showBanner(String label, int id, int top, int textId, int headerId) {
      this.renderer.show(this.fonts, label, id, top, textId, headerId);
      this.renderer.setVisible(true);
      this.renderer.setActive(true);
   }

   public final void paint(Canvas2 canvas) {
      this.renderer.render(canvas);
   }

   public final void updateBanner(int dt) {
      this.renderer.advance(dt);
      // When keys 4 and 8 are both held, scrolling up wins and scrolling down is skipped for that
      // frame.
      if (isHeld(4)) {
         this.renderer.scrollUp();
         return;
      }

      if (isHeld(8)) {
         this.renderer.scrollDown();
      }
   }

   public final void drawSoftKey(Canvas2 canvas, int x, int y, int anchor, int label) {
      // Label 0, and any value other than 1–3, draws nothing.
      if (label != 0) {
         if (label == 1) {
            this.resources.drawAnchored(canvas, this.imageSetA, x, y, anchor);
         } else if (label == 2) {
            this.resources.drawAnchored(canvas, this.imageSetB, x, y, anchor);
         } else if (label == 3) {
            this.resources.drawAnchored(canvas, this.imageSetC, x, y, anchor);
         }
      }
   }

   public final void resetSave() {
      ImageBank bank = super.getImageBank();

      try {
         // Errors are ignored, for example when no store exists yet. Saving defaults afterwards
         // makes the store again.
         RecordStore.deleteRecordStore(bank.storeName);
      } catch (Exception ex) {
      }

      this.resetProgress();
      this.saveGame();
   }

   // Record layout: option int, 3 trophy flags, 11 cleared flags, 11 seen flags, 11 score ints.
   public final void saveGame() {
      // The layout takes 4 + 3 + 11 + 11 + 44 = 73 bytes; the rest of the 1024-byte buffer stays
      // zero and is stored as well.
      byte[] data = new byte[1024];
      int idx = 0;
      idx = writeInt(data, idx, this.savedOption);

      for (int w = 0; w < 3; w++) {
         idx = writeBoolean(data, idx, this.trophyUnlocked[w]);
      }

      for (int w = 0; w < 11; w++) {
         idx = writeBoolean(data, idx, this.stageCleared[w]);
      }

      for (int w = 0; w < 11; w++) {
         idx = writeBoolean(data, idx, this.stageSeen[w]);
      }

      for (int w = 0; w < 11; w++) {
         idx = writeInt(data, idx, this.stageScores[w]);
      }

      super.getImageBank().open("kfp2j2me");
      ImageBank bank = super.getImageBank();

      try {
         // Record stores number records from 1, so record 1 is overwritten if it exists and added
         // otherwise.
         if (1 <= bank.store.getNumRecords()) {
            bank.store.setRecord(1, data, 0, data.length);
         } else {
            bank.store.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      }

      // Runs even after a failed write, because the exception above is swallowed and the save is
      // lost without notice.
      super.getImageBank().close();
   }

   /**
    * Only stage 0 starts cleared, so exactly one stage is playable on a fresh save. bonusState
    * goes back to 0 here and is not part of the saved record.
    */
   private void resetProgress() {
      this.savedOption = -1;
      this.trophyUnlocked = new boolean[3];

      for (int w = 0; w < 3; w++) {
         this.trophyUnlocked[w] = false;
      }

      this.stageCleared = new boolean[11];

      for (int w = 0; w < 11; w++) {
         this.stageCleared[w] = false;
      }

      this.stageCleared[0] = true;
      this.stageSeen = new boolean[11];

      for (int w = 0; w < 11; w++) {
         this.stageSeen[w] = false;
      }

      this.stageScores = new int[11];

      for (int w = 0; w < 11; w++) {
         this.stageScores[w] = 0;
      }

      this.bonusState = 0;
   }

   public final void loadGame() {
      try {
         super.getImageBank().open("kfp2j2me");
         byte[] data = super.getImageBank().readRecord();
         super.getImageBank().close();
         // A missing record returns null, which leaves the current values as they are. Any
         // exception, such as a record too short to index, resets everything to defaults and drops
         // any values already read.
         if (data != null) {
            int idx = 0;
            // The offsets follow saveGame: trophies at bytes 4–6, cleared at 7–17, seen at 18–28
            // and scores at 29–72.
            this.savedOption = readInt(data, 0);
            idx += 4;

            for (int w = 0; w < 3; w++) {
               this.trophyUnlocked[w] = readBoolean(data, idx++);
            }

            for (int w = 0; w < 11; w++) {
               this.stageCleared[w] = readBoolean(data, idx++);
            }

            for (int w = 0; w < 11; w++) {
               this.stageSeen[w] = readBoolean(data, idx++);
            }

            for (int w = 0; w < 11; w++) {
               this.stageScores[w] = readInt(data, idx);
               idx += 4;
            }
         }
      } catch (Exception ex) {
         this.resetProgress();
      }
   }

   /**
    * Writes the value big-endian and returns the next free index; 300 becomes the bytes 0, 0, 1,
    * 44.
    */
   private static int writeInt(byte[] data, int idx, int value) {
      data[idx++] = (byte)(value >> 24);
      data[idx++] = (byte)(value >> 16);
      data[idx++] = (byte)(value >> 8);
      data[idx++] = (byte)value;
      return idx;
   }

   private static int writeBoolean(byte[] data, int idx, boolean value) {
      data[idx++] = (byte)(value ? 1 : 0);
      return idx;
   }

   private static int readInt(byte[] data, int idx) {
      // Only the first byte is left unmasked, so its sign carries into the result; four bytes of
      // -1 read back as -1, and 0, 0, 1, 44 read back as 300.
      return data[idx] << 24
            | (data[idx + 1] & 255) << 16
            | (data[idx + 2] & 255) << 8
            | data[idx + 3] & 255;
   }

   private static boolean readBoolean(byte[] data, int idx) {
      // Any nonzero byte counts as true, not only 1.
      return data[idx] != 0;
   }

   /**
    * On first use the HUD starts in mode 0 with items 1 and 2. The item list is rebuilt only when
    * textId differs from the current mode: mode 1 gets item 3 alone and any other mode gets items
    * 1 and 2. row goes to setText, and then item 3 or item 2 is selected.
    */
   public final void setHudState(int row, int textId) {
      if (this.statusHud == null) {
         this.statusHud = new StatusHud(this);
         this.statusHud.menu = new Menu(this.statusHud.game);
         this.statusHud.menu.init();
         this.statusHud.mode = 0;
         this.statusHud.menu.addItem(1, 9, 18);
         this.statusHud.menu.addItem(2, 10, 18);
      }

      if (this.statusHud.mode != textId) {
         this.statusHud.mode = textId;
         this.statusHud.menu.clearSelection();
         if (this.statusHud.mode == 1) {
            this.statusHud.menu.addItem(3, 119, 18);
         } else {
            this.statusHud.menu.addItem(1, 9, 18);
            this.statusHud.menu.addItem(2, 10, 18);
         }
      }

      this.statusHud.menu.setText(row);
      if (this.statusHud.mode == 1) {
         this.statusHud.menu.selectItem(3);
      } else {
         this.statusHud.menu.selectItem(2);
      }

      super.setListener(this.statusHud);
      this.statusHud.active = true;
   }

   public final void setScreenParam(int id) {
      // Gives input back to the current screen and passes it the id. MessageBox ignores the id.
      super.setListener(this.currentScreen);
      this.currentScreen.onResult(id);
   }

   public final void returnToTitle() {
      if (this.menuScreen != null) {
         this.menuScreen.release();
      }

      this.screenState = 0;
      // The title screen must already exist; this restores it instead of building it again.
      this.titleScreen.restore();
      this.currentScreen = this.titleScreen;
      super.setListener(this.titleScreen);
      this.titleScreen.start();
   }

   /**
    * Overwrites the score without comparing and saves it; callers use isBetterScore to decide.
    */
   public final void setStageScore(int stageIndex, int score) {
      this.stageScores[stageIndex] = score;
      this.saveGame();
   }

   public final boolean isBetterScore(int stageIndex, int score) {
      // The test is strict, so an equal score does not count as better.
      return score > this.stageScores[stageIndex];
   }

   public final boolean canAdvance() {
      // bonusState 2 always blocks this; state 1 does not block it.
      if (this.bonusState == 2) {
         return false;
      } else {
         boolean allStages = true;

         for (int s = 0; s < 9; s++) {
            if (!this.stageCleared[s]) {
               allStages = false;
               break;
            }
         }

         boolean allTrophies = true;

         for (int t = 0; t < 3; t++) {
            if (!this.trophyUnlocked[t]) {
               allTrophies = false;
               break;
            }
         }

         // Returns true and sets bonusState to 1 only when stages 0–8 are all cleared and at least
         // one trophy is missing; for example, all stages with 2 of 3 trophies.
         if (allStages && !allTrophies) {
            this.bonusState = 1;
            return true;
         } else {
            return false;
         }
      }
   }
}
