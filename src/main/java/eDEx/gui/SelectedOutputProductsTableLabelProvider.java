/*
 * Gives a JFace table the cell text for each SelectedProduct row. Column 0 shows the instrument,
 * column 1 the product's name and any other column an empty string; no column has an image.
 */
package eDEx.gui;

import eDEx.gui.types.SelectedProduct;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class SelectedOutputProductsTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {

		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Elements must be SelectedProduct, or this cast throws ClassCastException.
		SelectedProduct sp = (SelectedProduct)element;
		String result = "";
		
		switch (columnIndex) {
		case 0:
			result = sp.getInstrument();
			break;
		case 1:
			result = sp.getProduct().getName();
			break;
		default:
			result = "";
			break;
		}
				
		return result;	
	}

}
