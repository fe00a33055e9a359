/*
 * Validates spare-part scans against a stocktaking audit bill and then shelves each scanned spare
 * into the audit's spare detail. checkBeforeSave runs the audit-detail check, an optional
 * storage-location check and the spare-code check. checkAuditBillDetail caches the chosen detail
 * row under ds_md_first_row and the whole detail table under dsmd in the caller's DataRow.
 * checkSpareCode stores the resolved code under sid. spareWarehousing reads all three, so it needs
 * those checks to have run first on the same DataRow. It inserts one unit, raises the completed
 * quantity, marks any registered lpn as used and reports progress through is_warehousing_done.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareRuBillIdService extends BaseService {
    /**
     * Key under which checkAuditBillDetail stores the first row of the ordered audit detail;
     * spareWarehousing reads it and moves it to the next row.
     */
    public static final String DS_MD_FIRST_ROW = "ds_md_first_row";
    /**
     * Output flag set to "y" or "n" by spareWarehousing, telling the caller whether any detail row
     * of this model still needs scans.
     */
    public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验盘点单明细
     * 1、盘点类型 audit_type = 1
     * 2、盘点状态 audit_stat = 2
     * 3、盘点单明细中存在该备件型号
     * 4、该明细尚未完成
     */
    public void checkAuditBillDetail(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);
        // smd_code is only checked here, not kept, because the detail query below binds it
        // straight from dataRow.
        checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);

        // Loads the audit header through checkHelper.checkData, keyed by org_code and audit_code.
        DataRow params = DataRowImpl.create();
        params.setString("model_code", "eam_au_smd_hd");
        params.setLong("check_type", 1L);
        params.setString("org_code", orgCode);
        params.setString("audit_code", auditCode);
        DataRow smdHdRow = checkHelper.checkData(params);
        // Only audits with audit_type 1 are accepted.
        boolean flag = smdHdRow.getInt("audit_type") == 1;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(smdHdRow, "audit_code", "audit_type"));

        // The audit must also be in audit_stat 2 before spares can be scanned against it.
        flag = smdHdRow.getInt("audit_stat") == 2;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(smdHdRow, "audit_code", "audit_stat"));

        // The ORDER BY puts unfinished rows (qty > cmp_qty) first, then orders by seq. For
        // example, rows seq 1 (qty 2, cmp 2) and seq 2 (qty 3, cmp 1) come back as seq 2, seq 1,
        // so row 0 is the unfinished row with the lowest seq, if one exists.
        String sql = "select \n" + "eam_au_smd_dt.org_code, eam_au_smd_dt.smd_code, eam_au_smd_dt.audit_code, eam_au_smd_dt.qty, eam_au_smd_dt.cmp_qty,"
                + "eam_au_smd_dt.seq,eam_au_smd_dt.enable_eam_qc ,bs_spare_md.smd_name, bs_spare_md.smd_type \n" + "from \n" + "eam_au_smd_dt \n"
                + "inner join bs_spare_md on eam_au_smd_dt.org_code = bs_spare_md.org_code and eam_au_smd_dt.smd_code = bs_spare_md.smd_code \n" + "where \n"
                + "eam_au_smd_dt.org_code = :org_code \n" + "and audit_code = :audit_code \n" + "and eam_au_smd_dt.smd_code = :smd_code \n" + "order by \n"
                + "case when qty>cmp_qty then 0 else 1 end, seq";

        // Named parameters org_code, audit_code and smd_code are bound from dataRow itself.
        DataTable dsMd = masterDaoHelper.select(sql, dataRow);

        BusinessAssertion.isFalse(dsMd.isEmpty(), checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"smd_code", "audit_code"}));

        DataRow dsMdFirstRow = dsMd.get(0);
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");

        // Because of the ordering, a finished first row means every row for this model is
        // finished. For example, qty 3 and cmp_qty 3 is rejected with eam.msg.0077.
        flag = NumberUtils.lessEqual(qty, cmpQty);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0077", new Object[]{dsMdFirstRow.getString("audit_code"), dsMdFirstRow.getString("smd_code")}));

        // Both values are cached for spareWarehousing, which inserts against the first row and
        // advances through dsmd as rows fill up.
        dataRow.setObject(DS_MD_FIRST_ROW, dsMdFirstRow);
        dataRow.setObject("dsmd", dsMd);
    }

    /**
     * 校验库位编码
     */
    public void checkStorelocCode(DataRow dataRow) {
        checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(dataRow, "store_code", 3L, String.class);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);

        String sql = "select bs_storeloc.store_code,bs_storeloc.storeloc_code,bs_storeloc.is_swh_loc,bs_storeloc.swh_dev_code,bs_storeloc.is_valid,"
                + "bs_swh_dmd.swh_dmd_type, bs_swh_dmd.swh_dmd_code \n" + "from bs_storeloc \n"
                + "left join bs_swh_dev on bs_storeloc.swh_dev_code = bs_swh_dev.swh_dev_code \n"
                + "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code \n"
                + "where bs_storeloc.org_code=:org_code and bs_storeloc.storeloc_code=:storeloc_code and bs_storeloc.store_code = :store_code";

        // selectOne yields null when no location matches store, location and org, and that case is
        // turned into an undefined-column error.
        DataRow storelocRow = masterDaoHelper.selectOne(sql, dataRow);
        BusinessAssertion.isFalse(storelocRow == null,
                checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"storeloc_code", "store_code", "org_code"}));

        // The location must carry is_valid "y"; any other value, including null, is rejected as
        // not enabled.
        boolean isValid = "y".equals(storelocRow.getString("is_valid"));
        BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(dataRow, new String[]{"storeloc_code", "store_code", "org_code"}));

        // Extra rules apply only to locations flagged is_swh_loc "y" whose joined demand type is
        // present.
        if ("y".equals(storelocRow.getString("is_swh_loc")) && storelocRow.existsAndNotEmpty("swh_dmd_type")) {
            // Demand types 1 and 4 are always refused. Any other type is refused unless
            // BsUtils.allowScanStorelocForSwhDmdType permits scanning it.
            boolean flag = 1 == storelocRow.getInt("swh_dmd_type") || 4 == storelocRow.getInt("swh_dmd_type");

            if (!flag) {
                flag = !BsUtils.allowScanStorelocForSwhDmdType(storelocRow.getInt("swh_dmd_type"));
            }

            if (flag) {
                // The type's display name is looked up only to build the bs.msg.2392 message.
                String swhDmdTypeName = columnMapHelper.getColumnValueName("swh_dmd_type", storelocRow.getInt("swh_dmd_type"));
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2392", new Object[]{storelocRow.getString("storeloc_code"),
                        storelocRow.getString("swh_dmd_code"), swhDmdTypeName}));
            }
        }
    }

    /**
     * 检查备件编码是否重复
     */
    public void checkSpareCodeIsRepeat(DataRow dataRow) {
        checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        // Reads sid, which checkSpareCode sets beforehand, and audit_code, which this method does
        // not check itself.
        String sql = "select smd_code from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code and spare_code=:sid";

        DataRow dsSpareDt = masterDaoHelper.selectOne(sql, dataRow);
        // No row means the code has not yet been scanned into this audit.
        if (dsSpareDt == null) {
            sql = "select smd_code from bs_spare where org_code=:org_code and spare_code = :sid";

            // A code that already exists in the bs_spare master is rejected with eam.msg.0263.
            Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0263", new Object[]{dataRow.getString("sid")}));

            DataRow lpnParam = DataRowImpl.create();
            lpnParam.setString("org_code", dataRow.getString("org_code"));
            lpnParam.setString("lpn", dataRow.getString("sid"));
            // The lpn registration is optional. Without one, the code passes as a new spare.
            DataRow lpnReg = checkHelper.checkData("eam_lpn_reg", lpnParam, 0L);
            if (lpnReg == null) {
                return;
            }

            // A registered lpn must not already be marked used.
            boolean isLpnUsed = "y".equals(lpnReg.getString("is_lpn_used"));
            BusinessAssertion.isFalse(isLpnUsed, messageHelper.getAsFormat("eam.msg.0369", new Object[]{lpnReg.getString("lpn")}));

            // The registered model must equal the scanned smd_code. smd_code is dereferenced here,
            // so it must be present.
            boolean smdBool = dataRow.getString("smd_code").equals(lpnReg.getString("eam_model_code"));
            BusinessAssertion.isTrue(smdBool,
                    messageHelper.getAsFormat("eam.msg.0370", new Object[]{lpnReg.getString("lpn"), lpnReg.getString("eam_model_code")}));

            // The registration's eam_model_src is then checked against 3 through checkStat.
            checkHelper.checkStat(lpnReg, "lpn", "eam_model_src", 3);
        } else if (dsSpareDt.getString("smd_code").equals(dataRow.getString("smd_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0071", new Object[]{dataRow.getString("sid")}));
        } else {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0072", new Object[]{dataRow.getString("sid"), dataRow.getString("smd_code")}));
        }
    }

    /**
     * 校验备件编码，料站类备件另校验编码格式与后缀
     */
    public void checkSpareCode(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);
        String spareCode = checkHelper.checkParamsAndGetValue(dataRow, "spare_code", 3L, String.class);

        // For non-feeder spares the whole scanned code is the spare code.
        String sid = spareCode;

        // 备件盘点单明细 验证
        checkAuditBillDetail(dataRow);
        DataRow dsMdFirstRow = dataRow.getObject(DS_MD_FIRST_ROW, DataRow.class);
        // smd_type 2 marks feeder-type spares, whose scanned code is a prefix plus a suffix.
        if (dsMdFirstRow.getInt("smd_type") == 2) {
            // 料站编码拆分为前缀(备件编码)与后缀
            boolean correct = smtEquipCommonService.isFeederCodeFormatCorrect(spareCode);
            BusinessAssertion.isTrue(correct, messageHelper.getAsFormat("bs.msg.2601"));

            sid = smtEquipCommonService.getFeederCodePrefix(spareCode);
            String feederSfx = smtEquipCommonService.getFeederCodeSuffix(spareCode);

            DataRow dsFedParam = DataRowImpl.create();
            dsFedParam.setObject("org_code", orgCode);
            dsFedParam.setObject("smd_code", smdCode);

            // Builds the suffixes allowed for this model. An empty feed_sfx_0 becomes '0', and
            // feed_sfx_1 is null for feed_type 0 or else defaults to '1'. feed_sfx_2 is null for
            // types 0 and 1 and defaults to '2' only for type 3. feed_sfx_3 is null for type 0 and
            // defaults to '2' for type 2 and '3' for type 3. For example, feed_type 2 with nothing
            // configured allows '0', '1' and '2', plus any stored feed_sfx_2.
            String sql = "select" + "\n" + "case when feed_sfx_0 is null or feed_sfx_0 = '' " + "\n" + "then N'0' else feed_sfx_0 end feed_sfx_0," + "\n"
                    + "case when feed_type = 0 then null when feed_sfx_1 is null or feed_sfx_1 = '' " + "\n" + "then N'1' else feed_sfx_1 end feed_sfx_1," + "\n"
                    + "case when feed_type in (0, 1) then null when (feed_sfx_2 is null or feed_sfx_2 = '') and feed_type = 3 " + "\n"
                    + "then N'2' else feed_sfx_2 end feed_sfx_2," + "\n"
                    + "case when feed_type = 0 then null when (feed_sfx_3 is null or feed_sfx_3 = '') and feed_type = 2 " + "\n"
                    + "then N'2' when (feed_sfx_3 is null or feed_sfx_3 = '') and feed_type = 3 " + "\n"
                    + "then N'3' else feed_sfx_3 end feed_sfx_3" + "\n" + "from" + "\n" + "bs_spare_md_feeder" + "\n" + "where" + "\n"
                    + "org_code =:org_code and smd_code =:smd_code";

            DataRow dsFed = masterDaoHelper.selectOne(sql, dsFedParam);
            // A feeder model with no bs_spare_md_feeder row is rejected with eam.msg.0277.
            BusinessAssertion.isFalse(dsFed == null, messageHelper.getAsFormat("eam.msg.0277", new Object[]{smdCode, orgCode}));

            String feedSfx0 = dsFed.getString("feed_sfx_0");
            String feedSfx1 = dsFed.getString("feed_sfx_1");
            String feedSfx2 = dsFed.getString("feed_sfx_2");
            String feedSfx3 = dsFed.getString("feed_sfx_3");

            // feed_sfx_1..3 may be null depending on feed_type
            boolean flag = feedSfx0.equals(feederSfx) || (feedSfx1 != null && feedSfx1.equals(feederSfx))
                    || (feedSfx2 != null && feedSfx2.equals(feederSfx)) || (feedSfx3 != null && feedSfx3.equals(feederSfx));
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0278", new Object[]{spareCode, feederSfx}));
        }
        // The prefix, or the whole code for non-feeders, becomes sid for the duplicate check, the
        // insert and the lpn update.
        dataRow.setObject("sid", sid);
        // 检查编码是否重复
        checkSpareCodeIsRepeat(dataRow);
    }

    /**
     * 保存前校验
     */
    public void checkBeforeSave(DataRow params) {
        // Caches the audit detail row before the optional location check and the spare-code check.
        checkAuditBillDetail(params);
        // The location is checked only when storeloc_code was supplied.
        if (params.existsAndNotEmpty("storeloc_code")) {
            checkStorelocCode(params);
        }
        checkSpareCode(params);
    }

    /**
     * 备件扫描盘点上架
     */
    @MasterTransactional
    public void spareWarehousing(DataRow dataRow) {
        // Depends on checkBeforeSave having cached this row and sid in dataRow.
        DataRow dsMdFirstRow = dataRow.getObject(DS_MD_FIRST_ROW, DataRow.class);

        // 获取子序号
        String subSeqSql = "select \n" + "case  \n" + "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" + "end sub_seq \n" + "from \n"
                + "eam_au_spare_dt \n" + "where \n" + "org_code = :org_code \n" + "and audit_code = :audit_code and seq = :seq";

        // Binds org_code, audit_code and seq from the cached detail row, not from the request.
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, dsMdFirstRow);
        // 根据是否启用QC赋值质量状态
        int qltyStat = "y".equals(dsMdFirstRow.getString("enable_eam_qc")) ? 1 : 2;

        // 盘点上架备件
        DataRowImpl row = new DataRowImpl();
        // Each scan inserts exactly one unit (qty 1) with receipt, return and store-confirm flags
        // set to "n" and au_qc_stat 0.
        row.setObject("org_code", dsMdFirstRow.getObject("org_code"));
        row.setObject("audit_code", dsMdFirstRow.getObject("audit_code"));
        row.setObject("seq", dsMdFirstRow.getObject("seq"));
        row.setObject("sub_seq", subSeqRow.getObject("sub_seq"));
        row.setObject("smd_code", dsMdFirstRow.getString("smd_code"));
        row.setObject("spare_code", dataRow.getString("sid"));
        // qlty_stat is 1 when the line has EAM QC enabled and 2 otherwise.
        row.setObject("qlty_stat", qltyStat);
        row.setObject("store_code", dataRow.getString("store_code"));
        row.setObject("storeloc_code", dataRow.getString("storeloc_code"));
        row.setObject("qty", BigDecimal.ONE);
        row.setObject("is_eam_rcv", "n");
        row.setObject("is_eam_rtn", "n");
        row.setObject("au_qc_stat", 0);
        row.setObject("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_spare_dt", row);

        // 更新明细表已完成数量
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
        BigDecimal newCmpQty = NumberUtils.add(cmpQty, BigDecimal.ONE);

        // Passes the new cmp_qty together with the line's previous key and previous cmp_qty as
        // old_ values.
        DataRowImpl updateRow = new DataRowImpl();
        updateRow.setObject("cmp_qty", newCmpQty);
        updateRow.setObject("old_cmp_qty", cmpQty);
        updateRow.setObject("old_seq", dsMdFirstRow.getObject("seq"));
        updateRow.setObject("old_org_code", dsMdFirstRow.getObject("org_code"));
        updateRow.setObject("old_audit_code", dsMdFirstRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_dt", updateRow);

        // 更新备件整件注册表
        updateEamLpnReg(dataRow);

        // 已完成数量
        dsMdFirstRow.setNumeric("cmp_qty", newCmpQty);
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        // For example, qty 3 with cmp_qty 2 becomes 3 after this scan, so the line is full and is
        // dropped from dsmd.
        boolean flag = NumberUtils.equal(qty, newCmpQty);
        if (flag) {
            // 在明细中移除第一行
            DataTable dsMd = dataRow.getObject("dsmd", DataTable.class);
            dsMd.remove(0);
            // No rows left means every line for this model is complete.
            if (dsMd.isEmpty()) {
                dataRow.setString(IS_WAREHOUSING_DONE, "y");
                return;
            }
            DataRow newDsMdFirstRow = dsMd.get(0);
            BigDecimal newRowQty = newDsMdFirstRow.getNumeric("qty");
            BigDecimal newRowCmpQty = newDsMdFirstRow.getNumeric("cmp_qty");
            // Finished rows were sorted after unfinished ones, so a finished next row means all
            // the rest are finished too.
            boolean newRowDone = NumberUtils.lessEqual(newRowQty, newRowCmpQty);
            if (newRowDone) {
                dataRow.setString(IS_WAREHOUSING_DONE, "y");
                return;
            }
            // Otherwise the next unfinished line becomes the target of the next scan.
            dataRow.setObject(DS_MD_FIRST_ROW, dsMd.get(0));
        }
        // Reached when the line is still short or a further unfinished line remains.
        dataRow.setString(IS_WAREHOUSING_DONE, "n");
    }

    /**
     * 存在 qty > cmp_qty 且 smd_mg_type = 2 的盘点明细时返回 true
     */
    public boolean isClearAuditCode(DataRow dataRow) {
        checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);

        // True when at least one detail line of the audit still has qty > cmp_qty and its spare
        // model has smd_mg_type 2. The WHERE clause also requires the model to belong to the same
        // org as the line.
        String sql = "select 1 from eam_au_smd_dt\n" + "left join ims_org on eam_au_smd_dt.org_code = ims_org.org_code\n"
                + "left join bs_spare_md on eam_au_smd_dt.smd_code = bs_spare_md.smd_code\n" + "where \n"
                + "  eam_au_smd_dt.org_code = bs_spare_md.org_code\n" + "  and eam_au_smd_dt.qty > eam_au_smd_dt.cmp_qty\n"
                + "  and bs_spare_md.smd_mg_type = 2\n"
                + "  and eam_au_smd_dt.audit_code = :audit_code\n" + "  and eam_au_smd_dt.org_code = :org_code";

        return masterDaoHelper.hasData(sql, dataRow);

    }

    /**
     * 更新备件整件注册表 eam_lpn_reg 是否使用
     */
    private void updateEamLpnReg(DataRow dataRow) {
        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", dataRow.getString("org_code"));
        lpnParam.setString("lpn", dataRow.getString("sid"));
        DataRow lpnReg = checkHelper.checkData("eam_lpn_reg", lpnParam, 0L);

        // Only a registered lpn still marked "n" is updated, so repeated calls leave an
        // already-used registration unchanged.
        if ((lpnReg != null) && "n".equals(lpnReg.getString("is_lpn_used"))) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("is_lpn_used", "y");
            // Records the current request user and the database server time as the user and time
            // of use.
            updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
            // The old_ values carry the registration's previous state and key next to the new
            // values.
            updateRow.setObject("old_is_lpn_used", "n");
            updateRow.setObject("old_used_by", lpnReg.getObject("used_by"));
            updateRow.setObject("old_org_code", lpnReg.getObject("org_code"));
            updateRow.setObject("old_lpn", lpnReg.getObject("lpn"));
            masterDaoHelper.updateTable("eam_lpn_reg", updateRow);
        }
    }
}
