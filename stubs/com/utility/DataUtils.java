// Stand-in for the maker's com.utility.DataUtils: JSON to object with Gson.
package com.utility;

import com.google.gson.Gson;

public class DataUtils {

    public static <T> T parserObject(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
