/*
 * Supports issuing tools against an audit document by scanning tool codes. getIssueDetailList
 * lists the audit's unfinished detail rows in stores the current user may use, and
 * getRecommendInfo marks each row with a candidate tool. checkMtoolCode validates a scanned tool
 * against the audit, its own status and its model's scrap limits, then places the matching fresh
 * detail row into the caller's mmd_dt_table. insertMtoolIssue then books that one tool as issued
 * inside a transaction and reports through is_warehousing_done whether work remains. The params
 * DataRow is the shared state: insertMtoolIssue reads the first row of mmd_dt_table, which
 * getMtoolCodeShowInfo arranges during the scan check.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from injected helpers; every method works only on the DataRow it is given and on
 * the database through masterDaoHelper.
 */
public class EamIssueReqBillService extends BaseService {

    /**
     * Key under which the detail table travels, both in getIssueDetailList's result and in the
     * caller's params between scan and save.
     */
    public static final String MMD_DT_TABLE = "mmd_dt_table";
    /**
     * Key of the "y"/"n" flag that insertMtoolIssue leaves in params; "y" only when no unfinished
     * detail row is left for the audit.
     */
    public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";

    /**
     * Used here only to generate the transaction code for each eam_mmd_trans row.
     */
    @Autowired
    private BsService bsService;

    /**
     * Formats the server time passed as :now to the recommendation query.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Hooks for custom check and save logic; each hook receives a copy of params, and its output
     * is merged back into params.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 查询盘点单未完成的领用出库明细（仅限当前用户有权限的仓库）
     */
    public DataRow getIssueDetailList(DataRow params) {

        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);

        DataRow row = DataRowImpl.create();
        row.setString("org_code", orgCode);
        row.setString("audit_code", auditCode);
        // The current user's code is matched against bs_store_power rows with ref_obj_type 1 to
        // restrict stores.
        row.setString("ref_obj_code", requestHelper.getUser().getUserCode());

        // tmp_valid_store holds the user's valid permitted stores in the org, but the NOT EXISTS
        // branch falls back to every store of the org when the user has no valid permission row at
        // all. Only rows with qty > cmp_qty are returned, and uncmp_qty is the remainder; for
        // example, qty 5 and cmp_qty 3 give 2. The recommend columns are placeholders that
        // getRecommendInfo overwrites.
        String sql = "with tmp_all_store as (\n" +
                "select org_code, store_code, store_name, ppt_type\n" +
                "from bs_store\n" +
                "where org_code = :org_code \n" +
                "), \n" +
                "tmp_store_fp as (\n" +
                "select a.store_code, b.store_name\n" +
                "from bs_store_power a\n" +
                "inner join tmp_all_store b on a.org_code = b.org_code and a.store_code = b.store_code\n" +
                "where a.ref_obj_type = 1 and a.ref_obj_code = :ref_obj_code and a.is_valid='y' \n" +
                "  ),\n" +
                "  tmp_valid_store as (\n" +
                "select store_code, store_name\n" +
                "from tmp_store_fp\n" +
                "union all\n" +
                "select store_code, store_name\n" +
                "from tmp_all_store\n" +
                "where not exists( select \t1 from \ttmp_store_fp)\n" +
                "  )\n" +
                "  select a.seq,a.org_code,a.mmd_code,a.store_code,a.qty,a.cmp_qty,a.qty-a.cmp_qty uncmp_qty,b.mmd_name,b.mmd_type,c.store_name,'1' as recommend_info,'2' as recommend_info_bool\n" +
                "from eam_au_mmd_dt a\n" +
                "inner join bs_mtool_md b on a.org_code = b.org_code and a.mmd_code = b.mmd_code\n" +
                "inner join tmp_valid_store c on a.store_code = c.store_code\n" +
                "where a.org_code = :org_code and a.audit_code = :audit_code and a.qty>a.cmp_qty\n" +
                "order by a.mmd_code\n";

