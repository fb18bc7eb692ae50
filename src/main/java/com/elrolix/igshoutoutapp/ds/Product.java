/*
 * A mutable holder for a page on sale: the list screen fills the summary fields and vendor image,
 * the detail screen sets the price, option and picture lists, and the purchase flow records the
 * buyer's pricing option, chosen options and CheckoutProduct on the same instance. Prices and
 * counts stay strings, so any sum or comparison parses them first. Setters store the given
 * references, so lists passed in stay shared with the caller.
 */
package com.elrolix.igshoutoutapp.ds;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * An Instagram page on sale: the list fields, the details (prices, options, pictures, vendor) and
 * the buyer's current choices.
 */
public class Product {

	private String productID;
	private String title;
	private String categoryName;
	private String description;
	private String keywords;
	/**
	 * Both bounds are strings and are not checked against each other or against
	 * productsPriceArray.
	 */
	private String lowPrice;
	private String highPrice;
	private String vendorImageUrl;
	private Bitmap vendorImage;
	/**
	 * A boxed Boolean defaulting to false, kept apart from vendorImage, so callers set both.
	 */
	private Boolean hasVendorImage = false;
	/**
	 * The counts are strings; formatNumbersForCommas formats whole numbers and returns anything
	 * else unchanged.
	 */
	private String mediaCount;
	private String followersCount;
	private String followingCount;
	private String instagramUrl;
	private String vendorId;
	private String vendorName;

	/**
	 * The three detail lists are null until set, unlike selectedProductOptionsArray, which starts
	 * empty.
	 */
	private ArrayList<ProductPrice> productsPriceArray;
	private ArrayList<ProductOption> productOptionsArray;
	private ArrayList<Bitmap> socialImagesArray;

	/**
	 * null until a pricing option is set.
	 */
	private ProductPrice selectedPricingOption;
	/**
	 * Starts empty, so chosen options can be added and iterated before any setter call;
	 * setSelectedProductOptionsArray replaces the list itself.
	 */
	private ArrayList<ProductOption> selectedProductOptionsArray = new ArrayList<ProductOption>();
	/**
	 * null until set; it holds this page's checkout details.
	 */
	private CheckoutProduct checkedOutProduct;

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getLowPrice() {
		return lowPrice;
	}

	public void setLowPrice(String lowPrice) {
		this.lowPrice = lowPrice;
	}

	public String getHighPrice() {
		return highPrice;
	}

	public void setHighPrice(String highPrice) {
		this.highPrice = highPrice;
	}

	public String getVendorImageUrl() {
		return vendorImageUrl;
	}

	public void setVendorImageUrl(String vendorImageUrl) {
		this.vendorImageUrl = vendorImageUrl;
	}

	public Bitmap getVendorImage() {
		return vendorImage;
	}

	public void setVendorImage(Bitmap vendorImage) {
		this.vendorImage = vendorImage;
	}

	public Boolean getHasVendorImage() {
		return hasVendorImage;
	}

	public void setHasVendorImage(Boolean hasVendorImage) {
		this.hasVendorImage = hasVendorImage;
	}

	public String getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(String mediaCount) {
		this.mediaCount = mediaCount;
	}

	public String getFollowersCount() {
		return followersCount;
	}

	public void setFollowersCount(String followersCount) {
		this.followersCount = followersCount;
	}

	public String getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(String followingCount) {
		this.followingCount = followingCount;
	}

	public String getInstagramUrl() {
		return instagramUrl;
	}

	public void setInstagramUrl(String instagramUrl) {
		this.instagramUrl = instagramUrl;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public ArrayList<ProductPrice> getProductsPriceArray() {
		return productsPriceArray;
	}

	public void setProductsPriceArray(ArrayList<ProductPrice> productsPriceArray) {
		this.productsPriceArray = productsPriceArray;
	}

	public ArrayList<ProductOption> getProductOptionsArray() {
		return productOptionsArray;
	}

	public void setProductOptionsArray(ArrayList<ProductOption> productOptionsArray) {
		this.productOptionsArray = productOptionsArray;
	}

	public ArrayList<Bitmap> getSocialImagesArray() {
		return socialImagesArray;
	}

	public void setSocialImagesArray(ArrayList<Bitmap> socialImagesArray) {
		this.socialImagesArray = socialImagesArray;
	}

	public ProductPrice getSelectedPricingOption() {
		return selectedPricingOption;
	}

	public void setSelectedPricingOption(ProductPrice selectedPricingOption) {
		this.selectedPricingOption = selectedPricingOption;
	}

	public ArrayList<ProductOption> getSelectedProductOptionsArray() {
		return selectedProductOptionsArray;
	}

	public void setSelectedProductOptionsArray(ArrayList<ProductOption> selectedProductOptionsArray) {
		this.selectedProductOptionsArray = selectedProductOptionsArray;
	}

	public CheckoutProduct getCheckedOutProduct() {
		return checkedOutProduct;
	}

	public void setCheckedOutProduct(CheckoutProduct checkedOutProduct) {
		this.checkedOutProduct = checkedOutProduct;
	}
}
