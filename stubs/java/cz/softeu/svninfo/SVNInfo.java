package cz.softeu.svninfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's build version lookup: reads the {@code version} key of the classpath
 * resource {@code /<name>.properties}, which the build writes with the project's version.
 */
public final class SVNInfo {

    private SVNInfo() {
    }

    /**
     * Returns null when the resource or its version key is absent or unreadable.
     */
    public static VersionInfo fetchVersion(String name) {
        try (InputStream in = SVNInfo.class.getResourceAsStream("/" + name + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            String version = props.getProperty("version");
            return (version == null) ? null : new VersionInfo(version);
        } catch (IOException e) {
            return null;
        }
    }
}
