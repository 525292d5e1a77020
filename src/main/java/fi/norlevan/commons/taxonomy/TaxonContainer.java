/*
 * Interface for looking up taxa by Qname id: fetching a taxon, testing whether one exists, listing
 * child ids and concepts, and getting the filter objects and invasive-species id set.
 */
package fi.norlevan.commons.taxonomy;

import fi.norlevan.commons.containers.rdf.Qname;

import java.util.Set;

public interface TaxonContainer {

	public static final int ESTIMATED_NUMBER_OF_TAXONS = 120000;

	/**
	 * Declares NoSuchTaxonException for unknown ids, so callers can check with hasTaxon first to
	 * avoid it.
	 */
	public Taxon getTaxon(Qname id) throws NoSuchTaxonException;

	public boolean hasTaxon(Qname id);

	public Set<Qname> getChildren(Qname taxonId);

	public TaxonConcept getTaxonConcept(Qname taxonId);

	public Filter getInformalGroupFilter();

	public Filter getAdminStatusFilter();

	public Filter getRedListStatusFilter();

	public Filter getTypesOfOccurrenceFilter();

	public Set<Qname> getInvasiveSpeciesFilter();

}
