/*
 * A positioned, animated element advanced once per tick. step saves the previous position, runs
 * the countdown timers and applies the optional left and top Effects. It then advances the
 * FrameSequence, switches to the chained nextSequence when advance returns false, and wraps,
 * clamps or ends the layer at its limits on each axis. draw paints the current frame at position
 * plus an offset, with optional blinking. The EventListener in tracker hears of sequence changes,
 * timed commands and ending, and can veto continuing or moving. Bit 64 of attributes marks the
 * layer live: end clears it and nothing in this class sets it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layer {
   /**
    * flags[0] and flags[1] hold the x and y edge modes (7 wraps, 9 clamps, 19 ends the layer).
    * flags[2] is the blink counter, flags[3] the blink period, flags[5] the last tick and flags[6]
    * the pending command.
    */
   private byte[] flags;
   /**
    * timers[0] is the lifetime countdown, timers[1] the delay before the command in flags[6] is
    * sent, and timers[2] the id.
    */
   private short[] timers;
   public Layer parent;
   public Layer next;
   public int[] colors;
   public FrameSequence layout;
   private Effect leftConstraint;
   private Effect topConstraint;
   private int[] constraintBounds;
   /**
    * step reads this as left, top, right and bottom when an edge mode is set.
    */
   private int[] limits;
   public final int[] position;
   public int[] lastPosition;
   public int sortKey;
   public short attributes;
   public EventListener tracker;
   private int[] anchor;
   public int[] boundsCache;
   public int[] cachedBounds;
   public Object cacheHandle;

   public Layer() {
      this(0, 0, FrameSequence.EMPTY_SEQUENCE);
   }

   public Layer(FrameSequence sequence) {
      this(0, 0, sequence);
   }

   public Layer(int x, int y) {
      this(x, y, FrameSequence.EMPTY_SEQUENCE);
   }

   public Layer(int x, int y, FrameSequence sequence) {
      this.flags = new byte[7];
      this.timers = new short[3];
      this.colors = GameCanvas.defaultColors;
      this.constraintBounds = new int[]{0, 0, 0, 0};
      this.position = new int[]{0, 0};
      this.lastPosition = new int[]{0, 0};
      this.sortKey = Integer.MAX_VALUE;
      // 5441 sets bits 4096, 1024, 256, 64 and 1, so a new layer starts live (64) and visible (1).
      this.attributes = 5441;
      this.anchor = new int[2];
      this.boundsCache = new int[]{0, 0, 0, 0};
      this.cachedBounds = new int[4];
      this.position[0] = x;
      this.position[1] = y;
      this.lastPosition[0] = x;
      this.lastPosition[1] = y;
      this.layout = sequence;
      this.leftConstraint = null;
      this.topConstraint = null;
      // The sequence must be non-null, since its default bounds are applied here.
      this.layout.applyDefaultBounds();
   }

   public void setLayout(FrameSequence sequence) {
      this.layout = sequence;
      if (this.tracker != null) {
         this.tracker.onSequenceChanged(this, sequence);
      }

   }

   public void setFlag(int flag, boolean enabled) {
      if (enabled) {
         this.attributes = (short)(this.attributes | flag);
      } else {
         this.attributes = (short)(this.attributes & ~flag);
      }

   }

   public boolean draw(int offsetX, int offsetY, Graphics graphics) {
      boolean result = true;
      // An ended layer draws nothing and reports false.
      if ((this.attributes & 64) == 0) {
         return false;
      } else {
         // With period p in flags[3], the visible bit flips each time the counter reaches a
         // multiple of p. For example, p = 5 gives 5 draws shown, then 5 hidden.
         if (this.flags[3] > 0) {
            ++this.flags[2];
            if (this.flags[2] % this.flags[3] == 0) {
               if ((this.attributes & 1) > 0) {
                  this.attributes &= -2;
               } else {
                  this.attributes = (short)(this.attributes | 1);
               }
            }
         }

         if ((this.attributes & 1) > 0) {
            result = this.drawLayout(this.position[0] + offsetX, this.position[1] + offsetY, graphics);
         }

         return result;
      }
   }

   public boolean drawLayout(int x, int y, Graphics graphics) {
      return this.layout.draw(graphics, x, y);
   }

   public boolean step(byte tick) {
      this.flags[5] = tick;
      if ((this.attributes & 64) == 0) {
         return false;
      } else {
         // Refreshes cachedBounds at the old position before this step moves anything.
         this.getLayoutBounds();
         this.lastPosition[0] = this.position[0];
         this.lastPosition[1] = this.position[1];
         // timers[0] is a lifetime countdown; setDuration turns 0 into 1 so the layer ends on the
         // next step.
         if (this.timers[0] > 0 && --this.timers[0] <= 0) {
            return this.abort();
         } else {
            // The command fires once, when the countdown reaches zero. Without a listener, the
            // countdown does not run at all.
            if (this.tracker != null && this.timers[1] > 0 && --this.timers[1] <= 0) {
               this.tracker.onWidgetCommand(this, this.flags[6]);
            }

            if (this.leftConstraint != null) {
               this.leftConstraint.apply();
            }

            if (this.topConstraint != null) {
               this.topConstraint.apply();
            }

            // The layer ends here if the listener returns false or a subclass's isActive returns
            // false.
            if (this.tracker != null && !this.tracker.updateWidget(this)) {
               return this.abort();
            } else if (!this.isActive()) {
               return this.abort();
            } else {
               FrameSequence nextSequence;
               // If advance returns false, the layer takes the chained sequence, or ends when
               // there is none.
               if (!this.layout.stopped && !this.layout.advance(tick)) {
                  nextSequence = this.layout.nextSequence;
                  if (nextSequence == null) {
                     return this.abort();
                  }

                  this.setLayout(nextSequence);
                  if (this.tracker != null) {
                     this.tracker.onSequenceChanged(this, nextSequence);
                  }
               }

               switch(this.flags[0]) {
               // Wrap: passing an edge shifts x by the span. For example, with limits 0..100, x =
               // -3 becomes 97. lastPosition shifts by the same amount, so the difference between
               // the two is kept.
               case 7:
                  if (this.position[0] < this.limits[0]) {
                     this.position[0] += this.limits[2] - this.limits[0];
                     this.lastPosition[0] += this.limits[2] - this.limits[0];
                  } else if (this.position[0] > this.limits[2]) {
                     this.position[0] -= this.limits[2] - this.limits[0];
                     this.lastPosition[0] -= this.limits[2] - this.limits[0];
                  }
                  break;
               // Clamp: x is held at the nearest limit, and lastPosition is left as it was.
               case 9:
                  if (this.position[0] < this.limits[0]) {
                     this.position[0] = this.limits[0];
                  } else if (this.position[0] > this.limits[2]) {
                     this.position[0] = this.limits[2];
                  }
                  break;
               // Leaving the x range ends the layer.
               case 19:
                  if (this.position[0] < this.limits[0] || this.position[0] > this.limits[2]) {
                     return this.abort();
                  }
               }

               // The same three modes apply on the y axis, using limits[1] and limits[3].
               switch(this.flags[1]) {
               case 7:
                  if (this.position[1] < this.limits[1]) {
                     this.position[1] += this.limits[3] - this.limits[1];
                     this.lastPosition[1] += this.limits[3] - this.limits[1];
                  } else if (this.position[1] > this.limits[3]) {
                     this.position[1] -= this.limits[3] - this.limits[1];
                     this.lastPosition[1] -= this.limits[3] - this.limits[1];
                  }
                  break;
               case 9:
                  if (this.position[1] < this.limits[1]) {
                     this.position[1] = this.limits[1];
                  } else if (this.position[1] > this.limits[3]) {
                     this.position[1] = this.limits[3];
                  }
                  break;
               case 19:
                  if (this.position[1] < this.limits[1] || this.position[1] > this.limits[3]) {
                     return this.abort();
                  }
               }

               return true;
            }
         }
      }
   }

   /**
    * Always returns false, so callers can return its result to report that the layer has finished.
    */
   public final boolean abort() {
      this.end(this.tracker);
      return false;
   }

   public boolean isActive() {
      return true;
   }

   /**
    * Refuses an unattached effect with NullPointerException. The previous effect is detached and
    * the new one applied at once. Constraints are recomputed only once cacheHandle is set.
    */
   public void setLeftConstraint(Effect effect) {
      if (effect != null && !effect.isAttached()) {
         throw new NullPointerException();
      } else {
         if (this.leftConstraint != null) {
            this.leftConstraint.detach();
         }

         this.leftConstraint = effect;
         if (this.leftConstraint != null) {
            this.leftConstraint.apply();
         }

         if (this.cacheHandle != null) {
            this.updateConstraints();
         }

      }
   }

   public void setTopConstraint(Effect effect) {
      if (effect != null && !effect.isAttached()) {
         throw new NullPointerException();
      } else {
         if (this.topConstraint != null) {
            this.topConstraint.detach();
         }

         this.topConstraint = effect;
         if (this.topConstraint != null) {
            this.topConstraint.apply();
         }

         if (this.cacheHandle != null) {
            this.updateConstraints();
         }

      }
   }

   public void setLeft(int left) {
      // offset is the frame's left edge relative to position, so the frame's edge lands on left
      // rather than its origin. The other three setters work the same way.
      int offset = this.getBounds()[0] - this.position[0];
      this.position[0] = left - offset;
   }

   public void setRight(int right) {
      int offset = this.getBounds()[0] + this.getBounds()[2] - this.position[0];
      this.position[0] = right - offset;
   }

   public void setTop(int top) {
      int offset = this.getBounds()[1] - this.position[1];
      this.position[1] = top - offset;
   }

   public void setBottom(int bottom) {
      int offset = this.getBounds()[1] + this.getBounds()[3] - this.position[1];
      this.position[1] = bottom - offset;
   }

   /**
    * Builds constraintBounds as the box the whole frame may cover: the effect's bounds for the
    * origin, widened by the frame's extents. For example, an origin range of 10..50 with the frame
    * spanning 4 left and 6 right gives x = 6 and width 50 + 6 - 6 = 50. An axis with no effect
    * takes the current bounds. anchor records the position the box was built from.
    */
   public final void updateConstraints() {
      int minX = this.position[0];
      int maxX = this.position[0];
      if (this.leftConstraint != null) {
         minX = this.leftConstraint.get(1);
         maxX = this.leftConstraint.get(0);
      }

      int minY = this.position[1];
      int maxY = this.position[1];
      if (this.topConstraint != null) {
         minY = this.topConstraint.get(1);
         maxY = this.topConstraint.get(0);
      }

      int leftExtent = this.position[0] - this.getLeft();
      int topExtent = this.position[1] - this.getTop();
      int rightExtent = this.getRight() - this.position[0];
      int bottomExtent = this.getBottom() - this.position[1];
      this.constraintBounds[0] = minX - leftExtent;
      this.constraintBounds[1] = minY - topExtent;
      this.constraintBounds[2] = maxX + rightExtent - this.constraintBounds[0];
      this.constraintBounds[3] = maxY + bottomExtent - this.constraintBounds[1];
      if (this.leftConstraint == null) {
         this.constraintBounds[0] = this.getLeft();
         this.constraintBounds[2] = this.getBounds()[2];
      }

      if (this.topConstraint == null) {
         this.constraintBounds[1] = this.getTop();
         this.constraintBounds[3] = this.getBounds()[3];
      }

      this.anchor[0] = this.position[0];
      this.anchor[1] = this.position[1];
   }

   public FrameSequence getLayout() {
      return this.layout;
   }

   public boolean tryMove(byte tick) {
      if ((this.attributes & 64) == 0) {
         return false;
      } else {
         // Moving needs the subclass and, when present, the listener to agree. A refusal ends the
         // layer.
         boolean movable = this.isMovable();
         if (movable && this.tracker != null) {
            movable = this.tracker.canWidgetMove(this);
         }

         return movable ? true : this.abort();
      }
   }

   public boolean isMovable() {
      return true;
   }

   /**
    * tracker is cleared and both effects are detached before the passed listener is told. Clearing
    * bit 64 makes draw, step and tryMove return false from then on.
    */
   public void end(EventListener listener) {
      this.tracker = null;
      if (this.leftConstraint != null) {
         this.leftConstraint.detach();
         this.leftConstraint = null;
      }

      if (this.topConstraint != null) {
         this.topConstraint.detach();
         this.topConstraint = null;
      }

      this.attributes = (short)(this.attributes & -65);
      if (listener != null) {
         listener.onWidgetEnded(this);
      }

   }

   /**
    * Returns boundsCache, one array reused by every call, so a kept result changes with later
    * calls. It falls back to the layout offsets when the frame has no bounds.
    */
   public int[] getBounds() {
      int[] frameBounds = this.layout.getBounds();
      if (frameBounds == null) {
         return this.getLayoutBounds();
      } else {
         this.boundsCache[0] = frameBounds[0] + this.position[0];
         this.boundsCache[1] = frameBounds[1] + this.position[1];
         this.boundsCache[2] = frameBounds[2];
         this.boundsCache[3] = frameBounds[3];
         return this.boundsCache;
      }
   }

   public final int getLeft() {
      return this.getBounds()[0];
   }

   public final int getRight() {
      return this.getBounds()[0] + this.getBounds()[2];
   }

   public final int getTop() {
      return this.getBounds()[1];
   }

   public final int getBottom() {
      return this.getBounds()[1] + this.getBounds()[3];
   }

   public int[] getLayoutBounds() {
      int[] offsets = this.layout.offsets;
      this.cachedBounds[0] = offsets[0] + this.position[0];
      this.cachedBounds[1] = offsets[1] + this.position[1];
      this.cachedBounds[2] = offsets[2];
      this.cachedBounds[3] = offsets[3];
      return this.cachedBounds;
   }

   /**
    * show also stops blinking and sets bit 4096. hide clears both of these.
    */
   public final void show() {
      this.attributes = (short)(this.attributes | 1);
      this.flags[3] = 0;
      this.attributes |= 4096;
   }

   /**
    * The counter in flags[2] is not reset, so the first flip can come sooner than one full period.
    */
   public final void blink(byte period) {
      this.flags[3] = period;
      this.attributes |= 1;
   }

   public final void hide() {
      this.attributes &= -2;
      this.flags[3] = 0;
      this.attributes &= -4097;
   }

   /**
    * Ends the layer with its own listener, the same way abort does, then sets bit 1024.
    */
   public void dispose() {
      this.end(this.tracker);
      this.attributes |= 1024;
   }

   public short getId() {
      return this.timers[2];
   }

   public void setId(short value) {
      this.timers[2] = value;
   }

   public void onKey(int key) {
   }

   public void onTick(int time) {
   }

   public void setDuration(short delay) {
      if (delay == 0) {
         this.timers[0] = 1;
      } else {
         this.timers[0] = delay;
      }

   }

   public Image toImage() {
      int[] bounds = this.getLayout().getBounds();
      // A frame with no bounds falls back to the layout offsets, as getBounds does.
      if (bounds == null) {
         bounds = this.getLayout().offsets;
      }

      // Builds an image the size of the frame and fills it with colors. The frame is then drawn
      // shifted by its offset so its top-left corner lands at 0,0.
      Image image = GameCanvas.createBuffer(bounds[2], bounds[3], 0);
      Graphics graphics = image.getGraphics();
      graphics.setColor(this.colors[0], this.colors[1], this.colors[2]);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      this.getLayout().draw(image.getGraphics(), 0 - bounds[0], 0 - bounds[1]);
      return image;
   }

   /**
    * step sends the command after delay ticks, but only while a listener is set. A delay of 0
    * never fires.
    */
   public void postEvent(short delay, byte command) {
      this.timers[1] = delay;
      this.flags[6] = command;
   }
}
