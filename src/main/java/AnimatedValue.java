/**
 * Moves the owner layer along one axis, the x coordinate when type is 15 and the y coordinate
 * otherwise, by adding speed to a value held in GameCanvas.scale units on each apply. When the
 * value passes minValue or maxValue while heading toward it, it bounces back, and bounceCount is
 * counted against limit. Once the limit is passed, edgeMode picks the reaction: 7 jumps to the
 * opposite bound, 9 clamps and stops, and any other mode resets that bound to the GameCanvas
 * default. A false result from check ends apply before the position is written. lastValue holds
 * the last unscaled position written, so a move made elsewhere is picked up before the next step.
 */
public class AnimatedValue extends Effect {
   public int value;
   public int lastValue;
   public int minValue;
   public int maxValue;
   public int speed;
   public int bounceCount;
   // 127 means no bounce limit
   public int limit;

   public AnimatedValue(Layer owner, int type) {
      super(owner, type);
      this.bounceCount = 0;
      this.limit = 127;
      // setup also sets limit back to 127, so it can be called again later to rebind the effect to
      // another layer or axis.
      this.setup(owner, type);
   }

   public void setup(Layer owner, int type) {
      super.attach(owner, type);
      super.minA = 0;
      this.speed = 0;
      super.lowerBound = Integer.MIN_VALUE;
      super.upperBound = Integer.MAX_VALUE;
      this.minValue = GameCanvas.minBound;
      this.maxValue = GameCanvas.maxBound;
      super.edgeMode = 10;
      this.limit = 127;
      if (type == 15) {
         this.value = GameCanvas.scale(owner.position[0]);
      } else {
         this.value = GameCanvas.scale(owner.position[1]);
      }

   }

   public void apply() {
      // When speed is zero or there is no owner, nothing changes and lastValue keeps its old
      // value.
      if (this.speed != 0 && super.owner != null) {
         if (super.type == 15) {
            // This only matches when the owner's coordinate still equals what apply last wrote.
            // Any other value means the layer was moved elsewhere, so value is reloaded from it
            // before stepping.
            if (this.lastValue != super.owner.position[0]) {
               this.value = GameCanvas.scale(super.owner.position[0]);
            }
         } else if (this.lastValue != super.owner.position[1]) {
            this.value = GameCanvas.scale(super.owner.position[1]);
         }

         this.value += this.speed;
         // A value below the minimum only counts when speed is still negative, so a value that is
         // already returning is left alone.
         if (this.value < this.minValue && this.speed < 0) {
            ++this.bounceCount;
            // With limit 2, the first two crossings bounce, and on the third bounceCount is 3 > 2,
            // so edgeMode decides.
            if (this.bounceCount <= this.limit || this.limit == 127) {
               this.value = this.minValue;
               this.speed = Math.abs(this.speed);
               // A false result returns before the write-back, so the owner keeps its previous
               // coordinate for this call.
               if (!this.check(1)) {
                  return;
               }
            } else {
               switch(super.edgeMode) {
               case 7:
                  if (this.check(7)) {
                     if (this.speed < 0) {
                        this.value = this.maxValue;
                     }
                     break;
                  }

                  return;
               case 9:
                  this.value = this.minValue;
                  if (this.check(9)) {
                     this.speed = 0;
                     break;
                  }

                  return;
               default:
                  this.minValue = GameCanvas.minBound;
                  if (!this.check(10)) {
                     return;
                  }
               }
            }
         } else if (this.value > this.maxValue && this.speed > 0) {
            ++this.bounceCount;
            if (this.bounceCount <= this.limit || this.limit == 127) {
               this.value = this.maxValue;
               this.speed = 0 - this.speed;
               if (!this.check(0)) {
                  return;
               }
            } else {
               switch(super.edgeMode) {
               case 7:
                  if (this.check(7)) {
                     if (this.speed > 0) {
                        this.value = this.minValue;
                     }
                     break;
                  }

                  return;
               case 9:
                  this.value = this.maxValue;
                  if (this.check(9)) {
                     this.speed = 0;
                     break;
                  }

                  return;
               default:
                  this.maxValue = GameCanvas.maxBound;
                  if (!this.check(10)) {
                     return;
                  }
               }
            }
         }

         // The position is written unscaled, and the same number is kept in lastValue for the
         // resync check.
         this.lastValue = GameCanvas.unscale(this.value);
         // This uses get(5), not type, to pick the axis it writes back.
         if (this.get(5) == 15) {
            super.owner.position[0] = this.lastValue;
         } else {
            super.owner.position[1] = this.lastValue;
         }

      }
   }

   /**
    * Key 3 gives speed converted back with unscale. The other local keys return raw internal
    * values, and unknown keys go to Effect.
    */
   public int get(int key) {
      switch(key) {
      case 3:
         return GameCanvas.unscale(this.speed);
      case 2212041:
         return this.value;
      case 10220220:
         return this.speed;
      case 10220222:
         return this.limit;
      default:
         return super.get(key);
      }
   }

   /**
    * Keys 0 and 1 keep the raw bound in Effect and the scaled one here. The method returns true
    * for every key.
    */
   public boolean set(int key, int newValue) {
      switch(key) {
      case 0:
         super.upperBound = newValue;
         this.maxValue = GameCanvas.scale(newValue);
         break;
      case 1:
         super.lowerBound = newValue;
         this.minValue = GameCanvas.scale(newValue);
         break;
      case 3:
         this.speed = GameCanvas.scale(newValue);
         break;
      case 2212041:
         this.value = newValue;
         break;
      case 10220220:
         this.speed = newValue;
         break;
      case 10220222:
         this.limit = newValue;
         break;
      default:
         super.set(key, newValue);
      }

      return true;
   }
}
