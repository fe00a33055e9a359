/*
 * Supports issuing spare-part barcodes against an audit document, one barcode at a time.
 * getSmdDtOutList lists the audit's detail lines that still have quantity to issue and attaches a
 * suggested barcode to each through getRecommendInfo. checkSpareCode validates a scanned barcode
 * against its spare record, the audit detail lines and the part-master warning limits, then writes
 * sid, smd_code and store_code into the page row and reshapes the page table. insertSpareIssue
 * reads those values and the page table's first row. It then records the issue, raises cmp_qty,
 * may close the header, takes the spare off its location and writes a transaction. The page
 * DataRow, with its smd_dt_table, is the state carried between these calls, so they are used in
 * that order.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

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
 * Page rows flow in and out of every public method; checkSpareCode and insertSpareIssue also write
 * their results back into the row they receive.
 */
public class EamSpareOutBillService extends BaseService {

    /**
     * Key under which the list of open audit detail lines travels in result and page rows.
     */
    public static final String SMD_DT_TABLE = "smd_dt_table";
    /**
     * Key of the "y"/"n" flag that insertSpareIssue sets to tell the page whether the whole audit
     * has been issued.
     */
    public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";

    /**
     * Used both to look up the spare record by barcode and to generate the transaction code.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private FormatHelper formatHelper;

    /**
     * Supplies the custom check and save hooks that run after the built-in logic.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 查询所有未出库smdd
     * 
     * @param params 页面参数
     */
    public DataRow getSmdDtOutList(DataRow params) {
        // Both codes are read through checkHelper.checkParamsAndGetValue; the current user's code
        // is added to narrow the stores the user may see.
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        DataRow row = DataRowImpl.create();
        row.setString("org_code", orgCode);
        row.setString("audit_code", auditCode);
        row.setString("user_code", requestHelper.getUser().getUserCode());
        // The CTEs pick the stores the user has valid power rows for (ref_obj_type 1). When the
        // user has none, the union with not exists falls back to every store of the org. Only
        // lines with qty > cmp_qty and smd_mg_type 2 are returned, and uncmp_qty is their
        // difference, e.g. qty 5 and cmp_qty 3 give 2. The constant recommend_info values are
        // defaults that getRecommendInfo may overwrite.
        String sql = "with tmp_all_store as ( \n" +
                "    select org_code,store_code,store_name, ppt_type from bs_store where org_code =:org_code \n" +
                "),  \n" +
                "tmp_store_fp as ( \n" +
                "select a.store_code,b.store_name from bs_store_power a  \n" +
                "  inner join tmp_all_store b on a.org_code = b.org_code and a.store_code=b.store_code  \n" +
                "where a.ref_obj_type =1 and a.ref_obj_code =:user_code and a.is_valid='y'), \n" +
                "tmp_valid_store as ( \n" +
                "    select store_code,store_name from tmp_store_fp \n" +
                "    union all  \n" +
                "    select store_code,store_name from tmp_all_store  \n" +
                "where not exists(select 1 from tmp_store_fp) \n" +
                ") \n" +
                "select a.seq,a.org_code,a.smd_code,a.store_code,a.qty,a.cmp_qty,a.qty-a.cmp_qty uncmp_qty,b.smd_name,b.smd_type,c.store_name,'1' as recommend_info,'2' as recommend_info_bool\n" +
                "  from eam_au_smd_dt a \n" +
                "    inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code \n" +
                "    inner join tmp_valid_store c on a.store_code=c.store_code  \n" +
                "  where a.org_code=:org_code \n" +
                "    and a.audit_code=:audit_code \n" +
                "    and a.qty>a.cmp_qty \n" +
                "    and b.smd_mg_type=2 \n" +
                "  order by a.smd_code";

        DataTable dataTable = masterDaoHelper.select(sql, row);
        result.setObject(SMD_DT_TABLE, dataTable);
        // One recommendation query runs per returned line, and each row is filled in place inside
        // the table already stored in result.
        for (DataRow dataRow : dataTable.getRows()) {
            getRecommendInfo(dataRow);
        }
        return result;
    }

