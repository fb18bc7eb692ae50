/*
 * A plain holder filled across the checkout steps; amounts are kept as strings, so callers parse
 * them before comparing or adding.
 */
package com.elrolix.igshoutoutapp.ds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the checkout sends: contact details, the posts (image, image name and caption each), the
 * amount before tax and, once an address is chosen, the tax rule and the total ("0" until then, as
 * the checkout compares it with the balance before it asks for an address).
 */
public class CheckoutProduct {

	private String emailId;
	private String instagramName;
	/**
	 * null until set; only totalAmount has a default.
	 */
	private String taxableAmount;
	private String taxId;
	private String totalAmount = "0";
	/**
	 * Each map is one post. The getter returns the stored list itself, so a caller's changes show
	 * here, and it is null until set.
	 */
	private ArrayList<HashMap<String, String>> productsArray;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getInstagramName() {
		return instagramName;
	}

	public void setInstagramName(String instagramName) {
		this.instagramName = instagramName;
	}

	public String getTaxableAmount() {
		return taxableAmount;
	}

	public void setTaxableAmount(String taxableAmount) {
		this.taxableAmount = taxableAmount;
	}

	public String getTaxId() {
		return taxId;
	}

	public void setTaxId(String taxId) {
		this.taxId = taxId;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public ArrayList<HashMap<String, String>> getProductsArray() {
		return productsArray;
	}

	/**
	 * Stores the caller's list, not a copy.
	 */
	public void setProductsArray(ArrayList<HashMap<String, String>> productsArray) {
		this.productsArray = productsArray;
	}
}
