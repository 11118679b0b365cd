/*
 * Translates between single-character layer codes and integer layer numbers, and maps layer and
 * zoom numbers to descriptive strings; every method is a static lookup with a fallback for unknown
 * input.
 */
package com.talratec.android.tracker.map.kkwmts;

import com.talratec.android.tracker.map.MapConstants;

public final class KkLayerCodes implements MapConstants {

	/**
	 * Matching ignores case, so "a" gives 1; null or any unlisted code gives -1.
	 */
	public static final int parseLayerCode(String layerCode) {

		if (layerCode != null) {
			if (layerCode.equalsIgnoreCase("0")) {
				return 0;
			}
			else if (layerCode.equalsIgnoreCase("A")) {
				return 1;
			}
			else if (layerCode.equalsIgnoreCase("B")) {
				return 2;
			}
			else if (layerCode.equalsIgnoreCase("C")) {
				return 3;
			}
			else if (layerCode.equalsIgnoreCase("D")) {
				return 4;
			}
			else if (layerCode.equalsIgnoreCase("Z")) {
				return 5;
			}
		}

		return -1;
	}

	/**
	 * Values outside 1 to 5 map to "0", so a failed parse of -1 comes back as "0", which then
	 * parses to 0.
	 */
	public static final String toLayerCode(int layer) {
		if (layer == 1) {
			return "A";
		}
		else if (layer == 2) {
			return "B";
		}
		else if (layer == 3) {
			return "C";
		}
		else if (layer == 4) {
			return "D";
		}
		else if (layer == 5) {
			return "Z";
		}

		return "0";
	}

	public static final String layerType(int layer) {
		if (layer == 1 || layer == 2) {
			return "road";
		}
		else if (layer == 3) {
			return "terrain";
		}
		else if (layer == 4) {
			return "nautical";
		}
		return "general";
	}

	public static final String detailLevel(int zoomLevel) {
		// The switch always replaces this initial value; zoom levels other than 2, 3 and 4 give
		// "world".
		String detailLevel = "detail";

		switch (zoomLevel) {
		case 2:
			detailLevel = "rough";
			break;

		case 3:
			detailLevel = "medium";
			break;

		case 4:
			detailLevel = "detail";
			break;

		default:
			detailLevel = "world";
			break;
		}
		return detailLevel;
	}
}
