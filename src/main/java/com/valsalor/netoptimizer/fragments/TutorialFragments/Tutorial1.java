/*
 * Shows the first tutorial page by inflating header_tutorial in onCreateView, without attaching it
 * to the container.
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

public class Tutorial1 extends BaseFragment {

    private Context context;

    public Tutorial1() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context given at attach time; it is replaced on every reattach.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.header_tutorial, container, false);
    }
}
