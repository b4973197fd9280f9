/*
 * Stores and queries the app's data in shared preferences as JSON strings: saved addresses, two
 * city lists, a cache of past address searches, and weather snapshots. Static helpers build the
 * address list, with an optional current-location entry first and the saved addresses after it,
 * and look entries up by name or id. Instance methods, reached through getInstants, serialize the
 * city lists with Gson. searchLocal runs on an io thread and merges matches from past searches,
 * famous cities and local cities, then hands the list to a listener on the main thread.
 * saveAddressSearched writes three linked JSON maps that the search reads back. Weather is cached
 * per address, and hourly weather per "time_address" key, which clearOldDataOfHourlyWeather
 * prunes.
 */
package com.drasalia.weather.radar.widget.database;

import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.FamousCity;
import com.drasalia.weather.radar.widget.models.LocalCity;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;
import com.drasalia.weather.radar.widget.models.search.SearchAddress;
import com.drasalia.weather.radar.widget.models.search.SearchAddressEntity;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {

    /**
     * Created on the first call to getInstants and reused by later calls.
     */
    private static ApplicationModules applicationModules;

    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * These three keys must stay consistent with each other. ADDRESS_SEARCHED maps an address id
     * to its serialized search entity, ADDRESS_NAME_SEARCH maps a normalized address name to an
     * id, and ADDRESS_KEY_SEARCH maps a normalized query to an id.
     */
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    /**
     * Each weather key holds a single JSON object: by address here, and by "time_address" for the
     * hourly key.
     */
    private static final String WEATHER_DATA = "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsHOURLY_WEATHER_DATA_BY_TIME";

    /**
     * The current-location entry always gets the fixed id "CURRENT_ADDRESS", so its id does not
     * depend on its geocoded name. Any other entry uses its trimmed formatted address. A null
     * address throws inside the try and yields "".
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder id = new StringBuilder();

            if (address.isCurrentAddress) {
                id.append("CURRENT_ADDRESS");
            } else {
                id.append(address.getFormatted_address());
            }

            return id.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return "";
        }
    }

    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> mListAddress = new ArrayList<>();
            // When the current-location setting is on, the list always starts with a current
            // entry. If no stored address with geometry exists, a placeholder holding only the
            // localized label is used instead, so callers must allow a null geometry.
            boolean cur_loc = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
            if (cur_loc) {
                Address currentAddress = getCurrentAddress(context);
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    currentAddress = new Address();
                    currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                    currentAddress.isCurrentAddress = true;
                }
                mListAddress.add(currentAddress);
            }
            // Saved addresses follow the current entry. Any exception returns an empty list, never
            // null.
            mListAddress.addAll(Preference.getAddressList(context));

            DebugLog.logd("mListAddress: " + mListAddress.size());

            return mListAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Matches an entry on its exact formatted address, or the current entry when name is
     * "CURRENT_ADDRESS", which is the inverse of getAddressId. An entry whose comparison throws is
     * skipped by the catch inside the loop, and the search continues.
     */
    public static Address getAddressByName(Context context, String name) {

        if (context == null || name == null) {
            return null;
        }

        List<Address> mListAddress = getAddressList(context);

        if (mListAddress == null || mListAddress.isEmpty()) {
            return null;
        }

        for (Address address : mListAddress) {
            try {
                if ((address != null && address.getFormatted_address().equals(name)) || (address != null && address.isCurrentAddress && name.equals("CURRENT_ADDRESS"))) {
                    return address;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static Address getAddressById(Context context, String id) {
        if (context == null || id == null) {
            return null;
        }

        List<Address> mListAddress = getAddressList(context);

        // "CURRENT_ADDRESS", in any case, returns the stored current address directly. That can be
        // null, unlike the placeholder that getAddressList substitutes.
        if (id.equalsIgnoreCase("CURRENT_ADDRESS")) {
            return getCurrentAddress(context);
        }
        if (mListAddress == null || mListAddress.isEmpty()) {
            return null;
        }

        for (Address address : mListAddress) {
            if (address.getFormatted_address().equals(id)) {
                return address;
            }
        }

        return null;
    }

    /**
     * Reads the Gson-serialized Address stored under KEY_OBJECT_ADDRESS. It sets isCurrentAddress
     * on every read, so the result is recognized as the current entry by getAddressId and
     * getAddressByName.
     */
    public static Address getCurrentAddress(Context context) {
        try {

            Type type = new TypeToken<Address>() {
            }.getType();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, context);
            if (currentAddress != null) {
                currentAddress.isCurrentAddress = true;
            }
            return currentAddress;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the whole stored list with one JSON array. A null list leaves the existing data
     * untouched.
     */
    public void insertLocalCities(Context context, List<LocalCity> cities) {
        if (context == null || cities == null) {
            return;
        }
        Gson gson = new Gson();
        String dataCity = gson.toJson(cities);
        SharedPreference.setString(context, LOCAL_CITIES, dataCity);
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        if (context == null || cities == null) {
            return;
        }
        Gson gson = new Gson();
        String dataCity = gson.toJson(cities);
        DebugLog.logd("cities: " + cities.size());
        SharedPreference.setString(context, FAMOUS_CITIES, dataCity);
    }

    /**
     * Returns an empty list when the context is null, nothing is stored, or the stored JSON is
     * malformed.
     */
    public List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> mListLocalCity = new ArrayList<>();
        if (context != null) {
            try {
                String dataCities = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!dataCities.isEmpty()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<LocalCity>>() {
                    }.getType();
                    mListLocalCity = gson.fromJson(dataCities, type);
                }
            } catch (JsonSyntaxException jsonSyntaxException) {
                // JsonSyntaxException - If json is not a valid representation for an object of type classOfT
            }
        }
        return mListLocalCity;
    }

    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> mListFamousCity = new ArrayList<>();
        if (context != null) {
            try {
                String dataCities = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!dataCities.isEmpty()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<FamousCity>>() {
                    }.getType();
                    mListFamousCity = gson.fromJson(dataCities, type);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return mListFamousCity;
    }

    /**
     * The query runs on the io scheduler and the result arrives on the main thread. Results come
     * in a fixed order: past searches first, then famous cities, then local cities. Duplicates
     * across these sources are kept. If an error occurs, the listener still gets onSuccess with an
     * empty list, so failure and "no match" look the same to it.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, String keySearch, final SearchLocalListener listener) {

        Observable.create(emitter -> {

            try {
                List<Address> mArrayListAddresses = new ArrayList<>();

                // Search from address have been searched in local
                searchAddressHaveBeenSearchedInLocal(context, keySearch, mArrayListAddresses);

                List<FamousCity> listCityFamous = getFamousCities(context);
                List<LocalCity> listCityLocal = getLocalCities(context);

                // Search from list famous cities
                for (int i = 0; i < listCityFamous.size(); i++) {
                    // The query is normalized before matching, in the same way the search-cache
                    // keys are normalized when saved.
                    if (isMatch(listCityFamous.get(i).search_name, WeatherUtils.normalize(keySearch))) {
                        Address address = new Address();
                        Location location = new Location(listCityFamous.get(i).latitude, listCityFamous.get(i).longitude);
                        address.setFormatted_address(listCityFamous.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        mArrayListAddresses.add(address);
                    }
                }

                // Search from list cities in local
                for (int i = 0; i < listCityLocal.size(); i++) {
                    if (isMatch(listCityLocal.get(i).search_name, WeatherUtils.normalize(keySearch))) {
                        Address address = new Address();
                        Location location = new Location(listCityLocal.get(i).latitude, listCityLocal.get(i).longitude);
                        address.setFormatted_address(listCityLocal.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        mArrayListAddresses.add(address);
                    }
                }

                emitter.onNext(mArrayListAddresses);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                emitter.onError(ex);
            }
            emitter.onComplete();

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(o -> {
            if (listener != null) {
                listener.onSuccess(keySearch, (List<Address>) o);
            }

        }, throwable -> {
            if (listener != null) {
                listener.onSuccess(keySearch, new ArrayList<Address>());
            }
        });
    }

    /**
     * Collects ids whose normalized name key or query key matches the query; the HashSet merges an
     * id found through both maps. Each id is then resolved in the ADDRESS_SEARCHED root and
     * appended to listAddress as an Address with geometry.
     */
    private void searchAddressHaveBeenSearchedInLocal(Context context, String keySearch, List<Address> listAddress) {
        try {
            JSONObject mRootJson = getAddressSearched(context);
            HashSet<String> mHashSetAddressId = new HashSet<>();

            String addressSearched = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject mapNameAddress = new JSONObject(addressSearched);
            JSONObject mapKeyJson = new JSONObject(mapKeySearch);

            Iterator nameIterator = mapNameAddress.keys();

            while (nameIterator.hasNext()) {
                String addressName = (String) nameIterator.next();
                if (isMatch(addressName, WeatherUtils.normalize(keySearch))) {
                    mHashSetAddressId.add(mapNameAddress.getString(addressName));
                }
            }

            Iterator keywordIterator = mapKeyJson.keys();

            while (keywordIterator.hasNext()) {
                String keyword = (String) keywordIterator.next();
                if (isMatch(keyword, WeatherUtils.normalize(keySearch))) {
                    mHashSetAddressId.add(mapKeyJson.getString(keyword));
                }
            }

            DebugLog.loge("hashSet: " + mHashSetAddressId);

            for (String addressId : mHashSetAddressId) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    Gson gson = new Gson();
                    // getJSONObject throws when the id is absent from the root. The catch just
                    // below skips only that id, so the other results are kept.
                    String dataAddress = String.valueOf(mRootJson.getJSONObject(addressId));

                    SearchAddressEntity addressEntity = gson.fromJson(dataAddress, type);

                    Address address = new Address();
                    Location location = new Location(addressEntity.latitude, addressEntity.longitude);
                    address.setFormatted_address(addressEntity.address_name);
                    address.setGeometry(new Geometry(location));
                    listAddress.add(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes both strings with a space, so the query must start at a word boundary in the
     * source. For example, source "Ho Chi Minh" with query "chi" gives " ho chi minh" containing "
     * chi", which matches; query "hi" gives " hi", which does not match. A null source throws.
     */
    @SuppressWarnings("Duplicates")
    private boolean isMatch(String strSource, String strSearch) {
        strSource = " " + strSource.toLowerCase();
        strSearch = " " + strSearch.toLowerCase().trim();

        return strSource.contains(strSearch);
    }

    /**
     * Returns a cold Observable, so nothing is written until it is subscribed. A null context or
     * search returns null instead of an Observable, so callers must check for it.
     */
    public Observable saveAddressSearched(Context context, SearchAddress searchAddress) {
        if (context == null || searchAddress == null) {
            return null;
        }
        return Observable.create(emitter -> {
            try {
                if (searchAddress.results != null) {
                    String searchedData = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                    String nameMapData = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                    String keywordMapData = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
                    JSONObject rootData = new JSONObject(searchedData);
                    JSONObject mapAddressName = new JSONObject(nameMapData);
                    JSONObject mapKeySearch = new JSONObject(keywordMapData);

                    for (int i = 0; i < searchAddress.results.size(); i++) {
                        Gson gson = new Gson();
                        String addressJson = gson.toJson(searchAddress.results.get(i));
                        StringBuilder addressId = new StringBuilder();
                        // The id joins latitude and longitude with "ll". For example, latitude
                        // 10.5 and longitude 106.7 give "10.5ll106.7".
                        addressId.append(searchAddress.results.get(i).latitude).append("ll").append(searchAddress.results.get(i).longitude);

                        rootData.put(addressId.toString().trim(), new JSONObject(addressJson));
                        // A later result with the same normalized name overwrites the earlier id,
                        // so the last one wins.
                        mapAddressName.put(WeatherUtils.normalize(searchAddress.results.get(i).address_name), addressId.toString().trim());
                        // Every result of one query is put under the same keyword key, so after
                        // the loop that keyword maps only to the last result's id.
                        mapKeySearch.put(WeatherUtils.normalize(searchAddress.key), addressId.toString().trim());
                    }

                    DebugLog.logd("rootData: " + rootData);
                    DebugLog.logd("mapAddressName: " + mapAddressName);
                    DebugLog.logd("mapKeySearch: " + mapKeySearch);

                    // All three maps are written only after the loop finishes, so an exception
                    // before this point leaves the stored data unchanged. When results is null,
                    // nothing is written but true is still emitted.
                    SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                    SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
                    SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
                }
                emitter.onNext(true);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            emitter.onComplete();
        });
    }

    /**
     * Returns an empty object when the context is null or the stored data cannot be parsed.
     */
    private JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                String searchedData = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(searchedData);
            } catch (Exception ignored) {
            }
        }

        return new JSONObject();
    }

    public interface SearchLocalListener {
        /**
         * keyWord is the query that these results were produced for.
         */
        void onSuccess(String keyWord, List<Address> listAddress);
    }

    /**
     * Stamps the entity with the current wall-clock time before serializing it. The forecast is
     * stored as a JSON string value, not a nested object. The whole stored map is parsed and
     * rewritten on each call; an OutOfMemoryError from that is logged rather than thrown.
     */
    public void saveWeatherData(Context context, String address, WeatherEntity weather) {

        if (context == null || weather == null) {
            return;
        }

        try {
            String dataWeatherJson = SharedPreference.getString(context, WEATHER_DATA, "{}");
            JSONObject rootObjectWeather = new JSONObject(dataWeatherJson);

            DebugLog.loge("saveWeatherData: " + address);

            weather.setUpdatedTime(System.currentTimeMillis());

            Gson gson = new Gson();
            String dataForecastJson = gson.toJson(weather);
            rootObjectWeather.put(address, dataForecastJson);
            SharedPreference.setString(context, WEATHER_DATA, rootObjectWeather.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        } catch (OutOfMemoryError e1) {
            DebugLog.loge(e1);
        }
    }

    /**
     * Returns null when the context is null, the address is absent, or parsing fails.
     * String.valueOf turns the stored string value back into the JSON text for the parser.
     */
    public WeatherEntity getWeatherData(Context context, String address) {
        if (context != null) {
            try {
                String dataWeatherJson = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject rootObjectWeather = new JSONObject(dataWeatherJson);

                if (rootObjectWeather.has(address)) {
                    DebugLog.logd("Exist data for: " + address);

                    return DataUtils.parserObject(String.valueOf(rootObjectWeather.get(address)), WeatherEntity.class);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e1) {
                DebugLog.loge(e1);
            }
        }

        return null;
    }

    public void saveHourlyWeatherData(Context context, Object time, String address, WeatherEntity weather) {

        if (context == null || weather == null) {
            return;
        }

        try {
            String dataWeatherJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
            JSONObject rootObjectWeather = new JSONObject(dataWeatherJson);

            // The lookup key is built as time, then an underscore, then the address. For example,
            // time 3600 and address "Paris" give "3600_Paris". clearOldDataOfHourlyWeather reads
            // the part before the first underscore as seconds, so time must print as a whole
            // number.
            address = time + "_" + address;
            DebugLog.logd("saveWeatherData: " + address);

            Gson gson = new Gson();
            String dataForecastJson = gson.toJson(weather);
            rootObjectWeather.put(address, new JSONObject(dataForecastJson));
            SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, rootObjectWeather.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Must be called with the same time and address used when saving, or the key will not match
     * and null is returned. Any failure also returns null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object time, String address) {
        if (context != null) {
            try {
                String dataWeatherJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootObjectWeather = new JSONObject(dataWeatherJson);

                address = time + "_" + address;
                if (rootObjectWeather.has(address)) {
                    DebugLog.logd("Exist data for: " + address);

                    Gson gson = new Gson();
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();

                    return gson.fromJson(String.valueOf(rootObjectWeather.get(address)), type);
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Rebuilds the hourly map on the io scheduler, keeping only entries whose time is not earlier
     * than WeatherUtils.getCurrentTime. Keys whose prefix does not parse as a number, or whose
     * value is not an object, throw inside the loop and are dropped.
     */
    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(Context context) {
        Observable.create(emitter -> {
            try {
                String dataWeatherJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootObjectWeather = new JSONObject(dataWeatherJson);

                JSONObject newObjectWeather = new JSONObject();

                Iterator iterator = rootObjectWeather.keys();
                long currentTime = WeatherUtils.getCurrentTime();

                while (iterator.hasNext()) {
                    try {

                        String key = iterator.next().toString();
                        // Only the first part is used, so underscores inside the address do not
                        // affect parsing.
                        String[] timeAdds = key.split("\\_");

                        // Keys start with a time in seconds
                        long timeValue = Long.parseLong(timeAdds[0]) * 1000;

                        // The seconds are multiplied by 1000 to compare in milliseconds. For
                        // example, "3600_Paris" becomes 3,600,000 and is kept only while the
                        // current time is at most that value.
                        if (timeValue >= currentTime) {
                            newObjectWeather.put(key, rootObjectWeather.getJSONObject(key));
                        } else {
                            DebugLog.loge("Remove old data: " + key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newObjectWeather.toString());

                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
            DebugLog.loge("success: " + result);
        }, error -> {
            DebugLog.loge(error.getMessage());
        });
    }

}
