package app.settings.ui;

import com.fenmemex.taximeter.Extra;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type of the stored extra list, used to deserialize its JSON.
public final class ExtraListType extends TypeToken<ArrayList<Extra>> {
    /**
     * Constructor is package-private, so only this package can create one.
     */
    ExtraListType() {

    }
}
