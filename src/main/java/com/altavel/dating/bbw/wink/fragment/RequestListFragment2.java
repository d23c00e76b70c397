/*
 * Hosts a RequestListFragment in a child frame, set up to list sent album requests. onCreateView
 * adds that child only when the frame is empty, so after the fragment is recreated the restored
 * child is kept instead of being added twice. addRequestList passes the service path, the icon and
 * tip shown when there is no data, and a nested "params" bundle with type "sent".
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

public class RequestListFragment2 extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_req_list, container, false);
        if (getChildFragmentManager().findFragmentById(R.id.req_list_frame) == null) {
            addRequestList();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void addRequestList() {
        Bundle args = new Bundle();
        args.putString("service", "album/req_list");
        args.putInt("no_data_icon", R.drawable.gallery);
        args.putInt("no_data_tip", R.string.no_sent);
        Bundle params = new Bundle();
        params.putString("type", "sent");
        // Request parameters travel as a nested bundle under "params".
        args.putBundle("params", params);
        RequestListFragment fragment = RequestListFragment.newInstance(args);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.req_list_frame, fragment);
        transaction.commit();
    }

}
