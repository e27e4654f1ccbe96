/*
 * Reads an XML file of named groups, each listing named experiments, into ExperimentTagGroup
 * objects in a single StAX event pass. A group start element opens a new group and a fresh list,
 * experiment start elements append their name attribute to that list, and the group end element
 * attaches the list and stores the group. Read and parse errors are printed, and the result keeps
 * whatever groups were completed before the error.
 */
package eDEx.gui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class ReadExperimentTagsXml {
	
	private List<ExperimentTagGroup> experimentTagGroups;
	
	public ReadExperimentTagsXml(String filename) {
		
		this.experimentTagGroups = new ArrayList<ExperimentTagGroup>();
		
		try (InputStream input = new FileInputStream(filename)) {
		
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are turned off so the parser reads only the file's own content.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader xmlEventReader = inputFactory.createXMLEventReader(input);
			
			ExperimentTagGroup experimentTagGroup = null;
			ArrayList<String> experiments = null;

			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String elementName = startElement.getName().getLocalPart().toString();
					
					if ( elementName.equalsIgnoreCase("group") ) {
						experimentTagGroup = new ExperimentTagGroup();
						// An element without a name attribute makes getAttributeByName return null
						// and this call throw a NullPointerException, which the catch below
						// doesn't cover.
						String groupName = startElement.getAttributeByName(new QName("name")).getValue();
						experimentTagGroup.setGroup(groupName);
						experiments = new ArrayList<String>();
					} else if ( elementName.equalsIgnoreCase("experiment") ) {
						String experimentName = startElement.getAttributeByName(new QName("name")).getValue();
						experiments.add(experimentName);
					}
					
				}	
				
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String elementName = endElement.getName().getLocalPart().toString();
					// Names are matched ignoring case, so "Group" or "GROUP" also closes a group.
					if ( elementName.equalsIgnoreCase("group") ) {
						experimentTagGroup.setExperiments(experiments);
						experimentTagGroups.add(experimentTagGroup);
					} 
				}
				
			}
		} catch (XMLStreamException | IOException e) {
			e.printStackTrace();
		}
	}

	public List<ExperimentTagGroup> getExperimentTagGroups() {
		return experimentTagGroups;
	}	

}
