package com.belnorio.video;

/**
 * 趣拍短视频配置
 */
public class AppConfig {

    /**
     * Token issued by the Qupai cloud (set by VideoConfigTools.init); empty means authentication
     * failed or has not run.
     */
    public static String authToken;
}
