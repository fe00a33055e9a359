/*
 * Hands out a fixed datacenter id of 1 and a worker id read once from the ims_uuid_param row whose
 * ucfg_code is ims. The first getWorkerId call runs readByDb, which either inserts the row with
 * work_id 1 or advances the stored value by one, wrapping after 255, and caches the result in
 * workId. The volatile isRead flag and the synchronized recheck make a successful read happen once
 * per instance. Each successful read leaves a new value in the table, so the next instance to
 * start takes the following id.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.uuid.util.UuIdAssigner;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.sql.ResultSet;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;

/**
 * 数据库UuId发号器实现，从表ims_uuid_param中读取work_id并递增，记录不存在时自动创建。
 * <p>
 * datacenter_id固定为1
 */
public class DbUuIdAssignerImpl implements UuIdAssigner {
    private final Logger logger = LoggerFactory.getLogger(DbUuIdAssignerImpl.class);
    public static final String DEFAULT_UCFG_CODE = "ims";
    /**
     * worker_id最大值
     */
    public static final short MAX_WORK_ID = 255;
    public static final int DEFAULT_DATACENTER_ID = 1;
    /**
     * Set to true only after workId is stored; until then, every getWorkerId call enters readByDb.
     */
    private volatile boolean isRead = false;
    /**
     * Holds 1 until readByDb succeeds.
     */
    private int workId = DEFAULT_DATACENTER_ID;
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    /**
     * 获取数据是中心ID
     *
     * @return 返回数据中心ID
     */
    @MasterTransactional(propagation = Propagation.NOT_SUPPORTED)
    public int getDatacenterId() {
        return DEFAULT_DATACENTER_ID;
    }

    /**
     * 获取工作ID，首次调用时从数据库读取并增加1（超过最大值255时重置为1）
     *
     * @return 返回工作ID
     */
    @MasterTransactional(propagation = Propagation.NOT_SUPPORTED)
    public int getWorkerId() {
        // Unsynchronized check first; readByDb checks again under the lock.
        if (!this.isRead) {
            this.readByDb();
        }
        return workId;
    }

    /**
     * 初始化，从数据库中获取，并进行work_id的增量，每次应用启动时仅获取一次
     */
    private synchronized void readByDb() {
        if (!this.isRead) {
            int affectedCount = 0;
            int newWorkId = 1;
            String selectSql = "select ucfg_code,datacenter_id,work_id\nfrom ims_uuid_param\nwhere ucfg_code=:ucfg_code";
            logger.info(selectSql);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("ucfg_code", DEFAULT_UCFG_CODE);
            DataRow outRow = DataRowImpl.create();
            // The callback runs once per row, so outRow stays empty when no row exists, which
            // leads to the insert branch.
            this.masterJdbcTemplate.query(selectSql, dataRow.asMap(), (ResultSet rs) -> {
                outRow.setString("ucfg_code", rs.getString("ucfg_code"));
                outRow.setObject("datacenter_id", rs.getObject("datacenter_id"));
                outRow.setObject("work_id", rs.getObject("work_id"));
            });
            if (outRow.isEmpty()) {
                String insertSql = "insert into ims_uuid_param(\n"
                    + "global_id,ucfg_code,datacenter_id,work_id,created_by,created_date,updated_by,updated_date)\n"
                    + "values(\n"
                    + ":global_id,:ucfg_code,:datacenter_id,:work_id,:created_by,:created_date,:updated_by,:updated_date)";
                logger.info(insertSql);
                dataRow.setString("global_id", DEFAULT_UCFG_CODE);
                dataRow.setString("ucfg_code", DEFAULT_UCFG_CODE);
                dataRow.setInt("datacenter_id", DEFAULT_DATACENTER_ID);
                dataRow.setInt("work_id", newWorkId);
                dataRow.setString("created_by", "admin");
                dataRow.setDate("created_date", new Date());
                dataRow.setString("updated_by", "admin");
                dataRow.setDate("updated_date", dataRow.getDate("created_date"));
                affectedCount = this.masterJdbcTemplate.update(insertSql, dataRow.asMap());
            } else {
                // Wraps at MAX_WORK_ID, so 254 becomes 255 and 255 becomes 1.
                if (outRow.getInt("work_id") < MAX_WORK_ID) {
                    newWorkId = outRow.getInt("work_id") + 1;
                } else {
                    newWorkId = 1;
                }
                // The update also matches the old work_id. If another instance advanced the value
                // between the select and this update, no row changes.
                String updateSql = "update ims_uuid_param\n"
                    + "set work_id=:work_id,updated_by=:updated_by,updated_date=:updated_date\n"
                    + "where ucfg_code=:old_ucfg_code and work_id=:old_work_id";
                logger.info(updateSql);
                dataRow.clear();
                dataRow.setInt("work_id", newWorkId);
                dataRow.setString("updated_by", "admin");
                dataRow.setDate("updated_date", new Date());
                dataRow.setObject("old_ucfg_code", outRow.getObject("ucfg_code"));
                dataRow.setObject("old_work_id", outRow.getObject("work_id"));
                affectedCount = this.masterJdbcTemplate.update(updateSql, dataRow.asMap());
                // Throwing here leaves isRead false, so the next getWorkerId call reads the table
                // again.
                if (affectedCount == 0) {
                    throw new SystemException("The record has been changed by another user.");
                }
            }
            // workId is written before isRead. Because isRead is volatile, a thread that sees true
            // also sees the new workId.
            this.workId = newWorkId;
            this.isRead = true;
            logger.info("UuidAssigner Initialization(datacenter_id: {}, work_id: {})", DEFAULT_DATACENTER_ID, this.workId);
        }
    }
}
