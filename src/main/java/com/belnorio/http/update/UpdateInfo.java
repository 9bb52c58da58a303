/*
 * Parses an update-check JSON string into public fields for the app, the h5 bundle and the ionic
 * bundle. parse builds an instance from a JSONObject through the private constructor. When the
 * content is empty it fills a fixed fallback, and on malformed JSON it returns null.
 */
package com.belnorio.http.update;

import android.text.TextUtils;

import com.belnorio.asset.UpdateManager;
import com.belnorio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

    private static final String KEY_URL = "url";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_VERSION = "version";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_API_VERSION = "api_version";
    private static final String KEY_UPGRADE_TYPE = "upgradeType";
    private static final String KEY_H5_VERSION = "h5_version";
    private static final String KEY_IONIC_VERSION = "ionic_version";

    public String url;
    public String description;
    public String apiVersion;
    public String upgradeType;
    public String h5Url;
    public String h5Version;
    public String h5UpgradeType;

    public String ionicVersion;
    public String ionicUpgradeType;
    public String ionicUrl;

    /**
     * Fields are filled in the order app, h5, ionic. Any exception stops filling, is logged, and
     * leaves the remaining fields null. Since app_version is read with getJSONObject, a missing
     * one sets nothing.
     */
    private UpdateInfo(JSONObject obj) {
        if (obj != null) {
            try {
                final JSONObject app = obj.getJSONObject(KEY_APP_VERSION);

                // optString yields an empty string for a missing key, not null.
                apiVersion = app.optString(KEY_API_VERSION);
                url = app.optString(KEY_URL);
                description = app.optString(KEY_DESCRIPTION);
                upgradeType = app.optString(KEY_UPGRADE_TYPE);


                final JSONObject h5 = obj.optJSONObject(KEY_H5_VERSION);

                if (h5 != null) {
                    h5Url = h5.optString(KEY_URL);
                    h5Version = h5.optString(KEY_VERSION);
                    h5UpgradeType = h5.optString(KEY_UPGRADE_TYPE);
                }

                // Unlike h5, ionic has no null check: without ionic_version the next call throws
                // into the catch, leaving the ionic fields null and keeping the app and h5 fields.
                final JSONObject ionic = obj.optJSONObject(KEY_IONIC_VERSION);

                ionicVersion = ionic.optString(KEY_VERSION);
                ionicUpgradeType = ionic.optString(KEY_UPGRADE_TYPE);
                ionicUrl = ionic.optString(KEY_URL);

            } catch (Exception e) {
                Logger.exception("WmUpdateInfo", e);
            }

        }
    }


    public static UpdateInfo parse(String content) {
        UpdateInfo info = null;

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject obj = new JSONObject(content);
                if (null != obj) {
                    info = new UpdateInfo(obj);
                }

            } catch (JSONException e) {
                // Malformed JSON is logged and parse returns null, so callers must handle a null
                // result.
                Logger.error("WmUpdateInfo", "" + e);
            }

        } else {
            // Built-in defaults when no content is given
            info = new UpdateInfo(null);
            // The constructor received null and set nothing, so only these five fields are filled;
            // url, apiVersion and the ionic fields stay null.
            info.upgradeType = UpdateManager.TYPE_LATEST;
            info.h5UpgradeType = UpdateManager.TYPE_OPTIONAL;

            info.description = "升级提示";

            info.h5Url="https://m.test.example/static/app-1.0.6.zip";
            info.h5Version="1.0.6";
        }

        return info;
    }


}
