/*
 * Describes one field that can be queried by pairing a SQL column name with a display name, plus
 * the kind of values it takes. The three independent flags for boolean, discrete and range are all
 * false by default. The discrete value list and the low and high bounds go with those kinds, and a
 * macro string and a Target can also be attached. Every member is a plain getter or setter.
 */
package eDEx.gui.types;

import eDEx.TargetFiles.Target;

import java.util.ArrayList;
import java.util.List;

public class QueryFieldInfo {
	private String sqlName;
	private String displayName;
	
	/**
	 * Nothing keeps these flags exclusive, so a field can be marked as more than one kind at once,
	 * or as none.
	 */
	private boolean isBoolean = false;
	private boolean isDiscrete = false;
	private boolean isRange = false;
	
	/**
	 * Starts as an empty list, not null, so callers can add to it right away. The getter hands out
	 * this same list, so changes through it change this object.
	 */
	private List<String> discreteList = new ArrayList<String>();
	/**
	 * Null means no bound has been set, which is different from a bound of 0.
	 */
	private Long low = null;
	private Long high = null;
	
	private String macro;
	private Target target;
	
	public QueryFieldInfo() {
		// Leaves the target null until a caller sets one.
		setTarget(null);
	}
	
	public String getSqlName() {
		return sqlName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setSqlName(String name) {
		sqlName = name;
	}
	
	public boolean isBoolean() {
		return isBoolean;
	}
	
	public void setBoolean(boolean isBoolean) {
		this.isBoolean = isBoolean;
	}
	
	public boolean isDiscrete() {
		return isDiscrete;
	}
	
	public void setDiscrete(boolean isDiscrete) {
		this.isDiscrete = isDiscrete;
	}
	
	public boolean isRange() {
		return isRange;
	}
	
	public void setRange(boolean isRange) {
		this.isRange = isRange;
	}

	public List<String> getDiscreteList() {
		return discreteList;
	}

	public void setDiscreteList(List<String> discreteList) {
		this.discreteList = discreteList;
	}

	public Long getLow() {
		return low;
	}

	public void setLow(Long low) {
		this.low = low;
	}

	public Long getHigh() {
		return high;
	}

	public void setHigh(Long high) {
		this.high = high;
	}

	public String getMacro() {
		return macro;
	}

	public void setMacro(String macro) {
		this.macro = macro;
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}
	
}
