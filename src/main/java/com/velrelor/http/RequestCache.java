package com.velrelor.http;

import java.util.HashMap;

/**
 * 请求结果的缓存：请求 -> 返回的内容
 */
public class RequestCache extends HashMap<String, String> {
}
