/*
 * Reads the server's payment check reply and reports whether it marks the item as paid.
 */
package com.velrelor.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付费验证
 */
public class PayManager {

	/**
	 * 服务器的付费验证结果
	 * 
	 * @param result
	 *            返回的内容，如 {"verify":true}
	 * @return 已付费返回true；请求失败或无法解析时为false
	 */
	public static boolean isReturnVerify(String result) {
		if (result == null) {
			return false;
		}
		try {
			// optBoolean gives false when verify is missing.
			return new JSONObject(result).optBoolean("verify");
		} catch (JSONException e) {
			return false;
		}
	}
}
