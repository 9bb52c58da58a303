// Stand-in for the Umeng social SDK: the listener a post to a platform answers.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {

        void onStart();

        /**
         * code 200 shared, 40000 cancelled, anything else failed.
         */
        void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity);
    }
}
