/*
 * Groups taxons under one concept identifier: taxons are appended in call order with duplicates
 * kept, and are read back only through an unmodifiable view.
 */
package fi.norlevan.commons.taxonomy;

import fi.norlevan.commons.containers.rdf.Qname;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class TaxonConcept {

	private final Collection<Taxon> taxons = new ArrayList<Taxon>();
	private final Qname taxonConceptId;

	public TaxonConcept(Qname taxonConceptId) {
		this.taxonConceptId = taxonConceptId;
	}

	public void setTaxonToBePartOfConcept(Taxon taxon) {
		taxons.add(taxon);
	}

	public Collection<Taxon> getTaxonsPartOfConcept() {
		// The view follows later additions but rejects changes, so setTaxonToBePartOfConcept is
		// the only way to add taxons.
		return Collections.unmodifiableCollection(taxons);
	}

	@Override
	public String toString() {
		return taxonConceptId.toString() + " " + taxons.toString();
	}

	public Qname getTaxonConceptId() {
		return taxonConceptId;
	}

}
