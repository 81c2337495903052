package app.settings.ui;

import com.fenmemex.taximeter.Hire;

import e9.a_2;

import java.util.ArrayList;

// Type of the stored hire list, used to deserialize its JSON.
public final class HireListType extends a_2<ArrayList<Hire>> {
    /**
     * Package-private constructor, so only code in this package creates instances.
     */
    HireListType() {

    }
}
