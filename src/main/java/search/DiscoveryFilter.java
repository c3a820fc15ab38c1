package search;

/** A service type to search for, under an id of the caller's. */
public class DiscoveryFilter {

    private final String id;
    private final String serviceType;

    public DiscoveryFilter(String id, String serviceType) {
        this.id = id;
        this.serviceType = serviceType;
    }

    public String getId() {
        return id;
    }

    public String getServiceType() {
        return serviceType;
    }
}
