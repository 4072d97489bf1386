/*
 * Main screen fragment: it binds the connect button and the disconnected and connected areas into
 * inherited fields. Tapping connect opens ConnectActivity for a result, and the connection display
 * is refreshed on every resume.
 */
package com.valtarex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtarex.android.connect.ConnectActivity;

public class MainFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        connectButton = view.findViewById(R.id.connect);
        disconnectedArea = view.findViewById(R.id.disconnected_area);
        connectedArea = view.findViewById(R.id.connected_area);
        connectedAreaPartnerDevice = view.findViewById(R.id.partner_device);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; starting from the fragment sends the result back to this
                // fragment.
                startActivityForResult(new Intent(getActivity(), ConnectActivity.class), 1);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the connection state each time the fragment comes back to the foreground, for
        // example after ConnectActivity closes.
        updateConnectedStatus();
    }
}
