package net.zalvovan.m.coupon;

/**
 * 쿠폰 웹뷰의 실패, 보상 수령, 닫힘을 알려주는 리스너.
 */
public interface CouponWebViewListener {
	/**
	 * Unlike the achievement listener, this one has no callback for opening.
	 */
	public void onWebViewFailed(CouponWebViewController controller);
	public void onReceiveReward(CouponWebViewController controller);
	public void onWebViewClosed(CouponWebViewController controller);
}
