package eDEx.gui;

import java.util.List;

/**
 * One group of experimentTags.xml with the names of its experiments.
 */
public class ExperimentTagGroup {

	private String group;
	private List<String> experiments;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public List<String> getExperiments() {
		return experiments;
	}

	public void setExperiments(List<String> experiments) {
		this.experiments = experiments;
	}

}
