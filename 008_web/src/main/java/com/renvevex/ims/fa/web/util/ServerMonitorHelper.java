/*
 * Keeps a registry of server nodes keyed by node name and builds the descriptor of the node this
 * process runs as. init runs once after injection: it resolves a name and an IP, creates the local
 * node and registers it. getLocalNodeEventData and getNodeInfo dereference that node, so they
 * require init to have produced one. getServerTable and getServerNodes read the shared concurrent
 * map that add and remove change. getNodeInfo also queries the master and, when a query JDBC URL
 * is set, the query database for version text, and it reports Hikari pool use; getAuthData wraps
 * the grant state as JSON.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CustomConfigure;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.zaxxer.hikari.HikariDataSource;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

public class ServerMonitorHelper{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    public static final int MAX_EXPIRE_TIME = 25000;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ConfigHelper configHelper;
    /**
     * Optional bean; when it is absent, the local node's project version is an empty string.
     */
    @Autowired(required = false)
    private CustomConfigure customConfigure;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private QueryDaoHelper queryDaoHelper;

    //用于检查企业版能力
    @Autowired
    private GrantHelper grantHelper;

    @Lazy
    @Autowired
    private ApiComponentHelper apiComponentHelper;

    /**
     * Optional; when there is no such bean, or it is not a HikariDataSource, the master pool
     * string in getNodeInfo stays empty.
     */
    @Autowired(required = false)
    @Qualifier(value = "masterDataSource")
    private DataSource masterDataSource;
    @Autowired(required = false)
    @Qualifier(value = "queryDataSource")
    private DataSource queryDataSource;

    @Autowired
    private ConvertHelper convertHelper;

    /**
     * Written once in init and read by request threads, so volatile makes that write visible; it
     * stays null when no name was resolved. The node map below is a ConcurrentHashMap, so add and
     * remove may run while the readers iterate it.
     */
    private volatile ServerDescDto localNode;

    //服务的key为节点名称
    private final Map<String, ServerDescDto> nodes = new ConcurrentHashMap<>(16);

    @PostConstruct
    public void init() {
        // The configured name is trimmed, so a name of only spaces becomes empty and falls through
        // to the host-name lookups.
        String nodeName = StringUtils.isNotEmpty(configHelper.getNodeName()) ? configHelper.getNodeName().trim() : "";
        if (StringUtils.isEmpty(nodeName)){
            // SystemUtils supplies a host name first; the InetAddress lookup is tried only when
            // that is empty.
            nodeName = SystemUtils.getHostName();
            if (StringUtils.isEmpty(nodeName)){
                try {
                    InetAddress localhost = InetAddress.getLocalHost();
                    nodeName = localhost.getHostName();
                }
                catch (java.lang.Exception ex){
                    // A failed lookup is only logged, leaving the name empty, so no local node is
                    // created and getLocalNode returns null.
                    logger.info(ex.getMessage(), ex);
                }
            }
        }
        //优先采用配置文件的内容
        String nodeIp = configHelper.getNodeIp();

        if (StringUtils.isNotEmpty(nodeName)){
            String nodeDesc = configHelper.getNodeDesc();
            //优先使用配置文件配置的ip
            if (StringUtils.isEmpty(nodeIp)){
                try{
                    List<Inet4Address> addressList = CoreUtils.getLocalIp4AddressFromNetworkInterface();
                    //不考虑多ip问题，主要目前也没法简单判断取哪个ip才正确
                    if (!addressList.isEmpty()){
                        // Takes the first IPv4 address in the order CoreUtils returns them.
                        nodeIp = addressList.get(0).getHostAddress();
                    }
                }
                catch (java.lang.Exception ex){
                    logger.info(ex.getMessage(), ex);
                }
                if(StringUtils.isEmpty(nodeIp)){
                    // Loopback fallback, so the node name always contains some IP.
                    nodeIp = "127.0.0.1";
                }
            }
            nodeName = nodeName + "-" + nodeIp + "-" + Integer.toString(configHelper.getServerPort());
            localNode = new ServerDescDto(nodeName);
            localNode.setNodeDesc(nodeDesc);
            // When SSL is enabled in the configuration, the node reports "https"; otherwise it
            // reports "http".
            localNode.setProtocol(configHelper.isSslEnabled()? ServerDescDto.HTTPS_PROTOCOL :ServerDescDto.HTTP_PROTOCOL);
            localNode.setIp(nodeIp);
            localNode.setAppClassName(configHelper.getAppClassName());
            localNode.setPort(configHelper.getServerPort());
            localNode.setNodeType("ims-server");
            // Stores the JVM default zone ID, such as "UTC", not an offset.
            localNode.setTimeZone(TimeZone.getDefault().getID());
            localNode.setPlatformVersion("6.5.7");
            localNode.setProjectVersion(customConfigure != null ? customConfigure.getVersion() : "");
            // Registering the node puts it in the map, so getServerTable and getServerNodes list
            // it next to any other node added.
            add(localNode);
        }
    }

    public void add(final ServerDescDto descDto) {
        // put replaces any stored node with the same name; a null descriptor fails with
        // NullPointerException at getNodeName.
        nodes.put(descDto.getNodeName(), descDto);
    }

    public void remove(final ServerDescDto descDto) {
        // Removal matches by name only, so any descriptor carrying the same name removes the
        // stored entry.
        nodes.remove(descDto.getNodeName());
    }


    public DataTable getServerTable(final DataRow params) {
        DataTable dataTable = new DataTable();
        // Column names and type codes declared here must match the keys each row sets below.
        dataTable.getColumns().add(new ColumnAttribute("node_name", "s"));
        dataTable.getColumns().add(new ColumnAttribute("node_desc", "s"));
        dataTable.getColumns().add(new ColumnAttribute("node_protocol", "s"));
        dataTable.getColumns().add(new ColumnAttribute("node_ip", "s"));
        dataTable.getColumns().add(new ColumnAttribute("node_port", "i"));
        dataTable.getColumns().add(new ColumnAttribute("server_node_type", "s"));
        dataTable.getColumns().add(new ColumnAttribute("time_zone", "s"));

        dataTable.getColumns().add(new ColumnAttribute("uptime", "li"));
        dataTable.getColumns().add(new ColumnAttribute("startup_date", "d"));
        dataTable.getColumns().add(new ColumnAttribute("platform_version", "s"));
        dataTable.getColumns().add(new ColumnAttribute("project_version", "s"));

        // One row is added per registered node; ConcurrentHashMap gives no defined iteration
        // order.
        nodes.forEach((key, value) -> {
            DataRowImpl dataRow = new DataRowImpl();
            dataRow.setString("node_name", value.getNodeName());
            dataRow.setString("node_desc", value.getNodeDesc());
            dataRow.setString("node_protocol", value.getProtocol());
            dataRow.setString("node_ip", value.getIp());
            dataRow.setString("node_ip", value.getIp());
            dataRow.setInt("node_port", value.getPort());
            dataRow.setString("server_node_type", value.getNodeType());
            dataRow.setString("time_zone", value.getTimeZone());
            // In clustered mode the uptime stored on each node is used as is; otherwise it is
            // derived from creation time, for example 90,500 ms ago gives 90 seconds.
            if (configHelper.isClustered()) {
                dataRow.setLong("uptime", value.getUptime());
            } else {
                dataRow.setLong("uptime", (System.currentTimeMillis() - value.getLastUpTime()) / 1000);
            }
            dataRow.setDate("startup_date", value.getStartupDate());
            dataRow.setString("platform_version", value.getPlatformVersion());
            dataRow.setString("project_version", value.getProjectVersion());
            // Outside clustered mode, a non-empty plugin jar version is appended after "&", for
            // example "1.0" and "2.3" give "1.0&2.3".
            if (!configHelper.isClustered()) {
                boolean ok = StringUtils.isNotEmpty(apiComponentHelper.getJarVersion());
                if (ok) {
                    dataRow.setString("project_version", value.getProjectVersion() + "&" + apiComponentHelper.getJarVersion());
                }
            }
            dataTable.add(dataRow);
        });
        return dataTable;
    }

    public Collection<ServerDescDto> getServerNodes() {
        // Returns clones, so callers can change the returned objects without touching registry
        // entries, apart from the shared startupDate. ServerDescDto implements Cloneable, so the
        // catch below is reached only if that changes.
        Collection<ServerDescDto> nodeList = new ArrayList<>(16);
        nodes.forEach((key, value) -> {
            try {
                ServerDescDto nodeDto = value.clone();
                nodeList.add(nodeDto);
            }
            catch (java.lang.CloneNotSupportedException ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        });
        return nodeList;
    }

    public ServerDescDto getLocalNode() {
        // Null when init could not resolve a node name.
        return localNode;
    }

    /**
     * 获取事件服务
     *
     * @return 返回服务信息
     */
    public DataRow getLocalNodeEventData() {
        // Unlike getNodeInfo, this row uses the keys "ip" and "port", writes the node type under
        // two keys, and always derives uptime from creation time.
        DataRow result = new DataRowImpl();
        //预处理返回节点信息
        result.setString("node_name", localNode.getNodeName());
        result.setString("node_desc", localNode.getNodeDesc());
        result.setString("node_protocol", localNode.getProtocol());
        result.setString("ip", localNode.getIp());
        result.setString("app_class_name", localNode.getAppClassName());
        result.setInt("port", localNode.getPort());
        //服务节点类型
        result.setString("server_node_type", localNode.getNodeType());
        result.setString("node_type", localNode.getNodeType());
        result.setString("time_zone", localNode.getTimeZone());
        result.setLong("uptime", (System.currentTimeMillis() - localNode.getLastUpTime()) / 1000);
        result.setDate("startup_date", localNode.getStartupDate());
        result.setString("platform_version", localNode.getPlatformVersion());
        result.setString("project_version", localNode.getProjectVersion());
        //添加server节点的业务插件jar版本
        result.setString("jar_version", apiComponentHelper.getJarVersion());
        result.setDate("loaded_date", apiComponentHelper.getJarLoadedDate());
        //不为空表示有插件
        if (result.existsAndNotEmpty("jar_version")) {
            result.setString("project_version", result.getString("project_version") + "&" + apiComponentHelper.getJarVersion());
        }

        return result;
    }


    /**
     * 获取节点信息
     *
     * @return 返回当前节点信息
     */
    public DataRow getNodeInfo() {
        // Fails with NullPointerException when init created no local node, because descDto is
        // dereferenced directly.
        DataRow dataRow = new DataRowImpl();
        ServerDescDto descDto = getLocalNode();

        dataRow.setString("node_name", descDto.getNodeName());
        dataRow.setString("node_desc", descDto.getNodeDesc());
        dataRow.setString("node_protocol", descDto.getProtocol());
        dataRow.setString("node_ip", descDto.getIp());
        dataRow.setString("app_class_name", descDto.getAppClassName());
        dataRow.setInt("node_port", descDto.getPort());
        dataRow.setString("time_zone",descDto.getTimeZone());
        dataRow.setString("platform_version", descDto.getPlatformVersion());
        dataRow.setString("project_version", descDto.getProjectVersion());
        boolean ok = StringUtils.isNotEmpty(apiComponentHelper.getJarVersion());
        if (ok) {
            dataRow.setString("project_version", descDto.getProjectVersion() + "&" + apiComponentHelper.getJarVersion());
        }
        dataRow.setDate("startup_date", descDto.getStartupDate());
        dataRow.setLong("uptime", (System.currentTimeMillis() - descDto.getLastUpTime()) / 1000);
        dataRow.setString("server_node_type",descDto.getNodeType());
        // Reads the PID system property and uses 0 when it is unset; a non-numeric value makes
        // parseInt throw NumberFormatException.
        dataRow.setLong("node_pid",Integer.parseInt(System.getProperty("PID", "0")));
        // A non-empty query URL is the only condition for querying the query database below.
        final String queryJdbcUrl = configHelper.getQueryJdbcUrl();

        //获取数据库的版本信息
        dataRow.setString("db_master_version", "");
        dataRow.setString("db_query_version", "");

        // Each branch runs the version query written for that database type against the master
        // database, then the same query against the query database when a query URL is configured.
        if (DatabaseType.ORACLE == configHelper.getDatabaseType()) {
            DataRow selectRow = masterDaoHelper.selectOne("select banner AS ver_str from v$version");
            dataRow.setString("db_master_version", selectRow.getString("ver_str"));
            if (StringUtils.isNotEmpty(queryJdbcUrl)) {
                selectRow = queryDaoHelper.selectOne("select banner AS ver_str from v$version");
                dataRow.setString("db_query_version", selectRow.getString("ver_str"));
            }
        } else if (DatabaseType.POSTGRESQL == configHelper.getDatabaseType()) {
            DataRow selectRow = masterDaoHelper.selectOne("select version() as ver_str");
            dataRow.setString("db_master_version", selectRow.getString("ver_str"));
            if (StringUtils.isNotEmpty(queryJdbcUrl)) {
                selectRow = queryDaoHelper.selectOne("select version() as ver_str");
                dataRow.setString("db_query_version", selectRow.getString("ver_str"));
            }
        } else if (DatabaseType.DM == configHelper.getDatabaseType()) {
            DataRow selectRow = masterDaoHelper.selectOne("select banner as ver_str from v$version limit 1");
            dataRow.setString("db_master_version", selectRow.getString("ver_str"));
            if (StringUtils.isNotEmpty(queryJdbcUrl)) {
                selectRow = queryDaoHelper.selectOne("select banner as  ver_str from v$version limit 1");
                dataRow.setString("db_query_version", selectRow.getString("ver_str"));
            }
        }
        // Reports the enum's text form of the configured database type.
        dataRow.setString("db_database_type", configHelper.getDatabaseType().toString());
        dataRow.setString("db_master_jdbc_url", configHelper.getMasterJdbcUrl());
        dataRow.setString("db_master_pool_used_str", "");
        if (masterDataSource != null && masterDataSource instanceof HikariDataSource) {
            HikariDataSource hikariDataSource = (HikariDataSource) masterDataSource;
            //如果masterDataSource 没有发生过连接，HikariPoolMXBean可能为空，导致查询异常
            if (hikariDataSource.getHikariPoolMXBean() != null) {
                //当前连接数/最大连接数
                dataRow.setString("db_master_pool_used_str", Integer.toString(hikariDataSource.getHikariPoolMXBean().getTotalConnections()) + "/" + Integer.toString(hikariDataSource.getMaximumPoolSize()));
            } else {
                //连接池未初始化时，当前连接数返回-1
                dataRow.setString("db_master_pool_used_str", "-1/" + Integer.toString(hikariDataSource.getMaximumPoolSize()));
            }
        }
        dataRow.setString("db_query_jdbc_url", queryJdbcUrl);
        dataRow.setString("db_query_pool_used_str", "");
        if (queryDataSource != null && queryDataSource instanceof HikariDataSource) {
            HikariDataSource hikariDataSource = (HikariDataSource) queryDataSource;
            //如果queryDataSource 没有发生过连接，HikariPoolMXBean可能为空，导致查询异常
            if (hikariDataSource.getHikariPoolMXBean() != null) {
                //当前连接数/最大连接数
                dataRow.setString("db_query_pool_used_str", Integer.toString(hikariDataSource.getHikariPoolMXBean().getTotalConnections()) + "/" + Integer.toString(hikariDataSource.getMaximumPoolSize()));
            } else {
                //连接池未初始化时，当前连接数返回-1
                dataRow.setString("db_query_pool_used_str", "-1/" + Integer.toString(hikariDataSource.getMaximumPoolSize()));
            }
        }
        //添加节点系统信息
        dataRow.addAll(CoreUtils.getNodeInfo());
        return dataRow;
    }

    /**
     * 获取授权数据，关于企业版的权限
     *
     * @param params 参数信息
     * @return 返回授权数据
     */
    public DataRow getAuthData(final DataRow params) {
        // The grant JSON is parsed into a map and serialized again through ConvertHelper, so
        // auth_data carries ConvertHelper's JSON form of the same data.
        DataRow result = DataRowImpl.create();
        Map<String, Object> authMap = CoreUtils.jsonToObject(grantHelper.toJson(),Map.class);
        result.setString("auth_data", convertHelper.objectToJson(authMap));
        result.setString("result_message", grantHelper.getStatusMessage());
        return result;
    }
}
