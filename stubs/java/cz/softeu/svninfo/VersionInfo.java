package cz.softeu.svninfo;

/**
 * Stand-in for the maker's build version information, as returned by {@link SVNInfo#fetchVersion}.
 */
public final class VersionInfo {

    private final String version;

    VersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
