/*
 * Applies inspection results sent back from an outside asset system to tools, spare parts and
 * devices, and to their audit detail rows. The LY entry point updates the tool or spare master
 * status and writes a log row for each item. When an audit code is given, it also copies the
 * quality status into the audit detail. The Ro entry point only updates audit detail rows matched
 * by model, item and class code, then calls updateMdDt to add the summed good and bad quantities
 * into the per-model audit row. Each update passes key columns and prior values under old_ names
 * to masterDaoHelper.updateTable, and a model type code of 1, 2 or 3 picks the tables.
 */
package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 外部接口
 *
 */
public class EamReceiveService extends BaseService {


    /**
     * Used only by the spare branch of eamReceiveQcDataForLY, to fetch the spare master row that
     * comes back under the dsspare key.
     */
    @Autowired
    private BsService bsService;

    /**
     * 接口：资产盘点审核通过回传数据
     **/
    @MasterTransactional
    public void eamReceiveQcDataForLY(DataRow inParams) {
        // Reads the four inputs before any write. The audit code is read with level 1L instead of
        // 3L, and both loops skip the audit step when it is blank, so the master status and the
        // log row are still written without it. Model type 2 selects tools and 3 selects spare
        // parts; any other value leaves the method with no writes.
        String orgCode = checkHelper.checkParamsAndGetValue(inParams, "aorg_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(inParams, "aaudit_code", 1L, String.class);
        Integer eamModelType = checkHelper.checkParamsAndGetValue(inParams, "aeam_model_type", 3L, Integer.class);
        DataTable eamCodeDataSet = checkHelper.checkParamsAndGetValue(inParams, "eam_code_data_set", 3L, DataTable.class);

        //工具
        if (eamModelType == 2) {
            // Each item supplies ref_code, used as the tool code, and qlty_stat. Every item gets
            // its own master update, log row and optional audit update.
            eamCodeDataSet.forEach(item -> {
                String refCode = item.getString("ref_code");
                int qltyStat = item.getInt("qlty_stat");

                /**2.修改库存数据**/
                DataRow mtoolParams = DataRowImpl.create();
                mtoolParams.setString("model_code", "bs_mtool");
                mtoolParams.setString("mtool_code", refCode);
                mtoolParams.setString("org_code", orgCode);
                mtoolParams.setLong("check_type", 1L);
                // checkData fetches the bs_mtool row for this code and organisation with
                // check_type 1. Its current mtool_stat and mdt_pas_stat become the old values in
                // the update below.
                DataRow mtoolRow = checkHelper.checkData(mtoolParams);
                DataRow updateRow = DataRowImpl.create();
                // 修改工具状态：
                if (qltyStat == 2) {
                    updateRow.setObject("mtool_stat", 0);//正常
                } else if (qltyStat == 3) {
                    updateRow.setObject("mtool_stat", 6);//不良
                }
                updateRow.setObject("mdt_pas_stat", 2);//已通过
                //旧值
                updateRow.setObject("old_mtool_stat", mtoolRow.getObject("mtool_stat"));
                updateRow.setObject("old_mdt_pas_stat", mtoolRow.getObject("mdt_pas_stat"));
                // org_code and mtool_code appear only as old_ entries, next to the prior status
                // values. The new values set above are the ones that change.
                updateRow.setObject("old_org_code", orgCode);
                updateRow.setObject("old_mtool_code", refCode);
                masterDaoHelper.updateTable("bs_mtool", updateRow);
                // Logged after the update, with the row of new and old values as log_data and the
                // item's ref_code as the document code.
                insertLog(item, updateRow, "ref_code");

                /**3.修改审核单**/
                if (StringUtils.isNotBlank(auditCode)) {
                    // The audit detail row is read to get its full key (org_code, audit_code, seq,
                    // sub_seq) and its current qlty_stat. These are then passed under old_ names
                    // so the update targets that exact row.
                    String sql = "select org_code, audit_code, seq, sub_seq, qlty_stat from eam_au_mtool_dt "
                            + "where org_code = :org_code and audit_code = :audit_code and mtool_code = :mtool_code";
                    DataRow dtParams = DataRowImpl.create();
                    dtParams.setString("audit_code", auditCode);
                    dtParams.setString("mtool_code", refCode);
                    dtParams.setString("org_code", orgCode);
                    DataRow dtRow = masterDaoHelper.selectOne(sql, dtParams);
                    DataRow dtUpdateParams = DataRowImpl.create();
                    // The raw incoming qlty_stat is stored here, including values other than 2 or
                    // 3 that the master mapping above ignores.
                    dtUpdateParams.setObject("qlty_stat", qltyStat);
                    dtUpdateParams.setObject("old_qlty_stat", dtRow.getObject("qlty_stat"));
                    dtUpdateParams.setObject("old_org_code", dtRow.getObject("org_code"));
                    dtUpdateParams.setObject("old_audit_code", dtRow.getObject("audit_code"));
                    dtUpdateParams.setObject("old_seq", dtRow.getObject("seq"));
                    dtUpdateParams.setObject("old_sub_seq", dtRow.getObject("sub_seq"));
                    masterDaoHelper.updateTable("eam_au_mtool_dt", dtUpdateParams);
                }
            });
        }

        if (eamModelType == 3) {//备件
            eamCodeDataSet.forEach(item -> {
                String refCode = item.getString("ref_code");
                int qltyStat = item.getInt("qlty_stat");//质量状态 2正常 3不良
                /**1.查询备件信息**/
                DataRow getSpareParams = DataRowImpl.create();
                getSpareParams.setString("org_code", orgCode);
                getSpareParams.setString("spare_code", refCode);
                // The spare lookup goes through bsService, and the master row is unwrapped from
                // the dsspare entry of its result.
                DataRow getSpareRs = bsService.bsGetSpareDataRow(getSpareParams);
                DataRow spareRow = getSpareRs.getObject("dsspare", DataRow.class); // 主表信息
                // A missing spare row stops the call with a message built from the spare code
                // column label, the incoming code and the organisation.
                BusinessAssertion.isFalse(spareRow == null,
                        messageHelper.getAsFormat("common.undefined.with.org", messageHelper.get("column.spare_code"),
                                refCode, orgCode));
                // From here on, the code held in the spare record replaces the incoming ref_code
                // for the update key and the audit lookup. insertLog still reads ref_code from the
                // item itself.
                refCode = spareRow.getString("spare_code");

                /**2.修改库存数据**/
                DataRow updateRow = DataRowImpl.create();

                // 修改配件状态：
                if (qltyStat == 2) {
                    updateRow.setObject("spare_stat", 0);
                } else if (qltyStat == 3) {
                    updateRow.setObject("spare_stat", 6);
                }
                updateRow.setObject("mdt_pas_stat", 2);
                //旧值
                updateRow.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
                updateRow.setObject("old_mdt_pas_stat", spareRow.getObject("mdt_pas_stat"));
                updateRow.setObject("old_org_code", orgCode);
                updateRow.setObject("old_spare_code", refCode);
                masterDaoHelper.updateTable("bs_spare", updateRow);
                insertLog(item, updateRow, "ref_code");//新增SQL日志表

                /**3.修改审核单**/
                if (StringUtils.isNotBlank(auditCode)) {
                    // Matches on the spare code taken from the master record. The found row's keys
                    // and old qlty_stat drive the update, as in the tool branch.
                    String sql = "select org_code, audit_code, seq, sub_seq, qlty_stat from eam_au_spare_dt "
                            + "where org_code = :org_code and audit_code = :audit_code and spare_code = :spare_code";
                    DataRow dtParams = DataRowImpl.create();
                    dtParams.setString("audit_code", auditCode);
                    dtParams.setString("spare_code", refCode);
                    dtParams.setString("org_code", orgCode);
                    DataRow dtRow = masterDaoHelper.selectOne(sql, dtParams);
                    DataRow dtUpdateParams = DataRowImpl.create();
                    dtUpdateParams.setObject("qlty_stat", qltyStat);
                    dtUpdateParams.setObject("old_qlty_stat", dtRow.getObject("qlty_stat"));
                    dtUpdateParams.setObject("old_org_code", dtRow.getObject("org_code"));
                    dtUpdateParams.setObject("old_audit_code", dtRow.getObject("audit_code"));
                    dtUpdateParams.setObject("old_seq", dtRow.getObject("seq"));
                    dtUpdateParams.setObject("old_sub_seq", dtRow.getObject("sub_seq"));
                    //更新审核单
                    masterDaoHelper.updateTable("eam_au_spare_dt", dtUpdateParams);
                }
            });
        }
    }

    /**
     * 接口：资产盘点审核通过回传数据
     **/
    @MasterTransactional
    public void eamReceiveQcDataForRo(DataRow inParams) {
        // Unlike the LY entry point, the audit code here is read with level 3L like the other
        // inputs. Only audit tables are written, never the bs_mtool or bs_spare rows. Model type 1
        // is devices, 2 is tools and 3 is spares.
        String aorgCode = checkHelper.checkParamsAndGetValue(inParams, "aorg_code", 3L, String.class);
        String aauditCode = checkHelper.checkParamsAndGetValue(inParams, "aaudit_code", 3L, String.class);
        Integer aeamModelType = checkHelper.checkParamsAndGetValue(inParams, "aeam_model_type", 3L, Integer.class);
        DataTable eamCodeDataSet = checkHelper.checkParamsAndGetValue(inParams, "eam_code_data_set", 3L, DataTable.class);

        //设备
        if (aeamModelType == 1) {
            eamCodeDataSet.forEach(item -> {
                // Each item is matched with eam_model_code as dmd_code, ref_code as dev_code, and
                // its cl_code. An item with no matching detail row is skipped without error.
                String sql = "select qlty_stat,org_code,audit_code,seq,sub_seq from eam_au_dev_dt "
                        + "where org_code = :org_code and audit_code = :audit_code and dmd_code = :dmd_code " +
                        "and dev_code = :dev_code and cl_code = :cl_code";
                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code", aorgCode);
                sqlParams.setString("audit_code", aauditCode);
                //用model替换ref
                sqlParams.setString("dmd_code", item.getString("eam_model_code"));
                sqlParams.setString("dev_code", item.getString("ref_code"));
                sqlParams.setString("cl_code", item.getString("cl_code"));
                DataRow dtRow = masterDaoHelper.selectOne(sql, sqlParams);
                if (dtRow != null) {
                    DataRow updateRow = DataRowImpl.create();
                    //修改审核表
                    updateRow.setObject("qlty_stat", item.getObject("qlty_stat"));
                    updateRow.setObject("old_qlty_stat", dtRow.getObject("qlty_stat"));
                    updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                    updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                    updateRow.setObject("old_seq", dtRow.getObject("seq"));
                    updateRow.setObject("old_sub_seq", dtRow.getObject("sub_seq"));
                    //更新审核单
                    masterDaoHelper.updateTable("eam_au_dev_dt", updateRow);
                }

            });
        }
        //工具
        if (aeamModelType == 2) {
            eamCodeDataSet.forEach(item -> {
                // Tool detail rows are matched like device rows, with eam_model_code as mmd_code
                // and ref_code as mtool_code.
                String sql = "select qlty_stat,org_code,audit_code,seq,sub_seq from eam_au_mtool_dt "
                        + "where org_code = :org_code and audit_code = :audit_code and mmd_code = :mmd_code " +
                        "and mtool_code = :mtool_code and cl_code = :cl_code";
                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code", aorgCode);
                sqlParams.setString("audit_code", aauditCode);
                //用model替换ref
                sqlParams.setString("mmd_code", item.getString("eam_model_code"));
                sqlParams.setString("mtool_code", item.getString("ref_code"));
                sqlParams.setString("cl_code", item.getString("cl_code"));
                DataRow dtRow = masterDaoHelper.selectOne(sql, sqlParams);
                if (dtRow != null) {
                    DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("qlty_stat", item.getObject("qlty_stat"));
                    updateRow.setObject("old_qlty_stat", dtRow.getObject("qlty_stat"));
                    updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                    updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                    updateRow.setObject("old_seq", dtRow.getObject("seq"));
                    updateRow.setObject("old_sub_seq", dtRow.getObject("sub_seq"));
                    masterDaoHelper.updateTable("eam_au_mtool_dt", updateRow);
                }

            });
        }
        //备件
        if (aeamModelType == 3) {
            eamCodeDataSet.forEach(item -> {
                // Spare detail rows are matched on the item's sub_seq instead of a ref code,
                // together with the model code as smd_code and the cl_code.
                String sql = "select qlty_stat,org_code,audit_code,seq,sub_seq from eam_au_spare_dt "
                        + "where org_code = :org_code and audit_code = :audit_code and smd_code = :smd_code " +
                        "and sub_seq = :sub_seq and cl_code = :cl_code";
                DataRow sqlParams = DataRowImpl.create();
                sqlParams.setString("org_code", aorgCode);
                sqlParams.setString("audit_code", aauditCode);
                // 用model替换ref
                sqlParams.setString("smd_code", item.getString("eam_model_code"));
                sqlParams.setInt("sub_seq", item.getInt("sub_seq"));
                sqlParams.setString("cl_code", item.getString("cl_code"));
                DataRow dtRow = masterDaoHelper.selectOne(sql, sqlParams);

                // A missing detail row is skipped, as in the device and tool branches.
                if (dtRow != null) {
                    DataRow updateRow = DataRowImpl.create();
                    // 修改审核表
                    updateRow.setObject("qlty_stat", item.getObject("qlty_stat"));
                    updateRow.setObject("old_qlty_stat", dtRow.getObject("qlty_stat"));
                    updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                    updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                    updateRow.setObject("old_seq", dtRow.getObject("seq"));
                    updateRow.setObject("old_sub_seq", dtRow.getObject("sub_seq"));
                    // 更新审核单
                    masterDaoHelper.updateTable("eam_au_spare_dt", updateRow);
                }
            });
        }
        // 更新型号明细数量
        updateMdDt(inParams);
    }


    /**
     * 当回传数据后，该项型号的qc明细合格不合格数量需重算
     */
    private void updateMdDt(DataRow inParams) {
        // Reads the inputs again without checks, relying on eamReceiveQcDataForRo to have checked
        // them; that method is its only caller.
        String aorgCode = inParams.getString("aorg_code");
        String aauditCode = inParams.getString("aaudit_code");
        Integer aeamModelType = inParams.getInt("aeam_model_type");
        DataTable eamCodeDataSet = inParams.getObject("eam_code_data_set", DataTable.class);
        //一次只处理一个值，
        DataRow firstRow = eamCodeDataSet.get(0);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", aorgCode);
        p.setString("aaudit_code", aauditCode);
        p.setString("cl_code", firstRow.getString("cl_code"));
        p.setString("eam_model_code", firstRow.getString("eam_model_code"));
        // 设备
        if (aeamModelType == 1) {
            //计算不合格，合格数量
            String sql = "select  seq,sum(case when qlty_stat=2 then qty else 0 end) good_qty,\n"
                    + "  sum(case when qlty_stat=3 then qty else 0 end) bad_qty\n" + "from eam_au_dev_dt  \n"
                    + "where org_code=:aorg_code \n" + "  and audit_code=:aaudit_code \n" + "  and cl_code =:cl_code\n"
                    + "  and dmd_code=:eam_model_code\n" + "group by seq\n";
            // Sums qty over the device details of this audit, class and model, counting qlty_stat
            // 2 as good and 3 as bad and ignoring other statuses. The sums are grouped by seq, and
            // selectOne takes a single row. For example, details with qty 2 at status 2, qty 1 at
            // status 2 and qty 4 at status 3 give good_qty 3 and bad_qty 4.
            DataRow qtyRow = masterDaoHelper.selectOne(sql, p);
            //获取审核单旧值更新至MD表
            sql = "select a.org_code,a.audit_code,a.seq,a.good_qty,a.bad_qty from eam_au_dmd_dt a "
                    + "where org_code=:aorg_code and audit_code=:aaudit_code and dmd_code=:eam_model_code ";
            // The per-model row is found by organisation, audit and model code only, without
            // cl_code. Its key and current totals become the old_ values.
            DataRow dtRow = masterDaoHelper.selectOne(sql, p);
            //更新至DMD表
            if (dtRow != null) {
                DataRow updateRow = DataRowImpl.create();
                // 合格数
                BigDecimal newGoodQty = NumberUtils.add(dtRow.getNumeric("good_qty"), qtyRow.getNumeric("good_qty"));
                updateRow.setObject("good_qty", newGoodQty);
                //不合格数
                BigDecimal newBadQty = NumberUtils.add(dtRow.getNumeric("bad_qty"), qtyRow.getNumeric("bad_qty"));
                updateRow.setObject("bad_qty", newBadQty);
                //旧值
                updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                updateRow.setObject("old_seq", dtRow.getObject("seq"));
                updateRow.setObject("old_good_qty", dtRow.getObject("good_qty"));
                updateRow.setObject("old_bad_qty", dtRow.getObject("bad_qty"));
                //更新至DMD表
                masterDaoHelper.updateTable("eam_au_dmd_dt", updateRow);
            }

        }
        //工具
        if (aeamModelType == 2) {
            //计算不合格，合格数量
            String sql = "select  seq,sum(case when qlty_stat=2 then qty else 0 end) good_qty,\n"
                    + "  sum(case when qlty_stat=3 then qty else 0 end) bad_qty\n" + "from eam_au_mtool_dt  \n"
                    + "where org_code=:aorg_code \n" + "  and audit_code=:aaudit_code \n" + "  and cl_code =:cl_code\n"
                    + "  and mmd_code=:eam_model_code\n" + "group by seq\n";
            // Uses the same two steps as the device branch: it counts from eam_au_mtool_dt by
            // mmd_code and adds into eam_au_mmd_dt.
            DataRow qtyRow = masterDaoHelper.selectOne(sql, p);
            //获取审核单旧值更新至MD表
            sql = "select a.org_code,a.audit_code,a.seq,a.good_qty,a.bad_qty from eam_au_mmd_dt a "
                    + "where org_code=:aorg_code and audit_code=:aaudit_code and mmd_code=:eam_model_code ";
            DataRow dtRow = masterDaoHelper.selectOne(sql, p);
            //更新至MMD表
            if (dtRow != null) {
                DataRow updateRow = DataRowImpl.create();
                // 合格数
                BigDecimal newGoodQty = NumberUtils.add(dtRow.getNumeric("good_qty"), qtyRow.getNumeric("good_qty"));
                updateRow.setObject("good_qty", newGoodQty);
                //不合格数
                BigDecimal newBadQty = NumberUtils.add(dtRow.getNumeric("bad_qty"), qtyRow.getNumeric("bad_qty"));
                updateRow.setObject("bad_qty", newBadQty);
                //旧值
                updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                updateRow.setObject("old_seq", dtRow.getObject("seq"));
                updateRow.setObject("old_good_qty", dtRow.getObject("good_qty"));
                updateRow.setObject("old_bad_qty", dtRow.getObject("bad_qty"));
                //更新至MMD表
                masterDaoHelper.updateTable("eam_au_mmd_dt", updateRow);
            }

        }
        //备件
        if (aeamModelType == 3) {
            //计算不合格，合格数量
            String sql = "select  seq,sum(case when qlty_stat=2 then qty else 0 end) good_qty,\n"
                    + "  sum(case when qlty_stat=3 then qty else 0 end) bad_qty\n" + "from eam_au_spare_dt  \n"
                    + "where org_code=:aorg_code \n" + "  and audit_code=:aaudit_code \n" + "  and cl_code =:cl_code\n"
                    + "  and smd_code=:eam_model_code\n" + "group by seq\n";
            // Spare version: it counts from eam_au_spare_dt by smd_code and adds the totals into
            // eam_au_smd_dt.
            DataRow qtyRow = masterDaoHelper.selectOne(sql, p);
            //获取审核单旧值更新至MD表
            sql = "select a.org_code,a.audit_code,a.seq,a.good_qty,a.bad_qty from eam_au_smd_dt a "
                    + "where org_code=:aorg_code and audit_code=:aaudit_code and smd_code=:eam_model_code ";
            DataRow dtRow = masterDaoHelper.selectOne(sql, p);
            //更新至SMD表
            if (dtRow != null) {
                DataRow updateRow = DataRowImpl.create();
                // 合格数
                BigDecimal newGoodQty = NumberUtils.add(dtRow.getNumeric("good_qty"), qtyRow.getNumeric("good_qty"));
                updateRow.setObject("good_qty", newGoodQty);
                //不合格数
                BigDecimal newBadQty = NumberUtils.add(dtRow.getNumeric("bad_qty"), qtyRow.getNumeric("bad_qty"));
                updateRow.setObject("bad_qty", newBadQty);
                //旧值
                updateRow.setObject("old_org_code", dtRow.getObject("org_code"));
                updateRow.setObject("old_audit_code", dtRow.getObject("audit_code"));
                updateRow.setObject("old_seq", dtRow.getObject("seq"));
                updateRow.setObject("old_good_qty", dtRow.getObject("good_qty"));
                updateRow.setObject("old_bad_qty", dtRow.getObject("bad_qty"));
                //更新至SMD表
                masterDaoHelper.updateTable("eam_au_smd_dt", updateRow);
            }

        }

    }

    /**
     * Writes one log row of type m. Its log_data is the whole update row, old_ entries included,
     * and its doc_code is the codeName column of dataRow; both callers pass ref_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }


}
