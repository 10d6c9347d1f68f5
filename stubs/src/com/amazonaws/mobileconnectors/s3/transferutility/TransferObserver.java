// Stand-in for the AWS S3 TransferUtility SDK: the handle of one transfer. Not the real SDK.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    /**
     * This stub keeps no state or byte counts, unlike the SDK's getState().
     */
    private final int id;
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    TransferListener getListener() {
        return listener;
    }
}
