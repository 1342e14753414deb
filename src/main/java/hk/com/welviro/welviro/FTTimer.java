/*
 * Counts from 1 to 100 percent over a given duration on a background java.util.Timer thread,
 * calling the listener once per step and cancelling itself at 100. Calling start again restarts
 * from zero.
 */
package hk.com.welviro.welviro;

import java.util.Timer;
import java.util.TimerTask;

public class FTTimer {


    private Timer timer;
    static public int FTTIMER_COUNT_UP   = 1;
    static public int FTTIMER_COUNT_DOWN = 2;
    static public int FTTIMER_COUNT_PERCENT = 3;
    private int     totalMileSec  = 0;
    private int     timerInterval = 0;              // totalMileSec / 100
    private int     percent       = 0;              // percent
    OnTimerRunningListener   timerRunninglistener;


    //---------------  _timerRunninglistener ---------------
    public void setOnTimerRunningListener(OnTimerRunningListener listener) {
        timerRunninglistener = listener;
    }

    public interface OnTimerRunningListener {
        void onPercentUpdated(int percent);
    }

    public void start(int milliseconds)
    {
        percent = 0 ;
        totalMileSec = milliseconds;
        // Timer needs a positive period
        timerInterval = Math.max(1, milliseconds/100);

        // A previous timer is cancelled so a restart never leaves two tasks counting.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        TimerTask task = new TimerTask(){
            public void run() {
                percent = percent + 1;
                if(timerRunninglistener != null){
                    timerRunninglistener.onPercentUpdated(percent);
                }
                // The listener runs before this check, so at 100 it may already have stopped the
                // timer itself.
                if (percent == 100)
                {
                    stop();
                }
            }
        };
        timer = new Timer(true);
        // The first step runs at once, then one step every interval: 5000 ms gives a 50 ms
        // interval, so 100 arrives after about 4950 ms.
        timer.schedule(task, 0, timerInterval);
    }

    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
