/*
 * Maps each int key to its index in the array given to the constructor, using open addressing with
 * linear probing in one int array; lookup follows the same probe order the constructor used when
 * inserting. The static part holds encoded labels and flushEvents, which waits for an
 * EventSource's event queue to drain and then posts an action event to a target.
 */
import java.awt.event.ActionEvent;

final class IntHashMap {
   static ByteText silkTraderLabel = StringCodec.encodeString(255, "Seidenh-=ndler");
   static ByteText minigameLabel = StringCodec.encodeString(255, "Minispiel");
   static int batchSize = 50;
   static ByteText mapLoadingLabel;
   static ByteText backLabel;
   // Open addressing: key at even slots, value at the following odd slot, -1 marks a free slot.
   private int[] table;
   static int[] spriteWidths;

   static {
      backLabel = StringCodec.encodeString(255, "Zur-Uck");
      mapLoadingLabel = StringCodec.encodeString(255, "Karte wird geladen)3)3)3");
   }

   static final void clearLabels(int check, ByteText[] labels) {
      try {
         ArchiveLoader.renderList(labels.length, 0, labels, (byte)122);
         if(check > -1) {
            flushEvents(null, (byte)97, null);
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "f.C(" + check + ',' + (labels != null?"{...}":"null") + ')');
      }
   }

   /**
    * Capacity is the smallest power of two above one and a half times the key count, so a free
    * slot always remains and probing ends. Example: 4 keys give 6, capacity doubles 1, 2, 4, 8,
    * and the table holds 16 ints; an empty array gives capacity 1.
    */
   IntHashMap(int[] keys) {
      boolean abort = mapview.abortLoops;
      try {
         int capacity = 1;
         while(~((keys.length >> 1) + keys.length) <= ~capacity) {
            capacity <<= 1;
            if(abort) {
               break;
            }
         }

         this.table = new int[capacity + capacity];

         for(int i = 0; i < capacity + capacity; ++i) {
            this.table[i] = -1;
            if(abort) {
               break;
            }
         }

         for(int index = 0; ~index > ~keys.length; ++index) {
            // A slot is free while its value half is -1; stored values are indices from 0 up, so a
            // used slot never looks free. A duplicate key takes the next free slot, and lookup
            // meets the earlier index first.
            int slot = keys[index] & capacity - 1;

            while(this.table[1 + slot + slot] != -1) {
               slot = capacity - 1 & 1 + slot;
               if(abort) {
                  break;
               }
            }

            this.table[slot + slot] = keys[index];
            this.table[1 + slot - -slot] = index;
            if(abort) {
               break;
            }
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "f.<init>(" + (keys != null?"{...}":"null") + ')');
      }
   }

   final int lookup(int key, int check) {
      try {
         if(check < 111) {
            return 107;
         }

         int mask = -2 + this.table.length;
         int slot;

         // key << 1 & mask equals twice key & (capacity - 1), the same start the constructor used,
         // and each step of 2 wraps at the table end. An empty key half ends the search with -1.
         for(slot = key << 1 & mask; key != this.table[slot]; slot = slot - -2 & mask) {
            if(0 == ~this.table[slot]) {
               return -1;
            }
         }

         return this.table[1 + slot];
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "f.D(" + key + ',' + check + ')');
      }
   }

   public static void resetLabels(boolean keepLabels) {
      try {
         mapLoadingLabel = null;
         if(!keepLabels) {
            backLabel = null;
            silkTraderLabel = null;
            minigameLabel = null;
            spriteWidths = null;
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "f.B(" + keepLabels + ')');
      }
   }

   static final void flushEvents(EventSource source, byte check, Object target) {
      boolean abort = mapview.abortLoops;
      try {
         if(null != source.queue) {
            if(check < 87) {
               batchSize = 29;
            }

            int waited = 0;

            // Waits through at most 50 rounds of KeyHandler.sleep(1L), then posts whether or not
            // the queue emptied; a null queue skips both. 1001 is ActionEvent.ACTION_PERFORMED.
            while(waited < 50 && null != source.queue.peekEvent()) {
               KeyHandler.sleep(1L, (byte) 36);
               ++waited;
               if(abort) {
                  break;
               }
            }

            if(target != null) {
               source.queue.postEvent(new ActionEvent(target, 1001, "dummy"));
            }

         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "f.A(" + (source != null?"{...}":"null") + ',' + check + ',' + (target != null?"{...}":"null") + ')');
      }
   }
}
