package net.zalvovan.m.marblepop;

import android.graphics.Bitmap;

/**
 * May be called off the UI thread; views must be updated through runOnUiThread.
 */
interface GetBitmapListener {
	/**
	 * status is 0 with the bitmap, or -1 with null.
	 */
	void onGetGMC2(int status, Bitmap bitmap);
}
