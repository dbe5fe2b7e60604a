/*
 * Draws one rectangle in a single RGB colour, either filled or outlined, shifted by the offset the
 * caller passes to draw. Position and size live in rect as x, y, width and height.
 */
import javax.microedition.lcdui.Graphics;

public class Background implements Drawable {
   public int[] rect;
   /**
    * This holds the same array as GameCanvas.defaultColors until setColor replaces it. draw reads
    * indices 0, 1 and 2 as red, green and blue.
    */
   public int[] color = GameCanvas.defaultColors;
   public boolean filled = true;

   public Background(int x, int y, int w, int h) {
      this.rect = GameCanvas.createRect(x, y, w, h);
   }

   public Background() {
      this(0, 0, 0, 0);
   }

   public boolean draw(Graphics graphics, int offsetX, int offsetY) {
      graphics.setColor(this.color[0], this.color[1], this.color[2]);
      if (this.isFilled()) {
         graphics.fillRect(this.rect[0] + offsetX, this.rect[1] + offsetY, this.rect[2], this.rect[3]);
      } else {
         graphics.drawRect(this.rect[0] + offsetX, this.rect[1] + offsetY, this.rect[2], this.rect[3]);
      }

      return true;
   }

   /**
    * Writes into the existing rect array in place, so a caller that kept the array returned by
    * getBounds sees the new values.
    */
   public void setRect(int x, int y, int w, int h) {
      this.rect[0] = x;
      this.rect[1] = y;
      this.rect[2] = w;
      this.rect[3] = h;
   }

   public int[] getBounds() {
      return this.rect != null ? this.rect : Container.EMPTY_BOUNDS;
   }

   public void setColor(int[] color) {
      this.color = color;
   }

   public void setFilled(boolean filled) {
      this.filled = filled;
   }

   public boolean isFilled() {
      return this.filled;
   }
}
