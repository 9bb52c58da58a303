// Stand-in for the Umeng social SDK: what is shared to one platform; the post listener gets the one that
// was posted.
package com.umeng.socialize.bean;

public class SocializeEntity {

    public final String title;
    public final String text;
    public final String imageUrl;
    /** The link the post opens. */
    public final String targetUrl;

    public SocializeEntity(String title, String text, String imageUrl, String targetUrl) {
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
        this.targetUrl = targetUrl;
    }
}
