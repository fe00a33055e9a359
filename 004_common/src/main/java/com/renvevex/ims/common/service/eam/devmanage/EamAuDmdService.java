/*
 * Runs the barcode scanning flow for equipment audit documents: scanning each barcode into
 * eam_au_dev_dt against one detail line, sending the scanned barcodes of a line to quality
 * inspection, and then turning them into device records in stock. checkScanDev calls
 * checkAuditBillDetail, which leaves the chosen detail line in the request row as ds_md_row;
 * saveDevIncome reads that key, so it must run after the check. doSingleInspect and
 * doSingleEnterStore each take one detail row and a list of scanned barcode rows, and filter that
 * list by seq. doSingleEnterStore puts atrx_code, asup_code, apur_date, trx_seq and aqty into
 * comParam, and its private helpers read them back from there. It then rolls the stored quantity
 * up into the detail line, the purchase order line and header, and the audit header.
 */
package com.renvevex.ims.common.service.eam.devmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * EamAuDmdService 服务层
 */
public class EamAuDmdService extends BaseService {

    /**
     * Supplies the BS_TRX_CODE document numbers used for stock-in transactions and writes the
     * document log entries.
     */
    @Autowired
    private BsService bsService;

    /**
     * Organisation parameter lookups: bsp036 lists the asset types that need inspection, and
     * bsp041 decides whether a stored barcode also goes into bs_queue.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Creates the inspection checklist for doSingleInspect and returns its code as acl_code.
     */
    @Autowired
    private QcEamHdService qcsEamHdService;

    private String queryEamAuDmdDtSql() {
        // Ends with "where 1=1 " so callers can append "and ..." conditions. The left join keeps
        // detail lines whose model row is missing, with dmd_name and dmd_type null.
        String sql = "select w.global_id,w.org_code,w.audit_code,w.seq,w.po_code,w.po_seq,w.dmd_code,w.store_code,w.qty,w.cmp_qty,w.good_qty,w.bad_qty,w.au_fm_qty,w.enable_eam_qc,w.smqc_qty,w.smqc_stat,w.enable_eam_rcv,w.eam_rcv_stat,w.enable_eam_rtn,w.eam_rtn_stat,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date " +
                " ,md.dmd_name,md.dmd_type " +
                " FROM eam_au_dmd_dt w " +
                " left join bs_dev_md md on w.org_code=md.org_code and w.dmd_code=md.dmd_code " +
                " where 1=1 ";
        return sql;
    }
    /**
     * queryByPrimary
     */
    public DataRow getEamAuDmdDtByPrimary(DataRow dataRow) {
        String sql = queryEamAuDmdDtSql();
        // The appended conditions form the full key of a detail line, and each named parameter is
        // bound from dataRow. The base text ends with a space, so plain concatenation stays valid
        // SQL.
        sql = sql + "and w.org_code=:org_code and w.audit_code=:audit_code and w.seq=:seq ";
        DataRow result = masterDaoHelper.selectOne(sql, dataRow);
        return result;
    }

