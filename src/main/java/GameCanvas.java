import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: the frame loop, the shown layers, the keys, and the fixed-point and colour
 * helpers that the layers share.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public static String resourceRoot = "/";
   public static boolean useAlpha;
   public static int screenWidth;
   public static int screenHeight;
   public static int originX;
   public static int originY;

   /** Fixed point numbers keep 16 bits of fraction. */
   public static final int FIXED_ONE = 1 << 16;
   /** The smallest fixed-point step. */
   public static final int fixedMargin = 1;
   /** The widest bounds a value can move between without overflowing by one more step. */
   public static final int minBound = -0x3FFFFFFF;
   public static final int maxBound = 0x3FFFFFFF;

   public static final int[] defaultColors = {0, 0, 0};
   public static final int initialScore = 0;
   public static int platform = 0;
   public static Graphics screenGraphics;
   public static int[] screenClip = new int[4];
   /** Nonzero while the phone has the MIDlet paused. */
   public static int pauseState;
   public static boolean soundEnabled = true;
   public static boolean debug;
   public static GameView audio;
   /** The image loaded last. */
   public static Image spriteSheet;

   private static final Random random = new Random();
   private static final Hashtable colorTable = new Hashtable();

   public String debugText = "";
   public boolean paused;
   public int[] viewport;
   /** Set while a requested repaint has not been painted yet. */
   public boolean needsRepaint;
   /** A further area to repaint once, or null. */
   public int[] repaintArea;
   /** A key press that the loop has not handled yet. */
   public boolean keyLatched;

   private MIDlet midlet;
   private final Object lock = new Object();
   private final Vector shownLayers = new Vector();
   private final Vector heldKeys = new Vector();
   private final Vector keyEvents = new Vector();
   private int[] backgroundColor;
   private int keyMask;
   private boolean running;
   private Timer timer;

   /** A width or height below zero takes the screen's. */
   public GameCanvas(MIDlet midlet, int width, int height) {
      this.midlet = midlet;
      instance = this;
      // screenWidth and screenHeight must be set before this runs, or a negative size gives 0.
      this.viewport = new int[]{0, 0, width < 0 ? screenWidth : width, height < 0 ? screenHeight : height};
      // This runs before the subclass's field initialisers, so createSoundPlayer cannot rely on
      // them.
      audio = this.createSoundPlayer();
   }

   public MIDlet getMidlet() {
      return this.midlet;
   }

   public abstract GameView createSoundPlayer();

   public abstract void startGame();

   public abstract void handleKey(int keyCode);

   public abstract void onKeyRepeat(int keyCode);

   /**
    * Starts the game and its frame loop: a thread that waits on this canvas and is woken by a
    * NotifyTask every 50 ms.
    */
   public void start() {
      audio.prepare(this, true);
      // Built under the lock that paint and nextFrame take, so neither sees a half-built game.
      synchronized(this.lock) {
         this.startGame();
      }

      // Set before the thread starts, or run would leave its loop at once.
      this.running = true;
      new Thread(this).start();
      this.timer = new Timer();
      this.timer.schedule(new NotifyTask(this), 50L, 50L);
   }

   public void run() {
      while(this.running) {
         synchronized(this) {
            try {
               // Woken by the timer task every 50 ms, or by shutdown.
               this.wait();
            } catch (InterruptedException e) {
            }
         }

         pauseState = this.paused ? 1 : 0;
         // running is checked again because shutdown's notify also wakes the loop, and no frame
         // must follow it.
         if (this.running && pauseState == 0) {
            this.nextFrame();
         }
      }
   }

   /** Hands on the keys, steps the shown layers and asks for a repaint. */
   private void nextFrame() {
      synchronized(this.lock) {
         while(!this.keyEvents.isEmpty()) {
            // Events are handled oldest first. Type 8 is a press, anything else a repeat.
            int[] event = (int[])this.keyEvents.elementAt(0);
            this.keyEvents.removeElementAt(0);
            if (event[0] == 8) {
               this.handleKey(event[1]);
            } else {
               this.onKeyRepeat(event[1]);
            }

            this.keyLatched = false;
         }

         // The loop works on a copy, so a layer removed during its step does not shift the loop.
         Container[] layers = this.getShownLayers();
         int i = layers.length;

         while(--i >= 0) {
            // tick counts on as an int, but the layer gets only its low 8 bits: after 127 comes
            // -128.
            if (!layers[i].step((byte)++layers[i].tick)) {
               this.removeLayer(layers[i]);
            }
         }
      }

      // A one-off area, dropped once it has been asked for.
      if (this.repaintArea != null) {
         this.repaint(this.repaintArea[0], this.repaintArea[1], this.repaintArea[2], this.repaintArea[3]);
         this.repaintArea = null;
      }

      // No new full repaint is queued until paint clears the flag, so a slow paint is not asked
      // for again every 50 ms.
      if (!this.needsRepaint) {
         this.needsRepaint = true;
         this.repaint(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
      }
   }

   private Container[] getShownLayers() {
      Container[] layers = new Container[this.shownLayers.size()];
      this.shownLayers.copyInto(layers);
      return layers;
   }

   public void pauseGame() {
   }

   public void resumeGame() {
      this.resetKeys();
      // After a pause the whole screen is painted again once.
      this.repaintArea = new int[]{0, 0, screenWidth, screenHeight};
   }

   /** Stops the frame loop and the sounds. */
   public void shutdown() {
      this.running = false;
      if (this.timer != null) {
         this.timer.cancel();
      }

      synchronized(this) {
         // Wakes the loop so it sees running is false and ends.
         this.notify();
      }

      audio.stopAll();
   }

   /** Shown layers are stepped and drawn in the order they were shown. */
   public void showLayer(Container layer) {
      this.shownLayers.addElement(layer);
   }

   public void removeLayer(Container layer) {
      this.shownLayers.removeElement(layer);
   }

   /** The colour the viewport is cleared with before drawing, or null for no clearing. */
   public void setBackgroundColor(int[] rgb) {
      this.backgroundColor = rgb;
   }

   public void paint(Graphics g) {
      synchronized(this.lock) {
         screenGraphics = g;
         g.setClip(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
         if (this.backgroundColor != null) {
            g.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
            g.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
         }

         // Layers draw relative to the origin. screenClip holds the clip in those shifted
         // coordinates.
         g.translate(originX, originY);
         screenClip[0] = g.getClipX();
         screenClip[1] = g.getClipY();
         screenClip[2] = g.getClipWidth();
         screenClip[3] = g.getClipHeight();
         Container[] layers = this.getShownLayers();

         for(int i = 0; i < layers.length; ++i) {
            if (!layers[i].draw(0, 0, g)) {
               this.removeLayer(layers[i]);
            }
         }

         // Undone before the debug text, so the text sits at the screen's top left corner.
         g.translate(-originX, -originY);
         if (debug) {
            g.setColor(0xFFFFFF);
            g.drawString(this.debugText, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         // Cleared here so that nextFrame may ask for the next full repaint.
         this.needsRepaint = false;
      }
   }

   protected void keyPressed(int keyCode) {
      // Each press adds one entry and each release removes one. keyLatched is set even when the
      // mask passes nothing on.
      this.heldKeys.addElement(new Integer(keyCode));
      this.keyLatched = true;
      if ((this.keyMask & 8) != 0) {
         this.keyEvents.addElement(new int[]{8, keyCode});
      }
   }

   protected void keyRepeated(int keyCode) {
      if ((this.keyMask & 16) != 0) {
         this.keyEvents.addElement(new int[]{16, keyCode});
      }
   }

   protected void keyReleased(int keyCode) {
      // removeElement matches by equals, so a new Integer finds the held one.
      this.heldKeys.removeElement(new Integer(keyCode));
   }

   /** Bit 8 hands key presses on to handleKey, bit 16 repeats to onKeyRepeat. */
   public void setKeyMask(int mask) {
      this.keyMask = mask;
   }

   /** True while a key with this code, or with this game action, is held. */
   public boolean isKeyDown(int key) {
      int i = this.heldKeys.size();

      while(--i >= 0) {
         int code = ((Integer)this.heldKeys.elementAt(i)).intValue();
         if (code == key) {
            return true;
         }

         try {
            // getGameAction throws for codes that are no key; such codes can only match directly.
            if (this.getGameAction(code) == key) {
               return true;
            }
         } catch (IllegalArgumentException e) {
         }
      }

      return false;
   }

   public void resetKeys() {
      this.heldKeys.removeAllElements();
      this.keyLatched = false;
   }

   public int getVisibleHeight() {
      return screenHeight;
   }

   /** Player events of the sound clips: 2 end, 1 stopped, 6 started. */
   public void onSequenceEvent(int id, int event) {
   }

   public static int scale(int value) {
      return value << 16;
   }

   public static int unscale(int value) {
      // This is an arithmetic shift, so it rounds down: -1.5 (-98304) gives -2.
      return value >> 16;
   }

   public static int fixedMul(int a, int b) {
      // The product is taken as a long so it cannot overflow: 1.5 * 2.0 is 98304 * 131072 >> 16 =
      // 196608, which is 3.0.
      return (int)((long)a * (long)b >> 16);
   }

   public static int fixedDiv(int a, int b) {
      // 3.0 / 2.0 is (196608 << 16) / 131072 = 98304, which is 1.5. A b of 0 throws
      // ArithmeticException.
      return (int)(((long)a << 16) / (long)b);
   }

   public static int add(int a, int b) {
      return a + b;
   }

   public static int powerOf(int base, int exponent) {
      int result = 1;

      // An exponent of 0 or below gives 1. Large results wrap.
      while(--exponent >= 0) {
         result *= base;
      }

      return result;
   }

   /** 0 to n - 1; 0 when n is 0. */
   public static int random(int n) {
      // nextInt throws for a negative n.
      return n == 0 ? 0 : random.nextInt(n);
   }

   public static int[] createRect(int x, int y, int w, int h) {
      return new int[]{x, y, w, h};
   }

   /** Each channel plus its step, at most 255. */
   public static int[] nextColors(int[] colors, int[] steps) {
      int[] next = new int[colors.length];
      int i = colors.length;

      while(--i >= 0) {
         // 250 plus a step of 10 gives 255.
         next[i] = Math.min(255, colors[i] + steps[i]);
      }

      return next;
   }

   /** Darker by the amounts, at least 0. */
   public static int[] tintRgb(int[] rgb, int[] amounts) {
      int[] darker = new int[rgb.length];
      int i = rgb.length;

      while(--i >= 0) {
         // 30 less 55 gives 0.
         darker[i] = Math.max(0, rgb[i] - amounts[i]);
      }

      return darker;
   }

   public static void store(int[] key, int[] rgb) {
      // Arrays match by identity, so getOr finds the colour only when given the same array object.
      colorTable.put(key, rgb);
   }

   public static int[] getOr(int[] key, int[] fallback) {
      int[] rgb = (int[])colorTable.get(key);
      return rgb != null ? rgb : fallback;
   }

   public static Image createImage(String name) throws IOException {
      spriteSheet = Image.createImage(resourceRoot + name);
      return spriteSheet;
   }

   /** A mutable image filled with the colour. */
   public static Image createBuffer(int width, int height, int rgb) {
      // A mutable image from Image.createImage starts white; the fill gives it the colour.
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(rgb);
      g.fillRect(0, 0, width, height);
      return image;
   }
}
