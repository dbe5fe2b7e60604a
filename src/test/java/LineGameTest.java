/*
 * Drives the Line 'Em Up level through Phone, which these tests use to read, write and call the
 * level's fields and methods by name. Most tests call Phone.hold first, and clearing menu.paused
 * lets the frame loop step the level again. Each test starts a game with play and then checks one
 * rule: moving, turning, landing and saving a piece, clearing lines for points, reaching level 2,
 * ending on a full column, resting a fast piece, keeping the board clip, and continuing from a
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class LineGameTest {
   private LevelMenu menu;
   private GameScreen level;

   /** Plays Line 'Em Up until its first piece falls. */
   private void play() throws Exception {
      this.menu = Phone.startAtMenu();
      this.level = Phone.play(this.menu, 0, 0);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return ((Integer)Phone.get(LineGameTest.this.level, "phase")).intValue() == 0;
         }
      });
   }

   private int[][] grid() throws Exception {
      return (int[][])Phone.get(this.level, "grid");
   }

   private void clearGrid() throws Exception {
      int[][] grid = this.grid();
      // The grid is 16 rows of 8 columns, with row 15 at the bottom; -1 marks an empty cell.
      for(int row = 0; row < 16; ++row) {
         for(int col = 0; col < 8; ++col) {
            grid[row][col] = -1;
         }
      }
   }

   private int gems() throws Exception {
      int[][] grid = this.grid();
      int count = 0;
      for(int row = 0; row < 16; ++row) {
         for(int col = 0; col < 8; ++col) {
            count += grid[row][col] != -1 ? 1 : 0;
         }
      }

      return count;
   }

   /** Holds DOWN until the falling piece has landed. */
   private void dropPiece() throws Exception {
      // A landing is detected as the gem count rising above its value from before DOWN was held.
      final int before = this.gems();
      int down = this.menu.getKeyCode(Canvas.DOWN);
      this.menu.keyPressed(down);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return LineGameTest.this.gems() > before;
         }
      });
      // The landing frame saves the game after placing the piece.
      Phone.waitForFrame(this.menu);

      this.menu.keyReleased(down);
   }

   /**
    * Puts the held piece over column 0, this many pixels past its top, and lets play go on; the
    * next frame, after a long gap, adds no fall.
    */
   private void fallPastTheTopOfColumnZero(int pixels) throws Exception {
      Phone.call(this.level, "updateColumnTops");
      int top = ((int[])Phone.get(this.level, "columnTops"))[0];
      Phone.set(this.level, "selectedColumn", new Integer(0));
      // dropProgress is fixed point, so the pixel offset is scaled: a top of 40 plus 2 pixels
      // gives 42 << 16.
      Phone.set(this.level, "dropProgress", new Integer(GameCanvas.scale(top + pixels)));
      Phone.set(this.level, "lastTickTime", new Long(0L));
      this.menu.paused = false;
   }

   @Test
   public void piecesMoveTurnLandAndAreSaved() throws Exception {
      this.play();
      // A pause of over a second adds no fall.
      Phone.hold(this.menu);
      Thread.sleep(1000);
      int progress = ((Integer)Phone.get(this.level, "dropProgress")).intValue();
      this.menu.paused = false;
      Thread.sleep(100);
      // Over the 100 ms that follow, the gain, unscaled to pixels, must stay under 10.
      assertTrue(GameCanvas.unscale(((Integer)Phone.get(this.level, "dropProgress")).intValue() - progress) < 10);
      int column = ((Integer)Phone.get(this.level, "selectedColumn")).intValue();
      Phone.press(this.menu, Canvas.LEFT);
      // LEFT moves one column to the left, which needs a start column above 0.
      assertEquals(column - 1, ((Integer)Phone.get(this.level, "selectedColumn")).intValue());
      int[] piece = (int[])((int[])Phone.get(this.level, "nextPiece")).clone();
      Phone.press(this.menu, Canvas.UP);
      int[] turned = (int[])((int[])Phone.get(this.level, "nextPiece")).clone();
      // UP turns the piece one place: {a, b, c} becomes {b, c, a}.
      assertEquals(piece[1], turned[0]);
      assertEquals(piece[2], turned[1]);
      assertEquals(piece[0], turned[2]);

      this.dropPiece();
      int[][] grid = this.grid();
      // The piece lands upright in its column, with its first gem on row 13 and its last on the
      // bottom row 15.
      assertEquals(turned[0], grid[13][column - 1]);
      assertEquals(turned[2], grid[15][column - 1]);
      assertNotNull(this.level.loadRecord());
   }

   @Test
   public void threeInALineClearWithWildcardsAndBlasts() throws Exception {
      this.play();
      Phone.hold(this.menu);
      this.clearGrid();
      int[][] grid = this.grid();
      grid[15][0] = 1;
      grid[14][1] = 1;
      // Two equal gems that touch only at a corner make no line, so nothing is marked and the
      // score stays 0.
      assertEquals(0, ((Integer)Phone.call(this.level, "countMatches")).intValue());
      assertEquals(0, this.level.getScore());

      this.clearGrid();
      // A wildcard between two reds, three blasts with gems around them, one gem apart.
      grid[15][0] = 2;
      grid[15][1] = 7;
      grid[15][2] = 2;
      grid[15][3] = 1;
      grid[15][4] = 6;
      grid[15][5] = 6;
      grid[15][6] = 6;
      grid[15][7] = 4;
      grid[14][5] = 3;
      grid[14][0] = 5;
      grid[13][0] = 0;
      assertTrue(((Integer)Phone.call(this.level, "countMatches")).intValue() >= 2);
      Phone.call(this.level, "clearMarkedCells");
      // 10 a mark: 3 for the wildcard line, 13 for the blasts, which mark each other again.
      assertEquals(160, this.level.getScore());
      // The whole bottom row clears, and so does the gem above the middle blast, while the 5 on
      // row 14 of column 0 stays.
      for(int col = 0; col < 8; ++col) {
         assertEquals(-1, grid[15][col]);
      }

      assertEquals(-1, grid[14][5]);
      assertEquals(5, grid[14][0]);
      // applyGravity is called until it returns false.
      while(((Boolean)Phone.call(this.level, "applyGravity")).booleanValue()) {
      }

      // The two remaining gems fall to the bottom of column 0 in their order, with the 5 under the
      // 0.
      assertEquals(5, grid[15][0]);
      assertEquals(0, grid[14][0]);
      assertEquals(2, this.gems());
   }

   @Test
   public void tenLinesBringTheNextLevel() throws Exception {
      this.play();
      Phone.hold(this.menu);
      this.clearGrid();
      // With ten lines counted and phase set to 3, the running loop must show LEVEL 2 and reset
      // the count to 0.
      Phone.set(this.level, "linesCleared", new Integer(10));
      Phone.set(this.level, "phase", new Integer(3));
      this.menu.paused = false;
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return "LEVEL 2".equals(LineGameTest.this.level.hud.message);
         }
      });
      assertEquals(0, ((Integer)Phone.get(this.level, "linesCleared")).intValue());
   }

   @Test
   public void aFullColumnEndsTheGame() throws Exception {
      this.play();
      Phone.hold(this.menu);
      int[][] grid = this.grid();
      for(int row = 0; row < 16; ++row) {
         for(int col = 0; col < 8; ++col) {
            // Fills every cell with 0 to 4 so that neighbours differ by 1 across, 2 down, and 3 or
            // 1 on the diagonals. No two touching gems are alike, so nothing clears.
            grid[row][col] = (col + 2 * row) % 5;
         }
      }

      // A fast drop passes the column top between two frames.
      this.fallPastTheTopOfColumnZero(2);
      Phone.waitForState(this.menu, 3);
      assertFalse(this.menu.currentLayer instanceof GameScreen);
      // The game ended before the piece could land, so nothing was saved.
      try {
         this.level.loadRecord();
         // Getting here means a record store existed; openRecordStore without create throws
         // RecordStoreNotFoundException when there is none.
         fail();
      } catch (RecordStoreNotFoundException expected) {
      }
   }

   @Test
   public void aPieceThatLandsFastRestsOnTheColumnTopAndRollsTheNext() throws Exception {
      this.play();
      Phone.hold(this.menu);
      assertTrue(((Integer)Phone.get(this.level, "dropTimer")).intValue() > 0);
      this.clearGrid();
      int[][] grid = this.grid();
      grid[15][0] = 3;
      // The queued piece is overwritten in place with 0, 1, 2, three different gems.
      System.arraycopy(new int[]{0, 1, 2}, 0, (int[])Phone.get(this.level, "nextPiece"), 0, 3);
      // One frame moves the piece a whole row past the column top.
      this.fallPastTheTopOfColumnZero(10);
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return LineGameTest.this.gems() > 1;
         }
      });
      // The piece rests on the gem at row 15 and takes rows 12 to 14, with its first gem on top.
      assertEquals(3, grid[15][0]);
      assertEquals(0, grid[12][0]);
      assertEquals(2, grid[14][0]);
      // The queued piece was never rolled before the landing; a rolled one never has three alike.
      int[] next = (int[])Phone.get(this.level, "nextPiece");
      assertFalse(next[0] == next[1] && next[1] == next[2]);
   }

   @Test
   public void gemsDrawnOnPlatformTwoGiveTheBoardItsClipBack() throws Exception {
      this.play();
      Phone.hold(this.menu);
      Graphics board = (Graphics)Phone.get(this.level, "boardGraphics");
      int width = board.getClipWidth();
      this.grid()[15][0] = 1;
      // platform is static, so the finally puts it back to 0 for other tests, even if drawBoard
      // throws.
      GameCanvas.platform = 2;
      try {
         Phone.call(this.level, "drawBoard");
      } finally {
         GameCanvas.platform = 0;
      }

      assertEquals(width, board.getClipWidth());
   }

   @Test
   public void continueBringsBackTheSavedGrid() throws Exception {
      this.play();
      this.dropPiece();
      Phone.hold(this.menu);
      // The grid is recorded as text after the saving drop, with frames held, so the continued
      // level can be compared with it.
      String saved = java.util.Arrays.deepToString(this.grid());
      this.menu.paused = false;
      this.level = Phone.leaveAndContinue(this.menu);
      assertEquals(saved, java.util.Arrays.deepToString(this.grid()));
   }
}
