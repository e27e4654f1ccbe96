package eDEx.gui.types;

import java.util.Objects;

/**
 * An output product picked by the user, with the instrument it belongs to. Two are equal when
 * instrument and product are, so a product is listed once.
 */
public class SelectedProduct {

	private String instrument;
	private SingleProduct product;

	public SelectedProduct(String instrument, SingleProduct product) {
		this.instrument = instrument;
		this.product = product;
	}

	public String getInstrument() {
		return instrument;
	}

	public SingleProduct getProduct() {
		return product;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SelectedProduct))
			return false;

		SelectedProduct selectedProduct = (SelectedProduct) other;
		return Objects.equals(instrument, selectedProduct.instrument) && Objects.equals(product, selectedProduct.product);
	}

	@Override
	public int hashCode() {
		return Objects.hash(instrument, product);
	}

}
