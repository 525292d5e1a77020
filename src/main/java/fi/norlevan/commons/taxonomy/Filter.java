package fi.norlevan.commons.taxonomy;

// What TaxonContainer's filter getters return; no caller uses a member of it
public class Filter {
}
