/*
 * Shows the successful-connection screen on the shared ConnectStateActivity layout, hiding the
 * second button and turning the state texts green. The name and address given to
 * getConnectSuccessIntent travel in the intent until the user taps the yes button, which hands
 * them to MainActivity. Both back paths return to MainActivity without them.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;

public class ConnectSuccessActivity extends ConnectStateActivity {

    /**
     * Stores the name and address under the same extra keys that onClick reads back from
     * getIntent().
     */
    public static Intent getConnectSuccessIntent(Context context, String name, String address){
        Intent intent =  new Intent(context, ConnectSuccessActivity.class);
        intent.putExtra("tag_name", name);
        intent.putExtra("tag_address", address);
        return intent;
    }


    @Override
    protected void initView() {
        super.initView();
        noTv.setVisibility(View.GONE);
        // Routes the yes button to this class's onClick; the no button is hidden, so only yes is
        // customised.
        yesTv.setOnClickListener(this);
        yesTv.setText(R.string.done);
        connectState.setText(R.string.connect_success);
        connectState.setTextColor(ContextCompat.getColor(this, R.color.green_8CC63F));
        connectTv.setText(R.string.text_10);
        connectTv.setTextColor(ContextCompat.getColor(this, R.color.green_8CC63F));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.common_yes: {
                startActivity(MainActivity.getMainIntent(this, "my_device", getIntent().getStringExtra("tag_name"), getIntent().getStringExtra("tag_address")));
                // Finishing removes this screen from the back stack, so back from MainActivity
                // does not return here.
                finish();
                break;
            }
            default:{
                super.onClick(view);
            }
        }
    }

    @Override
    public void setOnBackClickListener() {
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity instead of
        // stacking a new copy on top.
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
