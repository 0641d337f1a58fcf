package com.velrelor.util;

/**
 * 请求地址工具
 */
public class UrlUtil {
}
