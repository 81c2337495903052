package app.settings.ui;

import com.fenmemex.taximeter.Extra;

import e9.a_2;

import java.util.ArrayList;

// Type of the stored extra list, used to deserialize its JSON.
public final class ExtraListType extends a_2<ArrayList<Extra>> {
    /**
     * Constructor is package-private, so only this package can create one.
     */
    ExtraListType() {

    }
}
