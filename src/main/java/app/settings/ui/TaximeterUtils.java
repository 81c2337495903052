/*
 * Static helpers for the taximeter. They seed a default tariff or extra into TaxiDataStore, pick
 * unused random ids for hires, extras and tariffs, and format dates, durations, currency symbols
 * and decimals for display. They also round values to a step and hand out printer command byte
 * arrays for receipts. Every method is static, and each one that needs storage builds its own
 * TaxiDataStore from the Context it gets, so calls share no state apart from the static arrays.
 * Several formatters take a language flag: 0 defers to Android's locale-aware DateFormat and
 * DateUtils, and any other value switches to fixed English or hand-padded output.
 */
package app.settings.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;

import com.fenmemex.taximeter.Extra;
import com.fenmemex.taximeter.Hire;
import com.fenmemex.taximeter.R;
import com.fenmemex.taximeter.Tariff;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.Random;

public final class TaximeterUtils {
    // ESC/POS printer command sequences
    private static final byte[] alignCenterCmd = {27, 97, 1};
    private static final byte[] alignLeftCmd = {27, 97, 0};
    private static final byte[] alignRightCmd = {27, 97, 2};
    private static byte[] barcodeHeightCmd = {29, 104, 100};
    private static byte[] barcodeWidthCmd = {29, 107, 2};
    private static final byte[] boldOffCmd = {27, 69, 0};
    private static final byte[] boldOnCmd = {27, 69, 1};
    /**
     * Only one instance exists, but every method is static, so callers never need an object.
     */
    public static final TaximeterUtils INSTANCE = new TaximeterUtils();
    private static final byte[] escInitCmd = {27, 64};
    private static final byte[] feedCmd = {27, 74, 64};
    private static final byte[] lineFeedCmd = {10};
    private static byte[] charTableCmd = {27, 116, 17};
    private static byte[] nullByte = {0};
    private static final byte[] clearTabsCmd = {27, 68, 0};
    private static final byte[] tabStopsCmd = {27, 68, 20, 28, 0};
    private static byte[] fontSizeCmd = {20, 33, 0};
    private static final byte[] testPrintCmd = {29, 40, 65};
    private static byte[] codePageCmd = {27, 99, 48, 2};
    private static byte[] paperCutCmd = {29, 86, 66, 0};
    private static byte[] graphicsCmd = {27, 42, 33, -128, 0};
    private static byte[] lineSpacing24Cmd = {27, 51, 24};
    private static byte[] lineSpacing30Cmd = {27, 51, 30};
    private static final byte[] fontModeCmd1 = {27, 33, 0};
    private static final byte[] fontModeCmd2 = {27, 33, 0};
    private static final byte[] fontModeCmd3 = {27, 33, 0};
    private static final byte[] fontModeCmd4 = {27, 33, 0};
    private static byte[] statusRequest1Cmd = {16, 4, 1};
    private static byte[] statusRequest2Cmd = {16, 4, 2};
    private static byte[] statusRequest3Cmd = {16, 4, 3};
    private static byte[] statusRequest4Cmd = {16, 4, 4};
    private static final byte[] fontModeCmd5 = {27, 33, 0};
    private static final byte[] fontModeCmd6 = {27, 33, 0};
    private static final byte[] printColorCmd = {27, 114, 0};
    private static final byte[] fontBCmd = {28, 33, 1, 27, 33, 1};

    /**
     * Private, so INSTANCE is the only object ever made.
     */
    private TaximeterUtils() {
    }

    /**
     * Stores a new active or inactive Extra under the given id with a fixed charge of 100 and an empty
     * description.
     */
    public static void saveExtra(Context context, boolean active, int id, String extraName) {
        Intrinsics.checkNotNull(context);
        TaxiDataStore taxiDataStore = new TaxiDataStore(context);
        // The id is used as given and is not checked against stored extras here; nextExtraId is
        // the helper that picks an unused one.
        Extra extra = new Extra(id);
        extra.setActive(active);
        extra.setName(extraName);
        extra.setDescription("");
        extra.setCharge(100.0f);
        taxiDataStore.addExtra(extra);
    }

