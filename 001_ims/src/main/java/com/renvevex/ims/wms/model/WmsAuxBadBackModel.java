/*
 * Manages wms_aux documents of aux_type 1 together with their material lines, LPN lines, unsubmit
 * history and attachments, which are registered as child models in the constructor. afterSelect
 * and afterImport enrich the rows that are read or imported. beforeUpdateRow guards inserts,
 * updates and deletes of the header. The status field aux_stat moves from 0 to 1 on submit and
 * from 1 to 2 on confirm, steps back one level on unsubmit, and becomes 5 on close. Each of these
 * transitions updates wms_aux, then writes one IMS log row and one lifecycle entry through
 * BsService, all built from the same update row. A separate POST endpoint reports the on-hand
 * quantity of a single material.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under wms/wmsAuxBadBack with attachment support; the four operation interfaces are
 * served by the thin confirm, submit, unSubmit and closeDoc methods below.
 */
@DataModel(value = "wms/wmsAuxBadBack" , supportAtt = true)
public class WmsAuxBadBackModel extends MasterDataModel implements SubmitOperation,UnSubmitOperation,ConfirmOperation,CloseDocOperation{
    /**
     * Supplies new document codes on insert and stores the lifecycle entry written by every status
     * change.
     */
    @Autowired
    private BsService bsService;
    @Autowired private BsPhasePrmService bsPhasePrmService;

