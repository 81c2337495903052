package app.settings.ui;

import com.fenmemex.taximeter.Hire;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type of the stored hire list, used to deserialize its JSON.
public final class HireListType extends TypeToken<ArrayList<Hire>> {
    /**
     * Package-private constructor, so only code in this package creates instances.
     */
    HireListType() {

    }
}
