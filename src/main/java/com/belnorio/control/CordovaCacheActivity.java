/*
 * Initialises the shared BlankWebViewCache from a throwaway activity: onCreate sets an empty
 * layout, passes itself to init and finishes at once. launch adds FLAG_ACTIVITY_NEW_TASK so a
 * Context that is not an Activity can start it.
 */
package com.belnorio.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.belnorio.common.BlankWebViewCache;

public class CordovaCacheActivity extends Activity {

    public static final String BLANK_TEXT = "CordovaCacheActivity blank";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new LinearLayout(this));
        BlankWebViewCache.getInstance().init(this);
        finish();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, CordovaCacheActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
