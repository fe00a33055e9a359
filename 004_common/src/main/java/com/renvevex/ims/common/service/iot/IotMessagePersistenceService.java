/*
 * Persists incoming IoT messages, each a BaseMessage passed in a DataRow under message_object,
 * into master-database tables. persistenceMessage writes the header to iot_message and then the
 * JSON body, optionally gzip-compressed, to iot_message_body. It can also upload each attachment
 * that has data and link it to the header row in ims_iot_atts. persistenceSmtData reads production
 * quantities, feeder lists and nozzle lists from a map-shaped body, and writes each group only
 * when its IoT parameter switch is "y". persistenceGmStorage turns a nested gmStorageObject into
 * DataTables and inserts those whose table is known to the model cache, filling in missing device
 * and line codes from ext_data or from a bs_dev lookup.
 */
package com.renvevex.ims.common.service.iot;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.message.Attachment;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 消息持久化服务
 */
public class IotMessagePersistenceService extends BaseService {
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private AttHelper attHelper;
    @Autowired
    private IotParamHelper iotParamHelper;
    @Autowired
    private ConvertHelper convertHelper;
    @Autowired
    private ModelCacheHelper modelCacheHelper;

    /**
     * 保存消息
     * <pre>
     * message_object [BaseMessage]               消息
     * #message [String]                          消息
     * compress_flg [String]                      是否压缩
     * save_att [String]                          是否保存附件
     * </pre>
     */
    @MasterTransactional
    public void persistenceMessage(final DataRow dataRow) {
        //参数校验
        if (dataRow.notExistsOrIsNull("message_object")) {
            // The message parameter is checked only when message_object is missing or null;
            // message_object itself is checked in every case on the next line.
            this.checkHelper.checkParams(dataRow, "message", 3L);
        }
        this.checkHelper.checkParams(dataRow, "message_object", 5L);
        this.checkHelper.checkParams(dataRow, "compress_flg", 3L);

        // A missing or empty save_att defaults to "n", so attachments are stored only when the
        // caller sends exactly "y".
        if (dataRow.notExistsOrIsEmpty("save_att")) {
            dataRow.setString("save_att", "n");
        }
        //消息
        BaseMessage message = dataRow.getObject("message_object", BaseMessage.class);
        // One row carries the header into iot_message; the same row, with compress_flg and
        // iot_msg_body added, then goes into iot_message_body, so both tables get the same header
        // columns.
        DataRow saveMessageRow = new DataRowImpl();
        saveMessageRow.setString("iot_msg_id", message.getId());
        saveMessageRow.setString("org_code", message.getOrgCode());
        saveMessageRow.setString("iot_dev_code", message.getIotDevCode());
        saveMessageRow.setString("iot_msg_type", message.getType());
        saveMessageRow.setString("dev_type_code", message.getDeviceType());
        saveMessageRow.setString("collect_point_code", message.getCollectPointCode());
        // global_id is read from the row after this insert, so the body row and the attachment
        // links depend on the insert having put that key into the row.
        this.masterDaoHelper.insertTable("iot_message", saveMessageRow);

        //关联ID
        final String attId = saveMessageRow.getString("global_id");

        //消息体
        String messageBody = "";
        //附件
        Collection<Attachment> atts = new ArrayList<Attachment>(16);
        // The attachments are copied aside before the message is serialized, because the list is
        // emptied in the next step.
        atts.addAll(message.getAtts());
        try {
            // Removing the attachments keeps their binary data out of the JSON body. The finally
            // block puts them back even if objectToJson throws, so the caller's message keeps its
            // attachments and the save loop below can still see them.
            message.getAtts().clear();
            messageBody = CoreUtils.objectToJson(message);
        } finally {
            message.getAtts().addAll(atts);
        }


        saveMessageRow.setString("compress_flg", dataRow.getString("compress_flg"));
        // Only "z" compresses; any other value of compress_flg, which must be present since the
        // checks above, stores the plain UTF-8 bytes.
        if ("z".equals(saveMessageRow.getString("compress_flg"))) {
            //压缩
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream before out.toByteArray() is read, which
            // writes the gzip trailer; reading the buffer inside the try would give an incomplete
            // stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(messageBody.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // An IOException leaves this transactional method as an unchecked SystemException.
                throw new SystemException(e.getMessage(), e);
            }
            saveMessageRow.setBytes("iot_msg_body", out.toByteArray());
        } else {
            //不压缩
            saveMessageRow.setBytes("iot_msg_body", messageBody.getBytes(StandardCharsets.UTF_8));
        }
        this.masterDaoHelper.insertTable("iot_message_body", saveMessageRow);

