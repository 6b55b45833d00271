/*
 * Offers a firmware update and shows the update note from the arguments. The update button first
 * checks the storage read permission, then checks OTA support, then opens the download dialog with
 * the url and hash. Cancel just closes the dialog. A denied permission only shows a toast and
 * leaves the dialog open.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;

/**
 * the class description：升级提示弹框
 */
public class UpdateAvailableDialog extends BaseUpdateDialog implements View.OnClickListener  {

    /**
     * Packs the values into the arguments that initData and update read back.
     */
    public static UpdateAvailableDialog newDialog(String url, String updateNote, String hash,String version){
        UpdateAvailableDialog dialog = new UpdateAvailableDialog();
        Bundle bundle = new Bundle(4);
        bundle.putString("tag_url", url);
        bundle.putString("tag_update", updateNote);
        bundle.putString("tag_hash", hash);
        bundle.putString("tag_version", version);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void initData() {
        this.updateTitle.setText(R.string.update_1);
        this.updateVersion.setText(R.string.text_18);
        // With no arguments the content is empty; otherwise the update note is shown.
        this.updateContent.setText(String.format("%s", getArguments() == null ? "" : getArguments().getString("tag_update")));
        this.update.setText(R.string.update_now);
        this.cancel.setText(R.string.cancel);

        this.update.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.update) {
            checkPermissionReadStorage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled, matching the code used in checkPermissionReadStorage. An
        // empty result array counts as denied.
        if (requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                update();
            } else {
                // Permission Denied
                Toast.makeText(getContext(), "We Need permission Storage", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }


    public void checkPermissionReadStorage() {
        // Both branches of the rationale check make the same request with code 1, so the answer
        // comes back through onRequestPermissionsResult. When the permission is already granted,
        // update runs at once.
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);

            }
        } else {
            update();
        }

    }

    /**
     * 同意升级--开始升级
     */
    protected void update() {
        // The activity is needed for the toast and the fragment manager, so nothing happens when
        // the fragment is detached.
        if (getActivity() == null){
            return;
        }
        if (!AmOtaManager.getInstance().isSupportOTA()){
            Toast.makeText(getActivity(), "The current APP version does not support the connected device OTA. Please upgrade the APP.", Toast.LENGTH_LONG)
                    .show();
            dismiss();
            return;
        }
        // The url and hash pass through unchanged; this dialog closes once the download dialog has
        // been shown.
        DownLoadProgressDialog.newDialog(getArguments().getString("tag_url"), getArguments().getString("tag_hash"))
                .show(getFragmentManager(), null);
        dismiss();

    }

}
