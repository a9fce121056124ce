// The first screen: the language, then the main list (story, score mode, sound, language, reset, exit) and the lists
// of stages open in story and in score mode
public final class TitleScreen implements Screen {
   // the names of the stages, in stage order
   private static final int[] NAMES = new int[]{21, 22, 23, 24, 26, 25, 29, 28, 27, 30, 31};
   /**
    * Values of list, telling draw and update which menu is on screen.
    */
   private static final int LANGUAGES = 0;
   private static final int MAIN = 1;
   private static final int STORY = 2;
   private static final int SCORES = 3;
   private GameScreen game;
   private Menu menu;
   private int list;
   /**
    * The id given to setHudState for the box now open, read back by onResult to tell which
    * question the answer belongs to.
    */
   private int question;
   /**
    * Handle of picture 476, loaded once; only its height is used, to space the score rows.
    */
   private int[] row;

   public TitleScreen(GameScreen game) {
      this.game = game;
      this.row = game.resources.loadSprite(476);
   }

   // At start-up: the strings, the save, and the saved language or a choice among those lang.dat lists
   public final void reset() {
      this.game.loadLanguage();
      this.game.loadGame();
      // The saved option is used only when it indexes an existing string set; any other value
      // sends the player to the language list.
      if (this.game.savedOption >= 0 && this.game.savedOption < this.game.getStringCount()) {
         this.game.loadStringSet(this.game.savedOption);
         this.restore();
      } else {
         this.show(LANGUAGES);
      }
   }

   public final void restore() {
      this.game.setSoftKeys(0, 0);
      this.show(MAIN);
   }

   // After a stage: the one-time notice that the last stages need all three trophies
   public final void start() {
      if (this.game.canAdvance()) {
         this.question = 14;
         this.game.setHudState(14, 1);
      }
   }

   public final void release() {
      this.menu.reset();
   }

   private void show(int list) {
      this.list = list;
      // Each show builds a fresh Menu, so the selection of the list left is not kept.
      this.menu = new Menu(this.game);
      this.menu.init();
      if (list == LANGUAGES) {
         for (int i = 0; i < this.game.getStringCount(); ++i) {
            // Item id i is the language index that update passes to loadStringSet; its text is
            // string 5000 + i.
            this.menu.addItem(i, 5000 + i, 18);
         }
      } else if (list == MAIN) {
         this.menu.setText(0);
         this.menu.addItem(1, 1, 18);
         if (this.game.stageSeen[1]) {
            this.menu.addItem(2, 2, 18);
         }

         // The sound item's highlight mirrors the current sound state and is refreshed after each
         // toggle in update.
         this.menu.addItem(3, 11, 34);
         this.menu.setItemHighlight(3, MediaManager.isSoundOn());
         this.menu.addItem(4, 3, 18);
         this.menu.addItem(5, 4, 18);
         this.menu.addItem(6, 5, 18);
      } else {
         for (int i = 0; i < 11; ++i) {
            // Story lists cleared stages, score mode lists seen ones; item ids are stage indexes
            // 0..10, which leaves 11 free for the back item.
            if (list == STORY ? this.game.stageCleared[i] : this.game.stageSeen[i]) {
               this.menu.addItem(i, NAMES[i], 18);
            }
         }

         this.menu.addItem(11, 8, 18);
      }
   }

   public final void draw(Canvas2 canvas) {
      canvas.clear(0);
      this.menu.paint(canvas, this.game.getHalfWidth(), this.game.getHalfHeight(), 3);
      if (this.list == SCORES) {
         // each open stage's best score at the end of its row
         int rows = 1;

         for (int i = 0; i < 11; ++i) {
            rows += this.game.stageSeen[i] ? 1 : 0;
         }

         int h = this.game.resources.getHeight(this.row);
         // Middle of the first row when rows of height h are centred on the screen: 3 rows of 20
         // around 160 give 160 - 30 + 10 = 140.
         int y = this.game.getHalfHeight() - (rows * h >> 1) + (h >> 1);

         for (int i = 0; i < 11; ++i) {
            if (this.game.stageSeen[i]) {
               // Anchor 10 is RIGHT | VCENTER: the score ends 4 pixels from the right edge, level
               // with its row.
               this.game.fontSet.drawText(canvas, "" + this.game.stageScores[i], this.game.getScreenWidth() - 4, y, 10);
               y += h;
            }
         }
      }
   }

   public final void update(int dt) {
      this.menu.handleInput();
      int id = this.menu.getPendingIndex();
      if (id == -1) {
         return;
      }

      this.menu.clearPending();
      if (this.list == LANGUAGES) {
         this.game.loadStringSet(id);
         this.game.savedOption = this.game.getStringSetId();
         this.game.saveGame();
         this.show(MAIN);
      } else if (this.list == MAIN) {
         if (id == 1) {
            this.show(STORY);
         } else if (id == 2) {
            this.show(SCORES);
         } else if (id == 3) {
            // Turning sound off stops all playback and music; turning it on re-enables music and
            // plays sound 515.
            if (MediaManager.isSoundOn()) {
               MediaManager.stopAll();
               this.game.disableMusic();
            } else {
               this.game.enableMusic();
               this.game.getWorld().playSound(515);
            }

            this.menu.setItemHighlight(3, MediaManager.isSoundOn());
         } else if (id == 4) {
            this.show(LANGUAGES);
         } else {
            // Reset asks question 6 and exit question 7; the answer arrives later through
            // onResult.
            this.question = id == 5 ? 6 : 7;
            this.game.setHudState(this.question, 0);
         }
      } else if (id == 11) {
         this.show(MAIN);
      } else {
         // Any other id is a stage index; the flag tells showMenu the stage came from the score
         // list.
         this.game.showMenu(id, this.list == SCORES);
      }
   }

   // The answer of the yes/no box: 1 yes, 2 no, 3 OK
   public final void onResult(int answer) {
      // The notice needs no answer: whatever comes back only sets bonusState to 2.
      if (this.question == 14) {
         this.game.bonusState = 2;
      } else if (answer == 1 && this.question == 6) {
         this.game.resetSave();
         this.show(LANGUAGES);
      } else if (answer == 1) {
         this.game.exitApp();
      }
   }
}
