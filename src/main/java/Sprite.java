import javax.microedition.lcdui.Graphics;

// An animated picture: its definition comes from ResourceManager, its position and animation state are its own
public final class Sprite {
   private ResourceManager resources;
   private int[] handle;
   private ItemList definition;
   int posX;
   int posY;
   // the animation playing, or held at its last frame
   int frame;
   // true while an animation plays
   boolean done;
   boolean mirrored;
   int[] data;
   private int step;
   private int time;
   private int loops;
   private int next;
   private int nextLoops;

   public Sprite(ResourceManager resources, int[] handle, ItemList definition) {
      this.resources = resources;
      this.handle = handle;
      this.definition = definition;
   }

   // Plays an animation loops times (-1: for ever); then next (-1: none, hold the last frame) plays for ever
   public final void setFrame(int anim, int loops, int next) {
      this.setFrame(anim, loops, next, -1);
   }

   public final void setFrame(int anim, int loops, int next, int nextLoops) {
      this.frame = anim;
      this.loops = loops;
      this.next = next;
      this.nextLoops = nextLoops;
      this.step = 0;
      this.time = 0;
      this.done = true;
   }

   public final void update(int dt) {
      int[] anims = (int[])this.definition.get(0);
      this.time += dt;

      while (this.done && this.time >= anims[this.frame * 2 + 1]) {
         this.time -= anims[this.frame * 2 + 1];
         if (++this.step < anims[this.frame * 2]) {
            continue;
         }

         if (this.loops < 0 || --this.loops > 0) {
            this.step = 0;
         } else if (this.next >= 0) {
            this.setFrame(this.next, this.nextLoops, -1);
         } else {
            this.step--;
            this.done = false;
         }
      }
   }

   // {x, y, w, h} of a marker or rect of the frame shown: from the origin when local, else on the screen; null when
   // the frame has none
   public final int[] getAnchor(int id, boolean local) {
      int[] r = ResourceManager.marker(this.definition, id, this.frame, this.step, this.mirrored);
      if (r != null && !local) {
         r[0] += this.posX;
         r[1] += this.posY;
      }

      return r;
   }

   public final boolean hasFlag(int id) {
      return this.getAnchor(id, true) != null;
   }

   // Moves the origin onto a marker of the parent's frame; stays put when that frame has none
   public final void attachTo(Sprite parent, int id) {
      int[] r = parent.getAnchor(id, false);
      if (r != null) {
         this.posX = r[0];
         this.posY = r[1];
      }
   }

   // The frames' rects 6002 meet, or their pictures where a frame has none
   public final boolean collidesWith(Sprite other) {
      return GameCore.rectsIntersect(this.hitBox(), other.hitBox());
   }

   private int[] hitBox() {
      int[] r = this.getAnchor(6002, false);
      return r != null ? r : this.bounds();
   }

   private int[] bounds() {
      int x = this.mirrored ? this.handle[1] - this.handle[3] : this.handle[3];
      return new int[]{this.posX - x, this.posY - this.handle[4], this.handle[1], this.handle[2]};
   }

   // Draws the frame's picture, moved by the frame's marker 0 where it has one
   public final void draw(Canvas2 canvas) {
      int[] box = this.bounds();
      int[] shift = this.getAnchor(0, true);
      if (shift != null) {
         box[0] += shift[0];
         box[1] += shift[1];
      }

      canvas.graphics.drawRegion(this.resources.images[this.handle[0]], 0, 0, box[2], box[3],
            this.mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            box[0], box[1], Graphics.TOP | Graphics.LEFT);
   }

   public final void release() {
      this.resources.unload(this.handle, 0);
      this.handle = null;
   }
}
