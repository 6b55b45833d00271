/*
 * Shows the firmware version and release notes taken from its arguments, with buttons to update or
 * cancel. Updating goes through goToUpdatd, which checks that the OTA manager supports the
 * connected device before calling onUpdate on the host activity. Cancelling opens a confirmation
 * dialog whose answers either start the update or leave through the activity's back handling, so
 * the host must be a NewVersionActivity.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.menu.AlexaDialog;

public class NewVersionFragment extends BaseFragment {
    private String mUpdateNote;
    private String mFWVersion;
    private final String TAG = "NewVersionFragment";

    @Override
    protected void initView(View v) {

        // Without arguments both fields stay null and the text views get null text.
        if (getArguments() != null) {
            mUpdateNote = getArguments().getString("updateNote");
            mFWVersion = getArguments().getString("FWVersion");
        }


        TextView firmwareVersion = v.findViewById(R.id.firmware_version);
        firmwareVersion.setText(mFWVersion);
        TextView whatNews = v.findViewById(R.id.what_news);
        // String.format turns a null note into the text "null".
        whatNews.setText(String.format("%s", mUpdateNote));
        v.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goToUpdatd();
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlexaDialog alexaDialog = new AlexaDialog(1, true);
                alexaDialog.setOnClickListener(new AlexaDialog.OnClickListener() {
                    @Override
                    public void yes(int type) {
                        // Only a yes with type 1 starts the update; other types do nothing.
                        if (type == 1) {
                            goToUpdatd();
                        }
                    }

                    @Override
                    public void cancel(int type) {

                        // Cancel and dialog dismissal both leave through the activity's back
                        // handling; nothing happens once the fragment is detached.
                        if (getActivity() == null) {
                            return;
                        }else {
                            ((NewVersionActivity)getActivity()).setOnBackClickListener();
                        }
                    }

                    @Override
                    public void finish() {
                        if (getActivity() == null) {
                            return;
                        }else {
                            ((NewVersionActivity)getActivity()).setOnBackClickListener();
                        }
                    }
                });
                alexaDialog.show(getChildFragmentManager(), null);
            }
        });

    }

    private void goToUpdatd() {

        if (getActivity() == null) {
            return;
        }

        // When the device is not supported, a toast is shown and no permission check or download
        // starts.
        if (!AmOtaManager.getInstance().isSupportOTA()) {
            Toast.makeText(getActivity(), "The current APP version does not support the connected device OTA. Please upgrade the APP.", Toast.LENGTH_LONG).show();
            return;
        }
        ((NewVersionActivity) getActivity()).onUpdate();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_new_version;
    }
}
