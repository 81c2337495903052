/*
 * Shows the stored hires that fall within a date range and match a payment method, either as a
 * list or as a totals card, and exports one hire as a PDF bill or the filtered hires as a
 * multi-page PDF sale report. onCreateView reads display settings from SharedPreferences, restores
 * the saved filter and wires up the spinners, the checkbox and the date and time pickers. Every
 * filter change goes through timeRangeChanged into updateView, which saves the filter, rescans
 * every hire from PTDatabase, rebuilds mListItems and the totals, and refreshes the adapter. For a
 * bill, getPrintStrings must fill the preview fields before saveBill's background thread draws
 * them with getPdfBill. saveReport draws mListItems and the totals with getPdfReport. Both exports
 * need storage permission, and a granted request reruns the matching save.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenmemex.taximeter.CommonMethods.customTimeString
import com.fenmemex.taximeter.CommonMethods.dateString
import com.fenmemex.taximeter.CommonMethods.getDecimalString
import com.fenmemex.taximeter.CommonMethods.getTimeRange
import com.fenmemex.taximeter.CommonMethods.getTimeRangeFloat
import com.fenmemex.taximeter.CommonMethods.minsToTime
import com.fenmemex.taximeter.CommonMethods.secsToTime
import com.fenmemex.taximeter.CommonMethods.timeString

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.FutureTask

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */
class HiresFragment : Fragment() {

    /**
     * Number of decimal places for distances, read from dist_decimal with a default of 1 and
     * passed to getDecimalString for list rows, bill lines and summary totals.
     */
    var distanceDecimal: Int = 0
    /**
     * Number of decimal places for money, read from curr_decimal with a default of 2; every amount
     * on screen, in the bill and in the report is formatted with it.
     */
    var currencyDecimal: Int = 0
    private var listener: OnListFragmentInteractionListener? = null
    var preferences: SharedPreferences? = null
    /**
     * Source of hires. updateView reads its whole arrayListHire on every refresh and filters it in
     * memory, so the database does no date or method filtering.
     */
    internal var aPTDatabase: PTDatabase? = null
    /**
     * Filtered hires shown on screen and printed by the report. updateView clears it, refills it
     * and sorts it by start time, oldest first. Other code reads it with !!, so it must exist
     * before any refresh or binding runs.
     */
    internal var mListItems: ArrayList<Hire>? = null
    private var mAdapter: RecyclerView.Adapter<HireViewHolder>? = null
    /**
     * Locale used for bill amounts and distance: the device default when language is 0, English
     * otherwise.
     */
    private lateinit var locale: Locale
    /**
     * Lower bound of the filter; a hire must start strictly after it. Saved as history_from and
     * restored in onCreateView. A preset period overwrites it with now minus a day, a week or a
     * month.
     */
    private var from: Calendar? = null
    /**
     * Bill reference line: the refNo label directly followed by the hire's longEnded value in
     * decimal digits. It is drawn at the foot of the bill.
     */
    private var billReferenceNo: String? = null
    /**
     * Upper bound of the filter; a hire must start strictly before it. Saved as history_to. A
     * preset period resets it to the current time.
     */
    private var to: Calendar? = null
    /**
     * Label texts for one hire, built by getPrintStrings and read with !! by getPdfBill.
     * getPrintStrings must therefore run before a bill is drawn.
     */
    private var previewFrom: String? = null
    private var previewTotal: String? = null
    private var previewTax: String? = null
    private var previewTotalTax: String? = null
    private var previewInit: String? = null
    private var previewDistance: String? = null
    private var previewWait: String? = null
    private var previewMin: String? = null
    private var previewMax: String? = null
    private var previewExtra: String? = null
    private var previewHeader: String? = null
    private var previewFooter: String? = null
    /**
     * Amount texts that match the labels above. Each is the currency, then the value from
     * getDecimalString with currencyDecimal places in locale, then cent.
     */
    private var previewTotalCharge: String? = null
    private var previewTotalTaxCharge: String? = null
    private var previewTaxCharge: String? = null
    private var previewInitialCharge: String? = null
    private var previewDistanceCharge: String? = null
    private var previewWaitCharge: String? = null
    private var previewMinCharge: String? = null
    private var previewMaxCharge: String? = null
    private var previewExtraCharge: String? = null
    /**
     * Position of the period spinner: 0 is the last day, 1 the last week, 2 the last month, 3 a
     * custom range set with the pickers. Saved as history_period.
     */
    private var range: Int = 0
    /**
     * When true, the summary card replaces the list. Saved as history_sum.
     */
    private var sum: Boolean = false
    /**
     * Payment method filter taken from the method spinner position. 3 lets every hire through; 0,
     * 1 and 2 keep only hires whose payMethod is equal to it. Saved as history_pay.
     */
    private var payMethod: Int = 3
    /**
     * Totals over the filtered hires, reset and rebuilt on every updateView. totalTime is in
     * seconds and totalDistance is in the user's unit. getPdfReport prints the three money totals
     * in its total row.
     */
    private var totalCount: Int = 0
    private var totalTime: Long=0
    private var totalDistance: Float=0F
    private var totalCharge: Float=0F
    private var totalTaxCharge: Float=0F
    private var totalWithTaxCharge: Float=0F
    /**
     * User's distance unit from distance_list_new: 0 means km, any other value miles. Summary
     * distances are converted into this unit.
     */
    private var distanceMes: Int=0
    /**
     * Currency symbol written before each amount and cent suffix written after it. cent is read
     * with an empty default.
     */
    internal var currency: String? = null
    internal var cent: String? = null
    /**
     * Flags read by getPdfBill to choose which charge lines appear on the bill. taxActive also
     * adds the tax line and the total-with-tax line.
     */
    var initialActive: Boolean = false
    var distanceActive: Boolean = false
    var waitActive: Boolean = false
    var minActive: Boolean = false
    var maxActive: Boolean = false
    var extrasActive: Boolean = false
    var taxActive = false
    var roundFare: Int = 0
    /**
     * End time used to name the bill file in saveBill.
     */
    var hireEnded: Long=0
    /**
     * Context whose configuration carries locale. getLocalizedResources creates it on API 17 and
     * later, and getPrintStrings uses it for time and period strings.
     */
    var localizedContext:Context?=null
    /**
     * Resources of localizedContext, or of the plain context before API 17. Bill labels come from
     * here, so they follow print_language rather than the device language.
     */
    lateinit var myResources: Resources
    /**
     * print_language setting: 0 keeps the device locale and any other value prints in English. The
     * raw value is also passed to customTimeString, secsToTime and minsToTime.
     */
    var  language=0


