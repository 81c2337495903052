package app.settings.ui;

import com.fenmemex.taximeter.Agent;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Type of the stored agent list, used to deserialize its JSON.
public final class AgentListType extends TypeToken<ArrayList<Agent>> {
    /**
     * Package-private constructor, so only code in this package creates instances.
     */
    AgentListType() {

    }
}
