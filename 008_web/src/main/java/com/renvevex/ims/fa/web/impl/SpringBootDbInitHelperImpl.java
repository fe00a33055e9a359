/*
 * Runs a one-shot database upgrade and then ends the process. init fills a DbUpgradeDto with the
 * version, node name and OS user. It then sets up a DbMetaDataMgr with a script generator for the
 * configured database type, a JDBC script executor, a per-script callback and an org-code
 * provider, and calls execute. The callback and the provider share the upgradeDto and the single
 * connection opened in init: each failed script adds a detail row and raises the error count, and
 * the provider reads tables through that connection. After execution the DTO gets timing, options
 * and status, is persisted on the same connection, and System.exit(0) follows.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcScriptExecutorImpl;
import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaDataMgr;
import com.renvevex.ims.fa.core.dbinit.util.DefaultOrgCodeProvider;
import com.renvevex.ims.fa.core.dbinit.util.ScriptExecutor;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGenerator;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorFactory;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorOption;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CustomConfigure;
import com.renvevex.ims.fa.core.util.DbUpgradeDto;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.DbInitHelper;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 数据库切换或初始化帮助者实现类.
 *
 */
public class SpringBootDbInitHelperImpl implements DbInitHelper {

    private final Logger logger = LoggerFactory.getLogger(SpringBootDbInitHelperImpl.class);

    @Autowired
    @Qualifier("masterDataSource")
    private DataSource dataSource;

    @Autowired
    private ScriptGeneratorFactory scriptGeneratorFactory;

    @Autowired
    private ConfigHelper configHelper;

    /**
     * Optional bean; when it is absent or its version is empty, the bare built-in version is
     * recorded.
     */
    @Autowired(required = false)
    private CustomConfigure customConfigure;

    @Autowired
    private ServerMonitorHelper serverMonitorHelper;

    /**
     * Built here rather than injected like the other collaborators, so message keys always resolve
     * through LocalMessageHelperImpl.
     */
    private MessageHelper messageHelper = new LocalMessageHelperImpl();