    /**
     * Overwritten from the newInstance argument in onCreate; keeps 1 when no arguments are set.
     */
    private var columnCount = 1
    /**
     * Request codes passed to filePermission. onRequestPermissionsResult maps each one back to the
     * save that asked for it.
     */
    val REQUEST_PERMISSIONS_STORAGE_BILL = 145
    private val REQUEST_PERMISSIONS_STORAGE_REPORT = 146

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are set only by newInstance. A fragment created another way keeps the default
        // of 1.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    /**
     * Builds the history screen, and the order of steps matters. Settings and locale are read
     * before myResources. mListItems is created before the adapters. Each saved filter value is
     * put on its control before that control's listener is attached. The list is not filled here;
     * onResume triggers the first refresh.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.content_history_list, container, false)
        // A new PTDatabase is made from the fragment's context each time the view is created.
        this.aPTDatabase = PTDatabase(this.context)
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context!!)
        // Settings are read only here, so a changed setting shows only after the view is created
        // again.
        this.currency = preferences!!.getString("currency", CommonMethods.getDefaultCurrencySymbol())
        this.cent = preferences!!.getString("cent", "")
        this.distanceMes = preferences!!.getInt("distance_list_new", 0)
        this.language = preferences!!.getInt("print_language", 0)
       roundFare= preferences!!.getInt("fare_round",1)
        this.currencyDecimal = preferences!!.getInt("curr_decimal", 2)
        this.distanceDecimal = preferences!!.getInt("dist_decimal", 1)

         // language 0 keeps the device locale and any other value forces English, for bill text
         // only; the list and the summary keep Locale.getDefault().
         locale = if (language == 0) {
            Locale.getDefault()
        } else
            Locale.ENGLISH

        myResources = getLocalizedResources(context, locale)

        val itemAnimator = DefaultItemAnimator()
        view.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = itemAnimator
        view.findViewById<RecyclerView>(R.id.recyclerview).hasFixedSize()
        view.findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(this.context)
        // Created empty here; filled only by updateView.
        mListItems = ArrayList()
        // The fragment's first row adapter (layout fragment_hire) is kept here; the list uses the
        // fuller HiresAdapter set below.
        val hireRowAdapter = object : RecyclerView.Adapter<HireRowViewHolder>() {
            // Row count follows mListItems directly, so the list must be rebuilt before
            // notifyDataSetChanged.
            override fun getItemCount(): Int {
                return mListItems!!.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HireRowViewHolder {
                return HireRowViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_hire, parent, false)
                )
            }

            override fun onBindViewHolder(holder: HireRowViewHolder, position: Int) {
                // A row shows the id, the start date and time, the duration, the distance with its
                // unit, the charge with a pay-method icon, and optional notes.
                holder.idView.setText(mListItems!!.get(position).id.toString())
                val calendar = Calendar.getInstance()
                calendar.setTimeInMillis(mListItems!!.get(position).longStarted)
                val dateStart = dateString(this@HiresFragment.context!!, calendar)
                val timeStart = timeString(this@HiresFragment.context!!, calendar)

                holder.startView.setText(
                    this@HiresFragment.context!!.getString(R.string.start) + " " + dateStart + " " + timeStart
                )

                // Duration in whole seconds; integer division drops the remainder. For example,
                // 125900 ms gives 125.
                var timeF = (mListItems!!.get(position).longEnded - mListItems!!.get(position).longStarted) / 1000
                val time = secsToTime(timeF, 0)
                val timeRange = CommonMethods.getTimeRange(timeF, this@HiresFragment.context!!)


                holder.timeTakenView.setText(
                    this@HiresFragment.context!!.getString(R.string.period) + " : " + time + " " + timeRange
                )

                var measure: String
                // The unit label follows the user's distanceMes setting.
                if (distanceMes == 0) {
                    measure =   this@HiresFragment.context!!.getString(R.string.km)
                } else {
                    measure =   this@HiresFragment.context!!.getString(R.string.mile)
                }

                holder.distanceView.setText(
                    this@HiresFragment.context!!.getString(R.string.distance)+" : "+getDecimalString(mListItems!!.get(position).distance, distanceDecimal, Locale.getDefault()) + " " + measure
                )
                holder.chargeView.setText(
                    currency +
                    getDecimalString(mListItems!!.get(position).charge, currencyDecimal, Locale.getDefault()) + cent
                )

                // Icon by pay method: 0 cash, 1 bank, 2 POS. Other values set no icon in this
                // branch.
                if (mListItems!!.get(position).payMethod == 0) {
                    holder.chargeView
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pay_cash, 0, 0, 0)
                } else
                    if (mListItems!!.get(position).payMethod == 1) {
                        holder.chargeView
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pay_bank, 0, 0, 0)
                    } else
                        if (mListItems!!.get(position).payMethod == 2) {
                            holder.chargeView
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pay_pos, 0, 0, 0)
                        }

                // The notes line is hidden when details is empty and shown with the text
                // otherwise.
                if (mListItems!!.get(position).details == "") {
                    holder.notesView.visibility = View.GONE

                } else {

                    holder.notesView.visibility = View.VISIBLE
                    holder.notesView.setText(mListItems!!.get(position).details)
                }


                // The row view carries its Hire as tag and the hire id as content description.
                with(holder.mView) {
                    tag = mListItems!!.get(position)
                    contentDescription = mListItems!!.get(position).id.toString()
                }

            }

        }
        // The visible list uses HiresAdapter, which is given this fragment.
        mAdapter = HiresAdapter(this)

        view.findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter

        // The default range is the last hour up to now. Saved history_from and history_to values
        // replace these defaults when present.
        this.from = Calendar.getInstance()
        this.from!!.add(Calendar.HOUR, -1)
        this.from!!.timeInMillis = preferences!!.getLong("history_from", this.from!!.timeInMillis)
        this.to = Calendar.getInstance()
        this.to!!.timeInMillis = preferences!!.getLong("history_to", this.to!!.timeInMillis)

        // Shows the restored bounds before the first refresh in onResume.
        view.findViewById<TextView>(R.id.fromDate).text = dateString(this.context, this.from!!)
        view.findViewById<TextView>(R.id.fromTime).text = timeString(this.context, this.from!!)
        view.findViewById<TextView>(R.id.toDate).text = dateString(this.context, this.to!!)
        view.findViewById<TextView>(R.id.toTime).text = timeString(this.context, this.to!!)

        // Filter choices from the last session. updateView writes them back on every refresh.
        this.range = preferences!!.getInt("history_period", 0)
        this.sum = preferences!!.getBoolean("history_sum", false)
        this.payMethod = preferences!!.getInt("history_pay", 3)

        val spinAdapter = ArrayAdapter.createFromResource(
            this.context!!,
            R.array.time_array,
            android.R.layout.simple_spinner_item
        )
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.periodSpinner).adapter = spinAdapter
        // The saved position is restored before the listener is set, as the listener needs the
        // view, which does not exist yet here; onResume recomputes from/to for a preset period.
        view.findViewById<Spinner>(R.id.periodSpinner).setSelection(this.range)
        // A user choice stores the position in range and refreshes. Positions 0 to 2 replace from
        // and to; position 3 keeps them.
        view.findViewById<Spinner>(R.id.periodSpinner)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                range = pos
                timeRangeChanged()
            }
        }
        // Restored before the listener is set: the listener's updateView needs the view, which
        // does not exist yet here.
        view.findViewById<CheckBox>(R.id.chkSum).setChecked(sum)
        // Toggling switches between the list and the summary card, but updateView still saves the
        // filter and rescans every hire.
        view.findViewById<CheckBox>(R.id.chkSum)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    sum = isChecked
                    updateView()
                }
            })
        val spinAdapter2 = ArrayAdapter.createFromResource(
            this.context!!,
            R.array.method_array,
            android.R.layout.simple_spinner_item
        )
        spinAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.methodSpinner).adapter = spinAdapter2
        view.findViewById<Spinner>(R.id.methodSpinner).setSelection(this.payMethod)
        // The position is used directly as the payMethod filter value: 0 to 2 match the stored
        // payMethod of each hire and 3 matches all of them.
        view.findViewById<Spinner>(R.id.methodSpinner)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                payMethod = pos
                updateView()
            }
        }


        // Each date or time field opens its own picker. The callbacks change from or to in place.
        view.findViewById<TextView>(R.id.fromDate).setOnClickListener {
            showDatePicker()
        }
        view.findViewById<TextView>(R.id.fromTime).setOnClickListener {
            showTimePicker()
        }
        view.findViewById<TextView>(R.id.toDate).setOnClickListener {
            showDatePicker2()
        }
        view.findViewById<TextView>(R.id.toTime).setOnClickListener {
            showTimePicker2()
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnListFragmentInteractionListener; attaching to any
        // other context throws RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    /**
     * Drops the host reference so the fragment does not keep the activity after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Receives the chosen hire, which may be null.
         */
        fun onListFragmentInteraction(item: Hire?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Factory that passes the column count through arguments, which Android keeps when the
         * fragment is recreated.
         */
        @JvmStatic
        fun newInstance(columnCount: Int): HiresFragment {
            val fragment = HiresFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Formats one hire into the preview label and amount strings that getPdfBill draws. It uses
     * myResources and locale, so the bill follows print_language. Header, tax description and
     * footer come from preferences and fall back to resource defaults. It needs localizedContext,
     * which getLocalizedResources sets on API 17 and later, and it must run before getPdfBill.
     */
    fun getPrintStrings(hist: Hire) {
        previewHeader = preferences!!.getString("header", getString(R.string.default_header))

        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(hist.longStarted)
        val calendar2 = Calendar.getInstance()
        calendar2.setTimeInMillis(hist.longEnded)
        // Duration in seconds. For example, a hire running from 10:00:00 to 10:25:30 gives 1530.
        val durationSeconds = (hist.longEnded - hist.longStarted) / 1000


        var distanceUnit: String

        // The unit label follows the hire's own distanceMes: 1 gives miles, any other value gives
        // km. The bill prints the stored distance without converting it.
        if (hist.distanceMes == 1) {
            distanceUnit = myResources.getString(R.string.mile)
        } else {
            distanceUnit = myResources.getString(R.string.km)
        }

        // Start, end and period are joined by newlines into one string; getPdfBill splits them
        // back into separate lines.
        previewFrom =
            myResources.getString(R.string.start_time) + "  : " +
                    customTimeString(
                        this.localizedContext, calendar, language
                    ) +
                    "\n" + myResources.getString(R.string.end_time) + "    : " + customTimeString(
                this.localizedContext, calendar2, language
            ) +
                    "\n" + myResources.getString(R.string.period) + " : " + secsToTime(
                durationSeconds, language
            ) + " " + getTimeRange(durationSeconds, this.localizedContext!!)
        previewInit =  myResources.getString(R.string.print_initial_fare) + " : "
        previewDistance =
            myResources.getString(R.string.distance) + " " + getDecimalString(hist.distance, this.distanceDecimal, locale) + " " +
                  distanceUnit + " : "
        // With charge_mode 0 the waitCount line is labelled as wait, and with any other mode as
        // time. The value is formatted the same way in both cases.
        previewWait =  if (preferences!!.getInt("charge_mode", 0) == 0) {
            myResources.getString(R.string.wait) + " " + minsToTime(
                hist.waitCount, language
            ) + " " + getTimeRangeFloat(
                hist.waitCount.toFloat(), this.localizedContext!!
            ) + " : "
        } else {
            myResources.getString(R.string.time) + " " + minsToTime(
                hist.waitCount, language
            ) + " " + getTimeRangeFloat(
                hist.waitCount.toFloat(), this.localizedContext!!
            ) + " : "
        }
        previewMin = myResources.getString(R.string.minimum_fare) + " : "
        previewMax =  myResources.getString(R.string.maximum_fare)+ " : "
        // The extras line uses the hire's own extrasDetail text when there is one, and the generic
        // extras label otherwise.
        if(hist.extrasDetail==""){
         previewExtra = myResources.getString(R.string.extraSetting)+" : "
        }else{
            previewExtra = hist.extrasDetail + " : "

        }
        previewTotal =    myResources.getString(R.string.total)+" : "
        // The tax label is the tax_desc setting when set, and the localized tax string otherwise.
        previewTax = preferences!!.getString("tax_desc",myResources.getString(R.string.tax))+" : "
        previewTotalTax =  myResources.getString(R.string.total_fare)+ " : "
        billReferenceNo = myResources.getString(R.string.refNo)+hist.longEnded.toString()
        previewInitialCharge = this.currency + getDecimalString(
            hist.initialCharge, this.currencyDecimal,locale
        ) + this.cent
        previewDistanceCharge =
            this.currency + getDecimalString(
                hist.distanceCharge, this.currencyDecimal,locale
            ) + this.cent
        previewWaitCharge =
            this.currency + getDecimalString(
                hist.waitCharge, this.currencyDecimal,locale
            ) + this.cent
        previewMinCharge =
            this.currency + getDecimalString(
                hist.minCharge, this.currencyDecimal,locale
            ) + this.cent
        previewMaxCharge =
            this.currency + getDecimalString(hist.maxCharge, this.currencyDecimal,locale) + this.cent
        previewExtraCharge =
            this.currency + getDecimalString(
                hist.extrasCharge, this.currencyDecimal,locale
            ) + this.cent
        previewTotalCharge = this.currency + getDecimalString(
            hist.charge, this.currencyDecimal,locale
        ) + this.cent
        previewTaxCharge = this.currency + getDecimalString(
            hist.taxCharge, this.currencyDecimal,locale
        ) + this.cent
        // Charge and tax are summed before formatting. For example, charge 12.5 and taxCharge 2.5
        // give 15.0, printed with currencyDecimal places.
        previewTotalTaxCharge =
            this.currency + getDecimalString((hist.charge + hist.taxCharge), this.currencyDecimal,locale) + this.cent
        previewFooter = preferences!!.getString("footer", myResources.getString(R.string.default_footer))
    }

    /**
     * Refreshes on every resume, so a preset period moves forward with the current time.
     */
    override fun onResume() {
        super.onResume()

        timeRangeChanged()
    }

    /**
     * Sorts mListItems by start time, oldest first. getPdfReport walks the list reversed, so the
     * report lists the newest hire first.
     */
    private fun sortArray() {
        class SortArray : Comparator<Hire> {

            override fun compare(a: Hire, b: Hire): Int {

                return a.longStarted.compareTo(b.longStarted)

            }
        }

        mListItems!!.sortWith(SortArray())


    }

    /**
     * Sets the from date and keeps its time of day. It then moves the period spinner to custom (3)
     * so the edited bound survives timeRangeChanged, and refreshes the screen.
     */
    private val onDate = DatePickerDialog.OnDateSetListener { view: DatePicker?, y: Int, m: Int, d: Int ->
        from!!.set(y, m, d)
        requireView().findViewById<Spinner>(R.id.periodSpinner).setSelection(3)

        timeRangeChanged()
    }

    /**
     * Sets the from time with seconds set to zero; milliseconds keep their old value.
     */
    private val onTime = TimePickerDialog.OnTimeSetListener { view: TimePicker?, h: Int, m: Int ->
        from!!.set(Calendar.HOUR_OF_DAY, h)
        from!!.set(Calendar.MINUTE, m)
        from!!.set(Calendar.SECOND, 0)
        requireView().findViewById<Spinner>(R.id.periodSpinner).setSelection(3)

        timeRangeChanged()
    }

    /**
     * Same as onDate, for the upper bound.
     */
    private val onDate2 = DatePickerDialog.OnDateSetListener { view: DatePicker?, y: Int, m: Int, d: Int ->
        to!!.set(y, m, d)
        requireView().findViewById<Spinner>(R.id.periodSpinner).setSelection(3)

        timeRangeChanged()
    }

    /**
     * Same as onTime, for the upper bound.
     */
    private val onTime2 = TimePickerDialog.OnTimeSetListener { view: TimePicker?, h: Int, m: Int ->
        to!!.set(Calendar.HOUR_OF_DAY, h)
        to!!.set(Calendar.MINUTE, m)
        to!!.set(Calendar.SECOND, 0)
        requireView().findViewById<Spinner>(R.id.periodSpinner).setSelection(3)

        timeRangeChanged()
    }

    /**
     * Reads the spinner position directly rather than range. Positions 0, 1 and 2 rebuild both
     * bounds from now; for example, position 1 gives from = now minus one week and to = now. Any
     * other position keeps the current from and to. The method then writes the bounds to the four
     * text fields and calls updateView.
     */
    private fun timeRangeChanged() {

        val selection = requireView().findViewById<Spinner>(R.id.periodSpinner).getSelectedItemPosition()
        when (selection) {
            0 -> {
                this.from = Calendar.getInstance()
                this.to = Calendar.getInstance()
                // Calendar.add moves back one whole day here, carrying into the month and year as
                // needed.
                this.from!!.add(Calendar.DAY_OF_WEEK, -1)
            }

            1 -> {
                this.from = Calendar.getInstance()
                this.to = Calendar.getInstance()
                this.from!!.add(Calendar.WEEK_OF_MONTH, -1)
            }

            2 -> {
                this.from = Calendar.getInstance()
                this.to = Calendar.getInstance()
                this.from!!.add(Calendar.MONTH, -1)
            }
        }

        val fromF = this.from!!
        val toF = this.to!!

        requireView().findViewById<TextView>(R.id.fromDate).text = dateString(this.context, fromF)
        requireView().findViewById<TextView>(R.id.fromTime).text = timeString(this.context, fromF)
        requireView().findViewById<TextView>(R.id.toDate).text = dateString(this.context, toF)
        requireView().findViewById<TextView>(R.id.toTime).text = timeString(this.context, toF)

        updateView()
    }

    /**
     * Saves the filter, then rebuilds mListItems and the totals from every stored hire, updates
     * the summary text and the visibility of list and card, and refreshes the adapter. It uses
     * requireView, so it needs a created view and the UI thread. A hire is kept when its start
     * lies strictly between from and to and its payMethod passes the filter.
     */
    fun updateView() {
        val editor: SharedPreferences.Editor = this.preferences!!.edit()
        editor.putLong("history_from", this.from!!.timeInMillis)
        editor.putLong("history_to", this.to!!.timeInMillis)
        editor.putInt("history_period", this.range)
        editor.putBoolean("history_sum", this.sum)
        editor.putInt("history_pay", this.payMethod)
        // apply() writes to disk in the background; the new values can be read from this
        // SharedPreferences object at once.
        editor.apply()

        mListItems!!.clear()
        val list =
            aPTDatabase!!.arrayListHire

        // unit starts as km and changes only when a hire is kept, so with no kept hires the
        // summary shows km.
        var unit: String = getString(R.string.km)
        totalTime = 0
        totalCount = 0
        totalDistance = 0F
        totalCharge = 0F
      totalWithTaxCharge = 0F
        totalTaxCharge = 0F

        // Writes zero totals first. This text stays when the store returns null or an empty list.
        requireView().findViewById<TextView>(R.id.textSummary).text =
            String.format(
                Locale.getDefault(),
                "%s : %s%s%s\n" +
                        "%s : %s%s%s\n" +
                        "%s : %s%s%s\n" +
                        "%s : %s %s\n" +
                        "%s : %s %s\n" +
                        "%s : %d", this.context!!.getString(R.string.total_fare), currency,
                getDecimalString(totalWithTaxCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.tax), currency, getDecimalString(totalTaxCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.total), currency, getDecimalString(totalCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.period), secsToTime(0, 0), getTimeRange(0, this.context!!),
                this.context!!.getString(R.string.distance), getDecimalString(totalDistance, distanceDecimal, Locale.getDefault()), unit,
                this.context!!.getString(R.string.countList), totalCount
            )

        if (this.sum) {
            requireView().findViewById<CardView>(R.id.cardview).setVisibility(View.VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.recyclerview).setVisibility(View.GONE)
        } else {
            requireView().findViewById<CardView>(R.id.cardview).setVisibility(View.GONE)
            requireView().findViewById<RecyclerView>(R.id.recyclerview).setVisibility(View.VISIBLE)
        }

        if (list != null && list.size > 0) {
            for (i in list.indices) {
                val cal = Calendar.getInstance()
                cal.setTimeInMillis(list.get(i).longStarted)
                // Both bounds are exclusive: a hire that starts exactly at from or exactly at to
                // is left out.
                if (cal.after(this.from) && cal.before(this.to)) {
                    if (this.payMethod == 3 || this.payMethod == list.get(i).payMethod) {
                        this.totalTime = totalTime+(list.get(i).longEnded - list.get(i).longStarted) / 1000
                        this.totalCharge =totalCharge+ list.get(i).charge
                        this.totalCount = totalCount+1
                        // Distances are converted at 1609.34 metres per mile. For example, a hire
                        // stored as 10 miles adds 16.0934 in km mode, and in mile mode a 5 km hire
                        // adds 5 × 1000 / 1609.34, about 3.107.
                        if (this.distanceMes == 0) {
                            unit =  getString(R.string.km)
                            if (list.get(i).distanceMes == 0) {
                                //km
                                totalDistance =totalDistance+ list.get(i).distance
                            } else {
                                //miles
                                totalDistance =totalDistance+( list.get(i).distance * 1609.34F / 1000.0F )
                            }

                        } else {
                            unit =  getString(R.string.mile)
                            if (list.get(i).distanceMes == 0) {
                                //km
                                totalDistance =totalDistance+( list.get(i).distance * 1000.0F / 1609.34F )
                            } else {
                                //miles
                                totalDistance =totalDistance+ list.get(i).distance
                            }
                        }

                         // Tax is added only for hires with taxActive. For example, fares of 10
                         // and 20 where only the first has tax 2 give a total of 30, tax of 2 and
                         // a total with tax of 32.
                         if (list.get(i).taxActive) {
                               this.totalTaxCharge = this.totalTaxCharge+list.get(i).taxCharge }
                         this.totalWithTaxCharge =  this.totalCharge + this.totalTaxCharge
                        mListItems!!.add(list.get(i))
                    }

                }

        // This statement sits inside the loop, so the summary is rewritten after every stored
        // hire, and the last pass leaves the final totals.
        requireView().findViewById<TextView>(R.id.textSummary).text =
            String.format(
                Locale.getDefault(),
                "%s : %s%s%s\n" +
                        "%s : %s%s%s\n" +
                        "%s : %s%s%s\n" +
                        "%s : %s %s\n" +
                        "%s : %s %s\n" +
                        "%s : %d", this.context!!.getString(R.string.total_fare), currency,
                getDecimalString(totalWithTaxCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.tax), currency, getDecimalString(totalTaxCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.total), currency, getDecimalString(totalCharge, currencyDecimal, Locale.getDefault()), this.cent,
                this.context!!.getString(R.string.period), secsToTime(this.totalTime, 0), getTimeRange(this.totalTime, this.context!!),
                this.context!!.getString(R.string.distance), getDecimalString(totalDistance, distanceDecimal, Locale.getDefault()), unit,
                this.context!!.getString(R.string.countList), totalCount
            )}

            // Sorted once after the scan and before the adapter is told to redraw.
            sortArray()
        }
        // Runs even when nothing matched, so the list on screen empties too.
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Opens the date picker filled with from's year, month (0-based, as Calendar stores it) and
     * day. onDate receives the choice.
     */
    fun showDatePicker() {
        val dFragm = FragmentDatePicker()
        val args = Bundle()
        args.putInt("year", from!![Calendar.YEAR])
        args.putInt("month", from!![Calendar.MONTH])
        args.putInt("day", from!![Calendar.DAY_OF_MONTH])
        dFragm.arguments = args
        dFragm.setCallBack(this.onDate)
        dFragm.show(this.fragmentManager!!, "datePicker")
    }

    /**
     * Opens the time picker filled with from's hour of day (0 to 23) and minute. onTime receives
     * the choice.
     */
    fun showTimePicker() {
        val tFragm = FragmentTimePicker()
        val args = Bundle()
        args.putInt("hour", from!![Calendar.HOUR_OF_DAY])
        args.putInt("minute", from!![Calendar.MINUTE])
        tFragm.arguments = args
        tFragm.setCallBack(this.onTime)
        tFragm.show(this.fragmentManager!!, "timePicker")
    }

    /**
     * Same as showDatePicker, for the upper bound; the choice goes to onDate2.
     */
    fun showDatePicker2() {
        val dFragm = FragmentDatePicker()
        val args = Bundle()
        args.putInt("year", to!![Calendar.YEAR])
        args.putInt("month", to!![Calendar.MONTH])
        args.putInt("day", to!![Calendar.DAY_OF_MONTH])
        dFragm.arguments = args
        dFragm.setCallBack(this.onDate2)
        dFragm.show(this.fragmentManager!!, "datePicker")
    }

    /**
     * Same as showTimePicker, for the upper bound; the choice goes to onTime2.
     */
    fun showTimePicker2() {
        val tFragm = FragmentTimePicker()
        val args = Bundle()
        args.putInt("hour", to!![Calendar.HOUR_OF_DAY])
        args.putInt("minute", to!![Calendar.MINUTE])
        tFragm.arguments = args
        tFragm.setCallBack(this.onTime2)
        tFragm.show(this.fragmentManager!!, "timePicker")
    }

    /**
     * Draws and writes the bill PDF on a new thread so that drawing and file work stay off the UI
     * thread, then offers a viewer chooser. The preview fields and charge flags must be set first.
     * Any exception, including one from a fragment that is no longer attached, is caught and ends
     * the thread without a message.
     */
    fun saveBill() {

        val thread = object : Thread() {
            override fun run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val mPdfDocument = getPdfBill()
                        // Uses the public Documents folder. If it is missing, a Documents folder
                        // under the external storage root is made with a single mkdir. Writing
                        // goes ahead only if that folder existed or was made and is writable.
                        var path: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        var done = false
                        if (path == null || !path.exists()) {
                            path = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                            done = path.mkdir()
                        } else {
                            done = true
                        }

                        if (done && path.canWrite()) {
                            // The bill_directory string is appended to the path with no separator
                            // added.
                            var dir = File(path.getAbsolutePath() + getString(R.string.bill_directory))
                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    return
                                }
                            }

                            // The file name is app_name followed by hireEnded and ".pdf". The same
                            // hireEnded value reuses the same name.
                            val fileName = (resources.getString(R.string.app_name) + hireEnded.toString()
                                    + ".pdf")
                            val output = File(dir, fileName)
                            if (mPdfDocument != null) {
                                //Writes the document to output
                                try {
                                    FileOutputStream(output).use { mPdfDocument.writeTo(it) }
                                } catch (ioe: IOException) {
                                    // A failed write closes the document and opens no viewer.
                                    mPdfDocument.close()
                                    return
                                }
                                mPdfDocument.close()
                                // The file URI is used only below API 24.
                                var uri = Uri.fromFile(output)
                                var intent = Intent(Intent.ACTION_VIEW)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                // From API 24, which refuses file URIs in intents, the viewer gets
                                // a content URI from FileProvider with a read grant. The authority
                                // must match the provider declared for the app.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(this@HiresFragment.context!!,
                                        "com.fenmemex.taximeter.provider", output)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                intent.setDataAndType(uri, "application/pdf")
                                // The chooser lets the user pick a PDF viewer. If none is
                                // installed, ActivityNotFoundException is caught and nothing
                                // opens.
                                val chooser = Intent.createChooser(intent, getString(R.string.open_with))
                                try {
                                    startActivity(chooser)
                                } catch (ex: ActivityNotFoundException) {
                                }

                            }

                        }
                    }
                } catch (ex: Exception) {
                }
            }
        }
        thread.start()
    }

    /**
     * Returns true only when both read and write storage permissions are held. Otherwise, on API
     * 16 and later, it asks for write permission with requestCode and returns false, so the caller
     * skips the work. onRequestPermissionsResult reruns the save when the first result comes back
     * granted.
     */
    fun filePermission(requestCode: Int): Boolean {

        if (ContextCompat.checkSelfPermission(this.context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Asked by the fragment itself, so the answer reaches its onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }

        return false
    }

    /**
     * Checks only grantResults[0], which belongs to the single write permission that
     * filePermission asks for. A denial, or an empty result from a cancelled dialog, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int,  permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        if (requestCode == REQUEST_PERMISSIONS_STORAGE_BILL) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBill()
            }

        }
        else if (requestCode == REQUEST_PERMISSIONS_STORAGE_REPORT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveReport()
            }

        }

    }

    /**
     * Opens imageUri through the ContentResolver and decodes it into a bitmap. Returns null when
     * the stream cannot be opened or read, or when BitmapFactory cannot decode the data.
     */
    private fun decodeUriToBitmap(context: Context, imageUri: Uri): Bitmap? {
        var bitmap: Bitmap? = null

        try {

            val imageStream: InputStream? = context.getContentResolver().openInputStream(imageUri)
            bitmap = BitmapFactory.decodeStream(imageStream, null, BitmapFactory.Options())
            assert(imageStream != null)
            imageStream!!.close()


        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * Draws one 450 by 400 point page from the preview fields. The page has a border, an optional
     * logo, the header, the time block, one line per active charge, the total, the tax lines when
     * taxActive, the footer and the reference number. Labels start at x0 = 30 and amounts end at
     * x1 = 400 because their paint aligns right. y is the baseline of the next line and grows by
     * the paint's descent minus ascent. Returns null below API 19, and the caller must close the
     * document it gets.
     */
    private fun getPdfBill(): PdfDocument? {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val mPdfDocument = PdfDocument()
            val pageInfo = PdfDocument.PageInfo.Builder(450, 400, 1).create()
            var currentPage = mPdfDocument.startPage(pageInfo)
            var canvas = currentPage.canvas

            var textB = previewHeader!! + "\n"

            val mPaint = Paint()
            mPaint.setColor(Color.BLACK)
            mPaint.setAntiAlias(true)
            mPaint.setTextSize(12f)

            val mPaintBold = Paint()
            mPaintBold.setColor(Color.BLACK)
            mPaintBold.setAntiAlias(true)
            mPaintBold.setTextSize(12f)
            mPaintBold.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintBold.setStrokeWidth(2f)

            val mPaintTitle = Paint()
            mPaintTitle.setColor(Color.BLACK)
            mPaintTitle.setAntiAlias(true)
            mPaintTitle.setTextSize(18f)
            mPaintTitle.setTypeface(Typeface.DEFAULT_BOLD)

            val mPaintBoldRight = Paint()
            mPaintBoldRight.setColor(Color.BLACK)
            mPaintBoldRight.setAntiAlias(true)
            mPaintBoldRight.setTextSize(12f)
            mPaintBoldRight.setTextAlign(Paint.Align.RIGHT)

            val mPaintBoldRightTotal = Paint()
            mPaintBoldRightTotal.setColor(Color.BLACK)
            mPaintBoldRightTotal.setAntiAlias(true)
            mPaintBoldRightTotal.setTextSize(12f)
            mPaintBoldRightTotal.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintBoldRightTotal.setStrokeWidth(2f)

            mPaintBoldRightTotal.setTextAlign(Paint.Align.RIGHT)

            // Border set 5 points in from each page edge.
            canvas.drawLine(5f, 5f, 440f, 5f, mPaintBoldRightTotal)
            canvas.drawLine(5f, 5f, 5f, 395f, mPaintBoldRightTotal)
            canvas.drawLine(445f, 5f, 445f, 395f, mPaintBoldRightTotal)
            canvas.drawLine(5f, 395f, 445f, 395f, mPaintBoldRightTotal)

            val x0 = 30f
            val x1 = 400f
            var y = 10

            // With print_logo on, the logo is centred on x = 225, half the page width. A
            // 100-pixel-wide image is drawn at x = 175 with its top at 10, and y moves below it; a
            // height of 60 gives y = 80. Any failure, such as no saved path, missing permission or
            // a null bitmap, is caught and the logo is skipped, which leaves y at 10.
            if (preferences!!.getBoolean("print_logo", false)) {

                try {

                    val imageUriString = preferences!!.getString("logo_path", null)
                    val imageUri = Uri.parse(imageUriString)


                    if (imageUriString != null && filePermission(REQUEST_PERMISSIONS_STORAGE_BILL)) {
                        var image = decodeUriToBitmap(this.context!!, imageUri)

                        val desiredWidth = image!!.getWidth()
                        val desiredHeight = image!!.getHeight()

                        canvas.drawBitmap(image!!, (225 - desiredWidth / 2).toFloat(), 10f, Paint())
                        y = y + desiredHeight + 10
                    }


                } catch (e: Exception) {
                }
            } else {
                y = 30
            }

            // The header may span several lines. Trailing empty pieces are dropped, so a final
            // newline adds no blank line.
            val lines = textB.split("\n".toRegex()).dropLastWhile { it.isEmpty() }

            for (line in lines) {
                canvas.drawText(line, x0 + 20, y.toFloat(), mPaintTitle)
                y += (mPaintTitle.descent() - mPaintTitle.ascent()).toInt()
            }


            // The leading newline makes an empty first piece, which is a blank line before the
            // times. The trailing " " piece is not empty, so it survives dropLastWhile and adds a
            // blank line after them.
            textB = "\n" + previewFrom + "\n \n"
            val lines2 = textB.split("\n".toRegex()).dropLastWhile { it.isEmpty() }


            for (line in lines2) {
                canvas.drawText(line, x0, y.toFloat(), mPaint)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            // Each active charge draws its label at x0 and its amount right-aligned at x1 on the
            // same baseline.
            if (this.initialActive) {
                canvas.drawText(previewInit!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewInitialCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            if (this.distanceActive) {
                canvas.drawText(previewDistance!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewDistanceCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            if (this.waitActive) {
                canvas.drawText(previewWait!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewWaitCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            if (this.minActive) {
                canvas.drawText(previewMin!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewMinCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            if (this.maxActive) {
                canvas.drawText(previewMax!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewMaxCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            if (this.extrasActive) {
                canvas.drawText(previewExtra!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewExtraCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }


            // A rule under the amount column, from 300 to 400, above the total.
            canvas.drawLine(300f, y.toFloat(), 400f, y.toFloat(), mPaint)

            y += (mPaint.descent() - mPaint.ascent()).toInt()

            canvas.drawText(previewTotal!!, x0, y.toFloat(), mPaintBold)
            canvas.drawText(previewTotalCharge!!, x1, y.toFloat(), mPaintBoldRightTotal)
            y += (mPaintBold.descent() - mPaintBold.ascent()).toInt()

            // The tax line and the total-with-tax line are drawn only when taxActive.
            if (this.taxActive) {
                canvas.drawText(previewTax!!, x0, y.toFloat(), mPaint)
                canvas.drawText(previewTaxCharge!!, x1, y.toFloat(), mPaintBoldRight)
                y += (mPaint.descent() - mPaint.ascent()).toInt()

                canvas.drawText(previewTotalTax!!, x0, y.toFloat(), mPaintBold)
                canvas.drawText(previewTotalTaxCharge!!, x1, y.toFloat(), mPaintBoldRightTotal)
                y += (mPaintBold.descent() - mPaintBold.ascent()).toInt()
            }

            // The leading newline puts a blank line before the footer, and the trailing one is
            // dropped by the split.
            val footer2 = "\n" + previewFooter + "\n"
            val lines3 = footer2.split("\n".toRegex()).dropLastWhile { it.isEmpty() }

            for (line in lines3) {
                canvas.drawText(line, x0 + 20, y.toFloat(), mPaint)
                y += (mPaint.descent() - mPaint.ascent()).toInt()
            }

            // The reference number sits at a fixed baseline of 380, near the bottom border,
            // whatever value y has reached.
            canvas.drawText(billReferenceNo!!, 20f, 380f, mPaint)

            mPdfDocument.finishPage(currentPage)
            return mPdfDocument
        }
        return null
    }

    /**
     * On API 17 and later it copies the context's configuration so the original is left unchanged,
     * sets desiredLocale on the copy, creates localizedContext from it and returns that context's
     * resources. Below API 17 it returns the context's own resources and leaves localizedContext
     * as it was.
     */
    private fun getLocalizedResources(context: Context?, desiredLocale: Locale): Resources {
        var conf: Configuration? = null

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            conf = context!!.getResources().getConfiguration()
            conf = Configuration(conf)
            conf.setLocale(desiredLocale)
            localizedContext = context.createConfigurationContext(conf)
            localizedContext!!.getResources()
        } else {
            context!!.getResources()
        }
    }

    /**
     * Builds an A4 sale report, 595 by 842 points. It has a title, the from and to range and the
     * currency at the right, a column heading, one row per hire in mListItems newest first with
     * charge, tax and charge plus tax, and a total row from the totals. When y passes 800 the page
     * is finished and a new one starts with the heading repeated. Returns null below API 19.
     */
    private fun getPdfReport(): PdfDocument? {

        // Refreshes mListItems and the totals from the current filter, so the report rows and
        // totals match the on-screen selection. The refresh touches the views and the adapter, so
        // it runs on the UI thread and the report waits for it.
        val refresh = FutureTask { updateView() }
        requireActivity().runOnUiThread(refresh)
        // get() blocks this thread until updateView finishes, and rethrows any failure from it as
        // ExecutionException.
        refresh.get()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val mPdfDocument = PdfDocument()
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            var currentPage = mPdfDocument.startPage(pageInfo)
            var canvas = currentPage.canvas

            val mPaint = Paint()
            mPaint.setColor(Color.BLACK)
            mPaint.setAntiAlias(true)
            mPaint.setTextSize(12f)

            val mPaintBold = Paint()
            mPaintBold.setColor(Color.BLACK)
            mPaintBold.setAntiAlias(true)
            mPaintBold.setTextSize(12f)
            mPaintBold.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintBold.setStrokeWidth(2f)

            val mPaintTitle = Paint()
            mPaintTitle.setColor(Color.BLACK)
            mPaintTitle.setAntiAlias(true)
            mPaintTitle.setTextSize(14f)
            mPaintTitle.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintTitle.setUnderlineText(true)
            mPaintTitle.setTextAlign(Paint.Align.CENTER)

            val mPaintHeading = Paint()
            mPaintHeading.setColor(Color.BLACK)
            mPaintHeading.setAntiAlias(true)
            mPaintHeading.setTextSize(16f)
            mPaintHeading.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintHeading.setUnderlineText(true)
            mPaintHeading.setTextAlign(Paint.Align.CENTER)

            val mPaintBoldRight = Paint()
            mPaintBoldRight.setColor(Color.BLACK)
            mPaintBoldRight.setAntiAlias(true)
            mPaintBoldRight.setTextSize(12f)
            mPaintBoldRight.setTextAlign(Paint.Align.RIGHT)

            val mPaintBoldRightTotal = Paint()
            mPaintBoldRightTotal.setColor(Color.BLACK)
            mPaintBoldRightTotal.setAntiAlias(true)
            mPaintBoldRightTotal.setTextSize(12f)
            mPaintBoldRightTotal.setTypeface(Typeface.DEFAULT_BOLD)
            mPaintBoldRightTotal.setStrokeWidth(2f)
            mPaintBoldRightTotal.setTextAlign(Paint.Align.RIGHT)

            // Column positions: x0 is the left edge of the date text, and x1, x2 and x3 are the
            // right edges of the charge, tax and total columns because those paints align right.
            val x0 = 50f
            val x1 = 350f
            val x2 = 450f
            val x3 = 550f
            var y = 50
            canvas.drawText(getString(R.string.app_name)+" "+getString(R.string.sale_report), 200f, y.toFloat(),mPaintHeading)
            y += (mPaintHeading.descent() - mPaintHeading.ascent()).toInt()



            // The range is printed with the plain context and language 0, not with the bill's
            // localizedContext and print_language.
            canvas.drawText(getString(R.string.from)+": "+customTimeString(this.context, this.from!!, 0), x3,  y.toFloat(),mPaintBoldRight)
            y += (mPaintBoldRight.descent() - mPaintBoldRight.ascent()).toInt()
           canvas.drawText(getString(R.string.to)+": "+customTimeString(this.context, this.to!!, 0), x3,  y.toFloat(),mPaintBoldRight)
            y += (mPaintBoldRight.descent() - mPaintBoldRight.ascent()).toInt()

            val currencyLine = getString(R.string.selectCurrency)+": "+currency
            canvas.drawText(currencyLine, x3,  y.toFloat(),mPaintBoldRight)
            y += (mPaintBoldRight.descent() - mPaintBoldRight.ascent()).toInt()


            // Only the returned y is used.
            y = printSaleHeading(currencyLine, canvas, 200,x1.toInt(), y, x0.toInt(), mPaintBold, x2.toInt(), x3.toInt(), mPaintBoldRightTotal ).second
  var pageNo=1

  // With no filtered hires, the report holds only the heading and a total row of zeros.
  if (mListItems != null && mListItems!!.size > 0) {
  for (item in mListItems!!.reversed()) {

      // Checked before each row. Past y = 800 the page is finished, the page number goes up, and
      // the new page restarts at y = 50 with the heading drawn again.
      if(y>800){
          mPdfDocument.finishPage(currentPage)
          pageNo+=1
          val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNo).create()
          currentPage = mPdfDocument.startPage(pageInfo)
          canvas = currentPage.canvas
          y=50
      y = printSaleHeading(currencyLine, canvas, 200,x1.toInt(), y, x0.toInt(), mPaintBold, x2.toInt(), x3.toInt(), mPaintBoldRightTotal ).second}

      var cal = Calendar.getInstance()
      cal.setTimeInMillis(item.longStarted)

      // The date and time come from customTimeString with language 0.
      canvas.drawText(customTimeString(context, cal, 0), x0, y.toFloat(),mPaint)
     // Amounts are printed without currency or cent; the currency is named once in the header
     // line.
     canvas.drawText(getDecimalString(item.charge,currencyDecimal, Locale.getDefault()), x1,  y.toFloat(),mPaintBoldRight)
      canvas.drawText(getDecimalString(item.taxCharge,currencyDecimal, Locale.getDefault()), x2,  y.toFloat(),mPaintBoldRight)
      canvas.drawText(getDecimalString(item.charge+item.taxCharge,currencyDecimal, Locale.getDefault()), x3,  y.toFloat(),mPaintBoldRight)
       y = y+(mPaint.descent() - mPaint.ascent()).toInt()

  }
  }

            // The total row sits between two rules and uses the totals that updateView computed
            // for the same filter.
            canvas.drawLine(x0, y.toFloat(),x3,  y.toFloat(),mPaintBold)
            y = y+(mPaint.descent() - mPaint.ascent()).toInt()
            canvas.drawText(getString(R.string.total), x0, y.toFloat(),mPaintBold)
            canvas.drawText(getDecimalString(totalCharge,currencyDecimal, Locale.getDefault()), x1,  y.toFloat(),mPaintBoldRightTotal)
            canvas.drawText(getDecimalString(totalTaxCharge,currencyDecimal, Locale.getDefault()), x2,  y.toFloat(),mPaintBoldRightTotal)
            canvas.drawText(getDecimalString(totalWithTaxCharge,currencyDecimal, Locale.getDefault()), x3,  y.toFloat(),mPaintBoldRightTotal)
            y = y+(mPaintBold.descent() - mPaintBold.ascent()).toInt()

            canvas.drawLine(x0, y.toFloat(),x3,  y.toFloat(),mPaintBold)

            y = y+(mPaint.descent() - mPaint.ascent()).toInt()

            mPdfDocument.finishPage(currentPage)

            return mPdfDocument
        }
        return null
    }

    // The column heading is drawn from x to x3; x0 and line are not used.
    private fun printSaleHeading(line: String, canvas: Canvas, x0: Int, x1: Int, y: Int, x: Int, mPaintBold: Paint, x2: Int, x3: Int,mPaintBoldRight: Paint ): Pair<String,Int>  {
        var tY=y


        var string1 = getString(R.string.hire)
        canvas.drawText(string1, x.toFloat(), tY.toFloat(),mPaintBold)
        string1 = getString(R.string.total)
        canvas.drawText(string1,x1.toFloat(),  tY.toFloat(),mPaintBoldRight)
        string1 = getString(R.string.tax)
        canvas.drawText(string1, x2.toFloat(),  tY.toFloat(),mPaintBoldRight)
        string1 = getString(R.string.total_fare)
        canvas.drawText(string1, x3.toFloat(),  tY.toFloat(),mPaintBoldRight)
        tY +=  (mPaintBoldRight.descent() - mPaintBoldRight.ascent()).toInt()
        canvas.drawLine(x.toFloat(), tY .toFloat(), x3.toFloat(),  tY.toFloat(),mPaintBoldRight)
        tY = tY + (mPaintBold.descent() - mPaintBold.ascent()).toInt()
        return Pair(string1, tY)
    }

    /**
     * Works like saveBill but builds the report, which first refreshes the list on the UI thread.
     * The file name adds the current time in milliseconds, so each save makes a new file in the
     * same bill directory.
     */
    private fun saveReport(){
        val thread = object : Thread() {
            override fun run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val mPdfDocument = getPdfReport()
                        // Same folder choice as saveBill: public Documents, or a Documents folder
                        // made under the external storage root.
                        var path: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        var done = false
                        if (path == null || !path.exists()) {
                            path = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                            done = path.mkdir()
                        } else {
                            done = true
                        }

                        if (done && path.canWrite()) {
                            var dir = File(path.getAbsolutePath() + getString(R.string.bill_directory))
                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    return
                                }
                            }
                            val calendar = Calendar.getInstance()
                            val fileName = (resources.getString(R.string.app_name) + " " + getString(R.string.sale_report)
                                    + calendar.getTimeInMillis().toString()
                                    + ".pdf")
                            val output = File(dir, fileName)
                            if (mPdfDocument != null) {
                                //Writes the document to output
                                try {
                                    FileOutputStream(output).use { mPdfDocument.writeTo(it) }
                                } catch (ioe: IOException) {
                                    mPdfDocument.close()
                                    return
                                }
                                mPdfDocument.close()
                                var uri = Uri.fromFile(output)
                                var intent = Intent(Intent.ACTION_VIEW)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                // From API 24 the viewer gets a FileProvider content URI with a
                                // read grant, as in saveBill.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(this@HiresFragment.context!!,
                                        "com.fenmemex.taximeter.provider", output)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                intent.setDataAndType(uri, "application/pdf")
                                val chooser = Intent.createChooser(intent, getString(R.string.open_with))
                                try {
                                    startActivity(chooser)
                                } catch (ex: ActivityNotFoundException) {
                                }

                            }

                        }
                    }
                } catch (ex: Exception) {
                }
            }
        }
        thread.start()
    }
}
