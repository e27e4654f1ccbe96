/*
 * Named, ordered list of Target entries, one group per target file.
 */
package eDEx.TargetFiles;

import java.util.ArrayList;
import java.util.List;

public class TargetGroup {
	
	private String groupName;
	private List<Target> targets;
	
	public TargetGroup(String groupName, List<Target> targets ){
		
		this.groupName = groupName;
		// The given list is stored as is, not copied, so later changes to it show up in the group.
		this.targets = targets;
	}

	public TargetGroup() {
		
		// This form starts with an empty list and a null name until setGroupName is called.
		targets = new ArrayList<Target>();
		
	}

	public List<Target> getTargets() {
		return targets;
	}

	public void addTarget( Target target ) {
		targets.add(target);
	}

	public void setTargets(List<Target> targets) {
		this.targets = targets;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	

		
}
