package fi.norlevan.commons.db.connectivity;

// Where a service is and the credentials for it; the url ends in '/'
public record ConnectionDescription(String url, String username, String password) {
}
