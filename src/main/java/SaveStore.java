import javax.microedition.rms.RecordStore;

/**
 * A RecordStore wrapper for the save game. The callers catch nothing, so every RMS failure is
 * printed here and the call goes on: a store that cannot be opened counts as empty.
 */
public final class SaveStore {

   private RecordStore store = null;

   public SaveStore(String name) {
      try {
         this.store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final int getRecordCount() {
      try {
         return this.store.getNumRecords();
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   // The first record added to a new store gets id 1.
   public final void addRecord(byte[] data, int offset, int length) {
      try {
         this.store.addRecord(data, offset, length);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void setRecord(int id, byte[] data, int offset, int length) {
      try {
         this.store.setRecord(id, data, offset, length);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final byte[] getRecord(int id) {
      try {
         return this.store.getRecord(id);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void close() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
