// Stand-in for the AWS S3 TransferUtility SDK: a small working replacement, not the real SDK.
// A bucket is the folder <filesDir>/s3/<bucket>; upload copies a file to <bucket>/<key>, download
// copies it back. The copy is posted to the main Looper, so a listener set right after
// upload()/download() gets every event.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final File s3Dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TransferUtility(Context context) {
        s3Dir = new File(context.getFilesDir(), "s3");
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return start(file, new File(new File(s3Dir, bucket), key));
    }

    public TransferObserver download(String bucket, String key, File file) {
        return start(new File(new File(s3Dir, bucket), key), file);
    }

    private TransferObserver start(final File from, final File to) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        // The whole copy runs on the main thread as one posted task, where the SDK moves the bytes
        // in a background service and only delivers events on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                copy(observer, from, to);
            }
        });
        return observer;
    }

    private static void copy(TransferObserver observer, File from, File to) {
        int id = observer.getId();
        TransferListener listener = observer.getListener();
        try {
            if (!from.isFile()) {
                throw new FileNotFoundException(from + " does not exist");
            }
            if (listener != null) {
                listener.onStateChanged(id, TransferState.IN_PROGRESS);
            }
            File dir = to.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            long total = 0;
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            if (listener != null) {
                // This stub sends one progress event with the full size, where the SDK reports
                // progress repeatedly during the transfer.
                listener.onProgressChanged(id, total, total);
                listener.onStateChanged(id, TransferState.COMPLETED);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onStateChanged(id, TransferState.FAILED);
                listener.onError(id, e);
            }
        }
    }
}
