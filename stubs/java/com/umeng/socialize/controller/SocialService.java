// Stand-in for the Umeng social SDK's sign-in and share service: sign-in is cancelled and posts are not
// delivered (code 40000) unless a test calls setAuthAnswer / setPostCode first.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SocialService {

    /** The request code of a platform app's sign-in answer. */
    public static final int SSO_REQUEST_CODE = 5668;
    public static final int STATUS_OK = 200;
    public static final int STATUS_CANCEL = -1;
    /** Sign-in or post to a platform that was not added. */
    public static final int STATUS_NOT_ADDED = -2;
    private static final int POST_CANCEL = 40000;

    private static final Map<SHARE_MEDIA, Bundle> authTokens =
            Collections.synchronizedMap(new EnumMap<SHARE_MEDIA, Bundle>(SHARE_MEDIA.class));
    private static final Map<SHARE_MEDIA, Map<String, Object>> platformInfos =
            Collections.synchronizedMap(new EnumMap<SHARE_MEDIA, Map<String, Object>>(SHARE_MEDIA.class));
    private static volatile int postCode = POST_CANCEL;

    public interface AuthListener {

        void onComplete(SHARE_MEDIA platform, Bundle token);

        /**
         * status STATUS_CANCEL when the user cancelled.
         */
        void onError(SHARE_MEDIA platform, int status);
    }

    private final Activity activity;
    private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
    private final Map<SHARE_MEDIA, SocializeEntity> contents = new EnumMap<SHARE_MEDIA, SocializeEntity>(SHARE_MEDIA.class);
    private SHARE_MEDIA waitingPlatform;
    private AuthListener waitingListener;

    /**
     * For tests: how a platform answers sign-in from now on: token is the OAuth answer (null cancels),
     * info the user's profile on that platform.
     */
    public static void setAuthAnswer(SHARE_MEDIA platform, Bundle token, Map<String, Object> info) {
        authTokens.put(platform, token);
        platformInfos.put(platform, info);
    }

    /**
     * For tests: the code posts answer from now on (200 shared, 40000 cancelled, else failed).
     */
    public static void setPostCode(int code) {
        postCode = code;
    }

    public SocialService(Activity activity) {
        this.activity = activity;
    }

    public void addPlatform(SHARE_MEDIA platform) {
        if (!platforms.contains(platform)) platforms.add(platform);
    }

    /**
     * Puts the added platforms in this order on the share board.
     */
    public void setPlatformOrder(SHARE_MEDIA... order) {
        List<SHARE_MEDIA> ordered = new ArrayList<SHARE_MEDIA>();
        for (SHARE_MEDIA platform : order) {
            if (platforms.contains(platform)) ordered.add(platform);
        }
        for (SHARE_MEDIA platform : platforms) {
            if (!ordered.contains(platform)) ordered.add(platform);
        }
        platforms.clear();
        platforms.addAll(ordered);
    }

    /**
     * Signs in to the platform's app; its answer comes back on the UI thread through onActivityResult.
     * The stand-in plays the platform app and answers at once.
     */
    public void doOauthVerify(final SHARE_MEDIA platform, final AuthListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!platforms.contains(platform)) {
                    listener.onError(platform, STATUS_NOT_ADDED);
                    return;
                }
                waitingPlatform = platform;
                waitingListener = listener;
                Bundle token = authTokens.get(platform);
                if (token != null) {
                    onActivityResult(SSO_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtras(token));
                } else {
                    onActivityResult(SSO_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    /**
     * A platform app's sign-in answer: its extras are the OAuth token of the sign-in that waits for it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SSO_REQUEST_CODE || waitingListener == null) return;
        AuthListener listener = waitingListener;
        SHARE_MEDIA platform = waitingPlatform;
        waitingListener = null;
        waitingPlatform = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            listener.onComplete(platform, data.getExtras());
        } else {
            listener.onError(platform, STATUS_CANCEL);
        }
    }

    /**
     * The signed-in user's profile on the platform (null when the platform gives none).
     */
    public Map<String, Object> getPlatformInfo(SHARE_MEDIA platform) {
        return platformInfos.get(platform);
    }

    public void setShareContent(SHARE_MEDIA platform, SocializeEntity content) {
        contents.put(platform, content);
    }

    public void postShare(SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        // Both callbacks run at once on the calling thread and nothing is sent; Umeng's SDK posts
        // over the network and answers later.
        listener.onStart();
        SocializeEntity content = contents.get(platform);
        int code = platforms.contains(platform) && content != null ? postCode : STATUS_NOT_ADDED;
        listener.onComplete(platform, code, content);
    }

    /**
     * The share board: the user picks one of the added platforms; the stand-in board takes the first.
     */
    public void openShare(SocializeListeners.SnsPostListener listener) {
        postShare(platforms.get(0), listener);
    }
}
