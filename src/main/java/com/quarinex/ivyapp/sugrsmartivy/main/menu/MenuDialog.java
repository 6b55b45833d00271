/*
 * Shows a menu dialog whose close control and five text entries share one click handler that
 * switches on the clicked view's id. An entry either dismisses the dialog and swaps the device
 * list into the host's frame, opens one of two fixed web pages in WebActivity, or opens the FAQ
 * screen. Another entry opens an external app, or that app's store page when it is not installed.
 * The listeners are bound in onCreateView, so no click reaches onClick before the view exists.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseDialogFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;

import java.util.Locale;

public class MenuDialog extends BaseDialogFragment implements View.OnClickListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment attaches the
        // returned view itself; each listener below is bound to a view inside it.
        View view = inflater.inflate(R.layout.menu_dialog, container, false);
        /**click close dialog*/
        view.findViewById(R.id.common_close).setOnClickListener(this);
        /**my devices*/
        view.findViewById(R.id.text_view1).setOnClickListener(this);
        /***Term*/
        view.findViewById(R.id.text_view2).setOnClickListener(this);
        /**Support*/
        view.findViewById(R.id.text_view3).setOnClickListener(this);
        /**connect Alexa**/
        view.findViewById(R.id.text_view4).setOnClickListener(this);
        /**faq**/
        view.findViewById(R.id.text_view5).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_close:
                dismiss();
                break;
            case R.id.text_view1:
                // The dialog is dismissed before the transaction, so it is gone when the device
                // list replaces whatever currently sits in the common_frame container.
                dismiss();
                getFragmentManager().beginTransaction().replace(R.id.common_frame, MyDevicesFragment.newFragment(true)).commit();
                break;
            case R.id.text_view2:
                startActivity(WebActivity.getWebIntent(getContext(), "https://www.brand.example/Company/Legal"));
                break;
            case R.id.text_view3:
                startActivity(WebActivity.getWebIntent(getContext(), "https://brand-help.example/hc/en-us"));
                break;
            case R.id.text_view4:
                alexaDownloadBtnClick();
                break;
            case R.id.text_view5:
                startActivity(new Intent(getContext(),FAQActivity.class));
                break;
            default:
                break;
        }
    }

    private void alexaDownloadBtnClick() {
        // getLaunchIntentForPackage returns null when the package has no launchable activity, and
        // that is taken to mean the app is not installed.
        if (getActivity().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app") != null) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway"));
            startActivity(launchIntent);
            // The OTA status callback is optional, so state 888 is sent only when a callback is
            // registered.
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(888);
            }
        } else {
            //Alexa app not installed: open its Play Store page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.CHINA, "https://play.google.com/store/apps/details?id=%s", "com.amazon.dee.app"))));
        }
    }
}