        //保存附件
        final Collection<Attachment> msgAtts = message.getAtts();
        // Attachments are stored only when the list is non-null, non-empty, and save_att is "y".
        boolean saveAtt = (msgAtts != null && !msgAtts.isEmpty() && "y".equals(dataRow.getString("save_att")));
        if (saveAtt) {
            // A single row is reused for every attachment; clearing it on each pass stops columns
            // from the previous attachment carrying over into the next insert.
            DataRow attRow = new DataRowImpl();
            //保存附件
            for (Attachment e : msgAtts) {
                // Attachments with null or zero-length data are skipped silently and get no row.
                if (e.getData() != null && e.getData().length > 0) {
                    //上传附件
                    DataRow attResult = this.upLoadAttachment(e);
                    attRow.clear();
                    // att_ref_id links each attachment row to the global_id taken from the
                    // iot_message insert.
                    attRow.setString("att_ref_id", attId);
                    attRow.setString("att_code", attResult.getString("att_code"));
                    attRow.setString("att_name", e.getName());
                    attRow.setString("att_st_type", attResult.getString("att_st_type"));
                    attRow.setString("compress_flg", attResult.getString("compress_flg"));
                    attRow.setString("att_spec", attResult.getString("att_spec"));
                    attRow.setInt("att_size", attResult.getInt("att_size"));
                    this.masterDaoHelper.insertTable("ims_iot_atts", attRow);
                }
            }
        }
    }

    /**
     * 保存SMT数据
     *
     * <pre>
     * message_object [BaseMessage] 消息
     * </pre>
     */
    @MasterTransactional
    public void persistenceSmtData(final DataRow dataRow) {
        //message_object
        this.checkHelper.checkParams(dataRow, "message_object", 5L);
        final BaseMessage message = dataRow.getObject("message_object", BaseMessage.class);
        // The body must be a Map, or the cast throws ClassCastException; a null body makes the
        // method write nothing.
        final Map<?, ?> messageBody = (Map<?, ?>) message.getBody();
        if (messageBody != null) {
            //产量信息
            if ("y".equals(this.iotParamHelper.getString("save_smt_board"))) {
                Map<?, ?> prodQty = CurrencyMapUtils.getObject(messageBody, "prodQty", Map.class);
                // When prodQty is absent, no board row is written, though the feeder and nozzle
                // groups still run.
                if (prodQty != null) {
                    DataRow addSmtBoardRow = new DataRowImpl();
                    addSmtBoardRow.setString("wp_board_id", this.uuidHelper.next());
                    addSmtBoardRow.setString("org_code", message.getOrgCode());
                    addSmtBoardRow.setString("iot_dev_code", message.getIotDevCode());
                    // deviceTime is converted using the current request's time zone.
                    addSmtBoardRow.setDate("dev_time", CurrencyMapUtils.getDateWithTimeZone(messageBody, "deviceTime", this.requestHelper.getTimeZone()));
                    // track_num comes from the top-level trackId, not from prodQty; the feeder
                    // rows read it the same way.
                    addSmtBoardRow.setInt("track_num", CurrencyMapUtils.getInt(messageBody, "trackId"));
                    // Counts are read as int and widened to long for storage.
                    addSmtBoardRow.setLong("panel_qty", CurrencyMapUtils.getInt(prodQty, "panelQty"));
                    addSmtBoardRow.setLong("pcb_qty", CurrencyMapUtils.getInt(prodQty, "pcbQty"));
                    addSmtBoardRow.setLong("f_panel_qty", CurrencyMapUtils.getInt(prodQty, "firstTrackPanelQty"));
                    addSmtBoardRow.setLong("f_pcb_qty", CurrencyMapUtils.getInt(prodQty, "firstTrackPcbQty"));
                    addSmtBoardRow.setLong("s_panel_qty", CurrencyMapUtils.getInt(prodQty, "secondTrackPanelQty"));
                    addSmtBoardRow.setLong("s_pcb_qty", CurrencyMapUtils.getInt(prodQty, "secondTrackPcbQty"));
                    addSmtBoardRow.setString("iot_msg_id", message.getId());
                    this.masterDaoHelper.insertTable("iot_smt_board", addSmtBoardRow);
                }
            }

            //料架数据信息
            if ("y".equals(this.iotParamHelper.getString("save_smt_muinfo"))) {
                // The feeder list is cast unchecked to maps. A missing list becomes empty, so no
                // rows are built and the insert guard below skips the call.
                List<Map<?, ?>> feeders = CurrencyMapUtils.getObject(messageBody, "feeders", List.class);
                if (feeders == null) {
                    feeders = new ArrayList<>(0);
                }
                // Rows are collected first and then written with one batch insert per group.
                List<DataRow> addMuinfoList = new ArrayList<>(16);
                feeders.forEach(e -> {
                    DataRow addMuinfoRow = new DataRowImpl();
                    addMuinfoRow.setString("muinfo_id", this.uuidHelper.next());
                    addMuinfoRow.setString("org_code", message.getOrgCode());
                    addMuinfoRow.setString("iot_dev_code", message.getIotDevCode());
                    addMuinfoRow.setString("sub_code", CurrencyMapUtils.getString(e, "subId"));
                    addMuinfoRow.setString("pos_code", CurrencyMapUtils.getString(e, "posLoc"));
                    addMuinfoRow.setDate("dev_time", CurrencyMapUtils.getDateWithTimeZone(e, "devTime", this.requestHelper.getTimeZone()));
                    addMuinfoRow.setInt("track_num", CurrencyMapUtils.getInt(messageBody, "trackId"));
                    addMuinfoRow.setLong("suck_qty", CurrencyMapUtils.getInt(e, "mountQty"));
                    addMuinfoRow.setLong("loss_qty", CurrencyMapUtils.getInt(e, "lossQty"));
                    addMuinfoRow.setLong("suck_qtys", CurrencyMapUtils.getInt(e, "totalMountQty"));
                    addMuinfoRow.setLong("loss_qtys", CurrencyMapUtils.getInt(e, "totalLossQty"));
                    // The key serailNo is read exactly as spelled, so the sender must use that
                    // key.
                    addMuinfoRow.setString("mf_dev_sn", CurrencyMapUtils.getString(e, "serailNo"));
                    addMuinfoRow.setString("iot_msg_id", message.getId());
                    addMuinfoList.add(addMuinfoRow);
                });
                // insertTable is never called with an empty list.
                if (!addMuinfoList.isEmpty()) {
                    this.masterDaoHelper.insertTable("iot_smt_muinfo", addMuinfoList);
                }
            }

            //吸嘴数据信息
            if ("y".equals(this.iotParamHelper.getString("save_smt_nozzle"))) {
                List<Map<?, ?>> nozzles = CurrencyMapUtils.getObject(messageBody, "nozzles", List.class);
                if (nozzles == null) {
                    nozzles = new ArrayList<>(0);
                }
                List<DataRow> addNozzleList = new ArrayList<>(16);
                nozzles.forEach(e -> {
                    // The nozzle code defaults to "-" when nozzleName is missing or blank; for
                    // example, a nozzleName of "  " is stored as "-".
                    String nozzleCode = "-";
                    if (StringUtils.isNotBlank(CurrencyMapUtils.getString(e, "nozzleName"))) {
                        nozzleCode = CurrencyMapUtils.getString(e, "nozzleName");
                    }

                    DataRow addNozzleRow = new DataRowImpl();
                    addNozzleRow.setString("nz_id", this.uuidHelper.next());
                    addNozzleRow.setString("org_code", message.getOrgCode());
                    addNozzleRow.setString("iot_dev_code", message.getIotDevCode());
                    addNozzleRow.setString("sub_code", CurrencyMapUtils.getString(e, "subId"));
                    addNozzleRow.setString("pos_code", CurrencyMapUtils.getString(e, "posLoc"));
                    addNozzleRow.setObject("nozzle_code", nozzleCode);
                    addNozzleRow.setLong("suck_qty", CurrencyMapUtils.getInt(e, "mountQty"));
                    addNozzleRow.setLong("loss_qty", CurrencyMapUtils.getInt(e, "lossQty"));
                    addNozzleRow.setString("iot_msg_id", message.getId());
                    addNozzleList.add(addNozzleRow);
                });
                if (!addNozzleList.isEmpty()) {
                    this.masterDaoHelper.insertTable("iot_smt_nozzle", addNozzleList);
                }
            }

        }
    }

    /**
     * 保存仓储数据
     *
     * <pre>
     * message_object [BaseMessage]                 消息
     * </pre>
     */
    public void persistenceGmStorage(final DataRow dataRow) {
        // This method has no @MasterTransactional; its lookups and inserts run inside
        // doMasterTransactionWrapper below, after the parameters have been converted.
        this.checkHelper.checkParams(dataRow, "message_object", 5L);
        final BaseMessage message = dataRow.getObject("message_object", BaseMessage.class);
        final Map<?, ?> messageBody = (Map<?, ?>) message.getBody();
        // Both a non-null body and a gmStorageObject key are required, otherwise nothing is
        // written.
        if (messageBody != null && CurrencyMapUtils.exists(messageBody, "gmStorageObject")) {
            Map<?, ?> gmStorageObject = CurrencyMapUtils.getObject(messageBody, "gmStorageObject", Map.class);
            if (gmStorageObject != null && !gmStorageObject.isEmpty()) {
                // createParams turns the map into a DataRow; the loop acts only on entries whose
                // value is a DataTable and ignores all others.
                DataRow paramsRow = this.convertHelper.createParams(gmStorageObject);
                Set<String> keys = paramsRow.keySet();
                this.checkHelper.doMasterTransactionWrapper(() -> {
                    for (String key : keys) {
                        if (!paramsRow.existsAndNotNull(key)) {
                            continue;
                        }
                        if (paramsRow.getObject(key) instanceof DataTable) {
                            DataTable dataTable = paramsRow.getObject(key, DataTable.class);
                            // A non-empty table name on the DataTable takes priority over the
                            // entry key; for example, key "a" with table name "b" inserts into
                            // "b".
                            String tableCode = key;
                            if (StringUtils.isNotEmpty(dataTable.getTableName())) {
                                tableCode = dataTable.getTableName();
                            }
                            // Tables that modelCacheHelper does not report as existing are skipped
                            // without error.
                            if (this.modelCacheHelper.exists(tableCode)) {
                                // extDataRow is rebuilt for each matching table, so without
                                // ext_data the bs_dev query runs once per table.
                                DataRow extDataRow = DataRowImpl.create();
                                // Caller-supplied ext_data replaces the lookup entirely.
                                if (dataRow.existsAndNotEmpty("ext_data")) {
                                    extDataRow.addAll(dataRow.getObject("ext_data", DataRow.class));
                                } else {
                                    StringBuilder boderSql = new StringBuilder();
                                    // The left join leaves pl_code null when the device has no
                                    // line link. If no bs_dev row matches, extDataRow stays empty
                                    // and no codes are filled. The lookup never supplies mo_code
                                    // or wp_code, so those come only from ext_data.
                                    boderSql.append("select a.org_code,a.dev_code,a.iot_dev_code,b.pl_code").append("\n");
                                    boderSql.append("from bs_dev a").append("\n");
                                    boderSql.append("left join bs_pl_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code").append("\n");
                                    boderSql.append("where a.org_code=:org_code and a.iot_dev_code=:iot_dev_code");
                                    DataRow params = new DataRowImpl();
                                    params.setString("org_code", message.getOrgCode());
                                    params.setString("iot_dev_code", message.getIotDevCode());
                                    DataRow boderRow = this.masterDaoHelper.selectOne(boderSql.toString(), params);
                                    if (boderRow != null) {
                                        extDataRow.addAll(boderRow);
                                    }
                                }

                                dataTable.forEach(e -> {
                                    // Every row gets a fresh iot_storage_code, and org_code and
                                    // iot_dev_code are overwritten with the message's values,
                                    // whatever the sender put there.
                                    e.setString("iot_storage_code", this.uuidHelper.next());
                                    e.setString("org_code", message.getOrgCode());
                                    e.setString("iot_dev_code", message.getIotDevCode());
                                    // Each code is filled only when the row's own value is missing
                                    // or empty, so values sent in the row take priority over
                                    // extDataRow.
                                    if (e.notExistsOrIsEmpty("dev_code") && extDataRow.existsAndNotEmpty("dev_code")) {
                                        e.setString("dev_code", extDataRow.getString("dev_code"));
                                    }

                                    if (e.notExistsOrIsEmpty("pl_code") && extDataRow.existsAndNotEmpty("pl_code")) {
                                        e.setString("pl_code", extDataRow.getString("pl_code"));
                                    }
                                    if (e.notExistsOrIsEmpty("mo_code") && extDataRow.existsAndNotEmpty("mo_code")) {
                                        e.setString("mo_code", extDataRow.getString("mo_code"));
                                    }
                                    if (e.notExistsOrIsEmpty("wp_code") && extDataRow.existsAndNotEmpty("wp_code")) {
                                        e.setString("wp_code", extDataRow.getString("wp_code"));
                                    }
                                });
                                // Each matching table is inserted as one batch.
                                this.masterDaoHelper.insertTable(tableCode, dataTable.getRows());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 上传附件
     */
    private DataRow upLoadAttachment(final Attachment attachment) {
        // Builds a one-file upload request for attHelper. The returned row supplies att_code,
        // att_st_type, compress_flg, att_spec and att_size for the link row.
        DataRow atData = new DataRowImpl();
        atData.setString("att_table_name", "ims_iot");
        atData.setString("auto_commit", "y");
        atData.setInt("seq", 1);
        // The caller only passes attachments with non-empty data, so getData().length cannot throw
        // here; seq and att_count of 1 describe a single file.
        atData.setInt("this_att_size", attachment.getData().length);
        atData.setInt("att_count", 1);
        atData.setString("att_name", attachment.getName());
        atData.setBytes("att_data", attachment.getData());
        return this.attHelper.upLoad(atData);
    }
}
