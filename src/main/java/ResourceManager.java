import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Images and sprite definitions by id. sprites.txt gives each id's size, origin, markers and animations, <id>.png its
// picture. A handle {id, width, height, originX, originY} is shared by all who load the id; the picture stays loaded
// until the last of them unloads it.
public final class ResourceManager {
   private GameScreen game;
   ResourceTable cache;
   ResourceTable imageData;
   ResourceTable spriteData;
   TokenReader stream;
   Image[] images;

   public ResourceManager(GameScreen game) {
      this.game = game;
   }

   // sprites.txt: "sprite id width height originX originY", then for that id "marker id x y" (a point),
   // "rect id x y w h", "anim frames ms" (the next animation index) and, after an anim, "move id x0 y0 x1 y1"
   // (a point of that animation going from its first frame to its last); an anim's markers override the others.
   // Marker 0, where a frame has it, is where its picture is drawn from the origin.
   public final void loadAll() {
      this.cache = new ResourceTable();
      this.imageData = new ResourceTable();
      this.spriteData = new ResourceTable();
      this.images = new Image[512];
      this.stream = new TokenReader(this.game.getMenu().open("sprites.txt"));
      ItemList rows = new ItemList();
      int[] anims = null;
      String word = this.stream.next();

      while (word != null) {
         if (word.equals("sprite")) {
            int[] handle = new int[]{this.stream.nextInt(), this.stream.nextInt(), this.stream.nextInt(),
                  this.stream.nextInt(), this.stream.nextInt()};
            this.imageData.put(handle[0], handle);
            anims = new int[0];
            rows = new ItemList();
            rows.add(anims);
            this.spriteData.put(handle[0], rows);
         } else if (word.equals("anim")) {
            int[] grown = new int[anims.length + 2];
            GameCore.copyInts(anims, grown);
            grown[anims.length] = this.stream.nextInt();
            grown[anims.length + 1] = this.stream.nextInt();
            anims = grown;
            rows.items[0] = anims;
         } else {
            int id = this.stream.nextInt();
            int x = this.stream.nextInt();
            int y = this.stream.nextInt();
            int anim = anims.length / 2 - 1;
            if (word.equals("marker")) {
               rows.add(new int[]{id, anim, x, y, x, y, 0, 0});
            } else if (word.equals("rect")) {
               rows.add(new int[]{id, anim, x, y, x, y, this.stream.nextInt(), this.stream.nextInt()});
            } else {
               rows.add(new int[]{id, anim, x, y, this.stream.nextInt(), this.stream.nextInt(), 0, 0});
            }
         }

         word = this.stream.next();
      }

      this.stream.close();
   }

   public final int[] loadSprite(int id) {
      Integer refs = (Integer)this.cache.get(id);
      if (refs == null) {
         try {
            this.images[id] = Image.createImage("/" + id + ".png");
         } catch (Exception e) {
            GameCore.printError(e);
         }

         refs = 0;
      }

      this.cache.put(id, refs + 1);
      return (int[])this.imageData.get(id);
   }

   public final Sprite createSprite(int id) {
      return new Sprite(this, this.loadSprite(id), this.definition(id));
   }

   public final void unload(int[] handle, int mode) {
      if (handle != null) {
         int refs = (Integer)this.cache.get(handle[0]) - 1;
         if (refs > 0) {
            this.cache.put(handle[0], refs);
         } else {
            this.cache.remove(handle[0]);
            this.images[handle[0]] = null;
         }
      }
   }

   // Draws the picture with its origin at x, y
   public final void draw(Canvas2 canvas, int[] handle, int x, int y) {
      this.drawAnchored(canvas, handle, x - handle[3], y - handle[4], Graphics.TOP | Graphics.LEFT);
   }

   public final void drawAnchored(Canvas2 canvas, int[] handle, int x, int y, int anchor) {
      canvas.graphics.drawImage(this.images[handle[0]], x, y, anchor);
   }

   // Fills a w x h box (-1: the picture's own size) placed by the anchor with the picture, repeated or cut to fit
   public final void drawClipped(Canvas2 canvas, int[] handle, int x, int y, int w, int h, int anchor) {
      w = w < 0 ? handle[1] : w;
      h = h < 0 ? handle[2] : h;
      x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : ((anchor & Graphics.RIGHT) != 0 ? w : 0);
      y -= (anchor & Graphics.VCENTER) != 0 ? h >> 1 : ((anchor & Graphics.BOTTOM) != 0 ? h : 0);
      canvas.pushClip(x, y, w, h);

      for (int tx = x; tx < x + w; tx += handle[1]) {
         for (int ty = y; ty < y + h; ty += handle[2]) {
            this.drawAnchored(canvas, handle, tx, ty, Graphics.TOP | Graphics.LEFT);
         }
      }

      canvas.popClip();
   }

   public final int getWidth(int[] handle) {
      return handle[1];
   }

   public final int getHeight(int[] handle) {
      return handle[2];
   }

   // {x, y, w, h} of a marker or rect of the picture, from its origin; null when it has none
   public final int[] getRect(int[] handle, int id, boolean mirrored) {
      return marker(this.definition(handle[0]), id, 0, 0, mirrored);
   }

   final ItemList definition(int id) {
      return (ItemList)this.spriteData.get(id);
   }

   // A marker of an animation's frame: an anim's own rows come after the others, so the last row found wins
   static int[] marker(ItemList rows, int id, int anim, int step, boolean mirrored) {
      int[] anims = (int[])rows.get(0);
      int last = anim * 2 < anims.length ? Math.max(anims[anim * 2] - 1, 1) : 1;

      for (int i = rows.count - 1; i >= 1; --i) {
         int[] m = (int[])rows.get(i);
         if (m[0] == id && (m[1] == -1 || m[1] == anim)) {
            int x = m[2] + (m[4] - m[2]) * Math.min(step, last) / last;
            int y = m[3] + (m[5] - m[3]) * Math.min(step, last) / last;
            return new int[]{mirrored ? -x - m[6] : x, y, m[6], m[7]};
         }
      }

      return null;
   }
}
