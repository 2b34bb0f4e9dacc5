package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

/**
 * Part of a small replacement for the AppRater library (rating prompt), which can't be had here:
 * the store whose page the Rate button opens.
 */
public interface Market {
	Uri getMarketURI(Context context);
}
