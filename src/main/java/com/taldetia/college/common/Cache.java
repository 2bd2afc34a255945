/*
 * Caches app data in two layers, both built on DualCache stores that keep entries in RAM and on
 * disk. Generic instances hold typed items (chapters, sessions, exercises, videos) under keys of
 * the form prefix_id. Each also keeps an ordered key list, oldest first, saved to preferences as a
 * comma-separated string under cachedItemsKey; when the list is full, the oldest entry is evicted.
 * The matching createXCache method must run before its getter, or the getter returns null.
 * Separately, three lazily built string caches keyed by plain id hold session lists, sessions and
 * exercises; clearAllCache empties only those three.
 */
package com.taldetia.college.common;

import android.content.Context;
import android.util.Log;

import com.taldetia.college.Data.BaseItem;
import com.taldetia.college.Data.Chapter;
import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.Data.LongIdItem;
import com.taldetia.college.Data.Session;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.JsonSerializer;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * T must extend BaseItem because keys are built from getId().
 */
public class Cache<T extends BaseItem> {
    private static Cache<Chapter> unitsCache;
    private static Cache<Session> sessionsCache;
    private static Cache<LongIdItem> exerciseCache;
    private static Cache<DownloadedVideo> videoCache;
    private static DualCache<String> sessionListCache, stringSessionCache, stringExercisesCache;
    private static final int NUM_CACHED_ITEMS = 3;

    private DualCache<T> dualCache;
    private String cachedItemsKey;
    /**
     * Index 0 is the oldest key and new keys are appended at the end, so eviction always removes
     * index 0.
     */
    private ArrayList<String> cachedItemsList = new ArrayList<>();

    private String DEBUG_TAG, prefix;
    private int numCachedItems;

    private Cache(Class<T> cacheClass, Context context, String cachedItemsKey, String prefix, int numCachedItems) {
        this.DEBUG_TAG = prefix + "Cache";
        this.cachedItemsKey = cachedItemsKey;
        this.prefix = prefix;
        this.numCachedItems = numCachedItems;

        Builder builder = new Builder("sharif_lang_cache", 2);
        ((Builder) builder.enableLog()).useReferenceInRam(4000000, new SizeOf<T>() {
            @Override
            public int sizeOf(T data) {
                return sizeOfItem(data);
            }

            // Every item counts as 4,000,000 / numCachedItems of the 4,000,000 RAM budget,
            // whatever its real size. With numCachedItems 4, each item counts as 1,000,000, so
            // about four fit. A value of 0 makes this throw ArithmeticException.
            public int sizeOfItem(T data) {
                return 4000000 / numCachedItems;
            }
        });
        JsonSerializer<T> jsonSerializer = new JsonSerializer<T>(cacheClass);
        // The disk layer uses the same 4,000,000 limit and stores items as JSON of cacheClass.
        this.dualCache = (DualCache<T>) builder.useSerializerInDisk(4000000, true, jsonSerializer, context).build();

        // Loads the persisted key list so a new instance keeps the eviction order saved by earlier
        // runs.
        getCurrentCachedItemsList(context);
    }


    /**
     * Each create call replaces any earlier instance held in the static field.
     */
    public static void createVideoCache(Context context, String cachedItemsKey, String prefix, int numCachedItems) {
        videoCache = new Cache<>(DownloadedVideo.class, context, cachedItemsKey, prefix, numCachedItems);
    }

    public static Cache<DownloadedVideo> getVideoCache() {
        return videoCache;
    }

    public static void createExerciseCache(Context context, String cachedItemsKey, String prefix, int numCachedItems) {
        exerciseCache = new Cache<>(LongIdItem.class, context, cachedItemsKey, prefix, numCachedItems);
    }

    public static Cache<LongIdItem> getExerciseCache() {
        return exerciseCache;
    }

    public static void createSessionsCache(Context context, String cachedItemsKey, String prefix, int numCachedItems) {
        sessionsCache = new Cache<>(Session.class, context, cachedItemsKey, prefix, numCachedItems);
    }

    public static Cache<Session> getSessionCache() {
        return sessionsCache;
    }


    public static void createUnitsCache(Context context, String cachedItemsKey, String prefix, int numCachedItems) {
        unitsCache = new Cache<>(Chapter.class, context, cachedItemsKey, prefix, numCachedItems);
    }

    public static Cache<Chapter> getUnitCache() {
        return unitsCache;
    }

    private String getCachedId(T item) {
        // For example, prefix "unit" and id 12 give the key "unit_12".
        return prefix + "_" + item.getId();
    }

    private String getCachedId(long id) {
        return prefix + "_" + id;
    }

    private long getRealId(String cachedId) {
        // Parses the text after the first underscore, so "unit_12" gives 12. A prefix containing
        // '_' makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(cachedId.substring(cachedId.indexOf('_') + 1));
    }

