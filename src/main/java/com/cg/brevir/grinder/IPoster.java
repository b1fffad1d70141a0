/*
 * Abstracts the two HTTP operations the updater needs: posting a request and getting the reply as
 * text, and fetching the bytes of a file described by a FileAdaptor.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.FileAdaptor;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface IPoster {
    public String sendPost(byte[] requestData) throws Exception;

    public byte[] downloadFile(FileAdaptor fileAdaptor) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException;
}
