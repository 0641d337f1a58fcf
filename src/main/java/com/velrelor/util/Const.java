package com.velrelor.util;

/**
 * 全局常量
 */
public class Const {
	// 是否需要付费收听
	public static final boolean IS_NEED_PAY = true;
}
