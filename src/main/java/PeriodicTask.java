/*
 * Runs a target on its own Timer, starting at once and then every period milliseconds. After stop
 * cancels both task and timer, later stop calls do nothing.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask extends TimerTask
{

    private Runnable target;


    private Timer timer;


    public PeriodicTask(Runnable target, int period)
    {
        this.target = target;

        timer = new Timer();
        timer.schedule(this, 0, period);
    }


    public final void run()
    {
        target.run();
    }


    public final void stop()
    {
        if (timer == null)
            return;

        cancel();
        timer.cancel();
        timer = null;
    }
}
