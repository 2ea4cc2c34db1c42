/*
 * Watches received bytes between stats samples and renegotiates the call once traffic has stalled
 * for more than five checks in a row.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

public class CallStatsUpdateListener implements MilatroCall.CallStatsListener {
    public final CallStatsTask task;

    public CallStatsUpdateListener(CallStatsTask task) {
        this.task = task;
    }

    @Override
    public void onCallStats(MilatroCall.MilatroCallStats stats) {
        // For example, with 1000 bytes last time and 1000 now, diff is 0; lastBytesReceived is
        // updated first so the next sample compares against this one.
        long diff = stats.callBytesReceived - task.call.lastBytesReceived;
        task.call.lastBytesReceived = stats.callBytesReceived;
        boolean isConnected;
        // No new bytes while connected and not on hold counts as a stalled tick
        if (diff <= 0 && task.call.client != null && task.call.client.isConnected() && !task.call.onHold) {
            task.call.retryCount += 1;
            isConnected = false;
        } else {
            isConnected = true;
            task.call.retryCount = 0;
        }
        if (!isConnected) {
            // A count above five means the sixth consecutive stalled check renegotiates; resetting
            // first gives the new negotiation a fresh run of checks.
            if (task.call.retryCount > 5) {
                task.call.retryCount = 0;
                task.call.renegotiate();
            }
        }
    }
}
