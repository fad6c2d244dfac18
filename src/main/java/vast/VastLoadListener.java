/*
 * Reports load success, or load failure together with an error object.
 */
package vast;

public interface VastLoadListener {

    void onVastLoaded(q5.e_2 vastRequest);

    void onVastLoadFailed(q5.e_2 vastRequest, l5.b_2 error);

}
