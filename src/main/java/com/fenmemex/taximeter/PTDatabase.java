/*
 * Persists five separate lists (hires, agents, tariffs, extras and calls) as Gson JSON strings in
 * SharedPreferences, each list in its own preferences file under a key of the same name. Every
 * operation reads and deserializes the whole list, changes it in memory and serializes the whole
 * list back, so nothing is cached between calls and the Context is the only shared state. Failures
 * are absorbed: readers return null and writers return false. Entries are found by a linear scan
 * that stops at the first match. Hires alone receive creation and modification timestamps.
 */
package com.fenmemex.taximeter;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

class PTDatabase {

    /**
     * Used only to open the preferences files on each read and write, so every call works on
     * whatever JSON is stored at that moment.
     */
    private Context context;

    PTDatabase(Context context) {
        this.context = context;
    }

    /**
     * Appends at the end of the stored list and stamps both times with the current clock; the id
     * is neither assigned nor checked, so a duplicate id leaves two entries and every lookup by id
     * then reaches only the first.
     */
    boolean addHire(Hire hire) {
        try {
            ArrayList<Hire> arrayListHire = getArrayListHire();
            // Null comes back when nothing was saved yet or the stored text could not be read, and
            // either way the list written below then holds only this hire.
            if (arrayListHire == null) {
                arrayListHire = new ArrayList<>();
            }
            // The clock is read twice, so created and modified may differ by a millisecond.
            hire.setLongCreated(Calendar.getInstance().getTimeInMillis());
            hire.setLongModified(Calendar.getInstance().getTimeInMillis());
            arrayListHire.add(hire);
            return saveArrayListHire(arrayListHire);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the first stored hire whose id matches and refreshes only its modified time; the
     * created time is whatever the passed object carries. It never inserts: with no match or no
     * stored list it returns false and writes nothing.
     */
    boolean appendHire(Hire hire) {
        try {
            ArrayList<Hire> arrayListHire = getArrayListHire();
            if (arrayListHire != null) {
                for (int i = 0; i < arrayListHire.size(); i++) {
                    if (arrayListHire.get(i).getId() == hire.getId()) {
                        // Removing and re-adding at the same index keeps list order, e.g.
                        // replacing the hire at index 2 of five leaves it at index 2.
                        arrayListHire.remove(i);
                        hire.setLongModified(Calendar.getInstance().getTimeInMillis());
                        arrayListHire.add(i, hire);
                        return saveArrayListHire(arrayListHire);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first hire with this id, or null when none matches or reading fails; the object
     * is newly deserialized, so editing it changes storage only after it is passed to appendHire.
     */
    Hire getHire(int id) {
        try {
            ArrayList<Hire> arrayListHire = getArrayListHire();
            if (arrayListHire != null) {
                for (int i = 0; i < arrayListHire.size(); i++) {
                    if (arrayListHire.get(i).getId() == id) {
                        return arrayListHire.get(i);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Removes only the first entry with this id and rewrites the whole list; returns false without
     * writing when no entry matches.
     */
    boolean deleteHire(int id) {
        try {
            ArrayList<Hire> arrayListHire = getArrayListHire();
            if (arrayListHire != null) {
                for (int i = 0; i < arrayListHire.size(); i++) {
                    if (arrayListHire.get(i).getId() == id) {
                        arrayListHire.remove(i);
                        return saveArrayListHire(arrayListHire);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Gson yields null for the empty default string, so callers must treat null as well as an
     * empty list as "no hires".
     */
    ArrayList<Hire> getArrayListHire() {
        Gson gson = new Gson();
        ArrayList<Hire> hires = null;
        try {
            hires = gson.fromJson(getStringJsonfromSharedPreferences(), new TypeToken<ArrayList<Hire>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
        return hires;
    }

    /**
     * Overwrites the entire stored hire list, so any hire not in listHire is gone after this call.
     */
    boolean saveArrayListHire(ArrayList<Hire> listHire) {
        Gson gson = new Gson();
        try {
            return saveStringJsontoSharedPreferences(gson.toJson(listHire));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The default "" stands for "never saved"; a thrown exception gives null instead, and Gson
     * turns either into a null list.
     */
    private String getStringJsonfromSharedPreferences() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListHire", Context.MODE_PRIVATE);
            return sharedPreferences.getString("arrayListHire", "");
        } catch (Exception e) {
            return null;
        }
    }

    private boolean saveStringJsontoSharedPreferences(String jsonObject) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListHire", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPreferences.edit();
            preferences.putString("arrayListHire", jsonObject);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so true means the change was queued, not that it reached disk.
            preferences.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends without checking for an existing user id and, unlike addHire, sets no timestamps.
     */
    boolean addAgent(Agent agent) {
        try {
            ArrayList<Agent> arrayListAgent = getArrayListAgent();
            if (arrayListAgent == null) {
                arrayListAgent = new ArrayList<>();
            }
            arrayListAgent.add(agent);
            return saveArrayListAgent(arrayListAgent);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Agents are keyed by user id compared with equals, so two distinct String objects with the
     * same text match. The replacement keeps its index; with no match the method returns false and
     * stores nothing.
     */
    boolean appendAgent(Agent agent) {
        try {
            ArrayList<Agent> arrayListAgent = getArrayListAgent();
            if (arrayListAgent != null) {
                for (int i = 0; i < arrayListAgent.size(); i++) {
                    // equals is called on the stored agent's id, so a null id in the argument
                    // simply fails to match, while a null stored id throws and the catch returns
                    // false.
                    if (arrayListAgent.get(i).getUserId().equals(agent.getUserId())) {
                        arrayListAgent.remove(i);
                        arrayListAgent.add(i, agent);
                        return saveArrayListAgent(arrayListAgent);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first agent whose user id equals userId, or null; the result is a fresh copy
     * with no link to the stored text.
     */
    Agent getAgent(String userId) {
        try {
            ArrayList<Agent> arrayListAgent = getArrayListAgent();
            if (arrayListAgent != null) {
                for (int i = 0; i < arrayListAgent.size(); i++) {
                    if (arrayListAgent.get(i).getUserId().equals(userId)) {
                        return arrayListAgent.get(i);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Deletes only the first agent with this user id; false when none matches or the list is empty
     * or unreadable.
     */
    boolean deleteAgent(String userId) {
        try {
            ArrayList<Agent> arrayListAgent = getArrayListAgent();
            if (arrayListAgent != null) {
                for (int i = 0; i < arrayListAgent.size(); i++) {
                    if (arrayListAgent.get(i).getUserId().equals(userId)) {
                        arrayListAgent.remove(i);
                        return saveArrayListAgent(arrayListAgent);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Same contract as the hire reader: an empty store or unparsable text gives null.
     */
    private ArrayList<Agent> getArrayListAgent() {
        Gson gson = new Gson();
        ArrayList<Agent> agents = null;
        try {
            agents = gson.fromJson(getStringJsonAgentsSharedPreferences(), new TypeToken<ArrayList<Agent>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
        return agents;
    }

    /**
     * Replaces the whole stored agent list with the serialized argument.
     */
    private boolean saveArrayListAgent(ArrayList<Agent> arrayListAgent) {
        Gson gson = new Gson();
        try {
            return saveStringJsonAgentsSharedPreferences(gson.toJson(arrayListAgent));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The agent list lives in its own preferences file, so clearing or corrupting another list's
     * file leaves it untouched.
     */
    private String getStringJsonAgentsSharedPreferences() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListAgent", Context.MODE_PRIVATE);
            return sharedPreferences.getString("arrayListAgent", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true once the edit is queued with apply(); disk errors are not reported here.
     */
    private boolean saveStringJsonAgentsSharedPreferences(String jsonAgents) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListAgent", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPreferences.edit();
            preferences.putString("arrayListAgent", jsonAgents);
            preferences.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the tariff at the end, which is also its position for moveUpTariff and moveDownTariff;
     * ids are not checked for uniqueness.
     */
    boolean addTariff(Tariff tariff) {
        try {
            ArrayList<Tariff> arrayListTariff = getArrayListTariff();
            if (arrayListTariff == null) {
                arrayListTariff = new ArrayList<>();
            }
            arrayListTariff.add(tariff);
            return saveArrayListTariff(arrayListTariff);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the first tariff with the same id at its current index, so the user's ordering
     * survives an edit; false and no write when the id is absent.
     */
    boolean appendTariff(Tariff tariff) {
        try {
            ArrayList<Tariff> arrayListTariff = getArrayListTariff();
            if (arrayListTariff != null) {
                for (int i = 0; i < arrayListTariff.size(); i++) {
                    if (arrayListTariff.get(i).getId() == tariff.getId()) {
                        arrayListTariff.remove(i);
                        arrayListTariff.add(i, tariff);
                        return saveArrayListTariff(arrayListTariff);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Removes the first tariff with this id; entries after it shift down one index.
     */
    boolean deleteTariff(int id) {
        try {
            ArrayList<Tariff> arrayListTariff = getArrayListTariff();
            if (arrayListTariff != null) {
                for (int i = 0; i < arrayListTariff.size(); i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        arrayListTariff.remove(i);
                        return saveArrayListTariff(arrayListTariff);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Swaps the matched tariff with the one before it, e.g. order [A, B, C] with B's id becomes
     * [B, A, C] and is saved.
     */
    boolean moveUpTariff(int id) {
        try {
            ArrayList<Tariff> arrayListTariff = getArrayListTariff();
            if (arrayListTariff != null) {
                for (int i = 0; i < arrayListTariff.size(); i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        // The first tariff cannot move up, so index 0 returns false without
                        // writing.
                        if (i > 0) {
                            Tariff tariff = arrayListTariff.get(i);
                            arrayListTariff.set(i, arrayListTariff.get(i - 1));
                            arrayListTariff.set(i - 1, tariff);
                            return saveArrayListTariff(arrayListTariff);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Swaps the matched tariff with the one after it, e.g. [A, B, C] with B's id becomes [A, C,
     * B].
     */
    boolean moveDownTariff(int id) {
        try {
            ArrayList<Tariff> arrayListTariff = getArrayListTariff();
            if (arrayListTariff != null) {
                for (int i = 0; i < arrayListTariff.size(); i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        // For the last tariff i equals size - 1, so the method returns false and
                        // the stored order stays as it is.
                        if (i < arrayListTariff.size() - 1) {
                            Tariff tariff = arrayListTariff.get(i);
                            arrayListTariff.set(i, arrayListTariff.get(i + 1));
                            arrayListTariff.set(i + 1, tariff);
                            return saveArrayListTariff(arrayListTariff);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The returned order is the stored order that the move methods change; null means nothing
     * stored or unreadable JSON.
     */
    ArrayList<Tariff> getArrayListTariff() {
        Gson gson = new Gson();
        ArrayList<Tariff> arrayListTariff = null;
        try {
            arrayListTariff = gson.fromJson(getStringJsonTariffsSharedPreferences(), new TypeToken<ArrayList<Tariff>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
        return arrayListTariff;
    }

    /**
     * Writes the caller's list verbatim, so a reordered or filtered list passed here becomes the
     * new stored order.
     */
    boolean saveArrayListTariff(ArrayList<Tariff> arrayListTariff) {
        Gson gson = new Gson();
        try {
            return saveStringJsonTariffsSharedPreferences(gson.toJson(arrayListTariff));
        } catch (Exception e) {
            return false;
        }
    }

    private String getStringJsonTariffsSharedPreferences() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListTariff", Context.MODE_PRIVATE);
            return sharedPreferences.getString("arrayListTariff", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * apply() makes the new JSON visible to the next read in this process right away, even before
     * it is on disk.
     */
    private boolean saveStringJsonTariffsSharedPreferences(String jsonTariffs) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListTariff", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPreferences.edit();
            preferences.putString("arrayListTariff", jsonTariffs);
            preferences.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends the extra at the end; an unreadable or empty store restarts from an empty list.
     */
    boolean addExtra(Extra extra) {
        try {
            ArrayList<Extra> arrayListExtra = getArrayListExtra();
            if (arrayListExtra == null) {
                arrayListExtra = new ArrayList<>();
            }
            arrayListExtra.add(extra);
            return saveArrayListExtra(arrayListExtra);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Swaps in the new extra at the first matching id's index; returns false when no stored extra
     * has that id.
     */
    boolean appendExtra(Extra extra) {
        try {
            ArrayList<Extra> arrayListExtra = getArrayListExtra();
            if (arrayListExtra != null) {
                for (int i = 0; i < arrayListExtra.size(); i++) {
                    if (arrayListExtra.get(i).getId() == extra.getId()) {
                        arrayListExtra.remove(i);
                        arrayListExtra.add(i, extra);
                        return saveArrayListExtra(arrayListExtra);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Deletes the first extra with this id and saves; a missing id leaves storage unchanged.
     */
    boolean deleteExtra(int id) {
        try {
            ArrayList<Extra> arrayListExtra = getArrayListExtra();
            if (arrayListExtra != null) {
                for (int i = 0; i < arrayListExtra.size(); i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        arrayListExtra.remove(i);
                        return saveArrayListExtra(arrayListExtra);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Moves an extra one place toward the front; the head of the list returns false, e.g. in [X,
     * Y] moving X up fails and moving Y up gives [Y, X].
     */
    boolean moveUpExtra(int id) {
        try {
            ArrayList<Extra> arrayListExtra = getArrayListExtra();
            if (arrayListExtra != null) {
                for (int i = 0; i < arrayListExtra.size(); i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        if (i > 0) {
                            Extra extra = arrayListExtra.get(i);
                            arrayListExtra.set(i, arrayListExtra.get(i - 1));
                            arrayListExtra.set(i - 1, extra);
                            return saveArrayListExtra(arrayListExtra);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Moves an extra one place toward the end; the tail returns false, e.g. in [X, Y] moving Y
     * down fails.
     */
    boolean moveDownExtra(int id) {
        try {
            ArrayList<Extra> arrayListExtra = getArrayListExtra();
            if (arrayListExtra != null) {
                for (int i = 0; i < arrayListExtra.size(); i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        if (i < arrayListExtra.size() - 1) {
                            Extra extra = arrayListExtra.get(i);
                            arrayListExtra.set(i, arrayListExtra.get(i + 1));
                            arrayListExtra.set(i + 1, extra);
                            return saveArrayListExtra(arrayListExtra);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Null result covers both "never saved" and a JSON parse failure; the two cases cannot be told
     * apart here.
     */
    ArrayList<Extra> getArrayListExtra() {
        Gson gson = new Gson();
        ArrayList<Extra> arrayListExtra = null;
        try {
            arrayListExtra = gson.fromJson(getStringJsonExtrasSharedPreferences(), new TypeToken<ArrayList<Extra>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
        return arrayListExtra;
    }

    /**
     * Serializes and stores the full extra list, replacing what was there before.
     */
    private boolean saveArrayListExtra(ArrayList<Extra> arrayListExtra) {
        Gson gson = new Gson();
        try {
            return saveStringJsonExtrasSharedPreferences(gson.toJson(arrayListExtra));
        } catch (Exception e) {
            return false;
        }
    }

    private String getStringJsonExtrasSharedPreferences() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListExtra", Context.MODE_PRIVATE);
            return sharedPreferences.getString("arrayListExtra", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores under the "arrayListExtra" key in a file of the same name.
     */
    private boolean saveStringJsonExtrasSharedPreferences(String jsonExtras) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListExtra", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPreferences.edit();
            preferences.putString("arrayListExtra", jsonExtras);
            preferences.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends the call at the end without setting timestamps or checking its id.
     */
    boolean addCall(Call call) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall == null) {
                arrayListCall = new ArrayList<>();
            }
            arrayListCall.add(call);
            return saveArrayListCall(arrayListCall);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the first call with a matching id in place, keeping its position; returns false and
     * writes nothing when none matches.
     */
    boolean appendCall(Call call) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall != null) {
                for (int i = 0; i < arrayListCall.size(); i++) {
                    if (arrayListCall.get(i).getId() == call.getId()) {
                        arrayListCall.remove(i);
                        arrayListCall.add(i, call);
                        return saveArrayListCall(arrayListCall);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first call with this id, or null when there is none or the stored list cannot be
     * read.
     */
    Call getCall(int id) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall != null) {
                for (int i = 0; i < arrayListCall.size(); i++) {
                    if (arrayListCall.get(i).getId() == id) {
                        return arrayListCall.get(i);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Removes only the first call with this id and rewrites the list.
     */
    boolean deleteCall(int id) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall != null) {
                for (int i = 0; i < arrayListCall.size(); i++) {
                    if (arrayListCall.get(i).getId() == id) {
                        arrayListCall.remove(i);
                        return saveArrayListCall(arrayListCall);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Swaps the call with its predecessor; a call already first returns false, so the stored order
     * changes only for indexes 1 and above.
     */
    boolean moveUpCall(int id) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall != null) {
                for (int i = 0; i < arrayListCall.size(); i++) {
                    if (arrayListCall.get(i).getId() == id) {
                        if (i > 0) {
                            Call call = arrayListCall.get(i);
                            arrayListCall.set(i, arrayListCall.get(i - 1));
                            arrayListCall.set(i - 1, call);
                            return saveArrayListCall(arrayListCall);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Swaps the call with its successor; the last call returns false because it has no successor.
     */
    boolean moveDownCall(int id) {
        try {
            ArrayList<Call> arrayListCall = getArrayListCall();
            if (arrayListCall != null) {
                for (int i = 0; i < arrayListCall.size(); i++) {
                    if (arrayListCall.get(i).getId() == id) {
                        if (i < arrayListCall.size() - 1) {
                            Call call = arrayListCall.get(i);
                            arrayListCall.set(i, arrayListCall.get(i + 1));
                            arrayListCall.set(i + 1, call);
                            return saveArrayListCall(arrayListCall);
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Deserializes the stored calls; null when none were ever saved, so a caller iterating the
     * result must check for null first.
     */
    ArrayList<Call> getArrayListCall() {
        Gson gson = new Gson();
        ArrayList<Call> arrayListCall = null;
        try {
            arrayListCall = gson.fromJson(getStringJsonCallsSharedPreferences(), new TypeToken<ArrayList<Call>>() {}.getType());
        } catch (Exception e) {
            return null;
        }
        return arrayListCall;
    }

    /**
     * Replaces the stored call list as a whole with the serialized argument.
     */
    private boolean saveArrayListCall(ArrayList<Call> arrayListCall) {
        Gson gson = new Gson();
        try {
            return saveStringJsonCallsSharedPreferences(gson.toJson(arrayListCall));
        } catch (Exception e) {
            return false;
        }
    }

    private String getStringJsonCallsSharedPreferences() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListCall", Context.MODE_PRIVATE);
            return sharedPreferences.getString("arrayListCall", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queues the JSON with apply() and reports true whenever no exception is thrown while building
     * the edit.
     */
    private boolean saveStringJsonCallsSharedPreferences(String jsonCalls) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("arrayListCall", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = sharedPreferences.edit();
            preferences.putString("arrayListCall", jsonCalls);
            preferences.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
