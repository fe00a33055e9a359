/*
 * Backs the supplier ASN header table and its child tables for material lines, boxes, LPNs and the
 * unapply log, and serves them as one master data model. Selects narrow the rows to the caller's
 * supplier accounts when the caller is flagged in beforeSelect; the SQL provider reads that flag
 * back through a shared fixed-parameter key. Save hooks give new headers a code, block edits on
 * headers whose is_res is 'y', reject duplicate purchase-order lines and mark scanned LPNs as
 * used. Scan endpoints check a box code or LPN against the client's unsaved tables and return rows
 * to append. Confirm and un-submit flip is_audit and move purchase-order received quantities and
 * status.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.sup.service.SupService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <pre>
 * 供应商ASN单头档
 * sup_asn_hd
 * </pre>
 */
@DataModel(value = "sup/supAsnHd",supportAtt=true)
public class SupAsnHdModel extends MasterDataModel implements UnSubmitOperation, ConfirmOperation {
    /**
     * Supplies the user lookup that beforeSelect relies on, the supplier and non-supplier account
     * checks, and the per-row receipt update that the batch confirm-receipt endpoint calls.
     */
    @Autowired
    private SupUtilService supUtilService;
    /**
     * Key in the select's fixed parameters. beforeSelect writes it and the base SQL provider reads
     * it; a non-empty value turns on the supplier-account filter.
     */
    private final String USER_NAME_ = "__user_name__";
    @Autowired
    private BsService bsService;
    /**
     * Reads organisation parameters: bsp151 decides whether purchase-order lines are checked and
     * updated, and bsp141 adds the extra receipt checks in confirmRow.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Used only by the default value provider, to fill the sup_user flag of a new header.
     */
    @Autowired
    private SupService supService;
    /**
     * Turns a scanned LPN QR string into a stored LPN before the LPN scan runs its checks.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    /**
     * Instantiates a new sup_asn_hd model.
     */
    public SupAsnHdModel() {
        //指定模型标识
        setModelCode("sup_asn_hd");
        //指定基本SQL(模型的页面将使用到)
        setBaseSelectSql("select sup_asn_hd.*,\nbs_sup.sup_name,\nbs_sup.sup_manage,\nims_org.org_name,\nbs_dn_loc.dn_loc_name,\nbs_dn_loc.dn_loc,\nbs_tc.tc_name,\nims_user.user_name as audit_name,\nims_user_rec.user_name as rec_cfm_name,\n(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n(select count(1) sub_count from sup_asn_mtrl_dt a where a.org_code = sup_asn_hd.org_code and a.asn_code = sup_asn_hd.asn_code) sub_count,\nvi_created_name.created_name,\nvi_updated_name.updated_name\nfrom sup_asn_hd\nleft join ims_user on sup_asn_hd.audit_user = ims_user.user_code\nleft join ims_user ims_user_rec on sup_asn_hd.rec_cfm_user = ims_user_rec.user_code\nleft join bs_tc on sup_asn_hd.tc_code = bs_tc.tc_code\nand sup_asn_hd.org_code = bs_tc.org_code\nleft join bs_dn_loc on sup_asn_hd.dn_loc_code = bs_dn_loc.dn_loc_code\nand sup_asn_hd.org_code = bs_dn_loc.org_code\nleft join bs_sup on sup_asn_hd.sup_code = bs_sup.sup_code\nleft join ims_org on sup_asn_hd.org_code = ims_org.org_code\nleft join vi_created_name on sup_asn_hd.created_by=vi_created_name.user_code\nleft join vi_updated_name on sup_asn_hd.updated_by=vi_updated_name.user_code\nleft join bs_sup_acc on sup_asn_hd.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code");
        // Builds the select SQL for each query. When beforeSelect stored a current user code under
        // USER_NAME_, an exists clause is appended so that only headers whose sup_code is linked
        // to that user in bs_sup_acc are returned. Otherwise the plain base SQL is used. The
        // :current_user_code join in the base SQL still fills the sup_user column with 'y' or 'n'
        // either way.
        setBaseSelectSqlProvider(eventObject -> {
            String  user_name = eventObject.getFixedParams().exists(USER_NAME_) ?eventObject.getFixedParams().getString(USER_NAME_) : "";
            StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
            // An empty marker leaves the SQL unchanged, so every header is visible. A missing key
            // is read as an empty string by the line above.
            if(user_name.length()>0){
                stringBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_asn_hd.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            }else {
                return getBaseSelectSql();
            }
        });
        //设置自动编码的字段（支持多个字段编码）
        setAutoCodeColumns(new String[]{"asn_code",});
        // A new header starts with source type 0, a date truncated to the start of the server's
        // current day, and the audit, receipt-confirmed and is_res flags all set to 'n'. It takes
        // the sup_user flag computed for the current user.
        setDefaultValueProvider(values -> {
            values.setInt("asn_src_type", 0);
            values.setDate("asn_date", CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime()));
            values.setString("is_audit", "n");
            values.setString("is_rec_cfm", "n");
            values.setString("is_res","n");
            values.setString("sup_user", supService.checkUserSupPower().getString("sup_user"));
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",  CoreUtils.bitOr(9L)));
        setUpdateWhereColumns(new String[] {"is_res"});
        add(new ImsAttsDataModel());
        //新建并添加子模型
        SubDataModel supAsnMtrlDt = new SubDataModel("sup_asn_mtrl_dt");
        // Each material line is joined to its purchase-order line to get did_not_qty, the ordered
        // minus already received quantity; for example, 100 ordered and 70 received gives 30.
        // Three grouped subqueries add, per org, ASN and material, the packed quantity over boxes
        // (a), the box count (b) and the LPN quantity (c). Each is null when nothing matches, and
        // afterSelect turns those nulls into zero.
        supAsnMtrlDt.setBaseSelectSql("select sup_asn_mtrl_dt.*,\nims_org.org_name,\nbs_mtrl.mtrl_name,\nbs_mtrl.mtrl_desc,\na.packing_qtys,\nb.total_packing_box,\nc.sup_lpn_qtys,\n(sup_po_mtrl_dt.m_qty-sup_po_mtrl_dt.ro_qty) did_not_qty,\nvi_created_name.created_name,\nvi_updated_name.updated_name\nfrom sup_asn_mtrl_dt \nleft join sup_po_mtrl_dt on sup_po_mtrl_dt.org_code =sup_asn_mtrl_dt.org_code and sup_po_mtrl_dt.po_code =sup_asn_mtrl_dt.po_code and sup_po_mtrl_dt.seq  =sup_asn_mtrl_dt.po_seq  \nleft join bs_mtrl on sup_asn_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_asn_mtrl_dt.org_code\nleft join ims_org on sup_asn_mtrl_dt.org_code = ims_org.org_code\nleft join (select t2.mtrl_code,t1.org_code,t1.asn_code,sum(t2.m_qty) packing_qtys from sup_asn_box t1\ninner join sup_box_reg t2 on t1.box_code =t2.box_code \ngroup by t1.org_code,t1.asn_code,t2.mtrl_code) a on sup_asn_mtrl_dt.mtrl_code = a.mtrl_code and sup_asn_mtrl_dt.org_code =a.org_code and sup_asn_mtrl_dt.asn_code = a.asn_code\nleft join (select t2.mtrl_code,t1.org_code,t1.asn_code,count(1) total_packing_box from sup_asn_box t1\ninner join sup_box_reg t2 on t1.box_code =t2.box_code \ngroup by t1.org_code,t1.asn_code,t2.mtrl_code) b on sup_asn_mtrl_dt.mtrl_code = b.mtrl_code and sup_asn_mtrl_dt.org_code =b.org_code and sup_asn_mtrl_dt.asn_code = b.asn_code\nleft join (select t2.mtrl_code,t1.org_code,t1.asn_code,sum(t2.lpn_qty) sup_lpn_qtys from sup_asn_lpn t1\ninner join sup_lpn_reg t2 on t1.lpn =t2.lpn \ngroup by t1.org_code,t1.asn_code,t2.mtrl_code) c on sup_asn_mtrl_dt.mtrl_code = c.mtrl_code and sup_asn_mtrl_dt.org_code =c.org_code and sup_asn_mtrl_dt.asn_code = c.asn_code\nleft join vi_created_name on sup_asn_mtrl_dt.created_by=vi_created_name.user_code\nleft join vi_updated_name on sup_asn_mtrl_dt.updated_by=vi_updated_name.user_code\nwhere sup_asn_mtrl_dt.org_code=:org_code and sup_asn_mtrl_dt.asn_code=:asn_code\n");
        // Purchase-order code and line number are listed as the update where columns of the
        // material child.
        supAsnMtrlDt.setUpdateWhereColumns(new String[] {"po_code","po_seq",});
        supAsnMtrlDt.addVerificationRule(new UpdateNumberVerificationRule("m_qty", 512L));
        supAsnMtrlDt.setDefaultValueProvider(values -> {

        });
        //注意两个设置配套（自动维护数字增长的值）
        supAsnMtrlDt.setAutoIncColumnCode("seq");
        // seq is kept by the framework starting at 1. The scan endpoints compute seq for the rows
        // they return on their own, from the last seq in the request.
        supAsnMtrlDt.setAutoIncBaseNum(1);
        add(supAsnMtrlDt);
        //新建并添加子模型
        SubDataModel supAsnBox = new SubDataModel("sup_asn_box");
        // Box rows carry no quantity or material of their own here. Material, quantity, weights
        // and LPN count all come from the sup_box_reg row with the same box_code.
        supAsnBox.setBaseSelectSql("select sup_asn_box.*,\nims_org.org_name,\nbs_mtrl.mtrl_name,\nbs_mtrl.mtrl_desc,\nsup_box_reg.mtrl_code,\nsup_box_reg.sup_mtrl_code,\nsup_box_reg.m_qty,\nsup_box_reg.gross_weight,\nsup_box_reg.net_weight,\nsup_box_reg.lpn_count,\nvi_created_name.created_name,\nvi_updated_name.updated_name\nfrom sup_asn_box \nleft join sup_box_reg on sup_asn_box.box_code = sup_box_reg.box_code\nleft join bs_mtrl on sup_box_reg.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_box_reg.org_code\nleft join ims_org on sup_asn_box.org_code = ims_org.org_code\nleft join vi_created_name on sup_asn_box.created_by=vi_created_name.user_code\nleft join vi_updated_name on sup_asn_box.updated_by=vi_updated_name.user_code\nwhere sup_asn_box.org_code=:org_code and sup_asn_box.asn_code=:asn_code\n");
        //注意两个设置配套（自动维护数字增长的值）
        supAsnBox.setAutoIncColumnCode("seq");
        supAsnBox.setAutoIncBaseNum(1);
        add(supAsnBox);
        //新建并添加子模型
        SubDataModel supAsnLpn = new SubDataModel("sup_asn_lpn");
        // LPN rows take material, quantity and the used flag from the sup_lpn_reg row with the
        // same lpn.
        supAsnLpn.setBaseSelectSql("select sup_asn_lpn.* ,\nims_org.org_name,\nbs_mtrl.mtrl_name,\nbs_mtrl.mtrl_desc,\nsup_lpn_reg.mtrl_code,\nsup_lpn_reg.sup_mtrl_code,\nsup_lpn_reg.lpn_qty,\nsup_lpn_reg.is_lpn_used,\nvi_created_name.created_name,\nvi_updated_name.updated_name\nfrom sup_asn_lpn \nleft join ims_org on sup_asn_lpn.org_code = ims_org.org_code\nleft join sup_lpn_reg on sup_asn_lpn.lpn = sup_lpn_reg.lpn\nleft join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_lpn_reg.org_code\nleft join vi_created_name on sup_asn_lpn.created_by=vi_created_name.user_code\nleft join vi_updated_name on sup_asn_lpn.updated_by=vi_updated_name.user_code\nwhere sup_asn_lpn.org_code=:org_code and sup_asn_lpn.asn_code=:asn_code\n");
        //注意两个设置配套（自动维护数字增长的值）
        supAsnLpn.setAutoIncColumnCode("seq");
        supAsnLpn.setAutoIncBaseNum(1);
        add(supAsnLpn);

        //新建并添加子模型
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log rows are keyed by the header's global_id, which unSubmitRow writes as
        // unapply_global_id.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\nleft join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\nwhere bs_unapply_log.unapply_global_id = :global_id");
        // unapplylog_inc comes from a database sequence in unSubmitRow, so sorting on it
        // descending shows the newest un-submit reason first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }


    /**
     * Sets the marker the SQL provider checks. When supUtilService.getUser returns no row, the
     * marker is empty and no supplier filter applies. When it returns a row, the marker holds the
     * current_user_code fixed parameter, which also binds the provider's exists clause.
     */
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        DataRow dataRow = supUtilService.getUser();
        if (dataRow == null) {
            fixedParams.setString(USER_NAME_, "");
        } else {
            fixedParams.setString(USER_NAME_,fixedParams.getString("current_user_code"));
        }
    }
    /**
     * Runs only for the "complete" select model, where each header row carries its sup_asn_mtrl_dt
     * child table. Other select models return unchanged.
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {

        if(! "complete".equals(selectParams.getSelectModel())) return;


        dataTable.forEach(b -> {
            DataTable dt = b.getObject("sup_asn_mtrl_dt", DataTable.class);
            // A header with no material lines has nothing to normalise.
            if(0 == dt.size()){
                return;
            }
            for (int i = 0; i < dt.size(); i++) {
                // The three aggregate columns are null when no box or LPN of that material is
                // attached yet. Setting them to zero lets the client compare and sum them without
                // null checks. For example, a line with no boxes shows 0 packed and 0 boxes.
                if (dt.get(i).isNull("packing_qtys"))
                    dt.get(i).setNumeric("packing_qtys", BigDecimal.ZERO);

                if (dt.get(i).isNull("total_packing_box"))
                    dt.get(i).setNumeric("total_packing_box", BigDecimal.ZERO);

                if (dt.get(i).isNull("sup_lpn_qtys"))
                    dt.get(i).setNumeric("sup_lpn_qtys", BigDecimal.ZERO);
            }
        });
    }

    /**
     * Acts only on sup_asn_lpn child rows that are inserted or updated; deletes and other models
     * pass through. The LPN must exist in sup_lpn_reg. If its is_lpn_used is still 'n', the
     * registry row is switched to 'y' and stamped with the current user and the server time. The
     * update row uses the paired old_/new column layout that every updateTable call in this class
     * uses.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event)
    {
        boolean bInsert = "insert".equals(event.getUpdateType());
        boolean bUpdate = "update".equals(event.getUpdateType());
        boolean bDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == getModel("sup_asn_lpn")) {//字表
            DataRow row = event.getCurrentRow();
            DataTable supLpnReg = new DataTable();
            if(bInsert || bUpdate){
                DataRow lpnRegRow = checkHelper.checkData("sup_lpn_reg", row, 1L);
                // An LPN already flagged 'y' is left alone, so saving the same ASN line again does
                // not overwrite who used it first or when.
                if ("n".equals(lpnRegRow.getString("is_lpn_used"))) {
                    DataRowImpl lpnUpdateRow = new DataRowImpl();
                    // The key falls back to the old value when the current one is absent, so an
                    // update that did not touch lpn still targets the right registry row.
                    lpnUpdateRow.setString("lpn", DataRowUtils.getStringOrOld(row, "lpn"));
                    lpnUpdateRow.setString("old_lpn", DataRowUtils.getStringOrOld(row, "lpn"));
                    lpnUpdateRow.setString("old_is_lpn_used", "n");
                    lpnUpdateRow.setString("is_lpn_used", "y");
                    lpnUpdateRow.setObject("old_used_by", lpnRegRow.getString("used_by"));
                    lpnUpdateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    lpnUpdateRow.setObject("old_used_date", lpnRegRow.getString("used_date"));
                    lpnUpdateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    supLpnReg.add(lpnUpdateRow);
                    masterDaoHelper.updateTable("sup_lpn_reg", lpnUpdateRow);
                }
            }
        }
    }

    /**
     * The parent hook runs first. For header rows, inserts get their final asn_code and then pass
     * the supplier-user check. Updates and deletes are refused for headers whose is_res is 'y' and
     * then pass the same check. For material-line inserts and updates, a purchase-order line may
     * appear only once per ASN when bsp151 is not 1.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        if (event.getModel() == this) {//主表
            if ("insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "SUP_ASN_CODE");
                event.getCurrentRow().setString("asn_code", bsService.createCode(params));
                //判断登录用户是否为供应商
                supUtilService.checkSupUser();
            } else if (("update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType()))) {
                DataRow currentRow = event.getCurrentRow();
                // getStringOrOld falls back to the old value when the current one is absent, so
                // the is_res guard works for updates that do not change the flag and for deletes.
                if("y".equals(DataRowUtils.getStringOrOld(currentRow,"is_res"))){
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0057", DataRowUtils.getStringOrOld(currentRow, "asn_code")));
                }
                //判断登录用户是否为供应商
                supUtilService.checkSupUser();
            }
        }
        DataRow currentRow = event.getCurrentRow();
        // currentRow is passed straight in as the query parameters, so an inserted line must
        // already hold org_code, asn_code, po_code and po_seq.
        if (event.getModel() == getModel("sup_asn_mtrl_dt") && "insert".equals(event.getUpdateType()) ) {//子表新增
            //判断该明细对应的参数是否开启
            boolean bsp151 = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(event.getParentRow(), "org_code"), "bsp151", false) != 1;
            if(bsp151){
                //判断该采购订单是否已经存入此明细
                String getSupAsnMtrlDt = "select 1 from sup_asn_mtrl_dt where org_code=:org_code and asn_code=:asn_code and po_code=:po_code and po_seq=:po_seq";
                if(masterDaoHelper.hasData(getSupAsnMtrlDt,currentRow)) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow , "po_code","po_seq"));
                }
            }
        }
        // For updates, the organisation comes from the parent row's old_org_code rather than the
        // current value.
        if (event.getModel() == getModel("sup_asn_mtrl_dt") && "update".equals(event.getUpdateType()) ) {//子表更新
            //判断该明细对应的参数是否开启
            boolean bsp151 = bsOrgPrmService.getInt(event.getParentRow().getString("old_org_code"), "bsp151", false) != 1;
            if(bsp151){
                //判断该采购订单是否已经存入此明细
                String getSupAsnMtrlDt = "select 1 from sup_asn_mtrl_dt where global_id !=:global_id and org_code=:org_code and asn_code=:asn_code and po_code=:po_code and po_seq=:po_seq ";
                DataRow dataRowParams = new DataRowImpl();
                // Each key falls back to its old value, so an update that changes only m_qty still
                // supplies all five parameters.
                dataRowParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                dataRowParams.setString("asn_code", DataRowUtils.getStringOrOld(currentRow, "asn_code"));
                dataRowParams.setString("po_code", DataRowUtils.getStringOrOld(currentRow, "po_code"));
                dataRowParams.setString("global_id", DataRowUtils.getStringOrOld(currentRow, "global_id"));
                dataRowParams.setLong("po_seq", DataRowUtils.getLongOrOld(currentRow, "po_seq"));
                if(masterDaoHelper.hasData(getSupAsnMtrlDt,dataRowParams)) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(dataRowParams , "po_code","po_seq"));
                }
            }
        }
    }
    /**
     * 输入Box Code
     */
    @ResponseBody
    @RequestMapping( value = "/boxCodeBtn" , method = { RequestMethod.POST } )
    public DataRow boxCodeBtn(@RequestBody final Params params) {
        // POST endpoint that returns the rows to add for one scanned box. It writes nothing to the
        // database.
        return scanboxCode(params);
    }

    /***
     * 扫描箱码
     * org_code：org_code
     * asn_code：ASN单号
     */

    private DataRow scanboxCode(Params params){
        // The client sends its current unsaved sup_asn_mtrl_dt, sup_asn_box and sup_asn_lpn tables
        // along with box_code, remark, org_code, asn_code and sup_code. The method rejects boxes
        // that are already used, unknown to the lines, managed in another mode or over quantity.
        // It returns the box's registry fields, a sup_asn_box row to append, and the box's LPNs as
        // rows for the LPN table. Any BusinessException discards the whole result.
        List<DataRow> addNewPopups = new ArrayList<DataRow>(16);
        List<DataRow> addSupAsnBox = new ArrayList<DataRow>(16);
        DataRow result = DataRowImpl.create();
        DataTable supAsnMtrlDt = params.getObject("sup_asn_mtrl_dt",DataTable.class);
        DataTable supAsnBox = params.getObject("sup_asn_box",DataTable.class);
        //请求的sup_asn_box的数据根据seq升序排
        List<DataRowImpl> boxList = supAsnBox.stream().sorted(Comparator.comparing(j -> j.getInt("seq"), Comparator.naturalOrder())).collect(Collectors.toList());
        supAsnBox.clearRows();
        supAsnBox.addRows(boxList);

        DataTable supAsnLpn = params.getObject("sup_asn_lpn",DataTable.class);
        //请求的sup_asn_lpn的数据根据seq升序排
        List<DataRowImpl> lpnList = supAsnLpn.stream().sorted(Comparator.comparing(j -> j.getInt("seq"), Comparator.naturalOrder())).collect(Collectors.toList());
        supAsnLpn.clearRows();
        supAsnLpn.addRows(lpnList);

        // Taken after the re-sort, so the last element is the LPN row with the highest seq.
        List<DataRowImpl> rows = supAsnLpn.getRows();

        String boxCode = params.getString("box_code");
        //判断该箱码是否被其他ASN单使用
        String getSupAsnBox = "select asn_code from sup_asn_box a where a.box_code=:box_code and \n" +
                "(a.asn_code<>:asn_code or a.org_code<>:org_code)";
        // Finds the same box under a different ASN code or organisation. params must therefore
        // carry box_code, asn_code and org_code.
        DataRow dataRow = masterDaoHelper.selectOne(getSupAsnBox, params);
        if(dataRow != null){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0031",boxCode,dataRow.getString("asn_code")));
        }
        //判断该箱码是否在该ASN中录入
        for (DataRow row : supAsnBox.getRows()) {
            // Also catches a box already in this ASN's unsaved list. It uses the same message key,
            // but with the current asn_code.
            if(boxCode.equals(row.getString("box_code"))){
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0031",boxCode,params.getString("asn_code")));
            }
        }
        DataRow paramsRow = DataRowImpl.create();
        //校验箱码
        paramsRow.setString("box_code", params.getString("box_code"));
        paramsRow.setString("model_code", "sup_box_reg");
        paramsRow.setLong("check_type", 1L);
        // Loads the box's sup_box_reg row through the check helper; its mtrl_code and m_qty drive
        // every check below. The request's remark is copied onto it for the returned box row.
        DataRow supBoxRegRow = checkHelper.checkData(paramsRow);
        //将备注带入箱档
        supBoxRegRow.setString("remark", params.getString("remark"));
        // paramsRow is reused for every lookup and cleared before each one, so keys from one check
        // do not leak into the next.
        paramsRow.clear();
        //定义数量
        BigDecimal lpnQtys = BigDecimal.ZERO;                //父表对应该物料所有箱档的物料数量之和
        BigDecimal mQtys = BigDecimal.ZERO;                  //对应该物料的明细数量之和
        BigDecimal mAllQtys = BigDecimal.ZERO;               //全部物料数量之和
        BigDecimal bAllQtys = BigDecimal.ZERO;               //全部装箱数量
        //定义序列号
        int mtrlSum = 0;
        long seq = 0L;
        // LPN numbering continues from the last existing LPN row, and stays at 0 when there are
        // none, so the first returned LPN gets seq 1.
        if(rows.size()>0)
            seq = rows.get(rows.size()-1).getLong("seq");        //行档序列号，从当前行档最大的值开始自动+1
        //获取该箱档物料所对应的子表物料明细行
        DataRow supAsnMtrlRow = null;
        // Finds the first material line with the box's material. mtrlSum counts the lines passed
        // before a match.
        for (DataRow asnMtrlRow : supAsnMtrlDt.getRows()) {
            if(supBoxRegRow.getString("mtrl_code").equals(asnMtrlRow.getString("mtrl_code"))){
                supAsnMtrlRow = asnMtrlRow;
                break;
            }else {
                mtrlSum += 1;
            }
        }
        // mtrlSum equals the row count only when no line matched, which includes an empty material
        // table (0 equals 0). For example, with three lines and no match the count is 3 and the
        // scan is refused; a match on the third line leaves it at 2.
        if(mtrlSum == supAsnMtrlDt.getRows().size()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0032",boxCode,supBoxRegRow.getString("mtrl_code")));
        }
        paramsRow.clear();
        //判断供应商物料明细是否符合条件
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("sup_code", params.getString("sup_code"));
        // supAsnMtrlRow cannot be null here, because the check above throws whenever no line
        // matched.
        paramsRow.setString("sup_mtrl_code", supAsnMtrlRow.getString("sup_mtrl_code"));
        paramsRow.setString("model_code", "bs_sup_mtrltf");
        paramsRow.setLong("check_type", 0L);
        // This mapping lookup may return null; the code below treats a null as "no
        // supplier-material mapping".
        DataRow supMtrlRow = checkHelper.checkData(paramsRow);
        paramsRow.clear();
        paramsRow.setString("sup_code", params.getString("sup_code"));
        paramsRow.setString("model_code", "bs_sup");
        paramsRow.setLong("check_type", 1L);
        DataRow supRow = checkHelper.checkData(paramsRow);
        // The effective management mode starts as the supplier's sup_manage and is replaced by the
        // material mapping's supmtrl_manage when that value is present and non-zero. For example,
        // supplier 4 with material 1 gives 1, and supplier 1 with material 0 stays 1.
        int supmtrlManage = supRow.getInt("sup_manage");
        if(null != supMtrlRow && supMtrlRow.existsAndNotEmpty("supmtrl_manage") && supMtrlRow.getInt("supmtrl_manage") != 0) {
            supmtrlManage = supMtrlRow.getInt("supmtrl_manage");
        }
        // The box scan accepts only mode 1. Without a mapping, the error names the supplier's
        // mode. With a mapping, it names the supplier mode, the material and the material's mode.
        if(supmtrlManage !=1){
            if(null == supMtrlRow) {
                // sup_manage （供应商管理标识）：1：箱码，2：7位码，3：9位码，4：十五位码
                String supManageName = columnMapHelper.getColumnValueName("sup_manage", supRow.getInt("sup_manage"));
                //xxxx回复输入:XXXXXX,当前管理条码错误
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0097",supManageName));
            }else {
                String supManageName = columnMapHelper.getColumnValueName("sup_manage", supRow.getInt("sup_manage"));
                // supmtrl_manage （物料管理标识）：0：无物料管理，1：箱码，2：7位码，3：9位码，4：十五位码
                //供应商xxxx，物料xxxx，物料管理方式xxxx
                if(supMtrlRow.existsAndNotEmpty("supmtrl_manage") && supMtrlRow.getInt("supmtrl_manage") == 0){
                    // An explicit 0 on the mapping is shown as the material's mode in the message,
                    // instead of the supplier fallback used above.
                    supmtrlManage = 0;
                }
                String supMtrlManageName = columnMapHelper.getColumnValueName("supmtrl_manage", supmtrlManage);
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0096",supManageName,supBoxRegRow.getString("mtrl_code"),supMtrlManageName));
            }

        }
        //获取原箱档物料对应的物料信息，遍历箱码,更新所需变量数值
        for (DataRow mtrlRow : supAsnMtrlDt.getRows()) {                                                     //合计物料数量
            // mAllQtys adds up every material line, and mQtys adds up only the lines for the
            // scanned box's material.
            mAllQtys = NumberUtils.add(mAllQtys,mtrlRow.getNumeric("m_qty"));
            if(supBoxRegRow.getString("mtrl_code").equals(mtrlRow.getString("mtrl_code"))){      //算父表对应物料的总数量和
                mQtys = NumberUtils.add(mQtys,mtrlRow.getNumeric("m_qty"));
            }
        }
        // Each box already in the list is looked up in sup_box_reg for its quantity and material.
        // bAllQtys sums all boxes, and lpnQtys sums only the boxes of the scanned material.
        for (DataRow boxRow : supAsnBox.getRows()) {
            paramsRow.clear();
            paramsRow.setString("box_code", boxRow.getString("box_code"));
            paramsRow.setString("model_code", "sup_box_reg");
            paramsRow.setLong("check_type", 1L);
            DataRow supBoxRegRows = checkHelper.checkData(paramsRow);
            bAllQtys = NumberUtils.add(bAllQtys,supBoxRegRows.getNumeric("m_qty"));            //合计箱码数量
            if(supBoxRegRow.getString("mtrl_code").equals(supBoxRegRows.getString("mtrl_code"))){//算父表对应物料的总数量和
                lpnQtys = NumberUtils.add(lpnQtys,supBoxRegRows.getNumeric("m_qty"));
            }
        }
        // The scanned box is added to both sums so that the checks below see the totals as they
        // would be after adding it.
        bAllQtys = NumberUtils.add(bAllQtys,supBoxRegRow.getNumeric("m_qty"));
        lpnQtys = NumberUtils.add(lpnQtys,supBoxRegRow.getNumeric("m_qty"));

        // Packing more of a material than its lines ask for is refused. For example, lines of 100
        // with boxes of 60 plus a new 50 give 110 and throw; a new box of 40 gives exactly 100.
        if(NumberUtils.greater(lpnQtys, mQtys) ){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0033",supBoxRegRow.getString("mtrl_code"),lpnQtys, mQtys));
        }
        // An exact match sets m_box with the material and its line total, so the client can tell
        // that this material is fully packed.
        if(NumberUtils.equal(lpnQtys,mQtys) ){
            result.setString("m_box","y");
            result.setString("mtrl_code",supBoxRegRow.getString("mtrl_code"));
            result.setNumeric("m_qtys",mQtys);
        }
        // m_all is set when all boxes, including this one, add up to all line quantities.
        if(NumberUtils.equal(bAllQtys,mAllQtys) ){
            result.setString("m_all","y");
        }
        paramsRow.clear();
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("mtrl_code", supBoxRegRow.getString("mtrl_code"));
        paramsRow.setString("model_code" , "bs_mtrl");
        paramsRow.setLong( "check_type" , 1L );
        // The material's name and description are copied onto the box row so the returned row can
        // be shown without another lookup.
        DataRow bsMtrl = checkHelper.checkData(paramsRow);
        supBoxRegRow.setString("mtrl_name",bsMtrl.getString("mtrl_name"));
        supBoxRegRow.setString("mtrl_desc",bsMtrl.getString("mtrl_desc"));

        // The box's registry fields, including the copied remark and names, become top-level
        // fields of the response.
        result.addAll(supBoxRegRow);
        String getSupBoxLpn = "select global_id,org_code,box_code,lpn,remark from sup_box_lpn where box_code =:box_code";
        String getLpn = "select global_id,org_code,asn_code,seq,lpn,box_code,remark from sup_asn_lpn where lpn =:lpn and (org_code <>:org_code or asn_code <>:asn_code)";
        // A box with no LPNs bound in sup_box_lpn cannot be scanned.
        DataTable supBoxLpns = masterDaoHelper.select(getSupBoxLpn,params);
        if (supBoxLpns.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0063", params.getString("box_code")));
        }
        // One LPN-table row is built for each LPN bound to the box. Each row takes material and
        // quantity from sup_lpn_reg and names from bs_mtrl.
        for (DataRow lpnRow : supBoxLpns.getRows()) {
            //校验LPN档
            paramsRow.clear();
            paramsRow.setString("lpn", lpnRow.getString("lpn"));
            paramsRow.setString("model_code", "sup_lpn_reg");
            paramsRow.setLong("check_type", 1L);
            DataRow supLpnReg = checkHelper.checkData(paramsRow);
            paramsRow.clear();
            paramsRow.setString("org_code", params.getString("org_code"));
            paramsRow.setString("mtrl_code", supLpnReg.getString("mtrl_code"));
            paramsRow.setString("model_code", "bs_mtrl");
            paramsRow.setLong("check_type", 1L);
            DataRow bsMtrls = checkHelper.checkData(paramsRow);
            //带出LPN至行档表格
            DataRow addNewPopup = DataRowImpl.create();
            addNewPopup.setString("box_code",boxCode);
            addNewPopup.setString("lpn",lpnRow.getString("lpn"));
            addNewPopup.setString("mtrl_code",supLpnReg.getString("mtrl_code"));
            addNewPopup.setString("sup_mtrl_code",supLpnReg.getString("sup_mtrl_code"));
            addNewPopup.setString("mtrl_name",bsMtrls.getString("mtrl_name"));
            addNewPopup.setString("mtrl_desc", bsMtrls.getString("mtrl_desc"));
            addNewPopup.setNumeric("lpn_qty",supLpnReg.getNumeric("lpn_qty"));
            addNewPopup.setString("remark",supLpnReg.getString("remark"));
            // Pre-increment, so if the last existing seq is 5, the box's LPNs get 6, 7 and so on.
            addNewPopup.setLong("seq",seq+=1L);
            // lpnRow is reused as the query parameters for getLpn. It gets the current org and ASN
            // so the query finds the LPN only under some other ASN.
            lpnRow.setString("org_code", params.getString("org_code"));
            lpnRow.setString("asn_code", params.getString("asn_code"));
            DataRow supAsnLpnHas = masterDaoHelper.selectOne(getLpn,lpnRow);
            // One LPN of the box already used on another ASN fails the whole box scan, even if
            // earlier LPNs passed.
            if (supAsnLpnHas != null) {
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0061", supAsnLpnHas.getString("lpn"), supAsnLpnHas.getString("asn_code")));
            }
            addNewPopups.add(addNewPopup);
        }
        result.setObject("rows",addNewPopups);
        //当前箱档带到箱档明细
        supBoxRegRow.setLong("seq",(supAsnBox.isEmpty())?1L: supAsnBox.get(supAsnBox.size() - 1).getLong("seq") + 1L);
        supBoxRegRow.remove("global_id");
        addSupAsnBox.add(supBoxRegRow);
        result.setObject("sup_asn_box", addSupAsnBox);

        return result;
    }
    /**
     * 输入LPN
     */
    @ResponseBody
    @RequestMapping( value = "/lpnBtn" , method = { RequestMethod.POST } )
    public DataRow lpnBtn(@RequestBody final Params params) {
        // POST endpoint that returns the row to add for one scanned LPN. It writes nothing to the
        // database.
        return scanLpn(params);
    }

    /**
     * 将扫描的LPN二维码转换为LPN
     */
    public void checkMergeLpnByStepScanLpn(DataRow params){
        // lpn must be present, validated by the check helper. The scanned value is then passed as
        // lpn_qrcode together with org_code, and the LPN that bsIdQrcodeService returns replaces
        // params.lpn in place, so every later check in scanLpn uses the resolved code.
        checkHelper.checkParams(params, "lpn", 3L);

        String lpnQrcode = params.getString("lpn");
        String orgCode = params.getString("org_code");
        //查询该二维码是否存在现有LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode",lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        /**
         * 重新替换LPN供回原明细扫码
         */
        params.setString("lpn",lpn);
    }

    /**
     * Follows the same pattern as the box scan, for a single LPN. It resolves the scanned code,
     * refuses LPNs used on another ASN or bound to a box, requires management mode 4, checks
     * quantities against the material lines, and returns the LPN row to append.
     */
    private DataRow scanLpn(DataRow params){
        //根据二维码获取lpn
        checkMergeLpnByStepScanLpn(params);
        List<DataRow> addSupAsnLpn = new ArrayList<DataRow>(16);

        DataRow result = DataRowImpl.create();

        DataTable supAsnMtrlDt = params.getObject("sup_asn_mtrl_dt",DataTable.class);
        DataTable supAsnLpn = params.getObject("sup_asn_lpn",DataTable.class);
        //请求的sup_asn_lpn的数据根据seq升序排
        List<DataRowImpl> lpnList = supAsnLpn.stream().sorted(Comparator.comparing(j -> j.getInt("seq"), Comparator.naturalOrder())).collect(Collectors.toList());
        supAsnLpn.clearRows();
        supAsnLpn.addRows(lpnList);

        String lpn = params.getString("lpn");
        //判断该LPN是否被其他ASN单使用
        String getSupAsnBox = "select global_id,org_code,asn_code,seq,lpn,box_code,remark from sup_asn_lpn where lpn =:lpn and asn_code !=:asn_code";
        DataRow hasSupAsnLpn = masterDaoHelper.selectOne(getSupAsnBox, params);
        if (hasSupAsnLpn != null) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0035", lpn, hasSupAsnLpn.getString("asn_code")));
        }
        //判断该LPN是否已绑定箱码
        String getSupBoxLpn = "select global_id,org_code,box_code,lpn,remark from sup_box_lpn where lpn =:lpn";
        // LPNs bound to a box are refused here, because the box scan brings in every LPN of a box
        // through sup_box_lpn.
        DataRow hasSupBoxLpn = masterDaoHelper.selectOne(getSupBoxLpn,params);
        if(hasSupBoxLpn != null){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0062",lpn,hasSupBoxLpn.getString("box_code")));
        }
        DataRow paramsRow = DataRowImpl.create();
        //校验LPN档
        paramsRow.setString("lpn", lpn);
        paramsRow.setString("model_code", "sup_lpn_reg");
        paramsRow.setLong("check_type", 1L);
        // Loads the LPN's sup_lpn_reg row. Its mtrl_code and lpn_qty drive the checks below, and
        // it becomes the returned row after names are added.
        DataRow supLpnReg = checkHelper.checkData(paramsRow);
        paramsRow.clear();
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("mtrl_code", supLpnReg.getString("mtrl_code"));
        paramsRow.setString("model_code", "bs_mtrl");
        paramsRow.setString("remark",params.getString("remark"));
        paramsRow.setLong("check_type", 1L);
        DataRow bsMtrl = checkHelper.checkData(paramsRow);
        supLpnReg.setString("mtrl_name",bsMtrl.getString("mtrl_name"));
        supLpnReg.setString("mtrl_desc",bsMtrl.getString("mtrl_desc"));
        paramsRow.clear();
        //定义数量
        BigDecimal lpnQtys = BigDecimal.ZERO;                //父表对应该物料所有LPN的物料数量之和
        BigDecimal mQtys = BigDecimal.ZERO;                  //对应该物料的明细数量之和
        BigDecimal mAllQtys = BigDecimal.ZERO;               //全部物料数量之和
        BigDecimal bAllQtys = BigDecimal.ZERO;               //全部LPN数量
        int mtrlSum = 0;
        //获取该LPN物料所对应的子表物料明细行
        DataRow supAsnMtrlRow = null;
        // As in the box scan, mtrlSum reaches the row count only when no material line matches,
        // including an empty table.
        for (DataRow asnMtrlRow : supAsnMtrlDt.getRows()) {
            if(supLpnReg.getString("mtrl_code").equals(asnMtrlRow.getString("mtrl_code"))){
                supAsnMtrlRow = asnMtrlRow;
                break;
            }else {
                mtrlSum += 1;
            }
        }
        if(mtrlSum == supAsnMtrlDt.getRows().size()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0036",lpn,supLpnReg.getString("mtrl_code")));
        }
        paramsRow.clear();
        paramsRow.setString("org_code", params.getString("org_code"));
        paramsRow.setString("sup_code", params.getString("sup_code"));
        paramsRow.setString("sup_mtrl_code", supAsnMtrlRow.getString("sup_mtrl_code"));
        paramsRow.setString("model_code", "bs_sup_mtrltf");
        paramsRow.setLong("check_type", 0L);
        DataRow supMtrlRow = checkHelper.checkData(paramsRow);
        paramsRow.clear();
        paramsRow.setString("sup_code", params.getString("sup_code"));
        paramsRow.setString("model_code", "bs_sup");
        paramsRow.setLong("check_type", 1L);
        DataRow supRow = checkHelper.checkData(paramsRow);
        // The effective mode is worked out the same way as in the box scan; for example, supplier
        // 1 with material 4 gives 4.
        int supmtrlManage = supRow.getInt("sup_manage");
        if(null != supMtrlRow && supMtrlRow.existsAndNotEmpty("supmtrl_manage") && supMtrlRow.getInt("supmtrl_manage") != 0) {
            supmtrlManage = supMtrlRow.getInt("supmtrl_manage");
        }
        // The LPN scan accepts only mode 4. The error paths match the box scan's.
        if(supmtrlManage !=4){
            if(null == supMtrlRow) {
                // sup_manage （供应商管理标识）：1：箱码，2：7位码，3：9位码，4：十五位码
                String supManageName = columnMapHelper.getColumnValueName("sup_manage", supRow.getInt("sup_manage"));
                //xxxx回复输入:XXXXXX,当前管理条码错误
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0097",supManageName));
            }else {
                String supManageName = columnMapHelper.getColumnValueName("sup_manage", supRow.getInt("sup_manage"));
                // supmtrl_manage （物料管理标识）：0：无物料管理，1：箱码，2：7位码，3：9位码，4：十五位码
                //供应商xxxx，物料xxxx，物料管理方式xxxx
                if(supMtrlRow.existsAndNotEmpty("supmtrl_manage") && supMtrlRow.getInt("supmtrl_manage") == 0){
                    supmtrlManage = 0;
                }
                String supMtrlManageName = columnMapHelper.getColumnValueName("supmtrl_manage", supmtrlManage);
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0096",supManageName,supLpnReg.getString("mtrl_code"),supMtrlManageName));
            }

        }
        //遍历物料明细及LPN,更新所需变量数值
        for (DataRow mtrlRow : supAsnMtrlDt.getRows()) {                            //合计物料数量
            // Same totals as the box scan: all line quantities, and the lines of the scanned LPN's
            // material.
            mAllQtys = NumberUtils.add(mAllQtys,mtrlRow.getNumeric("m_qty"));
            if(supLpnReg.getString("mtrl_code").equals(mtrlRow.getString("mtrl_code"))){      //算父表对应物料的总数量和
                mQtys = NumberUtils.add(mQtys,mtrlRow.getNumeric("m_qty"));
            }
        }
        // Each LPN already listed is re-read from sup_lpn_reg for its quantity and material.
        // Finding the scanned LPN in the list stops the scan with an already-exists message.
        for (DataRow lpnRow : supAsnLpn.getRows()) {
            paramsRow.clear();
            paramsRow.setString("lpn", lpnRow.getString("lpn"));
            paramsRow.setString("model_code", "sup_lpn_reg");
            paramsRow.setLong("check_type", 1L);
            DataRow supLpnRegRow = checkHelper.checkData(paramsRow);
            if(supLpnReg.getString("mtrl_code").equals(supLpnRegRow.getString("mtrl_code"))){//算父表对应物料的总数量和
                lpnQtys = NumberUtils.add(lpnQtys,supLpnRegRow.getNumeric("lpn_qty"));
            }
            if(lpn.equals(lpnRow.getString("lpn"))){
                throw new BusinessException(checkHelper.getColumnExistsMsg(params , "lpn"));
            }
            bAllQtys = NumberUtils.add(bAllQtys,supLpnRegRow.getNumeric("lpn_qty"));             //合计LPN数量
        }
        // The scanned LPN is added to both sums before comparing. For example, lines of 50 with
        // listed LPNs of 30 and a new 20 give exactly 50 and set m_box.
        bAllQtys = NumberUtils.add(bAllQtys,supLpnReg.getNumeric("lpn_qty"));
        lpnQtys = NumberUtils.add(lpnQtys,supLpnReg.getNumeric("lpn_qty"));
        // More LPN quantity than the lines of that material is refused with the same message as
        // the box scan.
        if(NumberUtils.greater(lpnQtys, mQtys) ){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0033",supLpnReg.getString("mtrl_code"),lpnQtys, mQtys));
        }

        if(NumberUtils.equal(lpnQtys,mQtys) ){
            result.setString("m_box","y");
            result.setString("mtrl_code",supLpnReg.getString("mtrl_code"));
            result.setNumeric("m_qtys",mQtys);
        }
        // m_all is set when all LPNs, including this one, add up to all line quantities.
        if(NumberUtils.equal(bAllQtys,mAllQtys) ){
            result.setString("m_all","y");
        }
        // The returned row takes the last listed seq plus one, or 1 when the list is empty. It
        // drops the registry global_id.
        supLpnReg.setLong("seq",(supAsnLpn.isEmpty())?1L: supAsnLpn.get(supAsnLpn.size() - 1).getLong("seq") + 1L);
        supLpnReg.remove("global_id");

        // The response carries the LPN fields at top level and, under "rows", a one-element list
        // holding the same row.
        result.addAll(supLpnReg);

        addSupAsnLpn.add(supLpnReg);

        result.setObject("rows",addSupAsnLpn);

        return result;
    }
    /**
     * 确认收货
     */
    @ResponseBody
    @RequestMapping( value = "/comBtn" , method = { RequestMethod.POST } )
    public DataRow comBtn(@RequestBody final Params params) {
        // POST endpoint for batch receipt confirmation of the headers sent in data_rows.
        return confirmReceipt(params);
    }

