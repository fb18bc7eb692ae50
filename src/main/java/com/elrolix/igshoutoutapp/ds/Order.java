/*
 * A mutable holder for one order: list screens fill the summary fields and thumbnail, and opening
 * the order adds ids, the large image, messages and post fields to the same object. The Boolean
 * image flags are kept apart from the Bitmap fields and nothing here ties them together, so
 * callers update both. Setters store references as given, with no copies.
 */
package com.elrolix.igshoutoutapp.ds;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One of the user's orders: the list fields, and the details read when it is opened (ids, the
 * post's large image, the messages, the image to upload and, once posted, the Instagram post).
 */
public class Order {

	private String orderID;
	private String amount;
	/**
	 * A raw string, not parsed here; convertCreatedToRequiredFormat can turn the "yyyy-MM-dd
	 * HH:mm:ss" form into display text.
	 */
	private String created;
	private String fullname;
	private String status;
	private String purchaseNumber;
	private String title;
	private String username;
	private String orderImageUrl;
	private Bitmap orderImage;
	/**
	 * A boxed Boolean defaulting to false, so the getter returns null only if a caller sets null.
	 */
	private Boolean hasOrderImage = false;

	private String userID;
	private String vendorID;
	/**
	 * Starts empty rather than null, so it can be tested with length() before it is set.
	 */
	private String largeImageUrl = "";
	private Bitmap largeOrderImage;
	/**
	 * Defaults to false, like hasOrderImage.
	 */
	private Boolean hasLargeImage = false;
	/**
	 * Starts as an empty list, so messages can be appended without a null check; setMessagesArray
	 * replaces the list instead of copying it.
	 */
	private ArrayList<JSONObject> messagesArray = new ArrayList<JSONObject>();
	private Bitmap uploadImage;

	/**
	 * These post fields have no default and stay null until set.
	 */
	private String link;
	private String completedDate;
	private String caption;
	private String thumbnailURL;

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPurchaseNumber() {
		return purchaseNumber;
	}

	public void setPurchaseNumber(String purchaseNumber) {
		this.purchaseNumber = purchaseNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOrderImageUrl() {
		return orderImageUrl;
	}

	public void setOrderImageUrl(String orderImageUrl) {
		this.orderImageUrl = orderImageUrl;
	}

	public Bitmap getOrderImage() {
		return orderImage;
	}

	public void setOrderImage(Bitmap orderImage) {
		this.orderImage = orderImage;
	}

	public Boolean getHasOrderImage() {
		return hasOrderImage;
	}

	public void setHasOrderImage(Boolean hasOrderImage) {
		this.hasOrderImage = hasOrderImage;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getVendorID() {
		return vendorID;
	}

	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public Bitmap getLargeOrderImage() {
		return largeOrderImage;
	}

	public void setLargeOrderImage(Bitmap largeOrderImage) {
		this.largeOrderImage = largeOrderImage;
	}

	public Boolean getHasLargeImage() {
		return hasLargeImage;
	}

	public void setHasLargeImage(Boolean hasLargeImage) {
		this.hasLargeImage = hasLargeImage;
	}

	public ArrayList<JSONObject> getMessagesArray() {
		return messagesArray;
	}

	public void setMessagesArray(ArrayList<JSONObject> messagesArray) {
		this.messagesArray = messagesArray;
	}

	public Bitmap getUploadImage() {
		return uploadImage;
	}

	public void setUploadImage(Bitmap uploadImage) {
		this.uploadImage = uploadImage;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(String completedDate) {
		this.completedDate = completedDate;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}
}
