/*
 * Sends one OCR request at a time to a list of "host:port" servers and reports each outcome as an
 * app-local broadcast. The constructor fixes the code, the payload, the timeout and the host list.
 * startSocketRequest and nextSocketRequest move hostIdx and call launch, which takes a new
 * process-wide id, stores it in activeRecognId and starts a worker thread running request. The
 * worker connects, writes the header and payload, reads the reply, records the elapsed time and
 * broadcasts the result with its id unless the manager was aborted. The caller and worker threads
 * share activeRecognId, activeSocket and abortedProcess, so those fields are volatile.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client of the OCR servers. One request per TCP connection: the header line "<code> <length>\n"
 * and <length> payload bytes go out, the reply line "OK <length>\n" or "ERR <length>\n" and
 * <length> UTF-8 bytes come back. Each attempt runs on its own thread and ends with one broadcast
 * "com.fenvidex.businesscardreader.socket_req_result" (unless aborted). The callers walk the host
 * list with startSocketRequest / nextSocketRequest.
 */
public class OCRServerManager {
    private static final String TAG = "OCRServerManager";

    private static final String ACTION_SOCKET_REQ_RESULT = "com.fenvidex.businesscardreader.socket_req_result";
    private static final String PREFS_HOST_KEY = "loc_ip";
    private static final int PREFS_HOST_COUNT = 5;
    private static final int DEFAULT_TIMEOUT_SEC = 10;

    // req_code_result values
    private static final int RESULT_SERVER_OK = -1;
    private static final int RESULT_SERVER_FAILED = 0;
    private static final int RESULT_SERVER_ERROR = 1;

    // ids are unique for the whole process, so a late answer of an old manager never matches
    private static final AtomicInteger lastRecognId = new AtomicInteger(0);

    private final Context context;
    private final String code;
    private final String param;
    private final byte[] data;
    private final String dataName;
    private final int timeoutMs;
    private final List<String> hosts;
    /**
     * Shared by every attempt this manager starts, so it holds the slowest over the whole host
     * walk.
     */
    private final RecognIdTime recognIdTime = new RecognIdTime();

    /**
     * Stays -1 until a walk starts. Calling nextSocketRequest first moves it to 0, so it then
     * behaves like startSocketRequest.
     */
    private int hostIdx = -1;
    private volatile int activeRecognId = -1;
    private volatile boolean abortedProcess = false;
    /**
     * Set by the worker for the duration of an attempt, so setAbortedProvccess can close it from
     * another thread.
     */
    private volatile Socket activeSocket = null;

    /**
     * Time the answered attempts took; the largest one is kept.
     */
    public static class RecognIdTime {
        private long maxDif = 0;

        /**
         * Synchronized because launch does not wait for an earlier worker, so workers of
         * overlapping attempts can finish at the same time.
         */
        synchronized void record(long dif) {
            if (dif > maxDif)
                maxDif = dif;
        }

        /**
         * Milliseconds of the slowest attempt of this manager so far.
         */
        public synchronized long getMaxDif() {
            return maxDif;
        }
    }

    /**
     * params: "code" (anu, tec, rcg), "timeout" (seconds, connect and read), "param" (text payload).
     * data, when not null, is sent as the payload instead of "param" (the card image for rcg).
     */
    public OCRServerManager(Context context, Map<String, String> params, byte[] data, String dataName) {
        this.context = context;
        this.code = params.get("code");
        this.param = params.get("param");
        this.data = data;
        this.dataName = dataName;
        int timeoutSec = DEFAULT_TIMEOUT_SEC;
        try {
            // A missing or non-numeric "timeout" throws here and keeps 10 s; "15" gives 15000 ms,
            // used for the connect and for each read.
            timeoutSec = Integer.parseInt(params.get("timeout"));
        } catch (Exception e) {
            Log.e(TAG, "OCRServerManager bad timeout - " + params.get("timeout"), 5);
        }
        this.timeoutMs = timeoutSec * 1000;
        // Loaded once, so later changes to the prefs do not reach a manager already made.
        this.hosts = loadHosts(context);
        Log.d(TAG, String.format("OCRServerManager code - %s; hosts - %d; data - %s", code, hosts.size(), dataName), 5);
    }

