/*
 * Contract the canvas uses to tick, load byte data by id, play, stop and prepare.
 */
import javax.microedition.lcdui.Canvas;

public interface GameView {
   void tick();

   int load(byte[] data, int id);

   void play(int id, int times);

   void stopAll();

   void prepare(Canvas canvas, boolean force);

   int getMaxPlayers();
}
