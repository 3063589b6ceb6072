package com.igaworks.adpopcorn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;
import com.igaworks.interfaces.IgawRewardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IGAWorks offer wall (ads, not rebuilt here). The wall "closes" at once: on the
 * main looper the event listener hears it closed and the reward listener of IgawCommon gets the
 * rewards a test has queued with queueReward (none by default). Calls are recorded in
 * IgawCommon.calls.
 */
public class IgawAdpopcorn {
	private static IAdPOPcornEventListener eventListener;
	private static final List<IgawRewardItem> queued = new ArrayList<IgawRewardItem>();
	private static int rewards;

	public static void setEventListener(Activity activity, IAdPOPcornEventListener listener) {
		eventListener = listener;
		IgawCommon.calls.add("setEventListener");
	}

	public static void openOfferWall(Activity activity) {
		IgawCommon.calls.add("openOfferWall");
		final IgawRewardItem[] earned;
		synchronized (queued) {
			earned = queued.toArray(new IgawRewardItem[queued.size()]);
			queued.clear();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (eventListener != null) {
					eventListener.OnClosedOfferWallPage();
				}
				if (IgawCommon.rewardItemEventListener != null) {
					IgawCommon.rewardItemEventListener.onGetRewardInfo(true, "", earned);
				}
			}
		});
	}

	/** A test's own call: the person earns this reward on the next visit of the offer wall. */
	public static void queueReward(final String campaignKey, final String campaignTitle, final String itemKey,
			final String itemName, final int quantity) {
		synchronized (queued) {
			final String rtid = "rtid-" + (++rewards);
			queued.add(new IgawRewardItem() {
				private boolean given;

				public String getItemKey() { return itemKey; }
				public String getItemName() { return itemName; }
				public String getCampaignTitle() { return campaignTitle; }
				public String getCampaignKey() { return campaignKey; }
				public String getRTID() { return rtid; }
				public String getCV() { return Integer.toHexString((rtid + itemKey + quantity).hashCode()); }
				public int getRewardQuantity() { return quantity; }

				public void didGiveRewardItem() {
					IgawCommon.calls.add("didGiveRewardItem " + rtid);
					if (IgawCommon.rewardItemEventListener != null) {
						IgawCommon.rewardItemEventListener.onDidGiveRewardItemResult(!given, given ? "already given" : "",
								given ? 2 : 0, rtid);
					}
					given = true;
				}
			});
		}
	}
}
