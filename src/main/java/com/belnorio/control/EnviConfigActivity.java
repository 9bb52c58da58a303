/*
 * Environment switcher screen. It shows the current backend environment and the app, ionic and h5
 * versions. Each environment button and the protocol button changes the setting in EnvConfig and
 * then restarts the app. The scan button opens CaptureActivity, and a non-empty scanned URL is
 * opened in CreateWebViewActivity, closing this screen.
 */
package com.belnorio.control;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnorio.R;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.BaseActivity;
import com.belnorio.common.EnvConfig;
import com.belnorio.util.AppUtils;
import com.zxing.CaptureActivity;

public class EnviConfigActivity extends BaseActivity implements View.OnClickListener {

    private Button testButton;
    private Button simButton;
    private Button onlineButton;
    private Button scanButton;
    private Button protocolButton;
    private TextView versionText;

    /**
     * Matches the result check in onActivityResult. The same number is used by
     * CreateWebViewActivity, but each activity only receives results for its own requests.
     */
    private static final int REQUEST_CODE_SCAN = 123;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_envi_config);
        bindViews();
        updateEnvInfo();
    }

    private void updateEnvInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("当前环境:");
        // A value other than the three known ones adds nothing after the label, leaving only the
        // newline.
        int envType = EnvConfig.getEnvi();
        if (envType == EnvConfig.ENVI_ONLINE) {
            builder.append("online");
        } else if (envType == EnvConfig.ENVI_TEST) {
            builder.append("test");
        } else if (envType == EnvConfig.ENVI_SIM) {
            builder.append("sim");
        }
        builder.append("\n");
        builder.append("app version:").append(AppUtils.getVersionName()).append("\n");
        builder.append("ionic version:").append(UpdateManager.getIonicVersion()).append("\n");
        builder.append("h5 version:").append(UpdateManager.getJsVersion()).append("\n");
        versionText.setText(builder.toString());
    }

    private void bindViews() {
        versionText = (TextView) findViewById(R.id.text);
        testButton = (Button) findViewById(R.id.btn_test);
        simButton = (Button) findViewById(R.id.btn_sim);
        onlineButton = (Button) findViewById(R.id.btn_online);
        scanButton = (Button) findViewById(R.id.btn_scan);
        protocolButton = (Button) findViewById(R.id.btn_protocol);
        // The label names the protocol a tap switches to: while plain http is in use it reads
        // "切换https".
        protocolButton.setText("切换" + (EnvConfig.isHttpProtocol() ? "https" : "http"));
        testButton.setOnClickListener(this);
        simButton.setOnClickListener(this);
        onlineButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        protocolButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_test == id) {
            // The setting is written before restartApp is called, so it is already stored when the
            // app comes back up.
            EnvConfig.setEnvi(EnvConfig.ENVI_TEST);
            AppUtils.restartApp();
        } else if (R.id.btn_sim == id) {
            EnvConfig.setEnvi(EnvConfig.ENVI_SIM);
            AppUtils.restartApp();
        } else if (R.id.btn_online == id) {
            EnvConfig.setEnvi(EnvConfig.ENVI_ONLINE);
            AppUtils.restartApp();
        } else if (R.id.btn_scan == id) {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        } else if (R.id.btn_protocol == id) {
            EnvConfig.toggleHttpProtocol();
            AppUtils.restartApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only when resultCode is RESULT_OK for the scan request; a cancelled scan
        // leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            String url = data.getStringExtra("scan_result");
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(this, CreateWebViewActivity.class);
                intent.putExtra(CreateWebViewActivity.EXTRA_URL, url);
                startActivity(intent);
                // Finishes only when a URL was opened; an empty scan result keeps the screen open.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