    public void cacheItem(Context context, T item) {
        Log.e(DEBUG_TAG, "cacheItem/" + getCachedId(item));
        if (!isItemInCache(item)) {
            // Drops keys whose entries are no longer in DualCache before capacity is checked, so
            // stale keys do not trigger an eviction.
            refreshCachedItemList();

            // Evicts only when the list has exactly reached numCachedItems. Since each new item
            // adds one key after the check, the list stays at that size.
            if (cachedItemsList.size() == numCachedItems) {
                if (item instanceof DownloadedVideo) {
                    // For videos, the oldest entry's downloaded file is deleted from disk before
                    // its cache entry is removed.
                    DownloadedVideo oldestVideoItem = videoCache.getItem(0);

                    new File(oldestVideoItem.getDownloadPath()).delete();
                }

                dualCache.delete(cachedItemsList.get(0));
                cachedItemsList.remove(0);
            }

            // The new key goes at the end, making it the newest.
            cachedItemsList.add(getCachedId(item));
            dualCache.put(getCachedId(item), item);

            // Saves the updated order so it survives restarts.
            updateCachedItemsList(context);
            Log.e(DEBUG_TAG, "cacheItem/Cached!");
        } else {
            // An item that is already cached is rewritten in place. Its key keeps its position in
            // the list, so re-caching does not make it newer.
            dualCache.delete(getCachedId(item));
            dualCache.put(getCachedId(item), item);

            Log.e(DEBUG_TAG, "cacheItem/Already Cached!");
        }
    }

    private void getCurrentCachedItemsList(Context context) {
        Log.e(DEBUG_TAG, "getCurrentCachedItemsList");
        String cachedItems = PreferenceHelper.getStringOrDefault(context, cachedItemsKey, null);

        if (cachedItems != null) {
            Log.e(DEBUG_TAG, "getCurrentCachedItemsList/" + cachedItems);
            // Preferences are the source of truth. The in-memory list is rebuilt from them, pruned
            // of keys missing from DualCache, then written back.
            cachedItemsList.clear();

            // For example, "unit_3,unit_5" gives two keys, with unit_3 the older.
            String[] cachedItemsArray = cachedItems.split(",");
            for (int i = 0; i < cachedItemsArray.length; i++) {
                cachedItemsList.add(cachedItemsArray[i]);
            }

            refreshCachedItemList();

            updateCachedItemsList(context);
        } else
            Log.e(DEBUG_TAG, "getCurrentCachedItemsList/Empty");
    }

    private void refreshCachedItemList() {
        Iterator<String> iterator = cachedItemsList.iterator();
        while (iterator.hasNext())
            if (!isItemInCache(iterator.next()))
                iterator.remove();
    }

    private void updateCachedItemsList(Context context) {
        // An empty list removes the preference entirely instead of storing an empty string.
        if (cachedItemsList.size() != 0) {
            // Joins the keys with commas, the reverse of the split in getCurrentCachedItemsList.
            String cachedItemListString = cachedItemsList.get(0);
            for (int i = 1; i < cachedItemsList.size(); i++) {
                cachedItemListString += "," + cachedItemsList.get(i);
            }

            Log.e(DEBUG_TAG, "updateCachedItemsList/" + cachedItemListString);
            PreferenceHelper.setString(context, cachedItemsKey, cachedItemListString);
        } else {
            PreferenceHelper.remove(context, cachedItemsKey);
        }
    }

    private void clearCache(Context context) {
        Log.e(DEBUG_TAG, "clearCache");
        PreferenceHelper.remove(context, cachedItemsKey);
        dualCache.invalidate();
        cachedItemsList.clear();
    }

    public T getItem(T item) {
        Log.e(DEBUG_TAG, "getItem/" + item.getId());
        if (isItemInCache(item)) {
            Log.e(DEBUG_TAG, "getItem/Found!");
            return dualCache.get(getCachedId(item));
        } else {
            Log.e(DEBUG_TAG, "getItem/Not Found :(");
            return null;
        }
    }

