/*
 * Wires the MIDlet lifecycle to one canvas. startApp sets the shared canvas settings: resource
 * root, no alpha, a 208 by 208 screen and an origin offset. On the first start it creates a
 * LevelMenu, shows it and starts it; on later starts it resumes that canvas. pauseApp marks the
 * canvas paused and pauses it. destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
   private GameCanvas canvas;

   public MenuMIDlet() {
   }
   public void startApp() {
      GameCanvas.resourceRoot = "/";
      GameCanvas.useAlpha = false;
      GameCanvas.screenWidth = 208;
      GameCanvas.screenHeight = 208;
      GameCanvas.originX = -6;
      GameCanvas.originY = -7;

      if (this.canvas == null) {
         this.canvas = new LevelMenu(this, -1, -1);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      } else {
         // If no pauseApp came first, the canvas is paused here, so resumeGame is always preceded
         // by a pause.
         if (!this.canvas.paused) {
            this.canvas.pauseGame();
         }

         this.canvas.resumeGame();
         this.canvas.paused = false;
      }

   }

   public void pauseApp() {
      if (this.canvas != null) {
         this.canvas.paused = true;
         this.canvas.pauseGame();
      }

   }

   public void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.shutdown();
      }
   }
}