    public WmsAuxBadBackModel(){
        super();
        setModelCode("wms_aux");
        // Header list query: mn_code is joined to bs_mo as a production order code to pull
        // product, customer, line and phase, so for documents of source type 1 those columns stay
        // null and afterSelect patches phase_code. wave_ref_type is the matching wms_mn pmn_type,
        // or 10 when no wms_mn row matches. Only aux_type 1 rows are listed, and the $@ ... #
        // blocks hold exists filters on the child material code and LPN.
        setBaseSelectSql("select wms_aux.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name, bs_mo.erp_mo,bs_mo.phase_code,bs_mo.prod_code,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,bs_mo.cust_code,bs_cust.cust_name,bs_mo.mo_stat,bs_mo_sched.pl_code,bs_pl.pl_name,wms_mn.ref_pmn_code,ims_dept.dept_name,bs_ng_item.ng_item_name \n" +
                ",u1.user_name post_name,u2.user_name audit_name,u3.user_name close_name,\n" +
                " case when wms_mn.pmn_type is not null then wms_mn.pmn_type else 10 end as wave_ref_type \n" +
                "from wms_aux \n" +
                "left join ims_org on wms_aux.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_aux.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_aux.updated_by=vi_updated_name.user_code\n" +
                "  \tleft join bs_mo on wms_aux.org_code=bs_mo.org_code and wms_aux.mn_code=bs_mo.mo_code\n"+
                "  \tleft join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code\n"+
                "  \tleft join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code\n"+
                "  \tleft join bs_mtrl on wms_aux.org_code=bs_mtrl.org_code and bs_mo.prod_code=bs_mtrl.mtrl_code\n"+
                "  \tleft join bs_cust on bs_mo.cust_code=bs_cust.cust_code\n"+
                "  \tleft join wms_mn on wms_mn.org_code=wms_aux.org_code and wms_mn.pmn_code=wms_aux.mn_code\n"+
                "  \tleft join ims_user u1 on wms_aux.post_by=u1.user_code\n"+
                "  \tleft join ims_user u2 on wms_aux.audit_by=u2.user_code\n"+
                "  \tleft join ims_user u3 on wms_aux.close_by=u3.user_code\n"+
                "  \tleft join ims_dept on ims_dept.org_code=wms_aux.org_code and ims_dept.dept_code=wms_aux.dept_code\n" +
                "\tleft join bs_ng_item on bs_ng_item.org_code=wms_aux.org_code and bs_ng_item.ng_item_code=wms_aux.ng_item_code\n"+
                " where wms_aux.aux_type=1\n" +
                "$@and exists ( \n" +
                "select 1 from wms_aux_mtrl x where wms_aux.org_code=x.org_code and wms_aux.wms_aux_code=x.wms_aux_code \n" +
                "$[x.mtrl_code=mtrl_code])# \n" +
                "$@and exists ( \n" +
                "select 1 from wms_aux_lpn x where wms_aux.org_code=x.org_code and wms_aux.wms_aux_code=x.wms_aux_code \n" +
                "$[x.lpn=lpn])# \n"
                       );

        // New headers start as aux_type 1, so they fall inside the base query filter, with
        // aux_stat 0, the only state in which submit, update and delete are accepted, and
        // handover_type 0.
        setDefaultValueProvider(values->{
            values.setInt("aux_type",1);
            values.setInt("aux_stat",0);
            values.setInt("handover_type",0);
        });

        // Organization and department codes on the header must resolve in ims_org and ims_dept.
        addVerificationRule(new UpdateRelationVerificationRule("org_code" , "ims_org" , CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code","ims_dept",CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));


        setAutoCodeColumns(new String[]{"wms_aux_code"});

        setUpdateWhereColumns(new String[]{"aux_stat","mn_src_type","mn_code","wave_ref_type"});

        SubDataModel wmsAuxMtrl = new SubDataModel("wms_aux_mtrl");
        // stock_qty sums lpn_qty of bs_lpn_stock rows with qlty_stat 2 and a positive quantity,
        // grouped by org and material, for materials on this document; two such LPNs of 5 and 3
        // show 8, and a material without such stock shows 0 through the case expression.
        wmsAuxMtrl.setBaseSelectSql("select wms_aux_mtrl.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_spcl,bs_mtrl.munit,\n" +
                "(case when bs_lpn_stock.stock_qty is not null then bs_lpn_stock.stock_qty else 0 end) stock_qty,ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_aux_mtrl\n" +
                "left join bs_mtrl on wms_aux_mtrl.org_code = bs_mtrl.org_code and wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join (select bs_lpn_stock.org_code,bs_lpn_stock.mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
                "inner join wms_aux_mtrl on bs_lpn_stock.org_code =wms_aux_mtrl.org_code and bs_lpn_stock.mtrl_code =wms_aux_mtrl.mtrl_code\n" +
                "where qlty_stat = 2 and lpn_qty>0 and wms_aux_mtrl.wms_aux_code=:wms_aux_code\n" +
                "group by bs_lpn_stock.org_code,bs_lpn_stock.mtrl_code) bs_lpn_stock on wms_aux_mtrl.org_code = bs_lpn_stock.org_code and wms_aux_mtrl.mtrl_code = bs_lpn_stock.mtrl_code\n" +
                "left join ims_org on wms_aux_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_aux_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_aux_mtrl.updated_by=vi_updated_name.user_code\n" +
                "where wms_aux_mtrl.org_code=:org_code and wms_aux_mtrl.wms_aux_code=:wms_aux_code");
        // audit_qty on each material line is range-checked from 0 up to DbConstants.QTY_MAX_VALUE.
        wmsAuxMtrl.addVerificationRule(new UpdateNumberVerificationRule("audit_qty" , 65536L , new BigDecimal(0) , DbConstants.QTY_MAX_VALUE));
		// seq numbers the material lines of a document, starting at 1.
		wmsAuxMtrl.setAutoIncColumnCode("seq");
		wmsAuxMtrl.setAutoIncBaseNum(1);
		add(wmsAuxMtrl);

        SubDataModel wmsAuxLpn = new SubDataModel("wms_aux_lpn");
        // Each LPN line also shows its store, SKU name, material, and, through mn_inc, the
        // bs_mn_lpn out date and receipt fields.
        wmsAuxLpn.setBaseSelectSql("select wms_aux_lpn.*,\n" +
                "bs_store.store_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "bs_mn_lpn.mn_out_date,\n" +
                "bs_mn_lpn.is_rcv,\n" +
                "bs_mn_lpn.rcv_by,\n" +
                "ims_user.user_code rcv_name,\n" +
                "bs_mn_lpn.rcv_date,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_aux_lpn\n" +
                "left join bs_store on wms_aux_lpn.org_code = bs_store.org_code and bs_store.store_code =wms_aux_lpn.store_code\n" +
                "left join bs_mtrl_sku_hd on wms_aux_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mtrl_sku_hd.mtrl_code =wms_aux_lpn.mtrl_code and bs_mtrl_sku_hd.sku_code =wms_aux_lpn.sku_code \n" +
                "left join bs_mtrl on wms_aux_lpn.org_code = bs_mtrl.org_code and bs_mtrl.mtrl_code =wms_aux_lpn.mtrl_code\n" +
                "left join bs_mn_lpn on wms_aux_lpn.mn_inc = bs_mn_lpn.mn_inc \n" +
                "left join ims_user on ims_user.user_code  = bs_mn_lpn.rcv_by \n" +
                "left join ims_org on wms_aux_lpn.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_aux_lpn.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_aux_lpn.updated_by=vi_updated_name.user_code \n" +
                "where wms_aux_lpn.org_code=:org_code and wms_aux_lpn.wms_aux_code=:wms_aux_code");
        // New LPN lines start with both check flags set to n.
        wmsAuxLpn.setDefaultValueProvider(values->{
            values.setString("is_online_chk","n");
            values.setString("in_stock_chk","n");
        });
        add(wmsAuxLpn);

        // Unsubmit history for the header, matched on its global_id; unSubmitRow inserts one row
        // here per unsubmit, listed with the highest unapplylog_inc first.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);

        add(new ImsAttsDataModel());
    }

    /**
     * Acts only for the complete select model and only when exactly one header came back.
     */
    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        if (! ("complete".equals(selectParams.getSelectModel()))) {
            return;
        }
        if (dataTable.size()==1) {
            DataRow retRow = dataTable.get(0);
            // For source type 1, mn_code is a wms_mn pmn_code, so the bs_mo join left phase_code
            // empty; it is read from wms_mn and copied in, and if the lookup returns null the row
            // keeps its value.
            if (1==retRow.getInt("mn_src_type")) {
                DataRow mnParam = DataRowImpl.create();
                mnParam.setString("org_code" , retRow.getString("org_code"));
                mnParam.setString("pmn_code" , retRow.getString("mn_code"));
                DataRow wmsMnDb = checkHelper.checkData("wms_mn" , mnParam , 0L);
                if (wmsMnDb!=null) {
                    retRow.setString("phase_code" , wmsMnDb.getString("phase_code"));
                }
            }
        }
    }

    /**
     * Runs only for a virtual import of material lines, that is, step import, model_code
     * wms_aux_mtrl and virtual_import y.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step")) && "wms_aux_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
            DataTable dataTable = null;
            DataTable excelDataTable = result.getObject("result_data" , DataTable.class);
            // Rows already on the grid are merged with the spreadsheet rows; when the grid key is
            // absent or empty, only the spreadsheet rows are processed.
            if (importParams.exists("wms_aux_mtrl")) {
                DataTable gridDataTable = importParams.getObject("wms_aux_mtrl" , DataTable.class);
                if (!gridDataTable.isEmpty()) {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                } else {
                    dataTable = excelDataTable;
                }
            } else {
                dataTable = excelDataTable;
            }

            // Only rows whose _error_message_ column exists and is empty are enriched: each gets
            // the header org, mn_code, source type and phase, a material check through
            // wms_aux_bad_back_mtrl_code, the material name, description, spec and unit, and
            // audit_uncmp_qty equal to audit_qty.
            for (DataRowImpl dt : dataTable.getRows()) {
                if (dt.existsAndIsEmpty("_error_message_")) {
                    try {
                        BsUtils.setColumnCodeAndValueFromRow(dt , importParams , new String[]{"org_code","mn_code","mn_src_type","phase_code"});
                        DataRow checkRow = checkHelper.checkData("wms_aux_bad_back_mtrl_code" , dt , 9L);
                        BsUtils.setColumnCodeAndValueFromRow(dt,checkRow,new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl","munit"});
                        dt.setObject("audit_uncmp_qty" , dt.getObject("audit_qty"));
                    } catch (Exception e) {
                        dt.setString("_error_message_" , e.getMessage());
                    }
                }
            }
            importHelper.rebuildResult(importParams , result);
        }
    }

    /**
     * Called for row changes of this model and its children, but only header rows pass the model
     * identity test.
     */
    @Override protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            // On insert the document code always comes from the WMS_AUX_CODE numbering rule for
            // the row's org, replacing any value the client sent, and only then is the source
            // document checked.
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code" , "WMS_AUX_CODE");
                params.setString("org_code" , row.getString("org_code"));
                row.setString("wms_aux_code" , bsService.createCode(params));
                checkInsertMnCode(row);
            }
            // Updates and deletes both require the stored header to still be in aux_stat 0.
            if (isUpdate) {
                checkAuxStatIsIng(event);
            }
            if (isDelete) {
                checkAuxStatIsIng(event);
            }
        }

    }

    /**
     * Checks the source document named by mn_code: type 2 is looked up as a bs_mo mo_code through
     * wms_back_cfm_mo, type 1 as a wms_mn pmn_code whose pmn_type equals wave_ref_type through
     * wms_back_cfm_out; any other type passes without a check. Each value falls back to the old
     * row value when the new one is absent.
     */
    private void checkInsertMnCode(DataRow row){
        int mnSrcType = DataRowUtils.getIntOrOld(row ,"mn_src_type");
        String billType = DataRowUtils.getStringOrOld(row,"wave_ref_type");
        String mnCode = DataRowUtils.getStringOrOld(row ,"mn_code");
        String orgCode = DataRowUtils.getStringOrOld(row,"org_code");
        // wave_ref_type is parsed before the branch, so every insert must carry an integer string
        // there, even for type 2; Integer.parseInt throws NumberFormatException on null or
        // non-numeric text.
        int billTypeInt = Integer.parseInt(billType);
        DataRow params = DataRowImpl.create();
        params.setString("org_code",orgCode);
        if(mnSrcType==2){
            params.setString("mo_code",mnCode);
            checkHelper.checkData("wms_back_cfm_mo", params, 11777L);
        }else if(mnSrcType==1){
            params.setString("pmn_code",mnCode);
            params.setInt("pmn_type",billTypeInt);
            checkHelper.checkData("wms_back_cfm_out" , params, 11777L);
        }
    }


    /**
     * Looks the header up by org and code with aux_stat 0 through checkData; key values come from
     * the current row or, when absent, from its old values.
     */
    private void checkAuxStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow paramRow = DataRowImpl.create();
        paramRow.setString("org_code" , DataRowUtils.getStringOrOld(row , "org_code"));
        paramRow.setString("wms_aux_code" , DataRowUtils.getStringOrOld(row , "wms_aux_code"));
        paramRow.setInt("aux_stat" , 0);
        checkHelper.checkData("wms_aux" , paramRow , 8193L);
    }

    /**
     * Entry points for the four operation interfaces; each one delegates directly to the inherited
     * internal handler of the same name.
     */
    public DataRow confirm(Params params){
        return internalConfirm(params);
    }

    public DataRow submit(Params params){
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params){
        return internalUnSubmit(params);
    }

    public DataRow closeDoc(Params params){
        return internalCloseDoc(params);
    }

    /**
     * The status check runs before anything is written; after it come the header update, the IMS
     * log and the lifecycle entry, in that order, all from the same updateParams.
     */
    @Override
    protected void closeDocRow(DataRow params,DataRow dataRow){
        //校验不能是暂存、已关闭
        checkHelper.checkStatNot(dataRow,"wms_aux_code","aux_stat",new int[]{0, 5});
        //更新单据状态为已关闭
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 5);
        updateParams.setObject("close_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        // The old_ keys pass the close_by, status and key columns as they were before the change
        // to updateTable alongside the new values; the lifecycle row reuses old_aux_stat and
        // old_close_by from here.
        updateParams.setObject("old_close_by",dataRow.getObject("close_by"));
        updateParams.setObject("old_aux_stat",dataRow.getObject("aux_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_wms_aux_code", dataRow.getObject("wms_aux_code"));
        masterDaoHelper.updateTable("wms_aux", updateParams);

        //日志
        insertLog(dataRow,updateParams,messageHelper.get("common.ui.button.close"));

        // 记录生命周期
        BsLogDto bsLogDto = new BsLogDto();
        // The body identifies the document by org and code; every lifecycle entry written in this
        // class uses doc_src_type 2 and differs in evt_code.
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("wms_aux_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);

        DataRow otherRow = bsLogDto.add("wms_aux");

        // old_close_date is read from dataRow because updateParams carries no old copy of
        // close_date.
        otherRow.setObject("old_close_date",dataRow.getObject("close_date"));
        BsUtils.setColumnCodeAndValueFromRow(otherRow, updateParams, new String[]{"aux_stat", "close_by", "close_date",
                "old_aux_stat", "old_close_by"});

        bsService.insertBsDocLog(bsLogDto);

    }

    /**
     * Confirms only submitted documents (aux_stat 1), moving them to 2 and stamping audit_by and
     * audit_date with the current user and the server time.
     */
    @Override protected void confirmRow(DataRow params, DataRow dataRow) {


        checkHelper.checkStat(dataRow,"wms_aux_code","aux_stat",1);

        //更新单据状态为已审核
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // Copies the current audit_date, status, auditor and keys into old_ columns of
        // updateParams, so the lifecycle row can pick up old_aux_stat and old_audit_by.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,dataRow,new String[]{"audit_date","aux_stat","audit_by","org_code","wms_aux_code"});

        masterDaoHelper.updateTable("wms_aux", updateParams);

        //日志
        insertLog(dataRow,updateParams,messageHelper.get("common.ui.button.confirm"));

        // 记录生命周期
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00035");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("wms_aux_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);

        DataRow otherRow = bsLogDto.add("wms_aux");

        otherRow.setObject("old_audit_date",dataRow.getObject("audit_date"));
        BsUtils.setColumnCodeAndValueFromRow(otherRow, updateParams, new String[]{"aux_stat", "audit_by", "audit_date",
                "old_aux_stat", "old_audit_by"});

        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Steps a document back one status: 1 returns to 0 and clears the poster, 2 returns to 1 and
     * clears the auditor. The step is refused with wms.msg.1416 when any wms_aux_lpn row exists
     * for the document.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //只有已提交或已审核才允许反提交
        checkHelper.checkStat(dataRow,"wms_aux_code","aux_stat",new int[]{1, 2});
        // The reason text from the request ends up in unapply_info of the history row.
        String reason = params.getString("reason");
        String sql = "select 1 from wms_aux_lpn where org_code=:org_code and wms_aux_code=:wms_aux_code";
        // hasData binds org_code and wms_aux_code from dataRow.
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);

        BusinessAssertion.isFalse(flag,messageHelper.getAsFormat("wms.msg.1416",dataRow.getString("wms_aux_code")));

        DataRow updateParams = null;

        //更新单据状态为未提交
        if (dataRow.getInt("aux_stat") == 1){
            updateParams = new DataRowImpl();
            updateParams.setObject("aux_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[]{"post_date","aux_stat","post_by","org_code","wms_aux_code"});
            masterDaoHelper.updateTable("wms_aux", updateParams);

            //生命周期
            // 记录生命周期
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00031");
            bsLogDto.getBody().setString("doc_code", dataRow.getString("wms_aux_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);

            DataRow otherRow = bsLogDto.add("wms_aux");

            otherRow.setObject("old_post_date", dataRow.getObject("post_date"));
            BsUtils.setColumnCodeAndValueFromRow(otherRow, updateParams, new String[]{"aux_stat", "post_by", "post_date"
                    , "old_aux_stat", "old_post_by"});

            bsService.insertBsDocLog(bsLogDto);
        }

        //更新单据状态未已提交
        if (dataRow.getInt("aux_stat") == 2){
            updateParams = new DataRowImpl();
            updateParams.setObject("aux_stat", 1);
            updateParams.setObject("audit_by", "");
            updateParams.setObject("audit_date", null);
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[]{"post_date","aux_stat","audit_by","org_code","wms_aux_code"});
            masterDaoHelper.updateTable("wms_aux", updateParams);

            //生命周期
            // 记录生命周期
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00031");
            bsLogDto.getBody().setString("doc_code", dataRow.getString("wms_aux_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);

            DataRow otherRow = bsLogDto.add("wms_aux");

            otherRow.setObject("old_audit_date", dataRow.getObject("audit_date"));
            BsUtils.setColumnCodeAndValueFromRow(otherRow, updateParams, new String[]{"aux_stat", "audit_by", "audit_date"
                    , "old_aux_stat", "old_audit_by"});

            bsService.insertBsDocLog(bsLogDto);
        }

        //日志
        insertLog(dataRow,updateParams,messageHelper.get("common.ui.button.unsubmit"));

        // Each unsubmit adds a history row keyed by the document's global_id, with a fresh
        // unapplylog_inc taken from the sequence; these are the rows the bs_unapply_log child
        // model lists.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc",masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log",insertUnapplyLog);
    }

    /**
     * Submitting needs at least one wms_aux_mtrl line in addition to draft status, else
     * wms.msg.1422 is raised; status then becomes 1, with post_by and post_date stamped.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        //校验必须是暂存
        checkHelper.checkStat(dataRow,"wms_aux_code","aux_stat", 0);
        String sql = "select 1 from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);

        BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("wms.msg.1422",dataRow.getString("wms_aux_code")));

        //更新单据状态为已提交
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old_ copies let the lifecycle row below read old_aux_stat and old_post_by.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[]{"post_date","aux_stat","post_by","org_code","wms_aux_code"});
        masterDaoHelper.updateTable("wms_aux", updateParams);

        //插入日志
        insertLog(dataRow,updateParams,messageHelper.get("common.ui.button.submit"));

        // 记录生命周期
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00034");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("wms_aux_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);

        DataRow otherRow = bsLogDto.add("wms_aux");

        otherRow.setObject("old_post_date", dataRow.getObject("post_date"));
        BsUtils.setColumnCodeAndValueFromRow(otherRow, updateParams, new String[]{"aux_stat", "post_by", "post_date"
                , "old_aux_stat", "old_post_by"});

        bsService.insertBsDocLog(bsLogDto);
    }

    private void checkMtrlNeedIsEnough(DataRow dataRow) {
        String querySql = getQuerySql(dataRow);
        DataTable resultTable = masterDaoHelper.select(querySql, dataRow);
        if (resultTable.isEmpty()) {
            return;
        }
        List<String> mtrlCodes = resultTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
        String mtrlCodeStr = StringUtils.join(mtrlCodes , messageHelper.get("common.stopsign"));
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0730" , mtrlCodeStr));
    }

    /**
     * 获取查询SQL.
     */
    private String getQuerySql(DataRow queryParams) {
        int bsp0001 = bsPhasePrmService.getInt(queryParams.getString("org_code") , queryParams.getString("phase_code") , "bsp0001" , true);
        StringBuilder querySql = new StringBuilder();
        querySql.append("with tmp_tn as ( select * from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code ),\n");
        if (0 == bsp0001) {
            querySql.append("tmp_y as ( select a.mtrl_code,a.main_code,a.tn_qty from bs_mn_mtrl a where exists(select 1 from tmp_tn x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code ) and a.mn_code=:mn_code ),\n");
            querySql.append("tmp_lpn as ( select mtrl_code,sum(lpn_init_qty-bk_qty) bl_qty  from bs_mn_lpn a where org_code=:org_code and mn_code=:mn_code and mn_out_date>=:mn_out_date and exists(select 1 from tmp_tn x where a.mtrl_code=x.mtrl_code ) group by mtrl_code)\n");
            querySql.append("select * from ( select a.mtrl_code,row_number() over(order by 1) rw from tmp_y a left join tmp_lpn b on a.mtrl_code=b.mtrl_code where b.mtrl_code is null or a.tn_qty>b.bl_qty ) x where rw<=3");
        } else {
            querySql.append("tmp_n as ( select main_code,sum(a.tn_qty) tn_qty from bs_mn_mtrl a where exists(select 1 from bs_mn_mtrl x where a.main_code=x.main_code) and a.org_code=:org_code and a.mn_code=:mn_code group by main_code ),\n");
            querySql.append("tmp_lpn as ( select main_code,sum(lpn_init_qty-bk_qty) bl_qty  from bs_mn_lpn a where org_code=:org_code and mn_code=:mn_code and mn_out_date>=:mn_out_date and exists(select 1 from tmp_n x where a.main_code=x.main_code ) group by main_code )\n");
            querySql.append("select * from ( select a.main_code as mtrl_code,row_number() over(order by 1) rw from tmp_n a left join tmp_lpn b on a.main_code=b.main_code where b.main_code is null or a.tn_qty>b.bl_qty ) x where rw<=3");
        }
        return querySql.toString();
    }

    private String getPhaseCodeByMnCode(DataRow dataRow){
        String phaseCode = null;
        int mnSrcType = DataRowUtils.getIntOrOld(dataRow , "mn_src_type");
        DataRow mnParam = DataRowImpl.create();
        if (2 == mnSrcType) {
            mnParam.setString("org_code" , DataRowUtils.getStringOrOld(dataRow , "org_code"));
            mnParam.setString("mo_code" , DataRowUtils.getStringOrOld(dataRow , "mn_code"));
            phaseCode = checkHelper.checkData("bs_mo" , mnParam , 3L).getString("phase_code");
        } else if (1 == mnSrcType) {
            mnParam.setString("org_code" , DataRowUtils.getStringOrOld(dataRow , "org_code"));
            mnParam.setString("pmn_code" , DataRowUtils.getStringOrOld(dataRow , "mn_code"));
            phaseCode = checkHelper.checkData("wms_mn" , mnParam , 3L).getString("phase_code");
        }
        return phaseCode;
    }

    /**
     * Writes one IMS log row of type m whose log_data is the whole update row, tagged with the
     * document code and a localized button caption as remark; each status operation calls it once.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams,String remark){
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code",CoreUtils.getColumnValue(dataRow , new String[]{ "wms_aux_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * POST endpoint that returns the on-hand quantity of one material: the sum of positive lpn_qty
     * over bs_lpn_stock rows with qlty_stat 2, the same filter the material-line query uses for
     * stock_qty. org_code and mtrl_code are checked on the request first.
     */
    @ResponseBody
    @PostMapping(value = "/getMtrlStockQty")
    public DataRow getMtrlStockQty(@RequestBody Params params) {
        checkHelper.checkDataRow(params , new String[]{"org_code","mtrl_code"} , 3L);
        String sql = "select sum(lpn_qty) lpn_qtys from bs_lpn_stock where org_code=:org_code and mtrl_code=:mtrl_code and qlty_stat in (2) and lpn_qty>0 ";
        DataRow result = masterDaoHelper.selectOne(sql,params);
        // A null result row, or a sum at or below zero, is replaced by a new row holding 0; two
        // qualifying LPNs of 4 and 6 return 10.
        if (result == null || NumberUtils.lessEqual(result.getNumeric("lpn_qtys") , BigDecimal.ZERO)) {
            result = DataRowImpl.create();
            result.setNumeric("lpn_qtys" , BigDecimal.ZERO);
        }
        return result;
    }
}
