/*
 * Groups static helpers for Android UI code: matching this app in a comma-separated package list,
 * mapping titles and indexes to stored strings, probing installed packages, audio outputs and
 * network state, logging analytics events, tinting the status bar and launching share intents. Two
 * methods work as a pair through the default SharedPreferences. storeReminderDate writes a future
 * date under the opt-in or no-thanks key. shouldShowPrompt later reads those keys back with the
 * same PrefKeys.dateFormat pattern and compares them with the current time. Several helpers catch
 * their own exceptions and fall back to false, a toast or a printed stack trace, so the exception
 * never reaches the caller.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elneria.selfesteem.PrefKeys;
import com.elneria.selfesteem.Strings;
import com.elneria.selfesteem.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class AppHelper
{
	/**
	 * Returns true only when the comma-separated list has this app's package name as an exact
	 * token, with the "com.elneria." prefix removed. For a package "com.elneria.x", the
	 * list "a,x" matches. The list " x" does not, because tokens are not trimmed. A null or empty
	 * list returns false.
	 */
	public static boolean isAppListed(String packageList)
	{
		boolean isListed = false;

		if(packageList != null)
		{
			// String.replace removes every occurrence of the literal, not only a leading one,
			// before the tokens are compared.
			String packageName = Strings.packageName.replace("com.elneria.", "");
			StringTokenizer packageListTokens = new StringTokenizer(packageList, ",");

			// StringTokenizer yields no empty tokens for repeated commas, so ",,x" still finds x.
			while(packageListTokens.hasMoreTokens())
			{
				if(packageListTokens.nextToken().equals(packageName))
				{
					isListed = true;
					break;
				}
			}
		}

		return isListed;
	}

	/**
	 * Compares the title with six known titles, ignoring case, in the order written; no match
	 * falls back to PrefKeys.pureEmbraceAudioFile. A title that differs from Strings.beachTitle
	 * only in letter case still yields PrefKeys.beachAudioFile. A null title throws
	 * NullPointerException at the first equalsIgnoreCase call.
	 */
	public static String resolveProductId(String title)
	{
		String productId = PrefKeys.pureEmbraceAudioFile;

		if(title.equalsIgnoreCase(Strings.floatingTitle))
		{
			productId = PrefKeys.floatingAudioFile;
		}
		else if(title.equalsIgnoreCase(Strings.adriftTitle))
		{
			productId = PrefKeys.adriftAudioFile;
		}
		else if(title.equalsIgnoreCase(Strings.lettingGoTitle))
		{
			productId = PrefKeys.lettingGoAudioFile;
		}
		else if(title.equalsIgnoreCase(Strings.brookTitle))
		{
			productId = PrefKeys.brookAudioFile;
		}
		else if(title.equalsIgnoreCase(Strings.beachTitle))
		{
			productId = PrefKeys.beachAudioFile;
		}
		else if(title.equalsIgnoreCase(Strings.rainTitle))
		{
			productId = PrefKeys.rainAudioFile;
		}

		return productId;
	}

	/**
	 * Maps 1 through 8 to the matching hour label; any other index, including 0 and negatives,
	 * leaves the initial empty string in place.
	 */
	public static String getLabelForIndex(int index)
	{
		String label = "";

		switch(index)
		{
			case 1:
				label = Strings.oneHourLabel;
				break;
			case 2:
				label = Strings.twoHoursLabel;
				break;
			case 3:
				label = Strings.threeHoursLabel;
				break;
			case 4:
				label = Strings.fourHoursLabel;
				break;
			case 5:
				label = Strings.fiveHoursLabel;
				break;
			case 6:
				label = Strings.sixHoursLabel;
				break;
			case 7:
				label = Strings.sevenHoursLabel;
				break;
			case 8:
				label = Strings.eightHoursLabel;
				break;
			default:
				break;
		}

		return label;
	}

	/**
	 * Reports whether getApplicationInfo can resolve the package. A missing package throws
	 * NameNotFoundException, which is caught, and a null activity or package manager skips the
	 * lookup; both cases return false.
	 */
	public static boolean isPackageInstalled(Activity activity, String packageName)
	{
		try
		{
			if(activity != null && activity.getPackageManager() != null)
			{
				activity.getPackageManager().getApplicationInfo(packageName, 0);
				return true;
			}
		}
		catch(PackageManager.NameNotFoundException e){}

		return false;
	}

	public static boolean isHeadsetConnected(AudioManager audioManager)
	{
		boolean isHeadsetConnected = false;

		try	{
			// getDevices exists only from API 23 (Build.VERSION_CODES.M), so older devices fall
			// back to the wired and A2DP flags alone.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn())
				{
					isHeadsetConnected = true;
				}
			}
			else
			{
				// Stops at the first output device of a wired, USB or Bluetooth type; other types,
				// such as the built-in speaker, are ignored.
				AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

				for (AudioDeviceInfo audioDeviceInfo : audioDevices)
				{
					if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
							|| audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
					{
						isHeadsetConnected = true;
						break;
					}
				}

				// If the scan found nothing, the older flags are still checked, so either source
				// alone is enough to return true.
				if(!isHeadsetConnected)
				{
					if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn())
					{
						isHeadsetConnected = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including one from a null audioManager, is printed and false is
			// returned, since nothing is set to true before the calls that can throw.
			e.printStackTrace();
		}

		return isHeadsetConnected;
	}

	public static boolean isNetworkConnected(Context context)
	{
		// A network that is still connecting counts as connected; with no active network, the
		// method returns false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;

		if(activeNetInfo != null && activeNetInfo.isConnectedOrConnecting())
		{
			isConnected = true;
		}

		return isConnected;
	}

	public static void logAnalyticsEvent(Context context, String eventDescription)
	{
		try
		{
			// Logs the event with no parameter bundle; a failure is printed and swallowed, so the
			// caller continues.
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
			firebaseAnalytics.logEvent(eventDescription, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void storeReminderDate(Context context, String preferenceName)
	{
		// Offsets today by 2 days, or by 730 for the opt-in key. For example, with
		// PrefKeys.NoThanksKey on the 30th of a 31-day month, Calendar.add rolls over to the 1st
		// of the next month before formatting.
		int daysInAdvance = 2;

		if(preferenceName.equals(PrefKeys.optInKey))
		{
			daysInAdvance = 730;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, daysInAdvance);
		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(PrefKeys.dateFormat);
		String dateString = dateFormat.format(date);

		// Only the two known keys are written; any other preferenceName still computes a date but
		// puts nothing in the editor, so apply stores no change.
		if(preferenceName.equals(PrefKeys.optInKey))
		{
			editor.putString(PrefKeys.optInKey, dateString);
		}
		else if(preferenceName.equals(PrefKeys.NoThanksKey))
		{
			editor.putString(PrefKeys.NoThanksKey, dateString);
		}

		// apply updates the in-memory preferences at once and saves them to disk in the
		// background, so a later shouldShowPrompt call sees the new date.
		editor.apply();
	}

	public static void styleStatusBar(Activity activity)
	{
		Window window = activity.getWindow();

		// The window must draw the system bar backgrounds for the color set below to appear.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int statusBarColor = activity.getResources().getColor(R.color.StatusBarColor);
		window.setStatusBarColor(statusBarColor);
	}

	public static void shareToFacebook(Context context)
	{
		try
		{
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, Strings.appUrl);
			share.setType("text/plain");
			// setPackage limits the send intent to that one app. If the app is not installed,
			// startActivity throws and the catch shows the generic error toast.
			share.setPackage("com.facebook.katana");
			context.startActivity(share);

			Log.d("IAP1: ", "FB Sharing");
		}
		catch(Exception e)
		{
			Toast.makeText(context, Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareToTwitter(Context context)
	{
		try
		{
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			// Sends the short share message, where shareToFacebook sends the app URL.
			share.putExtra(Intent.EXTRA_TEXT, Strings.shareMessageShort);
			share.setType("text/plain");
			share.setPackage("com.twitter.android");
			context.startActivity(share);
		}
		catch(Exception e)
		{
			Toast.makeText(context, Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareToWhatsApp(Context context)
	{
		try
		{
			// Appends the share text to the scheme URI as its text parameter. Unlike the other two
			// share methods, a failure here, such as no app handling the scheme, is only printed
			// and shows no toast.
			Uri uri = Uri.parse("whatsapp://send?text=" + Strings.shareMessageText);
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(sendIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean shouldShowPrompt(Context context)
	{
		boolean shouldShowPrompt = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SimpleDateFormat dateFormat = new SimpleDateFormat(PrefKeys.dateFormat);

		// When neither reminder date is stored, the prompt shows at once.
		if(preferences.getString(PrefKeys.NoThanksKey, null) == null && preferences.getString(PrefKeys.optInKey, null) == null)
		{
			shouldShowPrompt = true;
		}
		else
		{
			// Checks the opt-in date before the no-thanks date. A date not yet reached sets false
			// and ends the loop, and a passed date sets true. For example, an opt-in date that has
			// passed and a no-thanks date one day ahead give true, then false, so the result is
			// false.
			String[] keys = new String[]{PrefKeys.optInKey, PrefKeys.NoThanksKey};

			for(String key : keys)
			{
				String preferenceValue = preferences.getString(key, null);

				if(preferenceValue != null)
				{
					String reminderDate = preferences.getString(key, null);

					if(reminderDate != null)
					{
						try
						{
							Date date = dateFormat.parse(reminderDate);
							Date currentDate = new Date();

							// Date.after is strict, so a reminder equal to the current instant
							// counts as not yet due.
							if(currentDate.after(date))
							{
								shouldShowPrompt = true;
							}
							else
							{
								shouldShowPrompt = false;
								break;
							}
						}
						catch(Exception e)
						{
							// An unparseable date leaves shouldShowPrompt as it was and moves on
							// to the next key.
							e.printStackTrace();
						}
					}
				}
			}
		}

		return shouldShowPrompt;
	}
}
