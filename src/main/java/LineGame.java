/*
 * Runs a falling-gem puzzle on an 8-column, 16-row grid: three-gem pieces fall into a chosen
 * column, land on its stack, and lines of three or more matching gems are cleared. update drives a
 * phase machine: 0 means a piece is falling, 2 flashes marked cells, 3 lets gems fall and checks
 * again, 1 waits for the level message to close, and 4 means the game is over. onKey only moves or
 * rotates the piece in phase 0. countMatches marks matched cells in clearMarks and scores them;
 * clearMarkedCells and applyGravity then rewrite grid, and drawBoard repaints the off-screen board
 * image from grid and clearMarks. After each landing the whole game is saved as '#'-separated
 * integers, which loadState reads back in the same order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LineGame extends GameScreen {
   /**
    * Only startTurn, startNextLevel, startFlash, startCascade and endGame change this.
    */
   private int phase;
   /**
    * Five pairs of RGB colours. drawBoard picks a pair from the level and alternates its two
    * entries across the cells.
    */
   private static final int[][] boardColors = new int[][]{{198, 173, 214}, {233, 182, 182}, {188, 182, 233}, {173, 214, 203}, {203, 214, 173}, {175, 239, 185}, {230, 237, 176}, {250, 250, 172}, {172, 172, 253}, {230, 182, 224}};
   private static final int[] borderColor = new int[]{26, 95, 179};
   private static final int[] gridLineColor = new int[]{55, 110, 0};
   /**
    * Gem i is cut from the image at x = i * spriteStep.
    */
   private static final int spriteStep = MenuScreen.scaleForDisplay(8);
   private static final int marginSize = MenuScreen.scaleForDisplay(8);
   private static final int cellWidth = MenuScreen.scaleForDisplay(8);
   private static final int cellHeight = MenuScreen.scaleForDisplay(7);
   /**
    * Multiplies the fall step for as long as DOWN is held.
    */
   private static final int fastDropFactor = GameCanvas.scale(3);
   private static final int boardWidth;
   private static final int boardHeight;
   private static final int boardX;
   private static final int boardY;
   private static final int queueX;
   private static final int queueY;
   private static final int dropY;
   private static final int pieceHeight;
   private static final int cellCenterX;
   private static final int cellCenterY;
   private static final int firstColumnX;
   private static final int lastColumnX;
   private static final int highlightSrcY;
   private static final int highlightWidth;
   private static final int highlightHeight;
   /**
    * The sound indexes stay -1 until loadSounds fills them in.
    */
   private static int levelSound;
   private static int dropSound;
   private static int matchSound;
   private static int failSound;
   /**
    * Fall speed in scaled units. Each level adds 5, up to a cap of 80.
    */
   private int difficulty;
   private int selectedColumn;
   private static final int msPerSecond;
   /**
    * Grid row of the piece's top gem, computed from the sprite's y. On landing it is taken from
    * the column top instead.
    */
   private int dropRow;
   private int linesCleared;
   private int level;
   private int flashCount;
   /**
    * The piece's y in scaled units. update unscales it into activeSprites each frame.
    */
   private int dropProgress;
   /**
    * Milliseconds left before the preview piece is rolled. Each spawn resets it to 1000.
    */
   private int dropTimer;
   /**
    * Gems of the falling piece. Index 0 is drawn topmost and placed in the highest row.
    */
   private int[] nextPiece;
   private int[] queuedPiece;
   /**
    * For each column, the activeSprites y at which a piece rests on that column's stack.
    */
   private int[] columnTops;
   /**
    * Indexed [row][col], with row 15 at the bottom. -1 marks an empty cell, and any other value is
    * a gem index into gemSprites.
    */
   private int[][] grid;
   private boolean fastDrop;
   private boolean firstPiece;
   private boolean[][] clearMarks;
   /**
    * This starts at 0, so the first update sees more than 1000 ms elapsed and counts no time.
    */
   private long lastTickTime;
   private Graphics boardGraphics;
   private Layer[] pieceSprites;
   private Layer[] previewSprites;
   private FrameSequence highlightSprite;
   private FrameSequence[] gemSprites;
   private FrameSequence arrowSprite;
   private Layer boardSprite;
   private Container activeSprites;
   private Container nextSprites;

   public LineGame(MenuScreen app) {
      super(app);
      this.linesCleared = 0;
      this.nextPiece = new int[3];
      this.queuedPiece = new int[3];
      this.columnTops = new int[8];
      this.grid = new int[16][8];
      this.firstPiece = true;
      this.clearMarks = new boolean[16][8];
      this.pieceSprites = new Layer[3];
      this.previewSprites = new Layer[3];
      this.gemSprites = new FrameSequence[8];
      this.activeSprites = new Container();
      this.nextSprites = new Container();
      // setupGame replaces this with frames taken from lineemup.png.
      this.createHighlightSprite(GameCanvas.spriteSheet);
   }

   public void newGame() {
      this.setupGame();
      // Starting at 15 means the 5 added by startNextLevel gives level 1 a speed of 20.
      this.difficulty = GameCanvas.scale(15);
      this.startNextLevel();
   }

   /**
    * Written order: difficulty, level, linesCleared, then 128 cells from row 15 col 7 down to row
    * 0 col 0, then the score. Empty cells are stored as -1.
    */
   public void saveState() throws Exception {
      StringBuffer buffer = new StringBuffer();
      appendInt(buffer, this.difficulty);
      appendInt(buffer, this.level);
      appendInt(buffer, this.linesCleared);
      int row = 16;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            appendInt(buffer, this.grid[row][col]);
         }
      }

      appendInt(buffer, this.getScore());
      this.saveRecord(buffer.toString().getBytes());
   }

   public void loadState() throws Exception {
      InputStream stream = this.loadRecord();
      // setupGame rebuilds the sprites and empties the grid before the saved fields overwrite it.
      // A missing '#' or a non-numeric field throws out of this method.
      this.setupGame();
      StringBuffer buffer = new StringBuffer();

      int available;
      // Reads chunks until available() reports 0, decoding each with the platform's default
      // charset.
      while((available = stream.available()) != 0) {
         byte[] bytes = new byte[available];
         stream.read(bytes);
         buffer.append(new String(bytes));
      }

      stream.close();
      int pos = -1;
      String data = buffer.toString();
      StringBuffer field = new StringBuffer();
      pos = readField(data, field, pos);
      this.difficulty = Integer.parseInt(field.toString());
      pos = readField(data, field, pos);
      this.level = Integer.parseInt(field.toString());
      pos = readField(data, field, pos);
      this.linesCleared = Integer.parseInt(field.toString());
      int row = 16;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            pos = readField(data, field, pos);
            this.grid[row][col] = Integer.parseInt(field.toString());
         }
      }

      // The position after the last field is not needed.
      readField(data, field, pos);
      this.setScoreDisplay(Integer.parseInt(field.toString()));
      this.drawBoard();
      this.startTurn();
   }

   /**
    * Releases the layout of each layer reached through parent, starting at the first layer, then
    * drops every reference. The object must not be updated or drawn afterwards.
    */
   public void dispose() {
      for(Layer layer = this.getFirstLayer(); layer != null; layer = layer.parent) {
         layer.getLayout().release();
      }

      int i = 3;

      while(--i >= 0) {
         this.pieceSprites[i] = null;
         this.previewSprites[i] = null;
      }

      this.nextPiece = null;
      this.queuedPiece = null;
      this.pieceSprites = null;
      this.previewSprites = null;
      this.columnTops = null;
      int row = 16;

      while(--row >= 0) {
         this.grid[row] = null;
         this.clearMarks[row] = null;
      }

      this.grid = null;
      this.clearMarks = null;
      this.boardGraphics = null;
      this.highlightSprite = null;
      int gem = 8;

      while(--gem >= 0) {
         this.gemSprites[gem] = null;
      }

      this.gemSprites = null;
      this.activeSprites = null;
      this.nextSprites = null;
   }

   public void restoreBackColor() {
      super.hud.color = 804003;
   }

   public void loadSounds() {
      // Up to 10 open players load only the match sound; the other sound indexes stay -1.
      if (GameCanvas.audio.getMaxPlayers() <= 10) {
         matchSound = super.app.getAudioIndex("r_ex");
      } else {
         matchSound = super.app.getAudioIndex("r_ex");
         dropSound = super.app.getAudioIndex("ting");
         levelSound = super.app.getAudioIndex("j_ju");
         failSound = super.app.getAudioIndex("j_fa");
      }
   }

   private void startNextLevel() {
      // Phase 1 leaves update idle until the level message closes and onMessageClosed(-11) starts
      // the turn.
      this.phase = 1;
      this.drawBoard();
      MenuScreen.playSound(levelSound, 1);
      ++this.level;
      this.showMessage(new StringBuffer().append("LEVEL ").append(this.level).toString(), (short)-11);
      // Level n runs at 15 + 5n, so the cap of 80 is reached at level 13.
      this.difficulty = GameCanvas.add(this.difficulty, GameCanvas.scale(5));
      if (this.difficulty > GameCanvas.scale(80)) {
         this.difficulty = GameCanvas.scale(80);
      }

      this.linesCleared = 0;
   }

   /**
    * The order matters. arrowSprite must exist before createPieces uses it, createBoard sets
    * boardGraphics for drawBoard, and updateColumnTops runs after clearGrid so every top reflects
    * an empty column.
    */
   private void setupGame() {
      Image image = null;
      this.initBorderColor(borderColor);
      super.hud.setColor(borderColor);
      super.hud.color = 804003;

      try {
         image = GameCanvas.createImage("lineemup.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.arrowSprite = new FrameSequence(image, 0, 24, 36, 24, 1);
      this.clearGrid();
      this.createGemSprites(image);
      this.createBoard();
      this.createPieces();
      this.createHighlightSprite(image);
      this.updateColumnTops();
   }

   private void clearGrid() {
      int row = 16;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            this.grid[row][col] = -1;
         }
      }

   }

   private void createGemSprites(Image image) {
      int i = 8;

      while(--i >= 0) {
         this.gemSprites[i] = new FrameSequence(image, i * spriteStep, 0, cellWidth, cellHeight, 1);
      }

   }

   private void createPieces() {
      int i = 3;

      while(--i >= 0) {
         // Each piece gem sits one cell below the previous one inside its container, so moving the
         // container moves the whole piece.
         Layer piece = new Layer(0, i * cellHeight);
         this.pieceSprites[i] = piece;
         this.activeSprites.add(piece);
         Layer preview = new Layer(0, i * cellHeight);
         this.previewSprites[i] = preview;
         this.nextSprites.add(preview);
      }

      this.add(this.activeSprites);
      this.nextSprites.position[0] = queueX;
      this.nextSprites.position[1] = queueY;
      Layer arrow = new Layer(this.nextSprites.position[0], 0, this.arrowSprite);
      // The arrow is placed 30 pixels below the top of the preview.
      arrow.setTop(queueY + 30);
      this.add(arrow);
      this.add(this.nextSprites);
   }

   private void createHighlightSprite(Image image) {
      this.highlightSprite = new FrameSequence(image, 0, highlightSrcY, highlightWidth, highlightHeight, 8);
   }

   private void createBoard() {
      Image image = Image.createImage(boardWidth, boardHeight);
      this.boardGraphics = image.getGraphics();
      // The board layer is placed at the board's centre. Its image is the off-screen buffer that
      // drawBoard paints.
      this.boardSprite = new Layer(boardX + boardWidth / 2, boardY + boardHeight / 2, new FrameSequence(image));
      GameCanvas.store(borderColor, new int[]{55, 55, 55});
      Background shadowBox = new Background(0 - boardWidth / 2, 0 - boardHeight / 2, boardWidth, boardHeight);
      Layer shadow = new Layer(new FrameSequence(shadowBox));
      // A same-sized box offset 6 pixels right and down, added before the board layer.
      shadow.position[0] = this.boardSprite.position[0] + 6;
      shadow.position[1] = this.boardSprite.position[1] + 6;
      this.add(shadow);
      this.add(this.boardSprite);
   }

   /**
    * Repaints the whole board image on each call, from grid, clearMarks and flashCount.
    */
   private void drawBoard() {
      this.boardGraphics.setColor(0);
      // level % 5 picks one of five colour pairs, e.g. level 7 uses entries 4 and 5.
      int[] evenColor = boardColors[this.level % 5 * 2];
      int[] oddColor = boardColors[this.level % 5 * 2 + 1];
      boolean useEven = true;

      // checkerboard background, alternating per cell and per row
      for(int y = 0; y < boardHeight - 1; y += cellHeight) {
         for(int x = 0; x < boardWidth - 1; x += cellWidth) {
            if (useEven) {
               this.boardGraphics.setColor(evenColor[0], evenColor[1], evenColor[2]);
               useEven = false;
            } else {
               this.boardGraphics.setColor(oddColor[0], oddColor[1], oddColor[2]);
               useEven = true;
            }

            this.boardGraphics.fillRect(x, y, cellWidth, cellHeight);
         }

         // With eight cells per row, per-cell toggling alone would repeat each row. This flip
         // shifts the next row by one.
         useEven = !useEven;
      }

      int[] lineColor = GameCanvas.getOr(borderColor, new int[]{55, 55, 55});
      this.boardGraphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
      this.boardGraphics.drawLine(0, 0, 0, boardHeight);
      this.boardGraphics.drawLine(0, boardHeight - 1, boardWidth - 1, boardHeight - 1);
      this.boardGraphics.drawLine(boardWidth - 1, boardHeight - 1, boardWidth - 1, 0);
      int row = 16;
      int gem;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            // A marked cell shows highlight frame flashCount in place of its gem while the flash
            // runs.
            if (this.clearMarks[row][col]) {
               this.highlightSprite.setFrame(this.flashCount);
               this.highlightSprite.draw(this.boardGraphics, col * cellWidth + cellCenterX, row * cellHeight + cellCenterY);
            } else if ((gem = this.grid[row][col]) != -1) {
               FrameSequence frames = this.gemSprites[gem];
               frames.draw(this.boardGraphics, col * cellWidth + cellCenterX, row * cellHeight + cellCenterY);
            }
         }
      }

   }

   private void endGame() {
      this.phase = 4;
      MenuScreen.playSound(failSound, 1);
      this.gameOver();
   }

   /**
    * Matching cells get marked and scored as a side effect. Runs are counted from every start
    * cell, so a horizontal run of four gives 2 (from its first and second cells) and scores 40 +
    * 30 = 70.
    */
   private int countMatches() {
      int total = 0;
      int row = 16;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            if (this.grid[row][col] != -1) {
               total += this.countLinesAt(col, row);
            }
         }
      }

      return total;
   }

   /**
    * Each run is scanned forward from one end only: right, down-right, down or down-left. This is
    * enough, because countMatches also visits the cell at the run's other end.
    */
   private int countLinesAt(int col, int row) {
      int lines = 0;
      lines += this.checkLine(col, row, 1, 0) ? 1 : 0;
      lines += this.checkLine(col, row, 1, 1) ? 1 : 0;
      lines += this.checkLine(col, row, 0, 1) ? 1 : 0;
      lines += this.checkLine(col, row, -1, 1) ? 1 : 0;
      return lines;
   }

   // gem 7 matches any gem; gem 6 also clears its four neighbours
   private boolean checkLine(int col, int row, int dx, int dy) {
      int kind = this.grid[row][col];
      int endCol = col;
      int endRow = row;
      int count = 1;
      int nextCol;
      int nextRow;

      // Example: 7,3,3 matches, because kind switches to 3 after the first step. 3,7,3 also
      // matches, because a 7 in the run continues any kind.
      while((nextCol = endCol + dx) >= 0 && (nextRow = endRow + dy) >= 0 && nextCol < 8 && nextRow < 16 && (this.grid[nextRow][nextCol] == kind || this.grid[nextRow][nextCol] == 7 || kind == 7 && this.grid[nextRow][nextCol] != -1)) {
         endCol = nextCol;
         endRow = nextRow;
         ++count;
         if (kind == 7) {
            kind = this.grid[endRow][endCol];
         }
      }

      // Marks the count cells from the start outward along the same direction.
      if (count >= 3) {
         int i = count;

         while(--i >= 0) {
            int cellCol = col + i * dx;
            int cellRow = row + i * dy;
            if (this.grid[cellRow][cellCol] == 6) {
               this.markCell(cellCol, cellRow - 1);
               this.markCell(cellCol - 1, cellRow);
               this.markCell(cellCol, cellRow + 1);
               this.markCell(cellCol + 1, cellRow);
            }

            this.markCell(cellCol, cellRow);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Coordinates off the grid are clamped, so a neighbour outside an edge becomes the edge cell
    * itself. Empty cells are skipped, and a cell marked again still adds 10.
    */
   private void markCell(int col, int row) {
      int clampedCol = Math.min(7, Math.max(0, col));
      int clampedRow = Math.min(15, Math.max(0, row));
      if (this.grid[clampedRow][clampedCol] != -1) {
         this.clearMarks[clampedRow][clampedCol] = true;
         this.addScore(10);
      }
   }

   private void startTurn() {
      this.phase = 0;
      // columnTops must be refreshed before spawnPiece, because pickStartColumn reads it.
      this.drawBoard();
      this.updateColumnTops();
      this.spawnPiece();
   }

   private void startFlash() {
      this.phase = 2;
      MenuScreen.playSound(matchSound, 1);
      this.flashCount = 0;
   }

   private void startCascade() {
      this.phase = 3;
   }

   /**
    * Rerolls until the last gem differs from both others, though the first two may still be equal.
    * Gems 6 and 7 are placed only by the two random(10) checks afterwards, and these may overwrite
    * the same slot or reintroduce a duplicate.
    */
   private void rollPiece(int[] piece, Layer[] sprites) {
      boolean repeat = false;

      // reroll while the last gem equals one of the others
      do {
         repeat = false;
         int i = 3;

         while(--i >= 0) {
            piece[i] = GameCanvas.random(6);
         }

         int last = piece[this.nextPiece.length - 1];
         int j = 2;

         while(--j >= 0) {
            if (last == piece[j]) {
               repeat = true;
               break;
            }
         }
      } while(repeat);

      if (GameCanvas.random(10) < 1) {
         piece[GameCanvas.random(3)] = 6;
      }

      if (GameCanvas.random(10) < 1) {
         piece[GameCanvas.random(3)] = 7;
      }

      this.assignSprites(piece, sprites);
   }

   private void advancePiece() {
      int i = 3;

      while(--i >= 0) {
         // Values are copied, so the next roll into queuedPiece leaves the falling piece
         // unchanged.
         this.nextPiece[i] = this.queuedPiece[i];
      }

      this.assignSprites(this.nextPiece, this.pieceSprites);
   }

   private void spawnPiece() {
      if (this.firstPiece) {
         // On the first call only the falling piece is rolled. The preview is filled once
         // dropTimer runs out.
         this.rollPiece(this.nextPiece, this.pieceSprites);
         this.firstPiece = false;
      } else {
         // A piece that landed within its first second has not rolled the queued one yet.
         if (this.dropTimer > 0) {
            this.rollPiece(this.queuedPiece, this.previewSprites);
         }

         this.advancePiece();
      }

      this.dropTimer = 1000;
      this.fastDrop = false;
      this.selectedColumn = this.pickStartColumn();
      this.activeSprites.position[0] = boardX + cellCenterX + this.selectedColumn * cellWidth;
      this.activeSprites.position[1] = dropY;
      this.dropProgress = GameCanvas.scale(dropY);
   }

   /**
    * Prefers column 3, then column 4, while the column's top is still below boardY, which holds up
    * to 13 stacked gems. Otherwise it picks the column with the greatest top, meaning the emptiest
    * one, with ties going to the higher index. It falls back to column 0 when no top is above 0.
    */
   private int pickStartColumn() {
      int column = 0;
      int lowestTop = 0;
      if (this.columnTops[3] - boardY > 0) {
         column = 3;
      } else if (this.columnTops[4] - boardY > 0) {
         column = 4;
      } else {
         int i = 8;

         while(--i >= 0) {
            if (this.columnTops[i] > lowestTop) {
               column = i;
               lowestTop = this.columnTops[i];
            }
         }
      }

      return column;
   }

   /**
    * Gives each layer the gem frames for its slot.
    */
   private void assignSprites(int[] piece, Layer[] sprites) {
      int i = 3;

      while(--i >= 0) {
         FrameSequence frames = this.gemSprites[piece[i]];
         sprites[i].setLayout(frames);
      }

   }

   private void updateTimer(long elapsed) {
      // The piece moves and the timer counts down only while a piece is falling.
      if (this.phase == 0) {
         // The per-frame step is the difficulty, in pixels per second, times the elapsed seconds;
         // fast drop multiplies it by fastDropFactor.
         int speed = GameCanvas.fixedMul(this.difficulty, GameCanvas.fixedDiv(GameCanvas.scale((int)elapsed), msPerSecond));
         if (this.fastDrop) {
            speed = GameCanvas.fixedMul(speed, fastDropFactor);
         }

         this.dropProgress = GameCanvas.add(this.dropProgress, MenuScreen.scaleWithStep(speed));
         if (this.dropTimer > 0) {
            // The preview is rolled only once per spawn, when the timer first drops to zero or
            // below.
            this.dropTimer = (int)((long)this.dropTimer - elapsed);
            if (this.dropTimer <= 0) {
               this.rollPiece(this.queuedPiece, this.previewSprites);
            }
         }

      }
   }

   public boolean update() {
      long now = System.currentTimeMillis();
      if (now != this.lastTickTime) {
         long elapsed = now - this.lastTickTime;
         // A gap of more than a second counts as no time, so the piece does not jump after a
         // pause.
         if (elapsed > 1000L) {
            this.updateTimer(0L);
         } else {
            this.updateTimer(elapsed);
         }

         this.lastTickTime = now;
      }

      switch(this.phase) {
      case 0:
         int columnTop = this.columnTops[this.selectedColumn];
         this.activeSprites.position[1] = GameCanvas.unscale(this.dropProgress);
         int pieceY = this.activeSprites.position[1];
         // The game ends when the piece reaches its column top while that top is within half a
         // cell of the board's upper edge.
         if (pieceY >= columnTop && columnTop - boardY <= cellCenterY) {
            this.endGame();
            break;
         }

         this.activeSprites.position[1] = pieceY;
         // Integer division truncates toward zero, so rows just above the board also come out as
         // 0.
         int row = (this.activeSprites.position[1] - cellCenterY - boardY) / cellHeight;
         // Landing is only tested when the piece crosses into a new row, not on every frame.
         if (row != this.dropRow) {
            this.dropRow = row;
            if (this.dropRow + 3 >= 0 && pieceY >= this.columnTops[this.selectedColumn]) {
               MenuScreen.playSound(dropSound, 1);
               // The piece rests on its column top, however far past it this frame moved it.
               this.dropRow = (columnTop - cellCenterY - boardY) / cellHeight;
               this.placePiece();
               this.activeSprites.position[1] = this.columnTops[this.selectedColumn];
               super.app.resetKeys();
               this.activeSprites.position[1] = dropY;

               try {
                  // The game is saved after every landing. A failed save is printed and play
                  // continues.
                  this.saveState();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // The clock is reset so the time spent saving is not counted as falling time.
               this.lastTickTime = System.currentTimeMillis();
               int matches = this.countMatches();
               if (matches == 0) {
                  this.startTurn();
               } else {
                  // Only matches found at landing count toward the 10 lines needed for the next
                  // level.
                  this.linesCleared += matches;
                  this.startFlash();
               }
            }
         }

         // fastDrop follows whether DOWN is currently held.
         if (super.app.isKeyDown(Canvas.DOWN)) {
            if (!this.fastDrop) {
               this.fastDrop = true;
            }
         } else if (this.fastDrop) {
            this.fastDrop = false;
         }
         break;
      case 1:
      default:
         break;
      case 2:
         this.drawBoard();
         ++this.flashCount;
         // A flash lasts eight updates, with frames 0 to 7, before the marked cells are emptied.
         if (this.flashCount == 8) {
            this.clearMarkedCells();
            this.startCascade();
         }
         break;
      case 3:
         // Gems fall one row per update until nothing moves. Chain matches found then flash again,
         // but they do not add to linesCleared.
         if (this.applyGravity()) {
            this.drawBoard();
         } else if (this.countMatches() == 0) {
            if (this.linesCleared >= 10) {
               this.startNextLevel();
            } else {
               this.startTurn();
            }
         } else {
            this.startFlash();
         }
      }

      return super.update();
   }

   private void placePiece() {
      int i = 3;

      while(--i >= 0) {
         int row = this.dropRow + i;
         // Rows above the grid are dropped, so only the gems that fit are stored.
         if (row >= 0) {
            this.grid[row][this.selectedColumn] = this.nextPiece[i];
         }
      }

   }

   public void onKey(int keyCode) {
      int gameAction = super.app.getGameAction(keyCode);
      if (this.phase == 0) {
         if (gameAction == Canvas.LEFT) {
            // The piece only shifts into a neighbouring column while its y is still above that
            // column's top, so it cannot slide into a taller stack.
            if (this.selectedColumn > 0 && this.activeSprites.position[1] < this.columnTops[this.selectedColumn - 1]) {
               --this.selectedColumn;
               this.activeSprites.position[0] = boardX + cellCenterX + this.selectedColumn * cellWidth;
            }
         } else if (gameAction == Canvas.RIGHT) {
            if (this.selectedColumn < 7 && this.activeSprites.position[1] < this.columnTops[this.selectedColumn + 1]) {
               ++this.selectedColumn;
               this.activeSprites.position[0] = boardX + cellCenterX + this.selectedColumn * cellWidth;
            }
         } else if (gameAction == Canvas.UP) {
            this.rotatePiece();
            this.assignSprites(this.nextPiece, this.pieceSprites);
         }
      }

   }

   /**
    * Moves each gem up one slot and the top one to the bottom, so [a,b,c] becomes [b,c,a].
    */
   private void rotatePiece() {
      int first = this.nextPiece[0];
      int last = 2;

      for(int i = 0; i < last; ++i) {
         this.nextPiece[i] = this.nextPiece[i + 1];
      }

      this.nextPiece[last] = first;
   }

   private void clearMarkedCells() {
      int row = 16;

      while(--row >= 0) {
         int col = 8;

         while(--col >= 0) {
            if (this.clearMarks[row][col]) {
               this.grid[row][col] = -1;
               this.clearMarks[row][col] = false;
            }
         }
      }

   }

   /**
    * Scans from the bottom up and moves each gem into an empty cell below it. Each gem falls at
    * most one row per call, and the method returns whether anything moved.
    */
   private boolean applyGravity() {
      boolean moved = false;
      int row = 16;

      while(--row > 0) {
         int col = 8;

         while(--col >= 0) {
            if (this.grid[row][col] == -1 && this.grid[row - 1][col] != -1) {
               this.grid[row][col] = this.grid[row - 1][col];
               this.grid[row - 1][col] = -1;
               moved = true;
            }
         }
      }

      return moved;
   }

   private void updateColumnTops() {
      int col = 8;

      while(--col >= 0) {
         int height;
         // Counts the filled cells that are contiguous upward from row 15. height ends as the
         // index of the first empty row.
         for(height = 16; height != 0 && this.grid[height - 1][col] != -1; --height) {
         }

         // For an empty column this gives boardY + 13 * cellHeight + cellCenterY. The landing row
         // is then (top - cellCenterY - boardY) / cellHeight = 13, so the piece fills rows 13 to
         // 15.
         this.columnTops[col] = boardY + boardHeight - (16 - height) * cellHeight - pieceHeight + cellCenterY;
      }

   }

   // saved fields are separated by "#"
   private void appendField(StringBuffer buffer, String value) {
      buffer.append(value);
      buffer.append("#");
   }

   private void appendInt(StringBuffer buffer, int value) {
      this.appendField(buffer, String.valueOf(value));
   }

   /**
    * pos is the index of the previous '#', starting at -1, and the index of the '#' ending this
    * field is returned. For "20#1#", the first call reads "20" and returns 2, and the next reads
    * "1" and returns 4.
    */
   private int readField(String data, StringBuffer field, int pos) {
      field.delete(0, field.length());
      ++pos;
      int end = data.indexOf("#", pos);
      field.append(data.substring(pos, end));
      return end;
   }

   public void onMessageClosed(int message) {
      switch(message) {
      case -11:
         // -11 is the id that startNextLevel passes to showMessage. Every message, including -11,
         // then also reaches the superclass.
         this.startTurn();
      default:
         super.onMessageClosed(message);
      }
   }

   static {
      boardWidth = 8 * cellWidth;
      boardHeight = 16 * cellHeight;
      // With cellWidth 8 and a screen 176 pixels wide, the board is 64 wide, boardX is (176 - 64 -
      // 8) / 3 = 34, and queueX is (34 + 64 + 176) / 2 = 137.
      boardX = (GameCanvas.screenWidth - boardWidth - cellWidth) / 3;
      // The board is centred vertically, with 12 pixels set aside in the height.
      boardY = (GameCanvas.screenHeight - boardHeight - 12) / 2;
      queueX = (boardX + boardWidth + GameCanvas.screenWidth) / 2;
      queueY = boardY + 12;
      dropY = MenuScreen.scaleForDisplay(-20);
      pieceHeight = 3 * cellHeight;
      cellCenterX = cellWidth / 2;
      cellCenterY = cellHeight / 2;
      firstColumnX = boardX + cellCenterX;
      lastColumnX = firstColumnX + 7 * cellWidth;
      highlightSrcY = MenuScreen.scaleForDisplay(8);
      highlightWidth = cellWidth;
      highlightHeight = cellHeight;
      levelSound = -1;
      dropSound = -1;
      matchSound = -1;
      failSound = -1;
      // One second in scaled units, the divisor that turns elapsed milliseconds into seconds in
      // updateTimer.
      msPerSecond = GameCanvas.scale(1000);
   }
}
