/*
 * Holds app-wide constants and stateless helpers: storage and hire key names, tariff defaults,
 * unit factors and raw printer command bytes, plus functions that format times and dates, round
 * fares, pick new record ids and create default records. The id helpers and record creators each
 * open their own PTDatabase from the given context and keep no state between calls. round works to
 * a decimal scale, roundOnly and roundFare snap a value to a step chosen by a direction code, and
 * getDecimalString renders a number with a fixed count of decimals. All members live in one
 * object, so every printer byte array is a single instance shared by all callers.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.Random
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object CommonMethods {

//    Databases addresses
    const val projectId = "taxinet"
    /**
     * Names used to address remote database locations; changing a value changes where data is read
     * and written.
     */
    const val group = "TAXImet"
    const val drivers = "drivers"
    const val tariffs = "tariffs"
    const val extras = "extras"
    const val hires = "hires"
    const val users = "users"

    const val SQUARE_APPLICATION_ID = "YOUR_SQUARE_APPLICATION_ID"

    /**
     * Meters in one kilometer and in one mile, so dividing a distance in meters by one of these
     * gives kilometers or miles.
     */
    const val METERS_TO_KM : Float = 1000.0f
    const val METERS_TO_MILE : Float = 1609.34f

    const val default_wait_delay : Int = 2
    const val default_time_range : Int = 60
    /**
     * Defaults for tariff and meter settings; createTariff copies the distance range, time range
     * and rate defaults below into every new tariff.
     */
    const val default_speed_calibration : Float = 1.0f
    const val default_crossover_speed : Float = 2.0f
    const val default_distance_range : Float = 1.0f
    const val MAX_TARIFF_LIMIT : Int = 7
    const val MAX_EXTRA_LIMIT : Int = 100
    const val default_sec_key = "12345"


    const val UPDATE_INTERVAL : Long = 2000
    const val FASTEST_INTERVAL : Long = 2000
    const val SMALLEST_DISPLACEMENT = 0.0f

    /**
     * Rates written into each tariff built by createTariff; only default_distance_rate2 is nonzero
     * among the distance rates.
     */
    private const val default_initial_rate : Float = 50.0f
    private const val default_minimum_rate : Float = 50.0f
    private const val default_maximum_rate : Float = 1000.0f
    private const val default_distance_rate1 : Float = 0.0f
    private const val default_distance_rate2 : Float = 40.0f
    private const val default_waiting_rate : Float = 3.0f
    private const val default_extra_rate1 : Float = 100.0f
    private const val default_tax_rate : Float = 0.0f

    private const val default_initial_switch : Boolean = true
    private const val default_minimum_switch : Boolean = false
    private const val default_maximum_switch : Boolean = false
    private const val default_distance_switch : Boolean = true
    private const val default_waiting_switch : Boolean = true
    private const val default_tax_switch : Boolean = false