    /**
     * 查询未检验的明细
     * @param inParams
     * @return
     */
    public DataRow queryNotInspectList(Params inParams) {
        DataRow result = new DataRowImpl();
        // Both keys are checked before any query runs, because every statement below binds them by
        // name.
        checkHelper.checkParams(inParams, "org_code",3L);
        checkHelper.checkParams(inParams, "audit_code", 3L);
        //校验盘点单状态
        DataRow mdRow = checkHelper.checkData("eam_au_dmd_hd", inParams, 1L);
        // The audit header must be in status 2 (start of audit, per the status comment in
        // updateEamAuDmdHd). New or finished audits are rejected before any type checks.
        checkHelper.checkStat(mdRow, "audit_code", "audit_stat", 2);
        String typeSql="select b.dmd_type from eam_au_dmd_dt a inner join bs_dev_md b on a.dmd_code = b.dmd_code and a.org_code = b.org_code where a.org_code = :org_code and a.audit_code = :audit_code";
        DataTable typeTable=masterDaoHelper.select(typeSql,inParams);
        // Collects the distinct asset types used by this audit's lines. For example, lines with
        // types 2, 2 and 9 give [2, 9].
        List<Integer> typeList=typeTable.stream().map(item->item.getInt("dmd_type")).distinct().collect(Collectors.toList());
        String orgCode = inParams.getString("org_code");
        List<String> prmList=bsOrgPrmService.getList(orgCode,"bsp036",false);
        // bsp036 values are stored as strings and converted with Integer.valueOf, so a non-numeric
        // value throws NumberFormatException here.
        List<Integer> intPrmList=prmList.stream().map(e->Integer.valueOf(e)).collect(Collectors.toList());
        //机构上的 资产类型 和 该盘点单中 资产类型 共同要需要质检的资产类型
        List<Integer> needQcTypeList=typeList.stream().filter(item->intPrmList.contains(item)).collect(Collectors.toList());
        // Fails when none of the audit's types is configured for inspection, and the message names
        // the bsp036 parameter. For example, types [2, 9] with bsp036 [9, 4] leave [9] and pass;
        // with bsp036 [4] the list is empty and the call is rejected.
        BusinessAssertion.isFalse(needQcTypeList.isEmpty(), messageHelper.getAsFormat("eam.msg.0260", messageHelper.get("org_prm_name_key.bsp036")));
        // Bound into the IN clause below. The assertion above guarantees the list is never empty
        // there.
        inParams.setObject("need_qc_type_list", needQcTypeList);
        // Subquery b sums, per seq, the barcodes with au_qc_stat 0. The inner join on b therefore
        // drops lines that have no uninspected barcode left. b joins on seq alone because it is
        // already limited to this org and audit. Lines must also have inspection enabled,
        // smqc_stat 1, and a type in the intersection computed above.
        String sql ="select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.dmd_code,a.store_code,a.qty,a.cmp_qty,a.good_qty,a.bad_qty,a.au_fm_qty, \n"+
            "   a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,a.eam_rcv_stat,a.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \n"+
            "   b.smqc_qtys, dmd.dmd_name, dmd.dmd_type, st.store_name  \n" +
            "from eam_au_dmd_dt a  \n"+
            "inner join ( \n"+
            "   select seq,sum(qty) smqc_qtys  \n"+
            "   from eam_au_dev_dt  \n"+
            "   where org_code=:org_code  \n"+
            "   and audit_code=:audit_code  \n"+
            "   and au_qc_stat=0  \n"+ //0:未送检
            "   group by seq) b on a.seq=b.seq \n"+
            "inner join bs_dev_md dmd on a.org_code=dmd.org_code and a.dmd_code=dmd.dmd_code \n"+
            "left join bs_store st on st.org_code=a.org_code and st.store_code=a.store_code \n"+
            "where a.org_code=:org_code  \n"+
            "and a.audit_code=:audit_code \n"+
            "and a.enable_eam_qc='y' \n"+
            "and a.smqc_stat=1 \n" +//未送检
            " and dmd.dmd_type in (:need_qc_type_list)"; //查询 出来和组织上要质检的 资产类型的 交集
        DataTable dataTable = masterDaoHelper.select(sql, inParams);
        // Callers receive the rows under the "data" key, not as the return value itself.
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 扫描送检
     */
    @MasterTransactional
    public DataRow doSingleInspect(DataRow auDmdDtDb, List<DataRowImpl> dsLpnList, DataRow comParam) {
        // Sends one detail line to inspection as a single batch. It requires a full scan, checks
        // that the barcode quantities equal the uninspected remainder, creates one checklist,
        // stamps it on each barcode, and marks the line as sent.
        DataRow result = new DataRowImpl();
        // Used below as srqc_date on every barcode updated in this call.
        Date now = comParam.getDate("now");
        String dmdCode=auDmdDtDb.getString("dmd_code");
        //必须扫描完整 所有条码已扫描
        if(NumberUtils.notEqual(auDmdDtDb.getNumeric("cmp_qty"),auDmdDtDb.getNumeric("qty"))){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0039", dmdCode));
        }
        // dsLpnList may carry barcodes of several lines, so only those whose seq equals this
        // line's seq are kept.
        List<DataRowImpl> dsSubLpnList=dsLpnList.stream().filter(e->e.getLong("seq")==auDmdDtDb.getLong("seq")).collect(Collectors.toList());
        if(dsSubLpnList==null || dsSubLpnList.size()==0){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0040", dmdCode));
        }
        BigDecimal qty=auDmdDtDb.getNumeric("qty");
        BigDecimal smqcQty=auDmdDtDb.getNumeric("smqc_qty");
        // The quantity not yet sent. For example, qty 5 with smqc_qty 2 leaves 3.
        BigDecimal restQty=qty.subtract(smqcQty);
        // 验证条码数量正确
        BigDecimal sumSubLpnQty = dsSubLpnList.stream().map(e->e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The scanned barcodes must cover exactly the remainder. Barcodes saved by saveDevIncome
        // each carry qty 1, so 3 barcodes sum to 3 and match the example above. Any other total
        // throws eam.msg.0041 with both numbers.
        boolean flag=NumberUtils.equal(sumSubLpnQty,restQty);
        if(!flag){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0041", dmdCode,restQty,sumSubLpnQty));
        }

        // 发起检验
        //调用QCS的服务插入质检
        DataRow qcsEamParams = DataRowImpl.create();
        // Keys sent to the inspection service carry an "a" prefix. The two type values are fixed
        // at 1.
        qcsEamParams.setObject("aorg_code",auDmdDtDb.getObject("org_code"));
        qcsEamParams.setObject("aaudit_code",auDmdDtDb.getObject("audit_code"));
        qcsEamParams.setObject("aaudit_type", 1);
        qcsEamParams.setObject("aeam_model_type", 1);
        qcsEamParams.setObject("aeam_model_code", auDmdDtDb.getObject("dmd_code"));
        qcsEamParams.setObject("aeam_model_name", auDmdDtDb.getObject("dmd_name"));

        List<DataRowImpl> eamCodeDataSetList=new ArrayList<>();
        // Builds one checklist row per barcode. The model code travels as eam_model_code and the
        // barcode as ref_code, so the checklist can be traced back to each scanned row.
        for(DataRowImpl dsSubLpn:dsSubLpnList){
            DataRow eamCodeData = DataRowImpl.create();
            eamCodeData.setObject("eam_model_code", dsSubLpn.getObject("dmd_code"));
            eamCodeData.setObject("ref_code", dsSubLpn.getObject("dev_code"));
            eamCodeData.setObject("sub_seq", dsSubLpn.getObject("sub_seq"));
            eamCodeData.setObject("store_code", dsSubLpn.getObject("store_code"));
            eamCodeData.setObject("qty", dsSubLpn.getObject("qty"));
            eamCodeDataSetList.add((DataRowImpl)eamCodeData);
        }
        DataTable dataSetTable = new DataTable();
        dataSetTable.addRows(eamCodeDataSetList);
        qcsEamParams.setObject("eam_code_data_set",dataSetTable);
        //质检清单编号
        DataRow eamQcRet=qcsEamHdService.qmsEamQcForRo(qcsEamParams);
        // The returned checklist code is written onto each barcode in the loop below.
        String clCode=eamQcRet.getString("acl_code");

        for(DataRowImpl dsSubLpn:dsSubLpnList){
            //更新质检状态
            DataRow upAuDevDt=DataRowImpl.create();
            // As in all updateTable calls in this class, old_ keys carry the row key and the
            // values read before the change, and plain keys carry the values to write.
            upAuDevDt.setObject("old_org_code",auDmdDtDb.getObject("org_code"));
            upAuDevDt.setObject("old_audit_code",auDmdDtDb.getObject("audit_code"));
            upAuDevDt.setObject("old_seq",auDmdDtDb.getObject("seq"));
            upAuDevDt.setObject("old_sub_seq",dsSubLpn.getObject("sub_seq"));
            // Expects the barcode to be unsent (0) with no sender or checklist yet. It moves to
            // au_qc_stat 1 with the checklist code, the current user and now.
            upAuDevDt.setObject("old_au_qc_stat",0); //0:未送检
            upAuDevDt.setObject("old_srqc_by", null);
            upAuDevDt.setObject("old_cl_code", null);
            upAuDevDt.setObject("cl_code", clCode);
            upAuDevDt.setObject("au_qc_stat",1);
            upAuDevDt.setObject("srqc_by",requestHelper.getUser().getUserCode());
            upAuDevDt.setObject("srqc_date",now);
            masterDaoHelper.updateTable("eam_au_dev_dt",upAuDevDt);
        }

        //修改盘点单明细送检状态
        DataRow upAuDmdDt=DataRowImpl.create();
        upAuDmdDt.setObject("old_org_code",auDmdDtDb.getObject("org_code"));
        upAuDmdDt.setObject("old_audit_code",auDmdDtDb.getObject("audit_code"));
        upAuDmdDt.setObject("old_seq",auDmdDtDb.getObject("seq"));
        upAuDmdDt.setObject("old_smqc_qty",auDmdDtDb.getObject("smqc_qty"));
        upAuDmdDt.setObject("old_smqc_stat",auDmdDtDb.getObject("smqc_stat")); //送检状态 0:无需送检 1:未送检 2:已送检
        upAuDmdDt.setObject("org_code",auDmdDtDb.getObject("org_code"));
        upAuDmdDt.setObject("audit_code",auDmdDtDb.getObject("audit_code"));
        upAuDmdDt.setObject("seq",auDmdDtDb.getObject("seq"));
        // Adds the number of barcodes to the previous smqc_qty. For example, smqc_qty 2 plus 3
        // barcodes gives 5.
        BigDecimal newSmqcQty=(new BigDecimal(dsSubLpnList.size()).add(auDmdDtDb.getNumeric("smqc_qty")));
        upAuDmdDt.setObject("smqc_qty",newSmqcQty); //累计送检数量
        // The line becomes sent (2) whatever its earlier status, so queryNotInspectList, which
        // requires smqc_stat 1, no longer lists it.
        upAuDmdDt.setInt("smqc_stat",2); //送检状态 0:无需送检 1:未送检 2:已送检
        masterDaoHelper.updateTable("eam_au_dmd_dt",upAuDmdDt);

        // An _error_code_ of 0 is the only success signal. Every failure above is thrown as
        // BusinessException instead.
        result.setInt("_error_code_",0);
        return result;
    }

    /**
     * 查询未入库的明细
     * @param inParams
     * @return
     */
    public DataRow queryNotEnterStoreList(Params inParams) {
        DataRow result = new DataRowImpl();
        // Unlike the inspection query, no audit header status is checked here, only the two keys.
        checkHelper.checkParams(inParams, "org_code",3L);
        checkHelper.checkParams(inParams, "audit_code", 3L);
        // Subquery b covers barcodes not yet store-confirmed. qtys is their total, and qc_qtys
        // excludes those still in qlty_stat 1 (waiting for inspection). in_qtys takes qc_qtys for
        // inspection-enabled lines and qtys otherwise, and lines where it is 0 are dropped. For
        // example, 3 unconfirmed barcodes of qty 1, one still in status 1, give qtys 3 and qc_qtys
        // 2, so an inspected line shows in_qtys 2.
        String sql ="select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.dmd_code,a.store_code,a.qty,a.cmp_qty,a.good_qty,a.bad_qty,a.au_fm_qty, \n"+
            "   a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,a.eam_rcv_stat,a.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \n"+
            "   dmd.dmd_name,dmd.dmd_type, bs.store_name, case when enable_eam_qc='y' then qc_qtys else qtys end in_qtys  \n" +
            "from eam_au_dmd_dt a \n"+
            "  inner join ( \n"+
            "  select seq,sum(qty) qtys, \n"+
            "    sum(case when qlty_stat=1 then 0 else qty end) qc_qtys   \n"+
            "  from eam_au_dev_dt  \n"+
            "  where org_code=:org_code  \n"+
            "    and audit_code=:audit_code  \n"+
            "    and is_store_cfm='n' \n"+
            "  group by seq \n"+
            ") b on a.seq=b.seq \n"+
            " inner join bs_dev_md dmd on dmd.org_code=a.org_code and dmd.dmd_code= a.dmd_code \n"+
            " left join bs_store bs on bs.org_code=a.org_code and bs.store_code= a.store_code \n"+
            "where a.org_code=:org_code  \n"+
            "  and a.audit_code=:audit_code  \n"+
            "  and case when enable_eam_qc='y' then qc_qtys else qtys end >0 ";
        DataTable dataTable = masterDaoHelper.select(sql, inParams);
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 扫描转固入库
     */
    @MasterTransactional
    public DataRow doSingleEnterStore(DataRow auDmdDtDb, List<DataRowImpl> dsLpnList, DataRow comParam) {
        // Stores one detail line. auDmdDtDb must carry in_qtys, dmd_type, po_code and po_seq, as
        // the rows from queryNotEnterStoreList do. comParam must carry now, and the helpers below
        // read their shared values from it.
        DataRow result = new DataRowImpl();
        comParam.getDate("now");
        String dmdCode=auDmdDtDb.getString("dmd_code");
        BigDecimal inQtys=auDmdDtDb.getNumeric("in_qtys");
        String orgCode=auDmdDtDb.getString("org_code");
        List<DataRowImpl> dsSubLpnList=dsLpnList.stream().filter(e->e.getLong("seq")==auDmdDtDb.getLong("seq")).collect(Collectors.toList());
        // A line with no matching barcode in the list is rejected with eam.msg.0042.
        if(dsSubLpnList.size()==0){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0042", dmdCode));
        }
        if("y".equals(auDmdDtDb.getString("enable_eam_qc"))){//有质检的需要检验合格才能入库
            // Applies the same rule as qc_qtys in queryNotEnterStoreList: barcodes still waiting
            // for inspection are skipped, and only passed or failed ones are stored.
            dsSubLpnList= dsSubLpnList.stream().filter(e->e.getInt("qlty_stat")!=1).collect(Collectors.toList());
        }
        // 验证条码数量正确
        BigDecimal aqty = dsSubLpnList.stream().map(e->e.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The filtered barcodes must add up to in_qtys. For example, in_qtys 2 with two remaining
        // barcodes of qty 1 gives 2 and passes, and a mismatch throws eam.msg.0043 with both
        // values.
        if(NumberUtils.notEqual(inQtys,aqty)){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0043", dmdCode,inQtys,aqty));
        }

        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("dn_rule_code", "BS_TRX_CODE");
        // One transaction code per call, shared by every barcode's eam_dmd_trans and bs_queue
        // rows; trx_seq tells the rows apart.
        String aTrxCode = bsService.createCode(params);

        //获取供应商
        String sql="select sup_code from eam_po_hd where org_code=:org_code and po_code=:po_code ";
        DataRow sqlData=masterDaoHelper.selectOne(sql,auDmdDtDb);
        // Left as an empty string when the purchase order header is absent, so insertBsDev falls
        // back to the barcode's own sup_code.
        String aSupCode="";
        if(sqlData!=null){
            aSupCode=sqlData.getString("sup_code");
        }
        //请求时间
        sql="select req_date from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq ";
        sqlData=masterDaoHelper.selectOne(sql,auDmdDtDb);
        // Stays null when the purchase order line is absent, and is then written as a null
        // pur_date on each device.
        Date aPurDate=null;
        if(sqlData!=null){
            aPurDate=sqlData.getDate("req_date");
        }
        // These keys must be set before the loop, because insertBsDev, insertEamDmdTrans and
        // insertBsQueue read them from comParam.
        comParam.setString("atrx_code", aTrxCode);
        comParam.setString("asup_code", aSupCode);
        comParam.setDate("apur_date", aPurDate);

        // Incremented before use, so the first barcode gets 1. Three barcodes get 1, 2 and 3.
        long trxSeq=0;
        for(DataRowImpl dsSubLpn:dsSubLpnList){
            //条码插入到 bs_dev
            insertBsDev(auDmdDtDb, dsSubLpn,comParam);
            //更新扫描明细转固状态
            updateEamAuDevDt(auDmdDtDb, dsSubLpn,comParam);
            trxSeq++; //同一个单据的序号递增

            // 插入设备资产流水
            comParam.setObject("trx_seq", trxSeq);
            insertEamDmdTrans(dsSubLpn,comParam);

            // Checks per barcode whether this line's asset type is listed in bsp041. The type is
            // read from auDmdDtDb as a string.
            boolean contains=bsOrgPrmService.contain(auDmdDtDb.getString("org_code"),"bsp041",auDmdDtDb.getString("dmd_type"));
            if(contains){ //有参数 插入到bs_queue
                insertBsQueue(auDmdDtDb, comParam, dsSubLpn);
            }
        }

        //更新入库数量
        comParam.setNumeric("aqty",aqty);
        updateEamAuDmdDt(auDmdDtDb, comParam);

        //更新收货明细
        updateEamPoDt(auDmdDtDb, comParam);

        //修改盘点单状态
        updateEamAuDmdHd(auDmdDtDb, comParam);

        result.setInt("_error_code_",0);
        return result;
    }

    private void insertDocLog(DataRow auDmdDtDb, DataRow comParam) {
        // Writes the header transition from audit_stat 2 to 3 under the event code below. It is
        // only called when updateEamAuDmdHd completes the header.
        Date now = comParam.getDate("now");
        //插入 eam_doc_log 单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", auDmdDtDb.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_EAM000005");//扫描转固审核
        bsLogDto.getBody().setString("doc_code", auDmdDtDb.getString("audit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.getBody().setDate("evt_date", now);
        DataRow otherRow = bsLogDto.add("eam_au_dmd_hd");
        otherRow.setObject("old_audit_stat",2);
        otherRow.setObject("audit_stat",3);
        bsService.insertBsDocLog(bsLogDto);
    }

    private void updateEamAuDmdHd(DataRow auDmdDtDb, DataRow comParam) {
        //修改盘点单状态
        String sql = "select 1 from eam_au_dmd_dt where org_code = :org_code and audit_code = :audit_code and qty != au_fm_qty";
        Boolean aBoolean = masterDaoHelper.hasData(sql, auDmdDtDb);
        if(!aBoolean) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code",auDmdDtDb.getString("org_code"));
            updateRow.setObject("old_audit_code",auDmdDtDb.getString("audit_code"));
            updateRow.setObject("old_audit_stat",2);//盘点单状态 1：新建  2：开始盘点  3：完成盘点
            updateRow.setInt("audit_stat",3);//盘点单状态 1：新建  2：开始盘点  3：完成盘点
            masterDaoHelper.updateTable("eam_au_dmd_hd", updateRow);
            // The log is written only after the header update, and only when that transition
            // happens.
            insertDocLog(auDmdDtDb, comParam);
        }
    }

    private void insertBsQueue(DataRow auDmdDtDb, DataRow comParam, DataRowImpl dsSubLpn) {
        // 插入bs_queue
        DataRow insertRow = DataRowImpl.create();
        // Each queue row gets a new value from the queue_inc sequence. Transaction code, seq and
        // date match the eam_dmd_trans row written for the same barcode.
        insertRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", auDmdDtDb.getString("org_code"));
        insertRow.setObject("trx_code", comParam.getString("atrx_code"));
        insertRow.setObject("trx_seq", comParam.getObject("trx_seq"));
        insertRow.setObject("trx_date", comParam.getDate("now"));
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type", "EAM0001");
        insertRow.setObject("o_inf_type", 1);

        insertRow.setObject("mtrl_code", dsSubLpn.getString("dmd_code"));
        insertRow.setObject("lpn", dsSubLpn.getString("dev_code"));
        insertRow.setObject("quantity", dsSubLpn.getNumeric("qty"));
        insertRow.setObject("sup_code", comParam.getString("asup_code"));
        insertRow.setObject("po_code",auDmdDtDb.getString("po_code"));
        insertRow.setObject("po_seq",auDmdDtDb.getObject("po_seq"));
        insertRow.setObject("store_code",auDmdDtDb.getString("store_code"));
        // ref_trx_code and ref_trx_seq point back to the audit document and its line.
        insertRow.setObject("ref_trx_code",auDmdDtDb.getString("audit_code"));
        insertRow.setObject("ref_trx_seq",auDmdDtDb.getObject("seq"));

        insertRow.setObject("opt_src_type",70);
        // Written as unposted with a post count of zero.
        insertRow.setObject("trx_post","n");
        insertRow.setObject("post_num",0);
        insertRow.setObject("is_del","n");

        masterDaoHelper.insertTable("bs_queue", insertRow);
    }

    private void updateEamPoDt(DataRow auDmdDtDb, DataRow comParam) {
        // Nothing is done for lines without a purchase order reference, or when the order line is
        // not found.
        BigDecimal aqty=comParam.getNumeric("aqty");
        if(auDmdDtDb.notExistsOrIsNull("po_code")||auDmdDtDb.notExistsOrIsNull("po_seq")){
            return;
        }
        String sql="select global_id,org_code,po_code,seq,eam_model_code,po_qty,req_date,purpose,eam_planin_qty,eam_factin_qty,ru_stat,remark from eam_po_dt where org_code = :org_code and po_code = :po_code and seq = :po_seq";
        DataRow dataPoDt=masterDaoHelper.selectOne(sql,auDmdDtDb);
        if(dataPoDt==null){
            return; //未找到数据
        }
        //ru_stat '执行状态(收货，入库) 0 待执行，1执行中，2已执行
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code",dataPoDt.getObject("org_code"));
        updateRow.setObject("old_po_code",dataPoDt.getObject("po_code"));
        updateRow.setObject("old_seq",dataPoDt.getObject("seq"));
        updateRow.setObject("old_eam_factin_qty",dataPoDt.getObject("eam_factin_qty"));
        updateRow.setInt("old_ru_stat",dataPoDt.getInt("ru_stat"));

        // Adds the stored quantity to the order line. The line stays at ru_stat 1 while po_qty is
        // still greater, and becomes 2 otherwise. For example, po_qty 10 and eam_factin_qty 6:
        // aqty 3 gives 9 and status 1, while aqty 4 gives 10 and status 2.
        BigDecimal eamFactinQty=aqty.add(dataPoDt.getNumeric("eam_factin_qty")); //累计入库数
        updateRow.setNumeric("eam_factin_qty",eamFactinQty);
        updateRow.setInt("ru_stat",(NumberUtils.greater(dataPoDt.getNumeric("po_qty"), eamFactinQty)?1:2));
        masterDaoHelper.updateTable("eam_po_dt",updateRow);
        //检查单据是否已经完成
        sql=" select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and ru_stat in (0,1) ";
        boolean hasData= masterDaoHelper.hasData(sql,auDmdDtDb);
        int aruStat=1; //1:部分执行
        if(!hasData){
            aruStat=2; //2：完全执行
        }
        //eam_po_hd  ru_stat
        sql="select ru_stat,po_stat from eam_po_hd where org_code=:org_code and po_code=:po_code";
        DataRow eamPoHdDb= masterDaoHelper.selectOne(sql,auDmdDtDb);
        // The header is touched only when its ru_stat actually changes. po_stat becomes 3 on full
        // execution and otherwise keeps its current value.
        if(eamPoHdDb!=null && eamPoHdDb.getInt("ru_stat")!=aruStat){
            int poStat=eamPoHdDb.getInt("po_stat");
            if(aruStat==2){
                poStat=3;
            }
            DataRow updateHdRow = DataRowImpl.create();
            updateHdRow.setObject("old_org_code",auDmdDtDb.getObject("org_code"));
            updateHdRow.setObject("old_po_code",auDmdDtDb.getObject("po_code"));
            updateHdRow.setObject("old_ru_stat",eamPoHdDb.getObject("ru_stat"));
            updateHdRow.setObject("ru_stat",aruStat);
            updateHdRow.setObject("old_po_stat",eamPoHdDb.getObject("po_stat"));
            updateHdRow.setObject("po_stat",poStat);
            masterDaoHelper.updateTable("eam_po_hd",updateHdRow);
            //插入日志
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", auDmdDtDb.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000005");//扫描转固审核
            bsLogDto.getBody().setString("doc_code", auDmdDtDb.getString("po_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            DataRow otherRow = bsLogDto.add("eam_po_hd");
            otherRow.setObject("old_ru_stat",updateHdRow.getObject("old_ru_stat"));
            otherRow.setObject("ru_stat",updateHdRow.getObject("ru_stat"));
            otherRow.setObject("old_po_stat",updateHdRow.getObject("old_po_stat"));
            otherRow.setObject("po_stat",updateHdRow.getObject("po_stat"));
            bsService.insertBsDocLog(bsLogDto);
        }
    }


    private void updateEamAuDmdDt(DataRow auDmdDtDb, DataRow comParam) {
        // Adds the stored quantity to au_fm_qty. For example, 2 already stored plus 3 gives 5, and
        // updateEamAuDmdHd then compares that against qty.
        BigDecimal aqty=comParam.getNumeric("aqty");
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code",auDmdDtDb.getObject("org_code"));
        updateRow.setObject("old_audit_code",auDmdDtDb.getObject("audit_code"));
        updateRow.setObject("old_seq",auDmdDtDb.getObject("seq"));
        updateRow.setObject("old_au_fm_qty",auDmdDtDb.getObject("au_fm_qty"));
        updateRow.setNumeric("au_fm_qty",(aqty.add(auDmdDtDb.getNumeric("au_fm_qty"))));
        masterDaoHelper.updateTable("eam_au_dmd_dt", updateRow); //更新
    }

    private void insertEamDmdTrans(DataRow dsSubLpn, DataRow comParam) {
        String aTrxCode= comParam.getString("atrx_code");
        Date now= comParam.getDate("now");
        // 插入设备资产流水表
        DataRow insertRow = DataRowImpl.create();
        // Org, audit code and seq are taken from the barcode row, so src_trx_code and src_trx_seq
        // link the movement to the audit line.
        insertRow.setString("org_code",dsSubLpn.getString("org_code"));
        insertRow.setString("trx_code",aTrxCode);
        insertRow.setObject("seq",comParam.getObject("trx_seq"));
        insertRow.setString("trx_type","EAM0001");
        insertRow.setDate("trx_date", now);
        insertRow.setString("dev_code",dsSubLpn.getString("dev_code"));
        insertRow.setString("dmd_code",dsSubLpn.getString("dmd_code"));
        insertRow.setInt("io_type",1);//1:入库
        insertRow.setString("store_code", dsSubLpn.getString("store_code"));
        insertRow.setNumeric("qty",dsSubLpn.getNumeric("qty"));
        insertRow.setObject("src_trx_code",dsSubLpn.getObject("audit_code"));
        insertRow.setObject("src_trx_seq",dsSubLpn.getObject("seq"));
        masterDaoHelper.insertTable("eam_dmd_trans", insertRow);
    }

    private void updateEamAuDevDt(DataRow auDmdDtDb, DataRow dsSubLpn, DataRow comParam) {
        //更新eam_au_dev_dt 条码入库状态
        DataRow updateRow = DataRowImpl.create();
        // Flips is_store_cfm from n to y, which removes the barcode from the unconfirmed totals of
        // queryNotEnterStoreList.
        updateRow.setObject("old_org_code",dsSubLpn.getObject("org_code"));
        updateRow.setObject("old_audit_code",dsSubLpn.getObject("audit_code"));
        updateRow.setObject("old_seq",dsSubLpn.getObject("seq"));
        updateRow.setObject("old_sub_seq",dsSubLpn.getObject("sub_seq"));
        updateRow.setObject("old_is_store_cfm","n");
        updateRow.setString("is_store_cfm","y"); //是否已经入库
        masterDaoHelper.updateTable("eam_au_dev_dt",updateRow);
    }

    private void insertBsDev(DataRow auDmdDtDb, DataRow dsSubLpn,DataRow comParam) {
        comParam.getString("atrx_code");
        String aSupCode=comParam.getString("asup_code");
        Date aPurDate=comParam.getDate("apur_date");
        Date now= comParam.getDate("now");
        // qlty_stat decides dev_stat below. For inspected lines the caller has already dropped
        // status 1, and lines without inspection are saved with status 2 by saveDevIncome.
        int qltyStat=dsSubLpn.getInt("qlty_stat"); //质检状态
        DataRow devCheckParams = DataRowImpl.create();
        devCheckParams.setString("dev_code",dsSubLpn.getString("dev_code"));
        devCheckParams.setString("org_code",dsSubLpn.getString("org_code"));
        devCheckParams.setString("model_code","bs_dev");
        devCheckParams.setLong("check_type",0L);
        // Check type 0 returns null when the device is absent, and any row found aborts with
        // eam.msg.0406.
        DataRow existingDev=checkHelper.checkData(devCheckParams);
        if(existingDev!=null){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0406", dsSubLpn.getString("org_code"),dsSubLpn.getString("dev_code")));
        }

        String sql="select 1 from bs_dev where org_code=:org_code and iot_dev_code=:dev_code";
        // The barcode is also written as iot_dev_code, so it must not already be used as any
        // device's iot_dev_code. iot_dev_code is added to the params only to build the error
        // message.
        boolean hasIotDevData=masterDaoHelper.hasData(sql,devCheckParams);
        if(hasIotDevData){
            devCheckParams.setString("iot_dev_code",dsSubLpn.getString("dev_code"));
            throw new BusinessException(checkHelper.getColumnExistsMsg(devCheckParams,"org_code","iot_dev_code"));
        }

        DataRow devDataRow = DataRowImpl.create();
        devDataRow.setString("org_code",dsSubLpn.getString("org_code"));
        devDataRow.setString("dev_code",dsSubLpn.getString("dev_code"));
        devDataRow.setString("iot_dev_code",dsSubLpn.getString("dev_code"));
        devDataRow.setString("dmd_code",dsSubLpn.getString("dmd_code"));
        // For example, model M01 and barcode D001 give the name "M01-D001".
        String devName=dsSubLpn.getString("dmd_code")+"-"+dsSubLpn.getString("dev_code");
        devDataRow.setString("dev_name",devName);
        if(StringUtils.isNotBlank(aSupCode)){
            devDataRow.setString("sup_code", aSupCode);
        }else{
            devDataRow.setString("sup_code", dsSubLpn.getString("sup_code"));
        }
        devDataRow.setObject("mf_code", dsSubLpn.getObject("mf_code"));
        devDataRow.setObject("mf_date", dsSubLpn.getObject("mf_date"));
        // Starts at 2 (in stock), changes to 8 only for qlty_stat 3 (failed inspection), and any
        // other status keeps 2.
        int devStat=2;
        if(2==qltyStat){
            devStat=2;//在库
        }else if(3==qltyStat){ //3:检验不合格
            devStat=8;//不合格品
        }
        devDataRow.setInt("dev_stat", devStat);
        devDataRow.setString("store_code", dsSubLpn.getString("store_code"));
        devDataRow.setString("storeloc_code", dsSubLpn.getString("storeloc_code"));

        devDataRow.setDate("pur_date",aPurDate);
        devDataRow.setString("po_code", auDmdDtDb.getString("po_code"));
        devDataRow.setDate("in_date",now);
        // 4 when the barcode carries a checklist code from doSingleInspect, otherwise 0.
        devDataRow.setObject("mdt_pas_stat",dsSubLpn.getObject("cl_code")!=null?4:0); //免检合格，合格之类
        devDataRow.setInt("dev_src_type",1); //1:有源设备
        devDataRow.setInt("uk_used_times",0);
        devDataRow.setInt("tot_used_times",0);
        devDataRow.setString("is_bjoint","n");
        devDataRow.setNumeric("msd_bx_te",BigDecimal.ZERO);
        devDataRow.setString("is_valid","y"); //y:有效 n:无效
        devDataRow.setString("is_sick","n");

        masterDaoHelper.insertTable("bs_dev", devDataRow);
        //插入bs_dev_joint （smt设备）bs_dev_lift（升降机）
        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("org_code",dsSubLpn.getString("org_code"));
        mdParam.setString("dmd_code",dsSubLpn.getString("dmd_code"));
        // Check type 1 loads the model row. Its dmd_type picks the side table: 2 or 4 go to
        // bs_dev_joint, 9 goes to bs_dev_lift, and other types get none. Only org_code and
        // dev_code are copied into the side row.
        DataRow mdRow=checkHelper.checkData("bs_dev_md",mdParam,1L);
        List<Integer> smtDmdTypeList = Arrays.asList(2,4);//smt类型
        if(smtDmdTypeList.contains(mdRow.getInt("dmd_type"))){
            DataRow insertRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(insertRow,dsSubLpn,"org_code","dev_code");
            masterDaoHelper.insertTable("bs_dev_joint",insertRow);
        }else if(mdRow.getInt("dmd_type")==9){ //吊机插入bs_dev_lift
            DataRow insertRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(insertRow,dsSubLpn,"org_code","dev_code");
            masterDaoHelper.insertTable("bs_dev_lift",insertRow);
        }
    }

    /**
     * 查询某行盘点明细下的条码明细
     * @param inParams
     * @return
     */
    public DataRow queryAuDevDtByAuDmdDt(Params inParams) {
        DataRow result = new DataRowImpl();
        // All three keys are required, so the result is always the barcodes of one detail line.
        checkHelper.checkParams(inParams,"org_code", 3L);
        checkHelper.checkParams(inParams,"audit_code", 3L);
        checkHelper.checkParams(inParams,"seq", 3L);
        String sql="select de.global_id,de.org_code,de.audit_code,de.seq,de.sub_seq,de.dmd_code,de.dev_code,\n"+
        "   de.store_code,de.storeloc_code,de.qty,de.is_eam_rcv,de.eam_rcv_by,de.eam_rcv_date,de.is_eam_rtn,\n"+
        "   de.eam_rtn_by,de.eam_rtn_date,de.qlty_stat,de.au_qc_stat,de.cl_code,de.srqc_by,de.srqc_date,de.is_store_cfm,\n"+
        "   de.remark,de.created_by,de.created_date,de.updated_by,de.updated_date \n"+
        " from eam_au_dev_dt de \n"+
        " where de.org_code=:org_code and de.audit_code=:audit_code and de.seq=:seq ";
        DataTable dataTable = masterDaoHelper.select(sql, inParams);
        result.setObject("data", dataTable);
        return result;
    }
    /**
     * 校验扫描的资产是否可以扫描
     * @param dataRow
     */
    public void checkAuditBillDetail(DataRow dataRow){
        // Each key is checked and its value returned as a String in one step.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow,"org_code", 3L,String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(dataRow,"audit_code", 3L,String.class);
        String dmdCode = checkHelper.checkParamsAndGetValue(dataRow,"dmd_code", 3L,String.class);
        Params params = new Params();
        //检查状态是否为开始盘点
        params.setString("model_code", "eam_au_dmd_hd");
        params.setLong("check_type", 1L);
        params.setString("org_code",orgCode);
        params.setString("audit_code",auditCode);
        // Check type 1 loads the audit header; the returned row is used directly below.
        DataRow dsAudit = checkHelper.checkData(params);
        boolean flag = dsAudit.getInt("audit_type") == 1;
        // Only audits of type 1 that are in status 2 (start of audit) accept scans, and each rule
        // has its own message.
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dsAudit,"audit_code", "audit_type"));
        flag = dsAudit.getInt("audit_stat") == 2;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dsAudit,"audit_code","audit_stat"));

        String sql="select d.org_code, d.dmd_code,d.audit_code,d.seq,d.po_code,d.po_seq,d.store_code, d.qty, d.cmp_qty,d.enable_eam_qc "+
            " ,md.dmd_name,md.dmd_type "+
            " from eam_au_dmd_dt d "+
            " inner join bs_dev_md md on d.org_code = md.org_code and d.dmd_code = md.dmd_code "+
            "where d.org_code=:org_code and d.audit_code=:audit_code and d.dmd_code=:dmd_code order by case when d.qty>d.cmp_qty then 0 else 1 end, d.seq";
        DataTable dsMd = masterDaoHelper.select(sql, dataRow);
        BusinessAssertion.isFalse(dsMd.isEmpty(), checkHelper.getColumnUndefinedMsg(dataRow, "org_code","audit_code", "dmd_code"));
        DataRow dsMdRow = dsMd.get(0);
        BigDecimal qty = dsMdRow.getNumeric("qty");
        BigDecimal cmpQty = dsMdRow.getNumeric("cmp_qty");
        flag = NumberUtils.lessEqual(qty, cmpQty);
        // If even the first row is full, every line of this model is full, and the scan is refused
        // with eam.msg.0070.
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0070", dsMdRow.getString("audit_code"), dsMdRow.getString("dmd_code")));
        // Saved for saveDevIncome, which reads the chosen line from this key.
        dataRow.setObject("ds_md_row", dsMdRow);
    }

    public void checkScanDev(DataRow dataRow){
        // Runs the audit and line checks first, which also leaves ds_md_row in dataRow for
        // saveDevIncome.
        checkAuditBillDetail(dataRow);
        String devCode=checkHelper.checkParamsAndGetValue(dataRow,"dev_code", 3L,String.class) ;
        String dmdCode=checkHelper.checkParamsAndGetValue(dataRow,"dmd_code", 3L,String.class) ;
        //校验当前盘点单是否存在重复扫描
        String sql="select dmd_code from eam_au_dev_dt where org_code=:org_code and audit_code=:audit_code and dev_code=:dev_code";
        DataRow dsLpn = masterDaoHelper.selectOne(sql,dataRow);
        if(dsLpn!=null){ //已扫描过
            if(dmdCode.equals(dsLpn.getString("dmd_code"))){ //同类产品
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0067", devCode));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0068", devCode,dsLpn.getString("dmd_code")));
            }
        }
        //校验bs_dev是否已存在该条码
        sql="select dmd_code from bs_dev where org_code=:org_code and dev_code=:dev_code";
        // A barcode already recorded as a device cannot be scanned again.
        dsLpn=masterDaoHelper.selectOne(sql,dataRow);
        if(dsLpn!=null){ //已经转固
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0069", devCode));
        }
        //检查lpn是否存在eam_lpn_reg
        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code",dataRow.getString("org_code"));
        lpnParam.setString("lpn",dataRow.getString("dev_code")); //条码其实是lpn
        // Check type 0 returns null for barcodes that are not registered, and those skip the
        // registration rules below.
        DataRow lpnReg=checkHelper.checkData("eam_lpn_reg",lpnParam,0L);
        if(lpnReg!=null){ //存在于eam_lpn_reg 校验编码
            //是否重复打印
            if("y".equals(lpnReg.getString("is_lpn_used"))){
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0369", lpnReg.getString("lpn")));
            }
            // A registered barcode must be unused, must belong to the scanned model, and must have
            // eam_model_src 1.
            if(!dataRow.getString("dmd_code").equals(lpnReg.getString("eam_model_code"))){
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0370", lpnReg.getString("lpn"),lpnReg.getString("eam_model_code")));
            }
            checkHelper.checkStat(lpnReg, "lpn", "eam_model_src", 1);//带机器码
        }
    }

