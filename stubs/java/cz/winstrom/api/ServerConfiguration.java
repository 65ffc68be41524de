package cz.winstrom.api;

/**
 * Stand-in for the maker's server configuration; only the cloud part is used.
 */
public class ServerConfiguration {

    private CloudConfig cloudConfig;

    public CloudConfig getCloudConfig() {
        return cloudConfig;
    }

    public void setCloudConfig(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
    }
}
