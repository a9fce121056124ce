/*
 * Opens named resources at the jar root as streams, or reads them whole into bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Reads the resources that the MIDlet jar holds at its root
public final class ResourceReader {
   TextRenderer textRenderer;

   public ResourceReader(GameCore core) {
   }

   public final InputStream open(String name) {
      return this.getClass().getResourceAsStream("/" + name);
   }

   public final byte[] readBytes(String name) {
      InputStream in = this.open(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      try {
         // Copies up to 1024 bytes at a time until read returns -1 or 0; on an error the bytes
         // read so far are returned, so a missing resource gives an empty array.
         for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
         }

         in.close();
      } catch (Exception e) {
         GameCore.printError(e);
      }

      return out.toByteArray();
   }
}
