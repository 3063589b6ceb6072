package net.zalvovan.m.achievement;

/**
 * Callback for show(): the achievement web view opened, failed, closed, or a reward was received.
 */
public interface AchievementWebViewListener {

	/**
	 * onWebViewOpend keeps this spelling; implementations must match it to override.
	 */
	void onWebViewOpend(AchievementWebViewController controller);
	void onWebViewFailed(AchievementWebViewController controller);
	void onWebViewClosed(AchievementWebViewController controller);
	void onReceiveReward(AchievementWebViewController controller);
}
