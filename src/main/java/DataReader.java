/*
 * Wraps an input stream for binary reads; closeInput ignores close errors, and release drops both
 * streams without closing them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class DataReader {
   DataInputStream input;
   DataOutputStream output;

   public final void attach(InputStream in) {
      this.input = new DataInputStream(in);
   }

   public final void closeInput() {
      try {
         this.input.close();
      } catch (Exception e) {
      }
   }

   public final void release() {
      this.input = null;
      this.output = null;
   }
}
