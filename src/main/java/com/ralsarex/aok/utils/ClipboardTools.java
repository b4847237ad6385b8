/*
 * Copies plain text to the system clipboard and reads it back. The manager is stored only by
 * copyTextToClipboard, so reading needs an earlier copy.
 */
package com.ralsarex.aok.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTools{
	
	public static ClipboardManager clipboard = null;

	public static void copyTextToClipboard(Context activity, String str)
			throws Exception {

		clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData textCd = ClipData.newPlainText("data", str);

		clipboard.setPrimaryClip(textCd);

	}

	// 剪贴板没有纯文本时返回 "null"
	public static String getTextFromClipboard() {
		String str = "null";

		// Without an earlier copy the field is still null and the text "null" is returned.
		if (clipboard != null && clipboard.hasPrimaryClip()) {
			if (clipboard.getPrimaryClipDescription().hasMimeType(
					ClipDescription.MIMETYPE_TEXT_PLAIN)) {

				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

				// Only the first item of the primary clip is read.
				str = item.getText().toString();

			}
		}
		return str;
	}
	
}