    /**
     * The prefs loc_ip0..loc_ip4 ("host:port") when any is set, else the default list.
     */
    private static List<String> loadHosts(Context context) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < PREFS_HOST_COUNT; i++) {
            String host = Crm.getPrefsByKey(context, PREFS_HOST_KEY + i);
            // Values of only spaces are skipped; kept values are trimmed.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(host.trim()))
                list.add(host.trim());
        }
        // The defaults are used only when no pref is set at all; a single set pref replaces the
        // whole default list.
        if (list.isEmpty()) {
            for (String host : context.getResources().getStringArray(R.array.ocr_default_hosts)) {
                if (!TextUtils.isEmpty(host))
                    list.add(host.trim());
            }
        }
        return list;
    }

    /**
     * Starts the request at the first host. False when there is no host.
     */
    public boolean startSocketRequest() {
        // Restarts the walk at the first host, under a new id; it does not reset abortedProcess.
        hostIdx = 0;
        return launch();
    }

    /**
     * Starts the request at the next host. False when no host is left.
     */
    public boolean nextSocketRequest() {
        hostIdx++;
        return launch();
    }

    public int getActiveRecognId() {
        return activeRecognId;
    }

    public RecognIdTime getRecognIdTime() {
        return recognIdTime;
    }

    /**
     * true: the running attempt is dropped without a broadcast.
     */
    public void setAbortedProvccess(boolean aborted) {
        abortedProcess = aborted;
        // The volatile field is read once, so the null check and the close act on the same socket
        // even if the worker clears it meanwhile. Closing makes a blocked connect or read on the
        // worker throw, so the attempt ends at once instead of at the timeout. Setting false
        // closes nothing; it only lets later attempts broadcast again.
        Socket socket = activeSocket;
        if (aborted && socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "setAbortedProvccess close E: " + e.getMessage());
            }
        }
    }

    private boolean launch() {
        // With 2 hosts: start gives 0, next gives 1, and the next call gives 2, which returns
        // false and starts no thread.
        if (hostIdx < 0 || hostIdx >= hosts.size()) {
            Log.d(TAG, String.format("launch - no host left (%d of %d)", hostIdx, hosts.size()), 5);
            return false;
        }
        final String hostPort = hosts.get(hostIdx);
        final int id = lastRecognId.incrementAndGet();
        // Set before the thread starts, so getActiveRecognId already returns the new id when
        // launch returns.
        activeRecognId = id;
        Log.d(TAG, String.format("launch id - %d; code - %s; host - %s", id, code, hostPort), 5);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                request(id, hostPort);
            }
        });
        worker.start();
        return true;
    }

    /**
     * One attempt at one host; runs on the worker thread.
     */
    private void request(int id, String hostPort) {
        String address = hostPort;
        int port = -1;
        // "host1:8766" splits into "host1" and 8766. Without a ':' past the first character, or
        // with a bad port, port stays -1, which InetSocketAddress rejects with
        // IllegalArgumentException; the catch below turns that into a failed attempt.
        int sep = hostPort.lastIndexOf(':');
        if (sep > 0) {
            address = hostPort.substring(0, sep);
            try {
                port = Integer.parseInt(hostPort.substring(sep + 1).trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "request bad port - " + hostPort);
            }
        }

        int result = RESULT_SERVER_FAILED;
        String resp = "";
        long beg = System.nanoTime();
        Socket socket = new Socket();
        // Published before connect so that an abort can also cut a connect in progress.
        activeSocket = socket;
        try {
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);

            // data wins over param; with neither, the payload is empty and the header reads
            // "<code> 0".
            byte[] payload = data != null ? data
                    : (param != null ? param : "").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // E.g. code "rcg" with a 2048-byte image sends "rcg 2048\n" and then the 2048 bytes.
            out.write(String.format("%s %d\n", code, payload.length).getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String header = readLine(in);
            // "OK 12" or "ERR 3"
            String[] parts = header.trim().split(" ");
            if (parts.length != 2)
                throw new IOException("bad reply header - " + header);
            int len = Integer.parseInt(parts[1]);
            resp = new String(readBytes(in, len), StandardCharsets.UTF_8);
            if ("OK".equals(parts[0]))
                result = RESULT_SERVER_OK;
            else if ("ERR".equals(parts[0]))
                result = RESULT_SERVER_ERROR;
            else
                throw new IOException("bad reply header - " + header);
        } catch (Exception e) {
            // Any failure, including a reply cut short, drops the partial text and reports
            // RESULT_SERVER_FAILED.
            Log.e(TAG, String.format("request id - %d; host - %s; E: %s", id, hostPort, e.getMessage()));
            result = RESULT_SERVER_FAILED;
            resp = "";
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "request close E: " + e.getMessage());
            }
            // Cleared in all cases, so an abort after this point finds no socket to close.
            activeSocket = null;
        }
        // Nanoseconds become milliseconds. Failed and timed-out attempts are recorded too, so
        // getMaxDif can reach the full timeout.
        long dif = (System.nanoTime() - beg) / 1000000L;
        recognIdTime.record(dif);
        Log.d(TAG, String.format("request id - %d; host - %s; result - %d; %d mSec", id, hostPort, result, dif), 5);

        // Checked only after the attempt has finished and its time is recorded, so an aborted
        // attempt still counts toward getMaxDif.
        if (abortedProcess) {
            Log.d(TAG, "request aborted - no result sent; id - " + id, 5);
            return;
        }
        sendResult(id, result, resp, address, port);
    }

    private void sendResult(int id, int result, String resp, String address, int port) {
        String aboutSelf = "";
        try {
            JSONObject jo = new JSONObject();
            // The port is -1 when none could be parsed from the host entry.
            jo.put("address", address);
            jo.put("port", port);
            aboutSelf = jo.toString();
        } catch (Exception e) {
            Log.e(TAG, "sendResult JSON E: " + e.getMessage());
        }
        Intent intent = new Intent(ACTION_SOCKET_REQ_RESULT);
        // setPackage limits delivery to receivers of this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("req_id", id);
        intent.putExtra("req_code", code);
        intent.putExtra("req_code_result", result);
        intent.putExtra("req_resp", resp);
        intent.putExtra("req_about_self", aboutSelf);
        context.sendBroadcast(intent);
    }

    /**
     * Reads up to '\n' (not included); the connection must not end before it.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time from the buffered stream. A '\r' before '\n' stays in the line;
        // request removes it with trim.
        while ((b = in.read()) != '\n') {
            if (b == -1)
                throw new EOFException("connection closed before reply line");
            bos.write(b);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        // A read may return fewer bytes than asked, so the loop continues until len bytes arrive;
        // a len of 0 returns an empty array without reading.
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n == -1)
                throw new EOFException(String.format("reply cut at %d of %d bytes", off, len));
            off += n;
        }
        return buf;
    }
}
