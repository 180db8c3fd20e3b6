/*
 * Static helpers shared across screens. Navigation methods start screens with their extras nested
 * under the "bundle" key, and the dialog builders wrap AlertDialog.Builder with fixed cancel
 * behaviour. httpGet reads pages over HttpURLConnection, using the application's proxy when it has
 * a host, and hands the stream to readAll. The other methods turn feed values into display text or
 * request fields: numbers are always formatted with US symbols and half-up rounding, and the text
 * helpers undo URL and Unicode escapes. The only state kept is the preferences file that
 * setLastSymbol writes.
 */
package com.valletro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.valletro.dzh.MWinner;
import com.valletro.enterprise.EnterpriseLoginActivity;
import com.valletro.protocol.SessionResponse;
import com.valletro.taishing.R;
import com.valletro.trade.response.ResponseFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Helpers shared by the screens: navigation, dialogs, network access and the values that requests
 * carry.
 */
public final class Util {

    /**
     * Milliseconds. httpGet uses the same value for the connect timeout and for each read, so a
     * slow server can take up to 30 s to connect and up to 30 s for every read.
     */
    private static final int TIMEOUT = 30000;
    /** The preferences that keep the symbol a quote screen showed last. */
    private static final String LAST_SYMBOL_PREFS = "last_symbol";
    /** The log tag of page views. */
    private static final String PAGE_VIEW_TAG = "PageView";

    private Util() {
    }

    /**
     * Goes back to the login screen, closing the screens above it.
     *
     * @param activity the screen that asks
     * @param mainMenu the menu the login screen is opened from (101: a launch)
     * @param logout true, if the user logged out
     */
    public static void restartApplication(Activity activity, int mainMenu, boolean logout) {
        // The extras travel in a nested Bundle under "bundle", the same key openActivity uses.
        Bundle bundle = new Bundle();
        bundle.putInt("main_menu", mainMenu);
        bundle.putBoolean("is_logout", logout);
        Intent intent = new Intent(activity, EnterpriseLoginActivity.class);
        // CLEAR_TOP removes the screens above an existing login screen in the task. finish() then
        // closes the caller itself in case it is not among them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens a screen with what it is given under the extra "bundle".
     *
     * @param activity the screen that opens it
     * @param target the screen to open
     * @param single true, if an open instance of the screen is brought back instead of a new one
     * @param bundle what the screen is given, or null
     */
    public static void openActivity(Activity activity, Class<?> target, boolean single, Bundle bundle) {
        Intent intent = new Intent(activity, target);
        // With CLEAR_TOP and SINGLE_TOP together, an instance already in the task is brought to
        // the top and receives the intent through onNewIntent instead of being recreated.
        if (single) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        activity.startActivity(intent);
    }

    public static void openActivity(Activity activity, Class<?> target, boolean single) {
        openActivity(activity, target, single, null);
    }

    public static AlertDialog createAlertDialog(Context context, String title, String message, int icon,
            String button, DialogInterface.OnClickListener listener) {
        // Not cancelable: back and outside taps don't close the dialog, so only the button, and
        // its listener, ends it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(icon)
                .setPositiveButton(button, listener).setCancelable(false).create();
    }

    public static AlertDialog createAlertDialog(Context context, String title, String message, String button,
            DialogInterface.OnClickListener listener) {
        // Delegates to the full builder with icon 0.
        return createAlertDialog(context, title, message, 0, button, listener);
    }

    public static AlertDialog createConfirm(Context context, String message, String button,
            DialogInterface.OnClickListener listener) {
        // Like the alert, this dialog has no title and can only be closed with its one button.
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, listener)
                .setCancelable(false).create();
    }

    public static AlertDialog createChoiceDialog(Context context, String title, String message, int icon,
            String negative, DialogInterface.OnClickListener negativeListener, String positive,
            DialogInterface.OnClickListener positiveListener) {
        // Unlike the other builders, this dialog keeps the default cancelable state, so back can
        // close it without either listener running.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(icon)
                .setNegativeButton(negative, negativeListener).setPositiveButton(positive, positiveListener)
                .create();
    }

    /**
     * Returns the answer that stands for the startup request when the gateway can't give one: an
     * empty spread table.
     *
     * @param application the application
     * @return the answer
     */
    public static SessionResponse createDefaultSession(MWinner application) {
        // The cast requires the factory's response for this type code to be a SessionResponse; any
        // other type throws a ClassCastException.
        return (SessionResponse) ResponseFactory.getInstance().createResponse((short) 506);
    }

