/*
 * Draws a non-negative integer as a row of fixed-width digits from one FrameSequence, where frame
 * n shows digit n. The constructor and setLayout measure one digit from the sequence's default
 * bounds. setValue wraps or clamps its input into the range the digit count allows. drawLayout
 * walks the places from most to least significant and can skip leading zeros. getBounds rebuilds
 * its cached box on each call and centres it on position when align is 2.
 */
import javax.microedition.lcdui.Graphics;

public class Counter extends Layer {
   public int width;
   public int maxValue;
   public int value;
   public int digitWidth;
   public int[] bounds = new int[4];
   private int lastInput = 0;
   private int align = 0;
   private int leadingMode = 0;
   /**
    * With mode 2, setValue wraps by modulo. Any other mode clamps to maxValue - 1.
    */
   private int wrapMode = 2;

   public Counter(int x, int y, int digits, FrameSequence sequence) {
      super(x, y);
      this.setLayout(sequence);
      // The sequence is stopped so digits change only through setFrame in drawLayout.
      this.getLayout().stop();
      // maxValue is 10 to the power of digits. For example, 3 digits give 1000, so shown values
      // run from 0 to 999.
      this.maxValue = GameCanvas.powerOf(10, digits);
      this.width = digits;
      this.value = 0;
      this.getLayout().applyDefaultBounds();
      this.digitWidth = this.getLayout().getBounds()[2];
      // The setLayout call above ran before width was set, so it computed a width of 0. It is
      // recomputed here with the real digit count.
      this.bounds[2] = this.digitWidth * digits;
      this.bounds[3] = this.getLayout().getBounds()[3];
      this.setFlag(1024, false);
   }

   public void setLayout(FrameSequence sequence) {
      super.setLayout(sequence);
      sequence.applyDefaultBounds();
      this.digitWidth = sequence.getBounds()[2];
      this.bounds[2] = this.digitWidth * this.width;
      this.bounds[3] = sequence.getBounds()[3];
   }

   public void setValue(int input) {
      this.lastInput = input;
      if (this.wrapMode == 2) {
         // For example, with maxValue 1000, 1234 becomes 234. Java's % keeps the sign, so -5 stays
         // -5 and is raised to 0 below.
         this.value = input % this.maxValue;
      } else {
         this.value = input;
         if (this.value >= this.maxValue) {
            this.value = this.maxValue - 1;
         }
      }

      if (this.value < 0) {
         this.value = 0;
      }

   }

   /**
    * Mode 1 hides leading zeros.
    */
   public void setLeadingMode(int mode) {
      this.leadingMode = mode;
   }

   /**
    * Starts the cached bounds array afresh; getBounds fills it on the next call.
    */
   public void adjustWidth(int extra) {
      this.bounds = new int[4];
      this.digitWidth = this.getLayout().getBounds()[2];
      // A positive extra spaces the digits apart and a negative one overlaps them. getBounds uses
      // this widened step for the total width.
      this.digitWidth += extra;
   }

   public boolean drawLayout(int x, int y, Graphics graphics) {
      int drawX = x;
      // The loop starts at the place value of the leading digit. With maxValue 1000 it visits 100,
      // 10 and 1.
      int divisor = this.maxValue / 10;
      int remaining = this.value;
      int skipped = 0;
      int digit = 0;
      int drawn = 0;
      FrameSequence sequence = this.getLayout();
      if (this.align == 2) {
         drawX -= this.getBounds()[2] / 2;
      }

      while(divisor >= 1) {
         digit = remaining / divisor;
         remaining -= digit * divisor;
         // A zero is skipped only when leadingMode is set, it is not the units place, and no
         // non-zero digit precedes it. For example, 7 in three digits draws only "7", while 105
         // still draws its middle zero.
         if (this.leadingMode != 0 && divisor != 1 && this.value < divisor * 10 && digit <= 0) {
            if (this.leadingMode == 1 && this.align == 1) {
               // In mode 1 with align 1, each skipped place still advances by one digit width, so
               // the drawn digits end where a full-width number would.
               drawX += this.digitWidth;
            }
         } else {
            sequence.setFrame(digit);
            sequence.draw(graphics, drawX, y);
            drawX += this.digitWidth;
         }

         divisor /= 10;
      }

      return true;
   }

   public int[] getBounds() {
      if (this.bounds == null) {
         this.bounds = new int[4];
      }

      this.bounds[0] = super.position[0] + this.getLayout().getBounds()[0];
      this.bounds[1] = super.position[1] + this.getLayout().getBounds()[1];
      this.bounds[2] = this.width * this.digitWidth;
      this.bounds[3] = this.getLayout().getBounds()[3];
      if (this.align == 2) {
         // When centred, x sits half the width left of position, matching the shift in drawLayout.
         this.bounds[0] = super.position[0] - this.bounds[2] / 2;
      }

      return this.bounds;
   }
}
