// Stand-in for the AWS Cognito Sync SDK: a small working replacement, not the real SDK. The
// "cloud" is the folder <filesDir>/cognito-cloud, the local store is <filesDir>/cognito-local; each
// dataset is one JSON file in each.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import java.io.File;

public class CognitoSyncManager {
    private final File localDir;
    private final File cloudDir;

    public CognitoSyncManager(Context context) {
        File filesDir = context.getFilesDir();
        localDir = new File(filesDir, "cognito-local");
        cloudDir = new File(filesDir, "cognito-cloud");
    }

    public Dataset openOrCreateDataset(String datasetName) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores
        // here, where the SDK rejects an invalid dataset name.
        String fileName = datasetName.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
        return new Dataset(datasetName, new File(localDir, fileName), new File(cloudDir, fileName));
    }

    /** Deletes the local store of every dataset; the cloud copy stays. */
    public void wipeData() {
        File[] files = localDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        localDir.delete();
    }
}
