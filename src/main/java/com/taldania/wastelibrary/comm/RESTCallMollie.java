/*
 * Builds a request keyed by a bulk litter order ID, with MobileUrlScheme set to true. The nested
 * Response and Links classes only hold an id, amount, status and redirect, webhook and payment
 * URLs; nothing in this file fills them.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTCallMollie extends RESTBase {
	public RESTCallMollie(int bulkLitterOrderId) {
		try {
			param.put("BulkLitterOrdersID", bulkLitterOrderId);
			param.put("MobileUrlScheme", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "CallMollie";
	}

	public static class Response {
		public static class Links {
			public String redirectUrl;
			public String webhookUrl;
			public String paymentUrl;
		}

		public String id;
		public String mode;
		public String profileId;
		public String description;
		public double amount;
		public String status;
		public Links links;
	}
}
