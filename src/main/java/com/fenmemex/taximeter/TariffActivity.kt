/*
 * Shows one taxi tariff and either lets the user pick which stored tariff is active or, in edit
 * mode, change the shown tariff's fields and write it back. onCreate reads the mode and position
 * from the intent, wires the text watchers and switch listeners, loads the tariff list, adds one
 * picker button for each of the first seven tariffs, and then calls populateViews. populateViews
 * copies selectedTariff into the views and ends with setFieldsReadOnly, which locks the controls
 * in the viewing modes. Much of the state lives in the layout itself. Which distance and time rows
 * are visible decides what saveTariff checks and which range flags it stores. The watchers and the
 * add and remove handlers copy each range bound into the label cells, so the rows read as one
 * chain of ranges.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.settings.ui.TaximeterUtils
import app.settings.ui.TaxiDataStore
import androidx.preference.PreferenceManager

import java.util.Locale

class TariffActivity : AppCompatActivity() {

    /**
     * Selects the screen behaviour. At 0 the picker menu is shown and the main button expands or
     * collapses it. At 1 the fields are editable and the main button saves. At 2 the screen is
     * read-only and the main button only shows a toast. The value comes from the "MODE" extra, and
     * the edit menu action sets it to 1.
     */
    private var mode: Int = 0
    /**
     * Index into tariffs of the shown tariff. It comes from the "POSITION" extra, default 0, and
     * applySelectedTariff replaces it. It must be a valid index into the loaded list, because
     * onCreate reads tariffs[selectedPosition] directly. setFieldsReadOnly also uses it to choose
     * the letter icon for positions 0 to 6.
     */
    private var selectedPosition: Int = 0
    /**
     * Loaded once in onCreate and then held for the activity's life. applySelectedTariff rewrites
     * the active flags of every entry and hands the whole list back to the data store.
     */
    private lateinit var tariffs: ArrayList<Tariff>
    private lateinit var database: TaxiDataStore
    /**
     * Decides what b_add_wt does. When true, the button reveals the next waiting-time level. When
     * false, it hides levels again, starting from the last one. populateViews derives it from the
     * tariff's time-range switches. toggleTimeRange turns it false once the last row is shown and
     * true again once it falls back to a single rate.
     */
    private var timeAddEnabled: Boolean = true
    /**
     * Digits after the decimal point for every money field. It is read from the "curr_decimal"
     * preference, default 2, and passed to TaximeterUtils.formatDecimal in populateViews.
     */
    private var currencyDecimals: Int = 0
    /**
     * Digits used to format the distance boundaries, both in the edit fields and in the derived
     * labels. It comes from "dist_decimal", default 1.
     */
    private var distanceDecimals: Int = 0
    /**
     * At 0 the range headers show kilometre labels. Any other value shows mile labels. Only the
     * header text changes, and the stored numbers are not converted.
     */
    private var distanceUnit: Int = 0
    /**
     * Holds this activity so the anonymous TextWatcher objects can build Toasts. Inside those
     * objects, this refers to the watcher and not to the activity.
     */
    private lateinit var context: Context
    /**
     * Taken from the list, not copied from it, so the assignments made in saveTariff and
     * toggleTimeRange change that list entry in memory before anything is written to the data
     * store.
     */
    private lateinit var selectedTariff: Tariff

    /**
     * The order of steps matters. The theme is applied before super.onCreate and setContentView so
     * the inflated views use it. The mode, position and preferences are read before the listeners
     * that depend on them are created. The list is loaded before selectedTariff is picked, and
     * populateViews comes last because it reads selectedTariff.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme preference is read as an Int. A value of 1 applies the green style and 2
        // applies the blue one. Any other value leaves the theme the activity already has.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }

        // setTheme only affects views inflated afterwards, so it must run before this call and
        // before setContentView below.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariff)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The non-null assertion relies on setSupportActionBar having installed the toolbar on the
        // line above. Moving this call above it would risk a null action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        context = this

        // Init database
        database = TaxiDataStore(this)

        // With no extras at all, both mode and selectedPosition stay 0, so the screen opens in
        // picker mode on the first tariff. "MODE" is read without a default, so a missing key also
        // yields 0.
        val extras = intent.extras
        if (extras != null) {
            selectedPosition = extras.getInt("POSITION", 0)
            mode = extras.getInt("MODE")
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // These values are captured once here. A preference changed while the screen is open does
        // not affect the formatting until the activity is created again.
        currencyDecimals = sharedPref.getInt("curr_decimal", 2)
        distanceDecimals = sharedPref.getInt("dist_decimal", 1)
        distanceUnit = sharedPref.getInt("distance_list_new", 0)

        // Only the two header texts depend on the unit. The stored range numbers and the rates are
        // shown as they are.
        if (distanceUnit == 0) {
            findViewById<TextView>(R.id.tvToRange6).text = String.format(
                Locale.getDefault(),
                "%s(%s)",
                getString(R.string.to),
                getString(R.string.km)
            )
            findViewById<TextView>(R.id.tvChargePerKm6).text = getString(R.string.charge_per_km)
        } else {
            findViewById<TextView>(R.id.tvToRange6).text = String.format(
                Locale.getDefault(),
                "%s(%s)",
                getString(R.string.to),
                getString(R.string.mile)
            )
            findViewById<TextView>(R.id.tvChargePerKm6).text = getString(R.string.charge_per_mile)
        }


        // Initialize click listeners
        findViewById<ImageButton>(R.id.b_range0).setOnClickListener { addDistanceRange(it) }
        // b7 hides the last visible extra distance row, and b_range0 on the line above shows the
        // next hidden one. Each handler works out which row to change from the current row
        // visibilities.
        findViewById<ImageButton>(R.id.b7).setOnClickListener { removeDistanceRange(it) }
        // Keeps the derived labels in step with the first boundary. If row tr_sub2 is shown, this
        // value starts that row, so it goes to tvFromRange6. Otherwise the first range is the last
        // one and the value goes to tv_to_distrange8, the closing label of the chain. Example:
        // typing 12.5 with distanceDecimals 1 and tr_sub2 visible puts formatDecimal(12.5, 1,
        // ENGLISH) into tvFromRange6.
        findViewById<EditText>(R.id.et_distance_range).addTextChangedListener(object :
            TextWatcher {
            // This runs on every change to the text, including the setText calls in populateViews.
            // Locale.ENGLISH gives the formatted label a dot as the decimal separator, which is
            // the form toFloat in saveTariff accepts.
            override fun afterTextChanged(editable: Editable) {

                // Invalid input falls back to 1
                val distance: Float = try {
                    // toFloat throws on any text the float parser rejects, such as a lone minus
                    // sign. The toast then appears while the user is still typing, and the label
                    // shows the fallback and not the half-typed text.
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                // The visibility checked is that of the next row, not this one. The label that
                // changes is the one just after this boundary in the chain.
                if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tvFromRange6).text =
                        TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
                } else {
                    findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                        distance,
                        distanceDecimals,
                        Locale.ENGLISH
                    )
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

        })
        // Follows the same pattern one step further along. The second boundary starts row tr_sub4
        // (label tvFromRange7) when that row is shown, and otherwise closes the chain through
        // tv_to_distrange8.
        findViewById<EditText>(R.id.et_distance_range1).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val distance: Float = try {
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                // Example: with rows tr_sub2 shown and tr_sub4 hidden, this boundary ends the
                // table, so a typed 20 becomes the closing label of the chain.
                if (findViewById<TableRow>(R.id.tr_sub4).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tvFromRange7).text =
                        TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
                } else {
                    findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                        distance,
                        distanceDecimals,
                        Locale.ENGLISH
                    )
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        // The third boundary feeds tvFromRange9 while row tr_sub6 is visible, and feeds the
        // closing label when it is not.
        findViewById<EditText>(R.id.et_distance_range2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val distance: Float = try {
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                if (findViewById<TableRow>(R.id.tr_sub6).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tvFromRange9).text =
                        TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
                } else {
                    findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                        distance,
                        distanceDecimals,
                        Locale.ENGLISH
                    )
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // The fourth boundary feeds tvFromRange11 when tr_sub8 is visible.
        findViewById<EditText>(R.id.et_distance_range3).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val distance: Float = try {
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                if (findViewById<TableRow>(R.id.tr_sub8).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tvFromRange11).text =
                        TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
                } else {
                    findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                        distance,
                        distanceDecimals,
                        Locale.ENGLISH
                    )
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // The fifth boundary feeds tvFromRange13 when tr_sub10 is visible. tr_sub10 is the last
        // row that addDistanceRange can show.
        findViewById<EditText>(R.id.et_distance_range4).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val distance: Float = try {
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                if (findViewById<TableRow>(R.id.tr_sub10).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tvFromRange13).text =
                        TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
                } else {
                    findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                        distance,
                        distanceDecimals,
                        Locale.ENGLISH
                    )
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // No row follows the sixth boundary, so there is no visibility check. The value can only
        // ever be the closing label.
        findViewById<EditText>(R.id.et_distance_range5).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                val distance: Float = try {
                    editable.toString().toFloat()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    1.0f
                }

                findViewById<TextView>(R.id.tv_to_distrange8).text = TaximeterUtils.formatDecimal(
                            distance,
                            distanceDecimals,
                            Locale.ENGLISH
                        )
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

        })


        // One button both adds and removes waiting-time levels. The timeAddEnabled field decides
        // which action a click performs.
        findViewById<ImageButton>(R.id.b_add_wt).setOnClickListener { toggleTimeRange(it) }

        // Parses the first time bound as an Int and falls back to the value 60 shown in the catch
        // block. While tr_time1 is visible, the bound belongs to that row's label tv_wt_time1.
        // Otherwise it is the last bound and goes to tv_wt_time3. "%d" with Locale.ENGLISH keeps
        // the digits in a form that toInt in saveTariff reads back.
        findViewById<EditText>(R.id.et_time_range1).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                // Invalid input falls back to 60
                val time: Int = try {
                    editable.toString().toInt()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    60
                }

                if (findViewById<TableRow>(R.id.tr_time1).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tv_wt_time1).text = String.format(Locale.ENGLISH, "%d", time)
                } else {
                    findViewById<TextView>(R.id.tv_wt_time3).text = String.format(Locale.ENGLISH, "%d", time)
                }

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        // The second time bound goes to tv_wt_time2 while tr_time2 is shown, and otherwise to the
        // closing label tv_wt_time3.
        findViewById<EditText>(R.id.et_time_range2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val time: Int = try {
                    editable.toString().toInt()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    60
                }
                if (findViewById<TableRow>(R.id.tr_time2).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tv_wt_time2).text = String.format(Locale.ENGLISH, "%d", time)
                } else {
                    findViewById<TextView>(R.id.tv_wt_time3).text = String.format(Locale.ENGLISH, "%d", time)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        // The third time bound has no row after it, so it can only be the closing label.
        findViewById<EditText>(R.id.et_time_range3).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val time: Int = try {
                    editable.toString().toInt()
                } catch (e: Exception) {
                    val text = R.string.error_format_number
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(context, text, duration)
                    toast.show()
                    60
                }
                findViewById<TextView>(R.id.tv_wt_time3).text = String.format(Locale.ENGLISH, "%d", time)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        // Set listener to the switches
        findViewById<Switch>(R.id.sw_flagfall).setOnCheckedChangeListener { view, isChecked ->
            setInitialRateVisible(
                view,
                isChecked
            )
        }

        // Each switch listener below only changes visibility. saveTariff later reads the checked
        // state straight from the switches. When populateViews assigns isChecked, a listener fires
        // only if the value actually changes, and it then reapplies the same visibility that
        // populateViews set.
        findViewById<Switch>(R.id.sw_distance).setOnCheckedChangeListener { view, isChecked ->
            setDistanceVisible(
                view,
                isChecked
            )
        }

        // The waiting switch is the only one whose handler looks at tariff state. See
        // setWaitingVisible for how it chooses between the single rate and the range table.
        findViewById<Switch>(R.id.sw_waiting).setOnCheckedChangeListener { view, isChecked ->
            setWaitingVisible(
                view,
                isChecked
            )
        }

        findViewById<Switch>(R.id.sw_min).setOnCheckedChangeListener { view, isChecked ->
            setMinimumVisible(
                view,
                isChecked
            )
        }

        findViewById<Switch>(R.id.sw_max).setOnCheckedChangeListener { view, isChecked ->
            setMaximumVisible(
                view,
                isChecked
            )
        }

        findViewById<Switch>(R.id.sw_tax).setOnCheckedChangeListener { view, isChecked ->
            setTaxVisible(
                view,
                isChecked
            )
        }

        findViewById<Switch>(R.id.sw_extras).setOnCheckedChangeListener { view, isChecked ->
            setExtrasVisible(
                view,
                isChecked
            )
        }


        findViewById<Switch>(R.id.sw_advanced).setOnCheckedChangeListener { view, isChecked ->
            setAdvancedVisible(
                view,
                isChecked
            )
        }

        // Set click listeners
        findViewById<FloatingActionButton>(R.id.button_save).setOnClickListener { onFabMenuClick(it) }

        // Load tariffs from data store
        tariffs = database.loadTariffs()

        // Add tariffs to menu
        for (i in tariffs.indices) {
            // Only tariffs at indices 0 to 6 get a picker button, each with the matching letter
            // icon a to g. A tariff at index 7 or later still loads, but it cannot be chosen from
            // this menu.
            if (i < 7) {
                // Create new floating action button
                val button = com.getbase.floatingactionbutton.FloatingActionButton(context)
                button.setTitle(tariffs[i].name)
                button.setColorNormalResId(R.color.colorAccent)
                button.setColorPressedResId(R.color.pink_pressed)
                button.size = com.getbase.floatingactionbutton.FloatingActionButton.SIZE_NORMAL

                val buttonImage: Int
                when (i) {
                    0 -> buttonImage = R.drawable.ic_a_white_24dp
                    1 -> buttonImage = R.drawable.ic_b_white_24dp
                    2 -> buttonImage = R.drawable.ic_c_white_24dp
                    3 -> buttonImage = R.drawable.ic_d_white_24dp
                    4 -> buttonImage = R.drawable.ic_e_white_24dp
                    5 -> buttonImage = R.drawable.ic_f_white_24dp
                    6 -> buttonImage = R.drawable.ic_g_white_24dp
                    else -> buttonImage = R.drawable.ic_a_white_24dp
                }

                // Set icon and onClick
                button.setIcon(buttonImage)
                // i is a fresh val on each loop pass, so each lambda captures its own index. For
                // example, the third button calls onTariffItemClick(2, it).
                button.setOnClickListener { onTariffItemClick(i, it) }
                // Add button to menu
                findViewById<FloatingActionsMenu>(R.id.multiple_actions).addButton(button)
            }
        }

        // Select the chosen tariff
        selectedTariff = tariffs[selectedPosition]

        // Update the views
        populateViews()
    }

    /**
     * Three actions are handled here. Home leaves the screen. Edit switches the screen into mode 1
     * without reloading any data. Save validates the fields and stores them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                // Home is handled like a back press, so the activity closes without saving any
                // edits in progress.
                onBackPressed()
                return true
            }
            // Edit mode is reached only through this branch, and setFieldsReadOnly is not called
            // again afterwards. This block is therefore the mirror of setFieldsReadOnly and must
            // re-enable every view that method disables. invalidateOptionsMenu makes
            // onCreateOptionsMenu run again, and at that point it sees mode 1 and inflates
            // nothing, so the edit and save items disappear.
            R.id.action_edit -> {
                invalidateOptionsMenu()
                mode = 1
                // The picker would conflict with the main button, which from now on saves.
                // onFabMenuClick sends mode 1 clicks to saveTariff.
                findViewById<FloatingActionsMenu>(R.id.multiple_actions).setVisibility(View.GONE)
                findViewById<FloatingActionButton>(R.id.button_save).setImageResource(R.drawable.ic_save_white_24dp)
                // The name and description fields are only reachable in edit mode. saveTariff
                // copies them into the tariff in every case.
                findViewById<CardView>(R.id.cardViewName).setVisibility(View.VISIBLE)
                findViewById<EditText>(R.id.et_flagfall).setEnabled(true)
                // Fields get the same text colour whether locked or editable. The only difference
                // between the modes is the enabled flag.
                findViewById<EditText>(R.id.et_flagfall).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_starting_rate).setEnabled(true)
                findViewById<EditText>(R.id.et_starting_rate).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate1).setEnabled(true)
                findViewById<EditText>(R.id.et_rate1).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate2).setEnabled(true)
                findViewById<EditText>(R.id.et_rate2).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate3).setEnabled(true)
                findViewById<EditText>(R.id.et_rate3).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate4).setEnabled(true)
                findViewById<EditText>(R.id.et_rate4).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate5).setEnabled(true)
                findViewById<EditText>(R.id.et_rate5).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_rate6).setEnabled(true)
                findViewById<EditText>(R.id.et_rate6).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range1).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range1).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range2).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range2).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range3).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range3).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range4).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range4).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_distance_range5).setEnabled(true)
                findViewById<EditText>(R.id.et_distance_range5).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_wt).setEnabled(true)
                findViewById<EditText>(R.id.et_wt).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_min_rate).setEnabled(true)
                findViewById<EditText>(R.id.et_min_rate).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_max_rate).setEnabled(true)
                findViewById<EditText>(R.id.et_max_rate).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_dis_increment).setEnabled(true)
                findViewById<EditText>(R.id.et_dis_increment).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_tax).setEnabled(true)
                findViewById<EditText>(R.id.et_tax).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_flagfall).setEnabled(true)
                findViewById<Switch>(R.id.sw_flagfall).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_distance).setEnabled(true)
                findViewById<Switch>(R.id.sw_distance).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_waiting).setEnabled(true)
                findViewById<Switch>(R.id.sw_waiting).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_min).setEnabled(true)
                findViewById<Switch>(R.id.sw_min).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_max).setEnabled(true)
                findViewById<Switch>(R.id.sw_max).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_tax).setEnabled(true)
                findViewById<Switch>(R.id.sw_tax).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_extras).setEnabled(true)
                findViewById<Switch>(R.id.sw_extras).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<Switch>(R.id.sw_advanced).setEnabled(true)
                findViewById<Switch>(R.id.sw_advanced).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                // Every section card is shown in edit mode, including those whose switch is off,
                // so the user can turn a section on. setFieldsReadOnly shows only the cards whose
                // switch is checked.
                findViewById<CardView>(R.id.fl_sw_flagfall).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_distance).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_waiting).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_min).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_max).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_tax).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_extras).visibility = View.VISIBLE
                findViewById<CardView>(R.id.fl_sw_advanced).visibility = View.VISIBLE
                // This button is made visible even if all five extra rows are already shown. In
                // that case a click passes through every branch of addDistanceRange and changes
                // nothing.
                findViewById<ImageButton>(R.id.b_range0).visibility = View.VISIBLE
                // The remove button is offered only when at least the first extra row, tr_sub2, is
                // shown. INVISIBLE keeps its space so the row layout does not shift.
                findViewById<ImageButton>(R.id.b7).visibility =
                        if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.VISIBLE) View.VISIBLE else View.INVISIBLE
                findViewById<EditText>(R.id.et_wt1).setEnabled(true)
                findViewById<EditText>(R.id.et_wt1).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_wt2).setEnabled(true)
                findViewById<EditText>(R.id.et_wt2).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_wt3).setEnabled(true)
                findViewById<EditText>(R.id.et_wt3).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_wt4).setEnabled(true)
                findViewById<EditText>(R.id.et_wt4).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_time_range1).setEnabled(true)
                findViewById<EditText>(R.id.et_time_range1).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_time_range2).setEnabled(true)
                findViewById<EditText>(R.id.et_time_range2).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                findViewById<EditText>(R.id.et_time_range3).setEnabled(true)
                findViewById<EditText>(R.id.et_time_range3).setTextColor(
                    getResources().getColor(
                        R.color.colorPrimaryDark
                    )
                )
                // The add/remove button for the time levels keeps whichever icon populateViews or
                // toggleTimeRange last gave it.
                findViewById<ImageButton>(R.id.b_add_wt).visibility = View.VISIBLE
                return true
            }
            R.id.action_save -> {
                // saveTariff finishes the activity only when validation and every parse succeed.
                // Otherwise the screen stays in edit mode with error marks or a toast.
                saveTariff()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The tariff menu exists only in mode 0, and only while the "sec_key_enable" preference is
     * off. Otherwise the toolbar gets no items and the edit action cannot be reached. The method
     * returns true in both cases.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val mPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isPasswordOn = mPreferences.getBoolean("sec_key_enable", false)

        if (mode == 0 && !isPasswordOn) {
            menuInflater.inflate(R.menu.menu_tariff, menu)
        }
        return true
    }

    // Listeners
    private fun onFabMenuClick(view: View) {
        // The same button does something different in each mode. The picker, the save icon and the
        // letter icon are set up by setFieldsReadOnly and the edit action.
        when (mode) {
            // View tariff
            0 -> {
                // Toggles the picker: a second tap on the main button closes a menu that is
                // already open.
                if (findViewById<FloatingActionsMenu>(R.id.multiple_actions).isExpanded()) {
                    findViewById<FloatingActionsMenu>(R.id.multiple_actions).collapse()
                } else {
                    findViewById<FloatingActionsMenu>(R.id.multiple_actions).expand()
                }
            }
            // Edit tariff
            1 -> saveTariff()
            // View saved tariff
            2 -> {
                // No Edit is allowed
                val text = getString(R.string.noEdit)
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(context, text, duration)
                toast.show()
            }
        }
    }

    /**
     * Forwards the index captured when the button was built. The clicked view itself is not used.
     */
    private fun onTariffItemClick(pos: Int, view: View) {
        applySelectedTariff(pos)
    }

    /**
     * Makes the chosen tariff the active one and leaves the screen. The steps are: close the
     * picker, update selectedPosition and selectedTariff, set the active flag on every entry, hand
     * the list to database.saveTariffs, refresh the views, and return RESULT_OK. The refresh
     * happens just before the activity closes.
     */
    private fun applySelectedTariff(pos: Int) {
        // If expanded collapse, then dismiss
        if (findViewById<FloatingActionsMenu>(R.id.multiple_actions).isExpanded()) {
            findViewById<FloatingActionsMenu>(R.id.multiple_actions).collapse()
        }

        // Update the activity selected pos
        selectedPosition = pos

        // Update the tariff in the array
        // Every entry is rewritten, so exactly one stays active when pos is in range. pos comes
        // from a menu button index, which is always below tariffs.size.
        for (i in 0 until tariffs.size) {
            // Example with three tariffs and pos 1: entries 0 and 2 get active = false, and entry
            // 1 becomes selectedTariff with active = true.
            when (pos) {
                i -> {
                    selectedTariff = tariffs[i]
                    tariffs[i].active = true
                }
                else -> tariffs[i].active = false
            }
        }

        // Save tariffs to database
        database.saveTariffs(tariffs)

        // Update views
        populateViews()

        // The result carries an empty Intent, so the caller learns only that a tariff was chosen,
        // not which one.
        setResult(Activity.RESULT_OK, Intent())
        // Without an override in this class, a back press finishes the activity. The result set on
        // the line above is then delivered to the caller.
        onBackPressed()
    }

    /**
     * Validates the range order first and then copies every field into selectedTariff before
     * calling updateTariff and finish. Any number that fails to parse, at any step, lands in the
     * catch block, which shows a toast and keeps the screen open. Fields assigned before the
     * failing one stay changed on the in-memory tariff. For example, a bad et_rate3 leaves the new
     * name and earlier rates on selectedTariff even though nothing is stored.
     */
    private fun saveTariff()  {
        try {
            // Error checking on distance ranges
            if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.VISIBLE) {
                val drange = findViewById<EditText>(R.id.et_distance_range).getText().toString().toFloat()
                val drange_1 = findViewById<EditText>(R.id.et_distance_range1).getText().toString().toFloat()

                if (drange_1 < drange) {
                    findViewById<EditText>(R.id.et_distance_range).error =
                        getString(R.string.error_distance_range)
                    findViewById<EditText>(R.id.et_distance_range1).error =
                        getString(R.string.error_distance_range)
                    return
                }
            }

            // This pair is checked only when tr_sub4 is shown, so a hidden row's boundary can hold
            // any number as long as it parses.
            if (findViewById<TableRow>(R.id.tr_sub4).visibility == View.VISIBLE) {
                val drange = findViewById<EditText>(R.id.et_distance_range1).getText().toString().toFloat()
                val drange_1 = findViewById<EditText>(R.id.et_distance_range2).getText().toString().toFloat()

                if (drange_1 < drange) {
                    findViewById<EditText>(R.id.et_distance_range1).error =
                        getString(R.string.error_distance_range)
                    findViewById<EditText>(R.id.et_distance_range2).error =
                        getString(R.string.error_distance_range)
                    return
                }
            }

            // This pair is checked only while tr_sub6 is visible.
            if (findViewById<TableRow>(R.id.tr_sub6).visibility == View.VISIBLE) {
                val drange = findViewById<EditText>(R.id.et_distance_range2).getText().toString().toFloat()
                val drange_1 = findViewById<EditText>(R.id.et_distance_range3).getText().toString().toFloat()

                if (drange_1 < drange) {
                    findViewById<EditText>(R.id.et_distance_range2).error =
                        getString(R.string.error_distance_range)
                    findViewById<EditText>(R.id.et_distance_range3).error =
                        getString(R.string.error_distance_range)
                    return
                }
            }

            // This pair is checked only while tr_sub8 is visible.
            if (findViewById<TableRow>(R.id.tr_sub8).visibility == View.VISIBLE) {
                val drange = findViewById<EditText>(R.id.et_distance_range3).getText().toString().toFloat()
                val drange_1 = findViewById<EditText>(R.id.et_distance_range4).getText().toString().toFloat()

                if (drange_1 < drange) {
                    findViewById<EditText>(R.id.et_distance_range3).error =
                        getString(R.string.error_distance_range)
                    findViewById<EditText>(R.id.et_distance_range4).error =
                        getString(R.string.error_distance_range)
                    return
                }
            }

            // This is the last distance pair, checked only while tr_sub10 is visible.
            if (findViewById<TableRow>(R.id.tr_sub10).visibility == View.VISIBLE) {
                val drange = findViewById<EditText>(R.id.et_distance_range4).getText().toString().toFloat()
                val drange_1 = findViewById<EditText>(R.id.et_distance_range5).getText().toString().toFloat()

                if (drange_1 < drange) {
                    findViewById<EditText>(R.id.et_distance_range4).error =
                        getString(R.string.error_distance_range)
                    findViewById<EditText>(R.id.et_distance_range5).error =
                        getString(R.string.error_distance_range)
                    return
                }
            }


            // Error checking on time ranges
            if (findViewById<TableRow>(R.id.tr_time1).visibility == View.VISIBLE) {
                // Time bounds are compared as Float here but stored with toInt further down. A
                // value like 1.5 therefore passes this check and then fails the later toInt, which
                // ends in the generic toast.
                val trange = findViewById<EditText>(R.id.et_time_range1).getText().toString().toFloat()
                val trange_1 = findViewById<EditText>(R.id.et_time_range2).getText().toString().toFloat()

                if (trange_1 < trange) {
                    findViewById<EditText>(R.id.et_time_range1).error =
                        getString(R.string.error_time_range)
                    findViewById<EditText>(R.id.et_time_range2).error =
                        getString(R.string.error_time_range)
                    return
                }
            }

            if (findViewById<TableRow>(R.id.tr_time2).visibility == View.VISIBLE) {
                // This pair is checked only while tr_time2 is visible. As with distance, equal
                // bounds are accepted.
                val trange = findViewById<EditText>(R.id.et_time_range2).getText().toString().toFloat()
                val trange_1 = findViewById<EditText>(R.id.et_time_range3).getText().toString().toFloat()

                if (trange_1 < trange) {
                    findViewById<EditText>(R.id.et_time_range2).error =
                        getString(R.string.error_time_range)
                    findViewById<EditText>(R.id.et_time_range3).error =
                        getString(R.string.error_time_range)
                    return
                }
            }

            // Name and description are read from the card shown only in edit mode. Their text
            // comes from populateViews, so they keep the stored values unless the user edits them.
            selectedTariff.name = findViewById<EditText>(R.id.et_tariff_name).getText().toString()
            selectedTariff.description = findViewById<EditText>(R.id.et_tariff_description).getText().toString()

            // Distance
            selectedTariff.initialRate = findViewById<EditText>(R.id.et_flagfall).getText().toString().toFloat()
            // The starting rate maps to distanceRate0, et_rate1 to et_rate5 map to distanceRate1
            // to 5, and et_rate6 maps to distanceRate. populateViews uses the same mapping in
            // reverse.
            selectedTariff.distanceRate0 = findViewById<EditText>(R.id.et_starting_rate).getText().toString().toFloat()
            selectedTariff.distanceRate1 = findViewById<EditText>(R.id.et_rate1).getText().toString().toFloat()
            selectedTariff.distanceRate2 = findViewById<EditText>(R.id.et_rate2).getText().toString().toFloat()
            selectedTariff.distanceRate3 = findViewById<EditText>(R.id.et_rate3).getText().toString().toFloat()
            selectedTariff.distanceRate4 = findViewById<EditText>(R.id.et_rate4).getText().toString().toFloat()
            selectedTariff.distanceRate5 = findViewById<EditText>(R.id.et_rate5).getText().toString().toFloat()
            selectedTariff.distanceRate = findViewById<EditText>(R.id.et_rate6).getText().toString().toFloat()

            // All six boundaries are stored even when their rows are hidden. A row hidden with the
            // remove button keeps its value and shows it again when it is added back.
            selectedTariff.distanceRange = findViewById<EditText>(R.id.et_distance_range).getText().toString().toFloat()
            selectedTariff.distanceRange1 = findViewById<EditText>(R.id.et_distance_range1).getText().toString().toFloat()
            selectedTariff.distanceRange2 = findViewById<EditText>(R.id.et_distance_range2).getText().toString().toFloat()
            selectedTariff.distanceRange3 = findViewById<EditText>(R.id.et_distance_range3).getText().toString().toFloat()
            selectedTariff.distanceRange4 = findViewById<EditText>(R.id.et_distance_range4).getText().toString().toFloat()
            selectedTariff.distanceRange5 = findViewById<EditText>(R.id.et_distance_range5).getText().toString().toFloat()

            // Row visibility is the only source of the five range flags. populateViews turns them
            // back into visibility, so the number of shown rows is what persists.
            selectedTariff.rangeSwitch1 = (findViewById<TableRow>(R.id.tr_sub2).visibility == View.VISIBLE)
            selectedTariff.rangeSwitch2 = (findViewById<TableRow>(R.id.tr_sub4).visibility == View.VISIBLE)
            selectedTariff.rangeSwitch3 = (findViewById<TableRow>(R.id.tr_sub6).visibility == View.VISIBLE)
            selectedTariff.rangeSwitch4 = (findViewById<TableRow>(R.id.tr_sub8).visibility == View.VISIBLE)
            selectedTariff.rangeSwitch5 = (findViewById<TableRow>(R.id.tr_sub10).visibility == View.VISIBLE)


            // Waiting
            selectedTariff.waitingRate = findViewById<EditText>(R.id.et_wt).getText().toString().toFloat()
            // setWaitingVisible sets tl_time_range's own flag to GONE when waiting is switched
            // off, so the table is read only with waiting on. With waiting off, timeRangeSwitch
            // keeps the state toggleTimeRange last gave it, matching the row flags below.
            if (findViewById<Switch>(R.id.sw_waiting).isChecked)
                selectedTariff.timeRangeSwitch = (findViewById<TableLayout>(R.id.tl_time_range).visibility == View.VISIBLE)
            // The row flags are always taken from visibility, even with waiting off.
            // setWaitingVisible hides the whole table but leaves the rows' own visibility alone.
            selectedTariff.timeRangeSwitch1 = (findViewById<TableRow>(R.id.tr_time1).visibility == View.VISIBLE)
            selectedTariff.timeRangeSwitch2 = (findViewById<TableRow>(R.id.tr_time2).visibility == View.VISIBLE)

            // With ranges on, the first range rate in et_wt1 overwrites the single rate read from
            // et_wt just above. waitingRate therefore holds whichever rate is in use, and
            // populateViews writes it back into both fields.
            if (selectedTariff.timeRangeSwitch) {
                selectedTariff.waitingRate = findViewById<EditText>(R.id.et_wt1).getText().toString().toFloat()
                selectedTariff.waitingRate1 = findViewById<EditText>(R.id.et_wt2).getText().toString().toFloat()
                selectedTariff.waitingRate2 = findViewById<EditText>(R.id.et_wt3).getText().toString().toFloat()
                selectedTariff.waitingRate3 = findViewById<EditText>(R.id.et_wt4).getText().toString().toFloat()
            }

            // All three time bounds are stored whatever rows are shown, and each must parse as a
            // whole number.
            selectedTariff.timeRange = findViewById<EditText>(R.id.et_time_range1).getText().toString().toInt()
            selectedTariff.timeRange1 = findViewById<EditText>(R.id.et_time_range2).getText().toString().toInt()
            selectedTariff.timeRange2 = findViewById<EditText>(R.id.et_time_range3).getText().toString().toInt()

            // Advanced
            selectedTariff.minimumRate = findViewById<EditText>(R.id.et_min_rate).getText().toString().toFloat()
            // Minimum, maximum and tax are read even when their switches hide them. A hidden field
            // still has to hold a parsable number.
            selectedTariff.maximumRate = findViewById<EditText>(R.id.et_max_rate).getText().toString().toFloat()
            selectedTariff.taxRate = findViewById<EditText>(R.id.et_tax).getText().toString().toFloat()

            // Switches
            selectedTariff.initialSwitch = findViewById<Switch>(R.id.sw_flagfall).isChecked
            // The switch states are stored separately from the values, so turning a section off
            // keeps its numbers for later.
            selectedTariff.distanceSwitch = findViewById<Switch>(R.id.sw_distance).isChecked
            selectedTariff.waitingSwitch = findViewById<Switch>(R.id.sw_waiting).isChecked
            selectedTariff.minimumSwitch = findViewById<Switch>(R.id.sw_min).isChecked
            selectedTariff.maximumSwitch = findViewById<Switch>(R.id.sw_max).isChecked
            selectedTariff.taxSwitch = findViewById<Switch>(R.id.sw_tax).isChecked
            selectedTariff.extrasSwitch = findViewById<Switch>(R.id.sw_extras).isChecked
            selectedTariff.advancedSwitch = findViewById<Switch>(R.id.sw_advanced).isChecked
            // disIncrement is parsed as an Int. A decimal entry here fails and ends in the generic
            // error toast.
            selectedTariff.disIncrement = findViewById<EditText>(R.id.et_dis_increment).getText().toString().toInt()

            // Updating the tariff and finishing
            database.updateTariff(selectedTariff)

            // No result is set on this path, unlike applySelectedTariff, so the caller sees the
            // activity's default result.
            finish()
        } catch (e: Exception) {
            // One catch covers every parse in the method, so the toast cannot say which field was
            // wrong.
            Toast.makeText(context, R.string.error_format_number, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fills every view from selectedTariff. It sets range visibilities first, because the derived
     * labels and the add/remove buttons are worked out from those visibilities afterwards. It
     * finishes by locking or unlocking controls for the current mode.
     */
    private fun populateViews() {
        // The toolbar title follows the shown tariff. In mode 0 the screen closes soon after, so
        // the new title only briefly shows.
        supportActionBar!!.setTitle(selectedTariff.name)
        findViewById<EditText>(R.id.et_tariff_name).setText(
            String.format(
                Locale.getDefault(),
                "%s",
                selectedTariff.name
            )
        )
        findViewById<EditText>(R.id.et_tariff_description).setText(
            String.format(
                Locale.getDefault(),
                "%s",
                selectedTariff.description
            )
        )

        // Enabling subfields
        findViewById<TableRow>(R.id.tr_sub2).visibility =
                if (selectedTariff.rangeSwitch1) View.VISIBLE else View.GONE
        // Each extra row maps to one flag. The add and remove handlers keep them filled from the
        // front, and this method shows whatever pattern was stored.
        findViewById<TableRow>(R.id.tr_sub4).visibility =
                if (selectedTariff.rangeSwitch2) View.VISIBLE else View.GONE
        findViewById<TableRow>(R.id.tr_sub6).visibility =
                if (selectedTariff.rangeSwitch3) View.VISIBLE else View.GONE
        findViewById<TableRow>(R.id.tr_sub8).visibility =
                if (selectedTariff.rangeSwitch4) View.VISIBLE else View.GONE
        findViewById<TableRow>(R.id.tr_sub10).visibility =
                if (selectedTariff.rangeSwitch5) View.VISIBLE else View.GONE

        // INVISIBLE and not GONE, so the button keeps its space when all five extra rows are shown
        // and there is nothing left to add.
        if (!selectedTariff.rangeSwitch5) {
            findViewById<ImageButton>(R.id.b_range0).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.b_range0).visibility = View.INVISIBLE
        }

        // The remove button shows only when the first extra row is there to remove.
        if (!selectedTariff.rangeSwitch1) {
            findViewById<ImageButton>(R.id.b7).visibility = View.INVISIBLE
        } else {
            findViewById<ImageButton>(R.id.b7).visibility = View.VISIBLE
        }

        // Populate distance fields
        findViewById<EditText>(R.id.et_distance_range).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange, distanceDecimals, Locale.ENGLISH)
        )
        // Boundaries are formatted with Locale.ENGLISH, giving a dot decimal separator, so
        // saveTariff can read them back with toFloat.
        findViewById<EditText>(R.id.et_distance_range1).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange1, distanceDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_distance_range2).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange2, distanceDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_distance_range3).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange3, distanceDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_distance_range4).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange4, distanceDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_distance_range5).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRange5, distanceDecimals, Locale.ENGLISH)
        )

        // The first hidden row, searched from the front, decides which boundary closes the chain.
        // Example: flags 1 and 2 true and flag 3 false make tr_sub6 GONE, so tv_to_distrange8
        // shows et_distance_range2's text. With all five rows shown, the sixth boundary closes it.
        if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range).text
        } else if (findViewById<TableRow>(R.id.tr_sub4).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range1).text
        } else if (findViewById<TableRow>(R.id.tr_sub6).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range2).text
        } else if (findViewById<TableRow>(R.id.tr_sub8).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range3).text
        } else if (findViewById<TableRow>(R.id.tr_sub10).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range4).text
        } else {
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range5).text
        }

        // Enabling time range
        findViewById<TableRow>(R.id.tr_time1).visibility =
                if (selectedTariff.timeRangeSwitch1) View.VISIBLE else View.GONE

        // Time rows follow their own two flags. Whether the table appears at all is decided
        // further down, together with the waiting switch.
        findViewById<TableRow>(R.id.tr_time2).visibility =
                if (selectedTariff.timeRangeSwitch2) View.VISIBLE else View.GONE

        // Add & remove of time range
        if (!selectedTariff.timeRangeSwitch) {
            // Without ranges the button starts in add mode. Its first click in toggleTimeRange
            // opens the table.
            findViewById<ImageButton>(R.id.b_add_wt).setImageDrawable(
                getResources().getDrawable(R.drawable.ic_add_black_24dp)
            )
            timeAddEnabled = true
        } else if (selectedTariff.timeRangeSwitch1 && selectedTariff.timeRangeSwitch2) {
            // With both extra rows shown there is nothing left to add, so the button starts in
            // remove mode.
            findViewById<ImageButton>(R.id.b_add_wt).setImageDrawable(
                getResources().getDrawable(R.drawable.ic_remove_black_24dp)
            )
            timeAddEnabled = false
        } else {
            // Ranges are on but not every row is shown, so the button can still add a row.
            findViewById<ImageButton>(R.id.b_add_wt).setImageDrawable(
                getResources().getDrawable(R.drawable.ic_add_black_24dp)
            )
            timeAddEnabled = true
        }

        // Populate time fields
        findViewById<EditText>(R.id.et_time_range1).setText(
            String.format(Locale.ENGLISH, "%d", selectedTariff.timeRange)
        )
        // Bounds are written as plain integers. The time watchers react to these setText calls and
        // update the labels again.
        findViewById<EditText>(R.id.et_time_range2).setText(
            String.format(Locale.ENGLISH, "%d", selectedTariff.timeRange1)
        )
        findViewById<EditText>(R.id.et_time_range3).setText(
            String.format(Locale.ENGLISH, "%d", selectedTariff.timeRange2)
        )

        // The row labels are copied straight from the fields. tv_wt_time3 is handled below because
        // it depends on which row is the last one shown.
        findViewById<TextView>(R.id.tv_wt_time1).text =
                findViewById<EditText>(R.id.et_time_range1).text
        findViewById<TextView>(R.id.tv_wt_time2).text =
                findViewById<EditText>(R.id.et_time_range2).text

        // This works like the distance chain. The first hidden time row decides which bound closes
        // the list, for example bound 2 when tr_time1 is shown and tr_time2 is not.
        if (findViewById<TableRow>(R.id.tr_time1).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_wt_time3).text =
                    findViewById<EditText>(R.id.et_time_range1).text
        } else if (findViewById<TableRow>(R.id.tr_time2).visibility == View.GONE) {
            findViewById<TextView>(R.id.tv_wt_time3).text =
                    findViewById<EditText>(R.id.et_time_range2).text
        } else {
            findViewById<TextView>(R.id.tv_wt_time3).text =
                    findViewById<EditText>(R.id.et_time_range3).text
        }

        // Populate other fields
        findViewById<EditText>(R.id.et_flagfall).setText(
            TaximeterUtils.formatDecimal(selectedTariff.initialRate, currencyDecimals, Locale.ENGLISH)
        )
        // The single waiting rate and the first range rate (et_wt1 below) both show waitingRate,
        // so either layout starts with the stored value.
        findViewById<EditText>(R.id.et_wt).setText(
            TaximeterUtils.formatDecimal(selectedTariff.waitingRate, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_min_rate).setText(
            TaximeterUtils.formatDecimal(selectedTariff.minimumRate, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_max_rate).setText(
            TaximeterUtils.formatDecimal(selectedTariff.maximumRate, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_tax).setText(
            TaximeterUtils.formatDecimal(selectedTariff.taxRate, currencyDecimals, Locale.ENGLISH)
        )
        // et_wt1 repeats waitingRate, which is the first range rate whenever ranges were saved.
        findViewById<EditText>(R.id.et_wt1).setText(
            TaximeterUtils.formatDecimal(selectedTariff.waitingRate, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_wt2).setText(
            TaximeterUtils.formatDecimal(selectedTariff.waitingRate1, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_wt3).setText(
            TaximeterUtils.formatDecimal(selectedTariff.waitingRate2, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_wt4).setText(
            TaximeterUtils.formatDecimal(selectedTariff.waitingRate3, currencyDecimals, Locale.ENGLISH)
        )
        // Money fields use currencyDecimals. Example: an initial rate of 3.5 with 2 decimals shows
        // as 3.50.
        findViewById<EditText>(R.id.et_starting_rate).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate0, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate1).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate1, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate2).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate2, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate3).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate3, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate4).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate4, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate5).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate5, currencyDecimals, Locale.ENGLISH)
        )
        findViewById<EditText>(R.id.et_rate6).setText(
            TaximeterUtils.formatDecimal(selectedTariff.distanceRate, currencyDecimals, Locale.ENGLISH)
        )

        // Setting the initial rate enable switch
        findViewById<EditText>(R.id.et_flagfall).visibility =
                if (selectedTariff.initialSwitch) View.VISIBLE else View.GONE
        // Visibility is set before the switch. Whenever the listener fires, it computes the same
        // visibility from the same value.
        findViewById<Switch>(R.id.sw_flagfall).isChecked = selectedTariff.initialSwitch

        // Setting the distance switch enable switch
        findViewById<TableLayout>(R.id.ll_distance).visibility =
                if (selectedTariff.distanceSwitch) View.VISIBLE else View.GONE
        findViewById<Switch>(R.id.sw_distance).isChecked = selectedTariff.distanceSwitch

        // Setting the waiting switch enable switch
        findViewById<Switch>(R.id.sw_waiting).isChecked = selectedTariff.waitingSwitch
        // Set visibility of waiting time rates based on the parameters
        findViewById<EditText>(R.id.et_wt).visibility = if (selectedTariff.waitingSwitch) (if (!selectedTariff.timeRangeSwitch) View.VISIBLE else View.GONE)  else View.GONE
        // Both table and single rate are hidden with waiting off. With waiting on, timeRangeSwitch
        // picks one of the two. This is the same rule setWaitingVisible applies when the switch
        // changes.
        findViewById<TableLayout>(R.id.tl_time_range).visibility = if (selectedTariff.waitingSwitch) (if (selectedTariff.timeRangeSwitch) View.VISIBLE else View.GONE) else View.GONE
        // The add/remove button is shown only while waiting is on. setFieldsReadOnly may hide it
        // again for the viewing modes.
        findViewById<ImageButton>(R.id.b_add_wt).visibility = if (selectedTariff.waitingSwitch) View.VISIBLE else View.GONE

        // Setting the minimum switch enable switch
        findViewById<EditText>(R.id.et_min_rate).visibility =
                if (selectedTariff.minimumSwitch) View.VISIBLE else View.GONE
        findViewById<Switch>(R.id.sw_min).isChecked = selectedTariff.minimumSwitch

        // Setting the maximum switch enable switch
        findViewById<EditText>(R.id.et_max_rate).visibility =
                if (selectedTariff.maximumSwitch) View.VISIBLE else View.GONE
        findViewById<Switch>(R.id.sw_max).isChecked = selectedTariff.maximumSwitch

        // Setting the tax switch enable switch
        findViewById<EditText>(R.id.et_tax).visibility =
                if (selectedTariff.taxSwitch) View.VISIBLE else View.GONE
        findViewById<Switch>(R.id.sw_tax).isChecked = selectedTariff.taxSwitch

        // Setting the extras switch enable switch
        findViewById<Switch>(R.id.sw_extras).isChecked = selectedTariff.extrasSwitch
        // The extras section is a single TextView.
        findViewById<TextView>(R.id.ll_extras).visibility = if (selectedTariff.extrasSwitch) View.VISIBLE else View.GONE

        // Setting the advanced switch enable switch
        findViewById<Switch>(R.id.sw_advanced).isChecked = selectedTariff.advancedSwitch
        // The advanced section, with the increment field, is a LinearLayout.
        findViewById<LinearLayout>(R.id.ll_advanced).visibility =
                if (selectedTariff.advancedSwitch) View.VISIBLE else View.GONE

        // Set text for dis_increment
        findViewById<EditText>(R.id.et_dis_increment).setText(selectedTariff.disIncrement.toString())

        // Disable editing when only viewing the tariff
        setFieldsReadOnly()
    }


    // Layout subroutines
    private fun setFieldsReadOnly() {
        // Set FAB. Display the FAB first
        if (mode == 0) {
            // The picker is visible only in mode 0. Modes 1 and 2 hide it, because in those modes
            // the main button saves or only shows a message.
            findViewById<FloatingActionsMenu>(R.id.multiple_actions).visibility =
                    View.VISIBLE
        } else if (mode == 1 || mode == 2) {
            findViewById<FloatingActionsMenu>(R.id.multiple_actions).visibility =
                    View.GONE
        }

        // Set fab according to mode
        if (mode == 0 || mode == 2) {
            // Set FAB image
            var resId = R.drawable.ic_a_white_24dp
            // Positions 0 to 6 map to letters a to g, matching the picker icons. Any later
            // position keeps the initial a icon.
            when (selectedPosition) {
                0 -> resId = R.drawable.ic_a_white_24dp
                1 -> resId = R.drawable.ic_b_white_24dp
                2 -> resId = R.drawable.ic_c_white_24dp
                3 -> resId = R.drawable.ic_d_white_24dp
                4 -> resId = R.drawable.ic_e_white_24dp
                5 -> resId = R.drawable.ic_f_white_24dp
                6 -> resId = R.drawable.ic_g_white_24dp
            }
            // In the viewing modes the main button shows which tariff is on screen, not a save
            // icon.
            findViewById<FloatingActionButton>(R.id.button_save).setImageResource(resId)
            // Card for name&Description
            findViewById<CardView>(R.id.cardViewName).visibility = View.GONE
            // Initial rate
            findViewById<EditText>(R.id.et_flagfall).setEnabled(false)
            // Every editable field is disabled here, and the edit action re-enables the same set.
            // Adding a new input field means adding it to both places.
            findViewById<EditText>(R.id.et_flagfall).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_starting_rate).setEnabled(false)
            findViewById<EditText>(R.id.et_starting_rate).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate1).setEnabled(false)
            findViewById<EditText>(R.id.et_rate1).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate2).setEnabled(false)
            findViewById<EditText>(R.id.et_rate2).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate3).setEnabled(false)
            findViewById<EditText>(R.id.et_rate3).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate4).setEnabled(false)
            findViewById<EditText>(R.id.et_rate4).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate5).setEnabled(false)
            findViewById<EditText>(R.id.et_rate5).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_rate6).setEnabled(false)
            findViewById<EditText>(R.id.et_rate6).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range1).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range1).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range2).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range2).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range3).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range3).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range4).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range4).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_distance_range5).setEnabled(false)
            findViewById<EditText>(R.id.et_distance_range5).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_wt).setEnabled(false)
            findViewById<EditText>(R.id.et_wt).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_min_rate).setEnabled(false)
            findViewById<EditText>(R.id.et_min_rate).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_max_rate).setEnabled(false)
            findViewById<EditText>(R.id.et_max_rate).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_dis_increment).setEnabled(false)
            findViewById<EditText>(R.id.et_dis_increment).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_tax).setEnabled(false)
            findViewById<EditText>(R.id.et_tax).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )

            // Layout switches
            findViewById<Switch>(R.id.sw_flagfall).setEnabled(false)
            findViewById<Switch>(R.id.sw_flagfall).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_distance).setEnabled(false)
            findViewById<Switch>(R.id.sw_distance).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_waiting).setEnabled(false)
            findViewById<Switch>(R.id.sw_waiting).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_min).setEnabled(false)
            findViewById<Switch>(R.id.sw_min).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_max).setEnabled(false)
            findViewById<Switch>(R.id.sw_max).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_tax).setEnabled(false)
            findViewById<Switch>(R.id.sw_tax).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_extras).setEnabled(false)
            findViewById<Switch>(R.id.sw_extras).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<Switch>(R.id.sw_advanced).setEnabled(false)
            findViewById<Switch>(R.id.sw_advanced).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )

            // Sections whose switch is off disappear entirely in the viewing modes, card included,
            // so only the sections in use are shown.
            findViewById<CardView>(R.id.fl_sw_flagfall).visibility =
                    if (findViewById<Switch>(R.id.sw_flagfall).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_distance).visibility =
                    if (findViewById<Switch>(R.id.sw_distance).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_waiting).visibility =
                    if (findViewById<Switch>(R.id.sw_waiting).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_min).visibility =
                    if (findViewById<Switch>(R.id.sw_min).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_max).visibility =
                    if (findViewById<Switch>(R.id.sw_max).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_tax).visibility =
                    if (findViewById<Switch>(R.id.sw_tax).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_extras).visibility =
                    if (findViewById<Switch>(R.id.sw_extras).isChecked) View.VISIBLE else View.GONE
            findViewById<CardView>(R.id.fl_sw_advanced).visibility =
                    if (findViewById<Switch>(R.id.sw_advanced).isChecked) View.VISIBLE else View.GONE

            // Add and remove buttons
            findViewById<ImageButton>(R.id.b_range0).visibility = View.GONE
            // Both range buttons are removed outright in the viewing modes, overriding the
            // visibility that populateViews just gave them.
            findViewById<ImageButton>(R.id.b7).visibility = View.GONE

            findViewById<EditText>(R.id.et_wt1).setEnabled(false)
            findViewById<EditText>(R.id.et_wt1).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_wt2).setEnabled(false)
            findViewById<EditText>(R.id.et_wt2).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_wt3).setEnabled(false)
            findViewById<EditText>(R.id.et_wt3).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_wt4).setEnabled(false)
            findViewById<EditText>(R.id.et_wt4).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_time_range1).setEnabled(false)
            findViewById<EditText>(R.id.et_time_range1).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_time_range2).setEnabled(false)
            findViewById<EditText>(R.id.et_time_range2).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            findViewById<EditText>(R.id.et_time_range3).setEnabled(false)
            findViewById<EditText>(R.id.et_time_range3).setTextColor(
                getResources().getColor(
                    R.color.colorPrimaryDark
                )
            )
            // The waiting add/remove button is hidden last. This overrides the visibility that
            // populateViews derived from the waiting switch.
            findViewById<ImageButton>(R.id.b_add_wt).visibility = View.GONE
        }
    }


    /// Layout Listeners

    private fun toggleTimeRange(view: View) {
        // Shows the next waiting time range, or hides the last one once all are shown
        if (timeAddEnabled) {
            // Adding goes in three steps. The first click opens the table with its base rates, the
            // second shows tr_time1, and the third shows tr_time2 and turns the button into remove
            // mode. Removing goes back in the reverse order: tr_time2, then tr_time1, then the
            // table. On that last step the first range rate returns to the single-rate field.
            if (findViewById<TableLayout>(R.id.tl_time_range).visibility == View.GONE) {
                findViewById<TableLayout>(R.id.tl_time_range).visibility = View.VISIBLE
                // The tariff flag is set at once, before saving, because setWaitingVisible reads
                // it if the waiting switch is toggled later.
                selectedTariff.timeRangeSwitch = true

                // Move the single rate into the first range
                findViewById<EditText>(R.id.et_wt1).setText(
                    findViewById<EditText>(R.id.et_wt).getText()
                )
                // The single rate moves into et_wt1 and its own field is hidden. saveTariff then
                // takes waitingRate from et_wt1 while timeRangeSwitch is on.
                findViewById<EditText>(R.id.et_wt).visibility = View.GONE
            } else if (findViewById<TableRow>(R.id.tr_time1).visibility == View.GONE) {
                // Once tr_time1 is shown, the first bound starts that row and the second bound
                // becomes the closing label.
                findViewById<TableRow>(R.id.tr_time1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_wt_time1).text =
                        findViewById<EditText>(R.id.et_time_range1).getText()
                findViewById<TextView>(R.id.tv_wt_time3).text =
                        findViewById<EditText>(R.id.et_time_range2).getText()
            } else if (findViewById<TableRow>(R.id.tr_time2).visibility == View.GONE) {
                // With tr_time2 shown, the second bound starts that row and the third bound closes
                // the list.
                findViewById<TableRow>(R.id.tr_time2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_wt_time2).text =
                        findViewById<EditText>(R.id.et_time_range2).getText()
                findViewById<TextView>(R.id.tv_wt_time3).text =
                        findViewById<EditText>(R.id.et_time_range3).getText()

                // The last row is now shown, so the next click takes the remove branch.
                timeAddEnabled = false
                findViewById<ImageButton>(R.id.b_add_wt).setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_remove_black_24dp)
                )
            }
        } else {
            // Find which one and remove it

            if (findViewById<TableRow>(R.id.tr_time2).visibility == View.VISIBLE) {
                // Removing tr_time2 makes the second bound the closing label again.
                findViewById<TableRow>(R.id.tr_time2).visibility = View.GONE
                findViewById<TextView>(R.id.tv_wt_time3).text =
                        findViewById<EditText>(R.id.et_time_range2).getText()
            } else if (findViewById<TableRow>(R.id.tr_time1).visibility == View.VISIBLE) {
                // Removing tr_time1 makes the first bound the closing label.
                findViewById<TableRow>(R.id.tr_time1).visibility = View.GONE
                findViewById<TextView>(R.id.tv_wt_time3).text =
                        findViewById<EditText>(R.id.et_time_range1).getText()
            } else if (findViewById<TableLayout>(R.id.tl_time_range).visibility == View.VISIBLE) {
                //Back to single rate
                findViewById<TableLayout>(R.id.tl_time_range).visibility = View.GONE
                // Clearing the flag here keeps setWaitingVisible and the next save choosing the
                // single rate.
                selectedTariff.timeRangeSwitch = false
                findViewById<EditText>(R.id.et_wt).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_wt).setText(
                    findViewById<EditText>(R.id.et_wt1).getText()
                )

                // The method is back in the starting state, so the next click reopens the table.
                timeAddEnabled = true
                findViewById<ImageButton>(R.id.b_add_wt).setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_add_black_24dp)
                )
            }
        }
    }

    /**
     * Searches from the last row backwards, so rows are removed in the opposite order to
     * addDistanceRange. The boundary before the removed row becomes the closing label. Example:
     * with tr_sub2 and tr_sub4 shown, a click hides tr_sub4 and the closing label shows
     * et_distance_range1.
     */
    private fun removeDistanceRange(view: View) {
        // Hides the last visible distance range, checking from the back
        if (findViewById<TableRow>(R.id.tr_sub10).visibility == View.VISIBLE) {
            findViewById<TableRow>(R.id.tr_sub10).visibility = View.GONE
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range4).getText()
            // Removing the fifth row makes room for another, so the add button, which was made
            // INVISIBLE when all five rows were shown, comes back.
            findViewById<ImageButton>(R.id.b_range0).visibility = View.VISIBLE
        } else if (findViewById<TableRow>(R.id.tr_sub8).visibility == View.VISIBLE) {
            findViewById<TableRow>(R.id.tr_sub8).visibility = View.GONE
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range3).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub6).visibility == View.VISIBLE) {
            findViewById<TableRow>(R.id.tr_sub6).visibility = View.GONE
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range2).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub4).visibility == View.VISIBLE) {
            findViewById<TableRow>(R.id.tr_sub4).visibility = View.GONE
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range1).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.VISIBLE) {
            findViewById<TableRow>(R.id.tr_sub2).visibility = View.GONE
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range).getText()
            // With no extra rows left there is nothing to remove. INVISIBLE keeps the button's
            // space.
            findViewById<ImageButton>(R.id.b7).visibility = View.INVISIBLE
        }
    }

    /**
     * Searches from the first row forwards and shows the first hidden one. The previous boundary
     * becomes that row's start label and the new boundary becomes the closing label. Example: with
     * no extra rows shown, a click shows tr_sub2, labels it from et_distance_range, and closes the
     * chain at et_distance_range1.
     */
    private fun addDistanceRange(view: View) {
        // Shows the next hidden distance range, checking from the front
        if (findViewById<TableRow>(R.id.tr_sub2).visibility == View.GONE) {
            findViewById<TableRow>(R.id.tr_sub2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFromRange6).text =
                    findViewById<EditText>(R.id.et_distance_range).getText()
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range1).getText()
            // After the first extra row is shown, there is one that can be removed.
            findViewById<ImageButton>(R.id.b7).visibility = View.VISIBLE
        } else if (findViewById<TableRow>(R.id.tr_sub4).visibility == View.GONE) {
            findViewById<TableRow>(R.id.tr_sub4).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFromRange7).text =
                    findViewById<EditText>(R.id.et_distance_range1).getText()
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range2).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub6).visibility == View.GONE) {
            findViewById<TableRow>(R.id.tr_sub6).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFromRange9).text =
                    findViewById<EditText>(R.id.et_distance_range2).getText()
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range3).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub8).visibility == View.GONE) {
            findViewById<TableRow>(R.id.tr_sub8).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFromRange11).text =
                    findViewById<EditText>(R.id.et_distance_range3).getText()
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range4).getText()
        } else if (findViewById<TableRow>(R.id.tr_sub10).visibility == View.GONE) {
            findViewById<TableRow>(R.id.tr_sub10).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFromRange13).text =
                    findViewById<EditText>(R.id.et_distance_range4).getText()
            findViewById<TextView>(R.id.tv_to_distrange8).text =
                    findViewById<EditText>(R.id.et_distance_range5).getText()
            // All five extra rows are shown, so the add button is hidden while keeping its space.
            findViewById<ImageButton>(R.id.b_range0).visibility = View.INVISIBLE
        }
    }

    /**
     * Only the field's visibility changes. saveTariff still reads and parses et_flagfall while it
     * is hidden.
     */
    private fun setInitialRateVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<EditText>(R.id.et_flagfall).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The whole distance table, with its rates and boundaries, is hidden or shown as one block.
     * Its values are still read on save.
     */
    private fun setDistanceVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<TableLayout>(R.id.ll_distance).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Called from the switch listener, including when populateViews changes the checked state. It
     * must not read the table's visibility, because hiding the table on switch-off would then look
     * like ranges being turned off.
     */
    private fun setWaitingVisible(compoundButton: CompoundButton, visible: Boolean) {
        // Chooses between the single rate and the range table from timeRangeSwitch of
        // selectedTariff, which toggleTimeRange keeps in step with the table, not from the table's
        // current visibility. Switching off hides both and the add button.
        findViewById<EditText>(R.id.et_wt).visibility = if (visible) (if (!selectedTariff.timeRangeSwitch) View.VISIBLE else View.GONE)  else View.GONE
        findViewById<TableLayout>(R.id.tl_time_range).visibility = if (visible) (if (selectedTariff.timeRangeSwitch) View.VISIBLE else View.GONE) else View.GONE
        findViewById<ImageButton>(R.id.b_add_wt).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The minimum rate is hidden but still read on save.
     */
    private fun setMinimumVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<EditText>(R.id.et_min_rate).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The maximum rate is hidden but still read on save.
     */
    private fun setMaximumVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<EditText>(R.id.et_max_rate).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The tax rate is hidden but still read on save.
     */
    private fun setTaxVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<EditText>(R.id.et_tax).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The extras switch controls only this text view. No value is read from it on save.
     */
    private fun setExtrasVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<TextView>(R.id.ll_extras).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Hiding the advanced section also hides the increment field, which saveTariff still parses as
     * an Int.
     */
    private fun setAdvancedVisible(compoundButton: CompoundButton, visible: Boolean) {
        findViewById<LinearLayout>(R.id.ll_advanced).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
