import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts MenuMIDlet on MicroEmulator with no window, as the phone does, and presses its keys.
 */
public class Phone {
   /**
    * Limit for every wait. A wait that runs past it fails the test.
    */
   public static final long TIMEOUT_MS = 10000;

   public interface Condition {
      boolean holds() throws Exception;
   }

   /** A first start on a phone with no saved records. */
   public static LevelMenu start() throws Exception {
      stop();
      // Removes the emulator's files under the home folder, record stores included, so the next
      // run is a first start.
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      return restart();
   }

   /** Starts the MIDlet again; the record stores are kept, as on a phone. */
   public static LevelMenu restart() throws Exception {
      stop();
      // The "--rms file" option keeps record stores on disk between runs. The system class loader
      // makes GameCanvas.instance the same static the tests read.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "MenuMIDlet"});
      waitFor(new Condition() {
         public boolean holds() {
            // State 2 is the splash.
            return GameCanvas.instance != null && ((MenuScreen)GameCanvas.instance).state == 2;
         }
      });
      return (LevelMenu)GameCanvas.instance;
   }

   /**
    * Stops the frame loop of the MIDlet started last, once the frame under way, its saves
    * included, has ended.
    */
   private static void stop() throws Exception {
      if (GameCanvas.instance != null) {
         GameCanvas.instance.shutdown();
         waitForFrame(GameCanvas.instance);
      }

      // Cleared so that the wait in restart sees the new instance, not the one just stopped.
      GameCanvas.instance = null;
   }

   private static void delete(File file) {
      // listFiles gives null for a plain or missing file. Children are deleted first because
      // File.delete fails on a folder that is not empty.
      File[] files = file.listFiles();
      int i = files == null ? 0 : files.length;
      while(--i >= 0) {
         delete(files[i]);
      }

      file.delete();
   }

   public static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + TIMEOUT_MS;
      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         // Polls every 20 ms.
         Thread.sleep(20);
      }
   }

   /** Waits until the frame under way, its saves included, has ended. */
   public static void waitForFrame(GameCanvas canvas) throws Exception {
      // Entering and leaving the canvas's lock blocks until the frame loop lets go of it.
      synchronized(get(canvas, "lock")) {
      }
   }

   public static void waitForState(final MenuScreen menu, final int state) throws Exception {
      waitFor(new Condition() {
         public boolean holds() {
            return menu.state == state;
         }
      });
   }

   /** Presses and releases a key given by its game action, once the loop has handled it. */
   public static void press(MenuScreen menu, int gameAction) throws Exception {
      key(menu, menu.getKeyCode(gameAction));
   }

   public static void key(final MenuScreen menu, int keyCode) throws Exception {
      // The release is sent only after the loop has cleared keyLatched, so the press is handled
      // before the release comes.
      menu.keyPressed(keyCode);
      waitFor(new Condition() {
         public boolean holds() {
            return !menu.keyLatched;
         }
      });
      menu.keyReleased(keyCode);
   }

   /** Skips the splash screen. */
   public static LevelMenu startAtMenu() throws Exception {
      LevelMenu menu = start();
      press(menu, Canvas.FIRE);
      waitForState(menu, 3);
      return menu;
   }

   /** Slides the level buttons until the level is shown. */
   public static void showLevel(MenuScreen menu, int level) throws Exception {
      // The level must be a valid index, or this never returns.
      while(menu.selectedIndex != level) {
         press(menu, Canvas.RIGHT);
         waitForState(menu, 10);
      }
   }

   /** Chooses the level shown: its button blinks, then the options slide in. */
   public static void openOptions(MenuScreen menu) throws Exception {
      press(menu, Canvas.FIRE);
      waitForState(menu, 11);
   }

   /** Slides the options to the item, an index of optionItems. */
   public static void select(MenuScreen menu, int item) throws Exception {
      // Frames are compared by reference.
      while(menu.optionsGroup.getCurrentFrame() != menu.optionItems[item]) {
         press(menu, Canvas.RIGHT);
         waitForState(menu, 11);
      }
   }

   /** Selects the item and chooses it. */
   public static void choose(final MenuScreen menu, int item) throws Exception {
      select(menu, item);
      press(menu, Canvas.FIRE);
      waitFor(new Condition() {
         public boolean holds() {
            // State 18 lasts while the choice is taken.
            return menu.state != 18;
         }
      });
   }

   /** Shows the level's options and plays it; returns the running level. */
   public static GameScreen play(MenuScreen menu, int level, int item) throws Exception {
      showLevel(menu, level);
      openOptions(menu);
      choose(menu, item);
      waitForState(menu, 7);
      return (GameScreen)menu.currentLayer;
   }

   /** Pauses the level with 0, leaves it by Back and chooses Continue; returns the level loaded. */
   public static GameScreen leaveAndContinue(MenuScreen menu) throws Exception {
      // Item 4 is Back and item 1 is Continue.
      key(menu, Canvas.KEY_NUM0);
      waitForState(menu, 11);
      choose(menu, 4);
      waitForState(menu, 3);
      openOptions(menu);
      choose(menu, 1);
      waitForState(menu, 7);
      return (GameScreen)menu.currentLayer;
   }

   /** Holds the frame loop, as the phone does while it pauses the MIDlet. */
   public static void hold(MenuScreen menu) throws Exception {
      // The sleep gives a frame already under way time to end before the caller changes fields.
      menu.paused = true;
      Thread.sleep(200);
   }

   public static Object get(Object target, String name) throws Exception {
      return field(target.getClass(), name).get(target);
   }

   public static void set(Object target, String name, Object value) throws Exception {
      field(target.getClass(), name).set(target, value);
   }

   public static Object call(Object target, String name) throws Exception {
      // Unlike field, this looks only at the exact class and calls methods with no arguments.
      Method method = target.getClass().getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(target);
   }

   /**
    * Walks up through the superclasses and rethrows once Object has been searched.
    */
   private static Field field(Class type, String name) throws Exception {
      while(true) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            type = type.getSuperclass();
            if (type == null) {
               throw e;
            }
         }
      }
   }
}
