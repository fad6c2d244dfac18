/*
 * Holds the shared AdHandler; ActivityAwareAdHandler's constructor sets it.
 */
package ads;

public class AdHandlerHolder {
    public static AdHandler instance = null;
}
