// Stand-in for the Atlassian host's API (SAL): only what the plug-in calls.
package com.atlassian.sal.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ApplicationProperties {

    String getDisplayName();

    String getVersion();

    /**
     * The host's local home directory, where plug-ins keep their files.
     */
    Optional<Path> getLocalHomeDirectory();
}