    /**
     * Encodes the quote-service key that the trade login hands over into the credential of the
     * quote login: the hex SHA-256 of the key.
     *
     * @param key the key
     * @return the credential
     */
    public static String encodePassword(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            // The key is hashed as UTF-8 bytes. A SHA-256 digest is 32 bytes, so the result is
            // always 64 lowercase hex characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a byte as unsigned with two digits, so -1 gives "ff" and 5 gives
                // "05".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a page, through the app's proxy where the network has one, else as the system's
     * proxy settings say.
     *
     * @param application the application, which holds the proxy
     * @param url the page
     * @return the page's text
     * @throws IOException if the page can't be read
     */
    public static String httpGet(MWinner application, String url) throws IOException {
        String host = application.getProxyHost();
        // A null or empty proxy host means a direct connection, which still follows the system's
        // proxy settings. Otherwise the request goes through an HTTP proxy at the application's
        // host and port.
        HttpURLConnection connection = (HttpURLConnection) (host == null || host.isEmpty() ? new URL(url).openConnection()
                : new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, application.getProxyPort()))));
        try {
            // The timeouts must be set before getResponseCode, because that is the call that
            // connects and sends the request.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 ends in an IOException that carries the URL and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        }
        finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Reads a stream to its end as UTF-8 text, and closes it.
     *
     * @param in the stream
     * @return the text
     * @throws IOException if the stream can't be read
     */
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop. The bytes are
            // gathered raw and decoded only once at the end, so a multi-byte UTF-8 character split
            // across two reads stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally {
            // The stream is closed even if a read fails, so callers must not use it afterwards.
            in.close();
        }
    }

    /**
     * Returns "wifi" on a Wi-Fi network, else "mobile".
     *
     * @param context the context
     * @return the network type
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, info is null, and the method also returns "mobile".
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Returns an id of this device, the same on every call.
     *
     * @return the device id
     */
    public static String getDeviceId() {
        // A name-based UUID of the manufacturer, model and build fingerprint. The same inputs
        // always give the same id, so it survives reinstalls but changes whenever the fingerprint
        // changes, as after a system update.
        return UUID.nameUUIDFromBytes((Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Formats a price for display: two decimals at least, three at most ("12.3" gives "12.30",
     * "0.1234" gives "0.123"). A price that is not a number is returned as it is.
     *
     * @param price the price
     * @return the price to show
     */
    public static String formatPrice(String price) {
        try {
            // "0.00#" forces two decimals and allows a third, so "7" gives "7.00" and "0.1235"
            // gives "0.124" with half-up rounding. US symbols keep "." as the decimal point on
            // every device.
            DecimalFormat format = new DecimalFormat("0.00#", DecimalFormatSymbols.getInstance(Locale.US));
            format.setRoundingMode(RoundingMode.HALF_UP);
            // Building a BigDecimal from the trimmed text avoids binary rounding. Text such as
            // "-", or null, falls to the catch and is returned unchanged.
            return format.format(new BigDecimal(price.trim()));
        }
        catch (NumberFormatException | NullPointerException e) {
            return price;
        }
    }

    /**
     * Formats a volume for display in the user's language: in English with K, M and B (thousand,
     * million, billion), in Chinese with the units of ten thousand and a hundred million, each with
     * up to two decimals; smaller volumes in full with grouping commas. A volume that is not a
     * number is returned as it is.
     *
     * @param language the language index (0 English, 1 simplified, 2 traditional Chinese)
     * @param volume the volume
     * @param context the context, for the units
     * @return the volume to show
     */
    public static String formatVolume(int language, String volume, Context context) {
        double value;
        try {
            // Grouping commas are removed first, so "1,234,567" parses as 1234567.
            value = Double.parseDouble(volume.trim().replace(",", ""));
        }
        catch (NumberFormatException | NullPointerException e) {
            return volume;
        }
        double[] scales;
        int[] units;
        // Any language index other than 1 or 2 uses the English units. Each scale list is ordered
        // largest first, so the loop below picks the biggest unit that fits.
        if (language == 1) {
            scales = new double[] {1e8, 1e4};
            units = new int[] {R.string.volume_unit_hundred_million_sc, R.string.volume_unit_ten_thousand_sc};
        } else if (language == 2) {
            scales = new double[] {1e8, 1e4};
            units = new int[] {R.string.volume_unit_hundred_million_tc, R.string.volume_unit_ten_thousand_tc};
        } else {
            scales = new double[] {1e9, 1e6, 1e3};
            units = new int[] {R.string.volume_unit_billion, R.string.volume_unit_million, R.string.volume_unit_thousand};
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        for (int i = 0; i < scales.length; i++) {
            // The first scale the absolute value reaches wins. In English, 1234567 reaches 1e6 and
            // gives "1.23" plus the million unit; in Chinese, 12345 reaches 1e4 and gives "1.23"
            // plus the ten-thousand unit. Negative values are scaled the same way.
            if (Math.abs(value) >= scales[i]) {
                // "0.##" drops trailing zeros, so 2000000 gives "2" plus the unit, not "2.00".
                return new DecimalFormat("0.##", symbols).format(value / scales[i]) + context.getString(units[i]);
            }
        }
        // Reached only below the smallest scale: 999 gives "999", and in Chinese 9999 gives
        // "9,999". "#,##0" rounds any fraction away.
        return new DecimalFormat("#,##0", symbols).format(value);
    }

    /**
     * Returns the device's clock.
     *
     * @return the time in milliseconds
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Remembers the symbol that a quote screen shows last, as it was entered.
     *
     * @param context the context
     * @param symbol the stock code
     */
    public static void setLastSymbol(Context context, String symbol) {
        // Stores the code as a String under "symbol" in its own "last_symbol" file. This is
        // separate from the int last symbol that SettingsStore keeps in "settings". apply writes
        // it to disk in the background.
        context.getSharedPreferences(LAST_SYMBOL_PREFS, Context.MODE_PRIVATE).edit().putString("symbol", symbol).apply();
    }

    /**
     * Records a page view. No analytics service is attached: the view is written to the log
     * under the tag "PageView".
     *
     * @param activity the screen that shows the page
     * @param page the page's name
     */
    public static void trackPage(Activity activity, String page) {
        // The log line is the page name followed by the screen's simple class name in brackets.
        Log.i(PAGE_VIEW_TAG, page + " (" + activity.getClass().getSimpleName() + ")");
    }

    /**
     * Returns the start of a page name for {@link #trackPage(Activity, String)}: the app, the
     * language and the kind of quotes, e.g. "com.valletro.taishing/en/enterprise/".
     *
     * @param application the application
     * @param language the language index
     * @param demo true for the demo pages
     * @param streaming true for streaming quotes
     * @param enterprise true for the broker's (enterprise) quotes
     * @return the prefix, ending with "/"
     */
    public static String getTrackingPrefix(Application application, int language, boolean demo, boolean streaming,
            boolean enterprise) {
        // The language index must lie within LANGUAGE_CODES. The optional segments always come in
        // the order enterprise, demo, streaming, so with all flags false the prefix is only the
        // package name and the language code.
        return application.getPackageName() + "/" + Constants.LANGUAGE_CODES[language] + "/"
                + (enterprise ? "enterprise/" : "") + (demo ? "demo/" : "") + (streaming ? "streaming/" : "");
    }

    /**
     * Moves a price one spread step up or down to the next price on the step's grid: a price on
     * the grid moves by the step (1.23 up by 0.01 is 1.24), a price off it moves to the nearest
     * grid price on that side (1.234 up by 0.01 is 1.24).
     *
     * @param price the price
     * @param step the spread step; 0 or less leaves the price as it is
     * @param down true to move down, false to move up
     * @return the new price
     */
    public static double adjustPrice(double price, double step, boolean down) {
        if (step <= 0) {
            return price;
        }
        // String.valueOf gives the decimal the double prints as, so a step of 0.01 is exactly 0.01
        // here, not its binary expansion. The division then lands exactly on grid prices.
        BigDecimal value = new BigDecimal(String.valueOf(price));
        BigDecimal tick = new BigDecimal(String.valueOf(step));
        // Counts whole steps: moving up floors the count and adds one, and moving down takes the
        // ceiling and subtracts one. Down from 1.236 by 0.01: 123.6 rounds up to 124, minus 1 is
        // 123, giving 1.23. Down from 1.23: exactly 123, minus 1 is 122, giving 1.22.
        BigDecimal steps = value.divide(tick, 0, down ? RoundingMode.CEILING : RoundingMode.FLOOR);
        return steps.add(BigDecimal.valueOf(down ? -1 : 1)).multiply(tick).doubleValue();
    }

    /**
     * Formats a number with a DecimalFormat pattern, such as "0.000", rounding half up, with "."
     * as the decimal point whatever the device's language.
     *
     * @param value the number
     * @param pattern the pattern
     * @return the formatted number
     */
    public static String formatNumber(double value, String pattern) {
        // BigDecimal.valueOf starts from the double's printed form, so 1.005 with "0.00" gives
        // "1.01". new BigDecimal(1.005) would start just below 1.005 and give "1.00".
        return formatNumber(BigDecimal.valueOf(value), pattern);
    }

    /**
     * Formats a float as {@link #formatNumber(double, String)} does, from the value it prints as
     * (1.23f is 1.23, not its binary neighbour 1.2300000190734863).
     */
    public static String formatNumber(float value, String pattern) {
        return formatNumber(new BigDecimal(String.valueOf(value)), pattern);
    }

    private static String formatNumber(BigDecimal value, String pattern) {
        // US symbols fix "." as the decimal point. HALF_UP replaces DecimalFormat's default
        // half-even rounding, so 0.125 with "0.00" gives "0.13", not "0.12".
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Returns the time a request is made, in UTC, as "yyyyMMdd-HH:mm:ss.SSS".
     *
     * @return the time
     */
    public static String getTransactTime() {
        // A new formatter is made on each call because SimpleDateFormat is not safe to share
        // between threads. Setting UTC makes the result independent of the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Decodes a value that is sent URL-encoded (UTF-8): the account data of the trade gateway's
     * login answer, and the whole answer of the quote service's subscription request ("57").
     *
     * @param text the encoded value
     * @return the value, or null for null
     */
    public static String decode(String text) {
        if (null == text) {
            return null;
        }
        try {
            // '+' decodes to a space, and each %XX sequence decodes as UTF-8 bytes. A malformed
            // escape throws IllegalArgumentException.
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Formats a number with a fixed number of decimals, rounding half up, with "." as the decimal
     * point and no grouping, e.g. 1.005f with 2 decimals is "1.01" and -0.5f is "-0.50".
     *
     * @param value the number
     * @param decimals the number of decimals, or -1 for the default of 2
     * @return the formatted number, or "" for a value that is not a number or infinite (a
     *         division by a zero price)
     */
    public static String formatNumber(float value, int decimals) {
        // NaN and infinities return "" before any pattern is built.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "";
        }
        // The pattern is "0", then "." and one zero per decimal place: 3 gives "0.000", 0 gives
        // "0", and -1 gives "0.00".
        int places = decimals < 0 ? 2 : decimals;
        StringBuilder pattern = new StringBuilder("0");
        for (int i = 0; i < places; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return formatNumber(value, pattern.toString());
    }

    /**
     * Decodes a text field of the quote service, such as a Chinese name, whose characters outside
     * ASCII come as Unicode escapes: a backslash, "u" and four hex digits, as Java writes them.
     * Other text is kept as it is, as is an escape that is cut short or not hex.
     *
     * @param text the field
     * @return the decoded field, or null for null
     */
    public static String decodeText(String text) {
        // Text that contains no escape is returned as the same object, with no copy made.
        if (null == text || text.indexOf("\\u") < 0) {
            return text;
        }
        StringBuilder decoded = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            // An escape counts only when all four characters after the backslash and u are present
            // and hex. Backslash, u, 0041 becomes "A". An escape with only two characters left, or
            // with non-hex characters, is copied one character at a time.
            if (text.startsWith("\\u", i) && i + 6 <= text.length() && isHex(text.substring(i + 2, i + 6))) {
                // Each escape gives one UTF-16 char. A character outside the basic plane therefore
                // arrives as two escapes, a surrogate pair, and is rebuilt by appending both.
                decoded.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
                continue;
            }
            decoded.append(text.charAt(i));
            i++;
        }
        return decoded.toString();
    }

    private static boolean isHex(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Character.digit returns -1 for a character that is not a hex digit. Both upper- and
            // lower-case hex digits pass.
            if (Character.digit(digits.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a stock code in a pattern of zeros, as the quote feed keys symbols: "5" with
     * "000000" gives "000005". A code that is not a number is returned as it is.
     *
     * @param symbol the stock code
     * @param pattern the pattern, one '0' per digit
     * @return the code padded with leading zeros
     */
    public static String formatSymbol(String symbol, String pattern) {
        try {
            // DecimalFormat pads up to the pattern's zeros but never cuts digits: "42" with
            // "000000" gives "000042", while "1234567" keeps all seven digits. Spaces around the
            // code are trimmed, and a negative code keeps its sign, e.g. "-5" gives "-000005".
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US))
                    .format(Long.parseLong(symbol.trim()));
        }
        catch (NumberFormatException | NullPointerException e) {
            // A null code, or one that is not a whole number, is returned unchanged.
            return symbol;
        }
    }
}