    /**
     * Seeds a default tariff under the given id. Only the initial rate and base distance rate (100 per
     * range of 1.0) and waiting (3.0 per 60) are switched on. Range, extras, tax, minimum and
     * maximum stay off.
     */
    public static void saveTariff(Context context, boolean active, int id, String tariffName) {
        Intrinsics.checkNotNull(context);
        TaxiDataStore taxiDataStore = new TaxiDataStore(context);
        Tariff tariff = new Tariff(id);
        Calendar instance = Calendar.getInstance();
        // Calendar months count from 0, so the 1 here is the second month. set leaves the
        // milliseconds of the current instant in place, so the stored activation time can differ
        // by up to a second between calls.
        instance.set(2018, 1, 1, 6, 0, 0);
        tariff.setActivationTime(instance.getTimeInMillis());
        tariff.setActive(active);
        tariff.setAutoActivate(false);
        tariff.setDistanceSwitch(true);
        tariff.setDistanceRange(1.0f);
        tariff.setDistanceRange1(1.0f);
        tariff.setDistanceRange2(1.0f);
        tariff.setDistanceRange3(1.0f);
        tariff.setDistanceRange4(1.0f);
        tariff.setDistanceRange5(1.0f);
        tariff.setDistanceRate0(0.0f);
        tariff.setDistanceRate(100.0f);
        tariff.setDistanceRate1(0.0f);
        tariff.setDistanceRate2(0.0f);
        tariff.setDistanceRate3(0.0f);
        tariff.setDistanceRate4(0.0f);
        tariff.setDistanceRate5(0.0f);
        tariff.setRangeSwitch1(false);
        tariff.setRangeSwitch2(false);
        tariff.setRangeSwitch3(false);
        tariff.setRangeSwitch4(false);
        tariff.setRangeSwitch5(false);
        tariff.setExtrasSwitch(false);
        tariff.setInitialRate(100.0f);
        tariff.setInitialSwitch(true);
        // Values are written even where their switch is off, so every rate and range field of the
        // new tariff is filled in.
        tariff.setMaximumRate(10000.0f);
        tariff.setMaximumSwitch(false);
        tariff.setMinimumRate(100.0f);
        tariff.setMinimumSwitch(false);
        tariff.setName(tariffName);
        tariff.setDescription("");
        tariff.setTaxRate(10.0f);
        tariff.setTaxSwitch(false);
        tariff.setWaitingSwitch(true);
        tariff.setTimeRange(60);
        tariff.setTimeRange1(60);
        tariff.setTimeRange2(60);
        tariff.setWaitingRate(3.0f);
        tariff.setWaitingRate1(3.0f);
        tariff.setWaitingRate2(3.0f);
        tariff.setWaitingRate3(3.0f);
        tariff.setTimeRangeSwitch(false);
        tariff.setTimeRangeSwitch1(false);
        tariff.setTimeRangeSwitch2(false);
        taxiDataStore.addTariff(tariff);
    }

    /**
     * Language 0 follows the device's date and time format. Any other language uses a fixed English
     * 12-hour pattern, so the output does not change with the user's locale.
     */
    public static String formatAlarmDateTime(Context context, Calendar alarmTime, int language) {
        String format;
        Intrinsics.checkNotNullParameter(alarmTime, "alarmTime");
        if (language == 0) {
            // Joins the device's medium date and its 12- or 24-hour time with a single space.
            format = DateFormat.getMediumDateFormat(context).format(alarmTime.getTime()) + ' ' + DateFormat.getTimeFormat(context).format(alarmTime.getTime());
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
            // Wrapping the text in %s leaves it unchanged.
            format = String.format("%s", simpleDateFormat.format(alarmTime.getTime()));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        }
        return format;
    }

    /**
     * Always uses the device's medium date format; there is no language switch here.
     */
    public static String formatAlarmDate(Context context, Calendar alarmTime) {
        Intrinsics.checkNotNullParameter(alarmTime, "alarmTime");
        String format = DateFormat.getMediumDateFormat(context).format(alarmTime.getTime());
        Intrinsics.checkNotNullExpressionValue(format, "getMediumDateFormat(cont\u2026t).format(alarmTime.time)");
        return format;
    }

    /**
     * Time only, in the device's 12- or 24-hour setting.
     */
    public static String formatAlarmTime(Context context, Calendar alarmTime) {
        Intrinsics.checkNotNullParameter(alarmTime, "alarmTime");
        String format = DateFormat.getTimeFormat(context).format(alarmTime.getTime());
        Intrinsics.checkNotNullExpressionValue(format, "getTimeFormat(context).format(alarmTime.time)");
        return format;
    }

