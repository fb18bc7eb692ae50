/*
 * Holds one pricing option's id, price, duration and post count as strings, all null until set.
 */
package com.elrolix.igshoutoutapp.ds;

/**
 * One pricing option of a page: its price, the feature duration in seconds and the post count.
 */
public class ProductPrice {

	private String pricingId;
	private String price;
	/**
	 * Seconds as a string, e.g. "86400" is one day; parse it before any arithmetic.
	 */
	private String duration;
	private String postCount;

	public String getPricingId() {
		return pricingId;
	}

	public void setPricingId(String pricingId) {
		this.pricingId = pricingId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getPostCount() {
		return postCount;
	}

	public void setPostCount(String postCount) {
		this.postCount = postCount;
	}
}
