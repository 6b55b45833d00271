/*
 * Downloads a firmware file through the shared S3 manager, shows the progress, and checks the
 * finished file before passing it on. The download starts in onResume with the url from the
 * arguments. The listener stores the transfer id on the cancel view so that a cancel click can
 * stop that transfer. A completed file whose SHA-256 matches the expected hash opens the firmware
 * update dialog. A mismatch, an error, lost network or an exception replaces this dialog with the
 * download-failed dialog, which carries the same url and hash.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseDialogFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.s3.SugrAWSS3Manager;
import com.quarinex.ivyapp.sugrsmartivy.util.SHAUtil;

import java.io.File;

/**
 * 固件下载进度条
 */

public class DownLoadProgressDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "DownLoadProgressDialog";
    private TextView cancelTv;
    private ProgressBar progressBar;
    /**
     * Set by a cancel click and reset each time the view is created. While it is true, progress
     * callbacks leave the bar alone.
     */
    private boolean isCancel=false;

    /**
     * The failed dialog stores its values under the same two keys, so its retry passes them
     * straight back here.
     */
    public static DownLoadProgressDialog newDialog(String url, String hash){
        DownLoadProgressDialog dialog = new DownLoadProgressDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("tag_url", url);
        bundle.putString("tag_hash", hash);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress_dialog,container, false);
        cancelTv = rootView.findViewById(R.id.cancel);
        cancelTv.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.common_progress);
        TextView updateTitle = rootView.findViewById(R.id.update_title);
        updateTitle.setText(R.string.download);
        TextView updateTex = rootView.findViewById(R.id.update_text);
        updateTex.setText(R.string.download_2);
        TextView updateContent = rootView.findViewById(R.id.update_content);
        updateContent.setText(R.string.download_3);

        isCancel=false;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return of the dialog to the foreground asks the manager to
        // download the url again.
        downLoadS3File(getArguments().getString("tag_url"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            isCancel = true;
            // The id is present only after a progress or completion callback has stored it. Before
            // that there is no transfer to cancel, so the dialog just closes.
            String cancelTag = (String) v.getTag(R.id.common_id);
            if (TextUtils.isEmpty(cancelTag)) {
                dismiss();
                return;
            }
            SugrAWSS3Manager.getInstance().cancelDownLoad(cancelTag);
            dismiss();
            Log.i(TAG, "onClick: dismiss");
        }
    }

    private void downLoadS3File(String url) {

        SugrAWSS3Manager.getInstance().downLoadS3File(url, new SugrAWSS3Manager.SugrS3ManagerDownloadListener() {

            @Override
            public void onProgressChange(final String id, final int progress) {
                // Stored even after a cancel, so the tag always holds the latest transfer id.
                cancelTv.setTag(R.id.common_id, id);
                if (isCancel) {
                    return;
                }
                Log.d(TAG, "update--Progress " + progress);
                // Without an activity the fragment is detached and cannot update its view, so the
                // transfer is stopped instead.
                if (getActivity() == null) {
                    SugrAWSS3Manager.getInstance().cancelDownLoad(id);
                    return;
                }
                // The bar is changed on the main thread, whatever thread the manager reports from.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress);
                    }
                });

            }

            @Override
            public void onStateChanged(String id, TransferState transferState, String filePath) {
                // This method ignores every state other than COMPLETED.
                if (transferState == TransferState.COMPLETED){
                    File file = new File(filePath);
                    if (file.exists()) {
                        Log.d(TAG, "Completed-filePath:" + filePath);
                        cancelTv.setTag(R.id.common_id, id);
                        try {
                            //文件下载完成，校验SHA256
                            String fileSHA256 = SHAUtil.getSHA256Checksum(filePath);
                            String hash = getArguments().getString("tag_hash");
                            // The match must be an exact, case-sensitive string match. A null
                            // expected hash never matches. A null checksum throws inside the try
                            // and also ends in the failed dialog.
                            if (!fileSHA256.equals(hash)) {
                                Log.i(TAG, "SHA256Checksum failed ");
                                //不安全升级
                                showDownloadFailed();
                                return;
                            }
                            if (getFragmentManager() != null) {
                                UpdateProgressDialog.newDialog(filePath)
                                        .show(getFragmentManager(), null);
                            }
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDownloadFailed();
                        }
                    } else {
                        // A missing file is only logged, and this listener takes no further step,
                        // so the dialog stays open.
                        Log.e(TAG, "File not exists " + filePath);
                    }
                }
            }

            @Override
            public void onError(String id, Exception e) {
                Log.e(TAG, "Download File Error ");
                showDownloadFailed();
            }

            @Override
            public void onNetworkNOTAvailable() {
                Log.e(TAG, "on network available");
                showDownloadFailed();
            }
        });
    }

    /**
     * Does nothing when detached, because the new dialog needs the activity's fragment manager.
     * Any exception from showing or dismissing is printed and swallowed.
     */
    private void showDownloadFailed() {
        try {
            if (getActivity() != null) {
                DownLoadFailedDialog.newDialog(getArguments().getString("tag_url"), getArguments().getString("tag_hash"))
                        .show(getActivity().getSupportFragmentManager(), null);
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
