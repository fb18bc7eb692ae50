/*
 * Holds one option's id, label, price and creation date as strings, all null until set.
 */
package com.elrolix.igshoutoutapp.ds;

/**
 * An extra option of a page, added to the pricing option's price when chosen.
 */
public class ProductOption {

	private String productOptionId;
	private String optionLabel;
	/**
	 * A string, so it must be parsed before it is added: "20" + "5" as strings gives "205", not
	 * 25.
	 */
	private String price;
	private String dateCreated;

	public String getProductOptionId() {
		return productOptionId;
	}

	public void setProductOptionId(String productOptionId) {
		this.productOptionId = productOptionId;
	}

	public String getOptionLabel() {
		return optionLabel;
	}

	public void setOptionLabel(String optionLabel) {
		this.optionLabel = optionLabel;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
}
