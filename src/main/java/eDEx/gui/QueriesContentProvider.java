/*
 * Supplies a JFace table viewer's rows by treating its input as a List of QueryClause and
 * returning the clauses in list order.
 */
package eDEx.gui;

import eDEx.gui.types.QueryClause;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class QueriesContentProvider implements IStructuredContentProvider {
   	
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		
		// Input that isn't a List fails this cast with ClassCastException.
		List<QueryClause> queries = (List<QueryClause>)inputElement;
		return queries.toArray();
	}
	
	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
}
