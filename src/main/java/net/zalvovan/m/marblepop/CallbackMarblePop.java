package net.zalvovan.m.marblepop;

/**
 * What the game hears of the notice and popup views: opened, closed, or nothing to show.
 */
public interface CallbackMarblePop {
	/**
	 * type tells which view it was, so one callback serves every view.
	 */
	void onOpened(MarblePop.ViewType type);
	
	void onClosed(MarblePop.ViewType type);
	
	void onFailed(MarblePop.ViewType type);
}
