package eu.valriza.game.northamericamap.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.data.IndexedBitmap;

/** Static helpers shared by the whole app: number text, resources by name, dialogs and intents. */
public class AppUtils {

	public static String intToString(int value) {
		return String.valueOf(value);
	}

	public static String longToString(long value) {
		return String.valueOf(value);
	}

	/** 0 when the text is not a number. */
	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String formatFloat(float value) {
		return Float.toString(value);
	}

	public static String formatDecimal(float value, String format) {
		return String.format(format, value);
	}

	/** Suffix that makes a copied title unique: " (1)", " (2)", ... */
	public static String numberSuffix(int number) {
		return " (" + number + ")";
	}

	/** Text of the string resource with this name, "" when there is none. */
	public static String resolveString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	/** Id of the drawable with this name, 0 when there is none. */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Decodes a drawable resource sampled down to about width x height, scaled exactly when scale is set. */
	public static IndexedBitmap loadIndexedBitmap(Resources res, int resId, int index, int width, int height,
												  String tag, boolean scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if (bitmap != null && scale && width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return new IndexedBitmap(index, bitmap);
	}

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/** Multiplies the red, green and blue parts by factor; alpha stays. */
	public static int adjustColor(int color, double factor) {
		return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * factor)),
				Math.min(255, (int) (Color.green(color) * factor)), Math.min(255, (int) (Color.blue(color) * factor)));
	}

	/** Memory-saving mode of the flag loaders: only the current item keeps its big flag. */
	public static boolean isMemorySaving() {
		return true;
	}

	/** Nothing to prepare before an activity acts; kept as the one call point. */
	public static void prepareActivity(Activity activity) {
	}

	/** Creates the app's folder for imported and backed-up databases. */
	public static void prepareStorage(Activity activity) {
		new File(activity.getFilesDir(), "Imp").mkdirs();
	}

	public static void log(int level, String message) {
		Log.println(Log.DEBUG, "TM", level + " " + message);
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void showMessage(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setIcon(dialogIcon()).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showToast(Context context, int duration, String text) {
		Toast.makeText(context, text, duration).show();
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int dialogIcon() {
		return android.R.drawable.ic_dialog_info;
	}

	public static Intent createViewIntent(Context context, String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static Intent createEmailIntent(Context context, String to, String subject, String body) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to)).putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, body).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(createViewIntent(context, url));
	}

	/** The store page of this app, as a market: link or as a web link. */
	public static String buildStoreLink(Context context, boolean market) {
		return context.getString(market ? R.string.tf_www_market : R.string.tf_www_play_google_com)
				+ getAppPackageName(context, false);
	}

	public static String getAppPackageName(Context context, boolean full) {
		return context.getPackageName();
	}

	public static void rateApp(Activity activity, String packageName) {
		openUrl(activity, activity.getString(R.string.tf_www_market) + packageName);
	}

	public static void sendEmail(Activity activity, String to, String subject, String body) {
		activity.startActivity(createEmailIntent(activity, to, subject, body));
	}

	public static void openMoreApps(Activity activity) {
		openUrl(activity, activity.getString(R.string.tf_www_cygnus_software));
	}

	/** 1 the version name, 2 the version code, 3 the build number (the version code). */
	public static String getAppInfo(Activity activity, int which) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return which == 1 ? info.versionName : String.valueOf(info.versionCode);
		} catch (Exception e) {
			return "";
		}
	}

	public static String getApiName(int sdk) {
		return "API " + sdk;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
