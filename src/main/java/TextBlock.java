/*
 * Wraps the text into lines on first use and caches them. setFont and setWidth drop the cache
 * because only they change where lines break. getBounds measures the cached lines. draw fills that
 * box with the background, then writes each line one font height below the last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped at spaces to a width, drawn from (0, 0) over its background.
 */
public class TextBlock implements Drawable {
   private String text;
   private int[] color = GameCanvas.defaultColors;
   private int[] background;
   private Font font = Font.getDefaultFont();
   /**
    * Until setWidth is called nothing wraps, so the text stays on one line.
    */
   private int width = Integer.MAX_VALUE;
   private Vector lines;
   /**
    * The same array is returned on every call; only width and height are set, so x and y stay 0.
    */
   private int[] bounds = new int[4];

   public TextBlock(String text) {
      this.text = text;
   }

   public void setColor(int[] rgb) {
      this.color = rgb;
   }

   public void setFont(Font font) {
      this.font = font;
      this.lines = null;
   }

   public void setBackground(int[] rgb) {
      this.background = rgb;
   }

   public void setWidth(int width) {
      this.width = width;
      this.lines = null;
   }

   /** Breaks the text into lines no wider than the width; a longer single word keeps a line. */
   private Vector getLines() {
      if (this.lines == null) {
         this.lines = new Vector();
         String line = "";
         int start = 0;

         while(start < this.text.length()) {
            int end = this.text.indexOf(' ', start);
            if (end < 0) {
               end = this.text.length();
            }

            String word = this.text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The empty-line check keeps a word wider than the width on a line of its own, rather
            // than adding an empty line before it.
            if (line.length() > 0 && this.font.stringWidth(joined) > this.width) {
               this.lines.addElement(line);
               line = word;
            } else {
               line = joined;
            }

            // Skips the space, and after the last word start passes the length. Two spaces in a
            // row give an empty word, so both spaces are kept.
            start = end + 1;
         }

         // The last line is always added, so empty text gives one empty line that is one font
         // high.
         this.lines.addElement(line);
      }

      return this.lines;
   }

   public boolean draw(Graphics g, int parX, int parY) {
      int[] box = this.getBounds();
      if (this.background != null) {
         g.setColor(this.background[0], this.background[1], this.background[2]);
         g.fillRect(parX, parY, box[2], box[3]);
      }

      g.setFont(this.font);
      g.setColor(this.color[0], this.color[1], this.color[2]);
      Vector wrapped = this.getLines();

      for(int i = 0; i < wrapped.size(); ++i) {
         g.drawString((String)wrapped.elementAt(i), parX, parY + i * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      return true;
   }

   /** As wide as the widest line. */
   public int[] getBounds() {
      Vector wrapped = this.getLines();
      int widest = 0;
      int i = wrapped.size();

      while(--i >= 0) {
         widest = Math.max(widest, this.font.stringWidth((String)wrapped.elementAt(i)));
      }

      this.bounds[2] = widest;
      this.bounds[3] = wrapped.size() * this.font.getHeight();
      return this.bounds;
   }
}
