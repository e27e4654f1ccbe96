/*
 * Hands a JFace structured viewer its rows by turning the input list of SelectedProduct into an
 * array; it keeps no state, so dispose and inputChanged do nothing.
 */
package eDEx.gui;

import eDEx.gui.types.SelectedProduct;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class SelectedOutputProductsContentProvider implements IStructuredContentProvider {
	
	@Override
	public void dispose() {		
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Unchecked cast: input that is not a List throws ClassCastException.
		@SuppressWarnings("unchecked")
		List<SelectedProduct> outputProducts = (List<SelectedProduct>)inputElement;
		return outputProducts.toArray();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
	}

}
