package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Small replacement for the AppRater library (rating prompt), which can't be had here.
 * app_launched counts the launches in the preferences "apprater" (key "launch_count") and from
 * the 7th launch on shows a dialog: Rate opens the market's page for the app (the market set
 * last, read when the button is pressed); Later closes it.
 */
public class AppRater {
	public static final String PREFS_NAME = "apprater";
	public static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static Market market = new GoogleMarket();

	public static void setMarket(Market market) {
		AppRater.market = market;
	}

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
		// From this count on, the dialog shows on every launch, even after Rate, unlike AppRater,
		// which stops asking once rated or declined.
		if (launchCount < LAUNCHES_UNTIL_PROMPT) {
			return;
		}

		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(context)));
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}
}
