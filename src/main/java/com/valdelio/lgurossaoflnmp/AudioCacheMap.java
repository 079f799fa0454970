/*
 * Keeps one cache file's url items in an access-ordered LinkedHashMap guarded by the map's own
 * lock. Setters create an item for an unknown url. Every path that adds items (item, merge, load)
 * ends in evict, which drops least recently used items past maxItems, deletes the files of flagged
 * ones and tells the MapListener. State changes reach the StatusListener. save writes the items as
 * a JSON array in recency order and load puts them back in that order, so recency survives a round
 * trip.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached urls of one cache file, least recently used first. Past its size the least recently
 * used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxItems 0, any url added to this shared map is evicted again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile MapListener mapListener;
    public volatile StatusListener itemStatusListener;

    private final int maxItems;
    /**
     * The true access-order flag makes get and put move an entry to the end, so iteration runs
     * least recently used first; containsKey does not reorder. For example, with maxItems 2 and A
     * then B added, getPath(A) leaves B first, and a write for a new url C evicts B.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, MapListener mapListener) {
        this.maxItems = maxItems;
        this.mapListener = mapListener;
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * @return a file in the cache directory named by the url's last path segment.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A url with no path segment, such as a bare host, gets its hash code as the file name.
        return new File(getCacheDirectory(), name != null ? name : String.valueOf(url.hashCode())).getPath();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized String getName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.name : "";
    }

    public synchronized boolean isItemCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    public synchronized CacheItem.ItemState getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : null;
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = item(url);
        item.path = path;
        item.name = new File(path).getName();
    }

    public synchronized void setFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setState(String url, CacheItem.ItemState state) {
        setStateAndProgress(url, item(url).progress, state);
    }

    public void setStateAndProgress(String url, int progress, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        // The listener field is read once and called after the lock is released, so the callback
        // does not run under this map's lock.
        StatusListener listener = itemStatusListener;
        if (changed && listener != null)
            listener.onStatusChanged(url, state);
    }

    /**
     * Takes in the other map's items; where both hold a url, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // Copying under other's lock and then writing under this one means both locks are
            // never held at once.
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others)
                items.put(item.key, item);
        }
        // Merged items count toward maxItems; because they were put last, this map's older items
        // are evicted first.
        evict();
    }

    public void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject json = new JSONObject();
                    json.put("key", item.key);
                    json.put("path", item.path);
                    json.put("name", item.name);
                    json.put("flag", item.flag);
                    json.put("progress", item.progress);
                    json.put("state", item.state.name());
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of the app's private file of that name.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read as a cache map
     */
    public void load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                // Entries are put in file order, so the last one becomes the most recent. Entries
                // read before a malformed one stay in the map when the IOException is thrown.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem(json.getString("key"));
                    item.path = json.getString("path");
                    item.name = json.getString("name");
                    item.flag = json.getBoolean("flag");
                    item.progress = json.getInt("progress");
                    item.state = CacheItem.ItemState.valueOf(json.getString("state"));
                    items.put(item.key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Evicting once after all entries keeps the file's last maxItems of them. With maxItems 3
        // and five entries loaded into an empty map, the first two are dropped, and the flagged
        // ones lose their files.
        evict();
    }

    /**
     * @return the url's item; an unknown url is added.
     */
    private CacheItem item(String url) {
        CacheItem item;
        synchronized (this) {
            item = items.get(url);
            if (item == null) {
                // A new item goes to the most recent end, so with maxItems of at least 1, evict
                // never drops the item just made.
                item = new CacheItem(url);
                items.put(url, item);
            }
        }
        evict();
        return item;
    }

    /**
     * Drops the least recently used items past the size, deleting the files of those downloaded.
     */
    private void evict() {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
            while (items.size() > maxItems && entries.hasNext()) {
                evicted.add(entries.next().getValue());
                entries.remove();
            }
        }
        MapListener listener = mapListener;
        for (CacheItem item : evicted) {
            // Only flagged items with a non-empty path have their file deleted and the listener
            // told; the others are dropped without notice.
            if (item.flag && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                if (listener != null)
                    listener.onFileDeleted(item.key, item.path, success);
            }
        }
    }
}
