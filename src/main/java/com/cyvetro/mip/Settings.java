/*
 * Holds process-wide static settings: the display scaling values that MainMenuActivity writes,
 * analytics event names and flags, and helpers that keep the locale, booleans and integers in the
 * private "RMS" SharedPreferences file. Every preference helper opens that same file, so all keys
 * share one namespace.
 */
package com.cyvetro.mip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyvetro.mip.utils.LocaleLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Settings {

    private static final Logger	logger						= Logger.getLogger(Settings.class.toString());

    public static final DateFormat	dateFormatter				= new SimpleDateFormat("dd/MM/yyyy");

    private static final String 	PREFERENCE_KEY				= "RMS";
    private static final String 	LOCALE_KEY					= "LOCALE";
    public static final String      SETTINGS_DRIVEMODE_KEY      = "DRIVEMODE";
    public static final String      STACK_HIGHSCORE             = "STACK_HIGHSCORE";


    /**
     * -1 means no id has been chosen yet; getMyIRTransmitId replaces it once per process.
     */
    private static int myIRTransmitId 							= -1;

    /**
     * Screen ratio adjustment variables pre-defined
     */
    public static final float DEFAULT_SCALE_RATIO = 1.0f;
    /**
     * MainMenuActivity.onCreate overwrites this and density from the display metrics; both stay at
     * 1.0 until then.
     */
    public static float scaleRatio 				  = 1.0f;
    public static float density 				  = 1.0f;

    public static float developmentScaleRatio 	= 4.054686f;
    /**
     * MainMenuActivity snaps computed ratios that lie within this distance of 1.0 to
     * DEFAULT_SCALE_RATIO.
     */
    public static final float MIN_AUTO_SCALE_RATIO_THREHOLD = 0.1f;

    //Expiry date.
    public static final boolean IS_EXPIRY_DATE_EXIST 		= false;
    public static final String expiryDateString			= "04/04/2014";

    private static final boolean IS_RUN_ON_GENY_MOTION		= false;
    private static final boolean IS_DEBUG 					= false;
    public static final boolean IS_ENABLE_BOOTLOADER 		= false;

    //Flurry api key
    public static final String FLURY_API_KEY                = "YOUR_FLURRY_API_KEY";
    public static boolean isSetFlurryActivated                  = false;
    public static String FlurryProductActivation                = "MipProductActivation";
    public static String FlurryCoderMipProductActivation        = "CoderMipProductActivation";
    public static String FlurryUARTActivation                   = "MipHackerUartUsed";
    public static String FlurryCoderMipUARTActivation           = "CoderMipHackerUartUsed";

    /**
     * Load the locale.
     * @param context - Context
     */
    public static void loadLocale(Context context) {
        final SharedPreferences lPreferences = context.getSharedPreferences(PREFERENCE_KEY,Context.MODE_PRIVATE);
        // Falls back to the EN locale's altas when nothing has been saved, then resolves the
        // string through Locales.getLocale.
        final String lLocale = lPreferences.getString(LOCALE_KEY, LocaleLoader.Locales.EN.altas);
        LocaleLoader.getInstance().setLocale(LocaleLoader.Locales.getLocale(lLocale));
        logger.log(Level.INFO, String.format("loadLocale - %s", LocaleLoader.getInstance().getAltas()));
    }

    /**
     * Save the locale.
     * @param context - Context
     */
    public static void saveLocale(Context context) {
        final SharedPreferences lPreferences = context.getSharedPreferences(PREFERENCE_KEY,Context.MODE_PRIVATE);
        final Editor lEditor = lPreferences.edit();
        // Stores the current LocaleLoader altas; commit writes synchronously, so a later
        // loadLocale sees it.
        lEditor.putString(LOCALE_KEY, LocaleLoader.getInstance().getAltas());
        lEditor.commit();
        logger.log(Level.INFO, String.format("saveLocale - %s", LocaleLoader.getInstance().getAltas()));
    }

    public static int getMyIRTransmitId() {
        if (myIRTransmitId == -1)
            myIRTransmitId = Math.abs((new Random(System.currentTimeMillis())).nextInt()) % 255;
        return myIRTransmitId;
    }

    public static void setBoolean(Context context, String id, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(id, value);
        // commit writes synchronously on the calling thread, and the value survives app restarts.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String id)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return sharedPreferences.getBoolean(id, false);
    }

    public static void setInteger(Context context, String id, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt(id, value);
        editor.commit();
    }

    public static int getInteger(Context context, String id)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // A missing key reads as 0, for example STACK_HIGHSCORE before any score has been saved.
        return sharedPreferences.getInt(id, 0);
    }

    public static boolean isDebug() {
        // True if either flag is set; both are false as shown, so it returns false.
        return IS_DEBUG || BuildConfig.DEBUG;
    }

    public static boolean isRunOnGenyMotion() {
        return IS_RUN_ON_GENY_MOTION;
    }
}
