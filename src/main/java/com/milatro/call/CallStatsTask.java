/*
 * Timer job that, on each run, asks the call for stats and passes them to CallStatsUpdateListener.
 */
package com.milatro.call;

import java.util.TimerTask;

public class CallStatsTask extends TimerTask {
    public final MilatroCall call;

    public CallStatsTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        call.getStats(new CallStatsUpdateListener(this));
    }
}
