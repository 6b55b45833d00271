/*
 * Reuses the update-failed dialog for a failed firmware download, keeping the url and hash so that
 * its retry button starts the same download again.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.os.Bundle;
import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;

/**
 * the class description：下载失败弹框
 */
public class DownLoadFailedDialog extends UpdateFailedDialog {


    public static DownLoadFailedDialog newDialog(String url, String hash){
        DownLoadFailedDialog dialog = new DownLoadFailedDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("tag_url", url);
        bundle.putString("tag_hash", hash);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void initData() {
        // These arguments hold no failure type, so the inherited lookup reads 0 and the parent
        // shows its retry wording. Only the title is replaced afterwards.
        super.initData();
        updateTitle.setText(R.string.download_failed);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update) {
            DownLoadProgressDialog.newDialog(getArguments().getString("tag_url"),getArguments().getString("tag_hash"))
                    .show(getFragmentManager() , null);
            dismiss();
        } else {
            super.onClick(v);
        }
    }
}
