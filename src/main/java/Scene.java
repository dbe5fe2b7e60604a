/*
 * Abstract GameScreen holding an image and a target Container. While state is -100, key codes 8,
 * 15, 17 and 53 activate the target. release drops both the instance image and the class-wide
 * image before the parent release runs.
 */
import javax.microedition.lcdui.Image;

public abstract class Scene extends GameScreen {
   public Image image;
   public int zOrder = -1;
   public Container target;
   private int speed;
   private boolean initialized = false;
   private static Image sharedImage;

   public Scene(MenuScreen menu) {
      super(menu);
   }

   public void release() {
      this.image = null;
      sharedImage = null;
      super.release();
   }

   public int getSpeed() {
      return this.speed;
   }

   public void handleKey(int keyCode) {
      if (super.state == -100) {
         switch(keyCode) {
         case 8:
         case 15:
         case 17:
         case 53:
            // Each listed key falls through to this call. target must be set before such a key
            // arrives.
            this.target.activate();
         default:
         }
      }
   }

   public Image getImage() {
      return this.image;
   }
}
