/*
 * Reads the clipboard's current text, using the old text-only clipboard service below API level 11
 * and the clip-based service from then on.
 */
package net.zalvovan.m.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class Clipboard {
	/**
	 * 클립보드에서 데이터를 가져온다.
	 * 
	 * @param context 컨텍스트 인스턴스
	 * @return 설정된 데이터
	 */
	@SuppressLint("NewApi")
	public static String getClipData(Context context) {
		// Stays null when the clipboard holds nothing, so callers must handle a null result.
		String result = null;
		
		// SDK_INT가 11 미만인 경우 (HONEYCOMB)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasText()) {
				result = clipboard.getText().toString();
			}
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
				// Only the first item of the primary clip is read; coerceToText turns items that
				// are not plain text, such as URIs, into text.
				result = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
			}
		}
		
		return result;
	}
}
