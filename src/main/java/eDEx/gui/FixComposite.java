package eDEx.gui;

import org.eclipse.swt.widgets.Composite;

public class FixComposite extends Composite{
	// Composite that may be subclassed: checkSubclass() is
	// overridden with an empty body to skip SWT's subclassing check.
	public FixComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Without this override, SWT rejects the subclass when it is created.
	 */
	protected void checkSubclass(){ }
}
