package net.http;

/**
 * Told when a request sent through HttpClient has its response.
 */
public interface ExtraSettings {
    void onResult(HttpRequest request);
}
