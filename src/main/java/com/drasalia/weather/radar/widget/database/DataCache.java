/*
 * Holds objects in memory for the whole process, in three maps keyed by class, by int or by
 * String. Each map is created on the first push of its key type. push stores a value, replacing
 * any earlier one with the same key; get reads it; pop reads it and removes it.
 */
package com.drasalia.weather.radar.widget.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    private Map<Class<?>, Object> dataMap;
    private Map<String, Object> dataListMap2;
    private Map<Integer, Object> dataListMap;

    private static DataCache instance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * The key is the object's runtime class, so one object is held per class and a later push of
     * the same class replaces it.
     */
    public <T> void push(T object) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(object.getClass(), object);
    }

    /**
     * The stored value is cast to whatever type the caller expects. A mismatch shows up as a
     * ClassCastException where the result is assigned.
     */
    public <T> T pop(Class key) {
        Object value = dataMap.get(key);
        dataMap.remove(key);

        return (T) value;
    }

    public <T> T get(Class key) {
        Object value = dataMap.get(key);
        return (T) value;
    }

    public <T> void push(int key, T object) {
        if (dataListMap == null) {
            dataListMap = new HashMap<>();
        }
        dataListMap.put(key, object);
    }

    public <T> T pop(int key) {
        Object value = dataListMap.get(key);
        dataListMap.remove(key);

        return (T) value;
    }

    public <T> T get(int key) {
        Object value = dataListMap.get(key);
        return (T) value;
    }

    public <T> void push(String key, T object) {
        if (dataListMap2 == null) {
            dataListMap2 = new HashMap<>();
        }
        dataListMap2.put(key, object);
    }

    public <T> T pop(String key) {
        Object value = dataListMap2.get(key);
        dataListMap2.remove(key);

        return (T) value;
    }

    public <T> T get(String key) {
        Object value = dataListMap2.get(key);
        return (T) value;
    }

}
