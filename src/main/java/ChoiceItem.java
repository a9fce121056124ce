// One hint line of a ChoicePanel, word-wrapped in the panel's frame; fire closes it
public final class ChoiceItem {
   private ChoicePanel panel;
   private Renderer box;
   private boolean done;

   public ChoiceItem(ChoicePanel panel) {
      this.panel = panel;
      // The renderer works on the panel's host, is set up once here and is shut down only by
      // release.
      this.box = new Renderer(panel.host);
      this.box.setup();
   }

   public final void set(Object text) {
      // Any call clears done, but a null text leaves the renderer showing what it showed before.
      this.done = false;
      if (text != null) {
         Bounds f = this.panel.frame;
         this.box.show(this.panel.choice, (String)text, f.x, f.y, f.width, f.height);
         this.box.setVisible(true);
      }
   }

   /**
    * A hidden item is skipped here, yet update still advances its renderer.
    */
   public final void draw(Canvas2 canvas, boolean hidden) {
      if (!hidden) {
         this.box.render(canvas);
      }
   }

   /**
    * Only press sets done, and only set clears it.
    */
   public final void press() {
      this.done = true;
   }

   public final void update(int dt) {
      this.box.advance(dt);
   }

   public final boolean isDone() {
      return this.done;
   }

   public final void release() {
      this.box.shutdown();
   }
}
