package fi.norlevan.commons.containers.rdf;

// A predicate with either a literal or a resource as its object
public class Statement {

	final Predicate predicate;
	final ObjectLiteral literal;
	final ObjectResource resource;

	/**
	 * Exactly one of literal and resource is set; Model tests resource for null to choose.
	 */
	public Statement(Predicate predicate, ObjectLiteral literal) {
		this.predicate = predicate;
		this.literal = literal;
		this.resource = null;
	}

	public Statement(Predicate predicate, ObjectResource resource) {
		this.predicate = predicate;
		this.literal = null;
		this.resource = resource;
	}

}
