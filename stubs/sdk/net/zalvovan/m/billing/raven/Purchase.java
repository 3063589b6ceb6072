package net.zalvovan.m.billing.raven;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing library's purchase: one item bought in the store.
 */
public class Purchase {
	private final long transactionId;
	private final String itemId;
	private final String transactionIdOnMarket;
	private final String purchaseData;
	private final String signature;

	public Purchase(long transactionId, String itemId, String transactionIdOnMarket, String purchaseData, String signature) {
		this.transactionId = transactionId;
		this.itemId = itemId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	/** The store's receipt is its purchase data. */
	public String getReceipt() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}

	public String toJSONString() {
		try {
			return new JSONObject().put("transactionId", transactionId).put("itemId", itemId)
					.put("transactionIdOnMarket", transactionIdOnMarket).put("purchaseData", purchaseData)
					.put("signature", signature).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
