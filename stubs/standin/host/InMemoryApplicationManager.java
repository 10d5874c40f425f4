// Stand-in host: an in-memory Crowd application manager in place of the Atlassian host's.
package standin.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.model.application.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the one "crowd-embedded" application and the operations each directory mapped to it allows.
 */
public class InMemoryApplicationManager implements ApplicationManager {

    public static final Application CROWD_EMBEDDED = () -> "crowd-embedded";

    private final Map<Long, Set<OperationType>> mappings = new HashMap<>();

    @Override
    public Application findByName(String name) throws ApplicationNotFoundException {
        if (!CROWD_EMBEDDED.getName().equals(name)) {
            throw new ApplicationNotFoundException("Application " + name + " not found");
        }
        return CROWD_EMBEDDED;
    }

    @Override
    public synchronized void addDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
            OperationType... operationTypes) throws ApplicationNotFoundException {
        findByName(application.getName());
        // The allowAllToAuthenticate flag is dropped here and in updateDirectoryMapping, so only
        // the operation types are kept; Crowd's application manager stores that flag on the
        // directory mapping.
        mappings.put(directory.getId(), Set.of(operationTypes));
    }

    @Override
    public synchronized void updateDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
            Set<OperationType> operationTypes) throws ApplicationNotFoundException, DirectoryNotFoundException {
        findByName(application.getName());
        if (!mappings.containsKey(directory.getId())) {
            throw new DirectoryNotFoundException("Directory " + directory.getId() + " is not mapped");
        }
        mappings.put(directory.getId(), Set.copyOf(operationTypes));
    }

    @Override
    public synchronized void removeDirectoryFromApplication(Directory directory, Application application)
            throws ApplicationManagerException {
        // The application argument is never read, so the directory's mapping goes whatever
        // application is passed; Crowd's manager removes it only from the application given.
        if (mappings.remove(directory.getId()) == null) {
            throw new ApplicationManagerException("Directory " + directory.getId() + " is not mapped");
        }
    }

    /**
     * The operations the directory's mapping allows; null when it isn't mapped.
     */
    public synchronized Set<OperationType> getMapping(long directoryId) {
        return mappings.get(directoryId);
    }
}
