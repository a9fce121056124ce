import javax.microedition.lcdui.Canvas;

public final class KeyState {
   int held;
   int pressed;
   int[] tapped;
   int[] latched;
   boolean inputEvent;

   // 4 up, 8 down, 1 left, 2 right, 16 fire, 32 left soft key; the digits 2/8/4/6/5 act as the arrows and fire
   public static int bit(int key) {
      switch (key) {
         case -1:
         case Canvas.KEY_NUM2:
            return 4;
         case -2:
         case Canvas.KEY_NUM8:
            return 8;
         case -3:
         case Canvas.KEY_NUM4:
            return 1;
         case -4:
         case Canvas.KEY_NUM6:
            return 2;
         case -5:
         case Canvas.KEY_NUM5:
            return 16;
         case -6:
            return 32;
         default:
            return 0;
      }
   }

   // state 1 on press, 0 on release; the digit keys 0-9 keep their own slots
   public final void mark(int key, int state) {
      if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
         this.tapped[key - Canvas.KEY_NUM0] = state;
         if (state == 1) {
            this.latched[key - Canvas.KEY_NUM0] = 1;
         }
      }
   }
}
