/*
 * Lists the bookings tied to this device's driver token and keeps them in step with the Firebase
 * Realtime Database. onCreate reads the column count, sets up the local TaxiDataStore, the list
 * and the stored message token, then startCloudSync clears the store and listens to
 * taxinet/bookings filtered by that token. Each child event writes through to the store and to
 * listItems, re-sorts newest first and refreshes the adapter built in onCreateView. Tapping a row
 * opens BookingActivity for that booking's id; a long press asks for confirmation and then deletes
 * the booking from both store and list. onDestroy detaches the cloud listener.
 */
package com.fenmemex.taximeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import app.settings.ui.BookingViewHolder;
import app.settings.ui.TaxiDataStore;
import app.settings.ui.TaximeterUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public final class BookingFragment extends Fragment {
  public static final Companion companion = new Companion();

  /**
   * Only ever cleared, in onDestroyView.
   */
  public Map<Integer, View> viewCache;
  /**
   * Comes from the "column-count" argument; a value of 1 or less gives a single-column linear
   * list, and larger values give a grid.
   */
  private int columnCount;
  private OnListFragmentInteractionListener listener;
  private FirebaseAuth auth;
  /**
   * Driver token from the default shared preferences, used both as the query filter and as the
   * check inside every child callback.
   */
  private String messageToken;
  private TaxiDataStore bookingStore;
  /**
   * Shared by the adapter and the cloud callbacks; the adapter reads this field on each bind, so
   * replacing the list in startCloudSync is seen without rebuilding the adapter.
   */
  private ArrayList<Booking> listItems;
  private RecyclerView.Adapter<BookingViewHolder> adapter;
  /**
   * Kept together with cloudQuery so that onDestroy can detach the same listener from the same
   * query.
   */
  private ChildEventListener cloudListener;
  private Query cloudQuery;

  public BookingFragment() {
    this.viewCache = new LinkedHashMap<>();
    this.columnCount = 1;
    this.messageToken = "";
  }

  /**
   * Both dialog buttons share one listener, and onDeleteConfirmed acts only on the positive one.
   * Returning true consumes the long press, so the row's ordinary click does not also fire.
   */
  private static final boolean onItemLongClick(RecyclerView recyclerView,
                                               BookingFragment fragment,
                                               BookingViewHolder holder,
                                               RecyclerView.Adapter<BookingViewHolder> listAdapter, View view) {
    DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
            BookingFragment.onDeleteConfirmed(fragment, holder, listAdapter, dialog, which);
    AlertDialog.Builder builder = new AlertDialog.Builder(recyclerView.getContext());
    builder.setMessage(recyclerView.getContext().getString(R.string.deleteMsg))
            .setPositiveButton(recyclerView.getContext().getString(R.string.yes), dialogClickListener)
            .setNegativeButton(recyclerView.getContext().getString(R.string.no), dialogClickListener).show();
    return true;
  }

  private static final void onDeleteConfirmed(BookingFragment fragment,
                                              BookingViewHolder holder,
                                              RecyclerView.Adapter<BookingViewHolder> listAdapter,
                                              DialogInterface dialog,
                                              int which) {
    // Booking does not override equals, so listItems.remove matches only the exact object bound to
    // this holder, not another booking with the same id.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // The row leaves the list, and the adapter is refreshed, only when the store reports that it was deleted.
      if (fragment.bookingStore.deleteBooking(holder.getItem().getId())
              && fragment.listItems.remove(holder.getItem()))
        listAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Sends the booking id as the "ID" extra and starts BookingActivity under request code 205.
   */
  private static final void onItemClick(RecyclerView recyclerView, BookingViewHolder holder,
                                        BookingFragment fragment, View view) {
    Intent intent = new Intent(recyclerView.getContext(), BookingActivity.class);
    intent.putExtra("ID", holder.getItem().getId());
    fragment.startActivityForResult(intent, 205);
  }

  private final void sortBookings() {
    if (this.listItems != null) {
      // Sorts in place, so the list must be refreshed through the adapter afterwards, as every
      // caller does.
      Collections.sort(this.listItems, (booking0, booking1) -> BookingFragment.compareByCreated(booking0, booking1));
    }
  }

  // Newest bookings first
  private static final int compareByCreated(Booking booking0, Booking booking1) {
    // Only the sign of the long difference is used, so large gaps are never narrowed into an int.
    // Example: created values 2000 and 1000 give a difference of 1000, the result is -1, and the
    // newer booking0 comes first.
    long difference = booking0.getCreated() - booking1.getCreated();
    int compare = 0;
    if (difference < 0) {
      compare = 1;
    } else if (difference > 0) {
      compare = -1;
    }
    return compare;
  }

  private final void startCloudSync() {
    // auth is set in onCreate before this runs. With no signed-in user nothing happens and
    // listItems stays the empty list made in onCreate.
    FirebaseAuth firebaseAuth = this.auth;

    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

    if (firebaseUser != null) {
      firebaseUser.getUid();
      DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
      // The local store is emptied so it is rebuilt only from the matching cloud bookings
      // delivered below.
      bookingStore.clearBookings();
      Toast.makeText(getContext(), this.getString(R.string.syncing_data), Toast.LENGTH_SHORT).show();
      Query query = mDatabase.child("taxinet").child(
              "bookings").orderByChild("driverToken").equalTo(this.messageToken);
      // A fresh list, filled only by onChildAdded, which Firebase calls once for each existing
      // match and again for each later one.
      this.listItems = new ArrayList<>();

      this.cloudListener = new ChildEventListener() {
        // Errors and cancellation are ignored, so the list simply stops updating.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
          Booking booking = dataSnapshot.getValue(Booking.class);
          if (booking != null) { //VERIFY DRIVER TOKEN IS THE SAME SO THAT ADD OR MODIFY REMOVE OTHER DRIVERS DATA
            if (Objects.equals(booking.getDriverToken(), messageToken)) {
              // Upsert: a booking the store cannot update is added instead. This keeps the store
              // in step even if the change arrives for a booking it never held.
              if (!bookingStore.updateBooking(booking)) {
                bookingStore.addBooking(booking);
              }
              // The row with the same id is replaced, wherever it stands in the list.
              for (int index = 0; index < listItems.size(); index++) {
                if (Objects.equals(listItems.get(index).getId(),
                        booking.getId())) {
                  listItems.remove(index);
                  listItems.add(index, booking);
                  sortBookings();
                }
              }
              adapter.notifyDataSetChanged();
            }
          }
        }

        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
          Booking booking = dataSnapshot.getValue(Booking.class);
          if (booking != null) { //VERIFY DRIVER TOKEN IS THE SAME SO THAT ADD OR MODIFY REMOVE OTHER DRIVERS DATA
            if (Objects.equals(booking.getDriverToken(), messageToken)) {
              if (!bookingStore.updateBooking(booking)) {
                bookingStore.addBooking(booking);
              }
              // Appended without a duplicate check, then sortBookings moves it into its
              // newest-first place.
              listItems.add(booking);
              sortBookings();
              adapter.notifyDataSetChanged();
            }
          }
        }

        // Query order does not matter here because display order comes from sortBookings, so moves
        // need no handling.
        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
          Booking booking = dataSnapshot.getValue(Booking.class);
          if (booking != null) { //VERIFY DRIVER TOKEN IS THE SAME SO THAT ADD OR MODIFY REMOVE OTHER DRIVERS DATA
            if (Objects.equals(booking.getDriverToken(), messageToken)) {
              bookingStore.deleteBooking(booking.getId());
              // Only the first row with the matching id is removed; the break ends the scan there.
              for (int index = 0; index < listItems.size(); index++) {
                if (Objects.equals(listItems.get(index).getId(),
                        booking.getId())) {
                  listItems.remove(index);
                  break;
                }
              }
              adapter.notifyDataSetChanged();
            }
          }
        }
      };
      query.addChildEventListener(cloudListener);
      this.cloudQuery = query;
    }
  }

  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // The view hierarchy of fragment_booking_list is created here; the calls that follow set up
    // its child with id bookingList.
    View view = inflater.inflate(R.layout.fragment_booking_list, container, false);

    DefaultItemAnimator animator = new DefaultItemAnimator();
    ((RecyclerView) view.findViewById(R.id.bookingList)).setItemAnimator(animator);
    ((RecyclerView) view.findViewById(R.id.bookingList)).hasFixedSize();
    ((RecyclerView) view.findViewById(R.id.bookingList)).setLayoutManager(
            new LinearLayoutManager(getContext()));


    // Set the adapter
    if (view instanceof RecyclerView) {
      Context context = view.getContext();
      RecyclerView recyclerView = (RecyclerView) view;
      // A missing "column-count" argument reads as 0 and falls into this linear branch, like the
      // default of 1.
      if (this.columnCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        recyclerView.setLayoutManager(new GridLayoutManager(context, this.columnCount));
      }
      if (this.listItems != null) {
        adapter = new RecyclerView.Adapter<BookingViewHolder>() {

          @NonNull
          @Override
          public BookingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_booking,
                            parent, false);
            return new BookingViewHolder(view);
          }

          @Override
          public void onBindViewHolder(@NonNull final BookingViewHolder holder, int position) {
            // The adapter position, not the position argument, is used to store on the holder and
            // to index listItems.
            holder.setPosition(holder.getAdapterPosition());
            holder.setItem(listItems.get(holder.getAdapterPosition()));
            String tariffText = getString(R.string.from) + ": " + holder.getItem().getPickAddress() + "\n" +
                    "To" + ": " + holder.getItem().getDropAddress();

            holder.getLabelView().setText(tariffText);

            String remark = getString(R.string.not_available);
            // Example: a status of 3 gives the on-route label, while 7 matches none of the
            // branches and keeps not_available.
            if (holder.getItem().getBookingStatus() == 0) {
              remark = getString(R.string.failed);
            } else if (holder.getItem().getBookingStatus() == 1) {
              remark = getString(R.string.success);
            } else if (holder.getItem().getBookingStatus() == 2) {
              remark = getString(R.string.not_dispatched);
            } else if (holder.getItem().getBookingStatus() == 3) {
              remark = getString(R.string.onroute);
            } else if (holder.getItem().getBookingStatus() == 4) {
              remark = getString(R.string.onboard);
            } else if (holder.getItem().getBookingStatus() == 5) {
              remark = getString(R.string.cancelled);
            }

            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(holder.getItem().getFromTime());
            // A fromTime of 0 is formatted as the start of the epoch rather than treated as
            // missing.
            String tariffDetails = "Booked on: "
                    + TaximeterUtils.INSTANCE.formatAlarmDate(recyclerView.getContext(), startTime) + " " +
                    TaximeterUtils.INSTANCE.formatAlarmTime(recyclerView.getContext(), startTime) + "\n" + "Status: " + remark;

            holder.getSubtextView().setText(tariffDetails);
            // Listeners are set again on every bind so they capture the holder's current item.
            // Inside the adapter, this is the adapter itself, passed so that a confirmed delete
            // can refresh it.
            holder.getCardView().setOnLongClickListener(view -> BookingFragment.onItemLongClick(recyclerView, BookingFragment.this,
                    holder,
                    this, view));
            holder.getCardView().setOnClickListener(view -> BookingFragment.onItemClick(recyclerView, holder, BookingFragment.this,
                    view));
            holder.getHireEditText().setVisibility(View.GONE);
          }

          @Override
          public int getItemCount() {
            // Returns 0 instead of failing if listItems is ever null.
            return listItems != null ?
                    listItems.size()
                    : 0;
          }
        };
        ((RecyclerView) view.findViewById(R.id.bookingList)).setAdapter(this.adapter);
      }
    }

    return view;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The host must implement OnListFragmentInteractionListener, or attaching fails with a
    // RuntimeException; the interface declares no methods.
    if (context instanceof OnListFragmentInteractionListener)
      this.listener = (OnListFragmentInteractionListener) context;
    else
      throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    if (args != null)
      this.columnCount = args.getInt("column-count");

    // The order matters: startCloudSync at the end reads auth, bookingStore, listItems and
    // messageToken, so all four must be set first.
    this.auth = FirebaseAuth.getInstance();
    this.bookingStore = new TaxiDataStore(getContext());
    this.listItems = new ArrayList<>();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.requireContext());
    // Falls back to an empty token when none is stored.
    String token = preferences.getString("message_token", "");
    Objects.requireNonNull(token);
    this.messageToken = token;
    this.startCloudSync();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the cloud updates that onCreate started.
    if (this.cloudQuery != null)
      this.cloudQuery.removeEventListener(this.cloudListener);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the host reference so that the detached fragment does not keep the activity alive.
    this.listener = null;
  }

  public void clearViewCache() {
    this.viewCache.clear();
  }

  public interface OnListFragmentInteractionListener {

  }

  public static final class Companion {
    private Companion() {
    }
  }
}
