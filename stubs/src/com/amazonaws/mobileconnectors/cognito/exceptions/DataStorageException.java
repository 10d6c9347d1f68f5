// Stand-in for the AWS Cognito Sync SDK exception: a failure of the local or "cloud" store of the
// stand-in (see CognitoSyncManager). Not the real SDK.
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {

    public DataStorageException(String message) {
        super(message);
    }
}
