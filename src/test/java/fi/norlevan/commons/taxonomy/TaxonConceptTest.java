package fi.norlevan.commons.taxonomy;

import static org.junit.Assert.assertEquals;

import fi.norlevan.commons.containers.rdf.Qname;

import java.util.List;

import org.junit.Test;

public class TaxonConceptTest {

	@Test
	public void holdsItsTaxaAndHandsThemOutUnmodifiable() {
		TaxonConcept concept = new TaxonConcept(new Qname("MC.1"));
		Taxon major = new Taxon(new Qname("MX.1"), null).setScientificName("Parus major");
		Taxon minor = new Taxon(new Qname("MX.2"), null).setScientificName("Parus minor");
		concept.setTaxonToBePartOfConcept(major);
		concept.setTaxonToBePartOfConcept(minor);
		assertEquals(List.of(major, minor), List.copyOf(concept.getTaxonsPartOfConcept()));
		try {
			concept.getTaxonsPartOfConcept().add(major);
			throw new AssertionError("added through the collection handed out");
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals("MC.1 [MX.1 Parus major, MX.2 Parus minor]", concept.toString());
	}

}
