package fi.norlevan.commons.containers.rdf;

public class ObjectLiteral {

	final String content;

	/**
	 * The text of a statement's object; Model escapes it when writing.
	 */
	public ObjectLiteral(String content) {
		this.content = content;
	}

}
