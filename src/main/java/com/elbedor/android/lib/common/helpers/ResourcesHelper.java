/*
 * Maps numeric ids to Android resource ids: avatar drawables, category header drawables, category
 * pin drawables and category colors, each through a fixed switch, plus a lookup of a drawable by
 * its resource name. The methods share no state and can be called in any order. Each switch
 * answers only for the ids it lists. Otherwise the avatar lookup falls back to avatar_255 and the
 * three category lookups return 0, which callers must treat as no resource.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import com.elbedor.android.lib.R;

public class ResourcesHelper {

	/**
	 * Starts from avatar_255 so that any id not listed, such as 0, 11 or a negative id, still
	 * yields a drawable; only 1 to 10, 101 to 110 and 255 pick their own avatar.
	 */
	public static int getAvatarResource(final int id) {
		int resource = R.drawable.avatar_255;
		switch (id) {
		case 1:
			resource = R.drawable.avatar_1;
			break;
		case 2:
			resource = R.drawable.avatar_2;
			break;
		case 3:
			resource = R.drawable.avatar_3;
			break;
		case 4:
			resource = R.drawable.avatar_4;
			break;
		case 5:
			resource = R.drawable.avatar_5;
			break;
		case 6:
			resource = R.drawable.avatar_6;
			break;
		case 7:
			resource = R.drawable.avatar_7;
			break;
		case 8:
			resource = R.drawable.avatar_8;
			break;
		case 9:
			resource = R.drawable.avatar_9;
			break;
		case 10:
			resource = R.drawable.avatar_10;
			break;
		case 101:
			resource = R.drawable.avatar_101;
			break;
		case 102:
			resource = R.drawable.avatar_102;
			break;
		case 103:
			resource = R.drawable.avatar_103;
			break;
		case 104:
			resource = R.drawable.avatar_104;
			break;
		case 105:
			resource = R.drawable.avatar_105;
			break;
		case 106:
			resource = R.drawable.avatar_106;
			break;
		case 107:
			resource = R.drawable.avatar_107;
			break;
		case 108:
			resource = R.drawable.avatar_108;
			break;
		case 109:
			resource = R.drawable.avatar_109;
			break;
		case 110:
			resource = R.drawable.avatar_110;
			break;
		case 255:
			resource = R.drawable.avatar_255;
			break;
		}
		return resource;
	}

	/**
	 * Returns 0 for ids without a header, so 12, 13, 15, 16 and 20100 give 0 even though the pin
	 * or color lookups answer for some of them; check for 0 before handing the result to a view.
	 */
	public static int getPoiCategoryHeaderResource(final int id) {
		int headerResource = 0;
		switch (id) {
		case 1:
			headerResource = R.drawable.mapcat_1_header;
			break;
		case 2:
			headerResource = R.drawable.mapcat_2_header;
			break;
		case 3:
			headerResource = R.drawable.mapcat_3_header;
			break;
		case 4:
			headerResource = R.drawable.mapcat_4_header;
			break;
		case 5:
			headerResource = R.drawable.mapcat_5_header;
			break;
		case 6:
			headerResource = R.drawable.mapcat_6_header;
			break;
		case 7:
			headerResource = R.drawable.mapcat_7_header;
			break;
		case 8:
			headerResource = R.drawable.mapcat_8_header;
			break;
		case 9:
			headerResource = R.drawable.mapcat_9_header;
			break;
		case 10:
			headerResource = R.drawable.mapcat_10_header;
			break;
		case 11:
			headerResource = R.drawable.mapcat_11_header;
			break;
		case 14:
			headerResource = R.drawable.mapcat_14_header;
			break;
		}
		return headerResource;
	}

	/**
	 * Covers a different set of ids from the header lookup: 11 has a header but no pin and so
	 * returns 0, while 15, 16, 20100 and 100001 have pins but no header.
	 */
	public static int getPoiCategoryPinResource(final int id) {
		int pinResource = 0;
		switch (id) {
		case 1:
			pinResource = R.drawable.ic_poisave_cat01_selected;
			break;
		case 2:
			pinResource = R.drawable.ic_poisave_cat02_selected;
			break;
		case 3:
			pinResource = R.drawable.ic_poisave_cat03_selected;
			break;
		case 4:
			pinResource = R.drawable.ic_poisave_cat04_selected;
			break;
		case 5:
			pinResource = R.drawable.ic_poisave_cat05_selected;
			break;
		case 6:
			pinResource = R.drawable.ic_poisave_cat06_selected;
			break;
		case 7:
			pinResource = R.drawable.ic_poisave_cat07_selected;
			break;
		case 8:
			pinResource = R.drawable.ic_poisave_cat08_selected;
			break;
		case 9:
			pinResource = R.drawable.ic_poisave_cat09_selected;
			break;
		case 10:
			pinResource = R.drawable.ic_poisave_cat10_selected;
			break;
		case 14:
			pinResource = R.drawable.ic_poisave_cat14_selected;
			break;
		case 15:
			pinResource = R.drawable.ic_poisave_cat15_selected;
			break;
		case 16:
			pinResource = R.drawable.ic_poisave_cat16_selected;
			break;
		case 20100:
			pinResource = R.drawable.ic_poisave_cat20100_selected;
			break;
		case 100001:
			pinResource = R.drawable.ic_userpin_selected;
			break;
		}
		return pinResource;
	}

	/**
	 * Several ids share one color through fall-through cases, so for example 5, 11, 17, 18, 20, 26
	 * and 27 all give color_poi_category_shop; the result is a color resource id, not a color
	 * value, and is 0 for unlisted ids.
	 */
	public static int getPoiCategoryColor(final int id) {
		int colorResource = 0;
		switch (id) {
		case 1:
		case 15:
		case 20100:
			colorResource = R.color.color_poi_category_orientation;
			break;
		case 2:
		case 24:
		case 25:
			colorResource = R.color.color_poi_category_food;
			break;
		case 3:
			colorResource = R.color.color_poi_category_health;
			break;
		case 4:
		case 23:
			colorResource = R.color.color_poi_category_outdoor;
			break;
		case 5:
		case 11:
		case 17:
		case 18:
		case 20:
		case 26:
		case 27:
			colorResource = R.color.color_poi_category_shop;
			break;
		case 6:
		case 16:
			colorResource = R.color.color_poi_category_travel;
			break;
		case 7:
		case 12:
		case 13:
			colorResource = R.color.color_poi_category_nightlife;
			break;
		case 8:
			colorResource = R.color.color_poi_category_college;
			break;
		case 9:
		case 19:
			colorResource = R.color.color_poi_category_entertainment;
			break;
		case 10:
		case 21:
		case 22:
			colorResource = R.color.color_poi_category_architecture;
			break;
		case 14:
			colorResource = R.color.color_poi_category_hotel;
			break;
		case 100001:
			colorResource = R.color.color_poi_category_user_pin;
			break;
		}

		return colorResource;
	}

	/**
	 * Resolves a drawable by name at run time in the context's own package, so a name with no
	 * drawable there gives defaultResource instead of 0.
	 */
	public static int getDrawableResource(Context ctx, String name, int defaultResource) {
		// Null arguments fail at once with a message rather than later inside the Resources call.
		if (ctx == null) {
			throw new NullPointerException("Context cannot be null");
		}
		if (name == null) {
			throw new NullPointerException("Name cannot be null");
		}

		// getIdentifier returns 0 when no resource matches, and that is the only case the fallback
		// below replaces; for example name "avatar_3" with defaultResource R.drawable.avatar_255
		// returns the id of avatar_3 if that drawable is found, otherwise that of avatar_255.
		int result = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		if (result == 0) {
			result = defaultResource;
		}

		return result;
	}

}
