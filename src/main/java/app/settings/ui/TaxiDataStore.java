/*
 * Persists the taximeter's agent, booking, extra, hire and tariff lists, each as one JSON array
 * string in its own SharedPreferences file under a key of the same name. Every public operation
 * loads the whole list through a load method (read the string, then decode it with Gson), changes
 * it in memory, and writes the whole list back through a save method (encode with Gson, then store
 * with apply). Exceptions raised inside that work are caught and turned into a null list, a null
 * string or a false result, so callers learn of failure only through return values. Nothing is
 * cached between calls, so each operation starts from what the previous one stored.
 */
package app.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.fenmemex.taximeter.Agent;
import com.fenmemex.taximeter.Booking;
import com.fenmemex.taximeter.Extra;
import com.fenmemex.taximeter.Hire;
import com.fenmemex.taximeter.Tariff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public final class TaxiDataStore {
    /**
     * Used only to open the preference files; when it is null, requireNonNull throws inside each
     * try, so every read yields null and every store yields false.
     */
    private final Context context;

    public TaxiDataStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the stored tariff JSON, the empty default string when nothing has been saved yet, or
     * null if opening the preferences threw.
     */
    private final String readTariffJson() {
        String readSuccessTariff = null;
        try {
            // File name and key must match the pair used in
            // storeTariffJson, or the list reads back as null.
            readSuccessTariff = Objects.requireNonNull(this.context).getSharedPreferences("arrayListTariff", Context.MODE_PRIVATE).getString("arrayListTariff", "");
        } catch (Exception unused) {
        }
        return readSuccessTariff;
    }

    /**
     * Hire counterpart of readTariffJson; its file and key must match the pair in storeHireJson.
     */
    private final String readHireJson() {
        String readSuccessHire = null;
        try {
            readSuccessHire = Objects.requireNonNull(this.context).getSharedPreferences("arrayListHire", Context.MODE_PRIVATE).getString("arrayListHire", "");
        } catch (Exception unused) {
        }
        return readSuccessHire;
    }

    /**
     * Encodes the whole list and overwrites the stored agent JSON; Gson encodes a null list as the
     * literal null, which later decodes back to a null list.
     */
    private final boolean saveAgents(ArrayList<Agent> arrayListAgent) {
        boolean saveSuccessAgent;
        Gson gson = new Gson();
        try {
            String agentsString = gson.toJson(arrayListAgent);
            saveSuccessAgent = storeAgentJson(agentsString);
        } catch (Exception unused) {
            saveSuccessAgent = false;
        }
        return saveSuccessAgent;
    }

    /**
     * Returns false if encoding or storing throws; the list is written as given, with no checks on
     * its entries.
     */
    private final boolean saveBookings(ArrayList<Booking> arrayListBooking) {
        boolean saveSuccessBooking = false;
        Gson gson = new Gson();
        try {
            String bookingsString = gson.toJson(arrayListBooking);
            saveSuccessBooking = storeBookingJson(bookingsString);
        } catch (Exception unused) {
        }
        return saveSuccessBooking;
    }

    /**
     * Same encode-then-store path as saveAgents, writing the extra file through storeExtraJson.
     */
    private final boolean saveExtras(ArrayList<Extra> arrayListExtra) {
        boolean saveSuccessExtra = false;
        Gson gson = new Gson();
        try {
            String extrasString = gson.toJson(arrayListExtra);
            saveSuccessExtra = storeExtraJson(extrasString);
        } catch (Exception unused) {
        }
        return saveSuccessExtra;
    }

    private final boolean storeAgentJson(String json) {
        boolean saveSuccessAgent = false;
        try {
            SharedPreferences sharedPref = Objects.requireNonNull(this.context).getSharedPreferences("arrayListAgent", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("arrayListAgent", json);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so true means the edit was applied, not that it reached storage.
            editor.apply();
            saveSuccessAgent = true;
        } catch (Exception unused) {
        }
        return saveSuccessAgent;
    }

    /**
     * Its file and key must match readBookingJson's pair, or loadBookings will not see what is
     * written here.
     */
    private final boolean storeBookingJson(String json) {
        boolean saveSuccessBooking = false;
        try {
            SharedPreferences sharedPref = Objects.requireNonNull(this.context).getSharedPreferences("arrayListBooking", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("arrayListBooking", json);
            editor.apply();
            saveSuccessBooking = true;
        } catch (Exception unused) {
        }
        return saveSuccessBooking;
    }

    /**
     * Its file and key must match readExtraJson's pair; the whole previous extra list is replaced.
     */
    private final boolean storeExtraJson(String json) {
        boolean saveSuccessExtra = false;
        try {
            SharedPreferences sharedPref = Objects.requireNonNull(this.context).getSharedPreferences("arrayListExtra", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("arrayListExtra", json);
            editor.apply();
            saveSuccessExtra = true;
        } catch (Exception unused) {
        }
        return saveSuccessExtra;
    }

    /**
     * Written by saveTariffs and read back through readTariffJson with the same file and key.
     */
    private final boolean storeTariffJson(String json) {
        boolean saveSuccessTariff = false;
        try {
            SharedPreferences sharedPref = Objects.requireNonNull(this.context).getSharedPreferences("arrayListTariff", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("arrayListTariff", json);
            editor.apply();
            saveSuccessTariff = true;
        } catch (Exception unused) {
        }
        return saveSuccessTariff;
    }

    /**
     * Written by saveHires and read back through readHireJson with the same file and key.
     */
    private final boolean storeHireJson(String json) {
        boolean saveSuccessHire = false;
        try {
            SharedPreferences sharedPref = Objects.requireNonNull(this.context).getSharedPreferences("arrayListHire", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("arrayListHire", json);
            editor.apply();
            saveSuccessHire = true;
        } catch (Exception unused) {
        }
        return saveSuccessHire;
    }

    /**
     * Returns null both when nothing is stored (Gson yields null for the empty default string) and
     * when reading or decoding fails; the add methods treat null as an empty list, the others as
     * nothing to do.
     */
    private final ArrayList<Agent> loadAgents() {
        ArrayList<Agent> arrayListAgent = null;
        Gson gson = new Gson();
        try {
            // The TypeToken subclass carries the generic ArrayList<Agent> type, which a class
            // literal would lose to erasure, so Gson builds Agent objects rather than generic
            // maps.
            arrayListAgent = gson.fromJson(readAgentJson(), new AgentListType().getType());
        } catch (Exception unused) {
        }
        return arrayListAgent;
    }

    /**
     * Agent counterpart of readTariffJson; its file and key must match storeAgentJson's pair.
     */
    private final String readAgentJson() {
        String readSuccessAgent = null;
        try {
            readSuccessAgent = Objects.requireNonNull(this.context).getSharedPreferences("arrayListAgent", Context.MODE_PRIVATE).getString("arrayListAgent", "");
        } catch (Exception unused) {
        }
        return readSuccessAgent;
    }

    /**
     * Its file and key must match storeBookingJson's pair.
     */
    private final String readBookingJson() {
        String readSuccessBooking = null;
        try {
            readSuccessBooking = Objects.requireNonNull(this.context).getSharedPreferences("arrayListBooking", Context.MODE_PRIVATE).getString("arrayListBooking", "");
        } catch (Exception unused) {
        }
        return readSuccessBooking;
    }

    /**
     * Its file and key must match storeExtraJson's pair.
     */
    private final String readExtraJson() {
        String readSuccessExtra = null;
        try {
            readSuccessExtra = Objects.requireNonNull(this.context).getSharedPreferences("arrayListExtra", Context.MODE_PRIVATE).getString("arrayListExtra", "");
        } catch (Exception unused) {
        }
        return readSuccessExtra;
    }

    // Swaps the extra with the given id with the one after it.
    public final boolean moveExtraDown(final int id) {
        // Example: stored ids [4, 7, 9] and id 7, found at index 1, swaps with index 2 to give [4,
        // 9, 7], which is saved; id 9 at the last index returns false without saving, as does an
        // id that is not found or a list that cannot be loaded.
        boolean saveSuccessExtra = false;
        try {
            ArrayList<Extra> arrayListExtra = loadExtras();
            if (arrayListExtra != null) {
                int sizeArrayListExtra = arrayListExtra.size();
                for (int i = 0; i < sizeArrayListExtra; i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        // This guard keeps i + 1 in range, since the last item has nothing below
                        // it.
                        if (i < arrayListExtra.size() - 1) {
                            Extra objectSwap = arrayListExtra.get(i);
                            arrayListExtra.set(i, arrayListExtra.get(i + 1));
                            arrayListExtra.set(i + 1, objectSwap);
                            saveSuccessExtra = saveExtras(arrayListExtra);
                        }
                        // Returns on the first match, so with duplicate ids only the first one
                        // moves.
                        return saveSuccessExtra;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Swaps the tariff with the given id with the one after it.
    public final boolean moveTariffDown(final int id) {
        // Same search and swap as moveExtraDown but on the tariff list, saving through
        // saveTariffs.
        boolean saveSuccessTariff = false;
        try {
            ArrayList<Tariff> arrayListTariff = loadTariffs();
            if (arrayListTariff != null) {
                int sizeArrayListTariff = arrayListTariff.size();
                for (int i = 0; i < sizeArrayListTariff; i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        if (i < arrayListTariff.size() - 1) {
                            Tariff objectSwap = arrayListTariff.get(i);
                            arrayListTariff.set(i, arrayListTariff.get(i + 1));
                            arrayListTariff.set(i + 1, objectSwap);
                            saveSuccessTariff = saveTariffs(arrayListTariff);
                        }
                        return saveSuccessTariff;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Swaps the extra with the given id with the one before it.
    public final boolean moveExtraUp(final int id) {
        // Example: stored ids [4, 7, 9] and id 9 gives [4, 9, 7]; id 4 is already first, so the
        // method returns false and nothing is saved.
        boolean saveSuccessExtra = false;
        try {
            ArrayList<Extra> arrayListExtra = loadExtras();
            if (arrayListExtra != null) {
                int sizeArrayListExtra = arrayListExtra.size();
                for (int i = 0; i < sizeArrayListExtra; i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        // Keeps i - 1 in range; the first item cannot move up.
                        if (i > 0) {
                            Extra objectSwap = arrayListExtra.get(i);
                            arrayListExtra.set(i, arrayListExtra.get(i - 1));
                            arrayListExtra.set(i - 1, objectSwap);
                            saveSuccessExtra = saveExtras(arrayListExtra);
                        }
                        return saveSuccessExtra;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Swaps the tariff with the given id with the one before it.
    public final boolean moveTariffUp(final int id) {
        // Same search and swap as moveExtraUp but on the tariff list; only the first tariff with
        // the id is moved.
        boolean saveSuccessTariff = false;
        try {
            ArrayList<Tariff> arrayListTariff = loadTariffs();
            if (arrayListTariff != null) {
                int sizeArrayListTariff = arrayListTariff.size();
                for (int i = 0; i < sizeArrayListTariff; i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        if (i > 0) {
                            Tariff objectSwap = arrayListTariff.get(i);

                            arrayListTariff.set(i, arrayListTariff.get(i - 1));
                            arrayListTariff.set(i - 1, objectSwap);
                            saveSuccessTariff = saveTariffs(arrayListTariff);
                        }
                        return saveSuccessTariff;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Replaces the whole stored hire list; an empty list is stored as [] and loads back as an
     * empty list rather than null.
     */
    public final boolean saveHires(ArrayList<Hire> arrayListHire) {
        boolean saveSuccessHire = false;
        Gson gson = new Gson();

        try {
            String hiresString = gson.toJson(arrayListHire);
            saveSuccessHire = storeHireJson(hiresString);
        } catch (Exception ignored) {
        }
        return saveSuccessHire;
    }

    /**
     * Replaces the whole stored tariff list; the move, add, update and remove tariff methods all
     * write through here.
     */
    public final boolean saveTariffs(ArrayList<Tariff> arrayListTariff) {
        boolean saveSuccessTariff = false;
        Gson gson = new Gson();
        try {
            String tariffsString = gson.toJson(arrayListTariff);
            saveSuccessTariff = storeTariffJson(tariffsString);
        } catch (Exception ignored) {
        }
        return saveSuccessTariff;
    }

    /**
     * A missing or undecodable list starts a new one, so the stored value is then replaced by a
     * list holding only the new agent.
     */
    public final boolean addAgent(final Agent newAgent) {
        boolean saveSuccessAgent = false;
        try {
            ArrayList<Agent> arrayListAgent = loadAgents();
            if (arrayListAgent == null) {
                arrayListAgent = new ArrayList<Agent>();
            }
            // A null agent throws here, which the catch turns into false with nothing saved.
            arrayListAgent.add(Objects.requireNonNull(newAgent));
            saveSuccessAgent = saveAgents(arrayListAgent);
        } catch (Exception ignored) {
        }
        return saveSuccessAgent;
    }

    /**
     * Appends at the end, so the stored order is insertion order; nothing here checks the booking
     * or its id.
     */
    public final boolean addBooking(final Booking newBooking) {
        boolean saveSuccessBooking = false;
        try {
            ArrayList<Booking> arrayListBooking = loadBookings();
            if (arrayListBooking == null) {
                arrayListBooking = new ArrayList<Booking>();
            }
            arrayListBooking.add(newBooking);
            saveSuccessBooking = saveBookings(arrayListBooking);
        } catch (Exception ignored) {
        }
        return saveSuccessBooking;
    }

    /**
     * Appends after any existing extras; a null extra makes requireNonNull throw and the method
     * returns false.
     */
    public final boolean addExtra(final Extra newExtra) {
        boolean saveSuccessExtra = false;
        try {
            ArrayList<Extra> arrayListExtra = loadExtras();
            if (arrayListExtra == null) {
                arrayListExtra = new ArrayList<Extra>();
            }
            arrayListExtra.add(Objects.requireNonNull(newExtra));
            saveSuccessExtra = saveExtras(arrayListExtra);
        } catch (Exception ignored) {
        }
        return saveSuccessExtra;
    }

    /**
     * Appends a new hire after stamping it; the caller's object itself is changed, not a copy.
     */
    public final boolean addHire(final Hire newHire) {
        boolean saveSuccessHire = false;
        try {
            ArrayList<Hire> arrayListHire = loadHires();
            if (arrayListHire == null) {
                arrayListHire = new ArrayList<Hire>();
            }
            Hire hire = Objects.requireNonNull(newHire);
            // Both stamps are epoch milliseconds from separate clock reads, so they can differ
            // slightly; updateHire later refreshes only the modified stamp.
            hire.setLongCreated(Calendar.getInstance().getTimeInMillis());
            hire.setLongModified(Calendar.getInstance().getTimeInMillis());
            arrayListHire.add(hire);
            saveSuccessHire = saveHires(arrayListHire);
        } catch (Exception ignored) {
        }
        return saveSuccessHire;
    }

    /**
     * Appends after any existing tariffs; the id is not checked for duplicates, so the move,
     * update and remove methods would act on the first of equal ids.
     */
    public final boolean addTariff(final Tariff newTariff) {
        boolean saveSuccessTariff = false;
        try {
            ArrayList<Tariff> arrayListTariff = loadTariffs();
            if (arrayListTariff == null) {
                arrayListTariff = new ArrayList<Tariff>();
            }
            arrayListTariff.add(Objects.requireNonNull(newTariff));
            saveSuccessTariff = saveTariffs(arrayListTariff);
        } catch (Exception ignored) {
        }
        return saveSuccessTariff;
    }

    /**
     * Replaces the first agent whose userId equals the given agent's, keeping its position;
     * returns false without saving when no agent matches or the list cannot be loaded.
     */
    public final boolean updateAgent(final Agent agent) {
        boolean saveSuccessAgent = false;
        try {
            ArrayList<Agent> arrayListAgent = loadAgents();
            if (arrayListAgent != null) {
                int sizeArrayListAgent = arrayListAgent.size();
                for (int i = 0; i < sizeArrayListAgent; i++) {
                    // Objects.equals lets two null userIds match; the null check on agent runs
                    // only inside the loop, so a null agent with an empty list returns false
                    // without throwing.
                    if (Objects.equals(arrayListAgent.get(i).getUserId(), Objects.requireNonNull(agent).getUserId())) {
                        // Removing then inserting at i keeps the size unchanged, so the cached
                        // loop bound stays valid until the break.
                        arrayListAgent.remove(i);
                        arrayListAgent.add(i, agent);
                        saveSuccessAgent = saveAgents(arrayListAgent);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessAgent;
    }

    /**
     * Booking ids are compared with Objects.equals; a null booking throws when its id is read and
     * the method returns false.
     */
    public final boolean updateBooking(final Booking existingBooking) {
        boolean saveSuccessBooking = false;
        try {
            ArrayList<Booking> arrayListBooking = loadBookings();
            if (arrayListBooking != null) {
                int sizeArrayListBooking = arrayListBooking.size();
                for (int i = 0; i < sizeArrayListBooking; i++) {
                    if (Objects.equals(arrayListBooking.get(i).getId(), existingBooking.getId())) {
                        arrayListBooking.remove(i);
                        arrayListBooking.add(i, existingBooking);
                        saveSuccessBooking = saveBookings(arrayListBooking);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessBooking;
    }

    /**
     * Extra ids are compared with ==, and the replacement keeps the extra at its index, so display
     * order is unchanged.
     */
    public final boolean updateExtra(final Extra editedExtra) {
        boolean saveSuccessExtra = false;
        try {
            ArrayList<Extra> arrayListExtra = loadExtras();
            if (arrayListExtra != null) {
                int sizeArrayListExtra = arrayListExtra.size();
                for (int i = 0; i < sizeArrayListExtra; i++) {
                    if (arrayListExtra.get(i).getId() == Objects.requireNonNull(editedExtra).getId()) {
                        arrayListExtra.remove(i);
                        arrayListExtra.add(i, editedExtra);
                        saveSuccessExtra = saveExtras(arrayListExtra);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessExtra;
    }

    /**
     * Replaces the first hire with the same id at its index; returns false when none matches.
     */
    public final boolean updateHire(final Hire existingHire) {
        boolean saveSuccessHire = false;
        try {
            ArrayList<Hire> arrayListHire = loadHires();
            if (arrayListHire != null) {
                int sizeArrayListHire = arrayListHire.size();
                for (int i = 0; i < sizeArrayListHire; i++) {
                    if (arrayListHire.get(i).getId() == Objects.requireNonNull(existingHire).getId()) {
                        arrayListHire.remove(i);
                        // Only the modified stamp is refreshed; the created stamp stored is
                        // whatever the passed hire carries, so it is kept only if the caller's
                        // object still has it.
                        existingHire.setLongModified(Calendar.getInstance().getTimeInMillis());
                        arrayListHire.add(i, existingHire);
                        saveSuccessHire = saveHires(arrayListHire);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessHire;
    }

    /**
     * Replaces the first tariff with the same id in place and saves; order, and so any earlier
     * moves, is kept.
     */
    public final boolean updateTariff(final Tariff tariff) {
        boolean saveSuccessTariff = false;
        try {
            ArrayList<Tariff> arrayListTariff = loadTariffs();
            if (arrayListTariff != null) {
                int sizeArrayListTariff = arrayListTariff.size();
                for (int i = 0; i < sizeArrayListTariff; i++) {
                    if (arrayListTariff.get(i).getId() == Objects.requireNonNull(tariff).getId()) {
                        arrayListTariff.remove(i);
                        arrayListTariff.add(i, tariff);
                        saveSuccessTariff = saveTariffs(arrayListTariff);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessTariff;
    }

    /**
     * Deletes the first agent with an equal userId; returns false when none matches, leaving the
     * stored list untouched.
     */
    public final boolean removeAgent(final String userId) {
        boolean saveSuccessAgent = false;
        try {
            ArrayList<Agent> arrayListAgent = loadAgents();
            if (arrayListAgent != null) {
                int sizeArrayListAgent = arrayListAgent.size();
                for (int i = 0; i < sizeArrayListAgent; i++) {
                    if (Objects.equals(arrayListAgent.get(i).getUserId(), userId)) {
                        arrayListAgent.remove(i);
                        saveSuccessAgent = saveAgents(arrayListAgent);
                        // The loop bound was read before the removal, so without this break the
                        // loop would reach indexes past the end of the shrunk list; it also limits
                        // removal to the first match.
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessAgent;
    }

    /**
     * Deletes the first booking with an equal id; the break matters for the same cached-size
     * reason as in removeAgent.
     */
    public final boolean removeBooking(final String id) {
        boolean saveSuccessBooking = false;
        try {
            ArrayList<Booking> arrayListBooking = loadBookings();
            if (arrayListBooking != null) {
                int sizeArrayListBooking = arrayListBooking.size();
                for (int i = 0; i < sizeArrayListBooking; i++) {
                    if (Objects.equals(arrayListBooking.get(i).getId(), id)) {
                        arrayListBooking.remove(i);
                        saveSuccessBooking = saveBookings(arrayListBooking);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessBooking;
    }

    /**
     * Deletes the first extra with this id; returns false when none matches.
     */
    public final boolean removeExtra(final int id) {
        boolean saveSuccessExtra = false;
        try {
            ArrayList<Extra> arrayListExtra = loadExtras();
            if (arrayListExtra != null) {
                int sizeArrayListExtra = arrayListExtra.size();
                for (int i = 0; i < sizeArrayListExtra; i++) {
                    if (arrayListExtra.get(i).getId() == id) {
                        arrayListExtra.remove(i);
                        saveSuccessExtra = saveExtras(arrayListExtra);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessExtra;
    }

    /**
     * Deletes the first hire with this id and saves through saveHires; returns false when none
     * matches or the list cannot be loaded.
     */
    public final boolean removeHire(final int id) {
        boolean saveSuccessHire = false;
        try {
            ArrayList<Hire> arrayListHire = loadHires();
            if (arrayListHire != null) {
                int sizeArrayListHire = arrayListHire.size();
                for (int i = 0; i < sizeArrayListHire; i++) {
                    if (arrayListHire.get(i).getId() == id) {
                        arrayListHire.remove(i);
                        saveSuccessHire = saveHires(arrayListHire);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessHire;
    }

    /**
     * removeHire under the name the history screen calls.
     */
    public final boolean deleteHire(final int id) {
        // Returns false when no hire has this id, since removeHire then saves nothing.
        return removeHire(id);
    }

    /**
     * removeBooking under the name the booking list calls.
     */
    public final boolean deleteBooking(final String id) {
        // Returns false when no booking has an equal id.
        return removeBooking(id);
    }

    /**
     * Empties the stored booking list.
     */
    public final boolean clearBookings() {
        // Stores [] rather than removing the key, so loadBookings afterwards returns an empty list
        // instead of null.
        return saveBookings(new ArrayList<Booking>());
    }

    /**
     * Deletes the first tariff with this id; the remaining tariffs keep their relative order.
     */
    public final boolean removeTariff(final int id) {
        boolean saveSuccessTariff = false;
        try {
            ArrayList<Tariff> arrayListTariff = loadTariffs();
            if (arrayListTariff != null) {
                int sizeArrayListTariff = arrayListTariff.size();
                for (int i = 0; i < sizeArrayListTariff; i++) {
                    if (arrayListTariff.get(i).getId() == id) {
                        arrayListTariff.remove(i);
                        saveSuccessTariff = saveTariffs(arrayListTariff);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return saveSuccessTariff;
    }

    /**
     * Returns the first agent with an equal userId, or null when none matches or the list cannot
     * be read; the object is freshly decoded, so editing it changes nothing stored until
     * updateAgent is called.
     */
    public final Agent findAgent(final String userId) {
        try {
            ArrayList<Agent> arrayListAgent = loadAgents();
            if (arrayListAgent != null) {
                int sizeArrayListAgent = arrayListAgent.size();
                for (int i = 0; i < sizeArrayListAgent; i++) {
                    if (Objects.equals(arrayListAgent.get(i).getUserId(), userId)) {

                        return arrayListAgent.get(i);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The initial empty list is always overwritten: Gson returns null for the empty default
     * string, so this yields null when nothing is stored, and the catch sets null on failure too.
     */
    public final ArrayList<Booking> loadBookings() {
        ArrayList<Booking> arrayListBooking = new ArrayList<Booking>();
        Gson gson = new Gson();
        try {
            arrayListBooking = gson.fromJson(readBookingJson(), new BookingListType().getType());
        } catch (Exception ignored) {
            arrayListBooking = null;
        }
        return arrayListBooking;
    }

    /**
     * Returns null when nothing is stored or decoding fails; otherwise a new list in stored order,
     * which the move methods rely on.
     */
    public final ArrayList<Extra> loadExtras() {
        ArrayList<Extra> arrayListExtra = null;
        Gson gson = new Gson();
        try {
            arrayListExtra = gson.fromJson(readExtraJson(), new ExtraListType().getType());
        } catch (Exception ignored) {
        }
        return arrayListExtra;
    }

    /**
     * Returns null when nothing is stored or decoding fails; each call decodes fresh Hire objects.
     */
    public final ArrayList<Hire> loadHires() {
        ArrayList<Hire> arrayListHire = null;
        Gson gson = new Gson();
        try {
            arrayListHire = gson.fromJson(readHireJson(), new HireListType().getType());
        } catch (Exception ignored) {
        }
        return arrayListHire;
    }

    /**
     * Returns null when nothing is stored or decoding fails; the list order is the display order
     * set by the move methods.
     */
    public final ArrayList<Tariff> loadTariffs() {
        ArrayList<Tariff> arrayListTariff = null;
        Gson gson = new Gson();
        try {
            arrayListTariff = gson.fromJson(readTariffJson(), new TariffListType().getType());
        } catch (Exception ignored) {
        }
        return arrayListTariff;
    }

    /**
     * Returns the first booking with an equal id, or null; a null id matches a booking whose id is
     * also null.
     */
    public final Booking findBooking(final String id) {
        try {
            ArrayList<Booking> arrayListBooking = loadBookings();
            if (arrayListBooking != null) {
                int sizeArrayListBooking = arrayListBooking.size();
                for (int i = 0; i < sizeArrayListBooking; i++) {
                    if (Objects.equals(arrayListBooking.get(i).getId(), id)) {

                        return arrayListBooking.get(i);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the first hire with this id, or null when none matches; changes to the returned hire
     * are stored only through updateHire.
     */
    public final Hire findHire(final int id) {
        try {
            ArrayList<Hire> arrayListHire = loadHires();
            if (arrayListHire != null) {
                int sizeArrayListHire = arrayListHire.size();
                for (int i = 0; i < sizeArrayListHire; i++) {
                    if (arrayListHire.get(i).getId() == id) {

                        return arrayListHire.get(i);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
