package app.settings.ui;

import com.fenmemex.taximeter.Tariff;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type of the stored tariff list, used to deserialize its JSON.
public final class TariffListType extends TypeToken<ArrayList<Tariff>> {
    /**
     * Constructor is package-private; instances come only from within this package.
     */
    TariffListType() {

    }
}
