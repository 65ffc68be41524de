package cz.winstrom.logging;

import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Stand-in for the maker's logging set-up: configures reload4j from the file named by the system
 * property {@code log4j.configuration} when it is set, else from {@code log4j.properties} on the
 * classpath.
 */
public class LoggingConfigurator {

    private final String configurationFile;

    public LoggingConfigurator() {
        String file = System.getProperty("log4j.configuration");
        LogManager.resetConfiguration();
        if (file != null) {
            PropertyConfigurator.configure(file);
            configurationFile = file;
        } else {
            URL url = LoggingConfigurator.class.getResource("/log4j.properties");
            if (url != null) {
                PropertyConfigurator.configure(url);
            }
            configurationFile = (url == null) ? null : url.toString();
        }
    }

    /**
     * The file or classpath URL the configuration came from; null when none was found.
     */
    public String getConfigurationFile() {
        return configurationFile;
    }
}
