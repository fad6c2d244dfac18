/*
 * Wraps a StringBuilder that starts empty; toString returns its current contents.
 */
package app.support2;

public class TextAccumulator {
    
    private final StringBuilder builder = new StringBuilder();

    @Override
    public String toString() {
        return builder.toString();
    }
}
