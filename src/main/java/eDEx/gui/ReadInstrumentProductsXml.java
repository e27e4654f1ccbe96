/*
 * Reads an XML file of instruments, each with products that have a name and an SQL table, into
 * OutputProduct objects in one StAX pass. Each instrument start element begins a new OutputProduct
 * and product list, product elements append a SingleProduct built from their name and sqltable
 * attributes, and the instrument end element attaches the list and saves the entry. If reading or
 * parsing fails, the error is printed and the list keeps the instruments finished so far.
 */
package eDEx.gui;

import eDEx.gui.types.SingleProduct;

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

public class ReadInstrumentProductsXml {
	
	private List<OutputProduct> outputProducts;
	
	public ReadInstrumentProductsXml(String filename) {
		
		this.outputProducts = new ArrayList<OutputProduct>();
		
		try (InputStream input = new FileInputStream(filename)) {
		
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Turning off external entities keeps the parser from loading anything the document
			// refers to outside itself.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader xmlEventReader = inputFactory.createXMLEventReader(input);
			
			OutputProduct outputProduct = null;
			ArrayList<SingleProduct> products = null;

			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String elementName = startElement.getName().getLocalPart().toString();
					
					if ( elementName.equalsIgnoreCase("instrument") ) {
						outputProduct = new OutputProduct();
						String instrumentName = startElement.getAttributeByName(new QName("name")).getValue();
						outputProduct.setInstrument(instrumentName);
						products = new ArrayList<SingleProduct>();
					} else if ( elementName.equalsIgnoreCase("product") ) {
						String productName = startElement.getAttributeByName(new QName("name")).getValue();
						String productTable = startElement.getAttributeByName(new QName("sqltable")).getValue();
						// Each product goes into the list of the most recently opened instrument,
						// so products must sit inside an instrument element.
						products.add(new SingleProduct(productName, productTable));
					}
					
				}	
				
				if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String elementName = endElement.getName().getLocalPart().toString();
					if ( elementName.equalsIgnoreCase("instrument") ) {
						outputProduct.setProducts(products);
						outputProducts.add(outputProduct);
					} 
				}
				
			}
		} catch (XMLStreamException | IOException e) {
			e.printStackTrace();
		}
	}

	public List<OutputProduct> getInstrumentProductsList() {
		return outputProducts;
	}	

}
