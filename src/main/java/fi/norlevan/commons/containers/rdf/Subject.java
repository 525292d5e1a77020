package fi.norlevan.commons.containers.rdf;

// The resource that a Model describes
public class Subject {

	private final Qname qname;

	/**
	 * Package-private, so code outside the rdf package gets a Subject through a Model.
	 */
	Subject(Qname qname) {
		this.qname = qname;
	}

	public Qname getQname() {
		return qname;
	}

}
