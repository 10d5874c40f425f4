// Stand-in host: a plain stand-in for the Atlassian host application that loads the plug-in, with the start.
package standin.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.AtlassianScimServlet;
import com.valvotra.scim.atlassian.hostapp.BambooScimHostApp;
import com.valvotra.scim.atlassian.hostapp.BitbucketScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ConfluenceScimHostApp;
import com.valvotra.scim.atlassian.hostapp.FecruScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimJiraHostApp;
import com.valvotra.scim.atlassian.policy.ScimGroupPolicy;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;

import io.vavr.control.Option;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One host application (jira, confluence, bamboo, bitbucket or fecru) over in-memory Crowd
 * managers, with its "Internal Directory" mapped to crowd-embedded. start serves the plug-in's
 * SCIM servlet on 127.0.0.1 at /plugins/servlet/scim/*.
 */
public class StandInHost {

    private static final Logger log = LoggerFactory.getLogger(StandInHost.class);

    public final InMemoryDirectoryManager directoryManager = new InMemoryDirectoryManager();
    public final InMemoryApplicationManager applicationManager = new InMemoryApplicationManager();
    public final ApplicationProperties applicationProperties;
    public final ScimHostApp hostApp;

    public StandInHost(String app, String version, Path home) throws ApplicationNotFoundException {
        String displayName = app.equals("fecru") ? "FishEye" : app.substring(0, 1).toUpperCase() + app.substring(1);
        this.applicationProperties = new ApplicationProperties() {
            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public Optional<Path> getLocalHomeDirectory() {
                return Optional.of(home);
            }
        };
        Map<Class<?>, Object> components = new HashMap<>();
        components.put(ApplicationManager.class, applicationManager);
        components.put(TransactionTemplate.class, (TransactionTemplate) new TransactionTemplate() {
            @Override
            public <T> T execute(com.atlassian.sal.api.transaction.TransactionCallback<T> action) {
                // Unlike the host's SAL TransactionTemplate, which runs the callback in a database
                // transaction, this one only serializes callbacks by locking directoryManager, so
                // nothing is rolled back when the callback throws partway through.
                synchronized (directoryManager) {
                    return action.doInTransaction();
                }
            }
        });
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> type) {
                return type.cast(components.get(type));
            }
        });
        Directory internal = directoryManager.addDirectory(ImmutableDirectory.newBuilder()
                .setType(DirectoryType.INTERNAL)
                .setName(displayName + " Internal Directory")
                .setImplementationClass("com.atlassian.crowd.directory.InternalDirectory")
                .toDirectory());
        applicationManager.addDirectoryMapping(InMemoryApplicationManager.CROWD_EMBEDDED, internal, true, OperationType.values());
        this.hostApp = switch (app) {
            case "jira" -> new ScimJiraHostApp(directoryManager, applicationManager, applicationProperties);
            case "confluence" -> new ConfluenceScimHostApp(directoryManager, applicationManager, applicationProperties);
            case "bamboo" -> new BambooScimHostApp(directoryManager, applicationManager, applicationProperties);
            case "bitbucket" -> new BitbucketScimHostApp(directoryManager, applicationManager, applicationProperties);
            case "fecru" -> new FecruScimHostApp(directoryManager, applicationManager, applicationProperties);
            default -> throw new IllegalArgumentException("Unknown host app '" + app + "'");
        };
    }

    /**
     * Adds the tenant's SCIM directory through the host app, with the token identity providers
     * must send.
     */
    public Directory addTenant(String tenantId, String token) throws DirectoryNotFoundException {
        Directory directory = hostApp.addDirectory(tenantId, "SCIM " + tenantId, ScimProviderKind.GENERIC);
        Map<String, String> attributes = new HashMap<>(directory.getAttributes());
        attributes.put(AtlassianUserRepository.ATTR_TOKEN, token);
        return directoryManager.updateDirectory(ImmutableDirectory.newBuilder(directory).setAttributes(attributes).toDirectory());
    }

    /**
     * Serves the SCIM servlet on 127.0.0.1; port 0 takes a free one.
     */
    public Server start(int port, Option<String> shadowGroupPrefix) throws Exception {
        ScimGroupPolicy groupPolicy = shadowGroupPrefix.isEmpty() ? ScimGroupPolicy.NONE : new ScimGroupPolicy() {
            @Override
            public Option<String> shadowReason(String groupDisplayName) {
                return Option.none();
            }

            @Override
            public Option<String> shadowGroupPrefix() {
                return shadowGroupPrefix;
            }
        };
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/plugins/servlet");
        context.addServlet(new ServletHolder(new AtlassianScimServlet(hostApp, applicationProperties, groupPolicy)), "/scim/*");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        // Ctrl-C stops the server, so the servlet is destroyed
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    /**
     * Settings, as system properties: scim.port (8090), scim.app (jira), scim.version (9.12.0),
     * scim.tenant (t1), scim.token (secret), scim.home (target/scim-home) and scim.shadowPrefix
     * (none).
     */
    public static void main(String[] args) throws Exception {
        String tenant = System.getProperty("scim.tenant", "t1");
        StandInHost host = new StandInHost(System.getProperty("scim.app", "jira"), System.getProperty("scim.version", "9.12.0"),
                Paths.get(System.getProperty("scim.home", "target/scim-home")).toAbsolutePath());
        host.addTenant(tenant, System.getProperty("scim.token", "secret"));
        Server server = host.start(Integer.getInteger("scim.port", 8090), Option.of(System.getProperty("scim.shadowPrefix")));
        log.info("SCIM for tenant {} at http://127.0.0.1:{}/plugins/servlet/scim/{}/", tenant,
                ((ServerConnector) server.getConnectors()[0]).getLocalPort(), tenant);
        server.join();
    }
}
