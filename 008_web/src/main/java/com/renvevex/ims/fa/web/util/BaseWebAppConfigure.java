/*
 * Spring Boot web configuration: it sets CORS, request interception, message conversion, a favicon
 * resource and four WebSocket endpoints, and declares the beans the web module is built from.
 * Registration callbacks get their interceptor and socket handlers by calling this class's own
 * bean methods, so each endpoint and the interceptor chain come from the matching factory method
 * below. Data access rests on a primary master data source and an optional query data source, each
 * with its own transaction manager and named-parameter JDBC template. The system.clustered
 * property selects between paired event and cluster beans that share one name: clustered runs get
 * the JMS-based event, listener and schedule beans, and other runs get local ones.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorFactory;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.DatabaseDistributedLock;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UpgradeHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.core.uuid.impl.UuidHelperImpl;
import com.renvevex.ims.fa.core.uuid.util.UuIdAssigner;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.LocaleCacheHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cache.impl.AuthorityHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalColumnMapHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalLocaleCacheHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalModelCacheHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalOrgCacheHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalSelectorCacheHelperImpl;
import com.renvevex.ims.fa.web.cache.impl.LocalUserCacheHelper;
import com.renvevex.ims.fa.web.cache.impl.ParamHelperImpl;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.cluster.impl.ClusterHelperImpl;
import com.renvevex.ims.fa.web.cluster.impl.CoreEventHandlerImpl;
import com.renvevex.ims.fa.web.cluster.impl.DmJobDistributedLockImpl;
import com.renvevex.ims.fa.web.cluster.impl.JmsEventHelperImpl;
import com.renvevex.ims.fa.web.cluster.impl.JmsSysEventListener;
import com.renvevex.ims.fa.web.cluster.impl.LocalEventHelperImpl;
import com.renvevex.ims.fa.web.cluster.impl.NonClusterHelperImpl;
import com.renvevex.ims.fa.web.cluster.impl.OracleJobDistributedLockImpl;
import com.renvevex.ims.fa.web.cluster.impl.PostgreSqlJobDistributedLockImpl;
import com.renvevex.ims.fa.web.cluster.util.ClusterScheduleService;
import com.renvevex.ims.fa.web.cluster.util.EventHandler;
import com.renvevex.ims.fa.web.cluster.util.JobLockMangerHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModel;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.export.impl.ExportHelperImpl;
import com.renvevex.ims.fa.web.impl.AuthenticationInterceptorImpl;
import com.renvevex.ims.fa.web.impl.ConfigHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.CoreServiceInterceptImpl;
import com.renvevex.ims.fa.web.impl.DbAttOperationImpl;
import com.renvevex.ims.fa.web.impl.DbMessageHelperImpl;
import com.renvevex.ims.fa.web.impl.DbUuIdAssignerImpl;
import com.renvevex.ims.fa.web.impl.FileSystemAttOperationImpl;
import com.renvevex.ims.fa.web.impl.GrantHelperImpl;
import com.renvevex.ims.fa.web.impl.PasswordHelperImpl;
import com.renvevex.ims.fa.web.impl.ScriptGeneratorFactoryImpl;
import com.renvevex.ims.fa.web.impl.SpringBootDbInitHelperImpl;
import com.renvevex.ims.fa.web.impl.UpgradeHelperImpl;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.imports.impl.ImportHelperImpl;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.scheduler.ScheduledHelper;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.token.impl.DbParamsAssignerImpl;
import com.renvevex.ims.fa.web.token.impl.JwtTokenHelperImpl;
import com.renvevex.ims.fa.web.token.util.ParamsAssigner;
import com.renvevex.ims.fa.web.websocket.DeviceCmdWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.DeviceCmdWebSocketInterceptor;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketInterceptor;
import com.renvevex.ims.fa.web.websocket.ImWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.ImWebSocketInterceptor;
import com.renvevex.ims.fa.web.websocket.SqlTrackerWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.SqlTrackerWebSocketInterceptor;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * Enables WebSocket support so that registerWebSocketHandlers is called, and implements both MVC
 * and WebSocket configurer callbacks in a single class.
 */
