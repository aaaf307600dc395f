/*
 * Sends major, minor, patch and build numbers plus an OS type string to CheckAppVersion; the order
 * of the put calls does not affect the JSON keys.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTCheckAppVersion extends RESTBase {
	public RESTCheckAppVersion(int major, int minor, int patch, int build, String osType) {
		try {
			param.put("major", major);
			param.put("minor", minor);
			param.put("build", build);
			param.put("patch", patch);
			param.put("osType", osType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "CheckAppVersion";
	}
}
