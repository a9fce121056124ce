import javax.microedition.rms.RecordStore;

// The record store that holds the saved game
public final class ImageBank {
   Object reader;
   RecordStore store;
   String storeName;

   public final void open(String name) {
      this.storeName = name;

      try {
         this.store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         GameCore.printError(e);
      }
   }

   // The first record, or null when there is none
   public final byte[] readRecord() {
      try {
         return this.store.getNumRecords() >= 1 ? this.store.getRecord(1) : null;
      } catch (Exception e) {
         GameCore.printError(e);
         return null;
      }
   }

   public final void close() {
      if (this.store != null) {
         try {
            this.store.closeRecordStore();
         } catch (Exception e) {
            GameCore.printError(e);
         }
      }

      this.store = null;
   }
}
