package app.settings.ui;

import com.fenmemex.taximeter.Booking;

import e9.a_2;

import java.util.ArrayList;

// Type of the stored booking list, used to deserialize its JSON.
public final class BookingListType extends a_2<ArrayList<Booking>> {
    /**
     * Package-private constructor; instances come only from code in this package.
     */
    BookingListType() {

    }
}
