/*
 * Reads a whitespace-separated target file into one TargetGroup named after the file, adding one
 * Target for each line that holds a name and four bounds, optionally followed by two altitude
 * values.
 */
package eDEx.TargetFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadTargetFile {
	private TargetGroup group;

	public ReadTargetFile(String filename) {
		
		Path p = Paths.get(filename);
		List<String> targetfile;
		try {
			targetfile = Files.readAllLines(p);
		} catch (IOException e) {
			System.err.println("File Not Found: " + filename);
			// Returning here leaves group null, which callers treat as no group.
			return;
		}
		group = new TargetGroup();
		
		String[] tokens = p.getFileName().toString().split("\\.");
		// The group name is the file name up to its first dot, so "sites.v2.txt" becomes "sites".
		group.setGroupName(tokens[0]);
       	
       	for (String s : targetfile){
       		if (s.startsWith("#")) continue;

       		Pattern pattern = Pattern.compile("^([a-zA-Z-_0-9]+)[\\s]+([\\d.-]+)[\\s]+([\\d.-]+)[\\s]+([\\d.-]+)[\\s]+([\\d.-]+)([\\s]+([\\d.-]+)[\\s]+([\\d.-]+))?");
       	    Matcher matcher = pattern.matcher(s);
       	 
       	    // A line such as "site1 50.9 51.2 -114.3 -113.9" fills groups 1 to 5 and leaves group
       	    // 6 null; adding " 0 500" fills groups 7 and 8 as the altitudes. Lines with fewer than
       	    // four numbers don't match and are passed over silently.
       	    if ( matcher.find() ) {
       	    	// match without alt
       	    	if ( matcher.group(6) == null ) {
       	    		group.addTarget(new Target(matcher.group(1),matcher.group(2),matcher.group(3),matcher.group(4),matcher.group(5)));
       	    	// match with alt
       	    	} else {
       	    		group.addTarget(new Target(matcher.group(1),matcher.group(2),matcher.group(3),matcher.group(4),matcher.group(5),matcher.group(7),matcher.group(8)));
       	    	}
       	    }
        }
        
	}
	
	public TargetGroup getGroup() {
		return group;
	}

	public void setGroup(TargetGroup group) {
		this.group = group;
	}
}
