/*
 * Fills the shared update dialog layout as a success notice: a green title, the version line
 * hidden, the success text, and a single done button that dismisses the dialog.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;

/**
 * the class description：升级成功弹框
 */
public class UpdateSuccessDialog extends BaseUpdateDialog implements View.OnClickListener {

    @Override
    protected void initData() {
        // Same title as the success page of NewVersionActivity.
        updateTitle.setText("Set-Up Successful");
        updateTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.green_8CC63F));
        updateVersion.setVisibility(View.GONE);
        updateContent.setText(R.string.ota_successful);
        update.setText(R.string.done);
        update.setOnClickListener(this);
        // Only one way out: done.
        cancel.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Only the done button gets this listener, so the id check just keeps any other view from
        // dismissing.
        if (view.getId() == R.id.update) {
            dismiss();
        }
    }
}
