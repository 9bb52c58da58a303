/*
 * Holds one constant permission string inside the nested PushPermission class.
 */
package com.belnorio;

/**
 * 推送的配置信息
 */
final public class PushConfig {
    final public static class PushPermission {
        final public static String PERMISSION = "getui.permission.GetuiService.com.example.toyapp";
    }
}
