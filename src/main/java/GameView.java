import javax.microedition.lcdui.Canvas;

public interface GameView {
   void tick();

   int readBytes(byte[] buffer, int length);

   void setPosition(int x, int y);

   void reset();

   void paintTo(Canvas canvas, boolean fullRepaint);

   int getMode();
}
