package fi.norlevan.commons.containers.rdf;

public class ObjectResource {

	final String qname;

	/**
	 * A qname that Model writes as a resource under NS.
	 */
	public ObjectResource(String qname) {
		this.qname = qname;
	}

}
