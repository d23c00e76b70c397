/*
 * Base for screens with a toolbar inside their own layout. A subclass assigns toolbar, and
 * optionally titleViewId and menuRes, in onCreateView. onActivityCreated then installs the toolbar
 * as the support action bar, wires navigation and hides the built-in title so setTitle can write
 * into the custom title view. switchFragment moves between sibling screens with slide animations,
 * and the default back navigation goes to backFragment.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;

import org.json.JSONObject;

public class ToolbarFragment extends Fragment {
    /**
     * Id of a TextView inside the toolbar used by setTitle; 0 means no custom title.
     */
    @IdRes
    protected int titleViewId = 0;
    /**
     * Menu resource for the options menu and initMenu; 0 means none.
     */
    @MenuRes
    protected int menuRes = 0;
    protected Toolbar toolbar;
    protected Fragment backFragment;
    /**
     * True from onResume until onStop; it also starts true before the first resume.
     */
    protected boolean resumed = true;

    protected void initNavigation() {
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to backFragment in the registration container with backward
                // animations; a null backFragment removes this fragment instead.
                switchFragment(R.id.fragment_registration, backFragment, false);
            }
        });
    }

    protected void initMenu() {
        // Returns quietly when called before the toolbar is assigned.
        if (toolbar == null) {
            return;
        }
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
    }

    protected void setBackFragment(Fragment fragment) {
        this.backFragment = fragment;
    }

    protected void setTitle(@StringRes int titleStrId) {
        if (toolbar == null) {
            return;
        }
        // Does nothing if no title view id is set or the toolbar has no view with that id.
        if (titleViewId != 0) {
            TextView titleView = toolbar.findViewById(titleViewId);
            if (titleView != null) {
                titleView.setText(titleStrId);
            }
        }
    }

    protected void showError(String TAG, int titleId, JSONObject errObj) {
        Log.e(TAG, errObj.toString());
        Dialogs.showMessageRes(getActivity(), titleId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if (hasToolbar()) {
            initNavigation();
        }

        // getSupportActionBar can return null, for example when the toolbar was null; the
        // resulting exception is logged and ignored.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            Log.e("ToolbarFragment", "Null point exception occurred when setting top bar title failed");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuRes != 0) {
            // Clearing first replaces whatever the menu already held before this fragment's menu
            // is inflated.
            menu.clear();
            inflater.inflate(menuRes, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    protected boolean hasToolbar() {
        return true;
    }

    protected void switchFragment(@IdRes int containerId, Fragment frag, boolean backToFront) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // backToFront true slides the new screen in from the right for forward moves; false slides
        // it in from the left for going back.
        ft.setCustomAnimations(backToFront ? R.animator.slide_in_right : R.animator.slide_in_left,
                backToFront ? R.animator.slide_out_left : R.animator.slide_out_right);
        if (frag != null) {
            ft.replace(containerId, frag);
        } else {
            ft.remove(this);
        }
        // Allowing state loss lets a switch happen after the activity has saved its state, at the
        // cost of that change not being restored.
        ft.commitAllowingStateLoss();
    }
}
