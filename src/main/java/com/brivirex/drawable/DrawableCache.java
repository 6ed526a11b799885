package com.brivirex.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Process-wide cache of drawables by resource id; init must run before getDrawable.
 */
public final class DrawableCache {

	private static Resources resources;

	private static HashMap cache;

	public static Drawable getDrawable(int id) {
		Drawable val;
		Integer key = new Integer(id);
		if (cache.containsKey(key)) {
			val = (Drawable)cache.get(key);
		} else {
			// Each id is loaded once, and later calls return the same Drawable instance.
			val = resources.getDrawable(id);
			cache.put(key, val);
		}
		return val;
	}

	public static void init(Resources r) {
		resources = r;
		cache = new HashMap();
	}
}
