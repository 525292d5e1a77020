package fi.norlevan.commons.taxonomy;

// Thrown by TaxonContainer.getTaxon for an id that the container doesn't hold
public class NoSuchTaxonException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

}
