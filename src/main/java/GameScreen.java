import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A level: a screen-sized container with the status bar, the score, messages that time out, and
 * one saved record named after the level.
 */
public abstract class GameScreen extends Container {
   private static final int BAR_HEIGHT = 12;
   private static final int MESSAGE_MS = 2000;
   public MenuScreen app;
   public StatusBar hud;
   public int state;
   public int lives;
   /** Time left for the message shown; 0 when none is. */
   public int remainingMs;
   private short messageCode;
   private long lastUpdate;

   public GameScreen(MenuScreen app) {
      // screenWidth and screenHeight must be set before a level is built.
      super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.app = app;
      // The bar sits in the bottom BAR_HEIGHT pixels and is drawn over the level's other children,
      // which are added after it.
      this.hud = new StatusBar(0, GameCanvas.screenHeight - BAR_HEIGHT, GameCanvas.screenWidth, BAR_HEIGHT);
      this.add(this.hud);
   }

   public abstract void newGame();

   public abstract void loadSounds();

   /** Levels with a save read it back here; this one has none. */
   public void loadState() throws Exception {
      // Levels that save override this. loadSaved passes the exception on to its caller.
      throw new Exception("no saved game");
   }

   public void start() {
      this.loadSounds();
      this.newGame();
   }

   /** Throws when the level has no save. */
   public void loadSaved() throws Exception {
      this.loadSounds();
      this.loadState();
   }

   public void setLives(int lives) {
      this.lives = lives;
   }

   public int getScore() {
      return this.hud.score;
   }

   public void addScore(int points) {
      this.hud.score += points;
   }

   public void setScoreDisplay(int score) {
      this.hud.score = score;
   }

   public void initBorderColor(int[] rgb) {
      this.setBackground(rgb);
   }

   public void restoreBackColor() {
   }

   /** The level is shown again after a pause. */
   public void invalidate() {
      this.restoreBackColor();
   }

   public void showMessage(String text, short code) {
      this.hud.message = text;
      this.messageCode = code;
      this.remainingMs = MESSAGE_MS;
      this.lastUpdate = System.currentTimeMillis();
   }

   public void dismissMessage() {
      this.remainingMs = 0;
      this.hud.message = null;
      this.onMessageClosed(this.messageCode);
   }

   public void onMessageClosed(int code) {
   }

   /** Once a frame while the level runs: counts the message down. False once the level ended. */
   public boolean update() {
      long now = System.currentTimeMillis();
      if (this.remainingMs > 0) {
         // Elapsed wall time counts down the message: at 50 ms a frame, 2000 ms lasts about 40
         // frames.
         this.remainingMs -= (int)(now - this.lastUpdate);
         if (this.remainingMs <= 0) {
            this.dismissMessage();
         }
      }

      this.lastUpdate = now;
      return (super.attributes & 64) != 0;
   }

   public boolean isActive() {
      return this.update();
   }

   /** Records the score and goes back to the menu. */
   public void gameOver() {
      this.app.updateLevelScore(this.getScore());
      this.finish();
      this.app.setScreenState((byte)3);
   }

   /** Ends the level: it leaves the screen on the next step. */
   public void finish() {
      super.dispose();
   }

   private String getRecordName() {
      return this.app.getLevelPrefix(this.app.getSelectedIndex());
   }

   /** Replaces the level's saved record. */
   public void saveRecord(byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(this.getRecordName(), true);

      try {
         // Every old record is deleted first, so the store keeps exactly one, the one loadRecord
         // reads.
         RecordEnumeration ids = store.enumerateRecords(null, null, false);
         while(ids.hasNextElement()) {
            store.deleteRecord(ids.nextRecordId());
         }

         store.addRecord(data, 0, data.length);
      } finally {
         // Closed even when deleting or adding throws.
         store.closeRecordStore();
      }
   }

   /** Throws when the level has no saved record. */
   public InputStream loadRecord() throws Exception {
      // false means a level that never saved throws RecordStoreNotFoundException here.
      RecordStore store = RecordStore.openRecordStore(this.getRecordName(), false);

      try {
         // Reads the first record id. Only one record is kept, so that record is the save.
         return new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
      } finally {
         // The stream already holds the record's bytes when the store closes.
         store.closeRecordStore();
      }
   }
}
