package com.belnorio.share;

/**
 * 统计配置，MainActivity仅引用该类
 */
public class AppTrackerConfig {
}
