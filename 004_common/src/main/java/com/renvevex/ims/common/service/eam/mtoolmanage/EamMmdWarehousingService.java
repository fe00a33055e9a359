/*
 * Runs the receiving of measuring tools against an audited stock-in bill, in two stages, keeping
 * the bill detail, per-tool detail, tool master, transaction, purchase-order and LPN-registry
 * tables in step. In the scanning stage, callers validate the bill, storage location and tool code
 * with the check methods, and mtoolWarehousing then records one scanned tool per call.
 * mtoolWarehousing reads the detail rows that checkAuditBillDetail leaves in the request row under
 * dsMdFirstRow and dsMd, so the check must run inside it first. In the store-entry stage,
 * updateInspectInfo marks scanned tools as sent for inspection, and doSingleEnterStore posts
 * confirmed tools into stock, writes transactions and closes the purchase order and the bill when
 * their quantities are complete.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class EamMmdWarehousingService extends BaseService
{

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Validates one bill line for scanning: the audit header must exist with audit_type 1 and
     * audit_stat 2, and at least one detail row for the tool model must still need quantity. On
     * success it stores the first detail row and the whole result table in dataRow, where
     * mtoolWarehousing reads and then rewrites them.
     */
    public void checkAuditBillDetail(DataRow dataRow, DataRow returnData)
    {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow, "audit_code", 3L, String.class);
        String mmdCode = checkHelper.checkParamsAndGetValue(dataRow, "mmd_code", 3L, String.class);
        //校验审核入库单
        Params params = new Params();
        params.setString("model_code", "eam_au_mmd_hd");
        params.setLong("check_type", 1L);
        params.setString("org_code", orgCode);
        params.setString("audit_code", auditCode);
        // check_type 1 is passed with the model name, so checkData looks up the eam_au_mmd_hd row
        // for this org and audit code; the header fields below are read from its result.
        DataRow mmdHdRow = checkHelper.checkData(params);

        boolean flag = mmdHdRow.getInt("audit_type") == 1;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(mmdHdRow, "audit_code", "audit_type"));

        flag = mmdHdRow.getInt("audit_stat") == 2;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(mmdHdRow, "audit_code", "audit_stat"));

        //查询审核入库单明细，未完成的行排在前面
        String sql =
                "select\n" +
                "eamd.org_code, eamd.mmd_code, eamd.seq,eamd.audit_code, eamd.qty, eamd.cmp_qty, bmm.mmd_name, bmm.mmd_type, \n" +
                "eamd.enable_eam_qc\n"+
                "from\n" +
                "eam_au_mmd_dt eamd\n" +
                "inner join bs_mtool_md bmm on eamd.org_code = bmm.org_code and eamd.mmd_code = bmm.mmd_code \n" +
                "where\n" +
                "eamd.org_code =:org_code\n" +
                "and eamd.audit_code =:audit_code\n" +
                "and eamd.mmd_code =:mmd_code\n" +
                "order by\n" +
                "case\n" +
                "when eamd.qty>eamd.cmp_qty then 0\n" +
                "else 1\n" +
                "end,\n"+
                "eamd.seq";
        DataTable dsMd = masterDaoHelper.select(sql, dataRow);

        // No matching detail row means the model is not on this bill, which is reported with the
        // org, audit and model codes.
        BusinessAssertion.isFalse(dsMd.isEmpty(), checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "audit_code", "mmd_code"));

        DataRow dsMdFirstRow = dsMd.get(0);

        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");

        // Because unfinished rows sort first, a finished row 0 means every line of this model is
        // already complete; for example, qty 5 and cmp_qty 5 raise eam.msg.0058.
        flag = qty.compareTo(cmpQty) <= 0;
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0058", dsMdFirstRow.getString("audit_code"), dsMdFirstRow.getString("mmd_code")));

        dataRow.setObject("dsMdFirstRow", dsMdFirstRow);
        dataRow.setObject("dsMd", dsMd);
    }

    /**
     * 校验库位信息等
     * @param dataRow
     * @param returnData
     */
    public void checkStorelocCode(DataRow dataRow, DataRow returnData)
    {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(dataRow, "store_code", 3L, String.class);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);
        // The left joins keep locations that have no device or demand record; in that case
        // swh_dmd_type comes back empty and the demand check below is skipped.
        String sql="select bs_storeloc.store_code,bs_storeloc.storeloc_code," +
                "bs_storeloc.is_swh_loc,bs_storeloc.swh_dev_code,bs_storeloc.is_valid," +
                "bs_swh_dmd.swh_dmd_type, bs_swh_dmd.swh_dmd_code \n" +
                "from bs_storeloc \n" +
                "left join bs_swh_dev on bs_storeloc.swh_dev_code = bs_swh_dev.swh_dev_code \n" +
                "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code \n" +
                "where bs_storeloc.org_code=:org_code and bs_storeloc.storeloc_code=:storeloc_code and bs_storeloc.store_code = :store_code";
        DataRow dbrow= masterDaoHelper.selectOne(sql, dataRow);
        BusinessAssertion.isFalse(dbrow==null, checkHelper.getColumnUndefinedMsg(dataRow, "storeloc_code","store_code","org_code"));

        boolean isValid = "y".equals(dbrow.getString("is_valid"));
        BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(dataRow, "storeloc_code","store_code","org_code"));
        //需求单扫描
        if("y".equals(dbrow.getString("is_swh_loc")) && dbrow.existsAndNotEmpty("swh_dmd_type")){
            // Demand types 1 and 4 are always rejected; any other type is rejected only when
            // BsUtils.allowScanStorelocForSwhDmdType returns false for it.
            boolean flag = 1 == dbrow.getInt("swh_dmd_type") || 4 == dbrow.getInt("swh_dmd_type");
            if(!flag){
                flag = !BsUtils.allowScanStorelocForSwhDmdType(dbrow.getInt("swh_dmd_type"));
            }
            if(flag){
                // The error shows the display name of the demand type from the column map, not its
                // raw number, together with the location and demand codes.
                String swhDmdTypeName = columnMapHelper.getColumnValueName("swh_dmd_type", dbrow.getInt("swh_dmd_type"));
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2392", dbrow.getString("storeloc_code"), dbrow.getString("swh_dmd_code"), swhDmdTypeName));
            }
        }
    }



    /**
     * 检查唯一工具信息
     * @param dataRow
     * @param returnData
     */
    public void checkMtoolCodeIsRepeat(DataRow dataRow, DataRow returnData)
    {
        String sql = "select mmd_code from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code and mtool_code=:mtool_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        // Any existing row on this bill fails one of the two assertions: the same model raises
        // eam.msg.0064 (already scanned), and a different model passes the first check but fails
        // the second with eam.msg.0065, which names the other model.
        if(dataTable.isNotEmpty())
        {
            boolean flag = dataTable.get(0).getString("mmd_code").equals(dataRow.getString("mmd_code"));
            BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0064", dataRow.getString("mtool_code")));
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0065", dataRow.getString("mtool_code"), dataTable.get(0).getString("mmd_code")));
        }

        sql = "select mmd_code from bs_mtool where org_code=:org_code and mtool_code=:mtool_code";
        dataTable = masterDaoHelper.select(sql, dataRow);
        if(!dataTable.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0259", dataRow.getString("mtool_code")));
        }

        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", dataRow.getString("org_code"));
        lpnParam.setString("lpn", dataRow.getString("mtool_code"));
        // check_type 0 lets checkData return null when no registry row exists, so a tool code
        // without a registered LPN skips the registry checks.
        DataRow lpnReg = checkHelper.checkData("eam_lpn_reg", lpnParam, 0L);
        if (lpnReg != null)
        {
            if ("y".equals(lpnReg.getString("is_lpn_used")))
            {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0369", lpnReg.getString("lpn")));
            }
            // The registry's eam_model_code must equal the scanned model; for example, registry
            // model A with scanned model B raises eam.msg.0370 naming A.
            if (!dataRow.getString("mmd_code").equals(lpnReg.getString("eam_model_code")))
            {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0370", lpnReg.getString("lpn"), lpnReg.getString("eam_model_code")));
            }
            //'模块来源：唯一工具'
            checkHelper.checkStat(lpnReg, "lpn", "eam_model_src", 2);
        }
    }

    @MasterTransactional
    public void mtoolWarehousing(DataRow dataRow, DataRow returnData)
    {
        //检验审核入库单信息是否正确
        checkAuditBillDetail(dataRow, returnData);
        //取第一行
        DataRow dsMdFirstRow = dataRow.getObject("dsMdFirstRow", DataRow.class);

        //查询子序号的最大值，不存在则为1
        String subSeqSql = "select\n" +
                "case \n"+
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1\n"+
                "end sub_seq\n"+
                "from\n" +
                "eam_au_mtool_dt\n" +
                "where\n" +
                "org_code = :org_code\n" +
                "and audit_code = :audit_code\n" +
                "and seq = :seq";
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, dsMdFirstRow);

        long subSeq = subSeqRow.getLong("sub_seq");
        //质量状态
        int qltyStat = dsMdFirstRow.getString("enable_eam_qc").equals("y") ? 1 : 2;
        //生成唯一工具明细表记录
        DataRowImpl row = new DataRowImpl();
        row.setString("org_code", dsMdFirstRow.getString("org_code"));
        row.setString("audit_code", dsMdFirstRow.getString("audit_code"));
        row.setObject("seq", dsMdFirstRow.getObject("seq"));
        row.setObject("sub_seq", subSeq);
        row.setString("mmd_code", dsMdFirstRow.getString("mmd_code"));
        row.setString("mtool_code", dataRow.getString("mtool_code"));
        row.setInt("qlty_stat", qltyStat);
        row.setString("store_code", dataRow.getString("store_code"));
        row.setString("storeloc_code", dataRow.getString("storeloc_code"));
        // Each scanned tool counts as quantity 1; the bill line's completed quantity below is
        // raised by the same 1.
        row.setNumeric("qty", BigDecimal.ONE);
        row.setString("is_eam_rcv", "n");
        row.setString("is_eam_rtn", "n");
        row.setInt("au_qc_stat", 0);
        row.setString("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_mtool_dt", row);
        //更新明细表的完成数，不处理总数
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
        BigDecimal newCmpQty = cmpQty.add(BigDecimal.ONE);

        // The old_ fields give the line's key and its completed quantity as read; for example,
        // cmp_qty 3 becomes 4 and old_cmp_qty is 3. Only cmp_qty is changed, and the line's total
        // qty is left as it is.
        DataRowImpl updateRow = new DataRowImpl();
        updateRow.setObject("cmp_qty", newCmpQty);
        updateRow.setObject("old_cmp_qty", cmpQty);
        updateRow.setObject("old_seq", dsMdFirstRow.getObject("seq"));
        updateRow.setObject("old_org_code", dsMdFirstRow.getObject("org_code"));
        updateRow.setObject("old_audit_code", dsMdFirstRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_dt", updateRow);

        //更新注册表
        updateEamLpnReg(dataRow);

        // The cached row is updated as well, so the completion test and the remaining-quantity
        // figure below see the new count without another query.
        dsMdFirstRow.setNumeric("cmp_qty", newCmpQty);
        //判断是否入库完成
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        boolean flag = qty.compareTo(newCmpQty) == 0;

        if (flag)
        {//完成
            DataTable dsMd = dataRow.getObject("dsMd", DataTable.class);

            // The completed line is removed from the in-memory table, so the next row, if any,
            // becomes the candidate for the next scan.
            dsMd.remove(0);

            if (dsMd.isEmpty())
            {//不存在其他数据，入库完成
                dataRow.setString("isWarehousingDone", "y");
                return;
            }
            else
            {
                DataRow newDsMdFirstRow = dsMd.get(0);

                BigDecimal newRowQty = newDsMdFirstRow.getNumeric("qty");
                BigDecimal newRowCmpQty = newDsMdFirstRow.getNumeric("cmp_qty");

                // The query sorted unfinished rows first, so if the next row is already complete,
                // no unfinished line of this model remains.
                boolean rs = newRowQty.compareTo(newRowCmpQty) <= 0;
                //其他数据入库完成
                if (rs)
                {
                    dataRow.setString("isWarehousingDone", "y");
                    return;
                }
                else
                {
                    // The next unfinished line replaces the cached first row, so the
                    // remaining-quantity figure below is calculated for it.
                    dataRow.setObject("dsMdFirstRow", dsMd.get(0));
                }
            }
        }

        dataRow.setString("isWarehousingDone", "n");
        dsMdFirstRow = dataRow.getObject("dsMdFirstRow", DataRow.class);
        qty = dsMdFirstRow.getNumeric("qty");
        cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
        // Remaining quantity for the line to scan next; for example, qty 5 and cmp_qty 4 give
        // un_cmp_qty 1.
        BigDecimal unCmpQty = qty.subtract(cmpQty);
        dsMdFirstRow.setNumeric("un_cmp_qty", unCmpQty);
    }

    /**
     * Marks the scanned tool code as used in eam_lpn_reg, with the current user and server time.
     * It does nothing when the code has no registry row or is already marked used.
     */
    private void updateEamLpnReg(DataRow dataRow)
    {
        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", dataRow.getString("org_code"));
        lpnParam.setString("lpn", dataRow.getString("mtool_code"));
        DataRow lpnReg = checkHelper.checkData("eam_lpn_reg", lpnParam, 0L);
        if (lpnReg!=null&&"n".equals(lpnReg.getString("is_lpn_used")))
        {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("is_lpn_used", "y");
            updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());

            // The update expects the row's prior is_lpn_used to be "n", which is the only state
            // that reaches this branch.
            updateRow.setObject("old_is_lpn_used", "n");
            updateRow.setObject("old_used_by", lpnReg.getObject("used_by"));
            updateRow.setObject("old_org_code", lpnReg.getObject("org_code"));
            updateRow.setObject("old_lpn", lpnReg.getObject("lpn"));
            masterDaoHelper.updateTable("eam_lpn_reg", updateRow);
        }
    }

    @MasterTransactional
    public void updateInspectInfo(DataRow row, List<DataRowImpl> dsSubLpn, Date now,String clCode)
    {
        for (DataRowImpl dsSubLpnRow : dsSubLpn)
        {
            //修改唯一工具单明细行
            DataRow upMtoolDt = DataRowImpl.create();

            upMtoolDt.setObject("old_org_code", row.getObject("org_code"));
            upMtoolDt.setObject("old_audit_code", row.getObject("audit_code"));
            upMtoolDt.setObject("old_seq", row.getObject("seq"));
            upMtoolDt.setObject("old_sub_seq", dsSubLpnRow.getObject("sub_seq"));

            // The old_ values expect each tool to be uninspected, with status 0 and no sender or
            // inspection order yet; they pair with the new status 1 written below.
            upMtoolDt.setObject("old_au_qc_stat", 0);
            upMtoolDt.setObject("old_srqc_by", null);
            upMtoolDt.setObject("old_cl_code", null);

            upMtoolDt.setObject("au_qc_stat", 1);//送检
            upMtoolDt.setObject("srqc_by", requestHelper.getUser().getUserCode());//送检人员
            upMtoolDt.setObject("srqc_date", now);//送检时间
            upMtoolDt.setObject("cl_code", clCode);//检验单号

            masterDaoHelper.updateTable("eam_au_mtool_dt", upMtoolDt);
        }
        //修改审核入库单明细行
        DataRow upAuDmdDt = DataRowImpl.create();

        upAuDmdDt.setObject("old_org_code", row.getObject("org_code"));
        upAuDmdDt.setObject("old_audit_code", row.getObject("audit_code"));
        upAuDmdDt.setObject("old_seq", row.getObject("seq"));

        upAuDmdDt.setObject("old_smqc_qty", row.getObject("smqc_qty"));
        upAuDmdDt.setObject("old_smqc_stat", row.getObject("smqc_stat"));

        // Each tool row counts as one unit sent; for example, smqc_qty 3 plus 2 tool rows gives 5.
        BigDecimal newSmqcQty = BigDecimal.valueOf(dsSubLpn.size()).add(row.getNumeric("smqc_qty"));

        upAuDmdDt.setObject("smqc_qty", newSmqcQty);
        upAuDmdDt.setInt("smqc_stat", 2);//部分
        masterDaoHelper.updateTable("eam_au_mmd_dt", upAuDmdDt);
    }


    /**
     *
     * @param row 当前入库单记录
     * @param dsLpn 数据源、一个记录集 每一行包含用户扫描的LPN明细信息
     * @param now 当前时间
     */
    @MasterTransactional
    public void doSingleEnterStore(DataRow row, DataTable dsLpn, Date now)
    {
        String mmdCode = row.getString("mmd_code");
        BigDecimal inQtys = row.getNumeric("in_qtys");
        String orgCode = row.getString("org_code");
        String poCode = row.getString("po_code");
        long seq = row.getLong("seq");
        //获取当前入库行关联的 eam_au_mmd_dt行真实扫描的发货入库明细记录
        List<DataRowImpl> dsSubLpnList = dsLpn.stream().filter(e -> e.getLong("seq") == row.getLong("seq"))
                .collect(Collectors.toList());
        BusinessAssertion.isFalse(dsSubLpnList.isEmpty(), messageHelper.getAsFormat("eam.msg.0085", mmdCode));
        //如果启用了这启用eam质量检验则需要按条件过滤次数据，质量为合格的数据才能入库
        if ("y".equals(row.getString("enable_eam_qc")))
            dsSubLpnList = dsSubLpnList.stream().filter(e -> e.getInt("qlty_stat") != 1).collect(Collectors.toList());

        //对实扫数量累加
        BigDecimal aqty = dsSubLpnList.stream().map(e -> e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //数量校验
        BusinessAssertion.isFalse(inQtys.compareTo(aqty) != 0, messageHelper.getAsFormat("eam.msg.0086", mmdCode, inQtys, aqty));
        //生成批次号
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // A single transaction code from rule BS_TRX_CODE is shared by every record this call
        // writes; the records are told apart by trx_seq.
        String aTrxCode = bsService.createCode(codeParams);

        //采购单行查不唯一对应org_code,po_code;要过滤 po_code 没有对应的采购单,需要想办法赋初值
        DataRow poHdParams = DataRowImpl.create();
        // The supplier stays an empty string and the purchase date stays null when no
        // purchase-order header or line is found.
        String aSupCode = "";
        poHdParams.setString("org_code", orgCode);
        poHdParams.setString("po_code", poCode);
        String sql = "select sup_code from eam_po_hd where org_code = :org_code and po_code = :po_code";
        DataRow poHdRow = masterDaoHelper.selectOne(sql, poHdParams);
        if (poHdRow != null)
            aSupCode = poHdRow.getString("sup_code");

        DataRow poDtParams = DataRowImpl.create();
        Date aPurDate = null;
        poDtParams.setString("org_code",orgCode);
        poDtParams.setString("po_code",poCode);
        poDtParams.setObject("seq",row.getObject("po_seq"));
        String sql2 = "select req_date from eam_po_dt where org_code = :org_code and po_code = :po_code and seq = :seq";
        DataRow dataPoDt = masterDaoHelper.selectOne(sql2,poDtParams);

        if (dataPoDt != null)aPurDate = dataPoDt.getDate("req_date");

        DataRow params = DataRowImpl.create();
        params.setString("aTrxCode", aTrxCode);
        params.setString("aSupCode", aSupCode);
        params.setDate("aPurDate", aPurDate);
        params.setDate("now", now);
        // params carries the shared values into each helper below, so all tools of one call get
        // the same transaction code, supplier, dates and total.
        params.setNumeric("aqty", aqty);

        long trxSeq = 0l;
        for (DataRowImpl dsSubLpn : dsSubLpnList)
        {
            //插入bs_mtool唯一工具表
            insertBsMtool(row, dsSubLpn, params);
            //更新入库明细表记录
            updateEamAuMtoolDt(dsSubLpn);
            //事务流水编号
            trxSeq++;
            // trx_seq runs 1, 2, 3 over the posted tools and is both the eam_mmd_trans seq and the
            // bs_queue trx_seq.
            params.setObject("trx_seq", trxSeq);
            //写入事务流水eam_mmd_trans
            insertEamMmdTrans(dsSubLpn, params);
            // bsp050 is read as an org parameter string, and contains is a substring test, so the
            // queue entry is written when the model type appears anywhere in that value.
            boolean contains = bsOrgPrmService.getString(row.getString("org_code"), "bsp050", false).contains(row.getString("mmd_type"));
            if (contains)
            {
                //插入接口日志表
                insertBsQueue(row,params,dsSubLpn);
            }
        }
        //更新入库信息实扫数量
        updateEamAuMmdDt(row, params);
         //更新eam_po_dt
        updateEamPoDt(row,params);
        //EVT_EAM000006  事件	封装对eam_au_mmd_hd的单据日志
        updateEamAuMmdHd(row,params);
    }

    /**
     * Creates the bs_mtool record for one posted tool. It raises eam.msg.0407 if the org already
     * has a tool with that code, and derives the tool's name, status and inspection state from the
     * scanned row.
     */
    private void insertBsMtool(DataRow row, DataRow dsSubLpn, DataRow params)
    {

        DataRow dataRow3 = DataRowImpl.create();
        dataRow3.setString("mtool_code", dsSubLpn.getString("mtool_code"));
        dataRow3.setString("org_code", dsSubLpn.getString("org_code"));
        dataRow3.setString("model_code", "bs_mtool");
        dataRow3.setLong("check_type", 0L);
        DataRow dataRow4 = checkHelper.checkData(dataRow3);
        if (dataRow4 != null)
        {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0407",
                    dsSubLpn.getString("org_code"), dsSubLpn.getString("mtool_code")));
        }
        // For example, model M01 and tool T9 give the name "M01-T9".
        String mtoolName = dsSubLpn.getString("mmd_code") + "-" + dsSubLpn.getString("mtool_code");
        int qltyStat = dsSubLpn.getInt("qlty_stat");
        // Quality status 3 maps to tool status 6; every other quality status leaves the tool
        // status at 0.
        int mtoolStat = 0;
        if (qltyStat == 2)
        {
            mtoolStat = 0;
        }
        else if (qltyStat == 3)
        {
            mtoolStat = 6;
        }

        DataRow devDataRow = DataRowImpl.create();
        devDataRow.setString("org_code", dsSubLpn.getString("org_code"));
        devDataRow.setString("mtool_code", dsSubLpn.getString("mtool_code"));
        devDataRow.setString("mmd_code", dsSubLpn.getString("mmd_code"));
        devDataRow.setString("mtool_name", mtoolName);
        if (params.existsAndNotEmpty("asupcode"))
        {
            devDataRow.setString("sup_code", params.getString("asupcode"));
        }
        else
        {
            devDataRow.setString("sup_code", dsSubLpn.getString("sup_code"));
        }
        devDataRow.setObject("mf_code", dsSubLpn.getObject("mf_code"));
        devDataRow.setObject("mf_date", dsSubLpn.getObject("mf_date"));
        devDataRow.setInt("mtool_stat", mtoolStat);
        devDataRow.setString("store_code", dsSubLpn.getString("store_code"));
        devDataRow.setString("storeloc_code", dsSubLpn.getString("storeloc_code"));
        devDataRow.setDate("pur_date", params.getDate("aPurDate"));
        devDataRow.setString("po_code", row.getString("po_code"));
        devDataRow.setDate("in_date", params.getDate("now"));
        devDataRow.setInt("mtool_src_type", 1);
        devDataRow.setInt("loc_stat", 1);
        devDataRow.setInt("uk_used_times", 0);
        devDataRow.setInt("tot_used_times", 0);
        // A tool that has an inspection order (cl_code) is entered with mdt_pas_stat 4; a tool
        // without one is entered with 0.
        devDataRow.setObject("mdt_pas_stat", dsSubLpn.getObject("cl_code") != null ? 4 : 0);
        devDataRow.setString("is_valid", "y");
        devDataRow.setObject("is_sick", "n");
        masterDaoHelper.insertTable("bs_mtool",devDataRow);
    }

    /**
     * Sets is_store_cfm from "n" to "y" on the tool's eam_au_mtool_dt row, found by org, audit
     * code, seq and sub_seq.
     */
    private void updateEamAuMtoolDt(DataRow dsSubLpn)
    {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code", dsSubLpn.getObject("org_code"));
        updateRow.setObject("old_audit_code", dsSubLpn.getObject("audit_code"));
        updateRow.setObject("old_seq", dsSubLpn.getObject("seq"));
        updateRow.setObject("old_sub_seq", dsSubLpn.getObject("sub_seq"));

        updateRow.setObject("old_is_store_cfm", "n");
        updateRow.setString("is_store_cfm", "y");
        masterDaoHelper.updateTable("eam_au_mtool_dt", updateRow);
    }

    /**
     * Writes one inbound transaction for a single tool: type EAM0002, io_type 1, the tool's
     * quantity, and a link back to the bill's audit code and line seq.
     */
    private void insertEamMmdTrans(DataRow dsSubLpn, DataRow params)
    {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", dsSubLpn.getString("org_code"));
        insertRow.setObject("trx_code", params.getString("aTrxCode"));
        insertRow.setObject("seq", params.getObject("trx_seq"));
        insertRow.setObject("trx_type", "EAM0002");
        insertRow.setObject("trx_date", params.getDate("now"));
        insertRow.setObject("mtool_code", dsSubLpn.getString("mtool_code"));
        insertRow.setObject("mmd_code", dsSubLpn.getString("mmd_code"));
        insertRow.setObject("io_type", 1);
        insertRow.setObject("store_code", dsSubLpn.getString("store_code"));
        insertRow.setObject("qty", dsSubLpn.getNumeric("qty"));
        insertRow.setObject("src_trx_code", dsSubLpn.getObject("audit_code"));
        insertRow.setObject("src_trx_seq", dsSubLpn.getObject("seq"));
        masterDaoHelper.insertTable("eam_mmd_trans",insertRow);
    }

    //更新入库信息 eam_au_mmd_dt实扫数量
    private void updateEamAuMmdDt(DataRow row, DataRow params)
    {
        // au_fm_qty grows by the quantity posted in this call; for example, 2 plus aqty 3 gives 5.
        // updateEamAuMmdHd compares this figure with qty.
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code",row.getObject("org_code"));
        updateRow.setObject("old_audit_code",row.getObject("audit_code"));
        updateRow.setObject("old_seq",row.getObject("seq"));
        updateRow.setObject("old_au_fm_qty",row.getObject("au_fm_qty"));
        updateRow.setNumeric("au_fm_qty", params.getNumeric("aqty").add(row.getNumeric("au_fm_qty")));
        masterDaoHelper.updateTable("eam_au_mmd_dt", updateRow);
    }

    /**
     * Adds the posted quantity to the purchase-order line, and sets the line's receiving status to
     * 1 while it is short of po_qty or to 2 once it is reached. It then recomputes the header's
     * receiving status from all lines and, when that status changes, updates the header and logs
     * the change.
     */
    private void updateEamPoDt(DataRow row, DataRow params)
    {
        // A bill line with no purchase order or order line has nothing to update.
        if(row.notExistsOrIsNull("po_code")||row.notExistsOrIsNull("po_seq"))
            return;
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code",row.getString("org_code"));
        checkPodtParams.setString("po_code",row.getString("po_code"));
        checkPodtParams.setLong("seq",row.getLong("po_seq"));
        checkPodtParams.setString("model_code","eam_po_dt");
        checkPodtParams.setLong("check_type",1L);
        DataRow podtRow = checkHelper.checkData(checkPodtParams);
        BigDecimal eamFactinQty = params.getNumeric("aqty").add(podtRow.getNumeric("eam_factin_qty"));
        // For example, po_qty 10 with eam_factin_qty 6: aqty 3 gives 9, so status 1; aqty 4 gives
        // 10, so status 2. Receiving more than ordered also gives 2.
        int ruStat = podtRow.getNumeric("po_qty").compareTo(eamFactinQty)>0 ? 1 : 2;
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code",podtRow.getObject("org_code"));
        updateRow.setObject("old_po_code",podtRow.getObject("po_code"));
        updateRow.setObject("old_seq",podtRow.getObject("seq"));
        updateRow.setObject("old_eam_factin_qty",podtRow.getObject("eam_factin_qty"));
        updateRow.setInt("old_ru_stat",podtRow.getInt("ru_stat"));
        updateRow.setNumeric("eam_factin_qty",eamFactinQty);
        updateRow.setInt("ru_stat",ruStat);
        masterDaoHelper.updateTable("eam_po_dt",updateRow);

        // This query runs after the line update above, so it sees the new status; the header
        // becomes 2 only when no line of the order is at status 0 or 1.
        String sql = " select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and ru_stat in (0,1) ";
        boolean hasData = masterDaoHelper.hasData(sql, row);
        int aruStat = 1;
        if (!hasData)
            aruStat = 2;

        sql = "select ru_stat,po_stat from eam_po_hd where org_code=:org_code and po_code=:po_code";
        DataRow eamPoHdDb = masterDaoHelper.selectOne(sql, row);
        // The header is changed only when its stored status differs, so repeated postings that
        // leave the status the same write neither an update nor a log entry.
        if (eamPoHdDb != null && eamPoHdDb.getInt("ru_stat") != aruStat)
        {
            int poStat = eamPoHdDb.getInt("po_stat");
            if (aruStat == 2)
            {//收货冻结
                // Receiving complete (2) also sets the order status to 3; otherwise the order
                // status is kept.
                poStat = 3;
            }
            DataRow updateHdRow = DataRowImpl.create();
            updateHdRow.setObject("old_org_code", row.getObject("org_code"));
            updateHdRow.setObject("old_po_code", row.getObject("po_code"));
            updateHdRow.setObject("old_ru_stat", eamPoHdDb.getObject("ru_stat"));
            updateHdRow.setObject("ru_stat", aruStat);
            updateHdRow.setObject("old_po_stat", eamPoHdDb.getObject("po_stat"));
            updateHdRow.setObject("po_stat", poStat);
            masterDaoHelper.updateTable("eam_po_hd", updateHdRow);
            //单据日志
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code",row.getString("org_code"));
            bsLogDto.getBody().setString("evt_code","EVT_EAM000006");
            bsLogDto.getBody().setString("doc_code",row.getString("po_code"));
            bsLogDto.getBody().setInt("doc_src_type",2);

            // The log entry records the before and after receiving and order statuses under event
            // EVT_EAM000006, with the purchase-order code as the document.
            DataRow otherRow = bsLogDto.add("eam_po_hd");
            otherRow.setObject("old_ru_stat",updateHdRow.getObject("old_ru_stat"));
            otherRow.setObject("ru_stat",updateHdRow.getObject("ru_stat"));
            otherRow.setObject("old_po_stat",updateHdRow.getObject("old_po_stat"));
            otherRow.setObject("po_stat",updateHdRow.getObject("po_stat"));
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**
     * Adds an outbound-interface queue row for one tool, keyed by a new queue_inc sequence value.
     * It carries the same transaction code and trx_seq as the matching eam_mmd_trans row and is
     * left unposted, with trx_post "n" and post_num 0.
     */
    private void insertBsQueue(DataRow row, DataRow params, DataRowImpl dsSubLpn)
    {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("queue_inc",masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code",row.getString("org_code"));
        insertRow.setObject("trx_code",params.getString("aTrxCode"));
        insertRow.setObject("trx_seq",params.getObject("trx_seq"));
        insertRow.setObject("trx_date",masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by",requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type","EAM0002");
        insertRow.setObject("o_inf_type",1);
        insertRow.setObject("mtrl_code",dsSubLpn.getObject("mmd_code"));
        insertRow.setObject("lpn",dsSubLpn.getObject("mtool_code"));
        insertRow.setObject("quantity",dsSubLpn.getObject("qty"));
        insertRow.setObject("sup_code",params.getString("aSupCode"));
        insertRow.setObject("po_code",row.getString("po_code"));
        insertRow.setObject("po_seq",row.getObject("po_seq"));
        insertRow.setObject("store_code",row.getString("store_code"));
        insertRow.setObject("ref_trx_code",row.getString("audit_code"));
        insertRow.setObject("ref_trx_seq",row.getObject("seq"));
        insertRow.setObject("opt_src_type",71);
        insertRow.setObject("trx_post","n");
        insertRow.setObject("post_num",0);
        insertRow.setObject("is_del","n");
        masterDaoHelper.insertTable("bs_queue",insertRow);
    }

    /**
     * Closes the bill once every detail line's au_fm_qty equals its qty: audit_stat goes from 2 to
     * 3 and a document log is written. While any line differs, nothing changes.
     */
    private void updateEamAuMmdHd(DataRow row, DataRow params)
    {
        String sql = "select 1 from eam_au_mmd_dt where org_code = :org_code and audit_code = :audit_code and qty != au_fm_qty";
        Boolean aBoolean = masterDaoHelper.hasData(sql, row);
        if(!aBoolean){
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code",row.getString("org_code"));
            updateRow.setObject("old_audit_code",row.getString("audit_code"));
            updateRow.setObject("old_audit_stat",2);
            updateRow.setInt("audit_stat",3);

            masterDaoHelper.updateTable("eam_au_mmd_hd",updateRow);
            //单据日志
            insertDocLog(row,params);
        }
    }

    /**
     * Logs the bill's status change from 2 to 3 under event EVT_EAM000006, with the audit code as
     * the document and the call's time as the event date.
     */
    private void insertDocLog(DataRow row, DataRow params)
    {
        //单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",row.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_EAM000006");
        bsLogDto.getBody().setString("doc_code",row.getString("audit_code"));
        bsLogDto.getBody().setInt("doc_src_type",2);
        bsLogDto.getBody().setDate("evt_date",params.getDate("now"));
        DataRow otherRow = bsLogDto.add("eam_au_mmd_hd");
        otherRow.setObject("old_audit_stat",2);
        otherRow.setObject("audit_stat",3);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**是否存在未完成入库的数据
     * @param params
     * @return
     */
    public boolean hasUnWarehousingData(DataRow params)
    {
        String sql = "select 1  from eam_au_mmd_dt  " +
                "where eam_au_mmd_dt.org_code = :org_code and eam_au_mmd_dt.audit_code = :audit_code and eam_au_mmd_dt.qty > eam_au_mmd_dt.cmp_qty";
        return  masterDaoHelper.hasData(sql, params);
    }
}
