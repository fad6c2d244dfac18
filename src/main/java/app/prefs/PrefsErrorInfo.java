/*
 * Bundles a preference name, key, value and throwable into one object; only the key and value have
 * getters, and toString renders all four fields on one line.
 */
package app.prefs;

public class PrefsErrorInfo {
    private final String prefName;
    private final String key;
    /**
     * Holds the throwable itself; toString prints its string form, not a full trace.
     */
    private final Throwable stackTrace;
    private final Object value;

    public PrefsErrorInfo(final String prefName, final String key, final Object value, final Throwable th) {
        this.prefName = prefName;
        this.key = key;
        this.stackTrace = th;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "{sharedPrefName='" + this.prefName + "', key='" + this.key + "', stackTrace=" + this.stackTrace + ", value=" + this.value + "}";
    }
}
