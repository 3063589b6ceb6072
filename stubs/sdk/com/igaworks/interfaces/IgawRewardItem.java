package com.igaworks.interfaces;

/**
 * Stand-in for the IGAWorks reward item type: one reward earned on the offer wall.
 */
public interface IgawRewardItem {
	String getItemKey();

	String getItemName();

	String getCampaignTitle();

	String getCampaignKey();

	String getRTID();

	String getCV();

	int getRewardQuantity();

	void didGiveRewardItem();
}
