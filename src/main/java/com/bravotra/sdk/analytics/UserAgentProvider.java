package com.bravotra.sdk.analytics;

import android.content.Context;
import android.webkit.WebSettings;

public class UserAgentProvider {

	/**
	 * The device's default web user agent.
	 */
	public static String getUserAgent(Context context) {
		// WebSettings.getDefaultUserAgent needs API level 17 or later.
		return WebSettings.getDefaultUserAgent(context);
	}
}
