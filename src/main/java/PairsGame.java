/*
 * Runs a memory game on a 4 by 4 grid. newGame deals the cards and paints the whole board into one
 * offscreen image, which a child Layer shows; every change repaints that image with drawBoard.
 * turnCard keeps the first pick in firstCard, and on a mismatch it keeps the second in secondCard
 * with a deadline. While secondCard is set, keys are ignored until update passes the deadline.
 * Finding the eighth pair shows a message, and closing it ends the level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pairs: sixteen face-down cards, the eight gems of lineemup.png twice. Two turned cards of one
 * kind stay up and score; two of different kinds turn back after a second.
 */
public class PairsGame extends GameScreen {
   private static final int[] backgroundRgb = new int[]{26, 95, 179};
   private static final int[] faceRgb = new int[]{230, 237, 176};
   private static final int gemWidth = MenuScreen.scaleForDisplay(8);
   private static final int gemHeight = MenuScreen.scaleForDisplay(7);
   private static final int cardWidth = MenuScreen.scaleForDisplay(24);
   private static final int cardHeight = MenuScreen.scaleForDisplay(20);
   private static final int gap = MenuScreen.scaleForDisplay(4);
   /**
    * Four cards with three gaps between them: if the scaled sizes were 24 and 4, the board would
    * be 4 * 24 + 3 * 4 = 108 wide.
    */
   private static final int boardWidth = 4 * cardWidth + 3 * gap;
   private static final int boardHeight = 4 * cardHeight + 3 * gap;
   private static final long TURN_BACK_MS = 1000L;
   private static int matchSound = -1;
   private int[] cards = new int[16];
   private boolean[] faceUp = new boolean[16];
   private int cursor;
   private int firstCard = -1;
   /**
    * Set only for a mismatched second card; while it is not -1, onKey does nothing.
    */
   private int secondCard = -1;
   private int pairsFound;
   private long turnBackTime;
   private Graphics boardGraphics;
   private FrameSequence[] gemSprites = new FrameSequence[8];

   public PairsGame(MenuScreen app) {
      super(app);
   }

   public void loadSounds() {
      matchSound = super.app.getAudioIndex("win");
   }

   public void newGame() {
      Image image = null;
      this.initBorderColor(backgroundRgb);
      super.hud.setColor(backgroundRgb);
      super.hud.color = 0x0C44A3;

      try {
         image = GameCanvas.createImage("lineemup.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      int gem = 8;

      while(--gem >= 0) {
         this.gemSprites[gem] = new FrameSequence(image, gem * gemWidth, 0, gemWidth, gemHeight, 1);
      }

      Image board = Image.createImage(boardWidth, boardHeight);
      this.boardGraphics = board.getGraphics();
      // The y position is half of the screen height less the 12-pixel status bar.
      this.add(new Layer(GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - 12) / 2, new FrameSequence(board)));
      this.deal();
      this.drawBoard();
   }

   /** Each gem twice, shuffled. */
   private void deal() {
      int i = 16;

      while(--i >= 0) {
         this.cards[i] = i / 2;
      }

      i = 16;

      while(--i > 0) {
         // Swaps card i with a random card from 0 to i. The loop stops at 1 because card 0 has
         // nothing left to swap with.
         int j = GameCanvas.random(i + 1);
         int kind = this.cards[i];
         this.cards[i] = this.cards[j];
         this.cards[j] = kind;
      }
   }

   private void drawBoard() {
      // Backs are the background darkened by 55 in each channel and clamped at 0, so 26, 95, 179
      // gives 0, 40, 124.
      int[] backRgb = GameCanvas.tintRgb(backgroundRgb, new int[]{55, 55, 55});
      this.boardGraphics.setColor(backgroundRgb[0], backgroundRgb[1], backgroundRgb[2]);
      this.boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
      int card = 16;

      while(--card >= 0) {
         // Cards run row by row: card 6 is column 2, row 1, so x = 2 * (cardWidth + gap) and y =
         // cardHeight + gap.
         int x = card % 4 * (cardWidth + gap);
         int y = card / 4 * (cardHeight + gap);
         int[] rgb = this.faceUp[card] ? faceRgb : backRgb;
         this.boardGraphics.setColor(rgb[0], rgb[1], rgb[2]);
         this.boardGraphics.fillRect(x, y, cardWidth, cardHeight);
         if (this.faceUp[card]) {
            this.gemSprites[this.cards[card]].draw(this.boardGraphics, x + cardWidth / 2, y + cardHeight / 2);
         }

         if (card == this.cursor) {
            this.boardGraphics.setColor(0xFFFFFF);
            this.boardGraphics.drawRect(x, y, cardWidth - 1, cardHeight - 1);
            this.boardGraphics.drawRect(x + 1, y + 1, cardWidth - 3, cardHeight - 3);
         }
      }
   }

   /** Arrow keys move the cursor round the rows and columns; FIRE or 5 turns the card. */
   public void onKey(int keyCode) {
      int action = super.app.getGameAction(keyCode);
      if (this.secondCard == -1 && this.pairsFound < 8) {
         if (action == Canvas.LEFT) {
            // Wraps within the row: from 4, (4 + 3) % 4 = 3 gives 7, the last card of that row.
            this.cursor = this.cursor / 4 * 4 + (this.cursor + 3) % 4;
         } else if (action == Canvas.RIGHT) {
            this.cursor = this.cursor / 4 * 4 + (this.cursor + 1) % 4;
         } else if (action == Canvas.UP) {
            // Adding 12 modulo 16 moves up one row and wraps from the top row to the bottom: 1
            // becomes 13.
            this.cursor = (this.cursor + 12) % 16;
         } else if (action == Canvas.DOWN) {
            this.cursor = (this.cursor + 4) % 16;
         } else if ((action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && !this.faceUp[this.cursor]) {
            this.turnCard(this.cursor);
         }

         this.drawBoard();
      }
   }

   private void turnCard(int card) {
      this.faceUp[card] = true;
      if (this.firstCard == -1) {
         this.firstCard = card;
      } else if (this.cards[card] == this.cards[this.firstCard]) {
         this.firstCard = -1;
         this.addScore(1);
         MenuScreen.playSound(matchSound, 1);
         if (++this.pairsFound == 8) {
            this.showMessage("YOU WIN!", (short)-12);
         }
      } else {
         this.secondCard = card;
         this.turnBackTime = System.currentTimeMillis() + TURN_BACK_MS;
      }
   }

   public boolean update() {
      // Once the deadline passes, both mismatched cards go face down and keys work again.
      if (this.secondCard != -1 && System.currentTimeMillis() >= this.turnBackTime) {
         this.faceUp[this.firstCard] = false;
         this.faceUp[this.secondCard] = false;
         this.firstCard = -1;
         this.secondCard = -1;
         this.drawBoard();
      }

      // The base counts the message down, so the win message closes from here and onMessageClosed
      // ends the level.
      return super.update();
   }

   public void onMessageClosed(int code) {
      if (code == -12) {
         this.gameOver();
      }
   }
}
