/*
 * Static Android helpers that open a URL through an activity, report free native heap and pick a
 * free-storage figure from the external storage and data partitions. The constructor must run
 * before openURL, because the activity it is given is kept in a static field that all callers
 * share.
 */
package org.obmefen.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class THCommon {
	/**
	 * Each new THCommon replaces this activity for all static calls; it stays null until the first
	 * construction.
	 */
	private static Activity act;

	public THCommon(Activity activity) {
		act = activity;
	}

	public static void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		act.startActivity(intent);
	}
	/**
	 * 네이티브 힙의 남은 크기를 리턴한다.
	 * @return long
	 */
	public static long getAvailableMemory() {
		return Debug.getNativeHeapFreeSize();
	}

	/**
	 * 기기의 사용가능한 공간을 리턴한다.
	 * 외부 저장소와 데이터 영역의 값은 각각 1000000000 바이트로 제한되며,
	 * 외부 저장소가 200000000 바이트 미만이고 데이터 영역은 그 이상이면 데이터 영역의 값을 리턴한다.
	 * @return long
	 */
	public static long getAvailableSpace() {
		long _rt;

		String strDownloadCache = Environment.getDownloadCacheDirectory()
				.getPath();
		String strData = Environment.getDataDirectory().getPath();
		String strExternal = Environment.getExternalStorageDirectory()
				.getPath();
		String strRoot = Environment.getRootDirectory().getPath();

		Log.d("********************** getAvailableSpace", "strDownloadCache = "
				+ strDownloadCache);
		Log.d("********************** getAvailableSpace", "strData = "
				+ strData);
		Log.d("********************** getAvailableSpace", "strRoot = "
				+ strRoot);
		Log.d("********************** getAvailableSpace", "strExternal = "
				+ strExternal);

		StatFs statDownloadChach = new StatFs(strDownloadCache);
		StatFs statData = new StatFs(strData);
		StatFs statRoot = new StatFs(strRoot);
		StatFs stat = new StatFs(strExternal);

		// Both factors are cast to long before multiplying so large partitions don't overflow int,
		// e.g. 4096 bytes × 600000 blocks = 2457600000.
		long _rtDownLoad = (long) statDownloadChach.getBlockSize()
				* (long) statDownloadChach.getAvailableBlocks();
		Log.i("space", "DownloadChach getAvailableSpace = " + _rtDownLoad);

		long _rtData = (long) statData.getBlockSize()
				* (long) statData.getAvailableBlocks();
		Log.i("space", "Data getAvailableSpace = " + _rtData);

		// Caps the data figure at 1000000000 before it is compared below.
		if (_rtData >= 1000000000L) {
			_rtData = 1000000000L;
		}

		long _rtRoot = (long) statRoot.getBlockSize()
				* (long) statRoot.getAvailableBlocks();
		Log.i("space", "Root getAvailableSpace = " + _rtRoot);

		_rt = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		Log.i("space", "External getAvailableSpace = " + _rt);

		if (_rt >= 1000000000L) {
			_rt = 1000000000L;
		}

		// External wins unless it is under 200000000 and data is not: external 150000000 with data
		// 500000000 returns 500000000, while both under 200000000 returns the external value.
		if(_rt < 200000000L && _rtData < 200000000L){
			return _rt;
		}else{
			if(_rt < 200000000L)
			{
				if(_rtData < 200000000L){
					return 0;
				}else{
					return _rtData;					
				}
			}else{
				return _rt;
			}
		}
	}

}
