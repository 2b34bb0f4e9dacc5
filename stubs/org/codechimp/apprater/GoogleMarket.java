package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

/**
 * Part of a small replacement for the AppRater library (rating prompt), which can't be had here:
 * the Google Play page of the app.
 */
public class GoogleMarket implements Market {
	@Override
	public Uri getMarketURI(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
