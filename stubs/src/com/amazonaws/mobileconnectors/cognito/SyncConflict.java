// Stand-in for the AWS Cognito Sync SDK: a key changed both locally and in the "cloud" since the
// local record's last sync. Not the real SDK.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
    private final Record remoteRecord;
    private final Record localRecord;

    SyncConflict(Record remoteRecord, Record localRecord) {
        this.remoteRecord = remoteRecord;
        this.localRecord = localRecord;
    }

    public Record getRemoteRecord() {
        return remoteRecord;
    }

    public Record getLocalRecord() {
        return localRecord;
    }

    /** The remote value, marked as in step with the cloud (for Dataset.resolve). */
    public Record resolveWithRemoteRecord() {
        // Only remote resolution exists here; the SDK also offers resolveWithLocalRecord and
        // resolveWithValue.
        return new Record(remoteRecord.key, remoteRecord.value, remoteRecord.syncCount, false);
    }
}
