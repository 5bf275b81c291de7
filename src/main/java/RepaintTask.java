import java.util.TimerTask;

// Scheduled every 80 ms by MainCanvas.clearScreen while a loading state runs, so the canvas keeps
// repainting in place of the game loop's own repaint.
public final class RepaintTask extends TimerTask {
   private MainCanvas canvas;

   public RepaintTask(MainCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
   }
}
