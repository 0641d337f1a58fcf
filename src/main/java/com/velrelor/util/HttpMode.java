/*
 * Picks how HttpManager sends parameters and whether a result may be cached.
 */
package com.velrelor.util;

/**
 * 请求方式
 */
public enum HttpMode {
	GET, POST
}