//    hire keys
    const val WAIT_CHARGE = "WAIT_CHARGE"
    const val INITIAL_CHARGE = "INITIAL_CHARGE"
    const val MIN_CHARGE = "MIN_CHARGE"
    const val MAX_CHARGE = "MAX_CHARGE"
    const val DISTANCE_CHARGE = "DISTANCE_CHARGE"
    const val EXTRAS_CHARGE = "EXTRAS_CHARGE"
    const val TAX_CHARGE = "TAX_CHARGE"
    const val TOTAL_TAX_CHARGE = "TOTAL_TAX_CHARGE"

    const val DISTANCE = "DISTANCE"
    const val ENDTIME = "ENDTIME"
    const val STARTTIME = "STARTTIME"
    const val WAIT = "WAIT"
    const val FARE = "FARE"
    const val MODE = "MODE"
    const val ID = "ID"
    const val POSITION = "POSITION"
    const val ACTION = "ACTION"
    const val END_ACTION = "END_ACTION"
    const val PAUSE_ACTION = "PAUSE_ACTION"
    const val RESUME_ACTION = "RESUME_ACTION"
    const val WAITING_ACTIVE = "WAITING_ACTIVE"
    const val INITIAL_ACTIVE = "INITIAL_ACTIVE"
    const val MIN_ACTIVE = "MIN_ACTIVE"
    const val MAX_ACTIVE = "MAX_ACTIVE"
    const val DISTANCE_ACTIVE = "DISTANCE_ACTIVE"
    const val TAX_ACTIVE = "TAX_ACTIVE"
    const val EXTRAS_ACTIVE = "EXTRAS_ACTIVE"
    const val HIRE = "HIRE"
    const val CURRENCY = "CURRENCY"
    const val CENT = "CENT"
    const val TEXT_CURRENCY = "TEXT_CURRENCY"
    const val TEXT_MIN = "TEXT_MIN"
    const val TEXT_MAX = "TEXT_MAX"
    const val TEXT_FROM = "TEXT_FROM"
    const val TEXT_INIT = "TEXT_INIT"
    const val TEXT_DIS = "TEXT_DIS"
    const val TEXT_WAIT = "TEXT_WAIT"
    const val TEXT_HEADER = "TEXT_HEADER"
    const val TEXT_FOOTER = "TEXT_FOOTER"
    const val TEXT_TOTAL = "TEXT_TOTAL"
    const val TEXT_EXTRA = "TEXT_EXTRA"
    const val TEXT_TAX = "TEXT_TAX"
    const val TEXT_TOTAL_TAX = "TEXT_TOTAL_TAX"
    const val MEASURE = "MEASURE"
    const val LATITUDE = "LATITUDE"
    const val LONGITUDE = "LONGITUDE"
    const val USER_NAME = "USER_NAME"
    const val PASSWORD = "PASSWORD"
    const val PRINT_ENABLED = "PRINT_ENABLED"
    const val PROFILE_ENABLED = "PROFILE_ENABLED"
    const val VISIBLE_ENABLED = "VISIBLE_ENABLED"
    const val ADS_ENABLED = "ADS_ENABLED"
    const val AD_TYPE = "AD_TYPE"
    const val TRACKING_ENABLED = "TRACKING_ENABLED"
    const val USER_ID = "USER_ID"

    //    In-App variables
    const val ADS_SKU = "fenmemex.taximet.ads"
    const val TRACKING_SKU = "fenmemex.taximet.location"

    /**
     * Returns the resource id a theme attribute points to; attr 0 returns 0 at once without
     * touching the theme, and resolveAttribute is asked to follow references so the final resource
     * id is read.
     */
    fun getResIdFromAttribute(context : Context, attr: Int): Int {
        if (attr == 0)
            return 0
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.resourceId
    }

    //    Function to get a time from calendar object
    fun timeString(context: Context?, alarmTime: Calendar): String {
//      This method used to get the Time set in the Calendar object:
        val timeFormat: java.text.DateFormat = DateFormat.getTimeFormat(context)
        return timeFormat.format(alarmTime.time)
    }

    //    Function to get a date from calendar object
    fun dateString(context: Context?, alarmTime: Calendar): String {
        // Uses the device's medium date format, so the layout follows the user's locale.
        val dateFormat: java.text.DateFormat = DateFormat.getMediumDateFormat(context)
        return dateFormat.format(alarmTime.time)
    }

    // Function to get a date string from a custom calendar format
    fun customTimeString(context: Context?, alarmTime: Calendar, language: Int): String {
        // Language 0 joins the device's medium date and time formats with a space; any other value
        // uses a fixed English pattern of abbreviated month, two-digit day, four-digit year and
        // 12-hour time with an AM/PM marker, independent of the device locale.
        return if(language == 0){
            val dateFormat: java.text.DateFormat = DateFormat.getMediumDateFormat(context)
            val timeFormat: java.text.DateFormat = DateFormat.getTimeFormat(context)
            dateFormat.format(alarmTime.time) + " " + timeFormat.format(alarmTime.time)
        }else{
            val sf = SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH)
            String.format("%s", sf.format(alarmTime.time))
        }
    }

    /**
     * Loads every stored hire, collects its id, then draws random values in 1 to 1,000,000
     * (nextInt gives 0 to 999,999, plus one) until one is not already taken; uniqueness holds only
     * against records stored when the call runs, so the id should be saved before the next call.
     */
    fun getNewHireId(context: Context?): Int {
        val db = PTDatabase(context)
        val generator = Random()
        val arrH : ArrayList<Hire>? = db.getArrayListHire()
        val arrInt = ArrayList<Int>()
        if(arrH != null){
            for (i in 0 until arrH.size){
                arrInt.add(arrH[i].getId())
            }
        }
        var randomNumber = generator.nextInt(1000000)
        randomNumber++
        while (arrInt.contains(randomNumber)){
            randomNumber = generator.nextInt(1000000)
            randomNumber++
        }
        return randomNumber
    }

    /**
     * Same draw as getNewHireId, checked against stored tariff ids; 0 is never returned.
     */
    fun getNewTariffId(context: Context?): Int {
        val db = PTDatabase(context)
        val generator = Random()
        val arrT : ArrayList<Tariff>? = db.getArrayListTariff()
        val arrInt = ArrayList<Int>()
        if(arrT != null){
            for (i in 0 until arrT.size){
                arrInt.add(arrT[i].getId())
            }
        }
        var randomNumber = generator.nextInt(1000000)
        randomNumber++
        while (arrInt.contains(randomNumber)){
            randomNumber = generator.nextInt(1000000)
            randomNumber++
        }
        return randomNumber
    }

    /**
     * Same draw as getNewHireId, checked against stored extra ids.
     */
    fun getNewExtraId(context: Context?): Int {
        val db = PTDatabase(context)
        val generator = Random()
        val arrE : ArrayList<Extra>? = db.getArrayListExtra()
        val arrInt = ArrayList<Int>()
        if(arrE != null){
            for (i in 0 until arrE.size){
                arrInt.add(arrE[i].getId())
            }
        }
        var randomNumber = generator.nextInt(1000000)
        randomNumber++
        while (arrInt.contains(randomNumber)){
            randomNumber = generator.nextInt(1000000)
            randomNumber++
        }
        return randomNumber
    }

    /**
     * Same draw as getNewHireId, checked against stored call ids.
     */
    fun getNewCallId(context: Context?): Int {
        val db = PTDatabase(context)
        val generator = Random()
        val arrC : ArrayList<Call>? = db.getArrayListCall()
        val arrInt = ArrayList<Int>()
        if(arrC != null){
            for (i in 0 until arrC.size){
                arrInt.add(arrC[i].getId())
            }
        }
        var randomNumber = generator.nextInt(1000000)
        randomNumber++
        while (arrInt.contains(randomNumber)){
            randomNumber = generator.nextInt(1000000)
            randomNumber++
        }
        return randomNumber
    }