    /**
     * With a nonzero language every part is padded to two digits and hours are left out when
     * zero: 3725 → "01:02:05", 125 → "02:05". Language 0 uses DateUtils instead, which does
     * not pad hours: 3725 → "1:02:05".
     */
    public static String formatPeriodSeconds(int periodSeconds, int language) {
        String formatElapsedTime;
        if (language != 0) {
            // Integer division splits the count: 7384 gives 2 hours, the remaining 184 gives 3
            // minutes and 4 seconds, so the output is "02:03:04".
            int hours = periodSeconds / 3600;
            int rest = periodSeconds - (hours * 3600);
            int minutes = rest / 60;
            int seconds = rest - (minutes * 60);
            String text = "";
            if (hours > 0) {
                if (hours < 10) {
                    text = text + "0";
                }
                // Hours of 10 or more are printed as they are, so 36000 gives "10:00:00".
                text = text + hours + ":";
            }
            if (minutes < 10) {
                text = text + "0";
            }
            String minutesPart = text + minutes + ":";
            return (seconds < 10 ? minutesPart + "0" : minutesPart) + seconds;
        }
        // Below an hour DateUtils pads minutes to two digits, so 125 gives "02:05"; from an hour
        // on it gives H:MM:SS.
        formatElapsedTime = DateUtils.formatElapsedTime((long) periodSeconds);
        Intrinsics.checkNotNullExpressionValue(formatElapsedTime, "formatElapsedTime((periodSeconds).toLong())");
        return formatElapsedTime;
    }

    /**
     * Same layout as formatPeriodSeconds, but for a long count of seconds.
     */
    public static String formatPeriodSecondsLong(long periodSeconds, int language) {
        String formatElapsedTime;
        if (language != 0) {
            // The remainder is worked out in long and then narrowed to int; for non-negative input
            // it is always below 3600.
            int hours = (int) (periodSeconds / 3600);
            int rest = (int) (periodSeconds - (hours * 3600));
            int minutes = rest / 60;
            int seconds = rest - (minutes * 60);
            String text = "";
            if (hours > 0) {
                if (hours < 10) {
                    text = text + "0";
                }
                text = text + hours + ":";
            }
            if (minutes < 10) {
                text = text + "0";
            }
            String minutesPart = text + minutes + ":";
            return (seconds < 10 ? minutesPart + "0" : minutesPart) + seconds;
        }
        // DateUtils takes the long directly, so nothing is narrowed on this path.
        formatElapsedTime = DateUtils.formatElapsedTime(periodSeconds);
        Intrinsics.checkNotNullExpressionValue(formatElapsedTime, "formatElapsedTime(periodSeconds)");
        return formatElapsedTime;
    }

    /**
     * Language 0 rounds minutes×60 half-up to whole seconds: 2.51 → 150.6 → 151 → "02:31".
     * Other languages truncate the seconds instead: 2.51 → 150 → "02:30".
     */
    public static String formatDuration(float minutes, int language) {
        String formatElapsedTime;
        if (language == 0) {
            // roundToFloat rounds minutes×60 to whole seconds, and the cast to long then drops the
            // zero fraction.
            formatElapsedTime = DateUtils.formatElapsedTime((long) roundToFloat(minutes * 60.0, 0));
            Intrinsics.checkNotNullExpressionValue(formatElapsedTime, "formatElapsedTime(seconds)");
        } else {
            // The int casts cut toward zero: 90.99 minutes is 5459.4 s, which gives 1 hour and a
            // rest of 1859, so 30 minutes 59 seconds, "01:30:59".
            int hours = (int) ((60 * minutes) / 3600);
            int rest = (int) ((minutes * 60) - (hours * 3600));
            int wholeMinutes = rest / 60;
            int seconds = rest - (wholeMinutes * 60);
            String text = "";
            if (hours > 0) {
                if (hours < 10) {
                    text = text + "0";
                }
                text = text + hours + ":";
            }
            if (wholeMinutes < 10) {
                text = text + "0";
            }
            String minutesPart = text + wholeMinutes + ":";
            return (seconds < 10 ? minutesPart + "0" : minutesPart) + seconds;
        }
        return formatElapsedTime;
    }

