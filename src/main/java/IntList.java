// A growing list of ints: ChoicePanel's queue of hint lines and their speakers
public final class IntList {
   int[] items;
   int count;

   public IntList() {
      this.items = new int[8];
   }

   public final void add(int item) {
      if (this.count == this.items.length) {
         int[] grown = new int[this.count * 2];
         GameCore.copyInts(this.items, grown);
         this.items = grown;
      }

      this.items[this.count++] = item;
   }

   public final int get(int index) {
      return this.items[index];
   }

   public final void removeLast() {
      this.items[--this.count] = 0;
   }
}
