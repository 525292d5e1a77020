package fi.norlevan.commons.http;

import fi.norlevan.commons.json.JSONArray;
import fi.norlevan.commons.json.JSONObject;
import fi.norlevan.commons.xml.Document;

import java.io.IOException;
import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

// Runs requests with Apache HttpClient and parses the replies
public class HttpClientService {

	private final CloseableHttpClient client;

	public HttpClientService() {
		this.client = HttpClients.createDefault();
	}

	// Answers the url's host with the credentials when it asks for them (HTTP Basic)
	public HttpClientService(String url, String username, String password) {
		URI uri = URI.create(url);
		CredentialsProvider credentials = new BasicCredentialsProvider();
		// URI.getPort gives -1 for a url without a port, which AuthScope takes as any port on that
		// host.
		credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), new UsernamePasswordCredentials(username, password));
		// Basic credentials go out only after the host answers 401 asking for them, not with the
		// first request.
		this.client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
	}

	public JSONObject contentAsJson(HttpGet request) throws IOException {
		return new JSONObject(content(request));
	}

	public JSONArray contentAsJsonArray(HttpGet request) throws IOException {
		return new JSONArray(content(request));
	}

	public Document contentAsDocument(HttpGet request) throws Exception {
		return new Document(content(request));
	}

	private String content(HttpGet request) throws IOException {
		// The response is closed after reading, which frees its connection for the next request.
		try (CloseableHttpResponse response = client.execute(request)) {
			// UTF-8 is used only when the reply's Content-Type names no charset.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}

	/**
	 * The caller owns the returned response and must close it, or its connection stays taken.
	 */
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// Wraps IOException so close can be called without a throws clause.
			throw new RuntimeException(e);
		}
	}

}
