/*
 * Shows the system screen-capture consent screen. Every outcome, whether grant, refusal, back
 * press or a failure to show, is reported to CallRecordManager.onPermissionActivityResult, and
 * then the activity closes.
 */
package com.jalnevo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

public class CallRecordPermissionActivity extends Activity {

    private static final String TAG = "CallRecord";
    /**
     * Request code checked in onActivityResult so results for other requests are ignored.
     */
    private static final int REQ = 0x0C01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQ);
        } catch (Throwable e) {
            Log.e(TAG, "createScreenCaptureIntent failed", e);
            CallRecordManager.onPermissionActivityResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ) {
            return;
        }
        // Reports before finishing; the zero transitions close the activity without animation.
        CallRecordManager.onPermissionActivityResult(resultCode, data);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // A back press counts as a refusal, so the pending callback is still answered.
        CallRecordManager.onPermissionActivityResult(RESULT_CANCELED, null);
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
