/*
 * Gives the text for each column of the query table: a 1-based row number, then the clause's
 * instrument, parameter and operation; no column has an image.
 */
package eDEx.gui;

import eDEx.gui.types.QueryClause;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class QueriesTableLabelProvider extends LabelProvider implements ITableLabelProvider {
   
	private final SqlInterface sqlInterface;
	
	QueriesTableLabelProvider(SqlInterface sqlInterface) {
		this.sqlInterface = sqlInterface;
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		
		QueryClause q = (QueryClause)element;
		String result = "";
		
		switch (columnIndex) {
		
			case 0:
				// The number comes from the clause's position in sqlInterface.queries, so the
				// third clause shows "3"; indexOf finds the first equal entry, and a clause not in
				// the list shows "0".
				result = Integer.toString(sqlInterface.queries.indexOf(q)+1);
				break;
			case 1:
				result = q.getInstrument();
				break;
			case 2:
				result = q.getParameter();
				break;
			case 3:
				result = q.getOperation();
				break;
			default:
				result = "";
		}
		
		return result;
	}
}
