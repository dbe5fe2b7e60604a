/*
 * Runs a dots-and-boxes game between the player and a computer opponent on an 8 by 8 grid of dots,
 * which gives 7 by 7 boxes. The board is drawn into an off-screen image that a layer shows. A
 * phase number drives play. onKey handles input in phase 0. commitMove records the player's edge
 * and then either gives the player another move after a claimed box or saves and hands the turn to
 * the opponent. update then steps the timed opponent phases 2 to 5 frame by frame until beginTurn
 * returns control. The edge arrays, box owners, scores and cursor are shared by all of these, and
 * saveState and loadState write and read them in one fixed order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SquaresGame extends GameScreen {
    /**
     * Base red, green and blue of the board; the dot halos, box interiors and think bar outline
     * are tinted from it with GameCanvas.tintRgb.
     */
    private static final int[] backgroundRgb = new int[] {26, 95, 179};

    /**
     * Source rectangles in squares.png and sprite sizes, passed through MenuScreen.scaleForDisplay
     * so they match the sprite sheet at the display's scale.
     */
    private static final int dotSrcX = MenuScreen.scaleForDisplay(16);
    private static final int dotWidth = MenuScreen.scaleForDisplay(2);
    private static final int dotHeight = MenuScreen.scaleForDisplay(2);

    private static final int hLineSrcY = MenuScreen.scaleForDisplay(16);
    private static final int hSegmentLength = MenuScreen.scaleForDisplay(12);
    private static final int hSegmentHeight = MenuScreen.scaleForDisplay(2);
    private static final int vLineSrcY = MenuScreen.scaleForDisplay(24);
    private static final int vSegmentWidth = MenuScreen.scaleForDisplay(2);
    private static final int vSegmentLength = MenuScreen.scaleForDisplay(12);

    private static final int fillSrcX = MenuScreen.scaleForDisplay(0);
    private static final int fillSrcY = MenuScreen.scaleForDisplay(0);
    private static final int fillWidth = MenuScreen.scaleForDisplay(8);
    private static final int marginSize = MenuScreen.scaleForDisplay(8);

    private static final int fillBSrcX = MenuScreen.scaleForDisplay(8);
    private static final int fillBSrcY = MenuScreen.scaleForDisplay(0);
    private static final int fillBWidth = MenuScreen.scaleForDisplay(8);
    private static final int fillBHeight = MenuScreen.scaleForDisplay(8);

    private static final int counterSrcY = MenuScreen.scaleForDisplay(8);
    private static final int counterWidth = MenuScreen.scaleForDisplay(4);
    private static final int counterHeight = MenuScreen.scaleForDisplay(6);
    private static final int indicatorSize = MenuScreen.scaleForDisplay(12);

    /**
     * The board is centred across the screen and in the screen height less 36 pixels, above the
     * score panel at panelY.
     */
    private static final int boardCenterX = GameCanvas.screenWidth / 2;
    private static final int boardCenterY = (GameCanvas.screenHeight - 36) / 2;
    /**
     * Eight dots and seven segments across, plus one pixel of border on each side, which cellX and
     * cellY add as their +1; with dotWidth 2 and hSegmentLength 12 this is 16 + 84 + 2 = 102.
     */
    private static final int boardWidth = 8 * dotWidth + 7 * hSegmentLength + 2;
    private static final int boardHeight = 8 * dotHeight + 7 * vSegmentLength + 2;
    /**
     * Top-left of the board image on screen, derived from its centre; updateCursor adds it to
     * board-image coordinates to place the cursor.
     */
    private static final int boardOriginX = boardCenterX - boardWidth / 2;
    private static final int boardOriginY = boardCenterY - boardHeight / 2;
    private static final int cellPitchX = dotWidth + hSegmentLength;
    private static final int cellPitchY = dotHeight + vSegmentLength;

    /**
     * The player's box icon sits under the board's left edge and the opponent's under its right
     * edge; each count is 12 scaled pixels inward from its icon, and the timer count is in the
     * middle.
     */
    private static final int playerFillX = boardCenterX - boardWidth / 2 + fillWidth / 2;
    private static final int panelY = GameCanvas.screenHeight - marginSize * 2;
    private static final int aiFillX = boardCenterX + boardWidth / 2 - fillBWidth / 2;
    private static final int playerCounterX = playerFillX + MenuScreen.scaleForDisplay(12);
    private static final int aiCounterX = aiFillX - MenuScreen.scaleForDisplay(12);
    private static final int timerCounterX = GameCanvas.screenWidth / 2;
    private static final int counterY = panelY;
    /**
     * The think bar slides to thinkBarMaxX while the opponent thinks and back to thinkBarMinX
     * before the player's turn, half a margin above the counters.
     */
    private static final int thinkBarWidth = MenuScreen.scaleForDisplay(30);
    private static final int thinkBarMinX = playerFillX - MenuScreen.scaleForDisplay(10);
    private static final int thinkBarMaxX = aiCounterX - MenuScreen.scaleForDisplay(10);
    private static final int thinkBarY = panelY - marginSize / 2;

    private static final int thinkBarStep = MenuScreen.scaleForDisplay(8);

    private static final int cursorASrcX = MenuScreen.scaleForDisplay(16);
    private static final int cursorASrcY = MenuScreen.scaleForDisplay(16);
    private static final int cursorCSrcX = MenuScreen.scaleForDisplay(16);
    private static final int cursorCSrcY = MenuScreen.scaleForDisplay(24);
    private static final int cursorBSrcX = MenuScreen.scaleForDisplay(8);
    private static final int cursorBSrcY = MenuScreen.scaleForDisplay(32);
    private static final int cursorDSrcX = MenuScreen.scaleForDisplay(24);
    private static final int cursorDSrcY = MenuScreen.scaleForDisplay(32);
    private static final int cursorWidth = MenuScreen.scaleForDisplay(24);
    private static final int cursorHeight = MenuScreen.scaleForDisplay(8);

    /**
     * Audio indices stay -1 until loadSounds looks them up by name.
     */
    private static int soundTing = -1;
    private static int soundFoul = -1;
    private static int soundWin = -1;
    private static int soundLost = -1;
    private static int soundWon = -1;

    /**
     * Game phase: 0 player to move, 1 board shake, 2 think bar sliding out, 3 opponent taking
     * boxes, 4 opponent's plain move shown, 5 think bar sliding back, 6 to 8 opponent win, player
     * win and draw, 9 waiting for a key to restart.
     */
    private int phase;
    /**
     * The cursor names an edge, and its range depends on horizontalFlag: columns 0 to 6 and rows 0
     * to 7 for a horizontal edge, columns 0 to 7 and rows 0 to 6 for a vertical one, as
     * updateCursor keeps them.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * The player's last edge is held in pendingCol and pendingRow when horizontal and in altCol
     * and altRow when vertical; commitMove sets the unused pair to -1, and claimClosedBoxes and
     * phase 5 of update test which pair is set.
     */
    private int pendingCol;
    private int pendingRow;
    private int altCol;
    private int altRow;
    private int playerScore = 0;
    private int aiScore = 0;

    /**
     * Move time limit used while timerActive; each restart from phase 9 after the first, and each
     * draw, cuts it by one second, never below 5000.
     */
    private int timerMillis = 15000;

    /**
     * Counts boxes claimed by either side, not edges drawn; update ends the game when it reaches
     * 49, which is every box.
     */
    private int totalMoves;
    /**
     * Step of the rotation cycle used by rotateEdge, 0 to 3, meant to stay in step with
     * horizontalFlag (even steps horizontal, odd steps vertical).
     */
    private int direction = 0;
    private int shakeFrames;
    /**
     * Result array that findCompletableBox fills and returns; each call overwrites it, so callers
     * read both entries before calling again.
     */
    private int[] scratchIndices = new int[2];

    /**
     * Owner of each box, indexed by row then column: 0 none, 1 player, 2 opponent.
     */
    private int[][] boxOwner = new int[7][7];

    /**
     * Time the current phase or turn began; the timer countdown and the 500 ms and 1500 ms waits
     * in update are measured from it.
     */
    private long phaseStartMillis;
    private boolean horizontalFlag = true;
    private boolean timerActive;

    /**
     * hLines[row][col] is the edge from dot (col,row) to dot (col+1,row), giving 8 rows of 7;
     * vLines[row][col] joins dot (col,row) to dot (col,row+1), giving 7 rows of 8. Box (col,row)
     * is bounded by hLines[row][col], hLines[row+1][col], vLines[row][col] and vLines[row][col+1].
     */
    private boolean[][] hLines = new boolean[8][7];
    private boolean[][] vLines = new boolean[7][8];
    /**
     * chooseAiMove refills these copies from the live edges before each trial move, so
     * simulateFill can mark edges without touching the real board.
     */
    private boolean[][] trialHLines = new boolean[8][7];
    private boolean[][] trialVLines = new boolean[7][8];

    /**
     * Graphics of the board image that boardLayer shows; every board drawing call paints here, so
     * board changes appear only through that layer.
     */
    private Graphics bufferGraphics;
    private Layer boardLayer = new Layer(boardCenterX, boardCenterY);
    private Layer cursorLayer = new Layer();
    private Layer thinkBar = new Layer();
    private FrameSequence dotSprite;
    private FrameSequence hLineSprite;
    private FrameSequence vLineSprite;
    private FrameSequence playerFillSprite;
    private FrameSequence aiFillSprite;
    private FrameSequence hCursorA;
    private FrameSequence vCursorA;
    private FrameSequence hCursorB;
    private FrameSequence vCursorB;
    private Counter playerCounter;
    private Counter aiCounter;
    private Counter timerCounter;

    /**
     * Seeds the running score with GameCanvas.initialScore; the board is built later by newGame or
     * loadState.
     */
    public SquaresGame(MenuScreen menu) {
        super(menu);
        addScore(GameCanvas.initialScore);
    }

    /**
     * Clears the scores, cursor, orientation, box owners and every edge, then repaints the empty
     * board. It needs the counters and bufferGraphics that buildScene creates. One 8 by 8 loop
     * covers all three arrays by skipping indices outside each array's shape.
     */
    private void resetGame() {
        cursorCol = 0;
        cursorRow = 0;
        playerScore = 0;
        aiScore = 0;
        totalMoves = 0;

        playerCounter.setValue(0);
        aiCounter.setValue(0);

        horizontalFlag = true;
        direction = 0;

        int row = 8;
        while(--row >= 0) {
            int col = 8;
            while(--col >= 0) {
                if (row < 7 && col < 7) {
                    boxOwner[row][col] = 0;
                }
                if (col < 7) {
                    hLines[row][col] = false;
                }
                if (row < 7) {
                    vLines[row][col] = false;
                }
            }
        }

        drawBoard();
    }

    /**
     * Loads the sprite sheet and creates the board image, cursor, think bar, panel icons and
     * counters, adding their layers. If squares.png fails to load, the exception is printed and
     * the sprites are built from a null image. newGame and loadState call this before anything
     * draws.
     */
    private void buildScene() {
        Image image = null;

        initBorderColor(backgroundRgb);
        hud.setColor(backgroundRgb);
        // restoreBackColor sets this same colour again.
        hud.color = 0x0C44A3;
        try {
            image = GameCanvas.createImage("squares.png");
        } catch (Exception ex) { ex.printStackTrace(); }
        createDotSprite(image);
        createLineSprites(image);
        createBoardImage();
        createCursorSprites(image);
        createThinkBar();
        createPlayerFillSprite(image);
        createAiFillSprite(image);
        createCounters(image);
        updateCursor();
        add(new Layer(playerFillX, panelY, playerFillSprite));
        add(new Layer(aiFillX, panelY, aiFillSprite));
        add(playerCounter);
        add(aiCounter);
        add(timerCounter);
    }

    private void createDotSprite(Image image) {
        dotSprite = new FrameSequence(image, dotSrcX, 0, dotWidth, dotHeight, 1);
    }

    private void createLineSprites(Image image) {
        hLineSprite = new FrameSequence(image, 0, hLineSrcY, hSegmentLength, hSegmentHeight, 1);
        vLineSprite = new FrameSequence(image, 0, vLineSrcY, vSegmentWidth, vSegmentLength, 1);
    }

    /**
     * Makes a mutable image of the board's size, keeps its Graphics for all later board drawing,
     * and shows it through boardLayer at the board centre.
     */
    private void createBoardImage() {
        Image image = Image.createImage(boardWidth, boardHeight);

        bufferGraphics = image.getGraphics();
        boardLayer.setLayout(new FrameSequence(image));
        add(boardLayer);
    }

    /**
     * Puts the hud colour back to the value buildScene gives it.
     */
    public void restoreBackColor() {
        hud.color = 0x0C44A3;
    }

    /**
     * Paints a tinted square one pixel larger than the dot on each side, then draws the dot sprite
     * at the dot's centre (cellX, cellY).
     */
    private void drawDotAt(int col, int row) {
        int[] colors = GameCanvas.tintRgb(backgroundRgb, new int[] {55, 55, 55});
        bufferGraphics.setColor(colors[0], colors[1], colors[2]);
        int cx = cellX(col);
        int cy = cellY(row);
        bufferGraphics.fillRect(cx - dotWidth / 2 - 1, cy - dotHeight / 2 - 1, dotWidth + 2, dotHeight + 2);
        dotSprite.draw(bufferGraphics, cx, cy);
    }

    /**
     * Checks the one or two boxes beside the edge just played and gives each box that now has four
     * sides to the player. A horizontal edge at row r touches box rows r-1 and r, guarded at r = 0
     * and r = 7. A vertical edge at column c touches box columns c-1 and c. A true result lets the
     * player move again.
     */
    private boolean claimClosedBoxes() {
        boolean claimed = false;

        if (pendingCol != -1) {
            if (pendingRow > 0 && countEdges(hLines, vLines, pendingCol, pendingRow - 1) == 4) {
                MenuScreen.playSound(soundWin, 1);
                boxOwner[pendingRow - 1][pendingCol] = 1;
                recordPlayerMove();
                claimed = true;
            }
            if (pendingRow < 7 && countEdges(hLines, vLines, pendingCol, pendingRow) == 4) {
                MenuScreen.playSound(soundWin, 1);
                boxOwner[pendingRow][pendingCol] = 1;
                recordPlayerMove();
                claimed = true;
            }
        } else if (altCol != -1) {
            if (altCol > 0 && countEdges(hLines, vLines, altCol - 1, altRow) == 4) {
                MenuScreen.playSound(soundWin, 1);
                boxOwner[altRow][altCol - 1] = 1;
                recordPlayerMove();
                claimed = true;
            }
            if (altCol < 7 && countEdges(hLines, vLines, altCol, altRow) == 4) {
                MenuScreen.playSound(soundWin, 1);
                boxOwner[altRow][altCol] = 1;
                recordPlayerMove();
                claimed = true;
            }
        }

        return claimed;
    }

    /**
     * Draws each claimed box's icon at the midpoint of its corner dots; for example, box column 2
     * is centred at x = (cellX(2) + cellX(3)) / 2. Unowned boxes are left as painted.
     */
    private void drawBoxOwners() {
        int row = 7;
        while(--row >= 0) {
            int col = 7;
            while(--col >= 0) {
                switch (boxOwner[row][col]) {
                    case 1:
                        playerFillSprite.draw(bufferGraphics,
                            (cellX(col) + cellX(col + 1)) / 2,
                            (cellY(row) + cellY(row + 1)) / 2
                        );
                        break;
                    case 2:
                        aiFillSprite.draw(bufferGraphics,
                            (cellX(col) + cellX(col + 1)) / 2,
                            (cellY(row) + cellY(row + 1)) / 2
                        );
                        break;
                }
            }
        }
    }

    /**
     * Counts the drawn sides of box (col,row), from 0 to 4; col and row must be 0 to 6 so that
     * row+1 and col+1 stay inside the arrays. Taking the arrays as parameters lets the same code
     * count on the live or the trial edges.
     */
    private int countEdges(boolean[][] hEdges, boolean[][] vEdges, int col, int row) {
        return (hEdges[row][col] ? 1 : 0) +
            (vEdges[row][col] ? 1 : 0) +
            (hEdges[row + 1][col] ? 1 : 0) +
            (vEdges[row][col + 1] ? 1 : 0);
    }

    /**
     * Draws all four sides of box (col,row), completing it; used for the opponent's real moves and
     * inside simulateFill.
     */
    private void markEdges(boolean[][] hEdges, boolean[][] vEdges, int col, int row) {
        hEdges[row][col] = true;
        hEdges[row + 1][col] = true;
        vEdges[row][col] = true;
        vEdges[row][col + 1] = true;
    }

    /**
     * Hands control to the player: the think bar goes to its player end, the phase becomes 0, and
     * the cursor is shown with the player's sprite. Callers reset phaseStartMillis first when the
     * timer countdown must restart.
     */
    private void beginTurn() {
        thinkBar.position[0] = thinkBarMinX;
        phase = 0;
        cursorLayer.show();
        updateCursor();
    }

    private void startAiThink() {
        phaseStartMillis = System.currentTimeMillis();
        phase = 2;
    }

    private void startRevealPhase() {
        phaseStartMillis = System.currentTimeMillis();
        phase = 5;
    }

    /**
     * Starts 8 shake frames, which update's phase 1 plays before beginTurn gives the move back.
     */
    private void startShake() {
        phase = 1;
        shakeFrames = 8;
    }

    /**
     * Runs one opponent step. If some box has three sides, the cursor is placed on that box's
     * missing side and all four sides are drawn. Phase 3 then claims the box after 500 ms and
     * calls this method again, so the opponent keeps taking boxes one per step. When no box has
     * three sides, chooseAiMove plays one edge that takes no box.
     */
    private void playAiMove() {
        thinkBar.position[0] = thinkBarMaxX;
        phase = 3;
        phaseStartMillis = System.currentTimeMillis();

        // The indices live in scratchIndices, so they are copied to locals before markEdges and
        // any later calls.
        int[] found = findCompletableBox(hLines, vLines);
        if (found == null) {
            chooseAiMove();
        } else {
            int col = found[0];
            int row = found[1];

            // Looks for the missing side in this order, for showing the cursor: top, bottom, left,
            // then right.
            if (!hLines[row][col]) {
                cursorCol = col;
                cursorRow = row;
                horizontalFlag = true;
            } else if (!hLines[row + 1][col]) {
                cursorCol = col;
                cursorRow = row + 1;
                horizontalFlag = true;
            } else if (!vLines[row][col]) {
                cursorCol = col;
                cursorRow = row;
                horizontalFlag = false;
            } else if (!vLines[row][col + 1]) {
                cursorCol = col + 1;
                cursorRow = row;
                horizontalFlag = false;
            }

            markEdges(hLines, vLines, col, row);
            drawEdges();
            updateCursor();
        }
    }

    // Picks the free edge that gives away the fewest boxes to the opponent.
    private void chooseAiMove() {
        phase = 4;

        int bestAMin = -1;
        int bestAMinRow = -1;
        int bestBMin = -1;
        int bestBMinRow = -1;
        int bestAScore = -1;
        int bestBScore = -1;

        // The scan starts at a random dot and wraps modulo 8, so which edge is kept first among
        // equal scores varies from move to move.
        int startCol = GameCanvas.random(8);
        int startRow = GameCanvas.random(8);
        int rowStep = 8;
        while(--rowStep >= 0) {
            int row = (startRow + rowStep) % 8;
            int colStep = 8;
            while(--colStep >= 0) {
                int col = (startCol + colStep) % 8;
                // A horizontal edge exists at columns below 7 and a vertical one at rows below 7,
                // so one position can test both kinds.
                if (col < 7 && !hLines[row][col]) {
                    copyEdgesToTrial();
                    trialHLines[row][col] = true;
                    // The score is how many boxes the player could then take in a row by
                    // completing three-sided boxes.
                    int score = simulateFill(trialHLines, trialVLines);
                    // The first free edge found is kept. A lower score replaces it only when
                    // random(100) returns below 50, and an equal score never does, so the kept
                    // edge can score higher than the lowest found.
                    if (bestAScore == -1 || (score < bestAScore) && GameCanvas.random(100) < 50) {
                        bestAScore = score;
                        bestAMin = col;
                        bestAMinRow = row;
                    }
                }
                if (row < 7 && !vLines[row][col]) {
                    copyEdgesToTrial();
                    trialVLines[row][col] = true;
                    int score = simulateFill(trialHLines, trialVLines);
                    if (bestBScore == -1 || (score < bestBScore) && GameCanvas.random(100) < 50) {
                        bestBScore = score;
                        bestBMin = col;
                        bestBMinRow = row;
                    }
                }
            }
        }

        // A score of -1 means no edge of that kind is free, so the other kind is played.
        if (bestAScore != -1 && (bestBScore == -1 || bestAScore < bestBScore)) {
            MenuScreen.playSound(soundTing, 1);
            hLines[bestAMinRow][bestAMin] = true;
            cursorCol = bestAMin;
            cursorRow = bestAMinRow;
            horizontalFlag = true;
        } else if (bestBScore != -1 && (bestAScore == -1 || bestBScore < bestAScore)) {
            MenuScreen.playSound(soundTing, 1);
            vLines[bestBMinRow][bestBMin] = true;
            cursorCol = bestBMin;
            cursorRow = bestBMinRow;
            horizontalFlag = false;
        } else {
            int choice = GameCanvas.random(2);
            if (choice == 0 && bestAMin != -1) {
                MenuScreen.playSound(soundTing, 1);
                hLines[bestAMinRow][bestAMin] = true;
                cursorCol = bestAMin;
                cursorRow = bestAMinRow;
                horizontalFlag = true;
            } else if (choice == 1 && bestBMin != -1) {
                MenuScreen.playSound(soundTing, 1);
                vLines[bestBMinRow][bestBMin] = true;
                cursorCol = bestBMin;
                cursorRow = bestBMinRow;
                horizontalFlag = false;
            }
        }

        drawEdges();
        updateCursor();
    }

    /**
     * Completes boxes that have three sides, counting them, until none is left. It changes the
     * arrays passed in, so it is used on the trial copies. For example, a trial edge that leaves a
     * chain of three boxes, where closing each one gives the next its third side, scores 3.
     */
    private int simulateFill(boolean[][] hEdges, boolean[][] vEdges) {
        int count = 0;
        int[] found;
        while((found = findCompletableBox(hEdges, vEdges)) != null) {
            markEdges(hEdges, vEdges, found[0], found[1]);
            count++;
        }
        return count;
    }

    /**
     * Scans boxes from (6,6) backward and returns the first with exactly three sides as {col,row}
     * in scratchIndices, or null when no box has three.
     */
    private int[] findCompletableBox(boolean[][] hEdges, boolean[][] vEdges) {
        int row = 7;
        while(--row >= 0) {
            int col = 7;
            while(--col >= 0) {
                if (countEdges(hEdges, vEdges, col, row) == 3) {
                    scratchIndices[0] = col;
                    scratchIndices[1] = row;
                    return scratchIndices;
                }
            }
        }
        return null;
    }

    /**
     * Copies the live edge flags into the trial arrays row by row; row 7 exists only in the
     * horizontal arrays.
     */
    private void copyEdgesToTrial() {
        int row = 8;
        while(--row >= 0) {
            System.arraycopy(hLines[row], 0, trialHLines[row], 0, 7);
            if (row < 7) {
                System.arraycopy(vLines[row], 0, trialVLines[row], 0, 8);
            }
        }
    }

    /**
     * Draws a segment sprite for each drawn edge, centred between its two dots. A horizontal edge
     * sits half a dot plus half a segment right of its left dot, on the dot row. Edges are only
     * added here; drawBoard repaints an empty board when one is needed.
     */
    private void drawEdges() {
        bufferGraphics.setColor(0xFFFF);
        int row = 8;
        while(--row >= 0) {
            int col = 8;
            while(--col >= 0) {
                if (col < 7 && hLines[row][col]) {
                    hLineSprite.draw(bufferGraphics,
                        cellX(col) + dotWidth / 2 + hSegmentLength / 2,
                        cellY(row)
                    );
                }
                if (row < 7 && vLines[row][col]) {
                    vLineSprite.draw(bufferGraphics,
                        cellX(col),
                        cellY(row) + dotHeight / 2 + vSegmentLength / 2
                    );
                }
            }
        }
    }

    /**
     * Repaints the empty board: the background fill, then the 49 box interiors in a lighter tint
     * starting one pixel past each dot's right and bottom edge, then all 64 dots. Drawn edges and
     * box icons are not included.
     */
    private void drawBoard() {
        bufferGraphics.setColor(backgroundRgb[0], backgroundRgb[1], backgroundRgb[2]);
        bufferGraphics.fillRect(0, 0, boardWidth, boardHeight);

        int[] colors = GameCanvas.tintRgb(backgroundRgb, new int[] {55, 55, 55});
        bufferGraphics.setColor(colors[0], colors[1], colors[2]);
        int row = 7;
        while(--row >= 0) {
            int col = 7;
            while(--col >= 0) {
                bufferGraphics.fillRect(
					col * (hSegmentLength + dotWidth) + dotWidth + 1,
					row * (vSegmentLength + dotHeight) + dotHeight + 1,
					hSegmentLength,
					vSegmentLength
				);
            }
        }

        bufferGraphics.setColor(0xFF0000);
        int dotRow = 8;
        while(--dotRow >= 0) {
            int dotCol = 8;
            while(--dotCol >= 0) {
                drawDotAt(dotCol, dotRow);
            }
        }
    }

    /**
     * Builds two-frame cursor animations at speed 16. The A pair is used in phase 0 for the player
     * and the B pair otherwise, each in a horizontal and a vertical form; the vertical ones swap
     * width and height.
     */
    private void createCursorSprites(Image image) {
        hCursorA = new FrameSequence(image, cursorASrcX, cursorASrcY, cursorWidth, cursorHeight, 2);
        vCursorA = new FrameSequence(image, cursorBSrcX, cursorBSrcY, cursorHeight, cursorWidth, 2);
        hCursorB = new FrameSequence(image, cursorCSrcX, cursorCSrcY, cursorWidth, cursorHeight, 2);
        vCursorB = new FrameSequence(image, cursorDSrcX, cursorDSrcY, cursorHeight, cursorWidth, 2);

        hCursorA.setSpeed(16);
        vCursorA.setSpeed(16);
        hCursorB.setSpeed(16);
        vCursorB.setSpeed(16);

        cursorLayer.setLayout(hCursorA);
        add(cursorLayer);
    }

    /**
     * The think bar is an unfilled outline one scaled pixel shorter than the margin, tinted
     * lighter than the background.
     */
    private void createThinkBar() {
        Background background = new Background(0, 0, thinkBarWidth, marginSize - MenuScreen.scaleForDisplay(1));
        background.setColor(GameCanvas.tintRgb(backgroundRgb, new int[] {60, 60, 60}));
        background.setFilled(false);
        thinkBar.setLayout(new FrameSequence(background));
        thinkBar.position[1] = thinkBarY;
        add(thinkBar);
    }

    private void createPlayerFillSprite(Image image) {
        playerFillSprite = new FrameSequence(image, fillSrcX, fillSrcY, fillWidth, marginSize, 1);
    }

    private void createAiFillSprite(Image image) {
        aiFillSprite = new FrameSequence(image, fillBSrcX, fillBSrcY, fillBWidth, fillBHeight, 1);
    }

    /**
     * All three two-digit counters share one ten-frame digit strip.
     */
    private void createCounters(Image image) {
        FrameSequence digitSprites = new FrameSequence(image, 0, counterSrcY, counterWidth, counterHeight, 10);
        playerCounter = new Counter(playerCounterX, counterY, 2, digitSprites);
        aiCounter = new Counter(aiCounterX, counterY, 2, digitSprites);
        timerCounter = new Counter(timerCounterX, counterY, 2, digitSprites);
    }

    /**
     * Wraps a cursor that stepped off the grid to the opposite side, then picks the sprite and
     * screen position. Only the first matching wrap branch runs per call. For example, moving left
     * from column 0 gives -1, which wraps to 6 for a horizontal edge and to 7 for a vertical one;
     * a horizontal column of 7 or a vertical column of 8 wraps to 0.
     */
    private void updateCursor() {
        if (cursorCol == -1) {
            if (horizontalFlag) {
                cursorCol = 6;
            } else {
                cursorCol = 7;
            }
        } else if ((horizontalFlag && cursorCol == 7) || cursorCol == 8) {
            cursorCol = 0;
        } else if (cursorRow == -1) {
            if (horizontalFlag) {
                cursorRow = 7;
            } else {
                cursorRow = 6;
            }
        } else if ((!horizontalFlag && cursorRow == 7) || cursorRow == 8) {
            cursorRow = 0;
        }

        // In phase 0 the player's sprite is shown; during opponent phases the other sprite marks
        // the opponent's edge.
        if (horizontalFlag) {
            if (phase == 0) {
                cursorLayer.setLayout(hCursorA);
            } else {
                cursorLayer.setLayout(hCursorB);
            }
            cursorLayer.position[0] = boardOriginX + cellX(cursorCol) + dotWidth / 2 + hSegmentLength / 2;
            cursorLayer.position[1] = boardOriginY + cellY(cursorRow);
        } else {
            if (phase == 0) {
                cursorLayer.setLayout(vCursorA);
            } else {
                cursorLayer.setLayout(vCursorB);
            }
            cursorLayer.position[0] = boardOriginX + cellX(cursorCol);
            cursorLayer.position[1] = boardOriginY + cellY(cursorRow) + dotHeight / 2 + vSegmentLength / 2;
        }
    }

    /**
     * Centre x of dot column col inside the board image: half a dot, one pitch per column, plus
     * the one-pixel border. With dotWidth 2 and hSegmentLength 12, cellX(3) = 1 + 42 + 1 = 44.
     */
    private int cellX(int col) {
        return dotWidth / 2 + col * (hSegmentLength + dotWidth) + 1;
    }

    private int cellY(int row) {
        return dotHeight / 2 + row * (vSegmentLength + dotHeight) + 1;
    }

    /**
     * Plays the cursor's edge for the player, records it as the last move, claims any boxes it
     * closes and redraws.
     */
    private void commitMove() {
        MenuScreen.playSound(soundTing, 1);

        pendingCol = -1;
        pendingRow = -1;
        altCol = -1;
        altRow = -1;

        // Exactly one pair ends up set; that pair records the orientation for claimClosedBoxes and
        // for restoring the cursor in update's phase 5.
        if (horizontalFlag) {
            pendingCol = cursorCol;
            pendingRow = cursorRow;
        } else {
            altCol = cursorCol;
            altRow = cursorRow;
        }

        if (pendingCol != -1) {
            hLines[pendingRow][pendingCol] = true;
        } else if (altCol != -1) {
            vLines[altRow][altCol] = true;
        }

        boolean claimed = claimClosedBoxes();
        drawEdges();
        drawBoxOwners();
        // Taking a box keeps the turn with the player and restarts the timer. Otherwise the
        // position is saved before the opponent moves, so loadState resumes at the opponent's
        // turn; a failed save is printed and play goes on.
        if (claimed) {
            phaseStartMillis = System.currentTimeMillis();
            beginTurn();
        } else {
            try {
                saveState();
            } catch (Exception ex) { ex.printStackTrace(); }
            startAiThink();
        }
    }

    /**
     * While a message is on screen, any key clears it and does nothing else. Otherwise keys act
     * only in phase 0, to move, rotate or play, and in phase 9, to restart; other phases ignore
     * them.
     */
    public void onKey(int keyCode) {
        int gameAction = app.getGameAction(keyCode);

        if (super.remainingMs > 0) {
            super.remainingMs = 0;
            dismissMessage();
        } else {
            switch (phase) {
                case 0:
                    // The select action (FIRE) plays the edge under the cursor. An edge already
                    // drawn shakes the board instead.
                    if (gameAction == Canvas.FIRE) {
                        if (phase == 0) {
                            if (isCursorEdgeFree()) {
                                commitMove();
                            } else {
                                startShake();
                            }
                        }
                    } else if (gameAction == Canvas.LEFT) {
                        moveCursorLeft();
                    } else if (gameAction == Canvas.UP) {
                        moveCursorUp();
                    } else if (gameAction == Canvas.RIGHT) {
                        moveCursorRight();
                    } else if (gameAction == Canvas.DOWN) {
                        moveCursorDown();
                    } else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || gameAction == 15 || gameAction == 17) {
                        rotateEdge();
                    }
                    break;
                // The first restart turns the timer on at its current limit; each later restart
                // shortens it by a second, down to 5000 ms. For example, 15000 stays for the first
                // timed game, then 14000, then 13000.
                case 9:
                    if (timerActive) {
                        timerMillis = Math.max(5000, timerMillis - 1000);
                    } else {
                        timerActive = true;
                        timerCounter.show();
                        showMessage("TIMER ACTIVATED!", (short) -10);
                    }
                    resetGame();
                    phaseStartMillis = System.currentTimeMillis();
                    beginTurn();
                    break;
            }
        }
    }

    private void moveCursorLeft() {
        --cursorCol;
        updateCursor();
    }

    private void moveCursorRight() {
        ++cursorCol;
        updateCursor();
    }

    private void moveCursorUp() {
        --cursorRow;
        updateCursor();
    }

    private void moveCursorDown() {
        ++cursorRow;
        updateCursor();
    }

    /**
     * Turns the cursor edge a quarter turn around the dot it started from. From horizontal (c,r),
     * the edge right of dot (c,r): direction 1 gives vertical (c,r) below the dot, 2 gives
     * horizontal (c-1,r) to its left, 3 gives vertical (c,r-1) above it, and 0 returns to
     * horizontal (c,r). This holds while direction and horizontalFlag stay in step, as resetGame
     * and update's phase 5 set them.
     */
    private void rotateEdge() {
        direction = (direction + 1) % 4;
        horizontalFlag = !horizontalFlag;
        switch (direction) {
            case 0:
                ++cursorRow;
                break;
            case 2:
                --cursorCol;
                break;
            case 3:
                ++cursorCol;
                --cursorRow;
                break;
        }
        updateCursor();
    }

    /**
     * Builds the scene before resetGame draws into it, starts with the timer off and hidden, and
     * gives the player the first move.
     */
    public void newGame() {
        buildScene();
        resetGame();
        timerActive = false;

        timerCounter.hide();
        showMessage("YOU TO START", (short) -10);
        phaseStartMillis = System.currentTimeMillis();
        beginTurn();
    }

    // State is stored as '#'-terminated text fields.
    public void saveState() throws Exception {
        // Field order must match loadState exactly: 12 scalars, 49 box owners, the orientation
        // flag, 56 horizontal and 56 vertical edges, and the running score, 175 fields in all.
        // Both methods loop from the last index down, so the orders agree.
        StringBuffer buffer = new StringBuffer();
        appendInt(buffer, lives);
        appendInt(buffer, cursorCol);
        appendInt(buffer, cursorRow);
        appendInt(buffer, pendingCol);
        appendInt(buffer, pendingRow);
        appendInt(buffer, altCol);
        appendInt(buffer, altRow);
        appendInt(buffer, playerScore);
        appendInt(buffer, aiScore);
        appendInt(buffer, timerMillis);
        appendBoolean(buffer, timerActive);
        appendInt(buffer, totalMoves);

        int boxRow = boxOwner.length;
        while(--boxRow >= 0) {
            int boxCol = boxOwner[boxRow].length;
            while(--boxCol >= 0) {
                appendInt(buffer, boxOwner[boxRow][boxCol]);
            }
        }

        appendBoolean(buffer, horizontalFlag);

        int hRow = hLines.length;
        while(--hRow >= 0) {
            int hCol = hLines[hRow].length;
            while(--hCol >= 0) {
                appendBoolean(buffer, hLines[hRow][hCol]);
            }
        }

        int vRow = vLines.length;
        while(--vRow >= 0) {
            int vCol = vLines[vRow].length;
            while(--vCol >= 0) {
                appendBoolean(buffer, vLines[vRow][vCol]);
            }
        }

        appendInt(buffer, getScore());
        saveRecord(buffer.toString().getBytes());
    }

    /**
     * Rebuilds the scene and clears the board before parsing, because the counters and
     * bufferGraphics must exist before values are set and edges are drawn. A short or malformed
     * record makes indexOf return -1 or parseInt fail, and the exception leaves this method. It
     * ends in phase 2, matching the point where commitMove saved.
     */
    public void loadState() throws Exception {
        InputStream stream = loadRecord();
        buildScene();
        resetGame();

        StringBuffer buffer = new StringBuffer();
        int available;
        // Collects the stream in chunks of whatever available() reports, until it reports 0.
        while((available = stream.available()) != 0) {
            byte[] bytes = new byte[available];
            stream.read(bytes);
            buffer.append(new String(bytes));
        }
        stream.close();

        // start holds the index of the last '#' read; -1 makes the first field begin at index 0.
        int start = -1;
        String str = buffer.toString();
        StringBuffer sBuff = new StringBuffer();

        start = readField(str, sBuff, start);
        setLives(Integer.parseInt(sBuff.toString()));

        start = readField(str, sBuff, start);
        cursorCol = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        cursorRow = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        pendingCol = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        pendingRow = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        altCol = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        altRow = Integer.parseInt(sBuff.toString());

        start = readField(str, sBuff, start);
        playerScore = Integer.parseInt(sBuff.toString());
        playerCounter.setValue(playerScore);

        start = readField(str, sBuff, start);
        aiScore = Integer.parseInt(sBuff.toString());
        aiCounter.setValue(aiScore);

        start = readField(str, sBuff, start);
        timerMillis = Integer.parseInt(sBuff.toString());
        start = readField(str, sBuff, start);
        // Flags were written as "1" or "0", so only the first character is tested.
        timerActive = sBuff.charAt(0) == '1';
        if (!timerActive) timerCounter.hide();

        start = readField(str, sBuff, start);
        totalMoves = Integer.parseInt(sBuff.toString());

        int row = boxOwner.length;
        while(--row >= 0) {
            int col = boxOwner[row].length;
            while(--col >= 0) {
                start = readField(str, sBuff, start);
                boxOwner[row][col] = Integer.parseInt(sBuff.toString());
            }
        }

        start = readField(str, sBuff, start);
        horizontalFlag = sBuff.charAt(0) == '1';

        int hRow = hLines.length;
        while(--hRow >= 0) {
            int hCol = hLines[hRow].length;
            while(--hCol >= 0) {
                start = readField(str, sBuff, start);
                hLines[hRow][hCol] = sBuff.charAt(0) == '1';
            }
        }

        int vRow = vLines.length;
        while(--vRow >= 0) {
            int vCol = vLines[vRow].length;
            while(--vCol >= 0) {
                start = readField(str, sBuff, start);
                vLines[vRow][vCol] = sBuff.charAt(0) == '1';
            }
        }

        start = readField(str, sBuff, start);
        setScoreDisplay(Integer.parseInt(sBuff.toString()));

        // resetGame painted an empty board, so the saved edges and box icons are drawn on top of
        // it here.
        drawEdges();
        drawBoxOwners();
        startAiThink();
    }

    /**
     * Releases every layer's layout and drops the references to the arrays, sprites and counters,
     * so board methods must not run after it.
     */
    public void dispose() {
        // Walks the layer chain through parent links and releases each layout.
        for (Layer layer = getFirstLayer(); layer != null; layer = layer.parent) {
            layer.getLayout().release();
        }

        scratchIndices = null;

        int row = 7;
        while(--row >= 0) {
            boxOwner[row] = null;
        }
        boxOwner = null;

        int hRow = 8;
        while(--hRow >= 0) {
            hLines[hRow] = null;
            trialHLines[hRow] = null;
        }
        hLines = null;
        trialHLines = null;

        int vRow = 7;
        while(--vRow >= 0) {
            vLines[vRow] = null;
            trialVLines[vRow] = null;
        }
        vLines = null;
        trialVLines = null;

        bufferGraphics = null;
        boardLayer = null;
        cursorLayer = null;
        thinkBar = null;
        dotSprite = null;
        hLineSprite = null;
        vLineSprite = null;
        playerFillSprite = null;
        aiFillSprite = null;
        hCursorA = null;
        vCursorA = null;
        hCursorB = null;
        vCursorB = null;
        playerCounter = null;
        aiCounter = null;
        timerCounter = null;
    }

    /**
     * Looks up the five sound indices by name from app; the static fields stay -1 until this runs.
     */
    public void loadSounds() {
        soundTing = app.getAudioIndex("ting");
        soundFoul = app.getAudioIndex("foul");
        soundWin = app.getAudioIndex("win");
        soundLost = app.getAudioIndex("j_fa");
        soundWon = app.getAudioIndex("j_ju");
    }

    /**
     * Writes the text followed by the '#' terminator; a value must not contain '#', and none of
     * the digit strings, signs and flags written here do.
     */
    private void appendField(StringBuffer buffer, String s) {
        buffer.append(s);
        buffer.append("#");
    }

    private void appendInt(StringBuffer buffer, int value) {
        appendField(buffer, String.valueOf(value));
    }

    private void appendBoolean(StringBuffer buffer, boolean flag) {
        appendField(buffer, flag ? "1" : "0");
    }

    /**
     * Skips past the '#' at start, copies the text up to the next '#' into buffer, and returns
     * that '#''s index for the next call. For "3#-1#", the first call with start -1 yields "3" and
     * returns 1; the next call yields "-1" and returns 4.
     */
    private int readField(String s, StringBuffer buffer, int start) {
        buffer.delete(0, buffer.length());
        start++;
        int end = s.indexOf("#", start);
        buffer.append(s.substring(start, end));
        return end;
    }

    /**
     * Credits one box to the player: the box counter, the shared totalMoves, and one point of
     * running score.
     */
    private void recordPlayerMove() {
        ++playerScore;
        playerCounter.setValue(playerScore);
        ++totalMoves;
        addScore(1);
    }

    /**
     * Credits one box to the opponent; unlike recordPlayerMove, it adds nothing to the running
     * score.
     */
    private void recordAiMove() {
        ++aiScore;
        aiCounter.setValue(aiScore);
        ++totalMoves;
    }

    /**
     * Gives every unowned four-sided box to the opponent, so a step that closed two boxes at once
     * is credited twice. It then redraws the icons.
     */
    private void claimAiBoxes() {
        int row = 7;
        while(--row >= 0) {
            int col = 7;
            while(--col >= 0) {
                if (boxOwner[row][col] == 0 && countEdges(hLines, vLines, col, row) == 4) {
                        MenuScreen.playSound(soundFoul, 1);
                    boxOwner[row][col] = 2;
                    recordAiMove();
                }
            }
        }
        drawBoxOwners();
    }

    /**
     * The end check runs only in phases 0, 3 and 4. Setting phase 6, 7 or 8 keeps it from firing
     * again.
     */
    public boolean update() {
        if ((((phase == 0) || (phase == 4)) || (phase == 3)) && (totalMoves == 49)) {
            if (aiScore > playerScore) showAiWon();
            else if (aiScore < playerScore) showPlayerWon();
            else showDraw();
        }

        switch (phase) {
            case 0:
                if (timerActive) {
                    // Counts whole seconds left, rounded toward zero: with 15000 ms and 14200 ms
                    // elapsed, 800 / 1000 gives 0, and the move is played automatically.
                    int secondsLeft = (timerMillis - (int) (System.currentTimeMillis() - phaseStartMillis)) / 1000;
                    timerCounter.setValue(secondsLeft);
                    if (secondsLeft == 0) autoPlayMove();
                }
                break;
            case 1:
                // Each frame jitters the board around its centre within a range that shrinks with
                // shakeFrames; once the count goes below 0, the player's turn resumes.
                boardLayer.position[0] = (boardCenterX - MenuScreen.scaleForDisplay(shakeFrames)) +
                    MenuScreen.scaleForDisplay(2 * GameCanvas.random(shakeFrames));
                boardLayer.position[1] = (boardCenterY - MenuScreen.scaleForDisplay(shakeFrames)) +
                    MenuScreen.scaleForDisplay(2 * GameCanvas.random(shakeFrames));
                --shakeFrames;
                if (shakeFrames < 0) beginTurn();
                break;
            case 2:
                // The think bar slides right by thinkBarStep per frame until it reaches
                // thinkBarMaxX. Only then does the AI move.
                if ((System.currentTimeMillis() - phaseStartMillis) > 0L) {
                    if (thinkBar.position[0] < thinkBarMaxX) {
                        thinkBar.position[0] = Math.min(thinkBar.position[0] + thinkBarStep, thinkBarMaxX);
                    } else {
                        playAiMove();
                    }
                }
                break;
            case 3:
                // Every 500 ms the opponent claims closed boxes and tries to take another;
                // playAiMove resets phaseStartMillis for the next wait.
                if ((System.currentTimeMillis() - phaseStartMillis) > 500L) {
                    claimAiBoxes();
                    playAiMove();
                }
                break;
            case 4:
                // A plain move stays visible for 500 ms before the reveal phase starts.
                if ((System.currentTimeMillis() - phaseStartMillis) > 500L) {
                    startRevealPhase();
                }
                break;
            case 5:
                // Waits 1500 ms after the reveal starts, slides the bar back one step per frame,
                // then restarts the timer and returns the cursor to the player's last edge. In the
                // horizontal branch altCol and altRow are -1, so the max calls yield pendingCol
                // and pendingRow.
                if ((System.currentTimeMillis() - phaseStartMillis) > 1500L) {
                    if (thinkBar.position[0] > thinkBarMinX) {
                        thinkBar.position[0] = Math.max(thinkBar.position[0] - thinkBarStep, thinkBarMinX);
                    } else {
                        phaseStartMillis = System.currentTimeMillis();
                        if (pendingCol != -1) {
                            cursorCol = Math.max(pendingCol, altCol);
                            cursorRow = Math.max(pendingRow, altRow);
                            horizontalFlag = true;
                            direction = 0;
                        } else if (altRow != -1) {
                            cursorCol = altCol;
                            cursorRow = altRow;
                            horizontalFlag = false;
                            direction = 1;
                        }
                        updateCursor();
                        beginTurn();
                    }
                }
                break;
        }

        return super.update();
    }

    /**
     * Phase 9 leaves the next key to onKey, which starts a new game.
     */
    private void showNewGamePrompt() {
        phase = 9;
        showMessage("HIT A KEY FOR A NEW GAME!", (short) -10);
    }

    /**
     * Relies on updateCursor having kept cursorCol and cursorRow inside the array for the current
     * orientation.
     */
    private boolean isCursorEdgeFree() {
        return (horizontalFlag && !hLines[cursorRow][cursorCol]) ||
            (!horizontalFlag && !vLines[cursorRow][cursorCol]);
    }

    // Timer ran out: play the cursor's edge, or the nearest free edge around it.
    private void autoPlayMove() {
        if (isCursorEdgeFree()) {
            if (horizontalFlag) {
                hLines[cursorRow][cursorCol] = true;
                commitMove();
            } else {
                vLines[cursorRow][cursorCol] = true;
                commitMove();
            }
        } else {
            // Otherwise it searches squares of boxes around the cursor, growing by one each round
            // and clamped to 0 to 6. It takes the first box found with a free side, trying top,
            // right, bottom, then left. Radius 7 covers the whole board from any cursor position,
            // which is why the loop stops at 8.
            int radius = 0;
            while(radius < 8) {
                int minCol = Math.max(0, cursorCol - radius);
                int minRow = Math.max(0, cursorRow - radius);
                int maxCol = Math.min(6, cursorCol + radius);
                int maxRow = Math.min(6, cursorRow + radius);

                int col = minCol;
                while(col <= maxCol) {
                    int row = minRow;
                    while(row <= maxRow) {
                        if (countEdges(hLines, vLines, col, row) < 4) {
                            if (!hLines[row][col]) {
                                cursorCol = col;
                                cursorRow = row;
                                horizontalFlag = true;
                            } else if (!vLines[row][col + 1]) {
                                cursorCol = col + 1;
                                cursorRow = row;
                                horizontalFlag = false;
                            } else if (!hLines[row + 1][col]) {
                                cursorCol = col;
                                cursorRow = row + 1;
                                horizontalFlag = true;
                            } else if (!vLines[row][col]) {
                                cursorCol = col;
                                cursorRow = row;
                                horizontalFlag = false;
                            }
                            commitMove();
                            return;
                        }
                        row++;
                    }
                    col++;
                }
                radius++;
            }
        }
    }

    /**
     * Message code -11 leads to gameOver through onMessageClosed.
     */
    private void showAiWon() {
        MenuScreen.playSound(soundLost, 1);
        phase = 6;
        showMessage("I WIN!", (short) -11);
    }

    /**
     * A win adds a 10-point bonus, and its message code -12 leads to the new-game prompt.
     */
    private void showPlayerWon() {
        MenuScreen.playSound(soundWon, 1);
        phase = 7;
        addScore(10);
        showMessage("YOU WIN!", (short) -12);
    }

    /**
     * A draw also shortens the move time limit by a second, down to 5000 ms, before the new-game
     * prompt.
     */
    private void showDraw() {
        phase = 8;
        timerMillis = Math.max(5000, timerMillis - 1000);
        showMessage("DRAW!", (short) -13);
    }

    /**
     * Routes the end messages: a player win or a draw leads to the new-game prompt and an opponent
     * win to gameOver; other codes, such as -10, only reach the superclass.
     */
    public void onMessageClosed(int code) {
        switch (code) {
            case -13:
            case -12:
                showNewGamePrompt();
                break;
            case -11:
                gameOver();
                break;
        }

        super.onMessageClosed(code);
    }
}
