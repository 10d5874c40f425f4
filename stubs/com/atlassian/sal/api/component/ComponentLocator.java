// Stand-in for the Atlassian host's API (SAL): only what the plug-in calls.
package com.atlassian.sal.api.component;

/**
 * Finds the host's components; the host installs its locator at start-up.
 */
public abstract class ComponentLocator {

    private static ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    public static <T> T getComponent(Class<T> type) {
        return componentLocator.getComponentInternal(type);
    }

    protected abstract <T> T getComponentInternal(Class<T> type);
}
