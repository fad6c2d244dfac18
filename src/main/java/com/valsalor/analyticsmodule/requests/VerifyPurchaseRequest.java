/*
 * Holds the details of one purchase, such as package, SKU, order ID, purchase token and signature,
 * plus attribution fields such as source, utm, advertising ID and country, as a Gson-serializable
 * object. Every field is set in the constructor and only read back through getters, since the
 * class has no setters. The @SerializedName keys fix the JSON names separately from the Java field
 * names.
 */
package com.valsalor.analyticsmodule.requests;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyPurchaseRequest {

	@SerializedName("packageName")
	@Expose
	private String packageName;

	@SerializedName("sku")
	@Expose
	private String sku;

	@SerializedName("appVersion")
	@Expose
	private String appVersion;

	@SerializedName("orderID")
	@Expose
	private String orderID;

	@SerializedName("purchaseType")
	@Expose
	private String purchaseType;

	@SerializedName("purchaseToken")
	@Expose
	private String purchaseToken;

	@SerializedName("signature")
	@Expose
	private String signature;

	@SerializedName("source")
	@Expose
	private String source;

	@SerializedName("utm")
	@Expose
	private String utm;

	@SerializedName("advertisementID")
	@Expose
	private String advertisementID;

	@SerializedName("countryCode")
	@Expose
	private String countryCode;

	/**
	 * Takes all eleven values by position, all as String, so swapping two arguments still
	 * compiles; nothing is checked, and Gson leaves null fields out of the JSON by default.
	 */
	public VerifyPurchaseRequest(String packageName,
								 String sku,
								 String appVersion,
								 String orderID,
								 String purchaseType,
								 String purchaseToken,
								 String signature,
								 String source,
								 String utm,
								 String advertisementID,
								 String countryCode) {
		this.packageName = packageName;
		this.sku = sku;
		this.appVersion = appVersion;
		this.orderID = orderID;
		this.purchaseType = purchaseType;
		this.purchaseToken = purchaseToken;
		this.signature = signature;
		this.source = source;
		this.utm = utm;
		this.advertisementID = advertisementID;
		this.countryCode = countryCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getSignature() {
		return signature;
	}

	public String getSource() {
		return source;
	}

	public String getUtm() {
		return utm;
	}

	public String getAdvertisementID() {
		return advertisementID;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Builds a new pretty-printing Gson on each call and serializes this object with it, giving
	 * indented multi-line JSON keyed by the serialized names, for example "orderID" rather than
	 * the getter name.
	 */
	public String dump() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}
}
