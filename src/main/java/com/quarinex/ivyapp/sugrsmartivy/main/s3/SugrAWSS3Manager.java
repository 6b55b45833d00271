/*
 * Keeps one shared manager that downloads files from S3 through the AWS TransferUtility into a
 * folder under the app's files directory. initAWSS3 must run first: it stores the context, creates
 * the per-transfer maps and builds the transfer utility that the other methods use. downLoadS3File
 * turns an https URL into an object key. downLoadFile then starts the transfer on a new thread and
 * relays the SDK's state, progress and error callbacks to the caller's listener. All three maps
 * are keyed by transfer id. A transfer's entries are removed when it completes or fails, and only
 * partly when it is cancelled.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.s3;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.quarinex.android.s.SugrVerifyAPKSignature;
import com.quarinex.ivyapp.sugrsmartivy.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;

public class SugrAWSS3Manager {
    private static String TAG = "com.quarinex.ivyapp.sugrsmartivy.main.s3.SugrAWSS3Manager";

    /**
     * Holder idiom: the JVM creates the instance lazily and with thread-safe class initialization
     * the first time getInstance touches this class.
     */
    private static class SingletoHolder {
        @SuppressLint("StaticFieldLeak")
        static SugrAWSS3Manager instance = new SugrAWSS3Manager();
    }

    public static SugrAWSS3Manager getInstance() {
        return SugrAWSS3Manager.SingletoHolder.instance;
    }

    /**
     * Set by initAWSS3 and null until then; while it is null, getLocalPath returns an empty
     * string.
     */
    private Context mContext;
    private TransferUtility mTransferUtility;
    /**
     * The maps are keyed by the SDK transfer id written as a decimal string, so id 7 becomes "7".
     * This is the same form passed to the listener and expected by cancelDownLoad.
     */
    private HashMap<String, Timer> timerHashMap;
    private HashMap<String, Long> bytesTotalHashMap;
    private HashMap<String, FileInputStream> inputStreamMap;

    int progress = 0;
    private final int TimerProgressIntervalMS = 500;
    /**
     * This percentage is reported on COMPLETED, so the listener sees 100 whatever the last
     * progress value was.
     */
    private final int COMPLETE = 100;

    public void initAWSS3(Context context) {
        mContext = context;
        timerHashMap = new HashMap<>();
        bytesTotalHashMap = new HashMap<>();
        inputStreamMap = new HashMap<>();

        // The key id and secret come from getInfo with two fixed codes and build the static
        // credentials for the S3 client.
        SugrVerifyAPKSignature jer = new SugrVerifyAPKSignature();
        String keyId = jer.getInfo(4657);
        String keySecret = jer.getInfo(4659);
        BasicAWSCredentials credentials = new BasicAWSCredentials(keyId, keySecret);
        AmazonS3Client s3Client = new AmazonS3Client(credentials);
        // AWSConfiguration reads the app's default AWS configuration resource, and the builder
        // combines it with the explicit S3 client.
        AWSConfiguration awsConfiguration = new AWSConfiguration(context);
        mTransferUtility = TransferUtility.builder()
                .context(context)
                .awsConfiguration(awsConfiguration)
                .s3Client(s3Client)
                .build();

        // This is the same expression getLocalPath uses, so downloads land in this folder; the
        // result of mkdirs is ignored.
        String fileRootPathString = mContext.getFilesDir().getPath() + mContext.getPackageName() + "/";
        File fileRootPath = new File(fileRootPathString);
        if (!fileRootPath.exists()) {
            fileRootPath.mkdirs();
        }
    }

    public void downLoadS3File(String path, final SugrS3ManagerDownloadListener listener) {
        // A null path returns at once, with no listener call.
        if (path == null) {
            return;
        }

        // When offline, onError is reported with an empty id, and nothing is downloaded.
        if (!NetworkUtils.isConnected(mContext)) {
            if (listener != null) {
                listener.onError("", new NetworkErrorException());
            }
            return;
        }

        if (path.contains("https://")) {
            String[] accessStrArray = path.substring("https://".length(), path.length()).split("/");
            String downloadPath;
            // The key doubles as the save name, so the local file mirrors the key under the
            // download folder.
            if (accessStrArray.length == 3) {
                downloadPath = accessStrArray[2];
                downLoadFile(downloadPath, downloadPath, listener);
            } else if (accessStrArray.length == 4) {
                downloadPath = accessStrArray[2] + "/" + accessStrArray[3];
                downLoadFile(downloadPath, downloadPath, listener);
            }
        }
    }

    /**
     * Resolves the local file first. The SDK download and its listener are then set up on a fresh
     * thread, so this method returns before the transfer is queued.
     */
    private void downLoadFile(final String downLoadPath, final String saveFielName, final SugrS3ManagerDownloadListener listener) {
        final String filePathString = getLocalPath(saveFielName);
        Log.d(TAG, "robin:" + saveFielName);
        final File downFilePath = new File(filePathString);
        progress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TransferObserver downLoadObserver = mTransferUtility.download(downLoadPath, downFilePath);
                downLoadObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        String idString = String.valueOf(id);
                        // On COMPLETED or FAILED, the timer, stored total and open stream for this
                        // id are released. On WAITING_FOR_NETWORK or PAUSED, the transfer is
                        // cancelled and the listener is told the network is unavailable. Other
                        // states, such as CANCELED, only pass through to the listener below.
                        if (state != TransferState.IN_PROGRESS) {
                            if (state == TransferState.COMPLETED || state == TransferState.FAILED) {
                                if (timerHashMap != null) {
                                    Timer downloadTimer = timerHashMap.get(idString);
                                    if (downloadTimer != null) {
                                        downloadTimer.cancel();
                                        timerHashMap.remove(idString);
                                    }
                                }
                                if (bytesTotalHashMap != null) {
                                    bytesTotalHashMap.remove(idString);
                                }
                                try {
                                    if (inputStreamMap != null && inputStreamMap.get(idString) != null) {
                                        // The stream is closed before its entry is removed, so an
                                        // IOException on close skips the removal and leaves the
                                        // entry in the map.
                                        inputStreamMap.get(idString).close();
                                        inputStreamMap.remove(idString);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (state == TransferState.WAITING_FOR_NETWORK || state == TransferState.PAUSED) {
                                cancelDownLoad(String.valueOf(id));
                                if (listener != null) {
                                    listener.onNetworkNOTAvailable();
                                }
                            }
                        }
                        // This runs for every state. On COMPLETED it sends 100 through
                        // onProgressChange before onStateChanged, so the listener sees full
                        // progress first, and each state carries the local path.
                        if (listener != null) {
                            if (state == TransferState.COMPLETED) {
                                listener.onProgressChange(idString, COMPLETE);
                            }
                            listener.onStateChanged(String.valueOf(id), state, filePathString);
                        }
                        Log.d(TAG, "onStateChanged = " + state.toString() + " " + filePathString);
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        if (bytesTotalHashMap != null) {
                            // Only the first total reported for an id is kept.
                            if (bytesTotalHashMap.get(String.valueOf(id)) == null) {
                                bytesTotalHashMap.put(String.valueOf(id), bytesTotal);
                            }
                        }
                        // A total of zero or less skips the report and avoids dividing by zero.
                        // For example, 512 of 2048 bytes gives 512*100/2048 = 25. The product is
                        // computed in long before the int cast.
                        if (listener != null && bytesTotal > 0) {
                            listener.onProgressChange(String.valueOf(id), (int) (bytesCurrent * 100 / bytesTotal));
                        }
                        Log.d(TAG, "current " + bytesCurrent + " total " + bytesTotal);
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // Errors reach the listener with the id but do not clear any map entries;
                        // cleanup happens only on a COMPLETED or FAILED state or a cancel.
                        if (listener != null) {
                            listener.onError(String.valueOf(id), ex);
                        }
                        Log.d(TAG, "onError = " + ex.getLocalizedMessage());
                    }
                });
            }
        }).start();


    }

    /**
     * The key must be a decimal transfer id as given to the listener. A non-numeric key, including
     * the empty id sent when offline, makes parseInt throw NumberFormatException. This method does
     * not touch the inputStreamMap entry.
     */
    public void cancelDownLoad(String key) {
        int id = Integer.parseInt(key);
        mTransferUtility.cancel(id);
        if (timerHashMap != null) {
            Timer downloadTimer = timerHashMap.get(key);
            if (downloadTimer != null) {
                downloadTimer.cancel();
                timerHashMap.remove(key);
            }
        }
        if (bytesTotalHashMap != null) {
            bytesTotalHashMap.remove(key);
        }
    }

    /**
     * Deletes the SDK's stored record for the transfer id, using the same parse rule as
     * cancelDownLoad; the local file is not touched here.
     */
    public void removeDownLoadFile(String key) {
        int id = Integer.parseInt(key);
        mTransferUtility.deleteTransferRecord(id);
    }

    /**
     * The save name is appended directly to the files-directory path, package name and slash, so
     * dir/a.zip ends up under that folder as dir/a.zip.
     */
    private String getLocalPath(String saveFielPath) {
        if (mContext == null) {
            return "";
        }
        String localPath = mContext.getFilesDir().getPath() + mContext.getPackageName() + "/";
        return localPath + saveFielPath;
    }

    /**
     * Reads the local file's current size through a FileInputStream that is opened once per id and
     * then reused from inputStreamMap. For example, 300 of 1200 bytes gives 25. A non-positive
     * total, a missing file or an IOException gives 0.
     */
    private int calculateProgress(String idString, File localFile, long totalSize) {
        if (totalSize <= 0) {
            return 0;
        }
        if (localFile.exists() && localFile.isFile()) {
            long currentSize;
            try {
                FileInputStream fis;
                if (inputStreamMap.get(idString) == null) {
                    fis = new FileInputStream(localFile);
                    inputStreamMap.put(idString, fis);
                } else {
                    fis = inputStreamMap.get(idString);
                }
                currentSize = fis.getChannel().size();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            return (int) (currentSize * 100 / totalSize);
        } else {
            return 0;
        }
    }

    /**
     * Download callbacks. Ids are transfer ids as strings, except the empty id used for the
     * offline error.
     */
    public interface SugrS3ManagerDownloadListener {
        void onStateChanged(String idString, TransferState state,String localpath);

        void onProgressChange(String idString, int progress);

        void onError(String idString, Exception ex);

        void onNetworkNOTAvailable();
    }

    public final String testHttpPath = "https://s3-us-west-2.amazonaws.com/fw.cdn.maker.example/update_IY01_SSQ11-11.108.0.28.999_20190107-1839.zip";
}
