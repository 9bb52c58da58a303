package com.belnorio.http.model;

/**
 * 接口返回数据的基类
 */
public class BaseResp {
}
