package fi.norlevan.commons.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

// An XML document, parsed with the JDK's own parser
public class Document {

	private final Node root;

	public Document(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With any DOCTYPE refused, no entity is declared or expanded; input carrying a DOCTYPE
		// throws on parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		this.root = new Node(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	public Node getRootNode() {
		return root;
	}

	public static class Node {

		private final Element element;

		private Node(Element element) {
			this.element = element;
		}

		public List<Node> getChildNodes() {
			List<Node> children = new ArrayList<>();
			// Only element children are kept; text, comments and whitespace between them are
			// skipped.
			for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) children.add(new Node((Element) n));
			}
			return children;
		}

		public Node getNode(String name) {
			for (Node child : getChildNodes()) {
				// The first child with that tag wins, and null means none. The factory isn't
				// namespace-aware, so the tag includes any prefix.
				if (child.element.getTagName().equals(name)) return child;
			}
			return null;
		}

		public String getContents() {
			// The text of every descendant, joined with no separators.
			return element.getTextContent();
		}

	}

}
