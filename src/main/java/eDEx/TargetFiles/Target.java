/*
 * Holds one named target region: latitude and longitude bounds plus optional altitude bounds, all
 * kept as the text read from the target file rather than as numbers.
 */
package eDEx.TargetFiles;

public class Target {

	private String name;
	private String minLat;
	private String maxLat;
	private String minLong;
	private String maxLong;
	private String minAlt;
	private String maxAlt;
	
	/**
	 * Form for targets without altitude; minAlt and maxAlt stay null, which is how a missing
	 * altitude range is told apart from a given one.
	 */
	public Target(String name, String minLat, String maxLat, String minLong, String maxLong ){
		
		this.name = name;
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLong = minLong;
		this.maxLong = maxLong;
		minAlt = null;
		maxAlt = null;
		
	}
	
	/**
	 * Form used when a target file line carries both altitude values.
	 */
	public Target(String name, String minLat, String maxLat, String minLong, String maxLong,
				String minAlt, String maxAlt ){
		
		this.name = name;
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLong = minLong;
		this.maxLong = maxLong;
		this.minAlt = minAlt;
		this.maxAlt = maxAlt;
		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMinLat() {
		return minLat;
	}

	public void setMinLat(String minLat) {
		this.minLat = minLat;
	}

	public String getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(String maxLat) {
		this.maxLat = maxLat;
	}

	public String getMinLong() {
		return minLong;
	}

	public void setMinLong(String minLong) {
		this.minLong = minLong;
	}

	public String getMaxLong() {
		return maxLong;
	}

	public void setMaxLong(String maxLong) {
		this.maxLong = maxLong;
	}

	public String getMinAlt() {
		return minAlt;
	}

	public void setMinAlt(String minAlt) {
		this.minAlt = minAlt;
	}

	public String getMaxAlt() {
		return maxAlt;
	}

	public void setMaxAlt(String maxAlt) {
		this.maxAlt = maxAlt;
	}


	
}
