package app.transport;

/**
 * Receives one reply (status, headers and body as text), or "failed" when the link broke.
 */
public interface ResponseCallback {
    void onResponse(String response);
}
