/*
 * Base fragment that switches between a disconnected and a connected view area, depending on
 * whether Prefs holds a non-empty partner ID. Subclasses must assign the area views and the
 * partner text view before updateConnectedStatus runs. The status is refreshed after every
 * activity result.
 */
package com.valtarex.android;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtarex.android.settings.Prefs;
import com.valtarex.android.utils.StringUtils;

public class BaseFragment extends Fragment {

    protected Button connectButton;

    protected View disconnectedArea;
    protected View connectedArea;
    protected TextView connectedAreaPartnerDevice;

    private Prefs prefs;

    public Prefs getPrefs() {
        // Prefs is created lazily, and only once the fragment is attached to an activity. Before
        // that this returns null, which updateConnectedStatus would dereference.
        if ( prefs == null && getActivity()!=null ) {
            prefs = new Prefs(getActivity());
        }

        return prefs;
    }

    protected void updateConnectedStatus() {

        if (isPartnerConnected()) {
            disconnectedArea.setVisibility(View.GONE);
            connectedArea.setVisibility(View.VISIBLE);
            connectedAreaPartnerDevice.setText("Connected with " + getPrefs().getPartnerDevice());

        } else {
            disconnectedArea.setVisibility(View.VISIBLE);
            connectedArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateConnectedStatus();
    }


    protected boolean isPartnerConnected() {
        // A fresh Prefs is built from the context on each call instead of the cached one.
        // Connected means the stored partner ID is non-empty, so both null and "" count as
        // disconnected.
        Prefs partnerPrefs = new Prefs(getContext());
        String partnerId = partnerPrefs.getPartnerID();

        return !StringUtils.isEmpty(partnerId);
    }

}
