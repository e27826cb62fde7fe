/*
 * The four HTTP verbs a request can use; each name is sent verbatim as the method.
 */
package app.http2;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
