// Stand-in host: loads the plug-in from its descriptor the way the wiki server would, and serves it.
package standin;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public class Host {
    public final Server server;
    public final AnnotationConfigApplicationContext plugin;
    public final HostComponents.Scheduler scheduler;
    public final String baseUrl;
    private final Connection connection;

    /** Starts the host on the port (0 = a free one) with the context path and the JDBC URL of its database. */
    public Host(int port, String context, String jdbcUrl) throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        Document descriptor;
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Properties config = new Properties();
        try (InputStream in = loader.getResourceAsStream("auth-config.properties")) {
            config.load(in);
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        int actualPort = connector.getLocalPort();
        baseUrl = "http://localhost:" + actualPort + context;

        connection = DriverManager.getConnection(jdbcUrl + ";NON_KEYWORDS=KEY,VALUE,DATE");
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(descriptor.getDocumentElement(), "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        HostUsers users = new HostUsers(Paths.get(System.getProperty("standin.users", "stubs/users.properties")));
        HostComponents.I18n i18n = new HostComponents.I18n(elements(descriptor.getDocumentElement(), "resource").stream()
                .filter(r -> "i18n".equals(r.getAttribute("type"))).findFirst().orElseThrow().getAttribute("location"));
        scheduler = new HostComponents.Scheduler();

        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean("userManager", HostUsers.class, () -> users);
        host.registerBean("activeObjects", HostActiveObjects.class, () -> new HostActiveObjects(connection, entities));
        host.registerBean("pluginSettingsFactory", HostComponents.Settings.class, () -> settings());
        host.registerBean("applicationProperties", HostComponents.AppProperties.class, () -> new HostComponents.AppProperties(actualPort, context));
        host.registerBean("i18nResolver", HostComponents.I18n.class, () -> i18n);
        host.registerBean("templateRenderer", HostComponents.Renderer.class, () -> new HostComponents.Renderer(i18n));
        host.registerBean("schedulerService", HostComponents.Scheduler.class, () -> scheduler);
        host.registerBean("cacheManager", HostComponents.Caches.class, HostComponents.Caches::new);
        host.registerBean("platform", HostComponents.Platform.class, HostComponents.Platform::new);
        host.registerBean("security", HostComponents.Security.class, () -> new HostComponents.Security(users, context));
        host.refresh();

        plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(host);
        plugin.scan("com.dordedor");
        plugin.refresh();

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(context);
        List<Element> filters = elements(descriptor.getDocumentElement(), "servlet-filter");
        // Filters are ordered only as before-login first, then everything else by weight, with
        // this host's login gate placed between the two groups. The host orders servlet filters by
        // each location (after-encoding, before-login, before-decoration, before-dispatch) and
        // then by weight. Here after-encoding filters run after before-login ones, and the last
        // three locations mix in one weight order.
        filters.sort(Comparator.comparing((Element f) -> !"before-login".equals(f.getAttribute("location")))
                .thenComparing(f -> Integer.parseInt(f.getAttribute("weight"))));
        boolean gateAdded = false;
        for (Element filter : filters) {
            if (!gateAdded && !"before-login".equals(filter.getAttribute("location"))) {
                handler.addFilter(HostPages.LoginGate.class, "/*", EnumSet.of(DispatcherType.REQUEST));
                gateAdded = true;
            }
            Filter bean = (Filter) plugin.getBean(Class.forName(filter.getAttribute("class")));
            for (Element pattern : elements(filter, "url-pattern")) {
                handler.addFilter(new FilterHolder(bean), pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        if (!gateAdded) {
            handler.addFilter(HostPages.LoginGate.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        for (Element servlet : elements(descriptor.getDocumentElement(), "servlet")) {
            Servlet bean = (Servlet) plugin.getBean(Class.forName(servlet.getAttribute("class")));
            for (Element pattern : elements(servlet, "url-pattern")) {
                handler.addServlet(new ServletHolder(bean), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element rest : elements(descriptor.getDocumentElement(), "rest")) {
            String restPackage = elements(rest, "package").get(0).getTextContent().trim();
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
            for (Object bean : plugin.getBeansWithAnnotation(Path.class).values()) {
                if (bean.getClass().getPackageName().equals(restPackage)) {
                    resources.registerInstances(bean);
                }
            }
            handler.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        handler.addServlet(new ServletHolder(new HostPages(users, config.getProperty("delete_username_field"))), "/");
        server.setHandler(handler);
        server.start();
        plugin.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    private HostComponents.Settings settings() {
        try {
            return new HostComponents.Settings(connection);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    public void stop() throws Exception {
        plugin.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
        server.stop();
        scheduler.shutdown();
        plugin.close();
        connection.close();
    }

    public static void main(String[] args) throws Exception {
        String db = System.getProperty("standin.db", "./target/standin-db");
        String timeServer = System.getProperty("authplugin.ntp.server", "");
        if (timeServer.startsWith("localhost:")) {
            new TimeServer(Integer.parseInt(timeServer.substring("localhost:".length())), Long.getLong("standin.ntp.offsetMillis", 0));
        }
        Host host = new Host(Integer.getInteger("standin.port", 8090), System.getProperty("standin.context", "/confluence"),
                db.equals("mem") ? "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1" : "jdbc:h2:" + Paths.get(db).toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Security stand-in host running at " + host.baseUrl + "/");
        host.server.join();
    }
}
