/*
 * Receives a DiscoveryProvider's reports: each service added or removed, with its description, and
 * failures with a message.
 */
package search;

import com.connectsdk.service.config.ServiceDescription;

public interface DiscoveryListener {

    void onServiceAdded(DiscoveryProvider provider, ServiceDescription description);

    void onServiceRemoved(DiscoveryProvider provider, ServiceDescription description);

    void onDiscoveryFailed(DiscoveryProvider provider, String error);
}
