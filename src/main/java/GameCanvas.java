/*
 * Drives a game screen from a fixed-rate tick: startTimer creates a PeriodicTask that calls run,
 * which calls the subclass's update and, once the shared static quitting flag is set, stops the
 * ticks and destroys the midlet. The constructor stores the midlet in a static field and switches
 * the canvas to full screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable
{

    public static GameMidlet midlet;


    public PeriodicTask timer;


    public static boolean quitting;


    public GameCanvas(GameMidlet m)
    {
        midlet = m;
        setFullScreenMode(true);
    }


    public abstract void update();


    /**
     * This runs on each timer tick. When quitting is true after update(), the ticks stop and the
     * midlet is destroyed.
     */
    public final void run()
    {
        update();

        if (quitting)
        {
            stopTimer();
            midlet.destroyApp(true);
        }
    }


    public final void startTimer()
    {
        System.err.println("start");

        // Stopping any existing task first keeps at most one PeriodicTask calling run.
        stopTimer();
        // A period of 1000 / 8 = 125 ms gives about eight ticks per second.
        timer = new PeriodicTask(this, 1000 / 8);
    }


    public final void stopTimer()
    {
        if (timer != null)
        {
            timer.stop();
            Thread.yield();
            timer = null;
        }
    }


    public static final void drawRegion
            (Graphics g, Image img, int dx, int dy, int anchor, int trans)
    {
        g.drawRegion(img, 0, 0, img.getWidth(),
                img.getHeight(), trans, dx, dy, anchor);
    }
}
