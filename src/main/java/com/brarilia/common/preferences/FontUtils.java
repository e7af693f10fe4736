/*
 * Replaces Typeface's static fonts with one loaded from an asset, through reflection on private
 * fields; a missing asset or field throws to the caller.
 */
package com.brarilia.common.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontUtils {


	public static void replaceSystemFont(Context context, String ttfName, String path )
			throws Exception {

		Typeface newFontTypeFace = Typeface.createFromAsset(context.getAssets(), path);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// For Android 5.0   Lollipop
			Field sSystemFontMapField = Typeface.class.getDeclaredField("sSystemFontMap");
			sSystemFontMapField.setAccessible(true);
			HashMap<String, Typeface> sSystemFontMap = (HashMap<String, Typeface>) sSystemFontMapField
					.get(null);

			// On Lollipop and later every named entry in the system font map is pointed at the new
			// typeface, so lookups by family name also get it.
			for (Map.Entry<String, Typeface> entry : sSystemFontMap.entrySet())
				entry.setValue(newFontTypeFace);

			sSystemFontMapField.set(null, sSystemFontMap);
		}

		Field field = Typeface.class.getDeclaredField(ttfName);
		field.setAccessible(true);
		field.set(null, newFontTypeFace);
	}

}
