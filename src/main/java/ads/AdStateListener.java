/*
 * Two-method interface for setting a loading flag and querying the loaded state.
 */
package ads;

@SuppressWarnings("unused")
public interface AdStateListener {
    void setLoading(boolean loading);
    boolean isLoaded();
}
