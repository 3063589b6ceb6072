package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

import org.json.JSONObject;

/**
 * Stand-in for the billing library (a billing service, not rebuilt here). It answers unpaid: a
 * purchase fails with no Purchase and nothing remains to be consumed. Only a test's own call of
 * setPaid(true) makes the person pay; each paid purchase then stays among the remaining
 * transactions until it is consumed. Every answer reaches its listener on the main looper.
 */
public class IAP {
	private static StoreType storeType;
	private static boolean paid;
	private static long orders;
	private static final List<Purchase> remaining = new ArrayList<Purchase>();

	public static boolean createIAP(StoreType type, boolean debugMode) {
		storeType = type;
		return true;
	}

	public static void initialize(Activity activity, String packageName, final OnInitializeListener listener) {
		final IAPResult result = storeType == null ? new IAPResult(IAPResult.DEVELOPER_ERROR, "no store: createIAP first")
				: !packageName.equals(activity.getPackageName()) ? new IAPResult(IAPResult.DEVELOPER_ERROR, "not this app: " + packageName)
				: new IAPResult(IAPResult.OK, "initialized for " + storeType);
		answer(new Runnable() {
			public void run() {
				listener.onInitialize(result);
			}
		});
	}

	/** A test's own call: whether the person pays for the purchases that follow. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void purchase(Activity activity, long transactionId, String itemId, final OnPurchaseListener listener) {
		final Purchase purchase;
		final IAPResult result;
		synchronized (remaining) {
			if (!paid) {
				purchase = null;
				result = new IAPResult(IAPResult.USER_CANCELED, "not paid");
			} else {
				String order = "GPA." + (1000 + ++orders);
				String data;
				try {
					data = new JSONObject().put("orderId", order).put("packageName", activity.getPackageName())
							.put("productId", itemId).put("purchaseTime", System.currentTimeMillis())
							.put("developerPayload", String.valueOf(transactionId)).toString();
					byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
					purchase = new Purchase(transactionId, itemId, order,
							Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
							Base64.encodeToString(digest, Base64.NO_WRAP));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				remaining.add(purchase);
				result = new IAPResult(IAPResult.OK, "purchased " + itemId);
			}
		}
		answer(new Runnable() {
			public void run() {
				listener.onPurchase(result, purchase);
			}
		});
	}

	public static void consumeItems(Activity activity, List<Purchase> purchases, final OnConsumeItemsListener listener) {
		int unknown = 0;
		synchronized (remaining) {
			for (Purchase purchase : purchases) {
				if (!remaining.remove(purchase)) {
					unknown++;
				}
			}
		}
		final IAPResult result = unknown == 0 ? new IAPResult(IAPResult.OK, "consumed " + purchases.size())
				: new IAPResult(IAPResult.ITEM_NOT_OWNED, unknown + " not owned");
		answer(new Runnable() {
			public void run() {
				listener.onConsumeItems(result);
			}
		});
	}

	public static void getRemainTransactions(Activity activity, final OnGetRemainTransactionsListener listener) {
		final List<Purchase> purchases;
		synchronized (remaining) {
			purchases = new ArrayList<Purchase>(remaining);
		}
		answer(new Runnable() {
			public void run() {
				listener.onGetRemainTransactions(new IAPResult(IAPResult.OK, purchases.size() + " remaining"), purchases);
			}
		});
	}

	private static void answer(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
