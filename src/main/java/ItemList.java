// A growing list of objects: Menu's items and wrapped lines
public final class ItemList {
   /**
    * Slots at and past count hold either null or, after clear, a stale reference that clear has
    * already nulled; count is always the next free slot.
    */
   Object[] items;
   int count;

   public ItemList() {
      this.items = new Object[8];
   }

   public final void add(Object item) {
      // When full, the array doubles (8, 16, 32, …) and copyObjects moves the old items across
      // before the new one is stored.
      if (this.count == this.items.length) {
         Object[] grown = new Object[this.count * 2];
         GameCore.copyObjects(this.items, grown);
         this.items = grown;
      }

      this.items[this.count++] = item;
   }

   public final Object get(int index) {
      return this.items[index];
   }

   public final void clear() {
      GameCore.clearArray(this.items);
      this.count = 0;
   }

   /**
    * Drops the array itself, so add must not follow release, while clear keeps the grown array for
    * reuse.
    */
   public final void release() {
      this.items = null;
      this.count = 0;
   }
}
