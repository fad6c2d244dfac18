/*
 * BillingTask base whose only constructor requires an explicit, non-negative id.
 */
package app.support2;

public abstract class IdBillingTask extends BillingTask {
    public IdBillingTask(int id) {
        super(id);
    }
}
