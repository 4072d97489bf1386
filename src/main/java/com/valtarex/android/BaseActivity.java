/*
 * Base activity for the app's screens: it creates one Prefs per activity on first use and can open
 * a share chooser carrying the app's Play Store link.
 */
package com.valtarex.android;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.valtarex.android.settings.Prefs;

public class BaseActivity extends AppCompatActivity {

    private Prefs prefs;

    public Prefs getPrefs() {
        if (prefs == null) {
            prefs = new Prefs(this);
        }

        return prefs;
    }

    //the store id is the prefix of the app's permission
    protected void shareApp() {
        String permission = Manifest.permission.C2D_MESSAGE;
        // Keeps everything before ".permission.", e.g. "com.example.app.permission.C2D_MESSAGE"
        // gives "com.example.app"; without that marker indexOf returns -1 and substring throws.
        String storeId = permission.substring(0, permission.indexOf(".permission."));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Let's share our photos: https://play.google.com/store/apps/details?id=" + storeId);
        startActivity(Intent.createChooser(sendIntent, "Invite partner"));
    }
}
