// Stand-in for the Umeng social SDK: the platforms the app signs in to and shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
