package ads;

/**
 * Older name of the rewarded ad events; same contract as RewardedAdHandler.
 */
public abstract class LegacyRewardedAdHandler extends RewardedAdHandler {
}
