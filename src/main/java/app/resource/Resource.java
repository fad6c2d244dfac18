/*
 * Generic holder for a value of type Z that has a size and a release step.
 */
package app.resource;

public interface Resource<Z> {

    Class<Z> getResourceClass();

    Z get();

    int getSize();

    void recycle();
}
