/**
 * A single static int array, rowBuffer, reachable from any class.
 */
public final class Globals {
   static int[] rowBuffer;
}
