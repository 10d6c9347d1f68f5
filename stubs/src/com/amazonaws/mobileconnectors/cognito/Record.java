// Stand-in for the AWS Cognito Sync SDK: one key/value record of a Dataset with the cloud version
// it is based on (syncCount) and whether it was changed locally since (dirty). Not the real SDK.
package com.amazonaws.mobileconnectors.cognito;

public class Record {
    /**
     * These are fields only; the SDK's Record offers getKey(), getValue() and getSyncCount().
     */
    final String key;
    final String value;
    final long syncCount;
    final boolean dirty;

    Record(String key, String value, long syncCount, boolean dirty) {
        this.key = key;
        this.value = value;
        this.syncCount = syncCount;
        this.dirty = dirty;
    }

    @Override
    public String toString() {
        return "Record{key=" + key + ", value=" + value + ", syncCount=" + syncCount + ", dirty=" + dirty + "}";
    }
}
