// Stand-in for the AWS S3 TransferUtility SDK: states of a transfer. Not the real SDK.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    /**
     * This stub lacks the SDK's PENDING_ states.
     */
    WAITING,
    IN_PROGRESS,
    PAUSED,
    CANCELED,
    FAILED,
    COMPLETED,
    WAITING_FOR_NETWORK,
    PART_COMPLETED,
    UNKNOWN
}
