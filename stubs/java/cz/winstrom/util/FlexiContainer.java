package cz.winstrom.util;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * Stand-in for the maker's component container holder: one static picocontainer that caches its
 * components and starts and stops the Startable ones (the default lifecycle strategy).
 */
public final class FlexiContainer {

    private static final MutablePicoContainer MAIN = new DefaultPicoContainer(new Caching());

    private FlexiContainer() {
    }

    /**
     * A Class is registered as an implementation to build, anything else as a ready instance.
     */
    public static void addMainComponent(Object component) {
        MAIN.addComponent(component);
    }

    public static <T> T getMainComponent(Class<T> type) {
        return MAIN.getComponent(type);
    }

    public static MutablePicoContainer getMainContainer() {
        return MAIN;
    }
}
