// Stand-in for the ZXing camera scanner screen: with no camera to scan here, it closes at once and answers
// RESULT_CANCELED (a scan would answer RESULT_OK with the text in extra "scan_result").
package com.zxing;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
