/*
 * Shows the second tutorial page by inflating header2_tutorial in onCreateView, and keeps the
 * attached context in a field.
 */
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

public class Tutorial2 extends BaseFragment {

    private Context context;

    public Tutorial2() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container; passing true would give the view a parent twice.
        View view = inflater.inflate(R.layout.header2_tutorial, container, false);
        return view;
    }
}
