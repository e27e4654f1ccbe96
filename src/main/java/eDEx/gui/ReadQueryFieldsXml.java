/*
 * Reads an XML description of query fields, grouped by table, into QueryFields objects in one StAX
 * pass. A table start element creates a QueryFields holding its display name and SQL table name,
 * each field element starts a QueryFieldInfo, and the child elements below it fill that field:
 * names, a boolean flag, an optional discrete value list or low/high range, and a macro. End
 * elements for field and table add the finished field to its table and the finished table to the
 * result.
 */
package eDEx.gui;

import eDEx.gui.types.QueryFieldInfo;
import eDEx.gui.types.QueryFields;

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

public class ReadQueryFieldsXml {
	
	private List<QueryFields> queryFields;
	
	public ReadQueryFieldsXml(String filename) {
		this.queryFields = new ArrayList<QueryFields>();
		
		try (InputStream input = new FileInputStream(filename)) {
		
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader xmlEventReader = inputFactory.createXMLEventReader(input);
			
			// These hold the table, field and discrete list currently being built; each child
			// element writes into the most recent one.
			QueryFields table = null;
			ArrayList<QueryFieldInfo> fields = null;
			QueryFieldInfo field = null;
			ArrayList<String> discreteList = null;
			
			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String elementName = startElement.getName().getLocalPart().toString();
					
					if ( elementName.equalsIgnoreCase("table") ) {
						
						table = new QueryFields();
						
						String tableName = startElement.getAttributeByName(new QName("name")).getValue();
						table.setInstrument(tableName);
						String sqltableName = startElement.getAttributeByName(new QName("sqltable")).getValue();
						table.setTable(sqltableName);
						fields = new ArrayList<QueryFieldInfo>();
						
					} else if ( elementName.equalsIgnoreCase("field") ) {
						
						field = new QueryFieldInfo();
						
					} else if ( elementName.equalsIgnoreCase("sqlname") ) {
						
						// The element's text is taken from the very next event, and event now
						// holds that text, so the end-element check below sees text and the
						// matching end tag is handled on a later pass. An empty element such as
						// <sqlname/> gives an end event here, which asCharacters cannot convert.
						event=xmlEventReader.nextEvent();
						field.setSqlName(event.asCharacters().getData());
						
					} else if ( elementName.equalsIgnoreCase("displayname") ) {
						
						event=xmlEventReader.nextEvent();
						field.setDisplayName(event.asCharacters().getData());
						
					} else if ( elementName.equalsIgnoreCase("isboolean") ) {
						
						event=xmlEventReader.nextEvent();
						// Only the text "true", in any case, calls setBoolean; any other value
						// leaves the field as it was.
						if (event.asCharacters().getData().equalsIgnoreCase("true"))
							field.setBoolean(true);
								
					} else if ( elementName.equalsIgnoreCase("discretelist") ) {
						
						field.setDiscrete(true);
						discreteList = new ArrayList<String>();
						
					} else if ( elementName.equalsIgnoreCase("discrete") ) {
						
						event=xmlEventReader.nextEvent();
						discreteList.add(event.asCharacters().getData());
						
					} else if ( elementName.equalsIgnoreCase("range") ) {
					
						field.setRange(true);

					} else if ( elementName.equalsIgnoreCase("low") ) {
					
						event=xmlEventReader.nextEvent();
						// A value Long.parseLong rejects, such as "1.5", throws
						// NumberFormatException, which the catch below doesn't cover.
						field.setLow(Long.parseLong(event.asCharacters().getData()));

					} else if ( elementName.equalsIgnoreCase("high") ) {
					
						event=xmlEventReader.nextEvent();
						field.setHigh(Long.parseLong(event.asCharacters().getData()));
	
					} else if ( elementName.equalsIgnoreCase("macro") ) {
						
						event=xmlEventReader.nextEvent();
						field.setMacro(event.asCharacters().getData());

					}		
				}	
				
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String elementName = endElement.getName().getLocalPart().toString();
					if ( elementName.equalsIgnoreCase("table") ) {
					
						table.setFields(fields);
						queryFields.add(table);
					
					} else if ( elementName.equalsIgnoreCase("field") ) {
						
						fields.add(field);
					
					} else if ( elementName.equalsIgnoreCase("discreteList") ) {
						
						// Because names are compared ignoring case, the "discreteList" end tag
						// matches the "discretelist" start tag handled above.
						field.setDiscreteList(discreteList);
					
					}
				}
				
			}
		} catch (XMLStreamException | IOException e) {
			e.printStackTrace();
		}
	}

	public List<QueryFields> getQueryFieldsList() {
		return queryFields;
	}	

}
