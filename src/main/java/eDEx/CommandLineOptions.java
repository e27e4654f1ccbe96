/*
 * Parses the program's command-line arguments with Apache Commons CLI and turns each file named
 * after -t/--targetFile into a TargetGroup. The constructor runs three steps in a fixed order:
 * define the options, parse the arguments against them, then act on the result, because each step
 * reads the field the step before it set. Asking for help, or giving arguments the parser rejects,
 * prints usage and ends the process; otherwise the groups are kept for getTargetGroups.
 */
package eDEx;

import eDEx.TargetFiles.ReadTargetFile;
import eDEx.TargetFiles.TargetGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineOptions {
	private Options options;
	private CommandLine commandLine;
	
	private List<TargetGroup> targetGroups = new ArrayList<TargetGroup>();
	
	public CommandLineOptions(String[] args) {
		initializeOptions();
		parseOptions(args);
		processOptions();
	}
	
	private void initializeOptions() {
		
		options = new Options();
		options.addOption(Option.builder("h").hasArg(false)
				.desc("Help / Usage Information").longOpt("help").build());
		// hasArgs lets one -t take several values, so "-t a.txt b.txt" yields two target files.
		options.addOption(Option.builder("t").hasArgs().desc("Target Files")
				.longOpt("targetFile").build());
	
	}
	
	private void parseOptions(String[] args) {
		
		DefaultParser defaultParser = new DefaultParser();
		try {
			commandLine = defaultParser.parse(options, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			printHelp();
			// Exit status 1 marks arguments the parser rejected; asking for help alone exits with
			// 0 below.
			System.exit(1);
		}
		
	}
	
	private void processOptions() {
		
		// If -help is passed print usage and close out
		if ( commandLine.hasOption("help")) {
			printHelp();
			System.exit(0);
		}
		
		// if -targetFile is passed create TargetGroup objects
		// from the input
		if ( commandLine.hasOption("targetFile")) {
			String[] targets = commandLine.getOptionValues("targetFile");		
			for ( String t : targets ){
				  ReadTargetFile readTargetFile = new ReadTargetFile(t);
				  TargetGroup newGroup = readTargetFile.getGroup();
				  // ReadTargetFile leaves its group null when the file can't be read, so
				  // unreadable files are skipped rather than added.
				  if (newGroup != null)
					  targetGroups.add(newGroup);
			}
		}
		
	}

	private void printHelp() {
	
		HelpFormatter helpFormatter = new HelpFormatter();
		String header = "e-POP Data Explorer";
		String footer = "Please report problems to support@datadesk.example";
		helpFormatter.printHelp( "eDEx.MainInterface", header, options,
				footer, true);
	}

	public void setTargetGroups(List<TargetGroup> targetGroups) {
		this.targetGroups = targetGroups;
	}
	
	public List<TargetGroup> getTargetGroups() {
		return this.targetGroups;
	}

}
