package fi.norlevan.commons.utils;

import java.net.URI;
import java.net.URISyntaxException;

// Adds URL-encoded parameters to an address, through HttpClient's own URIBuilder
public class URIBuilder {

	private final org.apache.http.client.utils.URIBuilder builder;

	public URIBuilder(String address) throws URISyntaxException {
		this.builder = new org.apache.http.client.utils.URIBuilder(address);
	}

	public URIBuilder addParameter(String name, String value) {
		// A repeated name adds another parameter rather than replacing the first.
		builder.addParameter(name, value);
		return this;
	}

	public URIBuilder addParameter(String name, boolean value) {
		return addParameter(name, String.valueOf(value));
	}

	public URI getURI() throws URISyntaxException {
		// Encoding of the added parameters happens here.
		return builder.build();
	}

}
