package fi.norlevan.commons.containers.rdf;

import java.util.ArrayList;
import java.util.List;

// The statements about one subject, written out as RDF/XML; qnames are resolved in the namespace NS
public class Model {

	private static final String NS = "http://tun.fi/";

	private final Subject subject;
	private final List<Statement> statements = new ArrayList<>();
	private String type;

	public Model(Qname subject) {
		this.subject = new Subject(subject);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addStatement(Statement statement) {
		statements.add(statement);
	}

	public Subject getSubject() {
		return subject;
	}

	public String getRDF() {
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// NS is the default namespace, so unprefixed predicate element names resolve in it.
		b.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"" + NS + "\">\n");
		// The subject and every resource are written as NS followed by their escaped qname.
		b.append("\t<rdf:Description rdf:about=\"" + NS + escape(subject.getQname().toString()) + "\">\n");
		if (type != null) {
			b.append("\t\t<rdf:type rdf:resource=\"" + NS + escape(type) + "\"/>\n");
		}
		for (Statement s : statements) {
			if (s.resource != null) {
				// The predicate qname becomes the element name unescaped, so it must be a valid
				// XML name.
				b.append("\t\t<" + s.predicate.qname + " rdf:resource=\"" + NS + escape(s.resource.qname) + "\"/>\n");
			} else {
				b.append("\t\t<" + s.predicate.qname + ">" + escape(s.literal.content) + "</" + s.predicate.qname + ">\n");
			}
		}
		b.append("\t</rdf:Description>\n");
		b.append("</rdf:RDF>\n");
		return b.toString();
	}

	private static String escape(String s) {
		// The ampersand goes first so the entities added after it aren't escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
