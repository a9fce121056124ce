import java.util.Hashtable;

// A table of resources by id
public final class ResourceTable extends Hashtable<Integer, Object> {
   public final void free() {
      this.clear();
   }
}
