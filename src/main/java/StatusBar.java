import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The bar at the foot of a level: filled with color, edged with the layer colors, showing the
 * score on the left and the current message in the middle.
 */
public class StatusBar extends Container {
   private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public int color;
   public int score;
   public String message;

   public StatusBar(int x, int y, int w, int h) {
      super(x, y, w, h);
   }

   public void setColor(int[] rgb) {
      // drawLayout reads three channels from colors, so this must be set before the bar is first
      // drawn.
      super.colors = rgb;
   }

   public boolean drawLayout(int x, int y, Graphics graphics) {
      graphics.setColor(this.color);
      graphics.fillRect(x, y, super.size[0], super.size[1]);
      graphics.setColor(super.colors[0], super.colors[1], super.colors[2]);
      // A one-pixel line along the top edge. size[0] - 1 is the last pixel of the row.
      graphics.drawLine(x, y, x + super.size[0] - 1, y);
      graphics.setFont(FONT);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(String.valueOf(this.score), x + 8, y + 1, Graphics.TOP | Graphics.LEFT);
      if (this.message != null) {
         graphics.drawString(this.message, x + super.size[0] / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
      }

      // A Container background, if one were set, would paint over the bar. Children are drawn on
      // top of it.
      return super.drawLayout(x, y, graphics);
   }
}
