/*
 * Caches drawables by resource id in static state. init must run before getDrawable, which would
 * otherwise hit a null map. Calling init again replaces the resources and empties the cache.
 */
package com.brivirex.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public final class DrawableCache {

	private static Resources resources;

	private static HashMap<Integer, Drawable> cache;

	public static Drawable getDrawable(int id) {
		Drawable val;
		if (cache.containsKey(id)) {
			val = cache.get(id);
		} else {
			val = resources.getDrawable(id);
			cache.put(id, val);
		}
		return val;
	}

	public static void init(Resources r) {
		resources = r;
		cache = new HashMap<Integer, Drawable>();
	}
}
