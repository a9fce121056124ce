// The yes/no (or OK) box over the current screen; the chosen item goes to the current screen's onResult
public final class StatusHud implements Screen {
   GameScreen game;
   Menu menu;
   int mode;
   boolean active;

   public StatusHud(GameScreen game) {
      this.game = game;
   }

   public final void draw(Canvas2 canvas) {
      // The screen below is drawn first and then dimmed, so the box appears over it.
      this.game.currentScreen.draw(canvas);
      canvas.dim(this.game.getScreenWidth(), this.game.getScreenHeight());
      this.menu.paint(canvas, this.game.getHalfWidth(), this.game.getHalfHeight(), 3);
   }

   public final void update(int dt) {
      this.menu.handleInput();
      int chosen = this.menu.getPendingIndex();
      // -1 means nothing has been chosen yet. The choice is cleared before it is passed on, so it
      // is acted on only once.
      if (chosen != -1) {
         this.menu.clearPending();
         this.active = false;
         this.game.setScreenParam(chosen);
      }
   }

   public final void onResult(int id) {
   }

   public final void release() {
      this.active = false;
   }
}
