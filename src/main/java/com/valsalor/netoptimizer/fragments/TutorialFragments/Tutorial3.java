package com.valsalor.netoptimizer.fragments.TutorialFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.core.BaseFragment;
import com.valsalor.netoptimizer.R;

/**
 * Third and last tutorial page. Like the others, it only inflates a static header layout.
 */
public class Tutorial3 extends BaseFragment {

    private Context context;

    public Tutorial3() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.header3_tutorial, container, false);
    }
}