@EnableWebSocket
@Import({
        // The listed classes are registered in the same context as the beans declared here, so the
        // exception and body handlers and the root controller apply without component scanning.
        BeanRegistry.class,
        Nio2WebServerFactoryCustomizer.class,
        GlobalExceptionHandler.class,
        GlobalResponseBodyHandler.class,
        GlobalRequestBodyHandler.class,
        RootController.class
})
public class BaseWebAppConfigure  implements WebMvcConfigurer, WebSocketConfigurer  {

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Every path accepts cross-origin requests from any origin with any headers, and exposes
        // all response headers to the browser; credentials are not enabled here.
        registry.addMapping("/**")
                .allowedOrigins("*")
                .allowedMethods("GET", "POST", "PUT", "HEAD", "DELETE", "OPTIONS")
                .allowedHeaders("*")
                .exposedHeaders("*");
    }

    // Only delegates to the interface default, so path matching keeps Spring's settings;
    // overriding behavior would go here.
    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        WebMvcConfigurer.super.configurePathMatch(configurer);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The authentication interceptor covers every path except the favicon, which pairs with
        // the resource handler below so the icon loads without passing through it.
        registry.addInterceptor(getHandlerInterceptor())
                .addPathPatterns("/**")
                .excludePathPatterns("/favicon.ico");

        // The interface default adds nothing; the call keeps this method open for later additions.
        WebMvcConfigurer.super.addInterceptors(registry);
    }

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Runs the empty default first, then filters the list as it stands when this configurer is
        // called.
        WebMvcConfigurer.super.configureMessageConverters(converters);

        // Compares exact classes, so only plain StringHttpMessageConverter instances are dropped
        // and any subclass stays; String bodies then go to whichever remaining converter accepts
        // them. If the list ends up empty, Spring falls back to its default converters.
        converters.removeIf(converter -> converter.getClass() == StringHttpMessageConverter.class);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Serves /favicon.ico from the static folder on the classpath, the one path the
        // interceptor skips.
        registry.addResourceHandler("/favicon.ico").addResourceLocations("classpath:/static/");
        WebMvcConfigurer.super.addResourceHandlers(registry);
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // Each endpoint gets its own handshake interceptor, which runs before the socket opens;
        // setAllowedOrigins("*") accepts handshakes from any origin, matching the CORS rule for
        // plain requests.
        registry.addHandler(getDeviceWebSocketHandler(), "/ws/device").addInterceptors(getDeviceWebSocketInterceptor()).setAllowedOrigins("*");
        registry.addHandler(getImWebSocketHandler(), "/ws/im").addInterceptors(getImWebSocketInterceptor()).setAllowedOrigins("*");
        registry.addHandler(getSqlTrackerWebSocketHandler(), "/ws/sqlTracker").addInterceptors(getSqlTrackerWebSocketInterceptor()).setAllowedOrigins("*");
        registry.addHandler(getDeviceCmdWebSocketHandler(), "/ws/cmd").addInterceptors(getDeviceCmdWebSocketInterceptor()).setAllowedOrigins("*");
    }

    // Marked primary, so any unqualified DataSource injection receives the master rather than the
    // query source.
    @Bean(name = "masterDataSource")
    @Qualifier("masterDataSource")
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource.master")
    public DataSource getMasterDataSource() {
        // The builder returns an empty pool object; @ConfigurationProperties then binds every
        // spring.datasource.master.* key (for example jdbc-url, username, password) onto it, so
        // the connection settings come only from configuration.
        return DataSourceBuilder.create().build();
    }

    // Primary as well, so unqualified @Transactional work commits against the master data source.
    @Bean(name = "masterTransactionManager")
    @Primary
    public DataSourceTransactionManager getMasterTransactionManager(@Qualifier("masterDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    // Created only when spring.datasource.query.jdbc-url is set; without that key this bean, its
    // transaction manager and its template are all absent, and code that needs them by name fails
    // to find them.
    @Bean(name = "queryDataSource")
    @Qualifier("queryDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.query")
    @ConditionalOnProperty(prefix = "spring.datasource.query", name = "jdbc-url")
    public DataSource getQueryDataSource() {
        return DataSourceBuilder.create().build();
    }

    // Uses the same condition as the query data source, so it exists exactly when that source
    // exists.
    @Bean(name = "queryTransactionManager")
    @ConditionalOnProperty(prefix = "spring.datasource.query", name = "jdbc-url")
    public DataSourceTransactionManager getQueryTransactionManager(@Qualifier("queryDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    // Template over the master source, used by name where SQL with :named parameters runs on the
    // master database.
    @Bean(name = "masterJdbcTemplate")
    public NamedParameterJdbcTemplate getMasterJdbcTemplate(@Qualifier("masterDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    // Conditional like the other query beans; it is wired to the query source through the
    // qualifier, not to the primary master.
    @Bean(name = "queryJdbcTemplate")
    @ConditionalOnProperty(prefix = "spring.datasource.query", name = "jdbc-url")
    public NamedParameterJdbcTemplate getQueryJdbcTemplate(@Qualifier("queryDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    // Called directly by addInterceptors, so this authentication interceptor is the one guarding
    // all request paths.
    @Bean(name = "handlerInterceptor")
    public HandlerInterceptor getHandlerInterceptor() {
        return new AuthenticationInterceptorImpl();
    }

    @Bean(name = "configHelper")
    public ConfigHelper getConfigHelper() {
        return new ConfigHelperImpl();
    }

    @Bean(name = "dbInitHelper")
    public DbInitHelper getDbInitHelper() {
        return new SpringBootDbInitHelperImpl();
    }

    @Bean(name = "requestHelper")
    public RequestHelper getRequestHelper() {
        return new RequestHelper();
    }

    @Bean(name = "messageHelper")
    public MessageHelper getMessageHelper() {
        return new DbMessageHelperImpl();
    }

    @Bean(name = "uuIdAssigner")
    public UuIdAssigner getUuIdAssigner() {
        return new DbUuIdAssignerImpl();
    }

    // The assigner is injected by name, so the UUID helper draws its identifiers through the
    // database-backed assigner defined just above.
    @Bean(name = "uuidHelper")
    public UuidHelper getUuidHelper(@Qualifier("uuIdAssigner") UuIdAssigner uuIdAssigner) {

        UuidHelperImpl uuidHelper = new UuidHelperImpl();
        // The helper depends on this setter call being made before first use, since it is not
        // given the assigner in its constructor.
        uuidHelper.setUuIdAssigner(uuIdAssigner);
        return uuidHelper;
    }

    @Bean(name = "paramsAssigner")
    public ParamsAssigner getParamsAssigner() {
        return new DbParamsAssignerImpl();
    }

    @Bean(name = "tokenHelper")
    public TokenHelper getTokenHelper() {
        return new JwtTokenHelperImpl();
    }

    @Bean(name = "convertHelper")
    public ConvertHelper getConvertHelper() {
        return new ConvertHelperImpl();
    }

    @Bean(name = "modelCacheHelper")
    public ModelCacheHelper getModelCacheHelper() {
        return new LocalModelCacheHelperImpl();
    }

    @Bean(name = "userCacheHelper")
    public UserCacheHelper getUserCacheHelper() {
        return new LocalUserCacheHelper();
    }

    @Bean(name = "columnMapHelper")
    public ColumnMapHelper getColumnMapHelper() {
        return new LocalColumnMapHelperImpl();
    }

    @Bean(name = "formatHelper")
    public FormatHelper getFormatHelper() {
        return new FormatHelper();
    }

    @Bean(name = "localeCacheHelper")
    public LocaleCacheHelper getLocaleCacheHelper() {
        return new LocalLocaleCacheHelperImpl();
    }

    @Bean(name = "masterDaoHelper")
    public MasterDaoHelper getMasterDaoHelper() {
        return new MasterDaoHelper();
    }

    @Bean(name = "queryDaoHelper")
    public QueryDaoHelper getQueryDaoHelper() {
        return new QueryDaoHelper();
    }

    @Bean(name = "checkHelper")
    public CheckHelper getCheckHelper() {
        return new CheckHelper();
    }

    @Bean(name = "sqlConvertHelper")
    public SqlConvertHelper getSqlConvertHelper() {
        return new SqlConvertHelperImpl();
    }

    @Bean(name = "passwordHelper")
    public PasswordHelper getPasswordHelper() {
        return new PasswordHelperImpl();
    }

    @Bean(name = "exportHelper")
    public ExportHelper getExportHelper() {
        return new ExportHelperImpl();
    }

    @Bean(name = "importHelper")
    public ImportHelper getImportHelper() {
        return new ImportHelperImpl();
    }

    @Bean(name = "paramHelper")
    public ParamHelper getParamHelper() {
        return new ParamHelperImpl();
    }


    // Paired with getLocalEventHelper under the same bean name; the two conditions are exact
    // opposites, so each context has exactly one eventHelper, JMS-based when system.clustered
    // evaluates to true.
    @Bean(name = "eventHelper")
    @ConditionalOnExpression("${system.clustered}")
    public EventHelper getJmsEventHelper() {
        return new JmsEventHelperImpl();
    }

    // Local variant used when system.clustered is false, keeping events inside this process.
    @Bean(name = "eventHelper")
    @ConditionalOnExpression("!${system.clustered}")
    public EventHelper getLocalEventHelper() {
        return new LocalEventHelperImpl();
    }

    // Needs both a web application and clustered mode, so a single-node or non-web run never
    // starts the JMS listener.
    @Bean(name = "jmsSysEventListener")
    @ConditionalOnWebApplication
    @ConditionalOnExpression("${system.clustered}")
    public JmsSysEventListener getJmsSysEventListener() {
        return new JmsSysEventListener();
    }

    // Non-clustered half of the clusterHelper pair; its condition is the negation of
    // getClusterHelper's, so the two never coexist.
    @Bean(name = "clusterHelper")
    @ConditionalOnExpression("!${system.clustered}")
    public ClusterHelper getNonClusterHelper() {
        return new NonClusterHelperImpl();
    }


    // Clustered half of the clusterHelper pair, chosen under the same flag as the JMS event
    // helper.
    @Bean(name = "clusterHelper")
    @ConditionalOnExpression("${system.clustered}")
    public ClusterHelper getClusterHelper() {
        return new ClusterHelperImpl();
    }

    @Bean(name = "attHelper")
    public AttHelper getAttHelper() {
        return new AttHelper();
    }


    @Bean(name = "coreEventHandler")
    public EventHandler getCoreEventHandler() {
        return new CoreEventHandlerImpl();
    }

    @Bean(name = "selectorCacheHelper")
    public SelectorCacheHelper getSelectorCacheHelper() {
        return new LocalSelectorCacheHelperImpl();
    }

    @Bean(name = "scriptGeneratorFactory")
    public ScriptGeneratorFactory getScriptGeneratorFactory() {
        return new ScriptGeneratorFactoryImpl();
    }

    @Bean(name = "appBeanContext")
    public AppBeanContext getAppBeanContext() {
        return new AppBeanContext();
    }

    @Bean(name = "authorityHelper")
    public AuthorityHelper getAuthorityHelper() {
        return new AuthorityHelperImpl();
    }

    @Bean(name = "checkBridgeHelper")
    public CheckBridgeHelper getCheckBridgeHelper() {
        return new CheckBridgeHelper();
    }

    @Bean(name = "jdbcResultSetHelper")
    public JdbcResultSetHelper getJdbcResultSetHelper() {
        return new JdbcResultSetHelper();
    }

    @Bean(name = "interceptHelper")
    public InterceptHelper getInterceptHelper() {
        return new InterceptHelper();
    }

    @Bean(name = "coreServiceIntercept")
    public CoreServiceIntercept getCoreServiceIntercept() {
        return new CoreServiceInterceptImpl();
    }

    // Outbound HTTP client built on the custom request factory with fixed timeouts.
    @Bean(name = "restTemplate")
    public RestTemplate getRestTemplate() {
        // CustomHttpClientRequestFactory is assigned to a SimpleClientHttpRequestFactory variable,
        // so the timeout setters below are the ones that subclass inherits.
        SimpleClientHttpRequestFactory requestFactory=new CustomHttpClientRequestFactory();
        // Both values are milliseconds: a call waits up to 5 seconds to connect, then up to 40
        // seconds for data on each read before failing with a timeout.
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(40000);

        return new RestTemplate(requestFactory);
    }

    @Bean(name = "restTemplateHelper")
    public RestTemplateHelper getRestTemplateHelper() {
        return new RestTemplateHelper();
    }

    @Bean(name = "grantHelper")
    public GrantHelper getGrantHelper() {
        return new GrantHelperImpl();
    }

    @Bean(name = "orgCacheHelper")
    public OrgCacheHelper getOrgCacheHelper() {
        return new LocalOrgCacheHelperImpl();
    }

    @Bean(name = "taskScheduler")
    public TaskScheduler getTaskScheduler() {
        // Shared scheduler for timed jobs; it is built here and its pool is configured before the
        // container receives it.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // Up to 50 scheduled tasks can run at the same moment; more due at once wait for a free
        // thread.
        taskScheduler.setPoolSize(50);
        // Cancelled tasks leave the scheduler queue at once rather than staying until their next
        // due time, so jobs repeatedly scheduled and cancelled do not pile up.
        taskScheduler.setRemoveOnCancelPolicy(true);
        // Threads are named scheduler-thread-1, scheduler-thread-2 and so on, which makes
        // scheduled work easy to find in thread dumps.
        taskScheduler.setThreadNamePrefix("scheduler-thread-");
        return taskScheduler;
    }

    @Bean(name = "scheduledHelper")
    public ScheduledHelper getScheduledHelper() {
        return new ScheduledHelper();
    }

    @Bean(name = "systemThreadHelper")
    public SystemThreadHelper getSystemThreadHelper() {
        return new SystemThreadHelper();
    }

    @Bean(name = "dynamicQueryModel")
    public DynamicQueryModel getDynamicQueryModel() {
        return new DynamicQueryModel();
    }

    // The PostgreSQL, Oracle and DM lock beans are all registered in any web application, with no
    // primary among them, so consumers must choose one by bean name rather than by the
    // DatabaseDistributedLock type.
    @Bean(name = "postgreSqlJobDistributedLock")
    @ConditionalOnWebApplication
    public DatabaseDistributedLock getPostgreSqlJobDistributedLock() {
        return new PostgreSqlJobDistributedLockImpl();
    }

    @Bean(name = "oracleJobDistributedLock")
    @ConditionalOnWebApplication
    public DatabaseDistributedLock getOracleJobDistributedLock() {
        return new OracleJobDistributedLockImpl();
    }

    @Bean(name = "dmJobDistributedLock")
    @ConditionalOnWebApplication
    public DatabaseDistributedLock getDmJobDistributedLock() {
        return new DmJobDistributedLockImpl();
    }


    // Exists only in a clustered web application, alongside the JMS listener and cluster helper
    // chosen under the same flag.
    @Bean(name = "clusterScheduleService")
    @ConditionalOnWebApplication
    @ConditionalOnExpression("${system.clustered}")
    public ClusterScheduleService getClusterScheduleService() {
        return new ClusterScheduleService();
    }

    @Bean(name = "jobLockMangerHelper")
    public JobLockMangerHelper getJobLockMangerHelper() {
        return new JobLockMangerHelper();
    }

    @Bean(name = "serverMonitorHelper")
    public ServerMonitorHelper getServerMonitorHelper() {
        return new ServerMonitorHelper();
    }

    @Bean(name = "clientMonitorHelper")
    public ClientMonitorHelper getClientMonitorHelper() {
        return new ClientMonitorHelper();
    }

    @Bean(name = "upPackService")
    public UpPackService getUpPackService() {
        return new UpPackService();
    }


    @Bean(name = "upgradeHelper")
    public UpgradeHelper getUpgradeHelper() {
        return new UpgradeHelperImpl();
    }


    // Both attachment operation beans are registered under their concrete types, so each can be
    // injected directly by its class or bean name.
    @Bean(name = "dbAttOperationImpl")
    public DbAttOperationImpl getDbAttOperationImpl() {
        return new DbAttOperationImpl();
    }

    @Bean(name = "fileSystemAttOperationImpl")
    public FileSystemAttOperationImpl getFileSystemAttOperationImpl() {
        return new FileSystemAttOperationImpl();
    }

    @Bean(name = "mailSenderHelper")
    public MailSenderHelper getMailSenderHelper() {
        return new MailSenderHelper();
    }


    // Returned by a direct call in registerWebSocketHandlers for the /ws/device endpoint; the
    // eight WebSocket beans below pair up the same way for /ws/device, /ws/im, /ws/sqlTracker and
    // /ws/cmd.
    @Bean(name = "deviceWebSocketInterceptor")
    public DeviceWebSocketInterceptor getDeviceWebSocketInterceptor() {
        return new DeviceWebSocketInterceptor();
    }

    @Bean(name = "deviceWebSocketHandler")
    public DeviceWebSocketHandler getDeviceWebSocketHandler() {
        return new DeviceWebSocketHandler();
    }

    @Bean(name = "imWebSocketInterceptor")
    public ImWebSocketInterceptor getImWebSocketInterceptor() {
        return new ImWebSocketInterceptor();
    }

    @Bean(name = "imWebSocketHandler")
    public ImWebSocketHandler getImWebSocketHandler() {
        return new ImWebSocketHandler();
    }

    @Bean(name = "sqlTrackerWebSocketInterceptor")
    public SqlTrackerWebSocketInterceptor getSqlTrackerWebSocketInterceptor() {
        return new SqlTrackerWebSocketInterceptor();
    }

    @Bean(name = "sqlTrackerWebSocketHandler")
    public SqlTrackerWebSocketHandler getSqlTrackerWebSocketHandler() {
        return new SqlTrackerWebSocketHandler();
    }

    @Bean(name = "deviceCmdWebSocketInterceptor")
    public DeviceCmdWebSocketInterceptor getDeviceCmdWebSocketInterceptor() {
        return new DeviceCmdWebSocketInterceptor();
    }

    @Bean(name = "deviceCmdWebSocketHandler")
    public DeviceCmdWebSocketHandler getDeviceCmdWebSocketHandler() {
        return new DeviceCmdWebSocketHandler();
    }


    // Plain helper bean with no condition, created in every context alongside the SQL tracker
    // socket endpoint.
    @Bean(name = "sqlTrackerHelper")
    public SqlTrackerHelper getSqlTrackerHelper() {
        return new SqlTrackerHelper();
    }

    // The method name differs from the bean name; lookups use apiComponentHelper.
    @Bean(name = "apiComponentHelper")
    public ApiComponentHelper getDynamicComponentHelper() {
        return new ApiComponentHelper();
    }
}
