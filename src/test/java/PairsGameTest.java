/*
 * Plays level 2 from option item 0 and checks the pairs game through its private fields, read by
 * Phone.get: cards holds the kind of each of the 16 cards, faceUp says which are turned, and
 * cursor is the selected card. Cards lie four to a row, so card n sits in column n % 4 and row n /
 * 4; turn moves the cursor there with arrow keys and presses FIRE. The tests check matching,
 * scoring, the best score the menu keeps over a restart, and pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PairsGameTest {
   private LevelMenu menu;
   private GameScreen level;

   private void play() throws Exception {
      this.menu = Phone.startAtMenu();
      this.level = Phone.play(this.menu, 2, 0);
   }

   private int[] cards() throws Exception {
      return (int[])Phone.get(this.level, "cards");
   }

   private boolean[] faceUp() throws Exception {
      return (boolean[])Phone.get(this.level, "faceUp");
   }

   /** The other card of the same kind. */
   private int partner(int card) throws Exception {
      int[] cards = this.cards();
      // Counts down from 15 to the other index with the same kind, giving -1 if there is none.
      int other = 16;
      while(--other >= 0 && (other == card || cards[other] != cards[card])) {
      }

      return other;
   }

   /** Moves the cursor to the card with the arrow keys and turns it. */
   private void turn(int card) throws Exception {
      // Column first, then row: for card 6, RIGHT is pressed until the cursor is in column 2, then
      // DOWN until it is in row 1.
      while(((Integer)Phone.get(this.level, "cursor")).intValue() % 4 != card % 4) {
         Phone.press(this.menu, Canvas.RIGHT);
      }

      while(((Integer)Phone.get(this.level, "cursor")).intValue() / 4 != card / 4) {
         Phone.press(this.menu, Canvas.DOWN);
      }

      Phone.press(this.menu, Canvas.FIRE);
   }

   private int[] pixels(Image image) {
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      // Copies every pixel, one row of width values after another, so two images can be compared
      // with Arrays.equals.
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return rgb;
   }

   @Test
   public void findingAllPairsWinsAndTheBestScoreStays() throws Exception {
      this.play();
      // This is the array the level itself holds, so it shows cards turned by earlier pairs; those
      // are skipped.
      boolean[] faceUp = this.faceUp();
      for(int card = 0; card < 16; ++card) {
         if (!faceUp[card]) {
            int other = this.partner(card);
            this.turn(card);
            this.turn(other);
         }
      }

      assertEquals("YOU WIN!", this.level.hud.message);
      // Eight pairs, one point each.
      assertEquals(8, this.level.getScore());
      Phone.waitForState(this.menu, 3);
      assertEquals(8, this.menu.levelScores[2]);
      // The label image of level 2 now differs from that of level 0, which was not played.
      assertFalse(java.util.Arrays.equals(this.pixels(this.menu.labelImages[0]), this.pixels(this.menu.labelImages[2])));

      this.menu = Phone.restart();
      // The best score comes back after a restart, which keeps the record stores.
      assertEquals(8, this.menu.levelScores[2]);
   }

   @Test
   public void matchingCardsStayUpAndOthersTurnBack() throws Exception {
      this.play();
      int[] cards = this.cards();
      // Finds the first card whose kind differs from card 5, so the two turned cards do not match.
      int other = 0;
      while(cards[other] == cards[5]) {
         ++other;
      }

      this.turn(5);
      this.turn(other);
      final boolean[] faceUp = this.faceUp();
      assertTrue(faceUp[5] && faceUp[other]);
      // The level turns a mismatched pair back by itself; the test polls the live array until it
      // does.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return !faceUp[5];
         }
      });
      assertFalse(faceUp[other]);
      assertEquals(0, this.level.getScore());

      this.turn(5);
      this.turn(this.partner(5));
      // A matched pair is still face up 1.5 s later and scores one point.
      Thread.sleep(1500);
      assertTrue(faceUp[5] && faceUp[this.partner(5)]);
      assertEquals(1, this.level.getScore());
   }

   @Test
   public void pauseShowsTheOptionsOverTheLevel() throws Exception {
      this.play();
      this.turn(0);
      this.turn(this.partner(0));
      // The 0 key pauses the level. The options show over it with bit 1024 of its attributes clear
      // and open on item 1. Choosing item 1 resumes play in state 7 with the bit set again.
      Phone.key(this.menu, Canvas.KEY_NUM0);
      Phone.waitForState(this.menu, 11);
      assertEquals(0, this.level.attributes & 1024);
      assertEquals(this.menu.optionItems[1], this.menu.optionsGroup.getCurrentFrame());
      Phone.choose(this.menu, 1);
      Phone.waitForState(this.menu, 7);
      assertSame(this.level, this.menu.currentLayer);
      assertTrue((this.level.attributes & 1024) != 0);

      Phone.key(this.menu, Canvas.KEY_NUM0);
      Phone.waitForState(this.menu, 11);
      // Item 4 leaves the level, and the one pair found is recorded as its score.
      Phone.choose(this.menu, 4);
      Phone.waitForState(this.menu, 3);
      assertEquals(1, this.menu.levelScores[2]);
   }
}
