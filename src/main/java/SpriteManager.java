/*
 * Keeps a fixed-capacity list of sprites and a per-layer flag array, and draws or moves them one
 * layer at a time from the lowest to the highest active layer. attach() sets the viewport, grows
 * the entry array and clears the layer flags. add() appends until capacity is reached.
 * refreshActive() recomputes which layers hold visible sprites before each paint() and
 * translateAll(). init() must run before setLayerCount(), because it creates layerRange.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sprites are drawn and shifted in layer order; every layer value must be below
 * layerActive.length.
 */
public final class SpriteManager {
   public static Sprite[] entries;
   public static int capacity;
   public static int count = 0;
   public static int layerCount = 0;
   public static boolean[] layerActive;
   public static int[] layerRange;
   public static Rect viewport;

   public static final void init() {
      layerRange = new int[2];
   }

   public static final void attach(Rect rect, int newCapacity, int newLayerCount) {
      viewport = rect;
      setCapacity(newCapacity);
      setLayerCount(newLayerCount);
   }

   public static final void setCapacity(int newCapacity) {
      capacity = newCapacity;
      if(entries == null) {
         // The array only grows; a smaller capacity just lowers the limit that add() checks.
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

   public static final void setLayerCount(int newLayerCount) {
      layerCount = newLayerCount;
      if(layerCount > 0) {
         if(layerActive == null) {
            layerActive = new boolean[layerCount];
         } else if(layerActive.length < layerCount) {
            // Reallocates only when the array is too small; a larger old array is kept and all of
            // its flags are cleared.
            layerActive = new boolean[layerCount];
         }

         for(int i = 0; i < layerActive.length; ++i) {
            layerActive[i] = false;
         }
         layerRange[0] = 0;
         layerRange[1] = 0;
      }

   }

   public static final void refreshActive() {
      for(int i = 0; i < layerActive.length; ++i) {
         layerActive[i] = false;
        layerRange[0] = 0;
        layerRange[1] = 0;
      }

      if(count <= 0) {
         return;
      }

      // A layer counts as active only if one of its sprites is visible, but an invisible sprite
      // that shares an active layer is still translated and painted.
      for(int i = 0; i < count; ++i) {
         if(entries[i].visible) {
            int layer;
            if((layer = entries[i].layer) < layerRange[0]) {
              layerRange[0] = layer;
            } else if(layer > layerRange[1]) {
              layerRange[1] = layer;
            }

            layerActive[layer] = true;
         }
      }

   }

   public static final void add(Sprite sprite) {
      if(entries != null && count < capacity) {
         // Extra sprites beyond capacity, or any sprite added before entries exists, are dropped
         // without notice.
         entries[count++] = sprite;
      }

   }

   public static final void clear() {
      for(int i = 0; i < count; ++i) {
         entries[i] = null;
      }

      count = 0;
   }

   public static final void translateAll(int dx, int dy) {
      if(dx == 0 && dy == 0) {
         return;
      }

      refreshActive();

      // Layers go in ascending order and, within a layer, sprites in the order they were added.
      for(int layer = layerRange[0]; layer <= layerRange[1]; ++layer) {
         if(layerActive[layer]) {
            // The scan stops at the first null entry, so sprites must be packed from index 0,
            // which add() and clear() keep true.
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

      // Painting lower layers first lets sprites on higher layers draw over them.
      for(int layer = layerRange[0]; layer <= layerRange[1]; ++layer) {
         if(layerActive[layer]) {
            for(int i = 0; i < count && entries[i] != null; ++i) {
               if(entries[i].layer == layer) {
                  entries[i].paint(graphics);
               }
            }
         }
      }

   }
}
