/*
 * Lets the user pick, search for and manage the places the app shows weather for, and reports the
 * choice back to the caller through one shared result intent. onCreate loads the saved addresses
 * into a list shown by LocationAdapter and wires the search box to search. Each search clears the
 * old results, then starts a local lookup and a network geocode request for the same query. Both
 * answers arrive asynchronously and are kept only if they still match the current query;
 * showResults merges them and swaps which list is visible. Picking a row or changing the list
 * writes extras into the one result intent, so later steps see earlier extras too.
 */
package com.drasalia.weather.radar.widget.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.adapter.AddressSearchAdapter;
import com.drasalia.weather.radar.widget.adapter.LocationAdapter;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.search.SearchAddress;
import com.drasalia.weather.radar.widget.models.search.SearchAddressEntity;
import com.drasalia.weather.radar.widget.request.ApiClient;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.UrlBuilder;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The location list, started for result 110. Saved addresses: a tap shows one, the icon deletes
 * one, the toolbar's delete action the rows chosen. A switch turns the current location on or
 * off. Typing searches the earlier searches and known cities at once, and the geocoder through
 * the gateway; picking a result saves it and shows it. The result carries
 * KEY_ADDRESS_LIST_BE_CHANGED when the list changed and KEY_FORMATTED_ADDRESS for the address to
 * show.
 */
