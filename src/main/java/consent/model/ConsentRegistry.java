package consent.model;

import java.util.HashMap;
import java.util.Map;

import app.support2.ValueCallable;

/**
 * The flags the host app registers by key; a detector of type "customkey" asks them.
 */
public class ConsentRegistry {
    private static final ConsentRegistry INSTANCE = new ConsentRegistry();

    private final Map<String, ValueCallable<Boolean>> flags = new HashMap<>();

    public static ConsentRegistry get() {
        return INSTANCE;
    }

    public synchronized void register(Map<String, ValueCallable<Boolean>> flags) {
        this.flags.putAll(flags);
    }

    /**
     * False for a key nobody registered.
     */
    synchronized boolean isSet(String key) {
        ValueCallable<Boolean> flag = flags.get(key);
        return flag != null && Boolean.TRUE.equals(flag.call());
    }
}
