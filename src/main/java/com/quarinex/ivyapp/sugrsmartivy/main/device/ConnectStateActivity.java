/*
 * Base screen that inflates the connnect_state layout, turns on the back button and exposes its
 * status, message and yes/no text views to subclasses, which set the text and the click handling.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.widget.TextView;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;

public class ConnectStateActivity extends BaseActivity {

    /**
     * These stay null until initView runs, so subclasses must call super.initView before they
     * touch them.
     */
    protected TextView connectState, connectTv, noTv, yesTv;

    @Override
    protected void initView() {
        setContentView(R.layout.connnect_state);
        setBackButton();
        connectState = findViewById(R.id.connect_state);
        connectTv = findViewById(R.id.connect_text);
        yesTv = findViewById(R.id.common_yes);
        noTv = findViewById(R.id.common_no);
    }
}
