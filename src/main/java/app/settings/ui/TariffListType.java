package app.settings.ui;

import com.fenmemex.taximeter.Tariff;

import e9.a_2;

import java.util.ArrayList;

// Type of the stored tariff list, used to deserialize its JSON.
public final class TariffListType extends a_2<ArrayList<Tariff>> {
    /**
     * Constructor is package-private; instances come only from within this package.
     */
    TariffListType() {

    }
}