    /**
     * 备件条码校验
     * 
     */
    public void checkSpareCode(DataRow dataRow) {
        // 商户编码
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        // 审计单编码
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);
        // 备件条码
        String spareCode = checkHelper.checkParamsAndGetValue(dataRow, "spare_code", 3L, String.class);

        /** 校验状态 */
        // 检查出库单EAM_AU_SMD_HD的状态
        DataRow p = DataRowImpl.create();
        // The audit header must pass checkHelper.checkData for this model and check type before
        // any barcode check runs.
        p.setString("model_code", "eam_au_smd_hd");
        p.setString("audit_code", auditCode);
        p.setString("org_code", orgCode);
        p.setLong("check_type", 521L);
        checkHelper.checkData(p);

        /** 校验业务字段 */
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("spare_code", spareCode);
        // BS_SPARE校验和查询
        DataRow bsGetSpare = bsService.bsGetSpareDataRow(params);
        // A missing dsspare row means the barcode is unknown for this org, and that stops the
        // scan.
        DataRow dsLpn = bsGetSpare.getObject("dsspare", DataRow.class);
        BusinessAssertion.isFalse(dsLpn == null,
                checkHelper.getColumnUndefinedMsg(dataRow, new String[] { "spare_code", "org_code" }));
        // Only a spare_stat of 0 is accepted, and the next check only accepts loc_stat 1.
        boolean spareStatBool = dsLpn.getInt("spare_stat") != 0;
        BusinessAssertion.isFalse(spareStatBool,
                checkHelper.getColumnStatNotOptMsg(dsLpn, "spare_code", "spare_stat"));
        // 条码: 校验状态
        // 1. 仓库位置bs_spare的loc_stat = 1 | 已上架
        boolean locStatBool = dsLpn.getInt("loc_stat") != 1;
        BusinessAssertion.isFalse(locStatBool,
                checkHelper.getColumnStatNotOptMsg(dsLpn, "spare_code", "loc_stat"));
        // 4. 条码的仓库位置bs_spare的store_code为空不可以
        BusinessAssertion.isNotBlank(dsLpn.getString("store_code"),
                messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.spare_code"),
                        spareCode));

        // 5. 备件条码扫描，找到此条码bs_spare的smd_code字段,到这个表eam_au_smd_dt找对应smd_code且audit_code是传进来的,如果一条都没有，提示不在审计范围
        DataRow auSmdDtParam = DataRowImpl.create();
        auSmdDtParam.setString("audit_code", auditCode);
        auSmdDtParam.setString("org_code", orgCode);
        auSmdDtParam.setString("smd_code", dsLpn.getString("smd_code"));
        // Every detail line of this audit for the barcode's part number is fetched; an empty
        // result means the part is outside the audit.
        String sql = "select smd_code,store_code,cmp_qty,qty from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and smd_code=:smd_code";
        DataTable dsmd = masterDaoHelper.select(sql, auSmdDtParam);
        BusinessAssertion.isTrue(dsmd.isNotEmpty(),
                messageHelper.getAsFormat("eam.msg.0142",
                        spareCode,
                        dsLpn.getString("smd_code"),
                        auditCode));

        // 5. 条码的仓库位置bs_spare的store_code不在出库单的范围
        String str = dsLpn.getString("smd_code") + dsLpn.getString("store_code");
        boolean flag = dsmd.stream()
                .anyMatch(item -> str.equals(item.getString("smd_code") + item.getString("store_code")));

        BusinessAssertion.isTrue(flag,
                messageHelper.getAsFormat("eam.msg.0138",
                        spareCode,
                        dsLpn.getString("store_code"),
                        dsLpn.getString("smd_code")));

        // 6. 如果在eam_au_smd_dt中对应行的cmp_qty >= qty，就不能继续添加实物，提示：物料xxxx仓库xxxx的数量已满

        DataRowImpl dsmdRow = dsmd.stream()
                .filter(item -> str.equals(item.getString("smd_code") + item.getString("store_code")))
                .collect(Collectors.toList()).get(0);
        // The earlier anyMatch assertion guarantees at least one row passes the filter, so get(0)
        // has a row. A line is full when cmp_qty >= qty, e.g. qty 3 and cmp_qty 3 is rejected
        // while cmp_qty 2 passes.
        boolean qtyBool = NumberUtils.greaterEqual(dsmdRow.getNumeric("cmp_qty"), dsmdRow.getNumeric("qty"));
        BusinessAssertion.isFalse(qtyBool,
                messageHelper.getAsFormat("eam.msg.0139",
                        dsmdRow.getString("smd_code"),
                        dsmdRow.getString("store_code")));
        // 7. BS_SPARE_MD的备件报警次数、备件报警天数
        // BS_SPARE_MD检查是否存在
        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("model_code", "bs_spare_md");
        mdParam.setString("smd_code", dsLpn.getString("smd_code"));
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 0L);
        // checkData with check type 0 returns the part-master row or null. Null and an is_valid
        // other than "y" each throw their own message.
        DataRow spareMdDataRow = checkHelper.checkData(mdParam);
        if (spareMdDataRow == null) {
            throw new BusinessException(
                    messageHelper.getAsFormat("eam.msg.0313",
                            messageHelper.get("column.spare_code"),
                            spareCode,
                            dsLpn.getString("smd_code"),
                            orgCode));
        } else if (!"y".equals(spareMdDataRow.getString("is_valid"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("eam.msg.0394",
                            messageHelper.get("column.spare_code"),
                            spareCode,
                            dsLpn.getString("smd_code"),
                            orgCode));
        }

        long scrapWarnTimes = spareMdDataRow.getLong("scrap_warn_times");
        long scrapWarnDays = spareMdDataRow.getLong("scrap_warn_days");
        // 报警次数 = 0 时不控制报警
        // 条码：bs_spare的tot_used_times字段 >= 报警次数 就不行
        long totUsedTimes = dsLpn.getLong("tot_used_times");
        // A limit of 0 turns the check off. Otherwise usage equal to or above it is rejected, e.g.
        // limit 10 with tot_used_times 10 fails and 9 passes.
        boolean timesBool = totUsedTimes >= scrapWarnTimes && scrapWarnTimes > 0l;
        BusinessAssertion.isFalse(timesBool,
                messageHelper.getAsFormat("eam.msg.0301",
                        messageHelper.get("column.spare_code"),
                        spareCode,
                        totUsedTimes,
                        scrapWarnTimes));

        // 报警天数：= 0 时不控制报警
        // 条码：bs_spare的created_date到今天的天数 >= 报警天数，就不行
        Date createdDate = dsLpn.getDate("created_date"); // bs_spare的create_date
        // The age is counted from the spare's created_date to the database server's time, not the
        // app server's. With scrap_warn_days 30, an age of 30 days fails and 29 passes, and 0
        // again disables the check.
        long countDay = CoreUtils.differenceOfDays(createdDate, masterDaoHelper.getServerDateTime());

        boolean dayBool = countDay >= scrapWarnDays && scrapWarnDays > 0l;
        BusinessAssertion.isFalse(dayBool,
                messageHelper.getAsFormat("eam.msg.0302",
                        messageHelper.get("column.spare_code"),
                        spareCode,
                        countDay,
                        scrapWarnDays));

        // 设置返回参数
        dataRow.setObject("sid", dsLpn.getObject("spare_code"));
        // These values are written back into the caller's row; sid carries the spare code that
        // insertSpareIssue later reads.
        dataRow.setObject("smd_code", dsLpn.getObject("smd_code"));
        dataRow.setObject("store_code", dsLpn.getObject("store_code"));
        // 调用自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook gets a copy of the page row, and whatever it puts into outParams is merged
            // back into the page row afterwards.
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForSpareOutApi(inParams, outParams, 0);
            dataRow.addAll(outParams);
        });
        // This runs last, so the table is only reshaped once every check and the custom hook have
        // passed.
        getSpareCodeShowInfo(dataRow);
    }

    /**
     * 执行出库操作
     * 
     */
    @MasterTransactional
    public void insertSpareIssue(DataRow dataRow) {

        /** 接收参数 */
        // 备件条码
        String spareCode = dataRow.getString("sid");
        // 商户编码
        String orgCode = dataRow.getString("org_code");
        // 审计单号
        String auditCode = dataRow.getString("audit_code");

        /** 出库操作 */
        // 查询BS_SPARE.smd_code ,store_code,storeloc_code,spare_code
        // BS_SPARE
        DataRow param = DataRowImpl.create();
        // The barcode comes from sid, set by checkSpareCode, and org and audit codes come straight
        // from the row without the required-parameter checks used elsewhere.
        param.setString("spare_code", spareCode);
        param.setString("org_code", orgCode);
        String mdSql = "select bs_spare.smd_code,bs_spare.store_code,bs_spare.storeloc_code,bs_spare.spare_code,bs_spare_md.smd_name\n"
                +
                " from bs_spare \n" +
                " left join bs_spare_md on bs_spare.org_code = bs_spare_md.org_code and bs_spare.smd_code = bs_spare_md.smd_code  \n"
                +
                " where bs_spare.spare_code = :spare_code and bs_spare.org_code = :org_code";
        // The left join keeps the spare even without a part-master row, in which case smd_name is
        // null. Part, store and location are copied into the page row, and the save hook later
        // sees them there.
        DataRow spareDataRow = masterDaoHelper.selectOne(mdSql, param);
        dataRow.setString("smd_code", spareDataRow.getString("smd_code"));
        dataRow.setString("store_code", spareDataRow.getString("store_code"));
        dataRow.setString("storeloc_code", spareDataRow.getString("storeloc_code"));
        dataRow.setString("smd_name", spareDataRow.getString("smd_name"));
        // 一次出库一个备件条码，出库完后重新查询可以出库的清单进行显示，如果可以出库的清单为空，再返回给开始界面
        // 从table的第一行中取得smd_code,store_code,查出对应的seq
        DataTable dataTable = dataRow.getObject(SMD_DT_TABLE, DataTable.class);
        // The detail line is chosen from the first row of the page table. That table is the one
        // checkSpareCode reshaped, so it must be present and non-empty.
        DataRow smdDtDataRow = dataTable.get(0);

        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("org_code", orgCode);
        dtParam.setString("audit_code", auditCode);
        dtParam.setString("smd_code", smdDtDataRow.getString("smd_code"));
        dtParam.setString("store_code", smdDtDataRow.getString("store_code"));
        // EAM_AU_SMD_DT.SEQ
        String sql = "select seq from eam_au_smd_dt where org_code = :org_code and audit_code =:audit_code and smd_code = :smd_code and store_code = :store_code";
        // The seq of the detail line for this part and store links the new spare row, the cmp_qty
        // update and the transaction.
        DataRow auSpareDtDataRow = masterDaoHelper.selectOne(sql, dtParam);
        // EAM_AU_SPARE_DT.SUB_SEQ
        DataRow dtParam2 = DataRowImpl.create();
        dtParam2.setString("audit_code", auditCode);
        dtParam2.setString("org_code", orgCode);
        dtParam2.setLong("seq", auSpareDtDataRow.getLong("seq"));
        // The next sub_seq is one past the current maximum for this line, or 1 when the line has
        // no spare rows yet, e.g. existing 1 and 2 give 3.
        String sqlDt2 = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from \n" +
                "eam_au_spare_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and audit_code = :audit_code and seq = :seq";
        DataRow auSpareDtDataRow2 = masterDaoHelper.selectOne(sqlDt2, dtParam2);
        // 生成Eam_AU_SPARE_DT
        // QTY 1
        // QLTY_STAT 2
        // AU_QC_STAT 0
        // IS_EAM_RCV 'n'
        // IS_EAM_RTN 'n'
        // IS_STORE_CFM 'n'
        DataRow row13 = DataRowImpl.create();
        // Each issue adds exactly one spare detail row with qty 1, qlty_stat 2, au_qc_stat 0 and
        // the three flags set to "n".
        row13.setObject("org_code", orgCode);
        row13.setObject("audit_code", auditCode);
        row13.setObject("seq", auSpareDtDataRow.getObject("seq"));
        row13.setObject("sub_seq", auSpareDtDataRow2.getObject("sub_seq"));
        row13.setObject("smd_code", spareDataRow.getObject("smd_code"));
        row13.setObject("spare_code", spareCode);
        row13.setObject("qlty_stat", 2);
        row13.setObject("store_code", spareDataRow.getObject("store_code"));
        row13.setObject("storeloc_code", spareDataRow.getObject("storeloc_code"));
        row13.setObject("qty", BigDecimal.ONE);
        row13.setObject("is_eam_rcv", "n");
        row13.setObject("is_eam_rtn", "n");
        row13.setObject("au_qc_stat", 0);
        row13.setObject("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_spare_dt", row13);
        // 更新EAM_AU_SMD_DT.CMP_QTY
        DataRow smdDtParam = DataRowImpl.create();
        smdDtParam.setObject("org_code", orgCode);
        smdDtParam.setObject("audit_code", auditCode);
        smdDtParam.setObject("seq", auSpareDtDataRow.getObject("seq"));
        String sql2 = "select cmp_qty,eam_rcv_stat,seq from eam_au_smd_dt where org_code = :org_code and audit_code = :audit_code and seq = :seq";
        DataRow auSmdDtDataRow = masterDaoHelper.selectOne(sql2, smdDtParam);
        // cmp_qty加1
        DataRow updateRow = DataRowImpl.create();
        // cmp_qty is re-read and raised by one, e.g. 2 becomes 3. An eam_rcv_stat of 2 becomes 1
        // and any other value is kept. The old_ fields carry the line's key together with the
        // values just read.
        updateRow.setObject("cmp_qty", NumberUtils.add(auSmdDtDataRow.getNumeric("cmp_qty"), BigDecimal.ONE));
        int eamRcvStat = auSmdDtDataRow.getInt("eam_rcv_stat");
        int newEamRcvStat = eamRcvStat == 2 ? 1 : eamRcvStat;// 状态2改为1，其余不变
        updateRow.setObject("eam_rcv_stat", newEamRcvStat);
        updateRow.setObject("old_eam_rcv_stat", eamRcvStat);
        updateRow.setObject("old_cmp_qty", auSmdDtDataRow.getObject("cmp_qty"));
        updateRow.setObject("old_seq", auSmdDtDataRow.getObject("seq"));
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_audit_code", auditCode);
        masterDaoHelper.updateTable("eam_au_smd_dt", updateRow);

        // 如果审计单的明细行已全部出库且无待收发，则EAM_AU_SMD_HD.audit_stat由2改成3
        DataRow auSmdDtParam = DataRowImpl.create();
        auSmdDtParam.setObject("audit_code", auditCode);
        auSmdDtParam.setObject("org_code", orgCode);
        auSmdDtParam.setObject("seq", auSpareDtDataRow.getObject("seq"));
        // The header moves from audit_stat 2 to 3 only when no line of the audit still has
        // enable_eam_rcv 'y', enable_eam_rtn 'y' or qty above cmp_qty.
        String sqlDt3 = "select\n" +
                " 1\n" +
                "from\n" +
                " eam_au_smd_dt\n" +
                "where\n" +
                " org_code =:org_code\n" +
                " and audit_code = :audit_code\n" +
                " and (enable_eam_rcv = 'y'\n" +
                "  or enable_eam_rtn = 'y'\n" +
                "  or qty > cmp_qty)";
        Boolean hasData = masterDaoHelper.hasData(sqlDt3, auSmdDtParam);
        if (!hasData) {
            // The update expects the header to be at audit_stat 2, and the change is logged under
            // the audit_code taken from the page row.
            DataRow hdDataRow = DataRowImpl.create();
            hdDataRow.setObject("audit_stat", 3);
            hdDataRow.setObject("old_org_code", orgCode);
            hdDataRow.setObject("old_audit_stat", 2);
            hdDataRow.setObject("old_audit_code", auditCode);
            masterDaoHelper.updateTable("eam_au_smd_hd", hdDataRow);
            insertLog(dataRow, hdDataRow, "audit_code");
        }
        // The spare goes from loc_stat 1 to 2 and loses its storage location, and the change is
        // logged under its spare_code.
        DataRow spareUpdateDataRow = DataRowImpl.create();
        spareUpdateDataRow.setObject("old_spare_code", spareCode);
        spareUpdateDataRow.setObject("old_org_code", orgCode);
        spareUpdateDataRow.setObject("old_storeloc_code", spareDataRow.getObject("storeloc_code"));
        spareUpdateDataRow.setObject("old_loc_stat", 1);
        spareUpdateDataRow.setObject("loc_stat", 2);
        spareUpdateDataRow.setNull("storeloc_code");
        masterDaoHelper.updateTable("bs_spare", spareUpdateDataRow);
        insertLog(spareDataRow, spareUpdateDataRow, "spare_code");
        // BS_TRX_CODE
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("dn_rule_code", "BS_TRX_CODE");
        // A fresh transaction code is drawn from the BS_TRX_CODE rule for this org, and the
        // transaction row gets seq 1 under it.
        String aTrxCode = bsService.createCode(params);
        // 生成EAM_SMD_TRANS
        // trx_type EAM0005
        // IO_TYPE=2出库
        DataRow transDataRow = DataRowImpl.create();
        // The transaction records one unit with io_type 2 and type EAM0005. Its source points back
        // to the audit code and the detail line's seq.
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", aTrxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0005");
        transDataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        transDataRow.setObject("smd_code", spareDataRow.getObject("smd_code"));
        transDataRow.setObject("spare_code", spareDataRow.getObject("spare_code"));
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", spareDataRow.getObject("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        // SRC_TRX_CODE=AU_CODE;SRC_TRX_SEQ=EAM_AU_SMD_DT.seq
        transDataRow.setObject("src_trx_code", auditCode);
        transDataRow.setObject("src_trx_seq", auSpareDtDataRow.getObject("seq"));
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
        // 调用自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForSpareOutApi(inParams, outParams, 0);
            dataRow.addAll(outParams);
        });
        /**
         * 处理出库后页面数量更新，重新查询所有未出库smdd,查看当前出库物料件号汇总数量是否已经等于应出数量，
         *
         */
        BigDecimal newCmpQty = updateRow.getNumeric("cmp_qty");
        BigDecimal qty = smdDtDataRow.getNumeric("qty");
        // 如果qty<=cmp_qty,传出限制参数，判断是否还有可以数据
        boolean flag = NumberUtils.lessEqual(qty, newCmpQty);

        if (!flag) {
            smdDtDataRow.setObject("cmp_qty", newCmpQty);
            dataRow.setString(IS_WAREHOUSING_DONE, "n");
        } else {
            // Once the line is full, the open list is queried again, which needs org_code and
            // audit_code in the row. An empty list sets "y", otherwise the new list replaces the
            // page table with "n".
            DataRow smdDtOutList = getSmdDtOutList(dataRow);
            DataTable smdDtTable = smdDtOutList.getObject(SMD_DT_TABLE, DataTable.class);
            if (smdDtTable.isEmpty()) {
                // 出库完毕，传出限制参数，让页面跳转到开始
                dataRow.setString(IS_WAREHOUSING_DONE, "y");
            } else {
                dataRow.setObject(SMD_DT_TABLE, smdDtTable);
                dataRow.setString(IS_WAREHOUSING_DONE, "n");
            }
        }

    }

    /**
     * 获取建议
     * 
     * @param row 行数据
     */
    public void getRecommendInfo(DataRow row) {
        // The date is passed as text and parsed in SQL with the 'yyyy-mm-dd' pattern, so the
        // formatted server date must use that layout.
        String startTime = formatHelper.formatDate(masterDaoHelper.getServerDateTime());
        // 按明细行的商户、件号、仓库，从仓库位置表(bs_spare)中选一条符合条件的条码作为建议：
        // loc_stat = 1、spare_stat = 0，且未超过件号基础表(bs_spare_md)的报警次数和报警天数(为0时不控制)
        // 如果有，显示 store_code / storeloc_code，并返回建议条码
        DataRow param = DataRowImpl.create();
        param.setString("org_code", row.getString("org_code"));
        param.setString("smd_code", row.getString("smd_code"));
        param.setString("store_code", row.getString("store_code"));
        param.setString("start_time", startTime);
        // A spare is suggested only when it meets the same rules that checkSpareCode enforces: it
        // sits in the line's store with loc_stat 1 and spare_stat 0, and is below both warning
        // limits (0 means no limit). Age is counted in whole days, because created_date is cut to
        // its date before subtracting.
        String sql2 = "select a.store_code,a.storeloc_code,a.spare_code  \n" +
                "  from bs_spare a  \n" +
                "    inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code \n" +
                "  where b.org_code = :org_code \n" +
                "    and b.smd_code = :smd_code \n" +
                "    and a.store_code = :store_code \n" +
                "    and a.loc_stat = 1 \n" +
                "    and a.spare_stat = 0 \n" +
                "    and (b.scrap_warn_times = 0 or a.tot_used_times<b.scrap_warn_times)  \n" +
                "    and (b.scrap_warn_days = 0 or (to_date(:start_time ,'yyyy-mm-dd') - to_date(to_char(a.created_date,'yyyy-mm-dd') ,'yyyy-mm-dd')) < b.scrap_warn_days ) \n";
        DataRow dataRow2 = masterDaoHelper.selectOne(sql2, param);
        // With no candidate, recommend_info keeps the value the list query gave it and no
        // recommend_code is set.
        if (dataRow2 == null) {
            row.setString("recommend_info_bool", "n");
        } else {
            row.setString("recommend_info_bool", "y");
            // The shown text joins store and location, e.g. "S1" and "L3" give "S1 / L3", and the
            // suggested barcode goes into recommend_code.
            row.setString("recommend_info",
                    dataRow2.getString("store_code") + " / " + dataRow2.getString("storeloc_code"));
            row.setString("recommend_code", dataRow2.getString("spare_code"));
        }
    }

    /**
     * 存放扫描的条码显示
     * 
     * @param params 页面参数
     */
    private void getSpareCodeShowInfo(DataRow params) {
        // The page table is read before the open list is queried again, and the new list must not
        // be empty. An empty list throws message 0078 even though the barcode itself passed every
        // check.
        DataTable smdDtTable = params.getObject(SMD_DT_TABLE, DataTable.class);
        DataRow result = getSmdDtOutList(params);
        DataTable dataTable = result.getObject(SMD_DT_TABLE, DataTable.class);
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        int rownum = 0;
        // rownum is the zero-based position of the scanned part and store in the new list, e.g. a
        // match on the third row gives "2".
        for (DataRowImpl row : dataTable.getRows()) {
            StringBuilder builder = new StringBuilder();
            builder.append(row.getString("smd_code"));
            builder.append(row.getString("store_code"));
            StringBuilder builder21 = new StringBuilder();
            builder21.append(params.getString("smd_code"));
            builder21.append(params.getString("store_code"));
            // On a match, the page table's first row is removed and the fresh matching row,
            // carrying its rownum, is added. With no match the page table is left unchanged.
            if (builder.toString().equals(builder21.toString())) {
                smdDtTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                smdDtTable.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * 数据修改记录日志
     * 
     * @param dataRow      含单号的数据行
     * @param updateParams 更新参数
     * @param codeName     doc_code
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        // Each log entry has type "m", the update row as its data and the document code read from
        // dataRow under codeName.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m"); // m:修改日志
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }
}
