/**
 * Base for a per-axis effect owned by a Layer. It keeps a lower and an upper bound plus three more
 * settings, all read and written by index through set and get. Changing either bound makes the
 * owner recompute its constraint box. Subclasses supply apply, which the owner runs on each step.
 * check asks the owner's listener whether a move in a given direction may go ahead.
 */
public abstract class Effect {
   public Layer owner;
   public int minA;
   public int lowerBound;
   public int upperBound;
   public int maxB = 18;
   public int edgeMode;
   public int type = 17;

   /**
    * Types 15 and 16 start with both bounds at the owner's x or y; other types get a very wide
    * range. set for indices 0 and 1 calls owner.updateConstraints, so owner must be non-null
    * here.
    */
   public Effect(Layer owner, int type) {
      this.owner = owner;
      this.type = type;
      switch(type) {
      case 15:
         this.set(1, this.owner.position[0]);
         this.set(0, this.owner.position[0]);
         break;
      case 16:
         this.set(1, this.owner.position[1]);
         this.set(0, this.owner.position[1]);
         break;
      default:
         // With a lower bound of -1073741824 and an upper bound of Integer.MAX_VALUE, the axis is
         // in effect unbounded.
         this.set(1, -1073741824);
         this.set(0, Integer.MAX_VALUE);
      }

   }

   /**
    * Index 0 is upperBound, 1 is lowerBound, 2 is maxB, 3 is minA and 4 is edgeMode. Any other
    * index changes nothing and returns false.
    */
   public boolean set(int index, int value) {
      switch(index) {
      case 0:
         this.upperBound = value;
         this.owner.updateConstraints();
         return true;
      case 1:
         this.lowerBound = value;
         this.owner.updateConstraints();
         return true;
      case 2:
         this.maxB = value;
         return true;
      case 3:
         this.minA = value;
         return true;
      case 4:
         this.edgeMode = value;
         return true;
      default:
         return false;
      }
   }

   /**
    * Uses the same indices as set, plus 5 for type. Any other index returns -1, which a stored
    * value could also hold.
    */
   public int get(int index) {
      switch(index) {
      case 0:
         return this.upperBound;
      case 1:
         return this.lowerBound;
      case 2:
         return this.maxB;
      case 3:
         return this.minA;
      case 4:
         return this.edgeMode;
      case 5:
         return this.type;
      default:
         return -1;
      }
   }

   public abstract void apply();

   public final boolean check(int direction) {
      // Needs an attached owner. If the owner has no listener, every direction is allowed.
      return this.owner.tracker != null ? this.owner.tracker.onNavigate(this.owner, this.type, direction) : true;
   }

   public final void detach() {
      this.owner = null;
   }

   public final boolean isAttached() {
      return this.owner != null;
   }

   /**
    * Re-attaching resets maxB to 18 but keeps the earlier bounds, minA and edgeMode.
    */
   public void attach(Layer owner, int type) {
      this.owner = owner;
      this.type = type;
      this.maxB = 18;
   }
}
