/*
 * Hosts a request list by inflating a frame and placing a RequestListFragment in it. The child is
 * configured through a Bundle holding the service path "album/req_list", an empty-state icon and
 * tip, and a nested "params" Bundle. The list is added from onCreateView before the view is
 * returned, and the commit runs later, once the frame is part of the view.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;

public class RequestTabFragment extends Fragment {
    private void loadRequestList() {
        RequestListFragment fragment;
        Bundle bundle = new Bundle();
        bundle.putString("service", "album/req_list");
        bundle.putInt("no_data_icon", R.drawable.scdjl);
        bundle.putInt("no_data_tip", R.string.no_req);
        // Request parameters go in their own Bundle under "params", apart from the display
        // settings, with type "req".
        Bundle params = new Bundle();
        params.putString("type", "req");
        bundle.putBundle("params", params);
        fragment = RequestListFragment.newInstance(bundle);
        // Adds a child only when the frame has none; a re-created view keeps the restored list.
        if (getChildFragmentManager().findFragmentById(R.id.req_list_frame) != null) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.req_list_frame, fragment);
        transaction.commit();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_req_list, container, false);
        loadRequestList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
