package com.igaworks.adpopcorn.interfaces;

/**
 * Stand-in for the IGAWorks offer wall's listener type.
 */
public interface IAdPOPcornEventListener {
	void OnClosedOfferWallPage();
}
