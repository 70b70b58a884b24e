import javax.microedition.lcdui.Graphics;

/**
 * Sprites are drawn and shifted in layer order; every layer value must be below
 * layerActive.length.
 */
public final class SpriteManager {
   public static Sprite[] entries;
   public static int capacity;
   public static int count = 0;
   public static int groupCount = 0;
   public static boolean[] groupActive;
   public static int[] groupRange;
   public static Rect host;

   public static final void init() {
      groupRange = new int[2];
   }

   public static final void attach(Rect rect, int newCapacity, int newLayerCount) {
      host = rect;
      setCapacity(newCapacity);
      setGroupCount(newLayerCount);
   }

   /**
    * Only grows the array and keeps the existing entries. A smaller capacity keeps the old array
    * but limits add().
    */
   public static final void setCapacity(int newCapacity) {
      capacity = newCapacity;
      if(entries == null) {
         entries = new Sprite[capacity];
      } else if(entries.length < capacity) {
         Sprite[] grown = new Sprite[capacity];

         for(int i = 0; i < capacity; ++i) {
            if(i < entries.length) {
               grown[i] = entries[i];
            } else {
               grown[i] = null;
            }
         }

         entries = grown;
      }

   }

   /**
    * The flag array is reallocated only when it must grow, and all flags are cleared either way.
    */
   public static final void setGroupCount(int newLayerCount) {
      groupCount = newLayerCount;
      if(groupCount > 0) {
         if(groupActive == null) {
            groupActive = new boolean[groupCount];
         } else if(groupActive.length < groupCount) {
            groupActive = new boolean[groupCount];
         }

         for(int i = 0; i < groupActive.length; ++i) {
            groupActive[i] = false;
         }
         groupRange[0] = 0;
         groupRange[1] = 0;
      }

   }

   public static final void refreshActive() {
      for(int i = 0; i < groupActive.length; ++i) {
         groupActive[i] = false;
        // The range resets to 0..0, so the lowest layer visited is 0 even when no layer 0 sprite
        // exists.
        groupRange[0] = 0;
        groupRange[1] = 0;
      }

      if(count <= 0) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         if(entries[i].visible) {
            int layer;
            if((layer = entries[i].layer) < groupRange[0]) {
              groupRange[0] = layer;
            } else if(layer > groupRange[1]) {
              groupRange[1] = layer;
            }

            groupActive[layer] = true;
         }
      }

   }

   /**
    * Adds are silently dropped once count reaches capacity or before any array exists.
    */
   public static final void add(Sprite sprite) {
      if(entries != null && count < capacity) {
         entries[count++] = sprite;
      }

   }

   public static final void clear() {
      for(int i = 0; i < count; ++i) {
         entries[i] = null;
      }

      count = 0;
   }

   /**
    * A zero shift returns early and skips the layer scan.
    */
   public static final void dispatch(int dx, int dy) {
      if(dx == 0 && dy == 0) {
         return;
      }

      refreshActive();

      for(int layer = groupRange[0]; layer <= groupRange[1]; ++layer) {
         if(groupActive[layer]) {
            // Scanning stops at the first null slot, so entries after a gap are never moved or
            // painted.
            for(int i = 0; i < count && entries[i] != null; ++i) {
               if(entries[i].layer == layer) {
                  entries[i].position.translate(dx, dy);
               }
            }
         }
      }

   }

   public static final void paint(Graphics graphics) {
      refreshActive();

      for(int layer = groupRange[0]; layer <= groupRange[1]; ++layer) {
         if(groupActive[layer]) {
            for(int i = 0; i < count && entries[i] != null; ++i) {
               if(entries[i].layer == layer) {
                  entries[i].paint(graphics);
               }
            }
         }
      }

   }
}
