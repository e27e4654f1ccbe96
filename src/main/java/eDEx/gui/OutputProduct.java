/*
 * Holds one instrument name and its product list through plain accessors; the setter keeps the
 * caller's list itself, so later changes to that list show through the getter.
 */
package eDEx.gui;

import eDEx.gui.types.SingleProduct;

import java.util.List;

/**
 * One instrument of instrumentProducts.xml with the products it offers.
 */
public class OutputProduct {

	private String instrument;
	private List<SingleProduct> products;

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public List<SingleProduct> getProducts() {
		return products;
	}

	public void setProducts(List<SingleProduct> products) {
		this.products = products;
	}

}
