// The queue of hint lines that a stage fills (MenuScreen.setPosition: text id and speaker) and shows line by line
public final class ChoicePanel {
   GameScreen host;
   FontSet[] choice;
   Bounds frame;
   int index;
   IntList queue;
   IntList pending;
   ChoiceItem callback;
   ChoiceItem current;

   public ChoicePanel(GameScreen host, FontSet[] choice, Bounds frame) {
      this.host = host;
      this.choice = choice;
      this.frame = frame;
   }

   public final void init() {
      this.queue = new IntList();
      this.pending = new IntList();
      this.callback = new ChoiceItem(this);
      this.current = null;
      this.index = 0;
   }

   // Shows line i of the queue, or nothing past its end
   public final void load(int i) {
      this.current = null;
      if (i < this.queue.count) {
         this.callback.set(this.host.getString(this.queue.get(i)));
         this.current = this.callback;
      }
   }

   // The speaker of the line shown
   public final int getValue() {
      return this.index < this.pending.count ? this.pending.get(this.index) : 0;
   }

   public final boolean isDone() {
      return this.index >= this.queue.count;
   }
}
