package search;

/** What searches for services and reports them to its DiscoveryListeners. */
public interface DiscoveryProvider {

    void start();

    void stop();

    void restart();

    void addListener(DiscoveryListener listener);

    void addFilter(DiscoveryFilter filter);
}
