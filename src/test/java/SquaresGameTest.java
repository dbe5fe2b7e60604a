/*
 * Plays level 1, the squares game, and checks it through its private fields, read and written with
 * Phone.get, set and call: hLines and vLines mark drawn edges, boxOwner records who closed each
 * box (1 the player, 2 the phone), and phase shows where the turn stands. Phase 0 takes the
 * player's move, and 2 is seen just after it; phase 7 follows a win and 6 a loss. To set up a
 * board, a test holds the frame loop with Phone.hold, edits the fields, then clears menu.paused so
 * play resumes from that board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SquaresGameTest {
   private LevelMenu menu;
   private GameScreen level;

   /** Plays Squares, or continues it, until the opening message has gone. */
   private void play(int item) throws Exception {
      this.menu = Phone.startAtMenu();
      // Item 0 starts a new game; item 1, used in the last test, continues a saved one.
      this.level = Phone.play(this.menu, 1, item);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            // Keys are sent only after the opening message's time has run out.
            return SquaresGameTest.this.level.remainingMs <= 0;
         }
      });
   }

   private int number(String name) throws Exception {
      return ((Integer)Phone.get(this.level, name)).intValue();
   }

   private boolean[][] edges(String name) throws Exception {
      return (boolean[][])Phone.get(this.level, name);
   }

   /**
    * Counts the drawn edges in either array, row by row.
    */
   private int count(boolean[][] edges) {
      int count = 0;
      for(int row = 0; row < edges.length; ++row) {
         for(int col = 0; col < edges[row].length; ++col) {
            count += edges[row][col] ? 1 : 0;
         }
      }

      return count;
   }

   private void waitForPhase(final int phase) throws Exception {
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return SquaresGameTest.this.number("phase") == phase;
         }
      });
   }

   @Test
   public void drawingAnEdgeLetsThePhoneAnswer() throws Exception {
      this.play(0);
      // The cursor starts on hLines[0][0]; FIRE draws that edge and the phase moves to 2 at once.
      Phone.press(this.menu, Canvas.FIRE);
      assertTrue(this.edges("hLines")[0][0]);
      assertEquals(2, this.number("phase"));
      this.waitForPhase(0);
      // Back in phase 0, the board holds two edges: the player's and the phone's reply.
      assertEquals(2, this.count(this.edges("hLines")) + this.count(this.edges("vLines")));
   }

   @Test
   public void anEdgeAlreadyDrawnShakesTheBoardAndTheTurnComesBack() throws Exception {
      this.play(0);
      // With the loop held, the edge is marked as drawn between frames, so the next FIRE picks an
      // edge that is already drawn.
      Phone.hold(this.menu);
      this.edges("hLines")[0][0] = true;
      this.menu.paused = false;
      Phone.press(this.menu, Canvas.FIRE);
      this.waitForPhase(0);
      // The turn stays with the player: once the shake ends, shakeFrames is -1 and the board layer
      // is back at its centre.
      assertEquals(-1, this.number("shakeFrames"));
      int[] position = ((Layer)Phone.get(this.level, "boardLayer")).position;
      assertEquals(this.number("boardCenterX"), position[0]);
      assertEquals(this.number("boardCenterY"), position[1]);
      // RIGHT moves the cursor to the next edge along, hLines[0][1], which can still be drawn.
      Phone.press(this.menu, Canvas.RIGHT);
      Phone.press(this.menu, Canvas.FIRE);
      assertTrue(this.edges("hLines")[0][1]);
      assertEquals(2, this.number("phase"));
   }

   @Test
   public void closingABoxScoresAndPlaysAgain() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      // The top, left and right sides of box 0,0 are drawn; cursorRow 1 puts the cursor on
      // hLines[1][0], its bottom.
      this.edges("hLines")[0][0] = true;
      this.edges("vLines")[0][0] = true;
      this.edges("vLines")[0][1] = true;
      Phone.set(this.level, "cursorRow", new Integer(1));
      this.menu.paused = false;
      Phone.press(this.menu, Canvas.FIRE);
      // Closing the box gives it to the player, keeps the turn in phase 0 and scores one point.
      assertEquals(1, ((int[][])Phone.get(this.level, "boxOwner"))[0][0]);
      assertEquals(0, this.number("phase"));
      assertEquals(1, this.level.getScore());
   }

   @Test
   public void thePhoneTakesAThreeSidedBoxFirst() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      // Box 3,3 gets its top, bottom and left sides, so the phone's move must be its right side,
      // vLines[3][4].
      this.edges("hLines")[3][3] = true;
      this.edges("hLines")[4][3] = true;
      this.edges("vLines")[3][3] = true;
      Phone.call(this.level, "playAiMove");
      assertTrue(this.edges("vLines")[3][4]);
      this.menu.paused = false;
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            // Once the loop runs again, the box becomes the phone's and the phone scores one
            // point.
            return ((int[][])Phone.get(SquaresGameTest.this.level, "boxOwner"))[3][3] == 2;
         }
      });
      assertEquals(1, this.number("aiScore"));
   }

   @Test
   public void thePhoneMovesWhenOnlyOneKindOfEdgeIsFree() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      boolean[][] across = this.edges("hLines");
      boolean[][] down = this.edges("vLines");
      // Every horizontal edge is drawn, so the only free edges are vertical, and the phone's
      // choice must add exactly one of them. The second half swaps the two kinds.
      for(int row = 0; row < 8; ++row) {
         java.util.Arrays.fill(across[row], true);
      }

      Phone.call(this.level, "chooseAiMove");
      assertEquals(1, this.count(down));

      for(int row = 0; row < 8; ++row) {
         java.util.Arrays.fill(across[row], false);
      }

      for(int row = 0; row < 7; ++row) {
         java.util.Arrays.fill(down[row], true);
      }

      Phone.call(this.level, "chooseAiMove");
      assertEquals(1, this.count(across));
   }

   @Test
   public void winningOffersANewGameWithTheMoveTimer() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      // Scores of 25 and 24 add up to the totalMoves of 49, so on resuming, the game ends in phase
      // 7 with the player ahead.
      Phone.set(this.level, "totalMoves", new Integer(49));
      Phone.set(this.level, "playerScore", new Integer(25));
      Phone.set(this.level, "aiScore", new Integer(24));
      this.menu.paused = false;
      this.waitForPhase(7);
      assertEquals("YOU WIN!", this.level.hud.message);
      assertEquals(10, this.level.getScore());
      // FIRE on the win leads to phase 9; two more presses of FIRE start a new game with the move
      // timer on and the move count reset.
      Phone.press(this.menu, Canvas.FIRE);
      assertEquals(9, this.number("phase"));
      Phone.press(this.menu, Canvas.FIRE);
      Phone.press(this.menu, Canvas.FIRE);
      assertEquals("TIMER ACTIVATED!", this.level.hud.message);
      assertTrue(((Boolean)Phone.get(this.level, "timerActive")).booleanValue());
      assertEquals(0, this.number("totalMoves"));
   }

   @Test
   public void losingEndsTheGameWithItsScoreRecorded() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      // Sets the score the menu will record, 7, before a loss ends the game with the phone ahead
      // 25 to 24.
      this.level.setScoreDisplay(7);
      Phone.set(this.level, "totalMoves", new Integer(49));
      Phone.set(this.level, "aiScore", new Integer(25));
      Phone.set(this.level, "playerScore", new Integer(24));
      this.menu.paused = false;
      this.waitForPhase(6);
      assertEquals("I WIN!", this.level.hud.message);
      Phone.waitForState(this.menu, 3);
      // After the loss, the menu is back in state 3 with 7 stored for level 1.
      assertEquals(7, this.menu.levelScores[1]);
   }

   @Test
   public void continueBringsBackTheSavedBoard() throws Exception {
      this.play(0);
      Phone.hold(this.menu);
      // Sets values a new game would not have and saves them by calling saveState while the loop
      // is held. The test then leaves the level and continues it.
      this.edges("hLines")[2][2] = true;
      this.edges("vLines")[5][6] = true;
      ((int[][])Phone.get(this.level, "boxOwner"))[6][6] = 2;
      Phone.set(this.level, "aiScore", new Integer(1));
      Phone.set(this.level, "timerMillis", new Integer(9000));
      Phone.call(this.level, "saveState");
      this.menu.paused = false;
      this.level = Phone.leaveAndContinue(this.menu);
      assertTrue(this.edges("hLines")[2][2]);
      assertTrue(this.edges("vLines")[5][6]);
      assertEquals(2, ((int[][])Phone.get(this.level, "boxOwner"))[6][6]);
      assertEquals(9000, this.number("timerMillis"));
      assertEquals(1, this.number("aiScore"));
   }

   @Test
   public void continueWithoutASaveStartsANewGame() throws Exception {
      this.menu = Phone.startAtMenu();
      // Item 1 with no save made starts a new game, with the player to move first.
      this.level = Phone.play(this.menu, 1, 1);
      assertEquals("YOU TO START", this.level.hud.message);
      assertEquals(0, this.number("phase"));
   }
}
