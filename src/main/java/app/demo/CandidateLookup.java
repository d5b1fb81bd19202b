/*
 * Looks up DemoCandidate matches for a query and a platform, with isSupported testing a platform
 * string.
 */
package app.demo;

public interface CandidateLookup {

    boolean isSupported(
    java.lang.String platform);

    java.util.List<com.altatix.client.response.DemoCandidate> findCandidates(
    java.lang.String query,
    java.lang.String platform);
}
