/*
 * Inflates the shared update dialog layout, binds its five text views to the protected fields,
 * then hands control to initData so each subclass can fill in texts and click handling. Subclasses
 * may use any of those fields inside initData, because every lookup finishes before it is called.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseDialogFragment;

public abstract class BaseUpdateDialog extends BaseDialogFragment  {


    protected TextView cancel;
    protected TextView update;
    protected TextView updateContent;
    protected TextView updateTitle;
    protected TextView updateVersion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.update_dialog,container,false);
        this.updateTitle = rootView.findViewById(R.id.update_title);
        this.updateVersion = rootView.findViewById(R.id.update_version);
        this.updateContent = rootView.findViewById(R.id.update_content);
        this.update = rootView.findViewById(R.id.update);
        this.cancel = rootView.findViewById(R.id.cancel);

        initData();
        return rootView;
    }

    /**
     * Called from onCreateView after the views are bound and before the root view is returned.
     */
    protected abstract void initData();
}
