/*
 * Wakes one thread waiting on the canvas's monitor each time the timer runs this task.
 */
import java.util.TimerTask;

public class NotifyTask extends TimerTask {
   private GameCanvas target;

   public NotifyTask(GameCanvas target) {
      this.target = target;
   }

   public void run() {
      synchronized(this.target) {
         this.target.notify();
      }
   }
}
