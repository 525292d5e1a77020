package fi.norlevan.commons.containers.rdf;

public class Predicate {

	final String qname;

	/**
	 * Written as an element name, so it must be a valid XML name.
	 */
	public Predicate(String qname) {
		this.qname = qname;
	}

}
