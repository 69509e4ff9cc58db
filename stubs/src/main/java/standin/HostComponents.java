// Stand-in host: the small host components the plug-in imports, each doing its work in-process.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class HostComponents {
    private HostComponents() {
    }

    public static class AppProperties implements ApplicationProperties {
        private final String baseUrl;
        private final String context;

        public AppProperties(int port, String context) {
            this.baseUrl = "http://localhost:" + port + context;
            this.context = context;
        }

        @Override
        public String getBaseUrl(UrlMode urlMode) {
            return urlMode == UrlMode.RELATIVE ? context : baseUrl;
        }
    }

    /** Global settings kept in the host database, values serialized. */
    public static class Settings implements PluginSettingsFactory, PluginSettings {
        private final Connection connection;

        public Settings(Connection connection) throws SQLException {
            this.connection = connection;
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS PLUGIN_SETTING (NAME VARCHAR PRIMARY KEY, DATA VARBINARY)");
            }
        }

        @Override
        public PluginSettings createGlobalSettings() {
            return this;
        }

        @Override
        public synchronized Object get(String key) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT DATA FROM PLUGIN_SETTING WHERE NAME = ?")) {
                statement.setString(1, key);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        return null;
                    }
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(resultSet.getBytes(1)))) {
                        return in.readObject();
                    }
                }
            } catch (SQLException | IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized Object put(String key, Object value) {
            Object previous = get(key);
            try (PreparedStatement statement = connection.prepareStatement("MERGE INTO PLUGIN_SETTING (NAME, DATA) KEY (NAME) VALUES (?, ?)")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject((Serializable) value);
                }
                statement.setString(1, key);
                statement.setBytes(2, bytes.toByteArray());
                statement.executeUpdate();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
            return previous;
        }
    }

    /** Velocity over classpath templates, with $i18n in the context. */
    public static class Renderer implements TemplateRenderer {
        private final VelocityEngine engine = new VelocityEngine();
        private final I18n i18n;

        public Renderer(I18n i18n) {
            this.i18n = i18n;
            engine.setProperty("resource.loaders", "class");
            engine.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine.init();
        }

        @Override
        public void render(String templateName, Writer writer) throws IOException {
            render(templateName, Map.of(), writer);
        }

        @Override
        public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
            VelocityContext velocityContext = new VelocityContext(new java.util.HashMap<>(context));
            velocityContext.put("i18n", i18n);
            engine.getTemplate(templateName.replaceFirst("^/", ""), "UTF-8").merge(velocityContext, writer);
            writer.flush();
        }
    }

    /** The descriptor's i18n bundle. */
    public static class I18n implements I18nResolver, LocaleResolver {
        private final ResourceBundle bundle;

        public I18n(String location) {
            this.bundle = ResourceBundle.getBundle(location.replace('/', '.'), Locale.ENGLISH);
        }

        @Override
        public String getText(String key) {
            return bundle.containsKey(key) ? bundle.getString(key) : key;
        }

        @Override
        public Locale getLocale() {
            // The locale is always English here, where the host resolves it per user and request.
            return Locale.ENGLISH;
        }
    }

    /** Runs registered job runners on a scheduled executor. */
    public static class Scheduler implements SchedulerService {
        private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
        private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
        private final Map<JobId, JobConfig> configs = new ConcurrentHashMap<>();

        @Override
        public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
            runners.put(key, runner);
        }

        @Override
        public void unregisterJobRunner(JobRunnerKey key) {
            runners.remove(key);
        }

        @Override
        public void scheduleJob(JobId jobId, JobConfig config) {
            long first = config.getSchedule().getFirstRunTime() == null ? 0
                    : Math.max(0, config.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
            ScheduledFuture<?> previous = jobs.put(jobId, executor.scheduleAtFixedRate(() -> runJob(jobId), first,
                    config.getSchedule().getIntervalInMillis(), TimeUnit.MILLISECONDS));
            configs.put(jobId, config);
            if (previous != null) {
                previous.cancel(false);
            }
        }

        public Map<JobId, JobConfig> getJobs() {
            return configs;
        }

        /** Runs the job now, as a due run would; null when its runner is not registered. */
        public JobRunnerResponse runJob(JobId jobId) {
            JobRunner runner = runners.get(configs.get(jobId).getJobRunnerKey());
            // The runner receives an empty request. In atlassian-scheduler the request carries the
            // job ID, its config and the start time.
            return runner == null ? null : runner.runJob(new com.atlassian.scheduler.JobRunnerRequest() { });
        }

        public void shutdown() {
            executor.shutdownNow();
        }
    }

    /** In-memory caches honouring expire-after-write. */
    public static class Caches implements CacheManager {
        private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <K, V> Cache<K, V> getCache(String name, Function<K, V> loader, CacheSettings settings) {
            // Only expire-after-write is applied, with its value taken as milliseconds. Max
            // entries and expire-after-access in the settings are ignored, unlike atlassian-cache.
            return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>(loader, settings.getExpireAfterWrite()));
        }
    }

    static class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, Object[]> entries = new ConcurrentHashMap<>();
        private final Function<K, V> loader;
        private final Long expireMillis;

        MapCache(Function<K, V> loader, Long expireMillis) {
            this.loader = loader;
            this.expireMillis = expireMillis;
        }

        @Override
        @SuppressWarnings("unchecked")
        public V get(K key) {
            Object[] entry = entries.get(key);
            if (entry != null && (expireMillis == null || System.currentTimeMillis() - (Long) entry[1] < expireMillis)) {
                return (V) entry[0];
            }
            entries.remove(key);
            V value = loader == null ? null : loader.apply(key);
            if (value != null) {
                put(key, value);
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, new Object[]{value, System.currentTimeMillis()});
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }
    }

    /** JVM zone; no other plug-ins; flags from system properties; the licence always absent. */
    public static class Platform implements TimeZoneManager, PluginAccessor, AccessModeService, ClusterManager, PluginLicenseManager {
        @Override
        public TimeZone getUserTimeZone() {
            return TimeZone.getDefault();
        }

        @Override
        public boolean isPluginEnabled(String pluginKey) {
            return false;
        }

        @Override
        public boolean isReadOnlyAccessModeEnabled() {
            return Boolean.getBoolean("standin.readOnly");
        }

        @Override
        public boolean isClustered() {
            return Boolean.getBoolean("standin.clustered");
        }

        @Override
        public Option<PluginLicense> getLicense() {
            return Option.none();
        }
    }

    /** One token per session (the same as SimpleXsrfTokenGenerator's); web sudo for admins only. */
    public static class Security implements XsrfTokenAccessor, WebSudoManager {
        private final SimpleXsrfTokenGenerator generator = new SimpleXsrfTokenGenerator();
        private final HostUsers users;
        private final String context;

        public Security(HostUsers users, String context) {
            this.users = users;
            this.context = context;
        }

        @Override
        public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
            // The create flag and the response are ignored, so no token cookie is ever set.
            return generator.generateToken(request);
        }

        @Override
        public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
            HostUsers.HostUser user = users.remoteUser(request);
            // Admins pass at once and everyone else is redirected to login. The host's web sudo
            // instead asks even an admin to re-enter their password once the sudo session has
            // lapsed.
            if (user == null || !users.isAdmin(user.getUserKey())) {
                try {
                    response.sendRedirect(context + "/login.action?os_destination=" + java.net.URLEncoder.encode(
                            request.getRequestURI().substring(context.length()), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
