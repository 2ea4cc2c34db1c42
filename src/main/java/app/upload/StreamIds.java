/*
 * Static shared request state: a time-based id base, a counter, an active count, integer-keyed
 * maps of status listeners and objects each with its own lock, and a 45-second timeout.
 */
package app.upload;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

public class StreamIds {

    /**
     * Current time in seconds at class load, less a fixed constant, so the base differs between
     * process starts.
     */
    public static int requestIdBase = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
    public static int counter = 0;
    public static final Object lock = new Object();
    public static int activeCount = 0;

    public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final Object listenersLock = new Object();

    public static ConcurrentHashMap<Integer, MilatroObject> milatroObjects = new ConcurrentHashMap<>();
    public static final Object objectsLock = new Object();

    public static Integer timeoutMillis = 45000;
}
