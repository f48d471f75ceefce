/*
 * Base for the app's fragments: it owns an image loader that lives from onCreate until the view is
 * destroyed, records when the fragment is destroyed, and offers short toast helpers.
 */
package com.solneto.schoolfamily.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.solneto.schoolfamily.App;
import com.solneto.schoolfamily.BaseActivity;
import com.norravio.library.util.Common;
import com.norravio.library.view.ImageViewHolder;

public class BaseFragment extends Fragment {

    protected ImageViewHolder imageViewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with the application context, once per fragment instance.
        if(imageViewHolder == null) {
            imageViewHolder = new ImageViewHolder(App.app.getApplicationContext());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the loader and the drawables of the view tree when the view goes away.
        imageViewHolder.free();
        BaseActivity.unbindDrawables(getView());
    }

    private boolean isDestory;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays true once set, so asynchronous callbacks can check isDestory before touching the
        // fragment.
        isDestory = true;
    }

    public boolean isDestory() {
        return isDestory;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showMessage(String message) {
        Common.showToast(getActivity(), message, Toast.LENGTH_SHORT);
    }
    
    public void showMessage(int message) {
        Common.showToast(getActivity(), message, Toast.LENGTH_SHORT);
    }
}
