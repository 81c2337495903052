package app.settings.ui;

import com.fenmemex.taximeter.Booking;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type of the stored booking list, used to deserialize its JSON.
public final class BookingListType extends TypeToken<ArrayList<Booking>> {
    /**
     * Package-private constructor; instances come only from code in this package.
     */
    BookingListType() {

    }
}