    @MasterTransactional
    public void saveDevIncome(DataRow dataRow){
        // Requires ds_md_row from checkAuditBillDetail. Reads and updates that line, inserts one
        // barcode with qty 1, and reports whether the line and the whole audit are fully scanned.
        DataRow dsMdRow = dataRow.getObject("ds_md_row",DataRow.class);
        // 最大子序号
        String subSeqSql = "select case when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 end sub_seq " +
                "from eam_au_dev_dt where org_code = :org_code and audit_code = :audit_code and seq = :seq";
        DataRow subSeqRow = masterDaoHelper.selectOne(subSeqSql, dsMdRow);
        long subSeq = subSeqRow.getLong("sub_seq");
        //qlty_stat 0:未送检 1:待送检 2:检验通过 3:检验不合格
        int qltyStat = "y".equals(dsMdRow.getString("enable_eam_qc")) ? 1 : 2;
        //保存资产编码信息
        DataRowImpl row = new DataRowImpl();
        row.setString("org_code",dsMdRow.getString("org_code"));
        row.setString("audit_code",dsMdRow.getString("audit_code"));
        row.setObject("seq",dsMdRow.getObject("seq"));
        row.setObject("sub_seq",subSeq);
        row.setString("dmd_code",dsMdRow.getString("dmd_code"));
        row.setString("dev_code",dataRow.getString("dev_code"));
        row.setInt("qlty_stat",qltyStat);
        row.setString("store_code",dataRow.getString("store_code"));
        row.setString("storeloc_code",dataRow.getString("storeloc_code"));
        // Every scan adds exactly one unit, which is why cmp_qty below grows by one.
        row.setNumeric("qty",BigDecimal.ONE);
        row.setString("is_eam_rcv","n");
        row.setString("is_eam_rtn","n");
        row.setInt("au_qc_stat",0);//0未送检
        row.setString("is_store_cfm","n");
        masterDaoHelper.insertTable("eam_au_dev_dt",row);
        // 更新盘点单行的完成数量
        DataRow upAuDmdDt=DataRowImpl.create();
        upAuDmdDt.setObject("old_org_code",dsMdRow.getObject("org_code"));
        upAuDmdDt.setObject("old_audit_code",dsMdRow.getObject("audit_code"));
        upAuDmdDt.setObject("old_seq",dsMdRow.getObject("seq"));
        upAuDmdDt.setNumeric("old_cmp_qty",dsMdRow.getNumeric("cmp_qty"));
        BigDecimal newCmpQty=(dsMdRow.getNumeric("cmp_qty").add(BigDecimal.ONE));  //累计完成数量递增1
        upAuDmdDt.setNumeric("cmp_qty",newCmpQty);
        masterDaoHelper.updateTable("eam_au_dmd_dt",upAuDmdDt);
        // 更新条码信息
        updateEamLpnReg(dataRow);
        // The in-memory row is updated so the completion check below uses the new count.
        dsMdRow.setNumeric("cmp_qty", newCmpQty); //设置更新数据
        // 是否已扫描完成
        String isScanDone = "n";
        String isScanDtDone = "n";
        BigDecimal qty = dsMdRow.getNumeric("qty");
        // For example, qty 5 with cmp_qty going from 4 to 5 marks this line done.
        boolean  flag = NumberUtils.equal(qty, newCmpQty);
        if (flag) {
            isScanDtDone = "y";
            //判断其他资产名称明细是否都扫描完成
            String sql="select d.org_code, d.dmd_code,d.audit_code,d.seq,d.po_code,d.po_seq,d.store_code, d.qty, d.cmp_qty,d.enable_eam_qc \n"+
            " ,md.dmd_name,md.dmd_type \n"+
            " from eam_au_dmd_dt d \n"+
            " inner join bs_dev_md md on d.org_code = md.org_code and d.dmd_code = md.dmd_code \n"+
            "where d.org_code=:org_code and d.audit_code=:audit_code and d.dmd_code <> :dmd_code \n"+
            " and d.qty>d.cmp_qty ";
            DataTable dsMd = masterDaoHelper.select(sql, dataRow);
            if (dsMd.isEmpty()) {
                isScanDone = "y"; //所有资产名称都扫描完毕
            }
        }
        // Both flags are returned to the caller through dataRow and default to n.
        dataRow.setString("is_scan_done", isScanDone);
        dataRow.setString("is_scan_dt_done", isScanDtDone);
    }
    private void updateEamLpnReg(DataRow dataRow) {
        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code",dataRow.getString("org_code"));
        lpnParam.setString("lpn",dataRow.getString("dev_code")); //条码其实是lpn
        DataRow lpnReg=checkHelper.checkData("eam_lpn_reg",lpnParam,0L);
        // Only registered barcodes still marked unused are updated; unregistered ones are left
        // alone.
        if(lpnReg!=null && "n".equals(lpnReg.getString("is_lpn_used"))){
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("is_lpn_used","y"); //lpn编码已使用
            updateRow.setObject("used_by",requestHelper.getUser().getUserCode());
            // Uses the database server's time rather than the request time.
            updateRow.setObject("used_date",masterDaoHelper.getServerDateTime());
            updateRow.setObject("old_is_lpn_used","n");
            updateRow.setObject("old_used_by",lpnReg.getObject("used_by"));
            updateRow.setObject("old_org_code",lpnReg.getObject("org_code"));
            updateRow.setObject("old_lpn",lpnReg.getObject("lpn"));
            masterDaoHelper.updateTable("eam_lpn_reg",updateRow);
        }
    }
}
