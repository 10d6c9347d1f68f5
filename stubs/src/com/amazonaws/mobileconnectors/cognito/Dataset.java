// Stand-in for the AWS Cognito Sync SDK: a dataset of key/value records kept in a local JSON file
// and synchronized with a "cloud" JSON file (see CognitoSyncManager). Not the real SDK.
// synchronize() runs on the calling thread and calls the callback there.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        /**
         * This stub never calls onDatasetsMerged; the SDK calls it when it detects datasets merged
         * from linked identities.
         */
        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    // One lock for every store file of the process.
    private static final Object LOCK = new Object();

    private final String name;
    private final File localFile;
    private final File cloudFile;

    Dataset(String name, File localFile, File cloudFile) {
        this.name = name;
        this.localFile = localFile;
        this.cloudFile = cloudFile;
    }

    public String get(String key) {
        synchronized (LOCK) {
            Record record = readStore(localFile).records.get(key);
            return record == null ? null : record.value;
        }
    }

    public void put(String key, String value) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, value);
        putAll(values);
    }

    /**
     * This stub has no remove(key), which the SDK's Dataset offers for deleting one record.
     */
    public void putAll(Map<String, String> values) {
        synchronized (LOCK) {
            Store local = readStore(localFile);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                Record old = local.records.get(entry.getKey());
                if (old != null && Objects.equals(old.value, entry.getValue())) {
                    continue;
                }
                // A changed record keeps the cloud version it is based on and becomes dirty.
                long base = old == null ? 0 : old.syncCount;
                local.records.put(entry.getKey(), new Record(entry.getKey(), entry.getValue(), base, true));
            }
            writeStore(localFile, local);
        }
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new LinkedHashMap<>();
        synchronized (LOCK) {
            for (Record record : readStore(localFile).records.values()) {
                if (record.value != null) {
                    all.put(record.key, record.value);
                }
            }
        }
        return all;
    }

    /** Clears the dataset; the next synchronize() removes it from the cloud and the local store. */
    public void delete() {
        synchronized (LOCK) {
            Store local = readStore(localFile);
            local.records.clear();
            local.deleted = true;
            writeStore(localFile, local);
        }
    }

    public void resolve(List<Record> remoteRecords) {
        synchronized (LOCK) {
            Store local = readStore(localFile);
            for (Record record : remoteRecords) {
                local.records.put(record.key, record);
            }
            writeStore(localFile, local);
        }
    }

    /**
     * Pushes the dirty local records and pulls the records changed in the cloud, then calls
     * onSuccess with the pulled records. A key changed on both sides stops the sync with
     * onConflict; a dataset that was synced before and is gone from the cloud gives
     * onDatasetDeleted; a store that cannot be read or written gives onFailure.
     */
    public void synchronize(SyncCallback callback) {
        // The whole sync, callback included, finishes before this method returns, unlike the SDK,
        // which synchronizes on a background thread.
        List<Record> pulled = new ArrayList<>();
        List<SyncConflict> conflicts = new ArrayList<>();
        boolean deletedInCloud = false;
        try {
            synchronized (LOCK) {
                Store local = readStore(localFile);
                if (local.deleted) {
                    deleteFile(cloudFile);
                    deleteFile(localFile);
                } else if (!cloudFile.exists() && local.lastSyncCount > 0) {
                    deletedInCloud = true;
                } else {
                    Store cloud = readStore(cloudFile);
                    for (Record remote : cloud.records.values()) {
                        Record mine = local.records.get(remote.key);
                        if (mine != null && mine.dirty && remote.syncCount > mine.syncCount
                                && !Objects.equals(mine.value, remote.value)) {
                            conflicts.add(new SyncConflict(remote, mine));
                        }
                    }
                    if (conflicts.isEmpty()) {
                        merge(local, cloud, pulled);
                    }
                }
            }
        } catch (DataStorageException e) {
            callback.onFailure(e);
            return;
        }

        if (deletedInCloud) {
            if (callback.onDatasetDeleted(this, name)) {
                try {
                    synchronized (LOCK) {
                        deleteFile(localFile);
                    }
                } catch (DataStorageException e) {
                    callback.onFailure(e);
                }
            }
            return;
        }
        if (!conflicts.isEmpty()) {
            // The caller resolves the conflicts and synchronizes again.
            if (!callback.onConflict(this, conflicts)) {
                callback.onFailure(new DataStorageException("Sync of " + name + " stopped: " + conflicts.size() + " conflicts not resolved"));
            }
            return;
        }
        callback.onSuccess(this, pulled);
    }

    private void merge(Store local, Store cloud, List<Record> pulled) {
        long newCount = cloud.syncCount + 1;
        boolean pushed = false;
        for (Record mine : new ArrayList<>(local.records.values())) {
            if (mine.dirty) {
                Record synced = new Record(mine.key, mine.value, newCount, false);
                cloud.records.put(mine.key, synced);
                local.records.put(mine.key, synced);
                pushed = true;
            }
        }
        if (pushed) {
            cloud.syncCount = newCount;
            writeStore(cloudFile, cloud);
        }
        for (Record remote : cloud.records.values()) {
            Record mine = local.records.get(remote.key);
            if (mine == null || remote.syncCount > mine.syncCount) {
                Record synced = new Record(remote.key, remote.value, remote.syncCount, false);
                local.records.put(remote.key, synced);
                pulled.add(synced);
            }
        }
        local.lastSyncCount = cloud.syncCount;
        writeStore(localFile, local);
    }

    /** The content of one store file (local or cloud). */
    private static class Store {
        long syncCount;
        long lastSyncCount;
        boolean deleted;
        final Map<String, Record> records = new LinkedHashMap<>();
    }

    private static Store readStore(File file) {
        Store store = new Store();
        if (!file.exists()) {
            return store;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            store.syncCount = json.optLong("syncCount");
            store.lastSyncCount = json.optLong("lastSyncCount");
            store.deleted = json.optBoolean("deleted");
            JSONObject records = json.getJSONObject("records");
            Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject r = records.getJSONObject(key);
                String value = r.isNull("value") ? null : r.getString("value");
                store.records.put(key, new Record(key, value, r.getLong("syncCount"), r.optBoolean("dirty")));
            }
            return store;
        } catch (IOException | JSONException e) {
            throw new DataStorageException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private static void writeStore(File file, Store store) {
        try {
            JSONObject records = new JSONObject();
            for (Record record : store.records.values()) {
                JSONObject r = new JSONObject();
                r.put("value", record.value == null ? JSONObject.NULL : record.value);
                r.put("syncCount", record.syncCount);
                r.put("dirty", record.dirty);
                records.put(record.key, r);
            }
            JSONObject json = new JSONObject();
            json.put("syncCount", store.syncCount);
            json.put("lastSyncCount", store.lastSyncCount);
            json.put("deleted", store.deleted);
            json.put("records", records);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new DataStorageException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            throw new DataStorageException("Cannot delete " + file);
        }
    }
}
