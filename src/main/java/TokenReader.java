import java.io.InputStream;

// Reads a text file as words and numbers split by blanks; '#' starts a comment to the end of the line
public final class TokenReader {
   private InputStream in;
   private int c;

   public TokenReader(InputStream in) {
      this.in = in;
      this.c = ' ';
   }

   // The next word, or null at the end
   public final String next() {
      StringBuffer word = new StringBuffer();

      try {
         while (this.c != -1 && (this.c <= ' ' || this.c == '#')) {
            if (this.c == '#') {
               while (this.c != -1 && this.c != '\n') {
                  this.c = this.in.read();
               }
            } else {
               this.c = this.in.read();
            }
         }

         while (this.c > ' ' && this.c != '#') {
            word.append((char)this.c);
            this.c = this.in.read();
         }
      } catch (Exception e) {
         GameCore.printError(e);
      }

      return word.length() > 0 ? word.toString() : null;
   }

   public final int nextInt() {
      return Integer.parseInt(this.next());
   }

   public final void close() {
      try {
         if (this.in != null) {
            this.in.close();
         }
      } catch (Exception e) {
      }

      this.in = null;
   }
}
