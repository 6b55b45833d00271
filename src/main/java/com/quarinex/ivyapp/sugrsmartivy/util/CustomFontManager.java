/*
 * Keeps two typefaces from the app's assets in one lazily created instance. init must run once
 * with the Application before the getters are used, or they return null.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

import android.app.Application;
import android.graphics.Typeface;

public class CustomFontManager {

	private static CustomFontManager singleton;

	private Typeface lightFont;
	private Typeface boldFont;

	private CustomFontManager() {
	}

	public void init(Application application) {
		lightFont = Typeface.createFromAsset(application.getAssets(), "fonts/SFCompactText-Light.otf");
		boldFont = Typeface.createFromAsset(application.getAssets(), "fonts/SFCompactText-Semibold.otf");
	}

	/**
	 * Get singleton.
	 */
	public static synchronized CustomFontManager getInstance() {
		// Synchronized so that concurrent first calls share one instance.
		if (singleton == null) {
			singleton = new CustomFontManager();
		}
		return singleton;
	}

	public Typeface getLightFont() {
		return lightFont;
	}

	public Typeface getBoldFont() {
		return boldFont;
	}
}
