import javax.microedition.lcdui.Graphics;

/**
 * A layer that holds other layers, chained by next, and draws and steps them relative to its own
 * position.
 */
public class Container extends Layer {
   /**
    * One shared array; anything that writes into it changes it for every user.
    */
   public static final int[] EMPTY_BOUNDS = new int[]{0, 0, 0, 0};
   /** Steps since the container was shown. */
   public int tick;
   private Layer first;
   /** Width and height of the background. */
   public int[] size;
   private int[] background;

   public Container() {
      this(0, 0, 0, 0);
   }

   public Container(int x, int y, int w, int h) {
      super(x, y);
      this.size = new int[]{w, h};
   }

   /** Children are drawn in the order they were added. */
   public void add(Layer layer) {
      // next is cleared so that a layer added again does not bring along the layers that followed
      // it before.
      layer.parent = this;
      layer.next = null;
      if (this.first == null) {
         this.first = layer;
      } else {
         Layer last = this.first;
         while(last.next != null) {
            last = last.next;
         }

         last.next = layer;
      }
   }

   public Layer getFirstLayer() {
      return this.first;
   }

   /**
    * previous is the last layer kept, or null when layer is the first. The removed layer keeps its
    * next, so a loop standing on it can still move on.
    */
   private void remove(Layer layer, Layer previous) {
      if (previous == null) {
         this.first = layer.next;
      } else {
         previous.next = layer.next;
      }
   }

   /** Fills the container's rectangle with this colour before its children, or nothing if null. */
   public void setBackground(int[] rgb) {
      this.background = rgb;
   }

   /** While bit 1024 is clear the container and its children stand still. */
   public boolean step(byte tick) {
      // A still container still answers true, so its parent keeps it in the list.
      if ((super.attributes & 1024) == 0) {
         return true;
      } else if (!super.step(tick)) {
         return false;
      } else {
         Layer previous = null;

         for(Layer layer = this.first; layer != null; layer = layer.next) {
            if (layer.step(tick)) {
               previous = layer;
            } else {
               // previous is not moved on, so it stays the last layer kept.
               this.remove(layer, previous);
            }
         }

         return true;
      }
   }

   public boolean drawLayout(int x, int y, Graphics graphics) {
      if (this.background != null) {
         graphics.setColor(this.background[0], this.background[1], this.background[2]);
         graphics.fillRect(x, y, this.size[0], this.size[1]);
      }

      super.drawLayout(x, y, graphics);
      Layer previous = null;

      for(Layer layer = this.first; layer != null; layer = layer.next) {
         if (layer.draw(x, y, graphics)) {
            previous = layer;
         } else {
            this.remove(layer, previous);
         }
      }

      return true;
   }

   /** The union of the children's bounds, or an empty box at the position. */
   public int[] getBounds() {
      // These start at the extremes so that the first child sets all four.
      int left = Integer.MAX_VALUE;
      int top = Integer.MAX_VALUE;
      int right = Integer.MIN_VALUE;
      int bottom = Integer.MIN_VALUE;

      for(Layer layer = this.first; layer != null; layer = layer.next) {
         int[] bounds = layer.getBounds();
         left = Math.min(left, bounds[0]);
         top = Math.min(top, bounds[1]);
         right = Math.max(right, bounds[0] + bounds[2]);
         bottom = Math.max(bottom, bounds[1] + bounds[3]);
      }

      // With no children the extremes would stay, and MIN_VALUE - MAX_VALUE overflows to 1. Zeros
      // give a 0 by 0 box at the position.
      if (this.first == null) {
         left = right = top = bottom = 0;
      }

      // The children's bounds are shifted by this container's position. The same cached array
      // comes back on every call and is overwritten each time.
      super.boundsCache[0] = super.position[0] + left;
      super.boundsCache[1] = super.position[1] + top;
      super.boundsCache[2] = right - left;
      super.boundsCache[3] = bottom - top;
      return super.boundsCache;
   }

   public void keyPressed(int keyCode) {
      this.onKey(keyCode);
   }

   public void keyRepeated(int keyCode) {
      this.onKey(keyCode);
   }

   /** Drops the frames of all children. */
   public void release() {
      for(Layer layer = this.first; layer != null; layer = layer.next) {
         // Nested containers hand the release on to their own children.
         if (layer instanceof Container) {
            ((Container)layer).release();
         } else {
            layer.getLayout().release();
         }
      }
   }

   public void activate() {
      this.show();
   }
}