public class MyLocationActivity extends BaseActivity implements ItemClickListener,
        LocationAdapter.OnAddressesChangedListener {
    /**
     * Filled from storage in onCreate and reloaded in onDataChanged. The adapter holds this same
     * instance, so it is cleared and refilled rather than replaced.
     */
    private final ArrayList<Address> savedAddresses = new ArrayList<>();
    /**
     * The merged rows the search adapter shows. showResults rebuilds it from scratch, and
     * onItemClick indexes it with the adapter's position.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    /**
     * Both answer lists are replaced on each answer, never changed in place. search resets both,
     * so a new query never shows the previous query's rows.
     */
    private List<Address> localResults = new ArrayList<>();
    private List<Address> networkResults = new ArrayList<>();
    /**
     * One intent for the activity's whole life, so the changed flag set by markChanged is still
     * present when onItemClick later adds the address.
     */
    private final Intent result = new Intent();
    private LocationAdapter locationAdapter;
    private AddressSearchAdapter searchAdapter;
    private RecyclerView savedList;
    private ListView searchList;
    /**
     * The text last searched. The asynchronous callbacks compare their key against it to drop
     * answers for older text. It starts empty, which keeps the search list hidden.
     */
    private String query = "";
    /**
     * True while the saved list is in selection mode; only the delete action toggles it.
     */
    private boolean selecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter deletes by index in the saved list, so it gets exactly that list.
        savedAddresses.addAll(Preference.getAddressList(this));
        locationAdapter = new LocationAdapter(this, savedAddresses, false, this, this);
        savedList = (RecyclerView) findViewById(R.id.rv_my_location);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        savedList.setAdapter(locationAdapter);

        searchAdapter = new AddressSearchAdapter(this, searchResults, this);
        searchList = (ListView) findViewById(R.id.lv_search_location);
        searchList.setAdapter(searchAdapter);

        CompoundButton currentLocation = (CompoundButton) findViewById(R.id.sw_current_location);
        // The switch starts from the stored flag, which reads false when it was never saved.
        currentLocation.setChecked(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this));
        currentLocation.setOnCheckedChangeListener((button, checked) -> {
            // Saved on every flip, so the setting holds even if the activity ends without a pick.
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", checked, this);
            markChanged();
        });

        ((EditText) findViewById(R.id.et_search_location)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so text made only of spaces counts as empty and brings the saved list
                // back.
                search(s.toString().trim());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item reuses the ivDelete id so that onOptionsItemSelected can recognise it.
        menu.add(Menu.NONE, R.id.ivDelete, Menu.NONE, R.string.dialog_button_delete)
                .setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    // The first tap lets rows be chosen; the next deletes the chosen rows, or leaves when none is chosen.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.ivDelete) {
            return super.onOptionsItemSelected(item);
        }
        if (selecting && !locationAdapter.hasNoSelection()) {
            locationAdapter.confirmDelete(0);
        } else {
            // Example: with selecting false, a tap turns selection on; with selecting true and
            // nothing chosen, a tap turns it off again.
            selecting = !selecting;
            locationAdapter.setSelectionMode(selecting);
        }
        return true;
    }

    private void search(String text) {
        query = text;
        // New lists rather than clear(), so a list handed over by an earlier callback is not
        // emptied in place.
        localResults = new ArrayList<>();
        networkResults = new ArrayList<>();
        // Runs even for an empty query, so the old rows disappear and the saved list is shown
        // again.
        showResults();
        if (query.isEmpty()) {
            return;
        }
        ApplicationModules.getInstants().searchLocal(this, query, (keyWord, addresses) -> {
            // The callback echoes its keyword. Example: after typing "par" and then "pari", only
            // the answer whose keyword is "pari" is kept.
            if (keyWord.equals(query)) {
                localResults = addresses;
                showResults();
            }
        });
        // A new search cancels the one still running; the query comes back as the extra.
        new ApiClient().sendTypedRequestWithTag(UrlBuilder.geocodeAddressUrl(query), "MyLocationActivity", true,
                this, RequestType.LOCATION_REQUEST, query);
    }

    // Local results first, then geocoder results not already listed.
    private void showResults() {
        // Rebuilt on every call because the local and network answers can arrive in either order.
        searchResults.clear();
        searchResults.addAll(localResults);
        for (Address address : networkResults) {
            // isListed checks the rows already added, so a geocoder address that repeats a local
            // row or an earlier geocoder row, ignoring letter case, is dropped.
            if (!isListed(address)) {
                searchResults.add(address);
            }
        }
        searchAdapter.notifyDataSetChanged();
        // Exactly one of the two lists is visible: the search list for a non-empty query, the
        // saved list otherwise.
        searchList.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        savedList.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean isListed(Address address) {
        for (Address listed : searchResults) {
            if (listed.getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // The extra is the query the request was sent with, so an answer for older text, or for
        // another request type, is ignored.
        if (type != RequestType.LOCATION_REQUEST || !query.equals(extra)) {
            return;
        }
        networkResults = parseResults(response);
        showResults();

        // Cached, so the same search also finds these places offline.
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = extra;
        searchAddress.results = new ArrayList<>();
        for (Address address : networkResults) {
            SearchAddressEntity entity = new SearchAddressEntity();
            entity.address_name = address.getFormatted_address();
            entity.latitude = address.getGeometry().getLocation().getLat();
            entity.longitude = address.getGeometry().getLocation().getLng();
            searchAddress.results.add(entity);
        }
        Observable saving = ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
        // A null return means nothing is cached. Otherwise the save runs on the io scheduler, and
        // an error is only logged.
        if (saving != null) {
            saving.subscribeOn(Schedulers.io()).subscribe(done -> {
            }, error -> DebugLog.loge(error));
        }
    }

    // The geocoder's "results" have the fields of Address; an unreadable answer gives none.
    private List<Address> parseResults(String response) {
        try {
            // Every failure ends in the empty list below instead of an exception: text that is not
            // JSON is caught, and a response without "results" yields null.
            JsonObject root = new Gson().fromJson(response, JsonObject.class);
            List<Address> addresses = new Gson().fromJson(root.get("results"), new TypeToken<List<Address>>() {
            }.getType());
            if (addresses != null) {
                return addresses;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return new ArrayList<>();
    }

    @Override
    public void onItemClick(View view, int position, boolean flag) {
        Address address;
        // Search rows report the ll_item_search view. Any other view id is treated as a tap on the
        // saved list, so there position indexes savedAddresses.
        if (view.getId() == R.id.ll_item_search) {
            address = searchResults.get(position);
            // addAddress skips a name that is already saved, yet the changed flag is set either
            // way.
            Preference.addAddress(this, address);
            result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        } else {
            address = savedAddresses.get(position);
        }
        result.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
        // The caller receives RESULT_OK with the formatted address, plus every extra the intent
        // has collected so far.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onDataChanged() {
        // Reloads from storage rather than keeping the in-memory list, so after a delete the rows
        // and their indices match what is stored.
        savedAddresses.clear();
        savedAddresses.addAll(Preference.getAddressList(this));
        locationAdapter.notifyDataSetChanged();
        markChanged();
    }

    // The result is set at once, since the back key finishes the activity directly.
    private void markChanged() {
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, result);
    }
}
