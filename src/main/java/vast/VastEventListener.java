/*
 * Callbacks for display events of a VAST request in a VastActivity: shown, failed to show,
 * dismissed with a completion flag, completed, and clicked with a URL.
 */
package vast;

import com.explorestack.iab.vast.activity.VastActivity;

public interface VastEventListener {

    void onVastShown(VastActivity vastActivity, q5.e_2 vastRequest);

    void onVastShowFailed(q5.e_2 vastRequest, l5.b_2 error);

    void onVastDismiss(VastActivity vastActivity, q5.e_2 vastRequest, boolean isCompleted);

    void onVastComplete(VastActivity vastActivity, q5.e_2 vastRequest);

    void onVastClick(VastActivity vastActivity, q5.e_2 vastRequest, p5.b_2 clickInfo, String clickUrl);

}
