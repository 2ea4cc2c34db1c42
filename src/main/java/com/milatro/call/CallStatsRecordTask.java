/*
 * Timer job that, on each run, asks the call for stats and records them through a new
 * CallStatsRecordListener.
 */
package com.milatro.call;

import java.util.TimerTask;

public class CallStatsRecordTask extends TimerTask {
    public final MilatroCall call;

    public CallStatsRecordTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        call.getStats(new CallStatsRecordListener(this));
    }
}
