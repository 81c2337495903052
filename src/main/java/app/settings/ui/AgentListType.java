package app.settings.ui;

import com.fenmemex.taximeter.Agent;

import e9.a_2;

import java.util.ArrayList;

// Type of the stored agent list, used to deserialize its JSON.
public final class AgentListType extends a_2<ArrayList<Agent>> {
    /**
     * Package-private constructor, so only code in this package creates instances.
     */
    AgentListType() {

    }
}
