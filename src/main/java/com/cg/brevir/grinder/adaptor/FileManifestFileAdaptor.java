package com.cg.brevir.grinder.adaptor;

import org.w3c.dom.Element;

public class FileManifestFileAdaptor {
		
	Element element;
	
	public FileManifestFileAdaptor(Element element) {
		this.element = element;
	}
	
	/**
	 * 
	 * @return name of file e.g. "SPC_dopl_2_index.xml"
	 */
	public String getFilename() {
		// Trim drops surrounding whitespace and newlines from indented XML text.
		String result = element.getTextContent().trim();
		return result;
	}

	/**
	 * 
	 * @return value of the "Order" attribute
	 */
	public int getOrder() {
		// An absent attribute yields "", which parseInt rejects with NumberFormatException.
		int result = Integer.parseInt( element.getAttribute("Order") );
		return result;
	}
	
}