    @Override
    public void init() throws SQLException {
        // A custom version is appended after '&': custom version 2.1 gives 6.5.7&2.1.
        String currentVersion = "6.5.7";
        if (this.customConfigure != null && StringUtils.isNotEmpty(customConfigure.getVersion())) {
            currentVersion = currentVersion + "&" + customConfigure.getVersion();
        }

        DatabaseType databaseType = this.configHelper.getDatabaseType();
        // 升级包实体
        DbUpgradeDto upgradeDto = new DbUpgradeDto();
        // 设置当前版本
        upgradeDto.setCurrentVersion(currentVersion);
        // 设置节点名称
        upgradeDto.setNodeName(this.serverMonitorHelper.getLocalNode().getNodeName());
        // 操作系统用户名
        upgradeDto.setOsUser(SystemUtils.getUserName());

        // 扫描包名称
        final String[] packages = new String[] {};
        // This connection stays open through execute and persistence and is closed when the block
        // ends; the anonymous provider below queries through it, so it only works inside this
        // block.
        try ( // 获取数据库连接
            Connection connection = this.dataSource.getConnection()) {
            // 生成器
            ScriptGenerator scriptGenerator = this.scriptGeneratorFactory.get(databaseType);
            // The generator and the executor get the DataSource itself, not the connection held
            // above.
            scriptGenerator.setDataSource(this.dataSource);
            // This option object is the one whose scan packages are filled in once the manager is
            // set up, and whose toString is stored as the upgrade options.
            scriptGenerator.setOption(new ScriptGeneratorOption());
            // 脚本执行器
            ScriptExecutor scriptExecutor = new JdbcScriptExecutorImpl(this.dataSource);

            // 信息提示
            logger.info(this.messageHelper.get("common.upgrading.database"));

            // 元数据管理器
            DbMetaDataMgr metaManager = new DbMetaDataMgr();
            // The scan packages are an empty array here; the same value is later copied into the
            // generator option.
            metaManager.setScanPackages(packages);
            metaManager.setScriptExecutor(scriptExecutor);
            metaManager.setScriptGenerator(scriptGenerator);
            // 脚本执行后回调
            metaManager.setScriptCallback(event -> {
                CoreUtils.getLocalDateTime();
                // On success the callback only logs; on failure it also queues a detail row that
                // is persisted with the DTO.
                if (event.getException() == null) { // 成功
                    String s = event.getScript().getScriptAction().getDesc() + StringUtils.SPACE
                            + event.getDbMetaObject().getName() + " - " + event.getScript().getComment()
                            + " -> " + this.messageHelper.get("common.success") + ".";
                    logger.info(s);
                } else { // 失败
                    // The count read after execute decides whether the whole upgrade is marked
                    // 'e'.
                    upgradeDto.setErrorCount(upgradeDto.getErrorCount() + 1);
                    String s = event.getScript().getScriptAction().getDesc() + StringUtils.SPACE
                            + event.getDbMetaObject().getName() + " - " + event.getScript().getComment()
                            + " -> " + this.messageHelper.get("common.fail") + ".\n"
                            + event.getException().getMessage() + "\n" + event.getScript().getSql();
                    logger.error(s);
                    // 失败数据实体
                    DataRow dataRow = new DataRowImpl();
                    dataRow.setDate("start_time", CoreUtils.truncateMillisecond(event.getStartTime()));
                    dataRow.setDate("end_time", CoreUtils.truncateMillisecond(event.getEndTime()));
                    // The script text and the error message are cut with StringUtils.left to the
                    // column sizes from ColumnDescDef; null text stays null.
                    dataRow.setString("up_script_text", StringUtils.left(event.getScript().getSql(), ColumnDescDef.STR_MAX.getSize()));
                    dataRow.setString("up_excute_st", "e");
                    dataRow.setString("up_result_text", StringUtils.left(event.getException().getMessage(), ColumnDescDef.REMARK.getSize()));
                    // Duration in whole seconds, truncated, with a floor of 1: 400 ms gives 0 and
                    // becomes 1, and 2500 ms gives 2.
                    long useTimes = (event.getEndTime().getTime() - event.getStartTime().getTime()) / 1000;
                    useTimes = useTimes > 0 ? useTimes : 1;
                    dataRow.setLong("use_times", useTimes);
                    upgradeDto.add(dataRow);
                }
            });
            // 设置机构码（初始机构码）
            metaManager.setDefaultOrgCodeProvider(new DefaultOrgCodeProvider() {
                // Cache for the resolved code: getValue queries or prompts only while it is empty,
                // and after that it returns the stored value.
                private String orgCode = StringUtils.EMPTY;

                @Override
                public String getValue() {
                    if (StringUtils.isEmpty(this.orgCode)) {
                        final List<String> tabList = new ArrayList<>(16);
                        final List<String> orgList = new ArrayList<>(16);
                        try {
                            String sql = StringUtils.EMPTY;
                            String tableName = "ims_org";
                            // Catalog check for the table; Oracle and DM store unquoted names in
                            // upper case, so the name is looked up as IMS_ORG there, while
                            // PostgreSQL keeps lower case.
                            if (DatabaseType.POSTGRESQL == databaseType) {
                                sql = "select table_name from information_schema.columns where table_name=?";
                            } else if (DatabaseType.ORACLE == databaseType) {
                                sql = "select table_name from user_tab_columns where table_name=?";
                                tableName = tableName.toUpperCase();
                            } else if (DatabaseType.DM == databaseType) {
                                sql = "select table_name from user_tab_columns where table_name=?";
                                tableName = tableName.toUpperCase();
                            } else {
                                // Only PostgreSQL, Oracle and DM are handled; any other type fails
                                // here.
                                throw new UnsupportedDbException(databaseType);
                            }
                            // 判断ims_org表是否存在
                            JdbcUtils.query(connection, sql, (resultSet) -> {
                                tabList.add(resultSet.getString("table_name"));
                            }, tableName);
                            // 判断ims_org表中是否有数据
                            if (!tabList.isEmpty()) {
                                // Runs only when the catalog returned the table; every org_code is
                                // collected but only the first is used.
                                sql = "select org_code from ims_org";
                                JdbcUtils.query(connection, sql, (resultSet) -> {
                                    orgList.add(resultSet.getString("org_code"));
                                });
                            }
                        } catch (SQLException ex) {
                            throw new SystemException(ex.getMessage(), ex);
                        }

                        // 如果ims_org不存在或者表中没数据
                        if (tabList.isEmpty() || orgList.isEmpty()) {
                            // 提示录入机构码
                            Scanner scanner = new Scanner(System.in);
                            // When the table is missing or empty, the code is read from standard
                            // input, which blocks until a line arrives; blank input falls back to
                            // 001.
                            System.out.print(messageHelper.get("common.input.org.msg"));
                            String s = scanner.nextLine().trim();
                            this.orgCode = StringUtils.isNotEmpty(s) ? s : "001";
                        } else {
                            // Takes the first row in query order; with no ORDER BY, the database
                            // decides that order.
                            this.orgCode = orgList.isEmpty() ? StringUtils.EMPTY : orgList.get(0);
                        }
                    }
                    return this.orgCode;
                }

                @Override
                public ScriptParams getData(final String tableName, final String columns, final DataRow params) {
                    ScriptParams resultRow = null;
                    final List<String> tabList = new ArrayList<>(16);
                    try {
                        String sql = StringUtils.EMPTY;
                        String internalTableName = tableName;
                        if (DatabaseType.POSTGRESQL == databaseType) {
                            sql = "select table_name from information_schema.columns where table_name=?";
                            // The caller's table name is case-adjusted to match the catalog: lower
                            // case for PostgreSQL, upper case for Oracle and DM.
                            internalTableName = tableName.toLowerCase();
                        } else if (DatabaseType.ORACLE == databaseType) {
                            sql = "select table_name from user_tab_columns where table_name=?";
                            internalTableName = tableName.toUpperCase();
                        } else if (DatabaseType.DM == databaseType) {
                            sql = "select table_name from user_tab_columns where table_name=?";
                            internalTableName = tableName.toUpperCase();
                        } else {
                            throw new UnsupportedDbException(databaseType);
                        }
                        // 判断表是否存在
                        JdbcUtils.query(connection, sql, (resultSet) -> {
                            tabList.add(resultSet.getString("table_name"));
                        }, internalTableName);
                        if (!tabList.isEmpty()) {
                            // 组装sql
                            StringBuilder sBuilder = new StringBuilder();
                            // The columns, the table name and the params keys go into the SQL
                            // text, while the params values are bound as ? in iteration order;
                            // keys a and b give where 1 = 1 and a=? and b=?.
                            sBuilder.append("select " + columns + " from " + internalTableName + " where 1 = 1 ");
                            final Collection<Object> sqlParams = new ArrayList<>(16);
                            params.forEach(((key, value) -> {
                                sBuilder.append(" and " + key + "=?");
                                sqlParams.add(value);
                            }));
                            // 结果集
                            ScriptParams dataRow = new ScriptParams();
                            // Every returned row writes its columns into the same ScriptParams
                            // under their labels.
                            JdbcUtils.query(connection, sBuilder.toString(), (resultSet) -> {
                                ResultSetMetaData metaData = resultSet.getMetaData();
                                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                    String columnCode = metaData.getColumnLabel(i);
                                    dataRow.setObject(columnCode, resultSet.getObject(columnCode));
                                }
                            }, sqlParams.stream().toArray());
                            // An empty result leaves resultRow null rather than an empty object.
                            if (!dataRow.isEmpty()) {
                                resultRow = dataRow;
                            }
                        }
                    } catch (SQLException ex) {
                        throw new SystemException(ex.getMessage(), ex);
                    }
                    return resultRow;
                }
            });
            // Copies the manager's scan packages into the option set earlier, so both hold the
            // same value.
            scriptGenerator.getOption().setScanPackages(metaManager.getScanPackages());
            // 执行
            metaManager.execute(databaseType);

            upgradeDto.setEndTime(CoreUtils.truncateMillisecond(CoreUtils.getLocalDateTime()));
            // Same whole-second rule as for each script, floor 1, measured from the DTO's start
            // time.
            long useTimes = (upgradeDto.getEndTime().getTime() - upgradeDto.getStartTime().getTime()) / 1000;
            useTimes = useTimes > 0 ? useTimes : 1;
            // 升级选项
            upgradeDto.setUpgradeOpts(scriptGenerator.getOption().toString());
            upgradeDto.setUseTimes(useTimes);
            // 如果存在错误，设置为错误
            if (upgradeDto.getErrorCount() > 0) {
                // Any failed script marks the whole upgrade 'e'; otherwise the DTO keeps its own
                // status.
                upgradeDto.setUpgradeSt("e");
            }

            // 持久化
            upgradeDto.persistence(connection);

            // The message format receives the seconds first and the error count second.
            this.logger.info(String.format(messageHelper.get("common.upgrade.database.complete"), useTimes, upgradeDto.getErrorCount()));
        }

        // Runs after the connection is closed and only if no exception left the try block, so a
        // successful init stops the whole application.
        System.exit(0);
    }

}
