package com.quarinex.ivyapp.sugrsmartivy.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quarinex.ivyapp.sugrsmartivy.R;

/**
 * Base of the app's dialogs: no title and the Dialog_FullScreen style, as MainActivity's intro
 * dialog uses. Subclasses inflate their own layout in onCreateView.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen);
    }
}
