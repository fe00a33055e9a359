/*
 * Holds one upgrade run's header values plus a list of detail rows, and writes both to
 * ims_db_upgrade_hd and ims_db_upgrade_dt in a single transaction. Fields start with defaults: two
 * ids from a shared helper, start and end set to the creation moment without milliseconds, status
 * "a", user "admin" and options "{}". Callers adjust the header through setters, append rows with
 * add and then call persistence with an open connection. Every detail row is linked to the header
 * through the shared upgradeCode.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.core.uuid.impl.UuidHelperImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 数据升级信息，头表
 */
public class DbUpgradeDto {

    /**
     * One helper instance is shared by all instances; it supplies the header's two ids and a
     * separate next() value for each detail row's global_id.
     */
    private static final UuidHelper UUID_HELPER = new UuidHelperImpl();

    /**
     * Both ids are fixed at construction; upgradeCode is also written into each detail row, which
     * ties the details to this header.
     */
    private final String globalId = UUID_HELPER.next();
    private final String upgradeCode = UUID_HELPER.next();
    /**
     * If setEndTime is never called, endTime equals startTime, and the header's created_date and
     * updated_date get that same value.
     */
    private Date startTime = CoreUtils.truncateMillisecond(CoreUtils.getLocalDateTime());
    private Date endTime = CoreUtils.truncateMillisecond(CoreUtils.getLocalDateTime());
    private long useTimes = 0;
    private String upgradeSt = "a";
    private String currentVersion = "";
    private String nodeName = "";
    private String osUser = "";
    /**
     * userCode fills user_code and also the created_by and updated_by columns of the header and of
     * every detail row.
     */
    private String userCode = "admin";
    private int errorCount = 0;
    private String upgradeOpts = "{}";
    /**
     * Rows are kept in the order add was called, and that order sets their seq numbers; the
     * capacity of 500 only presizes the list.
     */
    private final Collection<DataRow> items = new ArrayList<>(500);

    public String getGlobalId() {
        return globalId;
    }

    public String getUpgradeCode() {
        return upgradeCode;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(final Date endTime) {
        this.endTime = endTime;
    }

    public long getUseTimes() {
        return useTimes;
    }

    public void setUseTimes(final long useTimes) {
        this.useTimes = useTimes;
    }

    public String getUpgradeSt() {
        return upgradeSt;
    }

    public void setUpgradeSt(final String upgradeSt) {
        this.upgradeSt = upgradeSt;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(final String userCode) {
        this.userCode = userCode;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(final int errorCount) {
        this.errorCount = errorCount;
    }

    public String getUpgradeOpts() {
        return upgradeOpts;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(final String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(final String osUser) {
        this.osUser = osUser;
    }

    public void setUpgradeOpts(final String upgradeOpts) {
        this.upgradeOpts = upgradeOpts;
    }

    /**
     * Returns the same row, and the list holds that reference, so changes the caller makes to it
     * before persistence are what gets written.
     */
    public DataRow add(final DataRow dataRow) {
        items.add(dataRow);
        return dataRow;
    }

    /**
     * Auto-commit is switched off so the header insert and all detail inserts commit or roll back
     * together.
     */
    public void persistence(final Connection connection) throws SQLException {
        final String strSql= "insert into ims_db_upgrade_hd(global_id,upgrade_code,start_time,end_time,use_times,user_code,upgrade_st," +
                "current_version,node_name,os_user,upgrade_opts,created_by,created_date,updated_by,updated_date)\n" +
                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // This is read before the change so that the finally block can return the connection to
        // the caller's setting whether or not the inserts succeed.
        boolean beforeAutoCommit = connection.getAutoCommit();
        try {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement  st = connection.prepareStatement(strSql)) {
                    st.setObject(1, globalId);
                    st.setObject(2, upgradeCode);
                    // A null startTime or endTime makes getTime throw here, which rolls back the
                    // transaction.
                    st.setObject(3, new java.sql.Timestamp(startTime.getTime()));
                    st.setObject(4, new java.sql.Timestamp(endTime.getTime()));
                    st.setObject(5, useTimes);
                    st.setObject(6, userCode);
                    st.setObject(7, upgradeSt);
                    st.setObject(8, currentVersion);
                    st.setObject(9, nodeName);
                    st.setObject(10, osUser);
                    st.setObject(11, upgradeOpts);
                    // Columns 12 to 15 are audit fields: creator and updater are both userCode,
                    // and both dates are endTime.
                    st.setObject(12, userCode);
                    st.setObject(13, new java.sql.Timestamp(endTime.getTime()));
                    st.setObject(14, userCode);
                    st.setObject(15, new java.sql.Timestamp(endTime.getTime()));
                    st.execute();
                }

                // seq starts at 1 and rises per row, so three added rows get seq 1, 2 and 3 in add
                // order.
                int i = 1;
                final String sql= "insert into ims_db_upgrade_dt(global_id,upgrade_code,seq,start_time,end_time,up_script_text,up_excute_st," +
                        "up_result_text,use_times,created_by,created_date,updated_by,updated_date)\n" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
                try (PreparedStatement  st = connection.prepareStatement(sql)) {
                    for(DataRow dataRow : items) {
                        st.setObject(1, UUID_HELPER.next());
                        st.setObject(2, upgradeCode);
                        st.setObject(3, i++);
                        // A null from getDate for start_time or end_time makes getTime throw and
                        // rolls back everything, including the header; the row's end_time also
                        // fills its created_date and updated_date.
                        st.setObject(4, new java.sql.Timestamp(dataRow.getDate("start_time").getTime()));
                        st.setObject(5, new java.sql.Timestamp(dataRow.getDate("end_time").getTime()));
                        // These four values are passed through as stored in the row, with no
                        // conversion.
                        st.setObject(6, dataRow.getObject("up_script_text"));
                        st.setObject(7, dataRow.getObject("up_excute_st"));
                        st.setObject(8, dataRow.getObject("up_result_text"));
                        st.setObject(9, dataRow.getObject("use_times"));
                        st.setObject(10, userCode);
                        st.setObject(11, new java.sql.Timestamp(dataRow.getDate("end_time").getTime()));
                        st.setObject(12, userCode);
                        st.setObject(13, new java.sql.Timestamp(dataRow.getDate("end_time").getTime()));
                        // Rows are queued and sent together by executeBatch; with no rows added,
                        // only the header row is inserted.
                        st.addBatch();
                    }
                    st.executeBatch();
                }
                connection.commit();
            } catch(Exception e) {
                // Any failure undoes the header and detail inserts and is rethrown unchecked with
                // the original as its cause; if rollback itself throws, that SQLException
                // propagates instead.
                connection.rollback();
                throw new RuntimeException(e.getMessage(), e);
            }
        } finally {
            connection.setAutoCommit(beforeAutoCommit);
        }
    }

    @Override
    public String toString() {
        // Lists every field by reflection on separate lines, including the whole items collection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
