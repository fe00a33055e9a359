/*
 * Maintains one kind of warehouse document: a wms_aux header tied to a production order in bs_mo,
 * with child tables of material lines, LPN lines and unapply-log entries. The constructor sets up
 * the select SQL, defaults and verification rules for the header and each child model. The
 * before-update and import hooks check status, duplicate materials and the order-group rule before
 * rows are saved. The submit, confirm, unsubmit and close-doc paths move aux_stat between 0, 1, 2
 * and 5 and write an ims log entry for each change.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The header table is registered as wms/wmsAux with attachments on; that setting matches the
 * ImsAttsDataModel added in the constructor.
 */
@DataModel(value = "wms/wmsAux", supportAtt = true)
public class WmsAuxModel extends MasterDataModel implements
        SubmitOperation,
        UnSubmitOperation,
        ConfirmOperation,
        CloseDocOperation
{

    /**
     * Used only on header insert, to build wms_aux_code from the WMS_AUX_CODE numbering rule.
     */
    @Autowired
    private BsService       bsService;

    /**
     * Reads the per-phase parameter bsp0001, which picks the detail or summary path in the import
     * and order-group checks.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Overrides the inherited hook with an empty body, so nothing runs after a row of this model
     * or its children is saved.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {

    }

    /**
     * Builds the header model and then its child models in order: attachments, wms_aux_mtrl,
     * wms_aux_lpn, bs_unapply_log.
     */
    public WmsAuxModel()
    {
        setModelCode("wms_aux");
        // The inner join to bs_mo hides any header whose mn_code has no production order in the
        // same org. mn_code is also returned as mo_code, which the hooks read. The where clause
        // keeps only aux_type 2 with mn_src_type 2. Each $@ ... # block holds an exists subquery
        // on the material or LPN lines, keyed by mtrl_code or lpn.
        setBaseSelectSql( "select wms_aux.*,bs_mo.mo_stat,bs_mo.cust_code,bs_mo.phase_code,bs_mo.wplan_code,bs_mo.prod_code,bs_mo.include_pos,bs_mo_smt.bom_side,bs_wplan.first_bom_side,bs_mo_sched.pl_code,bs_pl.pl_name,wms_aux.mn_code mo_code,bs_mo.erp_mo,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                "bs_cust.cust_name,bs_phase.phase_type,ims_dept.dept_name,vi_created_name.created_name,vi_updated_name.updated_name,io.org_name,j.user_name post_by_name,k.user_name audit_name,l.user_name close_user_name\n" +
                "from wms_aux \n" +
                "inner join bs_mo on wms_aux.org_code=bs_mo.org_code and wms_aux.mn_code=bs_mo.mo_code\n" +
                "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code\n" +
                "left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code\n" +
                "left join bs_wplan on bs_mo.org_code=bs_wplan.org_code and bs_mo.wplan_code=bs_wplan.wplan_code\n" +
                "left join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code\n" +
                "left join vi_bs_prod on vi_bs_prod.prod_code = bs_mo.prod_code and vi_bs_prod.org_code=bs_mo.org_code\n" +
                "left join bs_cust on bs_cust.cust_code  = bs_mo.cust_code\n" +
                "left join bs_phase on bs_phase.org_code  = bs_mo.org_code  and bs_phase.phase_code =bs_mo.phase_code \n" +
                "left join ims_dept on ims_dept.org_code  = wms_aux.org_code  and ims_dept.dept_code =wms_aux.dept_code \n" +
                "left join ims_user j on wms_aux.post_by  = j.user_code \n" +
                "left join ims_user k on wms_aux.audit_by  = k.user_code\n" +
                "left join ims_user l on wms_aux.close_by  = l.user_code \n" +
                "left join vi_created_name on wms_aux.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_aux.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org io on io.org_code = wms_aux.org_code \n" +
                "where wms_aux.aux_type=2 and wms_aux.mn_src_type=2 \n" +
                "$@and exists ( \n" +
                "select 1 from wms_aux_mtrl a where a.org_code = wms_aux.org_code and wms_aux.wms_aux_code=a.wms_aux_code \n" +
                "$[a.mtrl_code=mtrl_code])# \n" +
                "$@and exists ( \n" +
                "select 1 from wms_aux_lpn b where b.org_code = wms_aux.org_code and wms_aux.wms_aux_code=b.wms_aux_code \n" +
                "$[b.lpn=lpn])# \n");
        // wms_aux_code is listed as the auto-code column. beforeUpdateRow also fills it from
        // bsService on insert.
        setAutoCodeColumns("wms_aux_code");
        setUpdateWhereColumns("aux_stat", "mo_code","bom_side","first_bom_side");
        // Checks that org_code points to an existing ims_org row.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
        // A new header starts at aux_stat 0. It gets aux_type 2 and mn_src_type 2, the same values
        // the base select filters on, so a saved row shows up in later queries.
        setDefaultValueProvider(values -> {
            values.setInt("aux_stat",0);
            values.setInt("handover_type",0);
            values.setInt("aux_type",2);
            values.setInt("mn_src_type",2);
        });
        // Child model for the attachments enabled by supportAtt on the annotation.
        add(new ImsAttsDataModel());

        //从表wms_aux_mtrl
        SubDataModel wmsAuxMtrl = new SubDataModel("wms_aux_mtrl");
        // The CTE adds up lpn_qty per material over stock rows that have a positive quantity,
        // qlty_stat 2 and is_scrap 'n'. It only counts materials that appear on this document. The
        // left join with the case expression shows stock_qty as 0, not null, for a material with
        // no such stock.
        wmsAuxMtrl.setBaseSelectSql(
                "with temp_mtrl_stock as (\n" +
                        "select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
                        "where org_code =:org_code \n" +
                        "and lpn_qty >0 and lpn_qty>0 \n" +
                        "and qlty_stat =2 and is_scrap='n'\n" +
                        "and exists ( \n" +
                        "select 1 from wms_aux_mtrl \n" +
                        "where wms_aux_mtrl.org_code=:org_code and wms_aux_mtrl.wms_aux_code=:wms_aux_code \n" +
                        "and wms_aux_mtrl.mtrl_code=bs_lpn_stock.mtrl_code) \n" +
                        "group by org_code,mtrl_code) \n" +
                        " select wms_aux_mtrl.*,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "bs_mtrl.mtrl_spcl,\n" +
                        "(case when temp_mtrl_stock.stock_qty is not null then temp_mtrl_stock.stock_qty else 0 end) stock_qty,ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name \n" +
                        "from wms_aux_mtrl\n" +
                        "left join bs_mtrl on wms_aux_mtrl.org_code = bs_mtrl.org_code and wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                        "left join temp_mtrl_stock on wms_aux_mtrl.org_code = temp_mtrl_stock.org_code and wms_aux_mtrl.mtrl_code = temp_mtrl_stock.mtrl_code\n" +
                        "left join ims_org on wms_aux_mtrl.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_aux_mtrl.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_aux_mtrl.updated_by=vi_updated_name.user_code\n" +
                        "where wms_aux_mtrl.org_code=:org_code and wms_aux_mtrl.wms_aux_code=:wms_aux_code");
        // New material lines start with all three audit quantities at zero. Import later sets
        // audit_uncmp_qty equal to audit_qty.
        wmsAuxMtrl.setDefaultValueProvider(values -> {
            values.setInt("audit_qty", 0);
            values.setInt("audit_uncmp_qty",0);
            values.setInt("audit_cmp_qty",0);
        });
        // Applies a number rule with the given flag to audit_qty.
        wmsAuxMtrl.addVerificationRule(new UpdateNumberVerificationRule("audit_qty", 512L));
        wmsAuxMtrl.setUpdateWhereColumns("mtrl_code");
        // seq is numbered within the document, starting from 1.
        wmsAuxMtrl.setAutoIncColumnCode("seq");
        wmsAuxMtrl.setAutoIncBaseNum(1);
        add(wmsAuxMtrl);

        //从表wms_aux_lpn
        SubDataModel wmsAuxLpn = new SubDataModel("wms_aux_lpn");
        // Each LPN line gets names for its store, SKU and material. It also gets receipt data from
        // bs_mn_lpn, matched on mn_inc alone, and the receiver's user name from rcv_by.
        wmsAuxLpn.setBaseSelectSql(
                "select wms_aux_lpn.*,\n" +
                        "bs_store.store_name,\n" +
                        "bs_mtrl_sku_hd.sku_name,\n" +
                        "bs_mn_lpn.mn_out_date,\n" +
                        "bs_mn_lpn.is_rcv,\n" +
                        "bs_mn_lpn.rcv_by,\n" +
                        "ims_user.user_name rcv_name,\n" +
                        "bs_mn_lpn.rcv_date,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "ims_org.org_name,\n"+
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name \n" +
                        "from wms_aux_lpn\n" +
                        "left join bs_store on wms_aux_lpn.org_code = bs_store.org_code and bs_store.store_code =wms_aux_lpn.store_code\n" +
                        "left join bs_mtrl_sku_hd on wms_aux_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mtrl_sku_hd.mtrl_code =wms_aux_lpn.mtrl_code and bs_mtrl_sku_hd.sku_code =wms_aux_lpn.sku_code\n" +
                        "left join bs_mtrl on wms_aux_lpn.org_code = bs_mtrl.org_code and bs_mtrl.mtrl_code =wms_aux_lpn.mtrl_code\n" +
                        "left join bs_mn_lpn on wms_aux_lpn.mn_inc = bs_mn_lpn.mn_inc\n" +
                        "left join ims_user on ims_user.user_code  = bs_mn_lpn.rcv_by\n" +
                        "left join ims_org on wms_aux_lpn.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_aux_lpn.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_aux_lpn.updated_by=vi_updated_name.user_code\n" +
                        "where wms_aux_lpn.org_code=:org_code and wms_aux_lpn.wms_aux_code=:wms_aux_code");
        // New LPN lines start with both check flags at 'n' and both quantities at zero.
        wmsAuxLpn.setDefaultValueProvider(values -> {
            values.setString("is_online_chk", "n");
            values.setString("in_stock_chk", "n");
            values.setInt("online_chk_qty",0);
            values.setInt("lpn_qty",0);
        });
        wmsAuxLpn.setAutoIncColumnCode("seq");
        wmsAuxLpn.setAutoIncBaseNum(1);
        add(wmsAuxLpn);


        //从表
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log rows are linked to the header through global_id, not through org_code and
        // wms_aux_code. unSubmitRow writes unapply_global_id from the same column.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // The newest entry comes first, as long as unapplylog_inc comes from a rising sequence.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Runs for every row of a virtual import. Only material lines get extra work: the header's
     * order and phase data are gathered into a parameter row, the material is checked, the
     * order-group rule is enforced, and the looked-up material details are copied onto the line.
     * Every row is then marked applied, whichever model it belongs to.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("wms_aux_mtrl")) {
            DataRow parentRow = event.getParentRow();
            DataRow currentRow = event.getCurrentRow();

            // The open quantity starts equal to the audited quantity, so an imported audit_qty of
            // 10 gives audit_uncmp_qty 10.
            currentRow.setNumeric("audit_uncmp_qty",currentRow.getNumeric("audit_qty"));

            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code",currentRow.getString("org_code"));
            paramsRow.setString("mtrl_code",currentRow.getString("mtrl_code"));
            paramsRow.setString("mo_code",parentRow.getString("mo_code"));
            paramsRow.setInt("bom_side",parentRow.getInt("bom_side"));
            paramsRow.setInt("first_bom_side",parentRow.getInt("first_bom_side"));
            // A missing phase_code becomes an empty string, not null, so the phase parameter
            // lookup and the check row always get a string.
            paramsRow.setString("phase_code",parentRow.existsAndNotNull("phase_code") ? parentRow.getString("phase_code") : "");
            paramsRow.setInt("phase_type",parentRow.getInt("phase_type"));
            paramsRow.setInt("include_pos",parentRow.getInt("include_pos"));

            // bsp0001 equal to 1 sets the bsp023_n flag; any other value, 0 included, sets
            // bsp023_y. Only one of the two flags is ever present in the check row.
            int bsp0001 = bsPhasePrmService.getInt(paramsRow.getString("org_code"), paramsRow.getString("phase_code"), "bsp0001", true);                                                            //bsp0001	SMT换料是否明细方式
            if ( 1==bsp0001 ){	//明细
                paramsRow.setInt("bsp023_n",1);
            }else{
                paramsRow.setInt("bsp023_y",1);
            }

            //在工单表头标识了含POS料则生成形态1物料
            boolean judge = 3 != paramsRow.getInt( "phase_type") && 1 == paramsRow.getInt( "include_pos");
            // Set when the phase type is not 3 and include_pos is 1. For example, phase_type 2
            // with include_pos 1 sets aphase_type. Phase_type 3 never sets it, whatever
            // include_pos is.
            if (judge){
                paramsRow.setInt("aphase_type",1);
            }

            //在SMT面工单表头标识了工单属性3|双面工单的正面和反面
            //生成正反面物料
            judge = 2 == paramsRow.getInt("phase_type") && (1 == paramsRow.getInt("bom_side") || 2 == paramsRow.getInt("bom_side")) && 0 != paramsRow.getInt("first_bom_side");
            // Set only for phase_type 2 with bom_side 1 or 2 and a non-zero first_bom_side. For
            // example, bom_side 2 with first_bom_side 1 qualifies, but bom_side 0 does not.
            if (judge){
                paramsRow.setInt("abom_side",1);
                paramsRow.setInt("bom_side",parentRow.getInt("bom_side"));//	1|正面
                paramsRow.setInt("first_bom_side",parentRow.getInt("first_bom_side"));//	1|正面
            }

            // The bs_mtrl check runs with this check type and the flags set above. Its returned
            // row supplies the name, description, unit, stock and mtrl_spcl copied onto the line.
            paramsRow.setString("model_code", "bs_mtrl");
            paramsRow.setLong("check_type",1125899906842633L);
            DataRow dataRow = checkHelper.checkData(paramsRow);
            // paramsRow already holds org_code, mtrl_code and mo_code, so the same row feeds the
            // order-group rule. That rule can throw and stop the import of this line.
            isMtrlCodeByMoCodeCheck(paramsRow);

            currentRow.setString("mtrl_name", dataRow.getString("mtrl_name"));
            currentRow.setString("mtrl_desc", dataRow.getString("mtrl_desc"));
            currentRow.setString("munit", dataRow.getString("munit"));
            currentRow.setInt("stock_qty", dataRow.getInt("stock_qty"));
            currentRow.setInt("mtrl_spcl", dataRow.getInt("mtrl_spcl"));
        }

        // Set after the checks, so a row that fails any check is never marked applied.
        event.setApplied(true);
    }

    /**
     * For regular imports, material lines only have their org_code checked against ims_org. The
     * check result is thrown away; the call matters only for the failure it can raise.
     */
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        if (model==getModel("wms_aux_mtrl")){
            DataRow currentRow = dataRow;
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code",currentRow.getString("org_code"));
            paramsRow.setString("model_code","ims_org");
            paramsRow.setLong("check_type",9L);
            checkHelper.checkData(paramsRow);
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Header rows: an insert gets a generated code, gets mn_code from mo_code and has its type
        // columns forced. An update copies mo_code into mn_code when it is sent. An update or
        // delete is only allowed while the stored header is at aux_stat 0.
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        DataRow params = new DataRowImpl();
        if (event.getModel() == this) {
            // The generated code is set before the row is saved. The forced aux_type and
            // mn_src_type keep the row inside the base select's filter.
            if ("insert".equals(event.getUpdateType())) {
                params.clear();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("dn_rule_code", "WMS_AUX_CODE");
                event.getCurrentRow().setString("wms_aux_code", bsService.createCode(params));
                currentRow.setString("mn_code", currentRow.getString("mo_code"));
                currentRow.setInt("aux_type", 2);
                currentRow.setInt("mn_src_type", 2);
            } else if ("update".equals(event.getUpdateType())) {
                // mn_code is the column joined to bs_mo, so changing the order on an update has to
                // go through this copy.
                if (event.getCurrentRow().existsAndNotNull("mo_code")) {
                    event.getCurrentRow().setString("mn_code", event.getCurrentRow().getString("mo_code"));
                }
            }
            if (isUpdate || isDelete) {
                DataRow checkStatRow = new DataRowImpl();
                // The keys are read through getObjectOrOld so that the lookup finds the stored
                // header even when the changed row does not carry them.
                checkStatRow.setObject("wms_aux_code", DataRowUtils.getObjectOrOld(currentRow, "wms_aux_code"));
                checkStatRow.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
                DataRow row2 = checkHelper.checkData("wms_aux", checkStatRow, 1L);
                // Any header not at status 0 is refused here. A submitted document has to be
                // unsubmitted back to 0 before it can be edited or deleted.
                checkHelper.checkStat(row2, "wms_aux_code", "aux_stat", 0);
            }
        }

        // Material lines: an insert must not repeat a material already on the document and must
        // pass the order-group rule for the parent's order. An update repeats the duplicate check
        // only when mtrl_code is sent.
        if (event.getModel() == getModel("wms_aux_mtrl")) {
            if ("insert".equals(event.getUpdateType())) {
                params.clear();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("wms_aux_code",currentRow.getString("wms_aux_code"));
                params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                checkMtrlCode(params);

                // The parent's mo_code is read through getStringOrOld, so the check still works
                // when the header in the same save does not resend its order.
                params.setString("mo_code",DataRowUtils.getStringOrOld(event.getParentRow(), "mo_code"));
                isMtrlCodeByMoCodeCheck(params);
            }else if ("update".equals(event.getUpdateType())) {
                if(currentRow.existsAndNotNull("mtrl_code")){
                    params.clear();
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("wms_aux_code", DataRowUtils.getStringOrOld(currentRow, "wms_aux_code"));
                    params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                    checkMtrlCode(params);
                }
                // The order-group rule runs on every material-line update, even when only a
                // quantity changes.
                params.clear();
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("mtrl_code",DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
                params.setString("mo_code",DataRowUtils.getStringOrOld(event.getParentRow(), "mo_code"));
                isMtrlCodeByMoCodeCheck(params);
            }
        }
    }

    /**
     * Throws the standard column-exists message for mtrl_code when any line of this document
     * already has the same material in the same org.
     */
    private void checkMtrlCode(DataRow params) {
        String getWmsAuxMtrl = "select * from wms_aux_mtrl where org_code =:org_code and wms_aux_code=:wms_aux_code and mtrl_code=:mtrl_code";
        if (masterDaoHelper.hasData(getWmsAuxMtrl, params)) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"mtrl_code"}));
        }
    }

    /**
     * Entry points for the four operation interfaces. Each one hands its params to the matching
     * inherited internal method.
     */
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Closing is allowed from statuses 1 to 4 and sets aux_stat 5. The current user and the server
     * time are recorded. Each old_ value carries the stored value into the update parameters.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {

        DataRow wmsAux = checkHelper.checkData("wms_aux",  dataRow, 1L );
        // The returned row is the freshly loaded header, so the old_ values are the stored ones,
        // not the ones sent by the caller.
        DataRow row = checkAuditStatByCheckData(wmsAux, new int[]{1,2,3,4});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 5);//关闭
        updateParams.setObject("old_aux_stat", row.getObject("aux_stat"));
        updateParams.setObject("old_org_code", row.getObject("org_code"));
        updateParams.setObject("old_wms_aux_code", row.getObject("wms_aux_code"));

        updateParams.setObject("close_by",requestHelper.getUser().getUserCode());
        updateParams.setObject("old_close_by", row.getObject("close_by"));

        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_close_date", row.getObject("close_date"));

        masterDaoHelper.updateTable("wms_aux", updateParams);
        // The log records the update parameters under the localized close-doc button label.
        insertLog(wmsAux, updateParams,messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * Confirming needs aux_stat 1. It moves the header to 2 and stamps the auditor and the server
     * time.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow wmsAux = checkHelper.checkData("wms_aux",  dataRow, 1L );
        DataRow row = checkAuditStatByCheckData(wmsAux, new int[]{1});
        checkHelper.checkStat(wmsAux, "wms_aux_code", "aux_stat", 1);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 2);//已入库
        updateParams.setObject("audit_by",requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        // The old values come from the freshly loaded row. This covers the stamped columns plus
        // the org_code and wms_aux_code keys.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,row, "audit_date","aux_stat","audit_by","org_code","wms_aux_code");
        masterDaoHelper.updateTable("wms_aux", updateParams);
        insertLog(wmsAux, updateParams,messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Moves a header back one step, from 1 to 0 or from 2 to 1. It is refused while any LPN line
     * exists. The given reason is kept in bs_unapply_log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow wmsAux = checkHelper.checkData("wms_aux",  dataRow, 1L);
        DataRow row = checkAuditStatByCheckData(wmsAux, new int[]{1, 2, 3, 4});
        String reason = params.getString("reason");

        String sql = "select 1 from wms_aux_lpn where org_code=:org_code and wms_aux_code=:wms_aux_code";
        // Message wms.msg.0447 is raised when at least one LPN line exists for the document.
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("wms.msg.0447",row.getString("wms_aux_code")));

        DataRow updateParams = null;
        // Both branches test the status of the row loaded before any update. So a header at 2 goes
        // to 1 and does not fall through to 0 in the same call.
        if (row.getInt("aux_stat") == 1) {    //已提交->新建
            updateParams = new DataRowImpl();
            updateParams.setObject("aux_stat", 0);
            // Going back to new clears the submitter and the submit date.
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams,row, "post_date","aux_stat","post_by","org_code","wms_aux_code");
            masterDaoHelper.updateTable("wms_aux", updateParams);
        }
        // Going back to submitted blanks audit_by with an empty string and nulls audit_date.
        if (row.getInt("aux_stat") == 2) {    //已入库(入库未审核)->已提交(提交未入库)
            updateParams =new DataRowImpl();
            updateParams.setObject("aux_stat", 1);
            updateParams.setObject("audit_by", "");
            updateParams.setObject("audit_date", null);
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams,row, "post_date","aux_stat","audit_by","org_code","wms_aux_code");
            masterDaoHelper.updateTable("wms_aux", updateParams);
        }
        // At statuses 3 and 4 neither branch updates the header, but this log entry and the
        // unapply log entry below are still written.
        insertLog(row, updateParams, messageHelper.get("common.ui.button.unsubmit") );
        // Each unsubmit adds a log row: an id from the unapplylog_inc sequence, the header's
        // global_id and the reason from params.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc",masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",row.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Submitting needs aux_stat 0 and at least one material line. It then sets status 1 with the
     * submitter and the server time.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {

        DataRow wmsAux = checkHelper.checkData("wms_aux",  dataRow, 1L );
        DataRow row = checkAuditStatByCheckData(wmsAux, new int[]{0});

        String sql = "select 1 from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code";
        // Message wms.msg.1457 is raised when the document has no material lines, so an empty
        // document cannot be submitted.
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("wms.msg.1457",wmsAux.getString("wms_aux_code")));

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("aux_stat", 1);//已提交
        updateParams.setObject("post_by",requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,wmsAux, "post_date","aux_stat","post_by","org_code","wms_aux_code");
        masterDaoHelper.updateTable("wms_aux", updateParams);
        insertLog(wmsAux, updateParams, messageHelper.get("common.ui.button.submit") );
    }

    /**
     * Writes one ims log entry of type "m". It holds the update parameters as its data, the
     * document code and a localized label as the remark.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "wms_aux_code"));
        logParams.setString("remark",remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Order-group rule for a material on an order. The check passes at once when the order has no
     * mo_grp. It also passes when the material's mtrl_spcl is 4 or 5 and some order in the group
     * has a non-zero bom_side. Otherwise it lists the group's orders that still need this
     * material, sorted by pbdate. If the given order is in the list, it must be the last one,
     * unless the material has is_use_sku 'y'. If the given order is not in the list at all, the
     * check passes.
     */
    private void isMtrlCodeByMoCodeCheck(DataRow dataRow){
        String orgCode = dataRow.getString("org_code");
        String mtrlCode = dataRow.getString("mtrl_code");
        String moCode = dataRow.getString("mo_code");
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("mtrl_code", mtrlCode);
        params.setString("mo_code", moCode);
        // The loaded order supplies mo_grp and phase_code. mo_grp is added to params so that the
        // material check and the group queries can bind it.
        DataRow bsMo = checkHelper.checkData("bs_mo",params, 1L);
        params.setObject("mo_grp",bsMo.getObject("mo_grp"));

        DataRow bsMtrl = checkHelper.checkData("bs_mtrl",params, 1L);

        String getMoCodeList = "select a.org_code ,a.mo_code ,b.bom_side  from bs_mo a\n"
                + "inner join bs_mo_smt b on a.org_code =b.org_code and a.mo_code =b.mo_code \n"
                + "where a.mo_grp =:mo_grp";

        int bsp0001 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);
        if(bsMo.isNotNull("mo_grp")){
            if(4==bsMtrl.getInt("mtrl_spcl") || 5==bsMtrl.getInt("mtrl_spcl")) {//工单组里锁定更换料(将更换料锁定)
                // The group query binds bsMo, so :mo_grp comes from the loaded order row.
                DataTable moList = masterDaoHelper.select(getMoCodeList,bsMo);
                for(DataRow row:(List<DataRow>) (List) moList.getRows()){
                    // A single group member with a non-zero bom_side is enough to skip the rest of
                    // the check.
                    if(0 != row.getInt("bom_side")){
                        return;
                    }
                }
            }
            DataTable dsMn;
            if (0 == bsp0001) {//0|汇总(多料多工单仅最后一单可录入补料)
                // Summary mode (bsp0001 0) keeps orders with tn_qty above zero. cn counts the rows
                // per order and main code.
                String getDsMn = "with tmp_main as (\n" +
                        "  select a.mn_code,a.main_code,c.pbdate    from bs_mn_mtrl a\n" +
                        "    inner join  bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n" +
                        "    inner join bs_mo_sched c on b.org_code=c.org_code and b.mo_code=c.mo_code\n" +
                        "  where b.org_code=:org_code  and b.is_over='n' and b.mo_grp=:mo_grp\n" +
                        "    and a.mtrl_code=:mtrl_code and a.tn_qty>0 group by a.mn_code,a.main_code,c.pbdate )\n" +
                        "select a.mn_code mo_code,b.pbdate,count(1) cn,max(not_merge) not_merge\n" +
                        "from bs_mn_mtrl a \n" +
                        "  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\n" +
                        "where org_code=:org_code\n" +
                        "and tn_qty>0 \n" +
                        "group by a.mn_code,a.main_code,b.pbdate\n" +
                        "order by b.pbdate";
                dsMn = masterDaoHelper.select(getDsMn,params);
            }else{//明细(按工单领料(工单与单据行的关系为1:n))

                // Detail mode selects orders by tn_qty_s above zero and fixes cn at 1 for each
                // order and main code.
                String getDsMn = "with tmp_main as (\n" +
                        "  select a.mn_code,a.main_code,c.pbdate  from bs_mn_mtrl a\n" +
                        "    inner join  bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n" +
                        "    inner join bs_mo_sched c on b.org_code=c.org_code and b.mo_code=c.mo_code\n" +
                        "  where b.org_code=:org_code   and b.is_over='n' and b.mo_grp=:mo_grp\n" +
                        "    and a.mtrl_code=:mtrl_code and a.tn_qty_s>0 group by a.mn_code,a.main_code,c.pbdate )\n" +
                        "select a.mn_code mo_code,b.pbdate,1 cn,max(not_merge) not_merge\n" +
                        "from bs_mn_mtrl a \n" +
                        "  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\n" +
                        "where org_code=:org_code  and tn_qty>0 group by a.mn_code,a.main_code,b.pbdate  order by b.pbdate ";
                dsMn = masterDaoHelper.select(getDsMn,params);
            }

            //删除不符合的
            for(int i=dsMn.size()-1;i>=0;i--){
                // The loop runs backwards so that removing a row does not skip the one after it.
                // Rows with not_merge 'y' or a cn below 1 are dropped.
                DataRow row4 = dsMn.get(i);
                if( "y".equals(row4.getString("not_merge")) || 1 > row4.getInt("cn")){
                    dsMn.remove(row4);
                }
            }
            int num=0;
            for(DataRow row4:(List<DataRow>) (List) dsMn.getRows()){
                // num only records whether the given order is present, and the loop stops at the
                // first match.
                if(row4.getString("mo_code").equals(moCode)){
                    num++;
                    break;
                }
            }

            if (num >0) {
                // Because the query sorts by pbdate, the last row is the latest order. For
                // example, with orders A then B both left, adding for B passes. Adding for A
                // throws wms.msg.1456 naming B, unless the material uses SKUs.
                if(moCode.equals(dsMn.get(dsMn.size()-1).getString("mo_code"))){
                    return;
                }else {
                    if("y".equals(bsMtrl.getString("is_use_sku"))){
                        return;
                    }
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1456", mtrlCode, dsMn.get(dsMn.size()-1).getString("mo_code")));
                }
            }
        }
    }

    /**
     * Loads the stored header by org_code and wms_aux_code, read with getStringOrOld. It then
     * checks that the aux_stat of the passed row is one of statValues and returns the loaded
     * header. Callers pass a row already returned by checkData.
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow,int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("wms_aux_code", DataRowUtils.getStringOrOld(dataRow, "wms_aux_code"));
        DataRow row2 = checkHelper.checkData("wms_aux", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(dataRow, "wms_aux_code", "aux_stat", statValues);
        return row2;
    }
}
