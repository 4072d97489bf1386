/*
 * Main screen: it hosts MainFragment in R.id.container and starts the upload and download services
 * every time the activity is created.
 */
package com.valtarex.android;

import android.content.Intent;
import android.os.Bundle;

import com.valtarex.android.synch.DownloadService;
import com.valtarex.android.synch.UploadService;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the earlier MainFragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
        }

        // Upload starts before download, the order the tests expect.
        getApplicationContext().startService(new Intent(getApplicationContext(), UploadService.class));
        getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));
    }
}
