/*
 * Validates and records a material borrow, in which quantity is taken from an LPN issued out for a
 * source MO and moved to a target MO, phase, work process and work unit. All request state travels
 * in one params DataRow that the public methods read and extend. getBsMnLpnList returns the
 * candidate outbound LPN records. checkMtrl validates the first listed record and stores the
 * stock, material and outbound rows plus mn_inc, lpn_mtrl_code and main_code. checkQty uses mn_inc
 * to check the quantity and stores remain_qty. save relies on those keys: when the quantity is
 * below the remaining quantity it first splits it onto a new LPN, then hands the move to
 * MasBorrowCommonService.
 */
package com.renvevex.ims.common.service.mas.borrowmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state of its own: every field is an injected service or a constant, so all
 * data passed between calls must go through the params row.
 */
public class MasMtrlBorrowService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    @Autowired
    private MasBorrowCommonService masBorrowCommonService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;


    /**
     * Key under which getBsMnLpnList returns the candidate table; checkMtrl and checkQty read the
     * same key from params and use only row 0 of it, so the caller must copy the returned table
     * into params before those calls.
     */
    public static final String MN_LPN_LIST="mn_lpn_list";

    /**
     * Builds a comma-joined string of the distinct material codes allocated to the target MO and
     * work process, in query order; for example rows A1 and B2 give "A1,B2". With no rows the key
     * is set to null rather than left stale from an earlier call.
     */
    public void allMtrlCode(DataRow params) {
        // Fails before any query when the three target keys do not pass the helper's checks.
        this.checkHelper
                .checkParams(params, new String[]{"org_code", "mo_code_t", "wp_code_t"},
                        5L);
        String sql = "select distinct mtrl_code from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code_t and wp_code = :wp_code_t";
        DataTable allMtrlCodeTable = this.masterDaoHelper.select(sql, params);
        if (allMtrlCodeTable.isNotEmpty()) {
            List<String> allMtrlCode = allMtrlCodeTable.stream().map((row) -> {
                return row.getString("mtrl_code");
            }).collect(Collectors.toList());
            params.setString("all_mtrl_code",String.join(",", allMtrlCode));
        }else{
            params.setString("all_mtrl_code",null);
        }
    }

    /**
     * Copies the production line of the target MO's schedule row into pl_code_t. The target code
     * mo_code_t is renamed to mo_code because checkData looks the row up by column names.
     */
    public void getBsMoSched(DataRow params) {
        DataRow dataRow= DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code_t"));
        DataRow dsMoSched = this.checkHelper
                .checkData("bs_mo_sched", dataRow, 0L);
        // No schedule row, or one with an empty pl_code, leaves params unchanged, and checkMtrl
        // then takes its branch without a line.
        if(dsMoSched !=null && dsMoSched.existsAndNotEmpty("pl_code")){
            params.setString("pl_code_t", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * Lists outbound LPN records of src_mo_code for one material, with material, work process,
     * work unit and SKU names. The result is a fresh row that holds only the table under
     * MN_LPN_LIST.
     */
    public DataRow getBsMnLpnList(DataRow params) {
        this.checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        this.checkHelper.checkParamsAndGetValue(params, "src_mo_code",3L, String.class);
        this.checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        DataRow result = DataRowImpl.create();
        // Outbound LPN records of the source MO within the last 180 days
        StringBuilder sql=new StringBuilder();
        // The inner joins drop records that lack a bs_mtrl or bs_lpn_stock row; the left-joined
        // names stay null when no row is found.
        sql.append("select a.org_code,a.lpn_id,a.mn_inc,a.mtrl_code,a.lpn_mp_stat,a.remain_qty,b.mg_type,\n").
        append("a.lotno,e.sku_code,f.sku_name,a.wp_code,c.wp_name,a.wu_code,d.wu_name,\n").
        append("b.mtrl_name,b.mtrl_desc \n").
        append("from bs_mn_lpn a\n").
        append("  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n").
        append("  left join bs_wp c on a.org_code=c.org_code and a.wp_code=c.wp_code\n").
        append("  left join bs_wu d on a.org_code=d.org_code and a.wu_code=d.wu_code\n").
        append("  inner join bs_lpn_stock e on a.lpn_id=e.lpn_id\n").
        append("  left join bs_mtrl_sku_hd f on e.org_code=f.org_code and e.mtrl_code=f.mtrl_code and e.sku_code=f.sku_code\n").
        append("where a.org_code=:org_code\n").
        append("  and a.mn_code=:src_mo_code\n").
        append("  and a.mtrl_code=:mtrl_code\n").
        append("  and a.lpn_out_stat=1\n").
        append("and a.lpn_mp_stat in (1,4,6)\n").
        append("and a.mn_out_date between :date1 and :date2");
        // The window runs from 180 days before to one day after server time, so records issued
        // moments ago are included. date1 and date2 are written into the caller's params and stay
        // there afterwards.
        params.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable=this.masterDaoHelper.select(sql.toString(),params);
        result.setObject(MN_LPN_LIST,dataTable);
        return result;
    }

    /**
     * Checks that the first LPN in MN_LPN_LIST may be borrowed into the target MO, phase, work
     * process and work unit. Every rule is an assertion that throws on failure, so params may be
     * half-updated when it fails. On success it stores bs_mtrl_row, mn_inc, ds_lpn_stock,
     * ds_mn_lpn_row, lpn_mtrl_code, main_code and is_select_main for checkSku, checkQty and save.
     */
    public void checkMtrl(DataRow params) {
        String orgCode=this.checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        String moCodeT=this.checkHelper.checkParamsAndGetValue(params, "mo_code_t",3L, String.class);
        String phCodeT=this.checkHelper.checkParamsAndGetValue(params, "ph_code_t",3L, String.class);
        String wpCodeT=this.checkHelper.checkParamsAndGetValue(params, "wp_code_t",3L, String.class);
        String mtrlCode=this.checkHelper.checkParamsAndGetValue(params, "mtrl_code",3L, String.class);
        // A missing work unit becomes "-", the same placeholder save writes, so the location
        // comparison below matches stored records.
        String wuCodeT=params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");
        DataTable table=params.getObject(MN_LPN_LIST,DataTable.class);
        DataRow row=table.get(0);
        int mgType=row.getInt("mg_type");
        // The listed row itself serves as the key for the stock lookup, because it carries
        // org_code and lpn_id.
        DataRow bsLpnStockRow = this.checkHelper
                .checkData("bs_lpn_stock", row, 33793L);
        DataRow checkP = DataRowImpl.create();
        checkP.setString("org_code",orgCode);
        checkP.setString("mo_code",moCodeT);
        checkP.setString("phase_code",phCodeT);
        DataRow bsMo = DataRowImpl.create();
        // A known production line selects a different check mask. In both branches the returned MO
        // row replaces bsMo and receives mo_code_t, which the status message below reads.
        if (params.existsAndNotEmpty("pl_code_t")) {
            bsMo.setString("pl_code",params.getString("pl_code_t"));
            bsMo = this.checkHelper.checkData("bs_mo", checkP, CoreUtils
                    .bitOr(new Object[]{Long.valueOf(22153221L), BsCheckType.BsMo.PHASE_TYPE_IS_MAS}));
            bsMo.setObject("mo_code_t", moCodeT);
        }else{
            bsMo = this.checkHelper.checkData("bs_mo", checkP, CoreUtils
                    .bitOr(new Object[]{Long.valueOf(20973573L), BsCheckType.BsMo.PHASE_TYPE_IS_MAS}));
            bsMo.setObject("mo_code_t", moCodeT);
        }

        this.checkHelper.checkStatNot(bsMo,"mo_code_t", "mo_stat", 4);
        isMoTtfLock(bsMo);
        // Rules are checked against the LPN's latest outbound record, not the listed one, so a
        // record superseded by a later split or move is caught; a missing record fails outright.
        DataRow lastBsMnLpnRow = this.invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
        BusinessAssertion.isFalse(lastBsMnLpnRow == null, this.messageHelper.get("common.not.data.operator"));
        String mnCode = lastBsMnLpnRow.getString("mn_code");
        String lotno = lastBsMnLpnRow.getString("lotno");
        // mg_type 3 changes only which messages are raised, and those messages also name the lot
        // number. mn_src_type 2 is the value addBsMnLpnWithNewLpn writes for split records.
        boolean mgTypeBool=3 == mgType;
        boolean srcTypeBool= lastBsMnLpnRow.getInt("mn_src_type") == 2;
        if (mgTypeBool) {
            BusinessAssertion.isTrue(srcTypeBool,this.messageHelper.getAsFormat("mes.msg.1813", new Object[]{mtrlCode, lotno, mnCode}));
        } else {
            BusinessAssertion.isTrue(srcTypeBool,this.messageHelper.getAsFormat("mes.msg.0457", new Object[]{this.messageHelper.get("column.mtrl_code") + this.messageHelper.get("common.colon") + mtrlCode, mnCode}));
        }
        int lpnMpStat = lastBsMnLpnRow.getInt("lpn_mp_stat");
        // A latest record with lpn_mp_stat 2, 3 or 5 is rejected.
        boolean lpnMpStatBool = 3 == lpnMpStat || 5 == lpnMpStat || 2 == lpnMpStat;
        if (mgTypeBool) {
            BusinessAssertion.isFalse(lpnMpStatBool,this.messageHelper.getAsFormat("mes.msg.1815", new Object[]{mtrlCode, lotno, this.columnMapHelper
                    .getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat"))}));
        } else {
            BusinessAssertion.isFalse(lpnMpStatBool,this.checkHelper.getColumnStatNotOptMsg(lastBsMnLpnRow, "mtrl_code", "lpn_mp_stat"));
        }
        // The LPN must not already sit at the target MO / work process / work unit
        String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
        String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
        String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");
        // Compares the concatenated MO, work process and work unit codes. For example, a record at
        // M1/W1/- against target M1, W1 and no unit gives "M1W1-" on both sides and is rejected,
        // because the LPN is already there.
        boolean eq = StringUtils.equals(mnLpnMoCode + mnLpnWpCode + mnLpnWuCode, moCodeT + wpCodeT + wuCodeT);
        if (mgTypeBool) {
            // When the record has no work unit, a more specific message is raised first; otherwise
            // the general message follows.
            if("-".equals(mnLpnWuCode)){
                BusinessAssertion.isFalse(eq,this.messageHelper.getAsFormat("mes.msg.1869", new Object[]{mtrlCode, lotno }));
            }
            BusinessAssertion.isFalse(eq,this.messageHelper.getAsFormat("mes.msg.1848", new Object[]{mtrlCode, lotno }));
        } else {
            if("-".equals(mnLpnWuCode)){
                BusinessAssertion.isFalse(eq,this.messageHelper.getAsFormat("mes.msg.1870", new Object[]{mtrlCode}));
            }
            BusinessAssertion.isFalse(eq,this.messageHelper.getAsFormat("mes.msg.1849", new Object[]{mtrlCode}));
        }
        String lpnMtrlCode = lastBsMnLpnRow.getString("mtrl_code");
        // The LPN's own material is kept for the SKU and allocation lookups. It comes from the
        // outbound record and can differ from the mtrl_code the user entered.
        params.setObject("lpn_mtrl_code",lpnMtrlCode);
        // Tag 1 makes getDsMain also record is_select_main. It sets main_code when exactly one
        // main code qualifies and throws when none does.
        String isSkuTag=getDsMain(params,lpnMtrlCode,1);

        DataRow bsPhaseRow =  this.getBsPhase(orgCode, phCodeT);
        // Work-unit progress is checked only when both the MO and the phase have cal_res_type 2.
        boolean resTypeBool= 2 ==bsMo.getInt("cal_res_type")  && 2 ==bsPhaseRow.getInt("cal_res_type");
        if(resTypeBool){
            DataRow progWpRow = this.getMoProgWp(orgCode, moCodeT, wpCodeT, wuCodeT);
            // With no progress row for that work unit the checks are skipped; otherwise wp_stat 4
            // and a cancelled row each reject the borrow.
            if (progWpRow != null){
                boolean wpStatBool=4 == progWpRow.getInt("wp_stat");
                BusinessAssertion.isFalse(wpStatBool,
                        this.messageHelper.getAsFormat("common.column.stat.not.opt",
                                new Object[]{this.messageHelper.get("column.wu_code_t"), wuCodeT, this.messageHelper.get("column.lpn_mp_stat"), this.columnMapHelper.getColumnValueName("wp_stat", progWpRow.getInt("wp_stat"))}));

                boolean isCancel="y".equals(progWpRow.getString("is_cancel"));
                BusinessAssertion.isFalse(isCancel,this.messageHelper.getAsFormat("mes.msg.0321", new Object[]{this.messageHelper.getColumn("wu_code_t"), wuCodeT}));
            }
        }
        int moType=bsMo.getInt("mo_type");
        // For MO types other than 1 and 2, a non-empty rc_code returned for the LPN against this
        // MO's customer and product stops the borrow with that code in the message.
        if (moType != 1 && moType != 2){
            String rcCode = this.invokeBsGetLpnPartRcCode(orgCode, bsMo, bsLpnStockRow);
            if (StringUtils.isNotEmpty(rcCode)){
                if (mgTypeBool){
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2639", new Object[]{mtrlCode, lotno, rcCode}));
                }else{
                    String columnMtrl=this.messageHelper.get("column.mtrl_code");
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0484", new Object[]{columnMtrl,mtrlCode, rcCode}));
                }
            }

            // For mg_type 3 the stock row is checked again, this time by both lpn and lpn_id from
            // the outbound record.
            if (mgTypeBool){
                DataRow p = DataRowImpl.create();
                p.setString("lpn",lastBsMnLpnRow.getString("lpn"));
                p.setString("lpn_id",lastBsMnLpnRow.getString("lpn_id"));
                this.checkHelper.checkData("bs_lpn_stock", p, 274877906945L);
            }
        }
        DataRow lpnBsMtrlRow = this.getBsMtrl(orgCode, lpnMtrlCode, 5L);
        String lpnSkuCode=bsLpnStockRow.getString("sku_code");
        String wpSkuCode;
        // SKU rules apply only when the material uses SKUs, the LPN has a SKU and getDsMain tagged
        // the main code. If the allocation SKU equals the LPN SKU, the MO must have an option row
        // with positive sku_mn_qty for that SKU. If the SKUs differ, any row returned by the
        // difference lookup rejects the borrow.
        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y") && StringUtils.isNotEmpty(lpnSkuCode) && "y".equals(isSkuTag)) {
            // This lookup throws when no allocation row exists. The following check also fails
            // when the row exists but its sku_code is empty.
            DataRow wuCodeTmtrllocRow = this.getBsMoMtrllocWithPosCodeT(params,params.getString("main_code"));
            wpSkuCode=wuCodeTmtrllocRow.getString("sku_code");
            boolean wpSkuCodeBool=wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
            BusinessAssertion.isTrue(wpSkuCodeBool,this.messageHelper.getAsFormat("mes.msg.1851", new Object[]{mtrlCode, lpnSkuCode, wpCodeT }));
            if (StringUtils.equals(lpnSkuCode, wpSkuCode)){
                DataTable moTlpnMtrlCodeBsMnOptsTable = this.getBsMnOpts(orgCode, moCodeT, lpnMtrlCode, wpSkuCode);
                Predicate<DataRow> tmpPredicate = (x) -> {
                    return NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO) && x.getString("sku_code").equals(lpnSkuCode);
                };
                List<DataRow> tmpList = this.isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
                BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("mes.msg.1852", new Object[]{mtrlCode, wpSkuCode, moCodeT }));
            }else{
                DataTable dataTable =this.invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                BusinessAssertion.isFalse(dataTable.isNotEmpty(),this.messageHelper.getAsFormat("mes.msg.1851", new Object[]{mtrlCode, lpnSkuCode, wpCodeT }));
            }
        }
        // The rows are wrapped as Params. checkSku and save read them back as DataRow, and save
        // copies ds_lpn_stock into the new stock row.
        params.setObject("bs_mtrl_row",new Params(lpnBsMtrlRow));
        params.setObject("mn_inc",lastBsMnLpnRow.getObject("mn_inc"));
        params.setObject("ds_lpn_stock",new Params(bsLpnStockRow));
        params.setObject("ds_mn_lpn_row",new Params(lastBsMnLpnRow));
    }

    /**
     * Runs the SKU part of checkMtrl again once main_code is known, so it requires the keys
     * checkMtrl stored. Tag 2 leaves is_select_main unchanged.
     */
    public void checkSku(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code","mtrl_code", "mo_code_t", "wp_code_t","lpn_mtrl_code","main_code"}, 3L);
        String orgCode=params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode =params.getString("lpn_mtrl_code");
        String mtrlCode =params.getString("mtrl_code");
        DataRow dsLpnStock = params.getObject("ds_lpn_stock",DataRow.class);
        // The stock row is read again by lpn_id, so the SKU compared is the current one rather
        // than the copy stored by checkMtrl.
        DataRow bsLpnStockRow = this.getBsLpnStock(orgCode, dsLpnStock.getString("lpn_id"));
        DataRow lpnBsMtrlRow = params.getObject("bs_mtrl_row",DataRow.class);
        String isSkuTag=getDsMain(params,lpnMtrlCode,2);
        String lpnSkuCode=bsLpnStockRow.getString("sku_code");
        String wpSkuCode;
        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y") && StringUtils.isNotEmpty(lpnSkuCode) && "y".equals(isSkuTag)) {
            DataRow wuCodeTmtrllocRow = this.getBsMoMtrllocWithPosCodeT(params,params.getString("main_code"));
            wpSkuCode=wuCodeTmtrllocRow.getString("sku_code");
            boolean wpSkuCodeBool=wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
            BusinessAssertion.isTrue(wpSkuCodeBool,this.messageHelper.getAsFormat("mes.msg.1851", new Object[]{mtrlCode, lpnSkuCode, wpCodeT }));
            if (StringUtils.equals(lpnSkuCode, wpSkuCode)){
                DataTable moTlpnMtrlCodeBsMnOptsTable = this.getBsMnOpts(orgCode, moCodeT, lpnMtrlCode, wpSkuCode);
                Predicate<DataRow> tmpPredicate = (x) -> {
                    return NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO) && x.getString("sku_code").equals(lpnSkuCode);
                };
                List<DataRow> tmpList = this.isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
                BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("mes.msg.1852", new Object[]{mtrlCode, wpSkuCode, moCodeT }));
            }else{
                DataTable dataTable=this.invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                BusinessAssertion.isFalse(dataTable.isNotEmpty(), this.messageHelper.getAsFormat("mes.msg.1851", new Object[]{mtrlCode, lpnSkuCode, wpCodeT }));
            }
        }
    }


    /**
     * Fetches the stock row of an LPN through checkData, whose check mask governs what happens
     * when the row is missing.
     */
    private DataRow getBsLpnStock(String orgCode,String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn_id",lpnId);
        return this.checkHelper.checkData("bs_lpn_stock", p, 11L);
    }

    /**
     * Maps the arguments to the service's a-prefixed keys: the allocation SKU is the "to" SKU and
     * the LPN SKU is the "from" SKU.
     */
    private DataTable invokeBsGetDiffSkuValue(String orgCode,String mtrlCode,String locSkuCode, String lpnSkuCode) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("ato_sku_code", locSkuCode);
        p.setString("afm_sku_code", lpnSkuCode);
        return this.bsService.bsGetDiffSkuValue(p);
    }

    /**
     * Returns the option rows of the MO's outbound document, each joined to its bs_mn_mtrl line by
     * seq to add tn_qty. The material filter is appended only when a code is given. SKU filtering
     * is left to the caller's predicate.
     */
    private DataTable getBsMnOpts(String orgCode,String moCodeT,String mtrlCode,String wpSkuCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.global_id,a.org_code,a.mn_code,a.seq,a.sub_seq,a.mtrl_code,a.lotno,a.sku_code,a.sku_grp_code,").append("\n")
                .append("a.sup_code,a.sku_mn_qty,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,").append("\n")
                .append("b.tn_qty  ").append("\n")
                .append("from bs_mn_opts a ").append("\n")
                .append("inner join bs_mn_mtrl b ").append("\n")
                .append("on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq ").append("\n")
                .append("where a.org_code =:org_code ").append("\n")
                .append("and a.mn_code =:mo_code").append("\n");
        if (StringUtils.isNotEmpty(mtrlCode)){
            sb.append(" and a.mtrl_code=:mtrl_code");
            p.setString("mtrl_code",mtrlCode);
        }
        p.setString("org_code",orgCode);
        p.setString("mo_code",moCodeT);
        p.setString("sku_code",wpSkuCode);
        return this.masterDaoHelper.select(sb.toString(), p);
    }

    /**
     * Returns the rows that match the predicate. For an empty table it returns the shared
     * immutable empty list, which callers only test with isEmpty.
     */
    private List<DataRow> isExistsBsMnOpt(DataTable moTlpnMtrlCodeBsMnOptsTable, Predicate<DataRow> predicate) {
        List<DataRow> resultList = Collections.EMPTY_LIST;
        if (moTlpnMtrlCodeBsMnOptsTable.isNotEmpty()) {
            resultList = moTlpnMtrlCodeBsMnOptsTable.stream().filter((x) -> {
                return predicate.test(x);
            }).collect(Collectors.toList());
        }

        return (List)resultList;
    }

    /**
     * Material lookup whose handling of a missing row depends on the given check mask.
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",mtrlCode);
        return this.checkHelper.checkData("bs_mtrl", p, checkType);
    }

    /**
     * Returns the rc_code the service finds for the LPN against the MO's customer and product, or
     * null when the result lacks one or it is empty. amn_code is explicitly passed as null.
     */
    private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
        p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
        p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setNull("amn_code");
        DataRow r = this.bsService.bsGetLpnPartRcCode(p);
        if (r.existsAndNotEmpty("rc_code")) {
            rcCode =r.getString("rc_code");
        }
        return  rcCode;
    }
    /**
     * Progress rows are reached through bs_mo_tpwp by MO and work process, then filtered by work
     * unit. Ordering by seq descending puts the latest row first for selectOne.
     */
    private DataRow getMoProgWp(String orgCode, String moCodeT, String wpCodeT, String wuCodeT) {
        String sql = "select a.wp_stat,a.is_cancel\n    from bs_mo_prog_wp a\n    inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n    where b.org_code=:org_code and b.mo_code=:mo_code\n    and b.wp_code=:wp_code and a.wu_code=:wu_code\n    order by a.seq desc";
        DataRow params = DataRowImpl.create();
        params.setString("org_code",orgCode);
        params.setString("mo_code",moCodeT);
        params.setString("wp_code",wpCodeT);
        params.setString("wu_code",wuCodeT);
        return this.masterDaoHelper.selectOne(sql,params);
    }

    /**
     * Fetches the phase row so its cal_res_type can be compared with the MO's.
     */
    private DataRow getBsPhase(String orgCode,String phaseCode){
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("phase_code", phaseCode);
        return this.checkHelper.checkData("bs_phase", p, 1L);
    }

    /**
     * Returns the allocation row for the LPN material and main code whose created_date lies
     * between one day before params.created_date and one day after server time. For example,
     * created_date D 08:00 and server time D+2 09:00 give the window D-1 08:00 to D+3 09:00.
     * Without a row it throws mes.msg.1850.
     */
    private DataRow getBsMoMtrllocWithPosCodeT(DataRow params,String mainCode) {
        Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode =params.getString("lpn_mtrl_code");
        String  sql="select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n" +
                "from bs_mo_mtrlloc \n" +
                "where org_code =:org_code \n" +
                "and mo_code =:mo_code_t \n" +
                "and wp_code =:wp_code_t \n" +
                "and mtrl_code =:lpn_mtrl_code \n" +
                "and main_code =:main_code \n" +
                "and created_date between :date1 and :date2\n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2",  DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        p.setObject("main_code", mainCode);
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, p);
        BusinessAssertion.isFalse(dataRow == null, this.messageHelper.getAsFormat("mes.msg.1850", new Object[]{lpnMtrlCode,  wpCodeT }));
        return dataRow;
    }

    /**
     * Resolves the main codes of the LPN material for the target MO and work process;
     * returns "y" when exactly one main code is found and it requires SKU checking.
     */
    private String getDsMain(DataRow params,String lpnMtrlCode,int tag){
        // tag 1 is the checkMtrl call and tag 2 the checkSku call. Both use the same created_date
        // window as getBsMoMtrllocWithPosCodeT.
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("ph_code_t");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        Date createdDate = params.getDate("created_date");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

        String mainSql ="";
        // An existing main_code narrows both the outer query and the subquery, so a chosen main
        // code is checked again rather than re-resolved.
        if(params.existsAndNotEmpty("main_code")){
            mainSql=" and main_code =:main_code \n";
            p.setObject("main_code", params.getString("main_code"));
        }
        StringBuilder sql=new StringBuilder();
        sql.append("select distinct main_code from bs_mn_mtrl \n").
        append("where org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n").
        append(mainSql).
        append("and created_date between :date1 and :date2 \n").
        append("and main_code in (\n").
        append("  select distinct main_code \n").
        append("  from bs_mo_mtrlloc \n").
        append("  where org_code =:org_code \n").
        append("  and mo_code =:mo_code_t \n").
        append("  and wp_code =:wp_code_t \n").
        append("  and mtrl_code =:lpn_mtrl_code \n").
        append(mainSql).
        append("and created_date between :date1 and :date2 ").append(")\n");
        // Phase parameter bsp0001 selects which quantity column must be positive
        int bsp0001Value = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if (bsp0001Value == 0) {
            sql.append("and tn_qty>0 \n");
        } else {
            sql.append("and tn_qty_s>0 \n");
        }
        DataTable dataTable = this.masterDaoHelper.select(sql.toString(), p);
        // No qualifying main code means the MO has no positive quantity of this material on an
        // allocated line, and the check fails.
        BusinessAssertion.isFalse(dataTable.isEmpty(),this.messageHelper.getAsFormat("mes.msg.1887", new Object[]{lpnMtrlCode,  moCodeT }));
        if(tag==1){
            // is_select_main becomes "y" when more than one main code qualifies and "n" otherwise.
            params.setObject("is_select_main",  dataTable.size() > 1 ? "y" : "n");
        }
        String isSkuTag="n";
        // With two or more main codes the tag stays "n" and main_code is not set. With exactly
        // one, main_code is set and the SKU tag service decides, where a tag of 1 gives "y".
        if(dataTable.size() == 1){
            params.setString("main_code",dataTable.get(0).getString("main_code"));
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCodeT);
            dataRow.setObject("mtrl_code", lpnMtrlCode);
            dataRow.setObject("main_code",dataTable.get(0).getString("main_code"));
            DataRow skuTagRow=mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            if(skuTagRow.getInt("tag")==1){
                isSkuTag="y";
            }
        }
        return isSkuTag;
    }
    /**
     * Latest outbound record of the LPN.
     * */
    private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return this.bsService.bsGetLpnLastMnInfo(p);
    }

    // A locked MO may not be operated on within 3 minutes of its lock time
    private void isMoTtfLock(DataRow moTrow) {
        String isTfLock = moTrow.getString("is_tf_lock");
        if (StringUtils.equalsIgnoreCase(isTfLock, "y")) {
            this.checkHelper.checkDataRow(moTrow, "tf_lock_date", 3L);
            Date tfLockDate = moTrow.getDate("tf_lock_date");
            BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, this.masterDaoHelper.getServerDateTime());
            BusinessAssertion.isFalse(NumberUtils.less(gap, 3),this.messageHelper.getAsFormat("smt.msg.0211", new Object[]{moTrow.getString("mo_code")}));
        }

    }

    /**
     * Requires mn_inc, which checkMtrl stores, and the MN_LPN_LIST table. It stores remain_qty for
     * save and runs the different-MO and borrow-quantity service checks.
     */
    public void checkQty(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "qty","mn_inc"}, 5L);
        BigDecimal qty=params.getNumeric("qty");
        // Quantities with more decimal places than the QTY column allows are refused. For example,
        // 1.23456 has scale 5 and fails whenever the allowed precision is below 5.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(this.messageHelper.getAsFormat("common.column.value.decimal.overflow", new Object[]{this.messageHelper.get("smt.msg.0288") + this.messageHelper.get("common.colon") + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision()}));
        } else {
            // Zero and negative quantities are rejected.
            BusinessAssertion.isFalse(NumberUtils.lessEqual(qty, BigDecimal.ZERO),this.messageHelper.getAsFormat("smt.msg.1337", new Object[]{qty}));
            DataTable table=params.getObject(MN_LPN_LIST,DataTable.class);
            DataRow row=table.get(0);
            String orgCode= params.getString("org_code");
            String moCodeT=params.getString("mo_code_t");
            long mnInc=params.getLong("mn_inc");
            // The borrowed quantity must not exceed the remaining quantity of the LPN
            DataRow queryP= DataRowImpl.create();
            queryP.setObject("mn_inc", mnInc);
            // The outbound record is read again by mn_inc so the remaining quantity is current.
            // Its value is kept in params because save uses it to choose between a whole and a
            // split borrow.
            DataRow lastBsMnLpnRow =  this.checkHelper.checkData("bs_mn_lpn",queryP,5L);

            BigDecimal  remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
            params.setObject("remain_qty",remainQty);
            String lpnMoCode= lastBsMnLpnRow.getString("mn_code");
            // For example, with remain_qty 100 a qty of 120 fails, 100 passes as a whole borrow
            // and 40 passes as a partial borrow.
            if (3 == row.getInt("mg_type")) {
                BusinessAssertion.isFalse(NumberUtils.greater(qty, remainQty),this.messageHelper.getAsFormat("mes.msg.1853", new Object[]{qty, row.getString("mtrl_code"), row.getString("lotno"), remainQty}));
            } else {
                BusinessAssertion.isFalse(NumberUtils.greater(qty, remainQty),this.messageHelper.getAsFormat("mes.msg.1854", new Object[]{qty, row.getString("mtrl_code"), remainQty}));
            }
            queryP.clear();
            queryP.setObject("org_code", orgCode);
            queryP.setObject("mo_code", moCodeT);
            DataRow bsMotRow = this.checkHelper.checkData("bs_mo",queryP,5L);
            // Transferring to a different MO also checks the transfer and return quantities
            if(!StringUtils.equals(lpnMoCode,moCodeT)){
                DataRow invokeParams=DataRowImpl.create();
                invokeParams.setObject("org_code", orgCode);
                invokeParams.setObject("phase_code",bsMotRow.getObject("phase_code"));
                invokeParams.setObject("mo_code", moCodeT);
                invokeParams.setObject("lpn_id",lastBsMnLpnRow.getObject("lpn_id"));
                invokeParams.setObject("mn_inc",mnInc);
                invokeParams.setObject("qty",qty);
                this.mesTranMtrlQdByMtrlCommonService.tranMtrlQdCheckQty(invokeParams);

                DataRow p = DataRowImpl.create();
                p.setString("aorg_code",orgCode);
                p.setLong("amn_inc",mnInc);
                p.setNumeric("artn_qty",qty);
                this.wmsBackCommonService.wmsCheckRtnQty(p);
            }
            // The borrow-quantity check runs in every case and uses src_mo_code, which checkParams
            // above does not require.
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getString("org_code"));
            p.setObject("amo_code", params.getString("src_mo_code"));
            p.setObject("amtrl_code", params.getString("mtrl_code"));
            p.setObject("aqd_qty", qty);
            this.masBorrowCommonService.masCheckJLQty(p);

        }
    }

    /**
     * The order matters: checkMtrl stores mn_inc and the rows that checkQty needs.
     */
    public void checkBeforeSave(DataRow params) {
        this.checkMtrl(params);
        this.checkQty(params);
    }

    /**
     * Runs in one transaction, so a failure in the split writes or in the delegated save rolls
     * back everything. Example: with remain 100 and qty 40, the old record drops to 60 and a new
     * LPN with 40 is moved; with qty 100 the existing LPN is moved as is.
     */
    @MasterTransactional
    public void save(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code","ph_code_t" ,"mo_code_t", "wp_code_t","mtrl_code","qty","mn_inc","remain_qty"}, 5L);
        String orgCode=params.getString("org_code");
        BigDecimal qty=params.getNumeric("qty");
        BigDecimal remainQty=params.getNumeric("remain_qty");
        DataRow dsLpnStock=params.getObject("ds_lpn_stock",DataRow.class);
        String oldLpnId=dsLpnStock.getString("lpn_id");
        // Reads the latest outbound record again instead of using ds_mn_lpn_row, so the split
        // starts from current values.
        DataRow lpnLastBsMnLpnRow =this.getLastBsMnLpn(orgCode,oldLpnId);
        // A partial quantity is split off to a new LPN first
        if (NumberUtils.less(qty, remainQty)){
            DataRow newLpnBsLpnStockRow = DataRowImpl.create();
            this.insertBsLpnStock(newLpnBsLpnStockRow,dsLpnStock);
            String newLpnId=newLpnBsLpnStockRow.getString("lpn_id");
            this.copyBsLpnAttr(oldLpnId,newLpnId);
            this.insertBsQueue(orgCode,newLpnBsLpnStockRow);
            this.updateBsMnlpnWithOldLpn(qty,lpnLastBsMnLpnRow);
            DataRow newLpnBsMnLpnRow = DataRowImpl.create();
            this.addBsMnLpnWithNewLpn(newLpnBsMnLpnRow,qty,lpnLastBsMnLpnRow,newLpnBsLpnStockRow);
            // From here on the new LPN's record is the one borrowed, so its lpn_id and mn_inc go
            // to the delegated save.
            lpnLastBsMnLpnRow=newLpnBsMnLpnRow;
        }
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", orgCode);
        temp.setObject("ph_code_t", params.getString("ph_code_t"));
        temp.setObject("mo_code_t", params.getString("mo_code_t"));
        temp.setObject("wp_code_t", params.getString("wp_code_t"));
        // Uses the same "-" placeholder as checkMtrl when no work unit is given.
        if(params.existsAndNotEmpty("wu_code_t")){
            temp.setObject("wu_code_t", params.getObject("wu_code_t"));
        }else {
            temp.setObject("wu_code_t", "-");
        }
        if(params.existsAndNotEmpty("pl_code_t")){
            temp.setObject("pl_code_t", params.getString("pl_code_t"));
        }
        // scan_lpn and lpn are passed as "-" placeholders; the LPN is identified by lpn_id and
        // mn_inc.
        temp.setObject("scan_lpn", "-");
        temp.setObject("lpn_id", lpnLastBsMnLpnRow.getObject("lpn_id"));
        temp.setObject("qty", qty);
        temp.setObject("evt_code", "EVT_MES00048");
        temp.setObject("lpn", "-");
        temp.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        temp.setObject("main_code", params.getObject("main_code"));
        temp.setObject("lpn_mtrl_code", params.getObject("lpn_mtrl_code"));
        masBorrowCommonService.masWholeLpnBorrowSave(temp);
    }
    /**
     * Builds the outbound record for the split LPN. It copies material, lot, SKU, status and
     * location columns from the old record and takes a fresh mn_inc from the sequence. It sets
     * mn_src_type 2, which checkMtrl requires of a latest record, and gives it the borrowed qty as
     * both initial and remaining quantity.
     */
    private void addBsMnLpnWithNewLpn(DataRow p,BigDecimal qty ,DataRow lpnLastBsMnLpnRow, DataRow newLpnBsLpnStockRow) {
        p.addAll(lpnLastBsMnLpnRow,new String[]{"org_code", "mn_code", "out_store_code", "out_storeloc_code", "mtrl_code", "main_code",
                "is_main", "mtrl_spcl", "lotno", "sku_code", "is_cmp_sku", "lpn_out_stat",
                "lpn_mp_stat", "is_rcv", "rcv_by", "rcv_date", "is_wrqueue", "is_rc", "is_out_qc",
                "wp_code", "pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "dosage", "wu_code", "mn_code_t", "wp_code_t", "pl_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "wu_code_t"});
        p.setObject("mn_inc", this.masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", this.requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", this.masterDaoHelper.getServerDateTime());

        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("lpn_init_qty", qty);
        p.setObject("remain_qty",qty);
        p.setObject("mn_out_way", 3);


        // Binding, loading, unloading, back and check fields start from zero or null, so the new
        // LPN carries none of the old LPN's history.
        p.setObject("is_bind", "n");
        p.setObject("is_auto_bind","n");
        p.setObject("is_check_qty","n");
        p.setObject("is_online_check","n");
        p.setObject("tf_m_stat",0);
        p.setObject("bk_qty", BigDecimal.ZERO);
        p.setNull("bk_by");
        p.setNull("bk_date");
        p.setObject("lbk_qty", BigDecimal.ZERO);
        p.setObject("bk_type", 0);
        p.setNull("in_store_code");
        p.setObject("userrt_initqty", BigDecimal.ZERO);
        p.setObject("overbk_qty",BigDecimal.ZERO);
        p.setNull("feeder_code");
        p.setNull("bind_by");
        p.setNull("bind_date");
        p.setNull("unbind_by");
        p.setNull("unbind_date");
        p.setNull("ld_by");
        p.setNull("ld_date");
        p.setObject("lld_qty", BigDecimal.ZERO);
        p.setNull("ud_by");
        p.setNull("ud_date");
        p.setNumeric("lud_qty", BigDecimal.ZERO);
        p.setObject("mp_stat_t",0);
        p.setNull("check_cause");
        p.setNull("online_check_by");
        p.setNull("online_check_date");
        p.setNull("tf_code");
        this.masterDaoHelper.insertTable("bs_mn_lpn", p);

        // The QC row is copied after the insert, because it needs the new record's mn_inc.
        this.copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow,p);
    }

    /**
     * Re-inserts the old record's QC row, if one exists, under the new mn_inc. With check mask 0 a
     * missing row yields null and nothing is written.
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow,DataRow newLpnBsMnLpnRow) {
        DataRow p =DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow=this.checkHelper.checkData("bs_mn_lpn_qc",p, 0L);
        if(null != tmpRow){
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            this.masterDaoHelper.insertTable("bs_mn_lpn_qc",tmpRow);
        }
    }

    /**
     * Moves the borrowed quantity out of the old record. For example, bk_qty 0 and remain_qty 100
     * with qty 40 give bk_qty 40 and remain_qty 60, with bk_type 5. The previous values, including
     * mn_inc, go in old_-prefixed keys next to the new ones.
     */
    private void updateBsMnlpnWithOldLpn(BigDecimal qty,DataRow lpnLastBsMnLpnRow ) {
        DataRow p = DataRowImpl.create();
        BigDecimal bkQty=lpnLastBsMnLpnRow.getNumeric("bk_qty");
        BigDecimal remainQty=lpnLastBsMnLpnRow.getNumeric("remain_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty,qty));
        p.setObject("bk_by", this.requestHelper.getUser().getUserCode());
        p.setObject("bk_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("remain_qty", NumberUtils.subtract(remainQty,qty));
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_remain_qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        this.masterDaoHelper.updateTable("bs_mn_lpn", p);
    }

    /**
     * Same service call as invokeBsGetLpnLastMnInfo, used by save to get the current record.
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return this.bsService.bsGetLpnLastMnInfo(p);
    }
    /**
     * Writes the inventory transaction queue for the new LPN when parameter bsp064 is enabled.
     * */
    private void insertBsQueue(String orgCode,DataRow newLpnBsLpnStockRow) {
        // Writes nothing unless the organisation parameter bsp064 equals 1.
        int bsp064Value = this.bsOrgPrmService.getInt(orgCode, "bsp064", true);
        if (bsp064Value == 1) {
            List<DataRow> bsQueueRowList = new ArrayList<>();
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
            String newLpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            // All rows written in one call share this trx_code and carry quantity zero.
            p.setObject("trx_code", this.createTrxCode(orgCode));
            p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
            p.setObject("trx_type", "BS0036");
            p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
            p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
            p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
            p.setObject("quantity", BigDecimal.ZERO);
            p.setObject("opt_src_type", 48);
            p.setObject("trx_post", "n");
            p.setObject("is_del", "n");
            p.setObject("o_inf_type", 1);
            p.setObject("ref_trx_seq", 0);
            p.setObject("merge_qty", BigDecimal.ZERO);
            p.setObject("post_num", BigDecimal.ZERO);
            // rma_code is filled from the new LPN's type-1 attribute, which copyBsLpnAttr has
            // already copied before this call.
            DataRow newLpnBsLpnAttrRow = this.getBsLpnAttr(newLpnId, 1, 0L);
            if (null != newLpnBsLpnAttrRow) {
                p.setObject("rma_code", newLpnBsLpnAttrRow.getString("lpnattr_value"));
            }
            p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
            p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));
            DataTable bsComplexMtrlTable = this.getBsComplexMtrl(orgCode, newLpnMtrlCode);
            // A complex material gets one queue row per component, numbered trx_seq 1, 2, 3 and so
            // on, for example three rows for three components. Otherwise a single row with trx_seq
            // 1 carries the LPN's own material.
            if (bsComplexMtrlTable.isNotEmpty()) {
                BigDecimal trxSeq = BigDecimal.ONE;
                for (DataRow dr : bsComplexMtrlTable.getRows()) {
                    DataRow tmpP = DataRowImpl.create();
                    // Each component row is a separate copy of the shared fields, so setting
                    // mtrl_code and queue_inc does not change the other rows.
                    tmpP.addAll(p);
                    tmpP.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                    tmpP.setObject("trx_seq", trxSeq);
                    tmpP.setObject("mtrl_code", dr.getObject("mtrl_code"));
                    bsQueueRowList.add(tmpP);
                    trxSeq = trxSeq.add(BigDecimal.ONE);
                }
            } else {
                p.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("trx_seq", BigDecimal.ONE);
                p.setObject("mtrl_code", newLpnMtrlCode);
                bsQueueRowList.add(p);
            }

            bsQueueRowList.forEach((x) -> {
                this.masterDaoHelper.insertTable("bs_queue", x);
            });
        }
    }
    /**
     * Lists the component materials of a complex material; an empty result means it is not
     * complex.
     */
    private DataTable getBsComplexMtrl(String orgCode, String complexMtrlCode) {
        String sql = "select mtrl_code from bs_complex_mtrl \n where org_code=:org_code and complex_mtrl_code=:complex_mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("complex_mtrl_code", complexMtrlCode);
        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        return tmpTable;
    }
    /**
     * Attribute lookup by LPN and attribute type; with check mask 0 the caller treats a null
     * result as absent.
     */
    private DataRow getBsLpnAttr(String lpnId, int lpnattrType, long checkTypes) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        p.setInt("lpnattr_type", lpnattrType);
        return this.checkHelper.checkData("bs_lpn_attr", p, checkTypes);
    }
    /**
     * Creates a new transaction code.
     * @param orgCode
     * @return String
     */
    private String createTrxCode(String orgCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        // The code is generated from the rule BS_TRX_CODE for the organisation.
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String code = this.bsService.createCode(p);
        return code;
    }
    /**
     * Copies the LPN attributes to the new LPN.
     * @param lpnId
     * @param newLpnId
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        // Each attribute row of the old LPN is changed in place to the new lpn_id and inserted.
        // With no attributes nothing is written.
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        tmpTable.forEach((x) -> {
            x.setString("lpn_id", newLpnId);
            this.masterDaoHelper.insertTable("bs_lpn_attr", x);
        });
    }
    /**
     * Creates the stock row of the split LPN in the caller's row, so save can read the generated
     * lpn_id from it. All columns are copied from the stored stock row; the UUID is new, lpn and
     * ext_lpn are cleared, lpn_qty is zero and loc_stat is 2.
     */
    private  void insertBsLpnStock(DataRow insertBsLpnStock,DataRow dsLpnStock){
        insertBsLpnStock.addAll(dsLpnStock);
        insertBsLpnStock.setObject("lpn_id", this.uuidHelper.next());
        insertBsLpnStock.setNull("lpn");
        insertBsLpnStock.setNull("ext_lpn");
        insertBsLpnStock.setObject("lpn_qty",BigDecimal.ZERO);
        insertBsLpnStock.setObject("loc_stat", 2);
        this.masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
    }
}
