/*
 * Drives LevelMenu on the headless emulator through the Phone helpers, pressing keys and waiting
 * on menu.state, then checks the menu's fields: the selected level and the frame each group shows,
 * the option items, the sound flag across a restart, the end of the MIDlet and the clips in the
 * sound file. Each test begins with Phone.start, directly or through startAtMenu, which deletes
 * the saved record stores, so no test sees another's saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
   @Test
   public void splashGivesWayToTheLevelButtons() throws Exception {
      final LevelMenu menu = Phone.start();
      // State 2 is the one Phone.start waits for; the test then reaches state 3 without pressing
      // any key.
      assertEquals(2, menu.state);
      Phone.waitForState(menu, 3);
      assertEquals(3, menu.buttonsGroup.getFrames().length);
      assertEquals(3, menu.labelImages.length);
   }

   @Test
   public void rightAndLeftSlideTheButtonsRoundTheLevels() throws Exception {
      LevelMenu menu = Phone.startAtMenu();
      // Each RIGHT moves the selection from 0 to 2, then 1, then back to 0, so three presses go
      // once round the three levels.
      int[] order = {2, 1, 0};

      for(int i = 0; i < order.length; ++i) {
         Phone.press(menu, Canvas.RIGHT);
         // Phone.press returns once the key is handled, while the slide is still in state 12; it
         // settles in state 10.
         assertEquals(12, menu.state);
         Phone.waitForState(menu, 10);
         assertEquals(order[i], menu.selectedIndex);
         assertEquals(order[i], menu.buttonsGroup.getFrameIndex());
         assertEquals(order[i], menu.labelsGroup.getFrameIndex());
         // After each slide the button widget is back at the centre.
         assertEquals(menu.centerX, menu.buttonWidget.position[0]);
      }

      // From level 0 the 4 key selects 1, the opposite way to RIGHT.
      Phone.key(menu, Canvas.KEY_NUM4);
      Phone.waitForState(menu, 10);
      assertEquals(1, menu.selectedIndex);
   }

   @Test
   public void choosingALevelBringsItsOptions() throws Exception {
      LevelMenu menu = Phone.startAtMenu();
      Phone.press(menu, Canvas.FIRE);
      // Choosing a level passes through state 13 before the options show in state 11.
      assertEquals(13, menu.state);
      Phone.waitForState(menu, 11);
      // Level 0 offers six options and opens on item 0; LEFT then moves to item 1.
      assertEquals(6, menu.optionCount);
      assertEquals(menu.optionItems[0], menu.optionsGroup.getCurrentFrame());
      Phone.press(menu, Canvas.LEFT);
      Phone.waitForState(menu, 11);
      assertEquals(menu.optionItems[1], menu.optionsGroup.getCurrentFrame());

      // Pairs has no save, so no Continue.
      Phone.choose(menu, 4);
      // Item 4 goes back to the level buttons, as backReturnsToTheLevelButtons checks, so level 2
      // can be shown and opened.
      Phone.showLevel(menu, 2);
      Phone.openOptions(menu);
      // One option fewer than level 0.
      assertEquals(5, menu.optionCount);
   }

   @Test
   public void infoShowsTheLevelTextUntilFire() throws Exception {
      LevelMenu menu = Phone.startAtMenu();
      Phone.openOptions(menu);
      Phone.choose(menu, 2);
      Phone.waitForState(menu, 4);
      // The text and ticker are found by their order in the layer list: the text is the second
      // child of the current layer and the ticker follows it.
      Container text = (Container)menu.currentLayer.getFirstLayer().next;
      Container ticker = (Container)text.next;
      int lines = 0;
      for(Layer line = text.getFirstLayer(); line != null; line = line.next) {
         ++lines;
      }

      assertEquals(7, lines);
      // The ticker's second layer moves on its own within 300 ms, with no key pressed.
      Layer strip = ticker.getFirstLayer().next;
      int x = strip.position[0];
      Thread.sleep(300);
      assertTrue(strip.position[0] != x);
      Phone.press(menu, Canvas.FIRE);
      Phone.waitForState(menu, 11);
   }

   @Test
   public void soundOffIsKeptOverARestart() throws Exception {
      LevelMenu menu = Phone.startAtMenu();
      Phone.openOptions(menu);
      // Item 3 turns sound off and item 6 takes its place as the frame shown; later, item 6 turns
      // it back on and item 3 returns.
      Phone.choose(menu, 3);
      Phone.waitForState(menu, 11);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(menu.optionItems[6], menu.optionsGroup.getCurrentFrame());

      // Phone.restart keeps the record stores, and sound must still be off after the new start.
      menu = Phone.restart();
      assertFalse(GameCanvas.soundEnabled);
      // The restart shows state 2 again, so FIRE is needed to reach the level buttons.
      Phone.press(menu, Canvas.FIRE);
      Phone.waitForState(menu, 3);
      Phone.openOptions(menu);
      Phone.choose(menu, 6);
      Phone.waitForState(menu, 11);
      assertTrue(GameCanvas.soundEnabled);
      assertEquals(menu.optionItems[3], menu.optionsGroup.getCurrentFrame());
   }

   @Test
   public void backReturnsToTheLevelButtons() throws Exception {
      LevelMenu menu = Phone.startAtMenu();
      Phone.openOptions(menu);
      // Kept before Back so that its tracker can be checked after the options have gone.
      Layer options = menu.optionsWidget;
      Phone.choose(menu, 4);
      // Back goes straight to state 10, and the options widget no longer has a tracker.
      assertEquals(10, menu.state);
      assertNull(options.tracker);
      Phone.press(menu, Canvas.RIGHT);
      Phone.waitForState(menu, 10);
      // The selection is still level 0, so RIGHT gives 2, as in the sliding test.
      assertEquals(2, menu.selectedIndex);
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      final LevelMenu menu = Phone.startAtMenu();
      // The MIDlet has a context while it runs. Item 5 is selected and then chosen with the 5 key
      // instead of FIRE, and the test waits until the context is gone.
      assertNotNull(MIDletBridge.getMIDletContext(menu.getMidlet()));
      Phone.openOptions(menu);
      Phone.select(menu, 5);
      Phone.key(menu, Canvas.KEY_NUM5);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return MIDletBridge.getMIDletContext(menu.getMidlet()) == null;
         }
      });
   }

   @Test
   public void everyClipTheGameAsksForIsInTheSoundFile() throws Exception {
      LevelMenu menu = Phone.start();
      // Each name is looked up both directly in /audio.dat and through getAudioIndex.
      String[] names = {"g_pi", "g_po", "r_ex", "ting", "j_ju", "j_fa", "foul", "win"};
      int i = names.length;

      while(--i >= 0) {
         byte[] clip = MenuScreen.findAudioEntry(MenuScreen.openResource("/audio.dat"), names[i]);
         // Each entry must begin with the MIDI header chunk tag MThd.
         assertEquals("MThd", new String(clip, 0, 4));
         assertTrue(menu.getAudioIndex(names[i]) >= 0);
      }

      // A name not in the file gives -1.
      assertEquals(-1, menu.getAudioIndex("none"));
   }
}
