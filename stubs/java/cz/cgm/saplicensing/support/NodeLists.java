/*
 * Stand-in for the maker's support library, which can't be had: only the member this project
 * calls.
 */
package cz.cgm.saplicensing.support;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeLists {

	/**
	 * The list's nodes in document order.
	 */
	public static Stream<Node> NodeListStream(NodeList nodeList) {
		return IntStream.range(0, nodeList.getLength()).mapToObj(nodeList::item);
	}
}
