/*
 * Turns one call-stats sample into an object keyed by the sample's timestamp, whose value holds
 * the received byte count, and adds it to the owning call's statsBuffer.
 */
package com.milatro.call;

import org.json.JSONException;
import org.json.JSONObject;

public class CallStatsRecordListener implements MilatroCall.CallStatsListener {
    public final CallStatsRecordTask task;

    public CallStatsRecordListener(CallStatsRecordTask task) {
        this.task = task;
    }

    @Override
    public void onCallStats(MilatroCall.MilatroCallStats stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("bytesReceived", stats.callBytesReceived);
            JSONObject record = new JSONObject();
            record.put(String.valueOf(stats.timeStamp), content);
            task.call.statsBuffer.put(record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
