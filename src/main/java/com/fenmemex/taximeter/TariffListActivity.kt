/*
 * Shows the tariffs kept in TaxiDataStore as a list and lets the user activate, schedule, reorder,
 * delete, add and upload them, with a banner ad below the list. Every path that changes data runs
 * the same cycle. It edits the shared tariffs list, saves the whole list, then calls loadItems.
 * loadItems rereads the store, lets updateActiveTariff pick the scheduled tariff for the current
 * time and weekday, saves again and redraws every row. Row handlers find their tariff through
 * holder.boundPosition, which each bind refreshes. LATITUDE and LONGITUDE from the launching
 * intent are forwarded to uploads, sign-in and cloud download.
 */
package com.fenmemex.taximeter

import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import app.settings.ui.TariffViewHolder
import app.settings.ui.TimePickerFragment
import app.settings.ui.TaximeterUtils
import app.settings.ui.TaxiDataStore

import java.util.ArrayList
import java.util.Calendar

class TariffListActivity : AppCompatActivity() {

	/**
	 * Looked up lazily, so it must not be touched before setContentView in onCreate.
	 */
	private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerview) }
	/**
	 * Rows in display order; loadItems replaces this field with a fresh list, and the adapter
	 * always reads the field rather than a captured list.
	 */
	private lateinit var tariffs: ArrayList<Tariff>
	private lateinit var context: Context
	private lateinit var adapter: RecyclerView.Adapter<TariffViewHolder>
	private lateinit var database: TaxiDataStore
	private lateinit var firebaseRef: DatabaseReference
	/**
	 * Extras of the launching intent, read only for LATITUDE and LONGITUDE when uploading,
	 * downloading or opening sign-in.
	 */
	private var bundle: Bundle? = null
	private lateinit var adContainer: FrameLayout
	private lateinit var adView: AdView
	/**
	 * Default shared preferences; here they only drive the ad settings read in loadAd.
	 */
	private lateinit var preferences: SharedPreferences


	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme has to be set before super.onCreate and setContentView so the layout inflates
		// with it; 1 selects green, 2 blue, and any other value keeps the theme already in effect.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
			setTheme(R.style.AppThemeGreen)
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
			setTheme(R.style.AppThemeBlue)
		}
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tariff_list)
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		actionBar!!.setDisplayHomeAsUpEnabled(true)

		context = this
		preferences = PreferenceManager.getDefaultSharedPreferences(this)

		bundle = intent.extras

		database = TaxiDataStore(context)
		// Root reference of the Firebase database; uploads are written under taxinet/tariffs.
		firebaseRef = FirebaseDatabase.getInstance().getReference()

		recyclerView.itemAnimator = DefaultItemAnimator()
		recyclerView.setHasFixedSize(true)
		val layoutManager = LinearLayoutManager(context)
		recyclerView.layoutManager = layoutManager

		// Starts empty; the list is first filled by loadItems in onResume, which runs after
		// onCreate, so the first layout shows no rows.
		tariffs = ArrayList()
		// Each row handler below follows the same steps: change the tariff at
		// holder.boundPosition, save the full list, then loadItems so flags, the active tariff and
		// all rows are recomputed.
		adapter = object : RecyclerView.Adapter<TariffViewHolder>() {
			// Flips the Tuesday flag, which updateActiveTariff only checks when today is Tuesday
			// (day 2).
			private fun onToggleTuesday(activity: TariffListActivity, holder: TariffViewHolder, view: View) {
				activity.tariffs[holder.boundPosition].tuesday = !activity.tariffs[holder.boundPosition].tuesday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			private fun onToggleWednesday(activity: TariffListActivity, holder: TariffViewHolder,
											   view: View) {
				activity.tariffs[holder.boundPosition].wednesday = !activity.tariffs[holder.boundPosition].wednesday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			private fun onToggleThursday(activity: TariffListActivity, holder: TariffViewHolder,
											  view: View) {
				activity.tariffs[holder.boundPosition].thursday = !activity.tariffs[holder.boundPosition].thursday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			private fun onToggleFriday(activity: TariffListActivity, holder: TariffViewHolder, view: View) {
				activity.tariffs[holder.boundPosition].friday = !activity.tariffs[holder.boundPosition].friday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			private fun onToggleSaturday(activity: TariffListActivity, holder: TariffViewHolder,
											  view: View) {
				activity.tariffs[holder.boundPosition].saturday = !activity.tariffs[holder.boundPosition].saturday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			// Turning this on shows the time and weekday buttons for the row and lets
			// updateActiveTariff consider the tariff.
			private fun onToggleAuto(activity: TariffListActivity, holder: TariffViewHolder, view: View) {
				activity.tariffs[holder.boundPosition].autoActivate = !activity.tariffs[holder.boundPosition].autoActivate
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			// Sends the row index as POSITION with MODE 1, the same extras addTariff sends for a
			// newly created tariff.
			private fun onOpenTariff(activity: TariffListActivity, holder: TariffViewHolder, v: View) {
				val intent = Intent(activity.context, TariffActivity::class.java)
				intent.putExtra("POSITION", holder.boundPosition)
				intent.putExtra("MODE", 1)
				activity.startActivity(intent)
			}

			// The order of the four entries must match the indexes handled in onMenuItem;
			// returning true consumes the long press.
			private fun onLongClick(activity: TariffListActivity, holder: TariffViewHolder, view: View): Boolean {
				val items = arrayOfNulls<CharSequence>(4)
				items[0] = activity.getString(R.string.delete)
				items[1] = activity.getString(R.string.move_up)
				items[2] = activity.getString(R.string.move_down)
				items[3] = activity.getString(R.string.upload)
				val builder = AlertDialog.Builder(activity)
				builder.setItems(items) { dialog, item -> onMenuItem(activity, holder, dialog, item) }
				builder.show()
				return true
			}

			private fun onMenuItem(activity: TariffListActivity,
										holder: TariffViewHolder, dialog: DialogInterface, item: Int) {
				when (item) {
					0 // DELETE
					-> if (activity.tariffs[holder.boundPosition].active) {
						Toast.makeText(activity.context, R.string.unable_delete, Toast.LENGTH_SHORT)
							.show()
						return
					} else
						activity.database.removeTariff(activity.tariffs[holder.boundPosition].id)

					1 // MOVE UP
					-> activity.database.moveTariffUp(activity.tariffs[holder.boundPosition].id)

					2 // MOVE DOWN
						-> activity.database.moveTariffDown(activity.tariffs[holder.boundPosition].id)

					3 // UPLOAD
					-> {
						// Uploading needs a signed-in user; otherwise sign-in opens and nothing is
						// reloaded.
						val auth: FirebaseAuth = FirebaseAuth.getInstance()
						val user: FirebaseUser? = auth.currentUser
						if (user == null) {
							activity.openSignIn()
							return
						}

						val tariff = activity.tariffs[holder.boundPosition]
						// This changes the list element being uploaded; the local list is reread
						// from the database just after the upload.
						tariff.active = false
						// Falls back to 0.0 when the extra is missing.
						tariff.latitude = activity.bundle!!.getDouble("LATITUDE", 0.0)
						tariff.longitude = activity.bundle!!.getDouble("LONGITUDE", 0.0)
						// push() creates a new child with a generated key, so each upload adds a
						// record instead of overwriting an earlier one.
						activity.firebaseRef.child("taxinet").child("tariffs").push()
							.setValue(tariff)
					}

					else -> return
				}
				// Reached after delete, move and upload; menu indexes outside 0..3 return before
				// this.
				activity.loadItems()
			}

			private fun onToggleSunday(activity: TariffListActivity, holder: TariffViewHolder, view:
			View) {
				activity.tariffs[holder.boundPosition].sunday = !activity.tariffs[holder.boundPosition].sunday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			private fun onToggleMonday(activity: TariffListActivity, holder: TariffViewHolder, view: View) {
				activity.tariffs[holder.boundPosition].monday = !activity.tariffs[holder.boundPosition].monday
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			// holder.calendar was set to the tariff's activationTime in onBindViewHolder, so the
			// picker opens at the stored hour and minute.
			private fun onOpenTime(activity: TariffListActivity, holder: TariffViewHolder,
											onTimeSetListener: OnTimeSetListener, view: View) {
				activity.showTimePicker(view, holder.boundPosition, holder.calendar, onTimeSetListener)
			}

			// Makes the tapped row the only active tariff and clears autoActivate on every tariff.
			// With no scheduled tariff left, updateActiveTariff in loadItems finds no match and
			// keeps this manual choice.
			private fun onActivate(activity: TariffListActivity, holder: TariffViewHolder, view: View) {
				var i = 0
				while (i < activity.tariffs.size) {
					activity.tariffs[i].active = i == holder.boundPosition
					activity.tariffs[i].autoActivate = false
					i++
				}
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			// Keeps the date part of the stored activationTime and replaces only the time of day.
			// For example, a stored 08:15:30 with 17:05 picked becomes 17:05:00 on the same date.
			// Picking a time also switches autoActivate on.
			private fun onTimeSet(holder: TariffViewHolder, activity: TariffListActivity, picker:
			TimePicker?, hour: Int, minute: Int) {
				holder.calendar.set(Calendar.HOUR_OF_DAY, hour)
				holder.calendar.set(Calendar.MINUTE, minute)
				holder.calendar.set(Calendar.SECOND, 0)
				activity.tariffs[holder.boundPosition].activationTime = holder.calendar.timeInMillis
				activity.tariffs[holder.boundPosition].autoActivate = true
				activity.database.saveTariffs(activity.tariffs)
				activity.loadItems()
			}

			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TariffViewHolder {
				val inflater = LayoutInflater.from(parent.context)
				// attachToRoot is false because RecyclerView attaches item views itself.
				val view = inflater.inflate(R.layout.list_item_tariff, parent, false)

				return TariffViewHolder(view)
			}



			override fun onBindViewHolder(holder: TariffViewHolder, position: Int) {
				val activity: TariffListActivity = this@TariffListActivity
				// Handlers bound below read boundPosition when clicked, so it is refreshed on every
				// bind to follow the row's current index.
				holder.boundPosition = holder.adapterPosition

				// One Calendar per holder is reused across binds and is also what the time picker
				// and onTimeSet read and change.
				val calendar = holder.calendar
				calendar.timeInMillis = tariffs[holder.boundPosition].activationTime
				holder.labelView.text = tariffs[holder.boundPosition].name

				if (tariffs[holder.boundPosition].active) {
					holder.activeButton.setImageDrawable(resources
							.getDrawable(R.drawable.ic_check_box_black_24dp))
					// Active rows take the accent color resolved from the current theme, so it
					// follows the green or blue theme chosen in onCreate.
					holder.cardView.setCardBackgroundColor(resources.getColor(TaximeterUtils
						.resolveThemeAttribute(this@TariffListActivity, R.attr.colorAccentMy)))
				} else {
					holder.activeButton.setImageDrawable(resources
							.getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp))
					holder.cardView.setCardBackgroundColor(resources.getColor(R.color.white))
				}

				// The formatted time and the weekday buttons are shown only for scheduled tariffs;
				// the clock icon shows the scheduled state.
				if (tariffs[holder.boundPosition].autoActivate) {
					holder.subtextTime.text = TaximeterUtils.formatAlarmTime(context, holder.calendar)
					holder.subtextTime.visibility = View.VISIBLE

					holder.daysLayout.visibility = View.VISIBLE
					holder.scheduleButton.setImageDrawable(resources
							.getDrawable(R.drawable.baseline_watch_later_black_24))
				} else {
					holder.daysLayout.visibility = View.GONE
					holder.subtextTime.visibility = View.GONE

					holder.scheduleButton.setImageDrawable(resources
							.getDrawable(R.drawable.ic_schedule_black_24dp))
				}

				holder.subtextView.text = tariffs[holder.boundPosition].description

				setDayBackground(holder.sundayButton, tariffs[holder.boundPosition].sunday)
				setDayBackground(holder.mondayButton, tariffs[holder.boundPosition].monday)
				setDayBackground(holder.tuesdayButton, tariffs[holder.boundPosition].tuesday)
				setDayBackground(holder.wednesdayButton, tariffs[holder.boundPosition].wednesday)
				setDayBackground(holder.thursdayButton, tariffs[holder.boundPosition].thursday)
				setDayBackground(holder.fridayButton, tariffs[holder.boundPosition].friday)
				setDayBackground(holder.saturdayButton, tariffs[holder.boundPosition].saturday)

				// Listeners are set again on every bind, replacing those from the holder's
				// previous row; they all resolve the tariff through boundPosition when clicked.
				holder.activeButton.setOnClickListener{ view -> onActivate(activity, holder, view) }

				// Created per bind so it captures this holder; onOpenTime passes it to the picker
				// fragment.
				val onTimeSetListener = OnTimeSetListener { view, hour, minute -> onTimeSet(holder, activity, view, hour, minute) }

				holder.scheduleButton.setOnClickListener { v -> onToggleAuto(activity, holder, v) }

				holder.subtextTime.setOnClickListener { v ->
					onOpenTime(activity, holder, onTimeSetListener, v)
				}
				holder.cardView.setOnClickListener { v -> onOpenTariff(activity, holder, v) }
				holder.sundayButton.setOnClickListener { v -> onToggleSunday(activity, holder, v) }
				holder.mondayButton.setOnClickListener { v -> onToggleMonday(activity, holder, v) }
				holder.tuesdayButton.setOnClickListener { v -> onToggleTuesday(activity, holder, v) }
				holder.wednesdayButton.setOnClickListener { v -> onToggleWednesday(activity, holder, v) }
				holder.thursdayButton.setOnClickListener { v -> onToggleThursday(activity, holder, v) }
				holder.fridayButton.setOnClickListener { v -> onToggleFriday(activity, holder, v) }
				holder.saturdayButton.setOnClickListener { v -> onToggleSaturday(activity, holder, v) }
				holder.cardView.setOnLongClickListener { view -> onLongClick(activity, holder, view) }

				// Set icon based on position
				val iconId = when (position) {
					// Index 0 and any index above 9 use the default icon; addTariff allows at most
					// ten tariffs, so each of rows 0 to 9 gets its own letter icon.
					1 -> R.drawable.ic_b_white_24dp
					2 -> R.drawable.ic_c_white_24dp
					3 -> R.drawable.ic_d_white_24dp
					4 -> R.drawable.ic_e_white_24dp
					5 -> R.drawable.ic_f_white_24dp
					6 -> R.drawable.ic_g_white_24dp
					7 -> R.drawable.ic_h_white
					8 -> R.drawable.ic_i_white
					9 -> R.drawable.ic_j_white
					else -> R.drawable.ic_a_white_24dp // Default icon
				}
				holder.iconView.setImageDrawable(resources.getDrawable(iconId))


			}

			// Resource id 0 removes the background, so an unselected day shows no highlight.
			private fun setDayBackground(button: Button, isActive: Boolean) {
				if (isActive) {
					button.setBackgroundResource(R.drawable.button_shape_yellow3)
				} else {
					button.setBackgroundResource(0)
				}
			}

			// Reads the field on each call, so the list that loadItems puts in its place is
			// counted.
			override fun getItemCount(): Int {
				return tariffs.size
			}
		}

		recyclerView.adapter = adapter

		registerForContextMenu(recyclerView)

		val fab = findViewById<FloatingActionButton>(R.id.fab)
		// Adds a tariff and opens it for editing.
		fab.setOnClickListener { addTariff() }

		// Admob
		MobileAds.initialize(this) {}
		// The AdView is created in code, given its unit id and added to the container before
		// loadAd sets its size and requests an ad.
		adContainer = findViewById(R.id.adView_container)
		adView = AdView(this)
		adView.adUnitId = getString(R.string.banner_ad_unit_id)
		adContainer.addView(adView)
		loadAd()


	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_tariff_list, menu)
		return true
	}

	/**
	 * The ad view is released before the activity is torn down.
	 */
	override fun onDestroy() {
		adView.destroy()
		super.onDestroy()

	}

	/**
	 * Home goes back; download requires a signed-in user, otherwise sign-in opens, and then opens
	 * the cloud list in tariff mode with the stored location.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		if (id == android.R.id.home) {
			onBackPressed()
		} else if (id == R.id.action_download) {
			val auth = FirebaseAuth.getInstance()
			val user = auth.currentUser
			if (user == null) {
				openSignIn()
				return true
			}

			val intent = Intent(context, CloudListActivity::class.java)
			intent.putExtra("MODE", "tariff")
			intent.putExtra("LATITUDE", bundle!!.getDouble("LATITUDE", 0.0))
			intent.putExtra("LONGITUDE", bundle!!.getDouble("LONGITUDE", 0.0))
			context.startActivity(intent)
			return true
		}

		// Any other menu id is left to the default handling.
		return super.onOptionsItemSelected(item)
	}


	/**
	 * Ten tariffs at most, which matches the ten icons in onBindViewHolder.
	 */
	private fun addTariff() {
		if (tariffs.size >= 10) {
			Toast.makeText(context, R.string.maximum_limit, Toast.LENGTH_SHORT).show()
			return
		}

		// A new id and the default name are stored first; the reload then makes the new tariff the
		// last row in tariffs.
		TaximeterUtils.saveTariff(context, false,
				TaximeterUtils.nextTariffId(context),
				getString(R.string.new_tariff))
		loadItems()

		// With three tariffs before adding, the reloaded size is 4, so index 3 is scrolled to and
		// sent as POSITION.
		recyclerView.scrollToPosition(tariffs.size - 1)

		//Open new tariff
		val intent = Intent(context, TariffActivity::class.java)
		intent.putExtra("POSITION", tariffs.size - 1)
		intent.putExtra("MODE", 1)
		startActivity(intent)
	}

	private fun updateActiveTariff() {
		// Activates the auto-activated tariff for today's weekday whose activation time
		// has passed most recently; leaves the active flags untouched if none matches
		val calendar = Calendar.getInstance()
		// Starts as the same object as calendar and is used as a marker: while the two are still
		// equal, no tariff has qualified yet.
		var currentCalendar = calendar
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day is 0 for Sunday through 6 for
		// Saturday, matching the order of the flags checked below.
		val day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		var activeTariff = 0
		for (i in 0 until tariffs.size) {
			if (tariffs[i].autoActivate) {
				// Keeps the tariff's time of day but moves it to today's date, so only times of
				// day are compared.
				val activationCalendar = Calendar.getInstance()
				activationCalendar.timeInMillis = tariffs[i].activationTime
				activationCalendar.set(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

				var qualifies = false
				if (currentCalendar == calendar) { // No matching tariff found yet
                    // The first match only needs a time earlier than now on one of its enabled
                    // weekdays.
                    val hasPassed = activationCalendar.before(calendar)
                    qualifies =
                        hasPassed && 
                            (tariffs[i].sunday && day == 0 || tariffs[i].monday && 
                                    day == 1 || tariffs[i].tuesday && day == 2 || tariffs[i].wednesday &&
                                    day == 3 || tariffs[i].thursday && day == 4 || tariffs[i].friday && day ==
                                    5 || tariffs[i].saturday && day == 6)
				} else {
                    // Later candidates must fall before now and after the best time found so far.
                    // For example, at 14:00 on a Monday with Monday tariffs set for 08:00, 12:00
                    // and 16:00, the 12:00 one wins and the 16:00 one fails.
                    val isAfterLastDate = activationCalendar.before(calendar) && activationCalendar.after(currentCalendar)

					qualifies =
						isAfterLastDate &&
                            (tariffs[i].sunday && day == 0 || tariffs[i].monday && 
                                    day == 1 || tariffs[i].tuesday && day == 2 || tariffs[i].wednesday &&
                                    day == 3 || tariffs[i].thursday && day == 4 || tariffs[i].friday && day ==
                                    5 || tariffs[i].saturday && day == 6)
				}

				if (qualifies) {
					currentCalendar = activationCalendar
					activeTariff = i
				}
			}
		}

		// Active flags change only if some tariff qualified; otherwise the flags as loaded are
		// kept.
		if (calendar != currentCalendar) {
			for (i in tariffs.indices) {
				tariffs[i].active = i == activeTariff
			}
		}

		// The list is saved on every call, whether or not a flag changed.
		database.saveTariffs(tariffs)
	}

	override fun onPause() {
		adView.pause()
		super.onPause()
	}

	override fun onResume() {
		// The reload runs on every resume, so changes stored while another screen was on top are
		// shown.
		loadItems()

		super.onResume()
		adView.resume()
	}

	private fun loadItems() {
		// The old list object is emptied before the field is replaced with the newly loaded list.
		tariffs.clear()
		tariffs = database.loadTariffs()

		// The active tariff is recomputed before notifying, so the redrawn rows show the updated
		// flags.
		updateActiveTariff()

		adapter.notifyDataSetChanged()
	}

	/**
	 * Hour, minute and row position reach the fragment as arguments; the listener is handed over
	 * directly and ends in onTimeSet.
	 */
	private fun showTimePicker(v: View, position: Int, calendar: Calendar, listener: OnTimeSetListener) {
		val newFragment = TimePickerFragment()
		val args = Bundle()
		args.putInt("hour", calendar[Calendar.HOUR_OF_DAY])
		args.putInt("minute", calendar[Calendar.MINUTE])
		args.putInt("position", position)
		newFragment.arguments = args
		newFragment.setOnTimeSetListener(listener)
		newFragment.show(supportFragmentManager, "timePicker")
	}

	private fun loadAd() {
		// Ads load unless ADS_ENABLED is false; AD_TYPE 1 sends the AdMob npa extra to request
		// non-personalized ads.
		if (preferences.getBoolean("ADS_ENABLED", true)) {
			val adType = preferences.getInt("AD_TYPE", 0)
			val rp: AdRequest
			if (adType == 1) {
				val extras = Bundle()
				extras.putString("npa", "1")
				rp = AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
					.build()
			} else {
				rp = AdRequest.Builder().build()
			}

			// Errors while sizing or loading the banner are swallowed, so the list still works
			// without an ad.
			try {
				adView.setAdSize(createAdSize())
				adView.loadAd(rp)
			} catch (e: Exception) {
				// Ignore
			}
		}
	}

	/**
	 * Forwards the stored location to sign-in and starts it with request code 10.
	 */
	private fun openSignIn() {
		//Navigate to sign-in
		val intent = Intent(this@TariffListActivity, SignInActivity::class.java)
		intent.putExtra("LATITUDE", bundle!!.getDouble("LATITUDE", 0.0))
		intent.putExtra("LONGITUDE", bundle!!.getDouble("LONGITUDE", 0.0))
		startActivityForResult(intent, 10)
	}

	private fun createAdSize(): AdSize {
		val display = windowManager.defaultDisplay
		val outMetrics = DisplayMetrics()
		display.getMetrics(outMetrics)

		val widthPixels = outMetrics.widthPixels
		val density = outMetrics.density

		// Adaptive banners take the width in dp: 1080 pixels at density 2.625 gives 411.43,
		// truncated to 411.
		val adWidth = (widthPixels / density).toInt()
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
	}
}
