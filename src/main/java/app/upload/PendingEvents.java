/*
 * Process-wide concurrent map from a string key to a queue of packets held for later handling.
 */
package app.upload;

import app.packet.Packet;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class PendingEvents {

    public static ConcurrentHashMap<String, Queue<Packet>> queues= new ConcurrentHashMap<String, Queue<Packet>>();

}