    private DataRow confirmReceipt(Params params)
    {
        //判断登陆帐号是否为非供应商
        supUtilService.checkNotSupUser();
        // Runs after the non-supplier account check. An empty data_rows table is a SystemException
        // rather than a per-row failure.
        DataRow result = new DataRowImpl();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        // Rows are handled one by one, and a failing row does not stop the rest. Each failure is
        // logged and counted, but only the first three messages go into the reply. For example, 5
        // rows with 2 failures reports 5 total, 3 succeeded and 2 failed, followed by both
        // messages.
        for (DataRow row : dataTable.getRows()) {
            try {

                supUtilService.supAnsHdCom(row);                    //更新单据信息
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // With no failures the plain summary message is used. Otherwise the error summary is used,
        // followed by the collected messages separated by newlines.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());//总数量
        result.setInt("total_success_count", dataTable.size() - errorCount);//总成功数量
        result.setInt("total_error_count", errorCount);//总失败数量
        return result;
    }

    /**
     * Meets the ConfirmOperation interface by calling the inherited internalConfirm.
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Meets the UnSubmitOperation interface by calling the inherited internalUnSubmit.
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Reverses a confirmed ASN. The header is re-read and must be audited, not is_res 'y' and not
     * receipt-confirmed. When bsp151 is not 1, the received quantities on the purchase-order lines
     * are taken back and each purchase order's status is recomputed. The header then returns to
     * is_audit 'n' with the audit user and date cleared. The reason is stored in bs_unapply_log
     * and the change is written to the document log and the operation log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //获取单据标识原因
        String reason = checkHelper.getUnSubmitReasonMessage(requestHelper.getUser().getUserCode(), params.getString("reason"));

        String getSupAsnMtrlDt = "select global_id,org_code,asn_code,seq,po_code,po_seq,mtrl_code,sup_mtrl_code,m_qty,remark from sup_asn_mtrl_dt where org_code =:org_code and asn_code =:asn_code ";
        String getPoCodes = "select a.po_code from sup_asn_mtrl_dt a\n"+
            "where a.org_code =:org_code and a.asn_code =:asn_code \n"+
            "group by a.po_code";
        // Finds lines of one purchase order that still have received quantity. It is used after
        // the reversal to choose that order's status.
        String getSupPoMtrlDt = "select 1 from sup_po_mtrl_dt where ro_qty>0 and po_code=:po_code and org_code=:org_code";
        DataRow paramsRow = DataRowImpl.create();
        //1.校验单据状态正确
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "sup_asn_hd");
        checkParams.setLong("check_type", 9L);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("asn_code", dataRow.getString("asn_code"));
        // The header is re-read from the database with the check helper, so the status checks use
        // stored values rather than what the client sent. The checks run in order: not audited,
        // then is_res, then receipt confirmed.
        DataRow supAsnHd = checkHelper.checkData(checkParams);
        if("n".equals(supAsnHd.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0046",supAsnHd.getString("asn_code")));
        }
        if("y".equals(supAsnHd.getString("is_res"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0057",supAsnHd.getString("asn_code")));
        }
        if("y".equals(supAsnHd.getString("is_rec_cfm"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0058",supAsnHd.getString("asn_code")));
        }
        // The flag is true when bsp151 is anything other than 1, which is the same inversion used
        // in the save hooks.
        boolean bsp151 = bsOrgPrmService.getInt( dataRow.getString("org_code"), "bsp151", false) != 1;
        if(bsp151){
            // 3.1关联更新采购订单(sup_po_mtrl_dt)收货数量
            DataTable supAsnMtrlDt = masterDaoHelper.select(getSupAsnMtrlDt, dataRow);
            List<DataRow> updateSupPoMtrlDt = new ArrayList<DataRow>(16);
            // Each ASN line's quantity is taken off its purchase-order line's ro_qty; for example,
            // 80 received minus 30 on this ASN leaves 50. Those rows are then written to
            // sup_po_mtrl_dt in one updateTable call.
            for (DataRow asnMtrlRow : supAsnMtrlDt.getRows()) {
                paramsRow.clear();
                paramsRow.setString("org_code", asnMtrlRow.getString("org_code"));
                paramsRow.setString("po_code", asnMtrlRow.getString("po_code"));
                paramsRow.setLong("seq", asnMtrlRow.getLong("po_seq"));
                paramsRow.setString("model_code", "sup_po_mtrl_dt");
                paramsRow.setLong("check_type", 1L);
                DataRow supPoMtrlDtRow = checkHelper.checkData(paramsRow);
                DataRowImpl supPoMtrlDt = new DataRowImpl();
                supPoMtrlDt.setObject("old_seq", asnMtrlRow.getObject("po_seq"));
                supPoMtrlDt.setObject("ro_qty", NumberUtils.subtract(supPoMtrlDtRow.getNumeric("ro_qty"), asnMtrlRow.getNumeric("m_qty")));
                supPoMtrlDt.setObject("old_ro_qty", supPoMtrlDtRow.getObject("ro_qty"));
                supPoMtrlDt.setObject("old_org_code", dataRow.getObject("org_code"));
                supPoMtrlDt.setObject("old_po_code", asnMtrlRow.getObject("po_code"));
                updateSupPoMtrlDt.add(supPoMtrlDt);
            }

            // This write must come before the status loop, because hasData in that loop reads the
            // reduced ro_qty.
            masterDaoHelper.updateTable("sup_po_mtrl_dt", updateSupPoMtrlDt);
            //3.2更新采购订单(sup_po_hd)发料状态
            DataTable poCodes = masterDaoHelper.select(getPoCodes,dataRow);
            List<DataRow> updateSupPoHd = new ArrayList<DataRow>(16);
            for (DataRow poCodeRow : poCodes.getRows()) {
                DataRow setSupPoHd = new DataRowImpl();
                setSupPoHd.setString("old_po_code",poCodeRow.getString("po_code"));
                setSupPoHd.setString("old_org_code", dataRow.getString("org_code"));
                paramsRow.setString("org_code", dataRow.getString("org_code"));
                paramsRow.setString("po_code", poCodeRow.getString("po_code"));
                if(!masterDaoHelper.hasData(getSupPoMtrlDt,paramsRow)){
                    setSupPoHd.setInt("po_de_stat",1);
                }
                else{
                    setSupPoHd.setInt("po_de_stat",2);
                }
                paramsRow.setString("model_code", "sup_po_hd");
                paramsRow.setLong("check_type", 1L);
                DataRow supSupPoHdRow = checkHelper.checkData(paramsRow);
                setSupPoHd.setInt("old_po_de_stat",supSupPoHdRow.getInt("po_de_stat"));
                updateSupPoHd.add(setSupPoHd);
            }
            masterDaoHelper.updateTable("sup_po_hd",updateSupPoHd);
        }
        // The header update clears audit_user and audit_date and sets is_audit back to 'n'. The
        // old_ columns carry the current values, which is the same layout as the other updates.
        DataRowImpl  isAudits = new DataRowImpl();
        isAudits.setString("is_audit","n");
        isAudits.setString("old_is_audit",dataRow.getString("is_audit"));
        isAudits.setString("old_org_code",dataRow.getString("org_code"));
        isAudits.setString("old_asn_code",dataRow.getString("asn_code"));
        isAudits.setNull("audit_user");
        isAudits.setString("old_audit_user",dataRow.getString("audit_user"));
        isAudits.setNull("audit_date");
        isAudits.setDate("old_audit_date",dataRow.getDate("audit_date"));
        // Document-log entry for this event, with a sup_asn_hd sub-object recording is_audit going
        // from its old value to 'n'.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_SUP000006");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("asn_code"));
        bsLogDto.getBody().setInt("doc_src_type", 7);
        //子对象
        DataRow otherRow = bsLogDto.add("sup_asn_hd");
        otherRow.setString("old_is_audit", dataRow.getString("is_audit"));
        otherRow.setString("is_audit", "n");
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m"); //记录操作明细日志
        logRow.setString("doc_code", dataRow.getString("asn_code"));
        // The reason goes into bs_unapply_log under the header's global_id, which is the key the
        // unapply-log child model selects on, and is numbered from the unapplylog_inc sequence.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
        //更新单据审核状态
        masterDaoHelper.updateTable("sup_asn_hd",isAudits);
        //插入日志
        bsService.insertBsDocLog(bsLogDto);
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * Confirms one ASN. The header is re-read and must not be audited yet. When bsp141 is 1, it
     * must also not be is_res 'n' and must have no unaudited return. It must have lines, and when
     * bsp151 is not 1 each line must fit the purchase order's open quantity. Box- or LPN-managed
     * materials must have scans whose totals equal the line totals. The method then adds the
     * quantities to the purchase-order lines, sets each order's status, marks the header audited
     * and writes the logs.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //获取对应ASN单明细（包含物料管理方式）
        String getSupAsnMtrlDt = "select a.global_id,a.org_code,a.asn_code,a.seq,a.po_code,a.po_seq,a.mtrl_code,a.sup_mtrl_code,a.m_qty,a.remark,c.supmtrl_manage \n" +
            "from sup_asn_mtrl_dt a\n" +
            "inner join sup_asn_hd b on a.asn_code = b.asn_code and a.org_code = b.org_code \n" +
            "left join bs_sup_mtrltf c on c.sup_mtrl_code  = a.sup_mtrl_code and b.sup_code = c.sup_code and a.org_code = c.org_code \n"+
            " where a.org_code =:org_code and a.asn_code =:asn_code ";
        //获取物料合计数量
        String getSumMqty = "select mtrl_code,sum(m_qty) m_qty from sup_asn_mtrl_dt \n" +
            "where org_code =:org_code and asn_code =:asn_code \n" +
            "group by mtrl_code";
        //获取箱码记录合计数量
        String getBoxSumMqty =  "select b.mtrl_code,sum(b.m_qty) m_qty from sup_asn_box a \n" +
            "left join sup_box_reg b on b.box_code = a.box_code \n" +
            "where a.org_code =:org_code and a.asn_code =:asn_code \n" +
            "group by b.mtrl_code";
        //获取LPN码记录合计数量
        String getLpnSumMqty = "select b.mtrl_code,sum(b.lpn_qty) lpn_qty from sup_asn_lpn a \n" +
            "left join sup_lpn_reg b on b.lpn = a.lpn \n" +
            "where a.org_code =:org_code and a.asn_code =:asn_code \n" +
            "group by b.mtrl_code";
        // Distinct purchase orders referenced by the ASN lines. Each is given a new status after
        // the quantities are added.
        String getPoCodes = "select po_code from sup_asn_mtrl_dt a\n"+
            "where a.org_code =:org_code and a.asn_code =:asn_code \n"+
            "group by a.po_code";
        // All lines of one purchase order. The status step counts how many of them are fully
        // received.
        String getSupPoMtrlDt = "select global_id,org_code,po_code,seq,mtrl_code,\n"+
            "sup_mtrl_code,store_code,m_qty,ro_qty,po_back_qty,\n"+
            "req_date,price,currency_code,tatol_price,tax_rate,\n"+
            "tatol_price_tax,is_outs,dlv_date1,dlv_qty1,dlv_date2,\n"+
            "dlv_qty2,dlv_date3,dlv_qty3,remark \n"+
            "from sup_po_mtrl_dt\n" +
            "where po_code=:po_code and org_code =:org_code ";
        DataRow paramsRow = DataRowImpl.create();
        //1.校验单据状态正确
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "sup_asn_hd");
        checkParams.setLong("check_type", 9L);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("asn_code", dataRow.getString("asn_code"));
        // The header is re-read from the database; confirming an ASN that is already audited is
        // refused.
        DataRow supAsnHd = checkHelper.checkData(checkParams);
        if("y".equals(supAsnHd.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0039",supAsnHd.getString("asn_code")));
        }
        //校验收货参数是否开启
        int bsp141 = bsOrgPrmService.getInt(dataRow.getString("org_code"),"bsp141",false);
        if(bsp141 == 1){
            //判断ASN单已锚定
            if("n".equals(supAsnHd.getString("is_res"))){
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0059",supAsnHd.getString("asn_code")));
            }
            //判断是否有未审核退货单
            String getSql = "select res_code from sup_res_hd where \n" +
                "org_code=:org_code \n" +
                "and sup_code=:sup_code\n" +
                "and asn_code=:asn_code\n" +
                "and is_audit='n'";
            DataRow resRow = masterDaoHelper.selectOne(getSql,supAsnHd);
            if(resRow != null){
                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0077",supAsnHd.getString("asn_code"),resRow.getString("res_code")));
            }
        }
        //2.判断明细数量不能为0
        DataTable supAsnMtrlDts = masterDaoHelper.select(getSupAsnMtrlDt,dataRow);
        // An ASN with no material lines cannot be confirmed.
        if (supAsnMtrlDts.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0053",supAsnHd.getString("asn_code")));
        }

        // Each line may take at most the purchase order's open quantity, ordered minus received.
        // For example, 100 ordered with 70 received leaves 30, so a line of 35 throws.
        boolean bsp151 = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp151", false) != 1;
        if(bsp151){
            //校验明细数量不超过采购订单未收货数量
            for (DataRow asnMtrlRow : supAsnMtrlDts.getRows()) {
                paramsRow.clear();
                paramsRow.setString("org_code", asnMtrlRow.getString("org_code"));
                paramsRow.setString("po_code", asnMtrlRow.getString("po_code"));
                paramsRow.setLong("seq", asnMtrlRow.getLong("po_seq"));
                paramsRow.setString("model_code", "sup_po_mtrl_dt");
                paramsRow.setLong("check_type", 1L);
                DataRow supPoMtrlDtRow = checkHelper.checkData(paramsRow);
                BigDecimal qtySub = NumberUtils.subtract(supPoMtrlDtRow.getNumeric("m_qty"),supPoMtrlDtRow.getNumeric("ro_qty"));
                if(NumberUtils.greater(asnMtrlRow.getNumeric("m_qty"),qtySub)){
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0041",asnMtrlRow.getString("asn_code"),asnMtrlRow.getString("po_code"),asnMtrlRow.getLong("po_seq"),asnMtrlRow.getNumeric("m_qty"),qtySub));
                }
            }
        }

        //3.校验扫码数据正确性
        supAsnMtrlDts.forEach(x -> {
            // Lines with no supplier-material mapping, or an empty supmtrl_manage, take the
            // header's sup_manage. The confirmed row must therefore carry sup_manage, which the
            // base select provides from bs_sup.
            if(x.notExistsOrIsEmpty("supmtrl_manage")) {
                x.setInt("supmtrl_manage", dataRow.getInt("sup_manage"));
            }
            int supmtrlManage = x.getInt("supmtrl_manage");

            // A box-managed supplier (1) with a material set to 0 still counts as box-managed. For
            // example, sup_manage 1 with supmtrl_manage 0 gives 1.
            if(1 == dataRow.getInt("sup_manage") && supmtrlManage == 0) {
                supmtrlManage = 1;
            }

            // A box-managed material must have at least one box of that material on the ASN. Its
            // box quantity total must then equal its line total.
            if(supmtrlManage ==1  ){
                String getMtrlSupAsnBox = "select 1 from sup_asn_box a left join sup_box_reg b on b.box_code = a.box_code and a.org_code = b.org_code \n" +
                    "where a.org_code =:org_code and a.asn_code =:asn_code and b.mtrl_code = :mtrl_code\n";
                //获取物料对应箱码
                DataRow selectParams = DataRowImpl.create();
                selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                selectParams.setString("asn_code", DataRowUtils.getStringOrOld(dataRow, "asn_code"));
                selectParams.setString("mtrl_code", x.getString("mtrl_code"));
                if(!masterDaoHelper.hasData(getMtrlSupAsnBox, selectParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0093",dataRow.getString("asn_code"),x.getString("mtrl_code")));
                }
                // Both grouped totals are re-queried for every box-managed line; each call returns
                // the same tables for the ASN.
                DataTable getMqty = masterDaoHelper.select(getSumMqty,dataRow);
                DataTable getBoxMqty = masterDaoHelper.select(getBoxSumMqty,dataRow);
                boolean judge = true;
                for (DataRow mqtyRow : getMqty.getRows()) {
                    if(!Objects.equals(mqtyRow.getString("mtrl_code"), x.getString("mtrl_code"))) {
                        continue;
                    }
                    // sum counts box groups of other materials. Reaching the table size means no
                    // box group matched, and the error reports a box quantity of "0". For example,
                    // with groups for A and B and line material C, sum is 2, which equals the
                    // size, so the check throws. A matching group with a different total throws
                    // with the two totals.
                    int sum = 0;
                    for (DataRow boxMqtyRow : getBoxMqty.getRows()) {
                        if(!mqtyRow.getString("mtrl_code").equals(boxMqtyRow.getString("mtrl_code"))){
                            sum += 1;
                        }else {
                            if(!NumberUtils.equal(mqtyRow.getNumeric("m_qty"), boxMqtyRow.getNumeric("m_qty"))){
                                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0042",dataRow.getString("asn_code"),mqtyRow.getString("mtrl_code"),boxMqtyRow.getNumeric("m_qty"),mqtyRow.getNumeric("m_qty")));
                            }else {
                                judge = false;
                                break;
                            }
                        }

                    }
                    // judge records that a matching group was found and equal. It is reset here so
                    // the next group of line totals is checked from scratch.
                    if(!judge) {
                        judge = true;
                    }
                    else if(sum ==getBoxMqty.size()){
                        throw new BusinessException(messageHelper.getAsFormat("sup.msg.0042",dataRow.getString("asn_code"),mqtyRow.getString("mtrl_code"),"0",mqtyRow.getNumeric("m_qty")));
                    }
                }
            }
        });
        // Same check for LPN-managed materials (4), with a supplier set to 4 and a material set to
        // 0 counting as 4. It compares LPN quantity totals with line totals and uses the LPN
        // message keys.
        supAsnMtrlDts.forEach(x -> {
            if(x.notExistsOrIsEmpty("supmtrl_manage")) {
                x.setInt("supmtrl_manage", dataRow.getInt("sup_manage"));
            }
            int supmtrlManage = x.getInt("supmtrl_manage");

            if(4 == dataRow.getInt("sup_manage") && supmtrlManage == 0) {
                supmtrlManage = 4;
            }

            if (supmtrlManage == 4) {
                String getMtrlSupAsnBox = "select 1 from sup_asn_lpn a left join sup_lpn_reg b on b.lpn = a.lpn and a.org_code = b.org_code \n" +
                    "where a.org_code =:org_code and a.asn_code =:asn_code and b.mtrl_code = :mtrl_code \n";
                //获取物料对应LPN码
                DataRow selectParams = DataRowImpl.create();
                selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                selectParams.setString("asn_code", DataRowUtils.getStringOrOld(dataRow, "asn_code"));
                selectParams.setString("mtrl_code", x.getString("mtrl_code"));
                if(!masterDaoHelper.hasData(getMtrlSupAsnBox,selectParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("sup.msg.0094", dataRow.getString("asn_code"), x.getString("mtrl_code")));
                }
                // As in the box pass, the line and LPN totals are re-queried for each LPN-managed
                // line.
                DataTable getMqty = masterDaoHelper.select(getSumMqty,dataRow);
                DataTable getLpnMqty = masterDaoHelper.select(getLpnSumMqty,dataRow);
                boolean judge = true;
                for (DataRow mqtyRow : getMqty.getRows()) {
                    if(!Objects.equals(mqtyRow.getString("mtrl_code"), x.getString("mtrl_code"))) {
                        continue;
                    }
                    // sum reaching the LPN group count means the material has no LPN group, and
                    // the error reports a quantity of "0".
                    int sum = 0;
                    for (DataRow lpnMqtyRow : getLpnMqty.getRows()) {
                        if(!mqtyRow.getString("mtrl_code").equals(lpnMqtyRow.getString("mtrl_code"))){
                            sum += 1;
                        }else {
                            if(!NumberUtils.equal(mqtyRow.getNumeric("m_qty"), lpnMqtyRow.getNumeric("lpn_qty"))){
                                throw new BusinessException(messageHelper.getAsFormat("sup.msg.0043",dataRow.getString("asn_code"),mqtyRow.getString("mtrl_code"),lpnMqtyRow.getNumeric("lpn_qty"),mqtyRow.getNumeric("m_qty")));
                            }else {
                                judge = false;
                                break;
                            }
                        }

                    }
                    if(!judge) {
                        judge = true;
                    }
                    else if(sum ==getLpnMqty.size()){
                        throw new BusinessException(messageHelper.getAsFormat("sup.msg.0043",dataRow.getString("asn_code"),mqtyRow.getString("mtrl_code"),"0",mqtyRow.getNumeric("m_qty")));
                    }
                }
            }
        });

        // 4.1关联更新采购订单(sup_po_mtrl_dt)收货数量
        if(bsp151){
            // Lines are re-read and each one's quantity is added to its purchase-order line's
            // ro_qty; for example, 70 received plus 30 gives 100. The rows hold both new and old_
            // keys.
            DataTable supAsnMtrlDt = masterDaoHelper.select(getSupAsnMtrlDt, dataRow);
            List<DataRow> updateSupPoMtrlDt = new ArrayList<DataRow>(16);
            for (DataRow asnMtrlRow : supAsnMtrlDt.getRows()) {
                paramsRow.clear();
                paramsRow.setString("org_code", asnMtrlRow.getString("org_code"));
                paramsRow.setString("po_code", asnMtrlRow.getString("po_code"));
                paramsRow.setLong("seq", asnMtrlRow.getLong("po_seq"));
                paramsRow.setString("model_code", "sup_po_mtrl_dt");
                paramsRow.setLong("check_type", 1L);
                DataRow supPoMtrlDtRow = checkHelper.checkData(paramsRow);

                DataRowImpl supPoMtrlDt = new DataRowImpl();
                supPoMtrlDt.setObject("seq", asnMtrlRow.getObject("po_seq"));
                supPoMtrlDt.setObject("old_seq", asnMtrlRow.getObject("po_seq"));
                supPoMtrlDt.setObject("ro_qty", NumberUtils.add(supPoMtrlDtRow.getNumeric("ro_qty"), asnMtrlRow.getNumeric("m_qty")));
                supPoMtrlDt.setObject("old_ro_qty", supPoMtrlDtRow.getNumeric("ro_qty"));
                supPoMtrlDt.setObject("org_code", dataRow.getObject("org_code"));
                supPoMtrlDt.setObject("old_org_code", dataRow.getObject("org_code"));
                supPoMtrlDt.setObject("po_code", asnMtrlRow.getObject("po_code"));
                supPoMtrlDt.setObject("old_po_code", asnMtrlRow.getObject("po_code"));
                updateSupPoMtrlDt.add(supPoMtrlDt);
            }

            // This write must come before the status loop, because that loop re-reads ro_qty from
            // sup_po_mtrl_dt.
            masterDaoHelper.updateTable("sup_po_mtrl_dt", updateSupPoMtrlDt);
            //4.2更新采购订单(sup_po_hd)发料状态
            DataTable poCodes = masterDaoHelper.select(getPoCodes,dataRow);
            List<DataRow> updateSupPoHd = new ArrayList<DataRow>(16);
            // For each purchase order, num counts lines whose received quantity is at least the
            // ordered quantity. All lines counted gives status 3, otherwise 2. For example, two
            // lines with one complete gives num 1 of 2, so 2. An order with no lines gives 0
            // equals 0, so 3.
            for (DataRow poCodeRow : poCodes.getRows()) {
                paramsRow.clear();
                paramsRow.setString("po_code", poCodeRow.getString("po_code"));
                paramsRow.setString("org_code", dataRow.getString("org_code"));
                DataTable supPoMtrlDt = masterDaoHelper.select(getSupPoMtrlDt,paramsRow);
                int num = 0;
                for (DataRow poMtrlRow : supPoMtrlDt.getRows()) {
                    if(NumberUtils.greaterEqual(poMtrlRow.getNumeric("ro_qty"),poMtrlRow.getNumeric("m_qty"))){
                        num += 1;
                    }
                }
                paramsRow.setString("model_code", "sup_po_hd");
                paramsRow.setLong("check_type", 1L);
                DataRow supPoHd = checkHelper.checkData(paramsRow);
                DataRowImpl setSupPoHd = new DataRowImpl();
                setSupPoHd.setString("po_code",poCodeRow.getString("po_code"));
                setSupPoHd.setString("old_po_code",poCodeRow.getString("po_code"));
                setSupPoHd.setString("org_code", dataRow.getString("org_code"));
                setSupPoHd.setString("old_org_code", dataRow.getString("org_code"));
                setSupPoHd.setInt("old_po_de_stat",supPoHd.getInt("po_de_stat"));
                if(num == supPoMtrlDt.size()){
                    setSupPoHd.setInt("po_de_stat",3);
                }
                else {
                    setSupPoHd.setInt("po_de_stat",2);
                }
                updateSupPoHd.add(setSupPoHd);
            }
            masterDaoHelper.updateTable("sup_po_hd",updateSupPoHd);
        }
        // The header becomes audited with the current user and the server time, and its old_
        // columns carry the prior audit values.
        DataRowImpl  isAudits = new DataRowImpl();
        isAudits.setString("is_audit","y");
        isAudits.setString("old_is_audit",dataRow.getString("is_audit"));
        isAudits.setString("org_code",dataRow.getString("org_code"));
        isAudits.setString("old_org_code",dataRow.getString("org_code"));
        isAudits.setString("po_code", dataRow.getString("asn_code"));
        isAudits.setString("old_asn_code",dataRow.getString("asn_code"));
        isAudits.setString("audit_user", requestHelper.getUser().getUserCode());
        isAudits.setString("old_audit_user",dataRow.getString("audit_user"));
        isAudits.setDate("audit_date", masterDaoHelper.getServerDateTime());
        isAudits.setDate("old_audit_date",dataRow.getDate("audit_date"));
        // Document-log entry for this event, with a sup_asn_hd sub-object recording is_audit going
        // from its old value to 'y'.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_SUP000005");
        bsLogDto.getBody().setString("doc_code", dataRow.getString("asn_code"));
        bsLogDto.getBody().setInt("doc_src_type", 7);
        //子对象
        DataRow otherRow = bsLogDto.add("sup_asn_hd");
        otherRow.setString("old_is_audit", dataRow.getString("is_audit"));
        otherRow.setString("is_audit", "y");
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m"); //记录操作明细日志
        logRow.setString("doc_code", dataRow.getString("asn_code"));
        //更新单据审核状态
        masterDaoHelper.updateTable("sup_asn_hd",isAudits);
        //插入日志
        bsService.insertBsDocLog(bsLogDto);
        // The header update and both log writes run only after every check and the purchase-order
        // updates above have passed.
        masterDaoHelper.insertImsLog(logRow);

    }
}
