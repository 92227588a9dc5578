/*
 * Static helpers for an Android app, grouped by task: resource and device-info lookups, date
 * formatting and day counting, dp and pixel conversion, text formatting and version comparison,
 * SHA-1 hex hashing, asset caching and drawable-to-bitmap conversion. Two pieces of static state
 * persist across calls: the counter behind generateViewId on older platforms, and the single
 * no-connection dialog that checkConnection creates, replaces or drops based on the network flag
 * held by RequestService. The getBitmap overloads chain from resource id to drawable to bitmap.
 * The nested filter lowercases typed text.
 */
package inprogress.foobot.helpers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.Thresholds;

import inprogress.foobot.R;
import inprogress.foobot.connection.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.text.format.DateUtils.FORMAT_ABBREV_ALL;
import static android.text.format.DateUtils.FORMAT_NO_YEAR;
import static android.text.format.DateUtils.FORMAT_NUMERIC_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

public class Utils {

    /**
     * Shared by every checkConnection call, so at most one no-connection dialog is referenced at a
     * time. It keeps the context it was built with until it is replaced or cleared.
     */
    static android.app.AlertDialog noConnectionDialog;

    /**
     * Used only below API 17. It starts at 1 and holds the next id to hand out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string has this name, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(resId);
    }

    public static void displayInfoAboutDevice(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp by dividing by the density scale; 1080 px at density 3.0 gives 360
        // dp.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        String toDisplay = String.valueOf(dpWidth) + "x" + String.valueOf(dpHeight) + " ";
        // densityDpi is matched exactly, so in-between values such as 420 dpi fall to the default
        // branch.
        switch(density){

            case DisplayMetrics.DENSITY_HIGH:
                toDisplay += "DENSITY HIGH (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_LOW:
                toDisplay += "DENSITY LOW (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                toDisplay += "DENSITY MEDIUM (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                toDisplay += "DENSITY XHIGH (" + String.valueOf(density) + "dpi)";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                toDisplay += "DENSITY XXHIGH (" + String.valueOf(density) + "dpi)";
                break;
            default:
                toDisplay += "DENSITY NOT SUPPORTED (" + String.valueOf(density) + "dpi)";
        }
        Log.d("Bigint","Device info: "+toDisplay);
    }

    public static int secondsToDays(int seconds) {
        // toDays truncates toward zero, so 172799 seconds gives 1 day.
        return (int) TimeUnit.SECONDS.toDays(seconds);
    }

    public static String formatShortTime(Calendar cal) {
        return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(cal.getTime());
    }

    public static String formatShortDateNumeric(Context context, Calendar cal, Boolean withHour) {
        int flags = 0;
        // Shows the weekday and a numeric month and day without the year; the time is added only
        // when withHour is true. A null withHour throws when it is unboxed.
        flags |= FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE | FORMAT_NO_YEAR | FORMAT_SHOW_WEEKDAY;
        if (withHour) {
            flags |= FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(), flags);
    }

    public static String formatFullDateNumeric(Context context, Calendar cal) {
        int flags = 0;
        flags |= FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE | FORMAT_SHOW_YEAR | FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(), flags);
    }

    public static String formatShortDate(Context context, Calendar cal) {
        int flags = 0;
        flags |= FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL | FORMAT_NO_YEAR | FORMAT_SHOW_WEEKDAY;
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(), flags);
    }

    public static int daysBetween(Calendar date1, Calendar date2) {
        int MILLS_OF_DAY = 24 * 60 * 60 * 1000;
        // Each instant is divided into whole days since the epoch before subtracting, so the
        // result counts UTC midnights crossed, not elapsed 24-hour spans or local calendar days.
        // For example, 23:00 UTC to 01:00 UTC the next day gives -1 when date1 is the earlier one.
        // The result is positive when date1 is later.
        return (int) (date1.getTimeInMillis() / MILLS_OF_DAY - (int) (date2.getTimeInMillis() / MILLS_OF_DAY));
    }

    public static float convertDpToPixel(Resources r, float dp) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px; 16 dp at 480 dpi gives 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelToDp(Resources r, float px) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Inverse of convertDpToPixel; 48 px at 480 dpi gives 16 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId(View view) {
        // From API 17 the platform generator is used. The view parameter is not read on either
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                // Compare-and-set loop: the counter moves only if no other thread changed it since
                // it was read; otherwise the loop retries. Each caller therefore gets a distinct
                // id from 1 to 0x00FFFFFF, after which the counter wraps back to 1.
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }


    /**
     * Formats a MAC address by adding colons (if it doesn't have any).
     * @param mac MAC address
     * @return Formatted MAC address
     */
    public static String formatMacAddr(String mac) {
        // Only a 12-character string is reformatted, in two-character pairs: "a1b2c3d4e5f6"
        // becomes "a1:b2:c3:d4:e5:f6". Any other length is returned unchanged, and null throws.
        if (mac.length() == 12) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                builder.append(mac.substring(i * 2, (i + 1) * 2));
                if (i < 5) {
                    builder.append(":");
                }
            }
            mac = builder.toString();
        }
        return mac;
    }

    public static boolean isConnectedToInternet(Context c) {
        ConnectivityManager connec = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connec != null) {
            // Returns true as soon as any listed network reports CONNECTED; with no service or no
            // networks the result is false.
            NetworkInfo[] info = connec.getAllNetworkInfo();

            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }

        return false;

    }

    /**
     * Decides from the static flag set by RequestService rather than querying the system. When the
     * flag is false, a fresh dialog is shown for the caller's context; otherwise any existing
     * dialog is removed. Returns whether the connection counts as up.
     */
    public static boolean checkConnection(Context context,  boolean cancelable){

        Boolean isConnected;
        // An unknown network state (null) counts as connected
        Boolean networkAvailable = RequestService.isNetworkAvailable;
        if (networkAvailable != null && !networkAvailable) {
            isConnected = false;
            if (noConnectionDialog == null) {
                noConnectionDialog =  new AlertDialog.Builder(context).create();
                noConnectionDialog.setCancelable(cancelable);
                noConnectionDialog.setTitle(context.getResources().getString(R.string.splash_no_connection_state_title));
                noConnectionDialog.setMessage(context.getResources().getString(R.string.splash_no_connection_state));
                noConnectionDialog.show();
            } else {
                // The old dialog is closed and a new one is built, so the visible dialog always
                // belongs to the latest context and uses the latest cancelable setting.
                noConnectionDialog.dismiss();
                noConnectionDialog.cancel();
                noConnectionDialog = new AlertDialog.Builder(context).create();
                noConnectionDialog.setCancelable(cancelable);
                noConnectionDialog.setTitle(context.getResources().getString(R.string.splash_no_connection_state_title));
                noConnectionDialog.setMessage(context.getResources().getString(R.string.splash_no_connection_state));
                noConnectionDialog.show();
            }
        } else {
            isConnected = true;
            // The dialog is dismissed and dropped, so it no longer holds its activity.
            if (noConnectionDialog != null) {
                noConnectionDialog.dismiss();
                noConnectionDialog = null;
            }
        }

        return isConnected;
    }


    /**
     * Compares two version strings.
     *
     * Use this instead of String.compareTo() for a non-lexicographical
     * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
     *
     * Note: It does not work if "1.10" is supposed to be equal to "1.10.0".
     *
     * @param str1 a string of ordinal numbers separated by decimal points.
     * @param str2 a string of ordinal numbers separated by decimal points.
     * @return The result is a negative integer if str1 is _numerically_ less than str2.
     *         The result is a positive integer if str1 is _numerically_ greater than str2.
     *         The result is zero if the strings are _numerically_ equal.
     */
    public static int compareVersions(String str1, String str2) {
        // split takes a regex, so the dot is escaped. A part that is not an integer makes parseInt
        // throw NumberFormatException.
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        // compare ordinals up to the length of the shortest version string
        for (int i = 0; i < vals1.length && i < vals2.length; i++) {
            int ordinalVal2 = Integer.parseInt(vals2[i]);
            // Parts are compared as numbers: for "1.10" against "1.6", 10 is compared with 6 and
            // the result is positive, whereas a string comparison would be negative.
            int diff = new Integer(vals1[i]).compareTo(Integer.valueOf(ordinalVal2));
            if (diff != 0) {
                return Integer.signum(diff);
            }
        }
        // the strings are equal or one string is a substring of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
        return Integer.signum(vals1.length - vals2.length);
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The mask keeps only the high nibble even for negative bytes. The do-while runs
            // exactly twice, emitting the high nibble and then the low one, so the byte 0xA5
            // becomes "a5".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count. Chars
        // outside that charset are encoded as '?' before hashing.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        // The 20-byte digest becomes 40 lowercase hex characters.
        return convertToHex(sha1hash);
    }

    public static File getCachedAssetsFile(Context context, String cacheName, String assetName) throws IOException {

        // The asset is copied only when the cache file is missing; an existing file is returned as
        // is, without checking its contents.
        File cacheFile = new File(context.getExternalCacheDir(), cacheName);
        if (!cacheFile.exists()) {
            try {
                InputStream src = context.getAssets().open(assetName);
                try {
                    FileOutputStream dest = new FileOutputStream(cacheFile);
                    try {
                        byte[] buffer = new byte[1024];
                        int count;
                        // read returns -1 at end of stream, which stops the loop.
                        while ((count = src.read(buffer)) > 0) {
                            dest.write(buffer, 0, count);
                        }
                    } finally {
                        dest.close();
                    }
                } finally {
                    src.close();
                }
            } catch (IOException ex) {
                // Streams are already closed by the finally blocks; a partly written copy is
                // deleted so the next call copies again, and the asset name is added to the message.
                cacheFile.delete();
                throw new IOException("Could not open " + assetName, ex);
            }
        }

        return cacheFile;
    }

    public static MapThresholds fixThreshold(Bundle savedInstanceState) {
        MapThresholds threshold;
        try {
            // A missing key yields null, which passes the cast and is returned as null. Only a
            // value of another type goes to the catch branch.
            threshold = (MapThresholds) savedInstanceState.getSerializable("THRESHOLDS_MAP");

        } catch (ClassCastException e) {
            threshold = new MapThresholds();
            // The value is rebuilt entry by entry into a new MapThresholds. If it is not a
            // HashMap, this cast throws out of the catch block.
            HashMap<String, Thresholds> temp = (HashMap<String, Thresholds>) savedInstanceState.getSerializable("THRESHOLDS_MAP");

            for (Map.Entry<String, Thresholds> entry : temp.entrySet()) {
                threshold.put(entry.getKey(), entry.getValue());
            }
        }
        return threshold;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        // The bitmap matches the drawable's intrinsic size, and ARGB_8888 keeps transparency.
        // setBounds makes the vector fill the whole canvas before it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The drawable's existing bitmap is returned; nothing is redrawn.
            bitmap = bitmapDrawable.getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            bitmap = getBitmap((VectorDrawable) drawable);
        } else {
            // Only the bitmap and vector cases are handled; any other drawable type, or null, ends
            // here.
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    public static Bitmap getBitmap(Context context, int drawableId) {
        // ContextCompat resolves the resource for the context's theme before the instance-type
        // dispatch in getBitmap(Drawable).
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return getBitmap(drawable);
    }

    /**
     * InputFilter that lowercases inserted text. Per the InputFilter contract, returning null
     * keeps the input as typed, and returning a value replaces the range from start to end.
     */
    public static class LowerCaseInputFilter implements InputFilter {

        @Override
        public  CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // The first uppercase char triggers lowercasing of the whole inserted range at
                // once, and the method returns right away.
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    android.text.TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    // For spanned input, the spans from the source range are copied onto the
                    // lowercased copy at the same offsets, so styling attached to the text is
                    // kept.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        android.text.TextUtils.copySpansFrom((Spanned)source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }

            // No uppercase chars were found, so the input is accepted unchanged.
            return null;
        }
    }

}
