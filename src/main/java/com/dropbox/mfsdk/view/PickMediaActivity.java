/*
 * Opens the system image picker under request code MFWebView.FCR, then hands whatever comes back,
 * code and data unchanged, to its own caller and finishes.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user pick a picture and returns its Uri as this activity's result.
 */
public class PickMediaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is skipped on re-creation so that the picker is not launched twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), MFWebView.FCR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
