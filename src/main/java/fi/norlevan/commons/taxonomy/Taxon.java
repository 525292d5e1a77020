package fi.norlevan.commons.taxonomy;

import fi.norlevan.commons.containers.rdf.Qname;

public class Taxon {

	private final Qname qname;
	private final TaxonContainer container;
	private String scientificName;

	public Taxon(Qname qname, TaxonContainer container) {
		this.qname = qname;
		this.container = container;
	}

	public Taxon setScientificName(String scientificName) {
		this.scientificName = scientificName;
		return this;
	}

	public Qname getQname() {
		return qname;
	}

	public String getScientificName() {
		return scientificName;
	}

	@Override
	public String toString() {
		// Without a scientific name only the qname is printed, e.g. "MX.36355" or "MX.36355 Loxia
		// sp.".
		return scientificName == null ? qname.toString() : qname + " " + scientificName;
	}

}
