/**
 * Shows a full-screen progress dialog that GameScreen opens through openMessageBox. While visible,
 * each update call adds one to elapsed, reports it to callback.onProgress, and hides the box once
 * elapsed reaches duration. The box then finishes at once, or, when waitForKey is set, waits for
 * key 16 before calling onFinish. With exitOnFinish set, finishing hands control back through
 * resumeScreen. draw stacks an optional header, a title bar holding the text, and a bar filled in
 * proportion to elapsed over duration; in timed mode it shows only a message once timeLeft runs
 * out.
 */
public final class MessageBox implements Screen {
   GameScreen  game;
   int         duration;
   int         elapsed;
   Scene   callback;
   boolean     visible;
   boolean     waitForKey;
   boolean     exitOnFinish;
   boolean     timed;
   int         timeLeft;
   int[]       titleImage;
   int[]       bodyImage;
   int[]       tailImage;
   int[]       headerImage;
   int         textId;

   public MessageBox(GameScreen screen) {
      this.game = screen;
   }

   /**
    * The body and tail sprites stay loaded; only the header is unloaded and the title reference
    * cleared.
    */
   public final void release() {
      this.game.resources.unload(this.headerImage, 0);
      this.headerImage = null;
      this.titleImage = null;
      this.exitOnFinish = false;
      this.waitForKey = false;
      this.visible = false;
      this.elapsed = 0;
      this.duration = 0;
   }

   public final void draw(Canvas2 canvas) {
      int fadeAlpha = 0;
      canvas.clear(0);
      if (this.timed) {
         if (this.timeLeft <= 0) {
            this.game
               .fontSet
               .drawText(
                  canvas,
                  this.game.getString(74),
                  this.game.getHalfWidth(),
                  this.game.getHalfHeight(),
                  3
               );
         }
      } else {
         int height = 0;
         if (this.headerImage != null) {
            height = this.game.resources.getHeight(this.headerImage);
            height += 12;
         }

         if (!this.game.getString(this.textId).equals("")) {
            height += this.game.resources.getHeight(this.titleImage);
            height += 4;
         }

         height += this.game.resources.getHeight(this.bodyImage);
         int fgWidth = this.game.resources.getWidth(this.bodyImage);
         // The fill width is the body width times elapsed over duration, so duration must be
         // positive here; for example, width 100, elapsed 30 and duration 60 give 50 pixels.
         fadeAlpha = fgWidth * this.elapsed / this.duration;
         int cx = this.game.getHalfWidth();
         int headerY = this.game.getHalfHeight() - (height >> 1);
         // The tail sprite's width is the length of each fill segment.
         int tailY = this.game.resources.getWidth(this.tailImage);
         if (this.headerImage != null) {
            this.game.resources.drawAnchored(canvas, this.headerImage, cx, headerY, 17);
            headerY += this.game.resources.getHeight(this.headerImage);
            headerY += 12;
         }

         if (!this.game.getString(this.textId).equals("")) {
            int h = this.game.fontSet.stringWidth(this.game.getString(this.textId)) + 5;
            int headerTotalW = Math.max(h, this.game.resources.getWidth(this.titleImage));
            this.game.resources.drawClipped(canvas, this.titleImage, cx, headerY, headerTotalW, -1, 17);
            this.game
               .fontSet
               .drawText(
                  canvas,
                  this.game.getString(this.textId),
                  cx,
                  headerY + (this.game.resources.getHeight(this.titleImage) >> 1),
                  3
               );
            headerY += this.game.resources.getHeight(this.titleImage);
            headerY += 4;
         }

         int ix = this.game.getHalfWidth() - fgWidth / 2;
         this.game.resources.draw(canvas, this.bodyImage, ix, headerY);

         // fill the bar in segments until the current progress width is covered
         while (tailY > 0) {
            this.game.resources.drawClipped(canvas, this.tailImage, ix, headerY, tailY, -1, 20);
            ix += tailY;
            fadeAlpha -= tailY;
            // For example, a tail 8 wide and a fill of 20 draw segments of 8, 8 and then 4.
            if (tailY > fadeAlpha) {
               tailY = fadeAlpha;
            }

            if (fadeAlpha <= 0) {
               tailY = 0;
            }
         }

         // The body is drawn again over the segments so that its frame sits on top of the fill.
         ix = this.game.getHalfWidth() - fgWidth / 2;
         this.game.resources.draw(canvas, this.bodyImage, ix, headerY);
         // The key prompt appears only after the run has ended in wait-for-key mode.
         if (this.waitForKey && !this.visible) {
            this.game
               .fontSet
               .drawText(
                  canvas,
                  this.game.getString(94),
                  this.game.getHalfWidth(),
                  this.game.getScreenHeight() - 30,
                  33
               );
         }
      }
   }

   /**
    * runtime is used only for the timed countdown; progress moves by one step per call.
    */
   public final void update(int runtime) {
      if (!this.visible) {
         if (this.waitForKey && this.game.isHeld(16)) {
            this.game.clearInput();
            this.callback.onFinish();
            if (this.exitOnFinish) {
               this.game.resumeScreen();
            }
         }
      } else {
         if (this.timed && this.timeLeft > 0) {
            this.timeLeft -= runtime;
         }

         // onProgress gets the value before the increment, so it sees 0 through duration − 1.
         this.callback.onProgress(this.elapsed);
         this.elapsed++;
         if (this.elapsed >= this.duration) {
            this.visible = false;
            if (!this.waitForKey) {
               this.callback.onFinish();
               if (this.exitOnFinish) {
                  this.game.resumeScreen();
                  return;
               }
            }
         }
      }
   }

   public final void onResult(int index) {
   }
}
