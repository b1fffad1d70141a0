/*
 * Resolves /WEB-INF/config.xml through the war path resolver and reads its db3Source element on
 * first use. The result is cached under the lock, including the case where it is empty.
 */
package com.cg.brevir.server.config;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.support.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the db3 source from the war's optional config file once and keeps it, e.g.
 * &lt;config&gt;&lt;db3Source&gt;SOURCE_OFFLINE&lt;/db3Source&gt;&lt;/config&gt;.
 */
public class CachedConfigDb3SourceSelector {

	static final String CONFIG_PATH = "/WEB-INF/config.xml";

	private final Logger log = LoggerFactory.getLogger(CachedConfigDb3SourceSelector.class);

	private final IWarPathResolver warPathResolver;

	/**
	 * null means not read yet, while an empty Optional means read and absent, so a missing file is
	 * not checked again.
	 */
	private Optional<Db3SourceEnum> cachedSource;

	public CachedConfigDb3SourceSelector(IWarPathResolver warPathResolver) {
		this.warPathResolver = warPathResolver;
	}

	/**
	 * @return empty when the file or its db3Source element is absent or empty
	 */
	public synchronized Optional<Db3SourceEnum> determineDb3SourceFromConfig() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		// If readConfig throws, nothing is cached and the next call reads the file again.
		if (cachedSource == null) {
			cachedSource = readConfig();
			log.info(String.format("determineDb3SourceFromConfig|%s", cachedSource));
		}
		return cachedSource;
	}

	private Optional<Db3SourceEnum> readConfig() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		String path = warPathResolver.getRealPath(CONFIG_PATH);
		// A null real path and a path that is not a regular file both count as having no config.
		if (path == null || !new File(path).isFile()) {
			return Optional.empty();
		}
		try (InputStream is = new FileInputStream(path)) {
			NodeList nodeList = XmlHelper.selectFromXml(XmlHelper.parse(is), "/config/db3Source");
			// Only the first db3Source element is used, and its text is trimmed, so "
			// SOURCE_ONLINE " still matches.
			String value = nodeList.getLength() == 0 ? "" : nodeList.item(0).getTextContent().trim();
			// valueOf is case-sensitive: "source_offline" throws IllegalArgumentException instead
			// of returning empty.
			return value.isEmpty() ? Optional.empty() : Optional.of(Db3SourceEnum.valueOf(value));
		}
	}
}