        DataTable dataTable = masterDaoHelper.select(sql, row);
        // The table is attached before the loop; the loop mutates its rows in place, so the result
        // sees the recommendation fields.
        result.setObject(MMD_DT_TABLE, dataTable);
        for (DataRow dataRow : dataTable.getRows()) {
            this.getRecommendInfo(dataRow);
        }

        return result;
    }

    /**
     * Looks for one idle tool of the same model in the same store: loc_stat 1, mtool_stat 0, and
     * below both scrap limits, where a limit of 0 means no limit. It sets recommend_info_bool to
     * "y" or "n". On a hit it sets recommend_info to "store / storeloc" and recommend_code to the
     * tool code. On a miss recommend_info keeps the SQL placeholder.
     */
    public void getRecommendInfo(DataRow dataRow) {
        String sql = "select a.store_code,a.storeloc_code,a.mtool_code\n" +
                "  from bs_mtool a \n" +
                "    inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n" +
                "  where b.org_code=:org_code\n" +
                "    and b.mmd_code=:mmd_code\n" +
                "    and a.store_code=:store_code\n" +
                "    and a.loc_stat=1\n" +
                "    and a.mtool_stat=0\n" +
                "    and (b.scrap_warn_times=0 or a.tot_used_times<b.scrap_warn_times) \n" +
                "    and (b.scrap_warn_days=0 or (to_date(:now ,'yyyy-mm-dd')-to_date(to_char(a.created_date,'yyyy-mm-dd') ,'yyyy-mm-dd'))<b.scrap_warn_days) \n";
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", dataRow.getString("org_code"));
        sqlParam.setString("mmd_code", dataRow.getString("mmd_code"));
        sqlParam.setString("store_code", dataRow.getString("store_code"));
        // Server time is passed as text and read back with the yyyy-mm-dd mask, as is
        // created_date, so the subtraction counts whole days. With scrap_warn_days 30, a tool
        // created 30 days ago gives 30, which is not below 30, so it is excluded.
        sqlParam.setString("now", formatHelper.formatDate(masterDaoHelper.getServerDateTime()));
        // Only one row is used even if several tools qualify: whichever row selectOne returns.
        DataRow recommendRow = masterDaoHelper.selectOne(sql, sqlParam);
        if (recommendRow == null) {
            dataRow.setString("recommend_info_bool", "n");
        } else {
            dataRow.setString("recommend_info_bool", "y");
            dataRow.setString("recommend_info", recommendRow.getString("store_code") + " / " + recommendRow.getString("storeloc_code"));
            dataRow.setString("recommend_code", recommendRow.getString("mtool_code"));
        }
    }


    /**
     * 盘点单+工装条码扫码校验
     */
    public void checkMtoolCode(DataRow params) {
        // All three inputs are read through checkHelper before any lookup.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        String mtoolCode = checkHelper.checkParamsAndGetValue(params, "mtool_code", 3L, String.class);

        DataRow p = DataRowImpl.create();
        p.setString("model_code", "eam_au_mmd_hd");
        p.setString("audit_code", auditCode);
        p.setString("org_code", orgCode);
        p.setLong("check_type", 521L);
        // The audit header is validated first, so a bad audit code fails before the tool is
        // examined.
        this.checkHelper.checkData(p);

        DataRow param = DataRowImpl.create();
        param.setString("model_code", "bs_mtool");
        param.setString("mtool_code", mtoolCode);
        param.setString("org_code", orgCode);
        param.setLong("check_type", 9L);
        // The returned tool row supplies status, store, model, usage count and creation date for
        // every later check.
        DataRow dsLpn = this.checkHelper.checkData(param);

        // These are the same idle conditions the recommendation query uses: mtool_stat 0 and
        // loc_stat 1. The tool must also sit in a store.
        this.checkHelper.checkStat(dsLpn, "mtool_code", "mtool_stat", 0);
        this.checkHelper.checkStat(dsLpn, "mtool_code", "loc_stat", 1);
        BusinessAssertion.isNotBlank(dsLpn.getString("store_code"),
                messageHelper.getAsFormat("eam.msg.0178", mtoolCode));

        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("audit_code", auditCode);
        dtParam.setString("org_code", orgCode);
        dtParam.setString("mmd_code", dsLpn.getString("mmd_code"));

        String sql = "select mmd_code,store_code,cmp_qty,qty from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code and mmd_code=:mmd_code";
        // The audit must have at least one detail row for the tool's model, otherwise eam.msg.0176
        // is raised.
        DataTable dmmd = masterDaoHelper.select(sql, dtParam);
        BusinessAssertion.isFalse(dmmd.isEmpty(), messageHelper.getAsFormat("eam.msg.0176", mtoolCode, dsLpn.getString("mmd_code"), auditCode));
        // Detail rows are matched on the concatenation of model code and store code, so the tool's
        // store must be one the audit lists for that model.
        String key = dsLpn.getString("mmd_code") + dsLpn.getString("store_code");
        boolean flag = dmmd.stream().anyMatch(item ->
                key.equals(item.getString("mmd_code") + item.getString("store_code")));
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0177", mtoolCode, dsLpn.getString("store_code"), dsLpn.getString("mmd_code")));
        // get(0) cannot fail here because the anyMatch assertion above proved at least one row
        // matches.
        DataRowImpl dmmdRow = dmmd.stream().filter(item ->
                key.equals(item.getString("mmd_code") + item.getString("store_code"))).collect(Collectors.toList()).get(0);
        // A detail row that is already complete is refused; for example, qty 2 with cmp_qty 2
        // raises eam.msg.0179.
        boolean qtyBool = NumberUtils.greaterEqual(dmmdRow.getNumeric("cmp_qty"), dmmdRow.getNumeric("qty"));
        BusinessAssertion.isFalse(qtyBool,
                messageHelper.getAsFormat("eam.msg.0179", dmmdRow.getString("mmd_code"), dmmdRow.getString("store_code")));

        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("model_code", "bs_mtool_md");
        mdParam.setString("mmd_code", dsLpn.getString("mmd_code"));
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 0L);
        // The model is looked up so its scrap limits can be checked; a missing model and a model
        // whose is_valid is not "y" raise different messages.
        DataRow mmdRow = this.checkHelper.checkData(mdParam);

        if (mmdRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0313", messageHelper.get("column.mtool_code"), mtoolCode, dsLpn.getString("mmd_code"), orgCode));
        }
        if (!"y".equals(mmdRow.getString("is_valid"))) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0394", messageHelper.get("column.mtool_code"), mtoolCode, dsLpn.getString("mmd_code"), orgCode));
        }
        long scrapWarnTimes = mmdRow.getLong("scrap_warn_times");
        long scrapWarnDays = mmdRow.getLong("scrap_warn_days");
        long totUsedTimes = dsLpn.getLong("tot_used_times");
        // A limit of 0 disables the check. With scrap_warn_times 100, a tool used 100 times is
        // rejected and one used 99 times passes, mirroring the < test in the recommendation SQL.
        boolean timesBool = totUsedTimes >= scrapWarnTimes && scrapWarnTimes > 0;
        BusinessAssertion.isFalse(timesBool, messageHelper.getAsFormat("eam.msg.0301", messageHelper.get("column.mtool_code"), mtoolCode, totUsedTimes, scrapWarnTimes));

        Date createdDate = dsLpn.getDate("created_date");
        // The day limit follows the same rule, with days counted from the tool's creation to the
        // server time.
        long countDay = CoreUtils.differenceOfDays(createdDate, masterDaoHelper.getServerDateTime());
        boolean dayBool = countDay >= scrapWarnDays && scrapWarnDays > 0;
        BusinessAssertion.isFalse(dayBool, messageHelper.getAsFormat("eam.msg.0302", messageHelper.get("column.mtool_code"), mtoolCode, countDay, scrapWarnDays));

        // These values are written into params so the custom hook and getMtoolCodeShowInfo can
        // find the scanned tool's detail row.
        params.setObject("mmd_code", dsLpn.getObject("mmd_code"));
        params.setObject("store_code", dsLpn.getObject("store_code"));
        // 非标准接口方案，调出API
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForMtoolOutApi(inParams, outParams, 0);
            // 将出参的数据放到参数对象中
            params.addAll(outParams);
        });
        // This runs after the custom hook, so any model or store values the hook puts into params
        // decide which detail row is chosen.
        this.getMtoolCodeShowInfo(params);
    }

    /**
     * Needs mmd_dt_table in params. It reloads the open detail list with the same params and fails
     * with eam.msg.0078 if the list is empty. The row matching model plus store replaces the first
     * row of the caller's table and gets rownum set to its index in the fresh list; for example, a
     * match at the third row gives "2". With no match the caller's table is left unchanged.
     */
    private void getMtoolCodeShowInfo(DataRow params) {
        DataTable mmdDtTable = params.getObject(MMD_DT_TABLE, DataTable.class);
        DataRow result = getIssueDetailList(params);
        DataTable dataTable = result.getObject(MMD_DT_TABLE, DataTable.class);
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            StringBuilder builder = new StringBuilder();
            builder.append(row.getString("mmd_code"));
            builder.append(row.getString("store_code"));
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append(params.getString("mmd_code"));
            paramBuilder.append(params.getString("store_code"));
            if (builder.toString().equals(paramBuilder.toString())) {
                // Removing the first row before appending means a one-row table ends up holding
                // only the scanned detail, which insertMtoolIssue later reads as row 0.
                mmdDtTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                mmdDtTable.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * 保存接口：盘点单扫码一次提交一个工装条码的领用出库
     *
     * @param params org_code 组织编码 mtool_code 工装条码 audit_code 盘点单号 mmd_dt_table 当前明细
     */
    @MasterTransactional
    public void insertMtoolIssue(DataRow params) {
        // Inputs are read without validation, so this relies on checkMtoolCode having been run
        // with the same params.
        String mtoolCode = params.getString("mtool_code");
        String orgCode = params.getString("org_code");
        String auditCode = params.getString("audit_code");
        Date now = masterDaoHelper.getServerDateTime();
        DataTable dataTable = params.getObject(MMD_DT_TABLE, DataTable.class);
        DataRow mmdDtDataRow = dataTable.get(0);

        // 查询工装条码
        DataRow mtoolParam = DataRowImpl.create();
        mtoolParam.setString("model_code", "bs_mtool");
        mtoolParam.setString("mtool_code", mtoolCode);
        mtoolParam.setString("org_code", orgCode);
        mtoolParam.setLong("check_type", 9L);
        // The tool and its model are re-read here rather than taken from params, so the stored
        // store, location and model are used for every write.
        DataRow mtoolRow = checkHelper.checkData(mtoolParam);

        // 查询工装条码模型
        DataRow mmdParam = DataRowImpl.create();
        mmdParam.setString("model_code", "bs_mtool_md");
        mmdParam.setString("mmd_code", mtoolRow.getString("mmd_code"));
        mmdParam.setString("org_code", orgCode);
        mmdParam.setLong("check_type", 9L);
        DataRow mmdRow = checkHelper.checkData(mmdParam);

        // 盘点单明细序号
        String seqSql = "select seq,eam_rcv_stat,cmp_qty from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code and mmd_code=:mmd_code and store_code = :store_code";
        DataRow seqParam = DataRowImpl.create();
        seqParam.setString("org_code", orgCode);
        seqParam.setString("audit_code", auditCode);
        seqParam.setString("mmd_code", mmdRow.getString("mmd_code"));
        seqParam.setString("store_code", mtoolRow.getString("store_code"));
        // The detail row is found by the tool's own store and model; its seq links the new tool
        // row and the transaction to it.
        DataRow auMmdDtRow = masterDaoHelper.selectOne(seqSql, seqParam);

        long seq = auMmdDtRow.getLong("seq");
        // 盘点明细子表（工装条码明细表）序号;
        String subSeqSql = "select\n" +
                "case \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1\n" +
                "end sub_seq\n" +
                "from\n" +
                "eam_au_mtool_dt\n" +
                "where\n" +
                "org_code = :org_code\n" +
                "and audit_code = :audit_code\n" +
                "and seq = :seq";
        // The shared parameter row gains seq. The SQL returns max(sub_seq)+1, or 1 when the detail
        // has no tool rows yet; for example, existing 1 and 2 give 3.
        seqParam.setLong("seq", seq);
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, seqParam);
        int subSeq = subSeqRow.getInt("sub_seq");

        DataRow mtoolDtRow = DataRowImpl.create();
        mtoolDtRow.setObject("org_code", orgCode);
        mtoolDtRow.setObject("audit_code", auditCode);
        mtoolDtRow.setObject("seq", seq);
        mtoolDtRow.setObject("sub_seq", subSeq);
        mtoolDtRow.setObject("mmd_code", mmdRow.getString("mmd_code"));
        mtoolDtRow.setObject("mtool_code", mtoolCode);
        mtoolDtRow.setObject("qlty_stat", 2);
        mtoolDtRow.setObject("store_code", mtoolRow.getObject("store_code"));
        mtoolDtRow.setObject("storeloc_code", mtoolRow.getObject("storeloc_code"));
        mtoolDtRow.setObject("qty", BigDecimal.ONE);
        mtoolDtRow.setObject("is_eam_rcv", "n");
        mtoolDtRow.setObject("is_eam_rtn", "n");
        mtoolDtRow.setObject("au_qc_stat", 0);
        mtoolDtRow.setObject("is_store_cfm", "n");
        // Each scan adds exactly one tool row with qty 1 and the flags starting at "n" or 0.
        masterDaoHelper.insertTable("eam_au_mtool_dt", mtoolDtRow);

        // 更新盘点单明细的完成数量和领用状态
        int eamRcvStat = auMmdDtRow.getInt("eam_rcv_stat");
        // Status 2 becomes 1 once a tool is issued; any other status is kept as read.
        int newEamRcvStat = eamRcvStat == 2 ? 1 : eamRcvStat;
        DataRow updateRow = DataRowImpl.create();
        // The completed count grows by one per scan, e.g. 3 becomes 4; the old_ keys carry the row
        // key and the values read above.
        updateRow.setObject("cmp_qty", NumberUtils.add(auMmdDtRow.getNumeric("cmp_qty"), BigDecimal.ONE));
        updateRow.setObject("eam_rcv_stat", newEamRcvStat);
        updateRow.setObject("old_eam_rcv_stat", eamRcvStat);
        updateRow.setObject("old_cmp_qty", auMmdDtRow.getObject("cmp_qty"));
        updateRow.setObject("old_seq", seq);
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_audit_code", auditCode);
        masterDaoHelper.updateTable("eam_au_mmd_dt", updateRow);


        // 没有待领料的明细,将单据状态设置为3;
        String sqlDt3 = "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code and (enable_eam_rcv='y' or enable_eam_rtn='y' or qty>cmp_qty)";
        Boolean hasData = masterDaoHelper.hasData(sqlDt3, params);
        if (!hasData) {
            DataRow hdDataRow = DataRowImpl.create();
            hdDataRow.setObject("audit_stat", 3);
            hdDataRow.setObject("old_org_code", orgCode);
            hdDataRow.setObject("old_audit_stat", 2);
            hdDataRow.setObject("old_audit_code", auditCode);
            masterDaoHelper.updateTable("eam_au_mmd_hd", hdDataRow);
            this.insertLog(params, hdDataRow, "audit_code");
        }

        // bs_mtool表：位置状态改为2，库位置空
        DataRow mtoolUpdateDataRow = DataRowImpl.create();
        mtoolUpdateDataRow.setObject("loc_stat", 2);
        mtoolUpdateDataRow.setNull("storeloc_code");
        mtoolUpdateDataRow.setObject("old_loc_stat", 1);
        mtoolUpdateDataRow.setObject("old_storeloc_code", mtoolRow.getObject("storeloc_code"));
        mtoolUpdateDataRow.setObject("old_mtool_code", mtoolCode);
        mtoolUpdateDataRow.setObject("old_org_code", orgCode);
        masterDaoHelper.updateTable("bs_mtool", mtoolUpdateDataRow);
        this.insertLog(mtoolRow, mtoolUpdateDataRow, "mtool_code");

        // 插入事务表一行数据
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // The transaction code is generated from the BS_TRX_CODE rule for this org.
        String aTrxCode = bsService.createCode(codeParams);

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        // 自动生成
        transDataRow.setObject("trx_code", aTrxCode);
        transDataRow.setObject("seq", 1);
        // EAM领用出库TRX_TYPE=EAM0004
        transDataRow.setObject("trx_type", "EAM0004");
        // 当前时间
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject("mmd_code", mtoolRow.getObject("mmd_code"));
        transDataRow.setObject("mtool_code", mtoolRow.getObject("mtool_code"));
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", mtoolRow.getObject("store_code"));
        // 数量=1
        transDataRow.setObject("qty", BigDecimal.ONE);

        // The transaction points back to the audit and detail line that caused the issue.
        transDataRow.setObject("src_trx_code", auditCode);
        transDataRow.setObject("src_trx_seq", seq);
        masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
        // 非标准接口方案，调出API
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForMtoolOutApi(inParams, outParams, 0);
            // 将出参的数据放到参数对象中
            params.addAll(outParams);
        });
        params.setString("mmd_code", mtoolRow.getString("mmd_code"));
        params.setString("store_code", mtoolRow.getString("store_code"));
        // storeloc_code comes from the tool row read before the update, so the response shows the
        // location the tool was taken from.
        params.setString("storeloc_code", mtoolRow.getString("storeloc_code"));
        params.setString("mmd_name", mmdRow.getString("mmd_name"));
        // Compares the caller's current row quantity with the new completed count. For qty 3 and
        // new count 2, the row shows 2 and the flag is "n". For qty 3 and new count 3, the open
        // list is reloaded: the flag is "y" if it is empty, otherwise the remaining rows replace
        // mmd_dt_table and the flag is "n".
        BigDecimal newCmpQty = updateRow.getNumeric("cmp_qty");
        BigDecimal qty = mmdDtDataRow.getNumeric("qty");
        boolean flag = NumberUtils.lessEqual(qty, newCmpQty);
        if (!flag) {
            mmdDtDataRow.setObject("cmp_qty", newCmpQty);
            params.setString(IS_WAREHOUSING_DONE,"n");
        } else {
            DataRow mmdDtOutList = getIssueDetailList(params);
            DataTable mmdDtTable = mmdDtOutList.getObject(MMD_DT_TABLE, DataTable.class);
            if (mmdDtTable.isEmpty()) {
                params.setString(IS_WAREHOUSING_DONE,"y");
            } else {
                params.setObject(MMD_DT_TABLE, mmdDtTable);
                params.setString(IS_WAREHOUSING_DONE,"n");
            }
        }
    }

    /**
     * Writes one log entry of type "m" holding the update row, with doc_code taken from the
     * codeName column of dataRow, e.g. the audit code for the header or the tool code for
     * bs_mtool.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }

}
