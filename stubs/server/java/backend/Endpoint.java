// Stands in for the app's backend REST server: one handler of a route (see Backend.route).
package backend;

/**
 * Returns what the call answers: an object serialized as JSON with Gson, a String served as-is as
 * text/html when it starts with "<", a byte[] served as a file, or null for an empty 204 reply.
 * Throw Backend.Status for an error status.
 */
@FunctionalInterface
public interface Endpoint {
    Object handle(Call c) throws Exception;
}
