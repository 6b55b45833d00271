/*
 * Shows a progress bar whose value is pushed in from outside through setProgress, and copies an
 * update URL and hash string from its arguments into fields.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.view.View;
import android.widget.ProgressBar;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;

public class DownloadFragment extends BaseFragment{
    
    String TAG = DownloadFragment.class.getSimpleName();

    private ProgressBar progress;

    private volatile String downloadId;

    private String mUpdateUrl;
    private String mFWHash;
    
    @Override
    protected void initView(View view) {
        progress = view.findViewById(R.id.progress);
        setVersion(R.id.clt_add_version);
        // Without arguments both fields stay null.
        if (getArguments() != null) {//获取传过来的mUpdateUrl，mFWHash
            mUpdateUrl = getArguments().getString("updateUrl");
            mFWHash = getArguments().getString("FWHash");
        }
    }

    /**
     * Safe to call from any thread because it posts to the UI thread. The update is dropped if the
     * fragment is detached. Values of zero or below are ignored, so this method never moves the
     * bar back to 0.
     */
    public void setProgress(final int pro){
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pro > 0) {
                        progress.setProgress(pro);
                    }
                }
            });
        }
    }
    
    @Override
    protected int setLayoutId() {
        return R.layout.fragment_downloading;
    }
}