//    double round method
    fun round(value: Double, places: Int): Float {
        // valueOf goes through the double's decimal text, so round(2.345, 2) sees 2.345 and
        // HALF_UP gives 2.35 before the conversion to Float.
        var bigDecimal = BigDecimal.valueOf(value)
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP)
        return bigDecimal.toFloat()
    }

    fun getDecimalString(value: Float, places: Int, locale: Locale?): String {
        // Places above 3 or below 0 fall back to two decimals; a null locale throws at the !!
        // before any formatting.
        return when (places) {
            0 -> String.format(locale!!,"%.0f", value)
            1 -> String.format(locale!!,"%.1f", value)
            2 -> String.format(locale!!,"%.2f", value)
            3 -> String.format(locale!!,"%.3f", value)
            else -> String.format(locale!!,"%.2f", value)
        }
    }

    /**
     * Snaps value to a multiple of roundTo: dir 0 up, 2 down, anything else to nearest. For 12.3
     * with roundTo 0.5 the quotient is 24.6, giving 12.5 for dir 0 and 1 and 12.0 for dir 2.
     */
    fun roundOnly(value: Float, roundTo: Float, dir: Int): Float {
        return when (dir) {
            0 -> ceil(value.toDouble() / roundTo).toFloat() * roundTo
            1 -> (value / roundTo).roundToLong().toFloat() * roundTo
            2 -> floor(value.toDouble() / roundTo).toFloat() * roundTo
            else -> (value / roundTo).roundToLong().toFloat() * roundTo
        }
    }

    /**
     * Rounder 0 to 3 keeps 3 minus rounder decimals, so rounder 1 and dir 0 turn 12.341 into 12.35
     * and rounder 3 rounds to whole units; dir 0 uses CEILING, dir 2 FLOOR, any other HALF_UP.
     */
    fun roundFare(value: Double, rounder: Int,dir: Int): Float {
        if (rounder < 4) {
            return when (dir) {
                0 -> BigDecimal.valueOf(value).setScale(3 - rounder, BigDecimal.ROUND_CEILING).toFloat()
                2 -> BigDecimal.valueOf(value).setScale(3 - rounder, BigDecimal.ROUND_FLOOR).toFloat()
                else -> BigDecimal.valueOf(value).setScale(3 - rounder, BigDecimal.ROUND_HALF_UP).toFloat()
            }
        }
        // Rounder 4 to 8 picks a step of 5, 10, 50, 100 or 1000, any larger value a step of 1; for
        // 123.0 with step 10 the quotient 12.3 gives 130 for dir 0, 120 for dir 2 and 120 for
        // nearest.
        val rInt = when (rounder) {
            4 -> 5
            5 -> 10
            6 -> 50
            7 -> 100
            8 -> 1000
            else -> 1
        }
        return when (dir) {
            0 -> ceil((value / rInt)).toFloat() * rInt
            2 -> floor((value / rInt)).toFloat() * rInt
            else -> (value / rInt).roundToLong().toFloat() * rInt
        }
    }

    /**
     * Chooses a unit label by the size of countWait: below 1 seconds, 1 up to below 60 minutes, 60
     * or more hours, so 0.5, 45 and 90 give seconds, minutes and hours.
     */
    fun getTimeRangeFloat(countWait: Float, context: Context): String {
        var timeRange = context.getString(R.string.seconds)
        if (countWait >= 1) {
            timeRange = context.getString(R.string.minutes)
        }
        if (countWait >= 60) {
            timeRange = context.getString(R.string.hours)
        }
        return timeRange
    }

    /**
     * Thresholds 60 and 3600: 59 gives seconds, 60 minutes, 3600 hours.
     */
    fun getTimeRangeInt(countWait: Int, context: Context): String {
        var timeRange = context.getString(R.string.seconds)
        if (countWait >= 60) {
            timeRange = context.getString(R.string.minutes)
        }
        if (countWait >= 3600) {
            timeRange = context.getString(R.string.hours)
        }
        return timeRange
    }

    /**
     * Same thresholds as getTimeRangeInt for a Long count.
     */
    fun getTimeRange(timeLong: Long, context: Context): String {
        var timeRange = context.getString(R.string.seconds)
        if (timeLong >= 60) {
            timeRange = context.getString(R.string.minutes)
        }
        if (timeLong >= 3600) {
            timeRange = context.getString(R.string.hours)
        }
        return timeRange
    }

    /**
     * Builds a tariff with id actId from the defaults and stores it: initial charge 50 on,
     * distance charge on with only the main rate of 40 nonzero and all five extra ranges off,
     * waiting rate 3 per range of 60 on, minimum, maximum, tax and extras off.
     */
    fun createTariff(context: Context?, active: Boolean, actId: Int, activeName: String?){
        val db = PTDatabase(context)
        val calendar = Calendar.getInstance()
        val tariff = Tariff(actId)
        // Every tariff made here gets the same fixed activation moment, with auto activation
        // turned off below.
        calendar.set(2018, 1, 1, 6, 0, 0)
        tariff.setActivationTime(calendar.timeInMillis)
        tariff.setActive(active)
        tariff.setAutoActivate(false)

//        distance ranges
        tariff.setDistanceSwitch(true)
        tariff.setDistanceRange(default_distance_range)
        tariff.setDistanceRange1(default_distance_range)
        tariff.setDistanceRange2(default_distance_range)
        tariff.setDistanceRange3(default_distance_range)
        tariff.setDistanceRange4(default_distance_range)
        tariff.setDistanceRange5(default_distance_range)

//        rates
        tariff.setDistanceRate0(default_distance_rate1)
        tariff.setDistanceRate(default_distance_rate2)
        tariff.setDistanceRate1(default_distance_rate1)
        tariff.setDistanceRate2(default_distance_rate1)
        tariff.setDistanceRate3(default_distance_rate1)
        tariff.setDistanceRate4(default_distance_rate1)
        tariff.setDistanceRate5(default_distance_rate1)
        tariff.setRangeSwitch1(false)
        tariff.setRangeSwitch2(false)
        tariff.setRangeSwitch3(false)
        tariff.setRangeSwitch4(false)
        tariff.setRangeSwitch5(false)
        tariff.setExtrasSwitch(false)

//        initial charge
        tariff.setInitialRate(default_initial_rate)
        tariff.setInitialSwitch(true)
//        maximum check
        tariff.setMaximumRate(default_maximum_rate)
        tariff.setMaximumSwitch(false)
//        minimum check
        tariff.setMinimumRate(default_minimum_rate)
        tariff.setMinimumSwitch(false)
//        name and description
        tariff.setName(activeName)
        tariff.setDescription("")
//        Tax
        tariff.setTaxRate(default_tax_rate)
        tariff.setTaxSwitch(false)
//        waiting charge
        tariff.setWaitingSwitch(true)
        tariff.setTimeRange(default_time_range)
        tariff.setTimeRange1(default_time_range)
        tariff.setTimeRange2(default_time_range)
        tariff.setWaitingRate(default_waiting_rate)
        tariff.setWaitingRate1(default_waiting_rate)
        tariff.setWaitingRate2(default_waiting_rate)
        tariff.setWaitingRate3(default_waiting_rate)
        tariff.setTimeRangeSwitch(false)
        tariff.setTimeRangeSwitch1(false)
        tariff.setTimeRangeSwitch2(false)

        db.addTariff(tariff)
    }

    /**
     * Stores a new extra with id actId, the given name and active flag, an empty description and a
     * charge of 100.
     */
    fun createExtra(context: Context?, active: Boolean, actId: Int, activeName: String?){
        val db = PTDatabase(context)
        val extra = Extra(actId)

        extra.setActive(active)
        extra.setName(activeName)
        extra.setDescription("")
        extra.setCharge(default_extra_rate1)
        db.addExtra(extra)
    }

    /**
     * Language 0 converts minutes to seconds, rounds to whole seconds and lets DateUtils format
     * them; other values truncate instead, so 0.999 minutes gives 01:00 in the first branch and
     * 00:59 in the second.
     */
    fun minsToTime(periodMinutes: Float,language: Int): String{
        return if (language == 0){
            DateUtils.formatElapsedTime(round(periodMinutes * 60.0, 0).toLong())
        }else{
            var periodSeconds =  (periodMinutes * 60).toInt()
            val hours = (periodSeconds / 3600).toInt()
            periodSeconds -= hours*3600
            val minutes = (periodSeconds/60).toInt()
            periodSeconds -= minutes*60
            val seconds = periodSeconds
            var timeString = ""
            // Hours appear only when nonzero and are padded to two digits: 75.5 minutes is 4530
            // seconds, giving 1 hour, 25 minutes, 30 seconds and 01:25:30, while 1.5 minutes gives
            // 01:30.
            if(hours > 0){
                if(hours < 10) timeString = "0"
                timeString += "$hours:"
            }
            if(minutes < 10) timeString += "0"
            timeString += "$minutes:"
            if(seconds < 10) timeString += "0"
            timeString += seconds
            timeString
        }
    }

    /**
     * Same layout as minsToTime from whole seconds: 3725 gives 1 hour, 125 left, 2 minutes, 5
     * seconds, so 01:02:05.
     */
    fun secsToTime(periodSeconds: Long,language: Int): String{
        return if (language == 0){
            DateUtils.formatElapsedTime(periodSeconds)
        }else{
            var tempSecs = periodSeconds
            val hours = (tempSecs / 3600).toInt()
            tempSecs -= hours*3600
            val minutes = (tempSecs/60).toInt()
            tempSecs -= minutes*60
            val seconds = tempSecs
            var timeString = ""
            if(hours > 0){
                if(hours < 10) timeString = "0"
                timeString += "$hours:"
            }
            if(minutes < 10) timeString += "0"
            timeString += "$minutes:"
            if(seconds < 10) timeString += "0"
            timeString += seconds
            timeString
        }
    }

    /**
     * Int overload with the same splitting and padding as the Long version.
     */
    fun secsToTime(periodSeconds: Int,language: Int): String{
        return if (language == 0){
            DateUtils.formatElapsedTime(periodSeconds.toLong())
        }else{
            var tempSecs = periodSeconds
            val hours = tempSecs / 3600
            tempSecs -= hours*3600
            val minutes = tempSecs/60
            tempSecs -= minutes*60
            val seconds = tempSecs
            var timeString = ""
            if(hours > 0){
                if(hours < 10) timeString = "0"
                timeString += "$hours:"
            }
            if(minutes < 10) timeString += "0"
            timeString += "$minutes:"
            if(seconds < 10) timeString += "0"
            timeString += seconds
            timeString
        }
    }

    /**
     * Currency.getInstance throws IllegalArgumentException when the default locale has no
     * supported country, such as a language-only locale; both caught cases fall back to the
     * currency of the en-US locale.
     */
    fun getDefaultCurrencySymbol(): String {
        val currency: Currency = try {
            Currency.getInstance(Locale.getDefault())
        } catch (e : NullPointerException) {
            Currency.getInstance(Locale("en", "US"))
        } catch (e : IllegalArgumentException) {
            Currency.getInstance(Locale("en", "US"))
        }
        return currency.symbol
    }

