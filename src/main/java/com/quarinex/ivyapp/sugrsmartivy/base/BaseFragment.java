/*
 * Base fragment that inflates the layout id from setLayoutId, keeps the root view, and passes it
 * to initView once onViewCreated runs. The host activity is cached in onAttach for setVersion. Log
 * lines use one fixed tag for every subclass.
 */
package com.quarinex.ivyapp.sugrsmartivy.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

public abstract class BaseFragment extends Fragment {
    private View mRootView;
    public FragmentActivity activity ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(setLayoutId(), container, false);
        Log.i("MyDevicesFragment", "onCreateView: ");
        return mRootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("MyDevicesFragment", "onViewCreated: ");
        // mRootView is the view returned from onCreateView, the same one the framework passes in
        // here.
        initView(mRootView);
    }

    protected abstract int setLayoutId();

    protected abstract void initView(View view);



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    public void setVersion(int id) {
       // Failures such as a null root before onCreateView, a missing id, or getString throwing on
       // a detached fragment are logged instead of crashing.
       try {
           CustomLightTextView version = mRootView.findViewById(id);
           String versionName = Utils.getVersionName(activity);
           String versionStr = getString(R.string.amazon_alexa, versionName);
           version.setText(versionStr);
       } catch (Exception e){
           Log.e("setVersion",e.toString());
       }
    }
}
