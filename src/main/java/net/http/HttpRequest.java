package net.http;

/**
 * One HTTP request: a POST of entity to url, or a GET when entity is null; response is filled
 * when it has been sent.
 */
public class HttpRequest {
    public final String url;
    public final String entity;
    public final Response response = new Response();

    public static class Response {
        /**
         * 0 when the server answered, -1 when it could not be reached.
         */
        public int status = -1;
        /**
         * The HTTP status code as text, such as "200".
         */
        public String code;
        public String body;
    }

    public HttpRequest(String url, String entity) {
        this.url = url;
        this.entity = entity;
    }
}
