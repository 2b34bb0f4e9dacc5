/*
 * Keeps one process-wide language choice. Callers set it with setLocale, getAltas gives its code
 * for storing, and setup must run on a Resources object before strings are read from it, as
 * TutorialBaseViewFragment does before inflating.
 */
package com.cyvetro.mip.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Holds the language the user chose for the app. setup applies it to a Resources object, so
 * strings read from it afterwards come from the matching values-* folder.
 */
public class LocaleLoader {
	public enum Locales {
		EN ("en", Locale.ENGLISH),
		JA ("ja", Locale.JAPANESE),
		DE ("de", Locale.GERMAN),
		// Simplified Chinese selects values-zh-rCN.
		CN ("zh", Locale.SIMPLIFIED_CHINESE),
		IT ("it", Locale.ITALIAN),
		FR ("fr", Locale.FRENCH),
		/**
		 * Languages without a Locale constant are built from their code.
		 */
		NL ("nl", new Locale("nl")),
		SV ("sv", new Locale("sv")),
		ES ("es", new Locale("es"));

		/**
		 * Language code, the form kept in the preferences.
		 */
		public final String altas;
		private final Locale locale;
		private Locales(String altas, Locale locale) {
			this.altas = altas;
			this.locale = locale;
		}

		/**
		 * An unknown or null code gives EN.
		 */
		public static Locales getLocale(String altas) {
			for (Locales locale : Locales.values()) {
				// equals is called on the constant's code, so a null argument matches nothing
				// instead of throwing.
				if (locale.altas.equals(altas)) {
					return locale;
				}
			}
			return EN;
		}
	}

	private static LocaleLoader instance;
	/**
	 * EN until setLocale is called. setup applies whatever is here at call time, so a later
	 * setLocale needs another setup.
	 */
	private Locales locale = Locales.EN;

	public static LocaleLoader getInstance() {
		if (instance == null) {
			instance = new LocaleLoader();
		}
		return instance;
	}

	public void setLocale(Locales locale) {
		this.locale = locale;
	}

	public Locales getLocale() {
		return locale;
	}

	public String getAltas() {
		return locale.altas;
	}

	/**
	 * Applies the chosen locale to the configuration of these resources.
	 */
	public void setup(Resources resources) {
		// Works on a copy, so the live configuration changes only through updateConfiguration,
		// with the same display metrics.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale.locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
