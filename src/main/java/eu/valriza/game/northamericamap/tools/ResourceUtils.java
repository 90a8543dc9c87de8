package eu.valriza.game.northamericamap.tools;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import eu.valriza.game.northamericamap.R;

public class ResourceUtils {

	/**
	 * The resource is an array of arrays. Each inner array holds an int at index 0 and a resource
	 * id at index 1. A resource id of 0 or less returns null.
	 */
	public static int[][] loadIntPairs(final Context context, final int resourceId) {
		int nLoop, intPairs[][];
		Resources resources;
		TypedArray pairArray, innerArray;

		intPairs = null;
		if (resourceId > 0) {
			try {
				resources = context.getResources();

				// retrieve resource identifiers
				pairArray = resources.obtainTypedArray(resourceId);

				// one row of two values per entry of the outer array
				nLoop = pairArray.length();
				// New rows are zero-filled, so after a failure the rows not yet reached read as
				// {0, 0}.
				intPairs = new int[nLoop][2];

				// load each inner array
				for (int i = 0; i < nLoop; i++) {
					innerArray = resources.obtainTypedArray(pairArray.getResourceId(i, 0));

					// first an integer, then a resource identifier
					intPairs[i][0] = innerArray.getInt(0, 0);
					intPairs[i][1] = innerArray.getResourceId(1, 0);

					// recycle resources
					innerArray.recycle();
				}

				// and recycle resources
				pairArray.recycle();
			} catch (Exception e) {
				// whatever was loaded so far is returned
			}
		}
		return intPairs;
	}

	/**
	 * Only the exact values 1, 2, 4, 8, 16 and 32 have names. Zero, negatives and any other value,
	 * including sums such as 3, give "".
	 */
	public static String regionName(final Context context, final int regionId) {
		String result;

		result = "";
		if (regionId == 0) {
			return "";
		} else if (regionId > 0) {
			switch (regionId) {
				case 1:
					result = context.getResources().getString(R.string.d_europe);
					break;

				case 2:
					result = context.getResources().getString(R.string.d_africa);
					break;

				case 4:
					result = context.getResources().getString(R.string.d_north_america);
					break;

				case 8:
					result = context.getResources().getString(R.string.d_asia);
					break;

				case 16:
					result = context.getResources().getString(R.string.d_south_america);
					break;

				case 32:
					result = context.getResources().getString(R.string.d_australia_and_oceania);
					break;

				default:
					return result;
			}
		}
		return result;
	}

	/**
	 * fromResource must not be null when fromTable is 0. In every other mode the candidate is
	 * returned unchanged, even if it is empty.
	 */
	public static String resolveText(final Context context, final int fromTable, final String fromResource,
									 final String candidate, final String fallback) {
		// only mode 0 reads the text from the resources
		if (fromTable == 0) {
			if (fromResource.equals("")) {
				// no resource name given, use the fallback
				return fallback;
			}
			return AppUtils.resolveString(context, fromResource);
		}
		return candidate;
	}

	/**
	 * candidate must not be null. Only an exactly empty string falls back; whitespace counts as
	 * non-empty.
	 */
	public static String pickNonEmpty(final String fallback, final String candidate) {
		if (candidate.equals("")) {
			return fallback;
		} else {
			return candidate;
		}
	}

}