//    ESC / POS methods values

    const val ESC: Byte = 0x1B
    const val GS: Byte = 0x1D
    const val US: Byte = 0x1F
    const val FS: Byte = 0x1C
    const val STX: Byte = 0x02
    const val EOT: Byte = 0x04 // End of transmit
    const val DLE: Byte = 0x10
    const val CAN: Byte = 0x18
    const val CLR: Byte = 0x0C
    const val HT: Byte = 0x09
    const val LF: Byte = 0x0A
    const val CR: Byte = 0x0D

    val INIT = byteArrayOf(27, 64)
    val FEED_LINE = byteArrayOf(10)

    /**
     * Declared var, so any caller can reassign these, and like every array here their contents are
     * shared by all callers, so writing into one changes it everywhere.
     */
    var SELECT_FONT_A = byteArrayOf(20, 33, 0)

    var SET_BAR_CODE_HEIGHT = byteArrayOf(29, 104, 100)
    var PRINT_BAR_CODE_1 = byteArrayOf(29, 107, 2)
    var SEND_NULL_BYTE = byteArrayOf(0x00)

    var SELECT_PRINT_SHEET = byteArrayOf(0x1B, 0x63, 0x30, 0x02)
    var FEED_PAPER_AND_CUT = byteArrayOf(0x1D, 0x56, 66, 0x00)

    var SELECT_CYRILLIC_CHARACTER_CODE_TABLE = byteArrayOf(0x1B, 0x74, 0x11)

    /**
     * A negative literal is needed because Byte only holds -128 to 127.
     */
    var SELECT_BIT_IMAGE_MODE = byteArrayOf(0x1B, 0x2A, 33, -128, 0)
    var SET_LINE_SPACING_24 = byteArrayOf(0x1B, 0x33, 24)
    var SET_LINE_SPACING_30 = byteArrayOf(0x1B, 0x33, 30)

    var TRANSMIT_DLE_PRINTER_STATUS = byteArrayOf(0x10, 0x04, 0x01)
    var TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = byteArrayOf(0x10, 0x04, 0x02)
    var TRANSMIT_DLE_ERROR_STATUS = byteArrayOf(0x10, 0x04, 0x03)
    var TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = byteArrayOf(0x10, 0x04, 0x04)

    val ESC_FONT_COLOR_DEFAULT = byteArrayOf(0x1B, 'r'.toByte(), 0x00)
    val FS_FONT_ALIGN = byteArrayOf(0x1C, 0x21, 1, 0x1B, 0x21, 1)
    val ESC_ALIGN_LEFT = byteArrayOf(0x1b, 'a'.toByte(), 0x00)
    val ESC_ALIGN_RIGHT = byteArrayOf(0x1b, 'a'.toByte(),	0x02)
    val ESC_ALIGN_CENTER = byteArrayOf(0x1b, 'a'.toByte(),	0x01)
    val ESC_CANCEL_BOLD = byteArrayOf(0x1B, 0x45, 0)
    val ESC_RESET = byteArrayOf(0x1B, 0x40)
    val ESC_HORIZONTAL_CENTERS = byteArrayOf(0x1B, 'D'.toByte(), 20, 28, 0x00)
    val ESC_CANCEL_HORIZONTAL_CENTERS = byteArrayOf(0x1B, 'D'.toByte(), 0x00)
    val ESC_ENTER = byteArrayOf(0x1B, 'J'.toByte(), 0x40)
    val PRINTER_TEST: ByteArray = byteArrayOf(0x1d, '('.toByte(), 'A'.toByte())

    val defaultFormat = byteArrayOf(0x1B, 0x21, 0x00)
    val boldFormat = byteArrayOf(0x1B, 0x21, 0x08)
    val heightFormat = byteArrayOf(0x1B, 0x21, 0x10)
    val widthFormat = byteArrayOf(0x1B, 0x21, 0x20)
    /**
     * 0x80 and 0x88 exceed Byte.MAX_VALUE, so toByte is needed and wraps them to negative bytes
     * with the same bit pattern.
     */
    val underlineFormat = byteArrayOf(0x1B, 0x21, 0x80.toByte())
    val smallFormat = byteArrayOf(0x1B, 0x21, 0x01)
    val boldUnderlineFormat = byteArrayOf(0x1B, 0x21, 0x88.toByte())
}
