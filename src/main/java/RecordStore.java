/** The game's records over MIDP's record stores: record N is the one record of the store "recordN". */
final class RecordStore {
   private RecordStore() {
   }

   /** The record's bytes; throws when it was never written. */
   public static byte[] read(int id) throws Exception {
      javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("record" + id, false);
      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }

   public static boolean write(int id, byte[] data) throws Exception {
      javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("record" + id, true);
      try {
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         return true;
      } finally {
         store.closeRecordStore();
      }
   }
}