    /**
     * Below 60 seconds gives seconds, 60–3599 gives minutes, and 3600 or more gives
     * hours. The checks run in ascending order, so the later one wins.
     */
    public static String getTimeUnitLabel(long seconds, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string = context.getString(R.string.seconds);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.seconds)");
        // Negative counts stay below 60 and so also get the seconds label.
        if (seconds >= 60) {
            string = context.getString(R.string.minutes);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.minutes)");
        }
        if (seconds >= 3600) {
            string = context.getString(R.string.hours);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.hours)");
        }
        return string;
    }

    /**
     * Below 1 minute gives seconds, 1 up to below 60 gives minutes, and 60 or more gives
     * hours. NaN fails both tests and gives seconds.
     */
    public static String getDurationUnitLabel(float minutes, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string = context.getString(R.string.seconds);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.seconds)");
        // Both checks are plain comparisons, so a negative value keeps the seconds label as well.
        if (minutes >= 1.0f) {
            string = context.getString(R.string.minutes);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.minutes)");
        }
        if (minutes >= 60.0f) {
            string = context.getString(R.string.hours);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.hours)");
        }
        return string;
    }

    /**
     * Returns the symbol of the default locale's currency, with US dollars as the fallback when
     * that locale gives no usable currency.
     */
    public static String getCurrencySymbol() {
        Currency currency;
        String symbol;
        try {
            // A locale whose country is empty or not an ISO country code makes getInstance throw
            // IllegalArgumentException, and the catch turns that into the US fallback.
            currency = Currency.getInstance(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(currency, "{\n            Currency.g\u2026e.getDefault())\n        }");
        } catch (NullPointerException | IllegalArgumentException unused) {
            currency = Currency.getInstance(new Locale("en", "US"));
            Intrinsics.checkNotNullExpressionValue(currency, "{\n            Currency.g\u2026le(\"en\", \"US\"))\n        }");
        }
        // getSymbol follows the default display locale, so the same currency can print as
        // different text under different display settings.
        symbol = currency.getSymbol();
        Intrinsics.checkNotNullExpressionValue(symbol, "defaultCurrency.symbol");
        return symbol;
    }

    /**
     * The decimals 0, 1 and 3 are used as given; 2 and any other value
     * give two decimals. The locale must not be null, because it picks the separator: 1.5 with one
     * decimal in Locale.GERMANY gives "1,5".
     */
    public static String formatDecimal(float value, int decimals, Locale locale) {
        String format;
        if (decimals == 0) {
            Intrinsics.checkNotNull(locale);
            format = String.format(locale, "%.0f", value);
        } else if (decimals == 1) {
            Intrinsics.checkNotNull(locale);
            format = String.format(locale, "%.1f", value);
        } else if (decimals != 2) {
            if (decimals != 3) {
                Intrinsics.checkNotNull(locale);
                format = String.format(locale, "%.2f", value);
            } else {
                Intrinsics.checkNotNull(locale);
                format = String.format(locale, "%.3f", value);
            }
        } else {
            Intrinsics.checkNotNull(locale);
            format = String.format(locale, "%.2f", value);
        }
        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
        return format;
    }

    /**
     * Rounds half up. BigDecimal.valueOf goes through Double.toString, so 2.675 at
     * scale 2 gives 2.68 rather than the binary 2.67. The result is then narrowed to float.
     */
    public static float roundToFloat(double value, int scale) {
        // Ties round away from zero, so -2.5 at scale 0 gives -3. NaN or infinite input makes
        // BigDecimal.valueOf throw NumberFormatException. A rounded value such as 0.1 comes back
        // as the nearest float, not as an exact decimal.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * roundToFloat as text, for places and counts that are written out.
     */
    public static String formatNumber(double value, int scale) {
        // Float's toString always shows at least one decimal and switches to exponent form from
        // 10^7 on, so 3 at scale 0 gives "3.0" and 12345678 gives "1.2345678E7".
        return String.valueOf(roundToFloat(value, scale));
    }

    /**
     * formatDuration under the name the receipt code calls.
     */
    public static String formatWaitCount(float minutes, int language) {
        return formatDuration(minutes, language);
    }

    /**
     * Snaps value to a multiple of step. Direction 0 rounds up, 2 rounds down, and 1 or any other value
     * rounds to the nearest multiple. For example, 12.3 with step 0.5 gives 12.5, 12.0 and 12.5. A
     * zero step yields Infinity or NaN.
     */
    public static float roundToIncrement(float value, float step, int direction) {
        float quotient;
        float rounded;
        if (direction != 0) {
            if (direction == 1) {
                quotient = value / step;
                // rint rounds exact halves to the even neighbour, so 12.25 with step 0.5 gives a
                // quotient of 24.5, then 24, then 12.0, not 12.5.
                rounded = (float) Math.rint(quotient);
            } else if (direction != 2) {
                quotient = value / step;
                rounded = (float) Math.rint(quotient);
            } else {
                // The floor and ceil branches divide in double, while the rint branches divide in
                // float.
                rounded = (float) Math.floor((double) value / step);
            }
        } else {
            // Ceil moves toward positive infinity, so -12.3 with step 0.5 gives -24.6, then -24,
            // then -12.0.
            rounded = (float) Math.ceil((double) value / step);
        }
        return rounded * step;
    }

    /**
     * This getter and the ones below return the shared static array itself, so bytes written into
     * a returned array change it for every later caller.
     */
    public static byte[] getLineFeedCmd() {
        return lineFeedCmd;
    }

    public static byte[] getResetCmd() {
        return resetCmd;
    }

    public static byte[] getNormalFontCmd() {
        return normalFontCmd;
    }

    /**
     * Declared after the getters that return them, but static initializers run when the class
     * loads, before any method can be called, so the getters never see null.
     */
    private static final byte[] resetCmd = {27, 64};
    private static final byte[] normalFontCmd = {27, 33, 0};

    public static byte[] getAlignCenterCmd() {
        return alignCenterCmd;
    }

    public static byte[] getAlignRightCmd() {
        return alignRightCmd;
    }

    /**
     * Picks a random id that no stored hire uses yet.
     */
    public static int nextHireId(Context context) {
        Intrinsics.checkNotNull(context);
        TaxiDataStore taxiDataStore = new TaxiDataStore(context);
        Random random = new Random();
        ArrayList<Hire> hires = taxiDataStore.loadHires();
        ArrayList<Integer> ids = new ArrayList<>();
        // A null list from loadHires counts as no hires, so the first candidate is accepted.
        if (hires != null) {
            int size = hires.size();
            for (int i = 0; i < size; i++) {
                ids.add(hires.get(i).getId());
            }
        }
        // The candidate is incremented before its first check, so ids fall between 1 and 1000000
        // and 0 is never returned.
        int nextInt = random.nextInt(1000000);
        while (true) {
            nextInt++;
            if (!ids.contains(nextInt)) {
                return nextInt;
            }
            // On a clash, a fresh number is drawn and incremented again. The loop keeps drawing
            // until it finds an id absent from the list, and each check scans the whole list.
            nextInt = random.nextInt(1000000);
        }
    }

    /**
     * Same scheme as nextHireId, applied to stored extras. Ids for each kind are drawn separately,
     * so an extra may share an id with a hire or a tariff.
     */
    public static int nextExtraId(Context context) {
        Intrinsics.checkNotNull(context);
        TaxiDataStore taxiDataStore = new TaxiDataStore(context);
        Random random = new Random();
        ArrayList<Extra> extras = taxiDataStore.loadExtras();
        ArrayList<Integer> ids = new ArrayList<>();
        if (extras != null) {
            int size = extras.size();
            for (int i = 0; i < size; i++) {
                ids.add(extras.get(i).getId());
            }
        }
        int nextInt = random.nextInt(1000000);
        while (true) {
            nextInt++;
            if (!ids.contains(nextInt)) {
                return nextInt;
            }
            nextInt = random.nextInt(1000000);
        }
    }

    /**
     * Same scheme as nextHireId, applied to stored tariffs; only other tariffs' ids are avoided.
     */
    public static int nextTariffId(Context context) {
        Intrinsics.checkNotNull(context);
        TaxiDataStore taxiDataStore = new TaxiDataStore(context);
        Random random = new Random();
        ArrayList<Tariff> tariffs = taxiDataStore.loadTariffs();
        ArrayList<Integer> ids = new ArrayList<>();
        if (tariffs != null) {
            int size = tariffs.size();
            for (int i = 0; i < size; i++) {
                ids.add(tariffs.get(i).getId());
            }
        }
        int nextInt = random.nextInt(1000000);
        while (true) {
            nextInt++;
            if (!ids.contains(nextInt)) {
                return nextInt;
            }
            nextInt = random.nextInt(1000000);
        }
    }

    /**
     * Returns the resource id that the theme attribute points to. It returns 0 for attribute 0
     * without touching the theme, and also when the attribute is unset or resolves to an inline
     * value with no resource id.
     */
    public static int resolveThemeAttribute(Context context, int attribute) {
        Intrinsics.checkNotNullParameter(context, "context1");
        int resourceId = 0;
        if (attribute == 0) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references to the final value, so a chain of references
        // yields the resource id it ends at.
        context.getTheme().resolveAttribute(attribute, typedValue, true);
        // If resolution fails, the fresh TypedValue keeps a resourceId of 0, so 0 is returned.
        if (typedValue.resourceId != 0) {
            resourceId = typedValue.resourceId;
        }
        return resourceId;
    }
}