    /**
     * Any exception during the lookup gives null instead of being passed to the caller.
     */
    public T getItem(long id) {
        try {
            Log.e(DEBUG_TAG, "getItem/" + id);
            if (isItemInCache(id)) {
                Log.e(DEBUG_TAG, "getItem/Found!");
                return dualCache.get(getCachedId(id));
            } else {
                Log.e(DEBUG_TAG, "getItem/Not Found :(");
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Indexes follow list order, so 0 is the oldest. The method throws IndexOutOfBoundsException
     * outside the list, and returns null when the key remains but DualCache no longer has the
     * entry.
     */
    public T getItem(int index) {
        if (isItemInCache(getRealId(cachedItemsList.get(index))))
            return dualCache.get(cachedItemsList.get(index));
        else
            return null;
    }

    public int getNumCachedItems(Context context) {
        // Reloads from preferences first, so the count leaves out entries DualCache has already
        // dropped.
        getCurrentCachedItemsList(context);
        Log.e(DEBUG_TAG, "getNumCachedItems/" + cachedItemsList.size());
        return cachedItemsList.size();
    }

    public void removeItem(Context context, T item) {
        // Only the cache entry is deleted here. The reload that follows prunes its key from the
        // list and rewrites the preference.
        if (dualCache.contains(getCachedId(item))) {
            dualCache.delete(getCachedId(item));
        }
        getCurrentCachedItemsList(context);
    }

    private boolean isItemInCache(String id) {
        Log.e(DEBUG_TAG, "isItemInCache/" + id);
        return dualCache.contains(id);
    }

    private boolean isItemInCache(T item) {
        return dualCache.contains(getCachedId(item));
    }

    private boolean isItemInCache(long item) {
        return dualCache.contains(getCachedId(item));
    }

    /**
     * Built only once per process; later calls reuse the static instance.
     */
    public static void createSessionListCache(Context context) {
        if (sessionListCache == null) {
            Builder builder = new Builder("sessionsList", 2);
            ((Builder) builder.enableLog()).useReferenceInRam(4000000, new SizeOf<String>() {
                @Override
                public int sizeOf(String data) {
                    return sizeOfItem(data);
                }

                public int sizeOfItem(String data) {
                    // Each string counts as a third of the RAM budget, so about three stay in
                    // memory.
                    return 4000000 / 3;
                }
            });
            JsonSerializer<String> jsonSerializer = new JsonSerializer<String>(String.class);
            sessionListCache = builder.useSerializerInDisk(4000000, true, jsonSerializer, context).build();
        }
    }

    public static void putSessionsList(Context context, long unitId, String sessions) {
        createSessionListCache(context);
        // Keys here are the bare id with no prefix, unlike the typed caches.
        sessionListCache.put(String.valueOf(unitId), sessions);
    }

    public static String getSessionList(Context context, long unitId) {
        createSessionListCache(context);
        // Returns null when nothing is stored for the unit.
        if (sessionListCache.contains(String.valueOf(unitId)))
            return sessionListCache.get(String.valueOf(unitId));
        else
            return null;
    }

    public static void createSessionsCache(Context context) {
        if (stringSessionCache == null) {
            Builder builder = new Builder("sessions", 2);
            ((Builder) builder.enableLog()).useReferenceInRam(4000000, new SizeOf<String>() {
                @Override
                public int sizeOf(String data) {
                    return sizeOfItem(data);
                }

                public int sizeOfItem(String data) {
                    return 4000000 / 3;
                }
            });
            JsonSerializer<String> jsonSerializer = new JsonSerializer<String>(String.class);
            stringSessionCache = builder.useSerializerInDisk(4000000, true, jsonSerializer, context).build();
        }
    }

    public static void putSession(Context context, long sessionId, String sessionData) {
        createSessionsCache(context);
        stringSessionCache.put(String.valueOf(sessionId), sessionData);
    }

    public static String getSession(Context context, long sessionId) {
        createSessionsCache(context);
        if (stringSessionCache.contains(String.valueOf(sessionId)))
            return stringSessionCache.get(String.valueOf(sessionId));
        else
            return null;
    }

    public static void createExercisesCache(Context context) {
        if (stringExercisesCache == null) {
            Builder builder = new Builder("exercises", 2);
            ((Builder) builder.enableLog()).useReferenceInRam(4000000, new SizeOf<String>() {
                @Override
                public int sizeOf(String data) {
                    return sizeOfItem(data);
                }

                public int sizeOfItem(String data) {
                    return 4000000 / 3;
                }
            });
            JsonSerializer<String> jsonSerializer = new JsonSerializer<String>(String.class);
            stringExercisesCache = builder.useSerializerInDisk(4000000, true, jsonSerializer, context).build();
        }
    }

    public static void putExercise(Context context, long exerciseId, String exerciseData) {
        createExercisesCache(context);
        stringExercisesCache.put(String.valueOf(exerciseId), exerciseData);
    }

    public static String getExercise(Context context, long exerciseId) {
        createExercisesCache(context);
        if (stringExercisesCache.contains(String.valueOf(exerciseId)))
            return stringExercisesCache.get(String.valueOf(exerciseId));
        else
            return null;
    }

    /**
     * Each store is created if needed, then invalidated. The typed caches and their preference key
     * lists are left untouched.
     */
    public static void clearAllCache(Context context) {
        createSessionListCache(context);
        sessionListCache.invalidate();

        createSessionsCache(context);
        stringSessionCache.invalidate();

        createExercisesCache(context);
        stringExercisesCache.invalidate();
    }
}
