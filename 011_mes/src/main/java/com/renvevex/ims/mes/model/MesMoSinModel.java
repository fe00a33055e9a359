/*
 * Backs the MES production stock-in receipt (mes_mo_sin) and its label detail (mes_mo_sin_lb) as a
 * master data model, and adds POST endpoints the entry screen calls to list receivable labels,
 * check pallets and external labels, generate external box codes and prepare label printing. On
 * save, beforeUpdateRow assigns the receipt code, sums lb_qty into sin_lb_qty, checks each scanned
 * label against mes_mo_lb and syncs pallet codes, and afterUpdateRow inserts the detail rows
 * itself and writes shortage rows to mes_mo_sin_lb_mas. submitRow needs sin_stat 1; it runs the
 * quantity, BOM side and reception checks, closes out consumed material, then creates WMS receipt
 * documents or bs_queue transactions and sets sin_stat to 2 or 3. Most lookups are bounded by
 * created_date, from the order's creation to one day past server time.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtFeederUnbindingService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoAndScfmForMesService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.ArrayList;
import java.util.Map;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import java.util.Set;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.math.RoundingMode;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.HashMap;
import org.springframework.web.bind.annotation.PostMapping;
import java.util.Optional;

/**
 * 入库单
 *
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private BsService bsService;
    /**
     * Per-phase parameters read through this service: mesp0080 (when 1, each detail row needs
     * ext_lb_code), mesp0081 and mesp0082 (label rule and label template, required by the
     * external-label endpoints), mesp0083 (caps bind_qty at the product pack_qty), mesp0078
     * (quantity modes of checkMoSinMode) and mesp0084 (picks nn_qty or tn_qty in queryUnMtrls).
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * enableWms() picks the path used throughout: with WMS the receipt type is required and submit
     * creates WMS receipt documents; without it bs_lpn_reg is marked at save time and submit
     * writes bs_queue rows.
     */
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private CheckHelper checkHelper;
    /**
     * Read only for the org parameter bsp185 in checkCanEditDt.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Checks scanned outer LPNs and their relation to an inner label and the product in
     * checkPalletCode and checkExtlbByScan.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Resolves bs_lpn_stock rows by lpn_id or lpn; used for the in-stock error messages and to
     * mark consumed stock in updateSnUsedUp.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;
    /**
     * Creates the WMS receipt and confirmation for a submitted receipt; its scfm_code and is_scfm
     * results feed the header update in submitRow.
     */
    @Autowired
    private WmsRoAndScfmForMesService wmsRoAndScfmForMesService;
    /**
     * Called once per order group in submitRow with every LPN related to that group.
     */
    @Autowired
    private BsRcService bsRcService;
    /**
     * Unbinds feeders that are still bound to material LPNs closed out by updateSnUsedUp.
     */
    @Autowired
    private SmtFeederUnbindingService smtFeederUnbindingService;
    //mes自定义接口
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Sets up the model code, the list query, the relation rules and the label detail sub-model;
     * all of it has to be registered before the framework serves queries or saves for
     * mes/mesMoSin.
     */
    public MesMoSinModel() {
        setModelCode("mes_mo_sin");

        // List query, one row per receipt with order, product, line, customer, store, receipt
        // type, user and audit names joined in. The org_power_list fragment limits rows to
        // permitted orgs, and the closing exists fragment on :lb_code is fed by the fixed
        // parameter that checkLbCodeFindClRow sets, returning only receipts whose detail holds
        // that label.
        setBaseSelectSql("select m.*, b.prod_code, b.phase_code, vi_bs_prod.is_use_sku, vi_bs_prod.prod_name, vi_bs_prod.prod_desc, vi_bs_prod.is_lb_mp, vi_bs_prod.pack_qty, sched.pl_code, b.cust_code, b.tp_code, b.init_pbdate, b.init_pedate, bp.phase_type, bmsh.sku_name prod_sku_name, bs_cust.cust_name, bs_mo_tp.tp_name, bs_pl.pl_name, bs_store.store_name, bs_store.store_type, ims_user.user_name sin_name, wms_ro_type.ro_type_name, ims_org.org_name, vi_created_name.created_name, vi_updated_name.updated_name\n" +
                "from mes_mo_sin m\n" +
                "left join bs_mo b on b.org_code = m.org_code and b.mo_code = m.mo_code\n" +
                "left join bs_mo_sched sched on sched.org_code = b.org_code and sched.mo_code = b.mo_code\n" +
                "left join vi_bs_prod on vi_bs_prod.org_code = b.org_code and vi_bs_prod.prod_code = b.prod_code\n" +
                "left join bs_phase bp on bp.org_code = b.org_code and bp.phase_code = b.phase_code\n" +
                "left join bs_mtrl_sku_hd bmsh on bmsh.org_code = m.org_code and bmsh.sku_code = m.prod_sku_code and bmsh.mtrl_code = b.prod_code\n" +
                "left join wms_ro_type on wms_ro_type.org_code = m.org_code and wms_ro_type.ro_type_code = m.ro_type_code \n" +
                "left join bs_cust on bs_cust.cust_code = b.cust_code\n" +
                "left join bs_store on bs_store.org_code = m.org_code and bs_store.store_code = m.store_code\n" +
                "left join bs_pl on bs_pl.org_code = sched.org_code and bs_pl.pl_code = sched.pl_code\n" +
                "left join bs_mo_tp on bs_mo_tp.org_code = b.org_code and bs_mo_tp.mo_code = b.mo_code and bs_mo_tp.tp_code = b.tp_code\n" +
                "left join ims_org on m.org_code = ims_org.org_code\n" +
                "left join ims_user on m.sin_user = ims_user.user_code\n" +
                "left join vi_created_name on m.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                "where 1=1 $[bs_cust.cust_name =cust_name] ${and m.org_code in (:org_power_list)} $[m.mo_code =mo_code] $[b.prod_code =prod_code] $[m.store_code =store_code] $[b.cust_code =cust_code] $[m.sin_stat =sin_stat] $[vi_bs_prod.prod_name =prod_name] ${and exists (select 1 from mes_mo_sin_lb d where d.lb_code =:lb_code and d.org_code = m.org_code and d.sin_code = m.sin_code)}\n");

        // On insert beforeUpdateRow also writes sin_code from the MES_MO_SIN_CODE numbering rule
        // through bsService.createCode.
        setAutoCodeColumns(new String[]{"sin_code"});
        // org_code, store_code and mo_code must relate to rows in ims_org, bs_store and bs_mo
        // under the rule flags built with CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        // mo_code and store_code are declared as update-where columns of the header.
        setUpdateWhereColumns(new String[]{"mo_code", "store_code"});

        // Detail rows of the receipt, one per scanned label, loaded by the header's org_code and
        // sin_code.
        SubDataModel mesMoSinLbModel = new SubDataModel("mes_mo_sin_lb");
        // Provider form of the detail query: on top of the plain query below it adds is_cpx_pack
        // from mes_mo_lb and heat_code and heat_lotno from mes_mo_lb_mas, and reports lack_qty as
        // 0 when no shortage row exists in mes_mo_sin_lb_mas.
        mesMoSinLbModel.setBaseSelectSqlProvider((eventObject)->{
            return "select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.mo_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code, mes_mo_sin_lb.sku_code, mes_mo_sin_lb.prod_lotno, mes_mo_sin_lb.prod_lotno lb_prod_lotno, mes_mo_sin_lb.wp_rs, mes_mo_lb.is_cpx_pack, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.updated_by, mes_mo_sin_lb.updated_date,bs_lbtype.lbtype_name,\n" +
                    "ims_org.org_name,mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name,\n" +
                    "mes_mo_sin_lb_mas.src_lb_qty ,case when mes_mo_sin_lb_mas.lack_qty is not null then mes_mo_sin_lb_mas.lack_qty else cast (0 as numeric(20,6)) end lack_qty\n" +
                    "from mes_mo_sin_lb\n" +
                    "left join bs_lbtype on mes_mo_sin_lb.org_code = bs_lbtype.org_code and bs_lbtype.lbtype_code = mes_mo_sin_lb.lbtype_code\n" +
                    "left join ims_org on mes_mo_sin_lb.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on mes_mo_sin_lb.created_by = vi_created_name.user_code\n" +
                    "left join vi_updated_name on mes_mo_sin_lb.updated_by = vi_updated_name.user_code\n" +
                    "left join mes_mo_lb on mes_mo_sin_lb.org_code = mes_mo_lb.org_code and mes_mo_sin_lb.mo_code = mes_mo_lb.mo_code and mes_mo_sin_lb.lb_code = mes_mo_lb.lb_code\n" +
                    "left join mes_mo_lb_mas on mes_mo_sin_lb.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mes_mo_sin_lb.mo_code \n" +
                    " and mes_mo_lb_mas.lb_code = mes_mo_sin_lb.lb_code \n" +
                    "left join mes_mo_sin_lb_mas on mes_mo_sin_lb.org_code =mes_mo_sin_lb_mas.org_code and mes_mo_sin_lb.sin_code =mes_mo_sin_lb_mas.sin_code\n" +
                    " and mes_mo_sin_lb.mo_code =mes_mo_sin_lb_mas.mo_code and mes_mo_sin_lb.lb_code =mes_mo_sin_lb_mas.lb_code\n" +
                    "where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code";
        });
        // Plain detail query without the mes_mo_lb and mes_mo_lb_mas joins; lack_qty again falls
        // back to 0 so the screen never receives null for it.
        mesMoSinLbModel.setBaseSelectSql("select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.mo_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code,mes_mo_sin_lb.sku_code, mes_mo_sin_lb.prod_lotno, mes_mo_sin_lb.prod_lotno lb_prod_lotno, mes_mo_sin_lb.wp_rs, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.updated_by, mes_mo_sin_lb.updated_date,bs_lbtype.lbtype_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "mes_mo_sin_lb_mas.src_lb_qty ,case when mes_mo_sin_lb_mas.lack_qty is not null then mes_mo_sin_lb_mas.lack_qty else cast (0 as numeric(20,6)) end lack_qty\n" +
                "from mes_mo_sin_lb\n" +
                "left join bs_lbtype on mes_mo_sin_lb.org_code = bs_lbtype.org_code and bs_lbtype.lbtype_code = mes_mo_sin_lb.lbtype_code\n" +
                "left join ims_org on mes_mo_sin_lb.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mes_mo_sin_lb.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_sin_lb.updated_by = vi_updated_name.user_code\n" +
                "left join mes_mo_sin_lb_mas on mes_mo_sin_lb.org_code =mes_mo_sin_lb_mas.org_code and mes_mo_sin_lb.sin_code =mes_mo_sin_lb_mas.sin_code\n" +
                " and mes_mo_sin_lb.mo_code =mes_mo_sin_lb_mas.mo_code and mes_mo_sin_lb.lb_code =mes_mo_sin_lb_mas.lb_code\n" +
                "where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code");
        // Detail rows take sin_code from the header, so rows added on the screen need not carry
        // it.
        mesMoSinLbModel.setAutoFillColumns(new String[]{"sin_code"});
        add(mesMoSinLbModel);
    }


    /** 在查询之前可以修改传入的条件和固定值 */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // 条码查询时找到条码所在行
        checkLbCodeFindClRow(selectParams, fixedParams);
    }

    // 条码查询时找到条码所在行
    private void checkLbCodeFindClRow(SelectParams selectParams, DataRow fixedParams) {
        // No lb_code filter from the caller means nothing to rewrite; the list query runs with the
        // conditions as given.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
        if (aList.isEmpty()) {
            return;
        }
        // 去掉条码查询
        Iterator<ConditionGroup> iterator = selectParams.getConditionGroups().iterator();
        // A whole condition group is dropped when any condition in it is on lb_code, because
        // lb_code is matched through the exists fragment of the base query instead of a column
        // condition; the other conditions of that group go with it.
        while (iterator.hasNext()) {
            ConditionGroup conditionGroup = iterator.next();
            Collection<ColumnCondition> list = conditionGroup.getConditions();
            List<ColumnCondition> temp = list.stream().filter(condition -> "lb_code".equals(condition.getColumnCode())).collect(Collectors.toList());
            if (temp.size() > 0) {
                // Removing through the iterator keeps the loop valid while the group collection
                // shrinks.
                iterator.remove();
            }
        }
        // 获取条码查询条件
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        fixedParams.setString("lb_code", conditionDto.getCondition().getValue().toString());

    }



    /** 在更新之前可以修改值 */
    protected void beforeUpdateRow(final UpdateRowEventObject eventObject) {
        // Dispatches on the update type and on which model raised the event: header events get the
        // validation and rewrite logic below, detail inserts are only flagged as applied at the
        // end.
        boolean isInsert = "insert".equals(eventObject.getUpdateType());
        boolean isUpdate = "update".equals(eventObject.getUpdateType());
        boolean isDelete = "delete".equals(eventObject.getUpdateType());
        DataRow curDataRow = eventObject.getCurrentRow();

        // Custom interface check for inserts and updates of either the header or a detail row,
        // before any other rule runs.
        if (isInsert || isUpdate) {
            //校验接口回调
            checkHelper.checkCustomInterfaceCall(() ->mesServiceIntercept.mesMoSinBeforeCheckForApi(curDataRow));
        }
        if (eventObject.getModel() == this) {
            // 单头 -- 修改
            if (isUpdate) {
                //更新明细之前先将明细表数据删除，再更新明细数据
                DataRow delDataRow = DataRowImpl.create();
                // The old_ keys are used so that a changed org_code or sin_code still addresses
                // the rows stored under the previous key.
                delDataRow.setObject("old_org_code", curDataRow.getObject("old_org_code"));
                delDataRow.setObject("old_sin_code", curDataRow.getObject("old_sin_code"));

                // All stored detail and shortage rows of the receipt are deleted first;
                // afterUpdateRow then inserts the rows flagged insert, so the saved detail is
                // rebuilt from the submitted table.
                masterDaoHelper.update("delete from mes_mo_sin_lb where org_code=:old_org_code and sin_code=:old_sin_code", delDataRow);
                masterDaoHelper.update("delete from mes_mo_sin_lb_mas where org_code=:old_org_code and sin_code=:old_sin_code", delDataRow);

                //查询主表单据，获取旧信息
                String sql = "select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code from mes_mo_sin where org_code =:old_org_code and sin_code =:old_sin_code";
                // Reads the header as stored before this update, keyed by old_org_code and
                // old_sin_code from curDataRow; its sin_lb_qty is kept as old_sin_lb_qty.
                DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, curDataRow);
                curDataRow.setObject("old_sin_lb_qty", mesMoSinDataRow.getObject("sin_lb_qty"));
                // 校验单据是否可以编辑
                DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSinDataRow, 1L);
                // phase_type steers the loop below: 3 assigns a label template per row, 5
                // validates shortages per row.
                mesMoSinDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));

                // 删除之后再插入
                DataTable mesMoSinLbDataTable = curDataRow.getObject("mes_mo_sin_lb", DataTable.class);
                // With WMS on, a stored header without ro_type_code fails the column check here.
                if (grantHelper.enableWms() && mesMoSinDataRow.existsAndIsEmpty("ro_type_code")) {
                    checkHelper.checkDataRow(mesMoSinDataRow, "ro_type_code", 2L);
                }

                //外部条码模式为空弹窗
                int mesp0080 = bsPhasePrmService.getInt(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("phase_code"), "mesp0080", false);
                // Phase parameter mesp0080 = 1 requires an external label on every detail row; one
                // blank ext_lb_code rejects the whole save with mes.msg.0125 naming the phase.
                if (1 == mesp0080) {
                    long count = mesMoSinLbDataTable.stream().filter(e -> StringUtils.isBlank(e.getString("ext_lb_code"))).count();
                    if (count > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0125", bsMoDataRow.getString("phase_code")));
                    }
                }

                //更新主表数据时，明细表也数据同时更新，需要先校验明细表的数据存不存在
                checkExistsLb(bsMoDataRow.getString("org_code"), mesMoSinLbDataTable);
                // The sum of lb_qty over the submitted rows becomes the header's sin_lb_qty; rows
                // of 50, 50 and 20 give 120.
                BigDecimal sinLbQty = BigDecimal.ZERO;
                for (DataRow mesMoSinLb : mesMoSinLbDataTable.getRows()) {
                    // Rows are stamped with the stored header's keys so the insert in
                    // afterUpdateRow writes them under this receipt.
                    mesMoSinLb.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
                    mesMoSinLb.setString("org_code", mesMoSinDataRow.getString("org_code"));
                    // Phase type 3 gives each row its own template through getLabelTempCode: the
                    // label type's label_temp_code, else phase parameter mesp0082, else null.
                    if (bsMoDataRow.getInt("phase_type") == 3) {
                        DataRow in = DataRowImpl.create();
                        in.setString("org_code", bsMoDataRow.getString("org_code"));
                        in.setString("mo_code", bsMoDataRow.getString("mo_code"));
                        in.setString("phase_code", bsMoDataRow.getString("phase_code"));
                        in.setString("lb_code", mesMoSinLb.getString("lb_code"));
                        mesMoSinLb.setString("label_temp_code", getLabelTempCode(in));
                    }
                    sinLbQty = NumberUtils.add(sinLbQty, mesMoSinLb.getNumeric("lb_qty"));
                    // 阶别类型为 5 时校验欠数
                    if (bsMoDataRow.getInt("phase_type") == 5) {
                        // Shortages are validated against the parent row's org_code and mo_code; a
                        // positive lack_qty on a label whose type is a new label type of an order
                        // process is refused.
                        this.checkLackQty(eventObject.getParentRow(), mesMoSinLb);
                    }

                }
                // Written to the current row so the header update stores the recomputed total.
                curDataRow.setNumeric("sin_lb_qty", sinLbQty);


                // 校验接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinCheckForApi(curDataRow));

                // 更新工单条码表信息
                updateMesMoLb(bsMoDataRow, mesMoSinLbDataTable);

                // 保存接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSaveForApi(curDataRow));

            }

            // 单头 -- 新增
            if (isInsert) {
                // 获取编码
                DataRow params = new DataRowImpl();
                // The receipt code comes from the org's MES_MO_SIN_CODE numbering rule and is put
                // on the current row before any step reads sin_code.
                params.setString("org_code", curDataRow.getString("org_code"));
                params.setString("dn_rule_code", "MES_MO_SIN_CODE");
                eventObject.getCurrentRow().setString("sin_code", bsService.createCode(params));

                // 校验单据是否可以编辑
                DataRow bsMoDataRow = checkHelper.checkData("bs_mo", curDataRow, 1L);
              // The order must pass checkData; its phase_type is copied to the header row.
              curDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));

                DataTable mesMoSinLbDataTable = curDataRow.getObject("mes_mo_sin_lb", DataTable.class);
                // 阶别类型为 5 时，不可编辑则把欠数加到明细数量上
                if(bsMoDataRow.getInt("phase_type") == 5){
                    DataRow mayEditMasRes = this.mayEditMas(eventObject);
                    // A phase type 5 receipt that mayEditMas reports as not editable folds the
                    // shortage back into the quantity: lb_qty 90 with lack_qty 10 is saved as
                    // lb_qty 100, and each such row still goes through checkLackQty.
                    if("n".equals(mayEditMasRes.getString("can_edit"))){
                        // The raw cast lets the rows be handled as DataRowImpl; only rows with a
                        // positive lack_qty change.
                        for (DataRowImpl row : (List<DataRowImpl>) (List) mesMoSinLbDataTable.getRows()) {
                            if (row.existsAndNotNull("lack_qty")
                                    && NumberUtils.greater(row.getNumeric("lack_qty"), BigDecimal.ZERO)) {
                                row.setNumeric("lb_qty",
                                        NumberUtils.add(row.getNumeric("lb_qty"), row.getNumeric("lack_qty")));
                                //校验欠数
                                this.checkLackQty(eventObject.getParentRow(), row);
                            }
                        }
                    }

                }

                // With WMS on, ro_type_code is required and the receipt type must pass the
                // wms_ro_type check against the header row.
                if (grantHelper.enableWms()) {
                    if (curDataRow.existsAndIsEmpty("ro_type_code")) {
                        checkHelper.checkDataRow(curDataRow, "ro_type_code", 2L);
                    }
                    checkHelper.checkData("wms_ro_type", curDataRow, 1025L);
                }
                //外部条码模式为空弹窗
                int mesp0080 = bsPhasePrmService.getInt(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("phase_code"), "mesp0080", false);
                // Same mesp0080 rule as on update: every row needs ext_lb_code when the parameter
                // is 1.
                if (1 == mesp0080) {
                    long count = mesMoSinLbDataTable.stream().filter(e -> StringUtils.isBlank(e.getString("ext_lb_code"))).count();
                    if (count > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0125", bsMoDataRow.getString("phase_code")));
                    }
                }

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));

                // 阶别类型为 3 时，按第一条明细取标签模板
                String labelTempCode = null;
                // On insert phase type 3 looks up one template, from the first detail row's label,
                // and gives it to every row, while the update path looks up each row.
                if (bsMoDataRow.getInt("phase_type") == 3) {
                    DataRow in = DataRowImpl.create();
                    in.setString("org_code", curDataRow.getString("org_code"));
                    in.setString("mo_code", curDataRow.getString("mo_code"));
                    in.setString("phase_code", bsMoDataRow.getString("phase_code"));
                    in.setString("lb_code", mesMoSinLbDataTable.get(0).getString("lb_code"));
                    labelTempCode = getLabelTempCode(in);
                }

                // Each scanned label must exist in mes_mo_lb under its own mo_code before
                // quantities are summed.
                checkExistsLb(curDataRow.getString("org_code"), mesMoSinLbDataTable);

                // Same total as on update: the sum of every row's lb_qty becomes sin_lb_qty.
                BigDecimal sinLbQty = BigDecimal.ZERO;
                for (DataRow mesMoSinLb : mesMoSinLbDataTable.getRows()) {
                    mesMoSinLb.setString("sin_code", curDataRow.getString("sin_code"));
                    mesMoSinLb.setString("org_code", curDataRow.getString("org_code"));
                    sinLbQty = NumberUtils.add(sinLbQty, mesMoSinLb.getNumeric("lb_qty"));
                    if (bsMoDataRow.getInt("phase_type") == 3) {
                        mesMoSinLb.setString("label_temp_code", labelTempCode);
                    }
                }
                curDataRow.setNumeric("sin_lb_qty", sinLbQty);


                // A new receipt starts in sin_stat 1, dated with server time and owned by the
                // requesting user; submitRow later refuses any receipt not in state 1.
                curDataRow.setDate("sin_date", masterDaoHelper.getServerDateTime());
                curDataRow.setInt("sin_stat", 1);
                curDataRow.setString("sin_user", requestHelper.getUser().getUserCode());

                //校验接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinCheckForApi(curDataRow));

                // 未启用 WMS 时更新条码登记
                if (!grantHelper.enableWms()) {
                    // Without WMS the external labels and pallets used on the receipt are marked
                    // used in bs_lpn_reg at save time.
                    updateBsLpnReg(curDataRow.getString("org_code"), mesMoSinLbDataTable);
                }

                // 更新工单条码表信息
                updateMesMoLb(bsMoDataRow, mesMoSinLbDataTable);

                // 保存接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSaveForApi(curDataRow));
            }

            // Updates and deletes need the stored receipt in sin_stat 1; for updates this check
            // comes after the rewrite steps above, so a rejected update throws from here.
            if (isUpdate || isDelete) {
                // 校验单据状态是否允许修改
                this.checkSinStatIsIng(eventObject);
            }
        } else if (eventObject.getModel() == this.getModel("mes_mo_sin_lb") && "insert".equals(eventObject.getUpdateType())) {
            // Detail inserts are marked applied; afterUpdateRow on the header inserts them with
            // insertTable.
            eventObject.setApplied(true);
        }

    }




    /**
     * Checks that every detail label exists in mes_mo_lb for its own mo_code, grouping rows by
     * order and querying 500 codes at a time. Missing codes accumulate across orders; the error
     * fires as soon as three are collected, or after any order that leaves at least one. With A1
     * and A2 missing under order M1, the message after M1 lists "A1、A2".
     */
    private void checkExistsLb(String orgCode, DataTable mesMoSinLbDataTable) {
        Map<String, List<DataRowImpl>> mesSinLbGrpByMo = mesMoSinLbDataTable.stream().collect(
                Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));


        List<String> noExistsLbCodeList = new ArrayList<>(3);
        for (Map.Entry<String, List<DataRowImpl>> entry : mesSinLbGrpByMo.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> lbList = entry.getValue();
            List<String> lbCodeList = lbList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());

            DataRow bsMoDataRow = DataRowImpl.create();
            bsMoDataRow.setString("org_code", orgCode);
            bsMoDataRow.setString("mo_code", moCode);
            // The order must pass checkData; its created_date opens the created_date window of the
            // label query.
            bsMoDataRow = checkHelper.checkData("bs_mo", bsMoDataRow, 1L);

            // Batches of at most 500 codes keep each in (:lb_code) list bounded.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            String sql = "select lb_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";

            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mo_code", moCode);
                dataRow.setObject("lb_code", grp);
                dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                DataTable curDataTable = masterDaoHelper.select(sql, dataRow);
                if (curDataTable.isNotEmpty()) {
                    List<String> curLbCodeList = curDataTable.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                    if (curLbCodeList.size() > 0) {
                        // Codes found are removed from the batch, so what stays in grp has no
                        // mes_mo_lb row in the window.
                        grp.removeAll(curLbCodeList);
                    }
                }

                if (grp.size() > 0) {
                    for (String lbCode : grp) {
                        noExistsLbCodeList.add(lbCode);
                        // Stops at three missing codes so the message stays short.
                        if (noExistsLbCodeList.size() == 3) {
                            DataRow errorDataRow = DataRowImpl.create();
                            errorDataRow.setString("org_code", orgCode);
                            errorDataRow.setString("mo_code", moCode);
                            errorDataRow.setString("lb_code", String.join("、", noExistsLbCodeList));
                            throw new BusinessException(checkHelper.getColumnUndefinedMsg(errorDataRow, new String[]{"org_code", "mo_code", "lb_code"}));
                        }
                    }
                }
            }
            // 判断一个工单保存完后，该域是否要抛出异常
            if (noExistsLbCodeList.size() > 0) {
                // Reached when fewer than three codes are missing but this order left at least
                // one.
                DataRow errorDataRow = DataRowImpl.create();
                errorDataRow.setString("org_code", orgCode);
                errorDataRow.setString("mo_code", moCode);
                errorDataRow.setString("lb_code", String.join("、", noExistsLbCodeList));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(errorDataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }
    }

    /**
     * Writes the shortage rows of newly inserted details when mayEditMas answers "y", and does
     * nothing otherwise. Each row's lack_qty must be below the label's lb_qty in mes_mo_lb. After
     * inserting into mes_mo_sin_lb_mas, the header's sin_lb_qty is reset to the sum of the
     * positive lb_qty values of these rows; 40, 0 and 60 give 100.
     */
    private void updateSinLbMas(UpdateRowEventObject event, List<DataRow> listRows) {
        DataRow mayEditMasRes = mayEditMas(event);
        if ("y".equals(mayEditMasRes.getString("can_edit"))) {
            DataRow parentRow = event.getParentRow();
            String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
            String sinCode = DataRowUtils.getStringOrOld(parentRow, "sin_code");
            // 检查领料单数据
            DataRow sinP = new DataRowImpl();
            sinP.setString("org_code", orgCode);
            sinP.setString("sin_code", sinCode);
            // The receipt must pass checkData; its stored org_code, sin_code and sin_lb_qty become
            // the old_ keys of the header update below.
            DataRow mesMoSin = checkHelper.checkData("mes_mo_sin", sinP, 1L);
            for (DataRow listRow : listRows) {
                // 检查领料明细数据
                DataRow mesMoLb = checkHelper.checkData("mes_mo_lb", listRow, 1L);
                // Equal counts as too large: lack_qty 10 against lb_qty 10 raises mas.msg.0900, 9
                // passes.
                if (NumberUtils.greaterEqual(listRow.getNumeric("lack_qty"), mesMoLb.getNumeric("lb_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0900", listRow.getString("lb_code"), listRow.getNumeric("lack_qty"), mesMoLb.getNumeric("lb_qty")));
                }
            }
            // The rows just written to mes_mo_sin_lb go into mes_mo_sin_lb_mas as well, carrying
            // the src_lb_qty and lack_qty values set in afterUpdateRow.
            masterDaoHelper.insertTable("mes_mo_sin_lb_mas", listRows);
            DataRow param = DataRowImpl.create();
            // Only positive quantities count in the new total.
            BigDecimal qtys = listRows.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("lb_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            param.setObject("sin_lb_qty", qtys);
            param.setObject("old_org_code", mesMoSin.getObject("org_code"));
            param.setObject("old_sin_code", mesMoSin.getObject("sin_code"));
            param.setObject("old_sin_lb_qty", mesMoSin.getObject("sin_lb_qty"));
            masterDaoHelper.updateTable("mes_mo_sin", param);
        }
    }

    /**
     * 更新不足数量回lb
     */
    private void updateLackData(DataRow bsMoDataRow, DataRow mesMoSinDataRow) {
        // Acts only for phase type 5 with a stored receipt: each detail label with a positive
        // lack_qty has that amount taken off its mes_mo_lb lb_qty and gets a mas_mo_lb_lack
        // record. A label with lb_qty 100 and lack_qty 8 ends at 92 with one lack row of 8.
        if (!(bsMoDataRow.getInt("phase_type") == 5 && mesMoSinDataRow != null)) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("org_code", mesMoSinDataRow.getString("org_code"));
        in.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
        in.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // Detail rows of the receipt with heat data and the stored shortage values; created_date
        // runs from the receipt's creation to one day past now.
        String sql = "select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, \n" +
                "mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.sku_code, mes_mo_sin_lb.wp_rs, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.mo_code,\n" +
                "mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno,mes_mo_sin_lb_mas.src_lb_qty ,mes_mo_sin_lb_mas.lack_qty \n" +
                " from mes_mo_sin_lb  \n" +
                "left join mes_mo_lb_mas on mes_mo_sin_lb.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mes_mo_sin_lb.mo_code \n" +
                " and mes_mo_lb_mas.lb_code = mes_mo_sin_lb.lb_code\n" +
                " left join mes_mo_sin_lb_mas on mes_mo_sin_lb_mas.org_code =mes_mo_sin_lb.org_code and mes_mo_sin_lb_mas.mo_code =mes_mo_sin_lb.mo_code\n" +
                "and mes_mo_sin_lb_mas.sin_code =mes_mo_sin_lb.sin_code and mes_mo_sin_lb_mas.lb_code =mes_mo_sin_lb.lb_code\n" +
                "where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code and mes_mo_sin_lb.created_date between :before_date and :after_date\n";

        DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        List<DataRow> upMesMoLbList = new ArrayList<>();
        List<DataRow> upMoLbLackList = new ArrayList<>();

        for (DataRow dataRow : mesMoSinLbDataTable.getRows()) {
            // 校验箱标签是否一致
            DataRow mesMoLb = checkHelper.checkData("mes_mo_lb", dataRow, 1L);
            // The label must pass checkData in mes_mo_lb before its quantity is reduced.
            if (NumberUtils.greater(dataRow.getNumeric("lack_qty"), BigDecimal.ZERO)) {
                DataRow upMesMoLbParams = DataRowImpl.create();
                // old_ values of the key columns and lb_qty are copied so updateTable matches the
                // row as read.
                BsUtils.setOldColumnCodeAndValueFromRow(upMesMoLbParams, mesMoLb, new String[]{"org_code", "mo_code", "lb_code", "lb_qty"});
                upMesMoLbParams.setObject("lb_qty", NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), dataRow.getNumeric("lack_qty")));
                upMesMoLbList.add(upMesMoLbParams);
                // 构建待插入欠领数据
                DataRow masMoLbLack = addMasMoLbLack(dataRow);
                upMoLbLackList.add(masMoLbLack);
            }
        }
        // Writes happen after the loop, so a label failing checkData or the station lookup leaves
        // nothing written by this method.
        if (upMesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", upMesMoLbList);
        }
        if (upMoLbLackList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lb_lack", upMoLbLackList);
        }
    }

    /**
     * Builds one mas_mo_lb_lack row for a shortage: a code from the MAS_LB_LACK_CODE rule, the
     * label and order, source and shortage quantities, and the station taken from the label's
     * newest mes_mo_lbwp_sub record. lack_sure_stat is 1, lack_source 5 and ref_code the receipt
     * code.
     */
    private DataRow addMasMoLbLack(DataRow dataRow) {

        DataRow lackParams = DataRowImpl.create();
        lackParams.setObject("org_code", dataRow.getString("org_code"));

        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", dataRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "MAS_LB_LACK_CODE");
        String code = bsService.createCode(codeParams);
        lackParams.setObject("lb_lack_code", code);
        lackParams.setObject("lb_code", dataRow.getString("lb_code"));
        lackParams.setObject("mo_code", dataRow.getString("mo_code"));
        // 需要数据库中捞取一下是那么工位的欠领单
        String sql = "select mo_tpwp_id ,wp_code,created_by  from mes_mo_lbwp_sub where org_code =:org_code and lb_code =:lb_code order by created_date desc \n";
        // Newest record first by created_date; the first row supplies wp_code, mo_tpwp_id and
        // lack_user_code. With no record the shortage has no station and mas.msg.0899 is raised.
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0899", dataRow.getString("lb_code")));
        }
        DataRow tpwpRow = dataTable.get(0);
        lackParams.setObject("wp_code", tpwpRow.getObject("wp_code"));
        lackParams.setObject("mo_tpwp_id", tpwpRow.getObject("mo_tpwp_id"));
        lackParams.setObject("src_lb_qty", dataRow.getNumeric("src_lb_qty"));
        lackParams.setObject("lack_qty", dataRow.getNumeric("lack_qty"));
        // 欠领挂在最近一条SUB记录的单据上
        lackParams.setObject("lack_mo_tpwp_id", tpwpRow.getObject("mo_tpwp_id"));
        lackParams.setObject("lack_wp_code", tpwpRow.getObject("wp_code"));
        lackParams.setObject("lack_user_code", tpwpRow.getString("created_by"));
        lackParams.setObject("lack_sure_stat", 1);
        lackParams.setObject("ref_code", dataRow.getString("sin_code"));
        lackParams.setObject("lack_source", 5);

        return lackParams;
    }

    // 判断是否是来自于MAS领料,是则可编辑,否则不可编辑
    private DataRow mayEditMas(UpdateRowEventObject event) {
        // Answers can_edit "y" or "n" from the parent header row: only a phase type 5 order can be
        // "y", and only when checkCanEditDt allows it for that order and store.
        DataRow result = new DataRowImpl();
        DataRow parentRow = event.getParentRow();
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(parentRow, "mo_code");
        String storeCode = DataRowUtils.getStringOrOld(parentRow, "store_code");
        DataRow mop = new DataRowImpl();
        mop.setString("org_code", orgCode);
        mop.setString("mo_code", moCode);
        // The order and then the store must pass checkData before the answer is computed.
        DataRow bsMo = checkHelper.checkData("bs_mo", mop, 1L);
        if (5 != bsMo.getInt("phase_type")) {
            //不为MAS工单的领料单不可编辑
            result.setString("can_edit", "n");
            return result;
        }
        DataRow storeP = new DataRowImpl();
        storeP.setString("org_code", orgCode);
        storeP.setString("store_code", storeCode);
        DataRow bsStore = checkHelper.checkData("bs_store", storeP, 1L);
        Params p = new Params();
        p.setString("org_code", orgCode);
        p.setString("mo_code", bsMo.getString("mo_code"));
        p.setString("store_code", bsStore.getString("store_code"));
        // Delegates to the public endpoint with Params built here; its checkParams needs all of
        // mo_code, org_code and store_code.
        DataRow res = checkCanEditDt(p);
        if ("y".equals(res.getString("can_edit"))) {
            result.setString("can_edit", "y");
        } else {
            result.setString("can_edit", "n");
        }
        return result;
    }

    /**
     * Refuses a positive lack_qty on a label whose lbtype_code is the new_lbtype_code of any
     * process of the order in bs_mo_tpwp (mas.msg.0952). Rows with lack_qty null or not above 0
     * pass, and otherwise the label must pass checkData in mes_mo_lb for the parent's org and
     * order.
     */
    private void checkLackQty(DataRow parentRow, DataRow lbRow) {
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(parentRow, "mo_code");
        if (lbRow.existsAndNotNull("lack_qty") && NumberUtils.greater(lbRow.getNumeric("lack_qty"), BigDecimal.ZERO)) {
            String lbCode = DataRowUtils.getStringOrOld(lbRow, "lb_code");
            BigDecimal lackQty = DataRowUtils.getNumericOrOld(lbRow, "lack_qty");
            DataRow params = new DataRowImpl();
            params.setString("org_code", orgCode);
            params.setString("mo_code", moCode);
            params.setString("lb_code", lbCode);
            params.setNumeric("lack_qty", lackQty);
            DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 1L);
            if (lbInfo.existsAndNotEmpty("lbtype_code")) {
                //箱标签类型为工单工序拆分出的新类型时，不允许欠领
                String isTfSql = "select 1 from bs_mo_tpwp x where\n" +
                        " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n";
                // The query is bound with lbInfo, so it uses the label's own org, order and
                // lbtype_code; the lack_qty test repeats the outer one on params.
                if (params.existsAndNotNull("lack_qty") && NumberUtils.greater(params.getNumeric("lack_qty"), BigDecimal.ZERO) && masterDaoHelper.hasData(isTfSql, lbInfo)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", lbInfo.getString("lb_code")));
                }
            }


        }
    }

    /**
     * Reads the stored receipt by its old keys and requires sin_stat 1 through checkStat; any
     * other state stops the update or delete.
     */
    private void checkSinStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("sin_code", row.getObject("old_sin_code"));
        checkHelper.checkStat(checkHelper.checkData("mes_mo_sin", params, 1L), "sin_code", "sin_stat", 1);
    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Only header events are handled; the detail inserts flagged applied in beforeUpdateRow
        // are written here from the header's mes_mo_sin_lb table.
        if (event.getModel() != this) {
            return;
        }
        if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
            if (event.getCurrentRow().existsAndNotNull("mes_mo_sin_lb")) {
                DataTable mesMoSinLbTable = event.getCurrentRow().getObject("mes_mo_sin_lb", DataTable.class);

                List<DataRow> listRows = new ArrayList<DataRow>();
                for (DataRow dataRow : mesMoSinLbTable.getRows()) {
                    // Only rows flagged _update_type_ insert are written; for an editable phase 5
                    // receipt a positive lack_qty sets src_lb_qty = lb_qty + lack_qty, so 90 + 10
                    // gives 100.
                    if ("insert".equals(dataRow.getString("_update_type_"))) {
                        if (dataRow.existsAndNotNull("lack_qty") && NumberUtils.greater(dataRow.getNumeric("lack_qty"), BigDecimal.ZERO)) {
                            // mayEditMas is evaluated per row, but it reads only the header, so
                            // every row gets the same answer.
                            DataRow mayEditMasRes = mayEditMas(event);
                            if ("y".equals(mayEditMasRes.getString("can_edit"))) {
                                dataRow.setNumeric("src_lb_qty", NumberUtils.add(dataRow.getNumeric("lb_qty"), dataRow.getNumeric("lack_qty")));
                            }
                        }
                        listRows.add(dataRow);
                    }
                }
                //新增子表数据
                masterDaoHelper.insertTable("mes_mo_sin_lb", listRows);
                // Shortage rows are written after the detail rows, from the same list.
                updateSinLbMas(event, listRows);
            }
        }
        //删除子表绑定数据
        if ("delete".equals(event.getUpdateType())) {

            // On delete the receipt's shortage rows are looked up by the parent row's org_code,
            // sin_code and mo_code, then removed by key one row each.
            DataRow parentRow = event.getParentRow();
            String delSql = "select org_code,sin_code,mo_code,lb_code from mes_mo_sin_lb_mas where org_code=:org_code and sin_code=:sin_code and mo_code=:mo_code ";
            DataRow sinLbMasParam = new DataRowImpl();
            sinLbMasParam.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
            sinLbMasParam.setString("sin_code", DataRowUtils.getStringOrOld(parentRow, "sin_code"));
            sinLbMasParam.setString("mo_code", DataRowUtils.getStringOrOld(parentRow, "mo_code"));
            DataTable dataTable = masterDaoHelper.select(delSql, sinLbMasParam);
            List<DataRow> delDataList = new ArrayList<>();
            dataTable.forEach(lbRow -> {
                DataRow delRow = DataRowImpl.create();
                delRow.setString("old_org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                delRow.setString("old_sin_code", DataRowUtils.getStringOrOld(parentRow, "sin_code"));
                delRow.setString("old_mo_code", DataRowUtils.getStringOrOld(parentRow, "mo_code"));
                delRow.setString("old_lb_code", lbRow.getString("lb_code"));
                delDataList.add(delRow);
            });
            if (delDataList.size() > 0) {
                masterDaoHelper.deleteTable("mes_mo_sin_lb_mas", delDataList);
            }

        }


    }

    /**
     * Called after the screen's own label lookup: with order, store and label given and find "n"
     * the label was not found and mes.msg.0896 is raised; every other combination returns
     * normally.
     */
    @ResponseBody
    @RequestMapping(value = "/lbCheck", method = RequestMethod.POST)
    public void lbCheck(@RequestBody final Params params) {
        if (params.existsAndNotEmpty("mo_code") && params.existsAndNotEmpty("store_code") && params.existsAndNotEmpty("lb_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0896", params.getString("lb_code")));
        }
    }

    /**
     * Refuses an external label the screen reports as not found (find "n"), and any request that
     * carries both ext_lb_code and extlbtype_code with mes.msg.1086 naming lb_code.
     */
    @ResponseBody
    @RequestMapping(value = "/extLbCheck", method = RequestMethod.POST)
    public void extLbCheck(@RequestBody final Params params) {
        if (params.existsAndNotEmpty("ext_lb_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1044", messageHelper.getColumn("ext_lb_code"), params.getString("ext_lb_code")));
        }
        if (params.existsAndNotEmpty("ext_lb_code") && params.existsAndNotEmpty("extlbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1086", params.getString("lb_code")));
        }
    }

	/**
	 * 一般入库流程-下架
	 */
	@ResponseBody
	@RequestMapping(value = "/queryLbPass", method = RequestMethod.POST)
	public DataTable queryLbPass(@RequestBody final Params params) {
		// Lists the order's labels that can still be received: wp_rs 1, is_wp_cmp "y", is_tf_lb,
		// is_sdcl and is_chg_lb "n", lb_qty not 0, not on any receipt of the order as lb_code or
		// ext_lb_code, without a bs_rc_lpn entry lacking its bs_rc_pass, and not open (is_wp_cmp
		// "n") with the same packing under another order.
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		//bs_mo数据行
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		// created_date window: from the order's creation to one day past server time, so labels
		// created today are included.
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		
		String sql = "";
		// Phase type 5 adds heat_code, heat_lotno and a lack_qty of 0 to each row; the filters are
		// the same.
		if (5 == bsMoDataRow.getInt("phase_type")) {
			//补货流程
			sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code\n" +
							", bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type" +
							", mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno,cast (0 as numeric(20,6)) as lack_qty \n" +
							" from mes_mo_lb mml\n" +
							" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
							"left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n " +
							"and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
							"where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and "
							+ " mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' "
							+ "and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
							"and not exists\n" +
							" (select 1 from mes_mo_sin_lb mmsl " +
							" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)" +
							")and not exists\n" +
							" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code) "+
							"and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
		} else {
			sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type\n" +
							" from mes_mo_lb mml\n" +
							" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
							"where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and "
							+ " mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' "
							+ "and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
							"and not exists\n" +
							" (select 1 from mes_mo_sin_lb mmsl " +
							" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)"
							+")and not exists\n" +
							" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code) "+
							"and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n') ";
		}

		DataTable mesMoLbDataTable = masterDaoHelper.select(sql, params);	
		if (mesMoLbDataTable.isEmpty()) {
			return mesMoLbDataTable;
		}
		
		//处理合装的情况
		DataTable dataTable = this.mesMoSinLbNewList(mesMoLbDataTable, params);
		// mesMoSinLbNewList returns the very table it was given, grown in place, so the loop below
		// over mesMoLbDataTable also covers the appended cross-order rows.
		this.findSkuCode(orgCode, moCode, dataTable);
		
		for (DataRow mesMoLb: mesMoLbDataTable.getRows()) {
			//面单模板编码
			mesMoLb.setString("label_temp_code", bsMoDataRow.getString("label_temp_code"));
			if (mesMoLb.existsAndNotEmpty("prod_lotno")) {
				mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));
			}
		}
		
		return dataTable;
	}

	/**
	 * 一般入库流程-更异
	 */
	@ResponseBody
	@RequestMapping(value = "/queryLbNg", method = RequestMethod.POST)
	public DataTable queryLbNg(@RequestBody final Params params) {
		// Lists labels with ng_judge_type 3 or 4 of the order that are not yet on any receipt of
		// the order and have no bs_rc_lpn entry lacking its bs_rc_pass, with the same
		// post-processing as queryLbPass.
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3);
		String orgCode = params.getString("org_code");
		String moCode =  params.getString("mo_code");
		//bs_mo的行数据
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		
		String sql = "";
		// Phase type 5 keeps lb_qty and further needs wp_rs 0, lb_qty above 0, is_chg_lb "n" and
		// either scrap_type 1 or 3 or no mo_tpwp_id, and brings the order's label_temp_code and
		// heat data along.
		if (5 == bsMoDataRow.getInt("phase_type")) {
			//补货流程特殊处理
			sql = "select  mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, \n" +
					  "mml.wp_rs, mml.lb_qty, mml.pallet_code, \n" +
					  "mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type \n" +
					  "as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type, "+
					  "bs_mo.label_temp_code,\n mmlm.heat_code, mmlm.heat_lotno \n" +
					  "from mes_mo_lb mml\n" +
					  "left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
					  "left join mes_mo_lb_mas mmlm on mml.org_code = mmlm.org_code and mml.mo_code = mmlm.mo_code\n " +
					  " and mml.lb_code = mmlm.lb_code\n"+
					  "left join bs_mo on mml.org_code = bs_mo.org_code and mml.mo_code = bs_mo.mo_code\n" +
					  "where mml.org_code =:org_code and mml.mo_code =:mo_code \n " +
					  "and mml.wp_rs = 0 and (mmlm.scrap_type in (1,3)" +
					  " or mml.mo_tpwp_id is null ) \n" +
					  "and mml.lb_qty > 0 and mml.is_chg_lb = 'n' \n " +
					  "and ( mml.ng_judge_type = 3 " +
					  "or mml.ng_judge_type = 4) " +
					  "and mml.created_date between :before_date and :after_date\n" +
					  " and not exists (select 1 from mes_mo_sin_lb mmsl \n" +
					  " where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code " +
					  "and mmsl.created_date between :before_date and :after_date\n" +
					  " and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code))\n" +
					  "and not exists\n" +
					  " (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  \n" +
					  " brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  \n" +
					  " brp.lpn where brl.org_code =:org_code and brp.global_id is null \n" +
					  " and brl.org_code = mml.org_code and brl.lpn = mml.lb_code)";
		} else {
			// Outside phase type 5 the quantity depends on the judgement: ng_judge_type 3 reports
			// wp_sp_qty, type 4 reports lb_qty.
			sql = "select  mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, case when mml.ng_judge_type = 3 then mml.wp_sp_qty when mml.ng_judge_type = 4 then mml.lb_qty end lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type\n" +
					" from mes_mo_lb mml\n" +
					" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
					" where mml.org_code =:org_code and mml.mo_code =:mo_code and ( mml.ng_judge_type = 3 or mml.ng_judge_type = 4)" +
				  " and mml.is_chg_lb ='n' and mml.created_date between :before_date and :after_date\n" +
					" and not exists\n" +
					" (select 1 from mes_mo_sin_lb mmsl  " +
					" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)" +
					")\n" +
					"and not exists\n" +
					" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn = brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code)";

		}
		DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
		if (mesMoSinLbDataTable.isEmpty()) {
			return mesMoSinLbDataTable;
		}
		
		DataTable dataTable = this.mesMoSinLbNewList(mesMoSinLbDataTable, params);
		
		this.findSkuCode(orgCode, moCode, dataTable);
		
		for (DataRow mesMoLb: dataTable.getRows()) {
			//面单模板编码
			mesMoLb.setString("label_temp_code", bsMoDataRow.getString("label_temp_code"));
			if (mesMoLb.existsAndNotEmpty("prod_lotno")) {
				mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));
			}
		}
		
		return dataTable;
	}

	//查找sku代码
	private void findSkuCode(String orgCode, String moCode, DataTable dataTable) {
		// Fills a blank sku_code from the order's prod_sku_code; rows whose sku_code is filled
		// keep it. The order must pass checkData.
		if (dataTable.isNotEmpty()) {
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", orgCode);
			dataRow.setString("mo_code", moCode);
			DataRow bsMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1);
			
			if (null != bsMoDataRow) {
				dataTable.forEach((mesMoSinLb) -> {
					if (mesMoSinLb.existsAndIsEmpty("sku_code")) {
						mesMoSinLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
					}
				});
			}
			
		}
	}

	//跨单打包
	private DataTable mesMoSinLbNewList(DataTable mesMoLbDataTable, Params params) {
		// Adds cross-order packed labels: for each row with is_cpx_pack "y", rows with the same
		// lb_code under other orders that are finished, packed and not yet on a receipt are
		// appended to the given table, taking lbtype_name, lb_lpn_type and pallet_code from the
		// first local row with that code. Returns the same table object.
		List<DataRowImpl> temp = mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
		if (temp.size() == 0) {
			return mesMoLbDataTable;
		}
		
		//合装信息分组
		Map<String, List<DataRowImpl>> moMesSinLbGrp = temp.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
		List<String> lbCodeList = temp.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
		Set<String> lbtypeCodeSet = temp.stream().map(mesMoLb -> mesMoLb.getString("lbtype_code")).collect(Collectors.toSet());
		List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
		
		//分组查询跨单打包数据
		List<List<String>> lbGrpList = BsUtils.splitList(lbCodeList, 500);
		for(List<String> lbGrp: lbGrpList) {
			// params is changed in place: lb_code and lbtype_code stay set after return, and
			// callers keep using the same Params.
			params.setObject("lb_code", lbGrp);
			// The first label type of the set filters every batch.
			params.setString("lbtype_code", lbtypeCodeList.get(0));
			String mesMoLbSql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type"
							+ "  from mes_mo_lb mml\n"
							+ " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"
							+ " left join mes_mo_sin_lb mmsl on mml.org_code = mmsl.org_code and mml.mo_code = mmsl.mo_code and mml.lb_code = mmsl.lb_code\n"
							+ " where mml.org_code =:org_code and mml.mo_code <>:mo_code and mml.lb_code in (:lb_code) and mml.lbtype_code =:lbtype_code and mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_cpx_pack = 'y' and mml.is_tf_lb = 'n' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date"
							+ " and mmsl.sin_code is null";
			DataTable dataTable = masterDaoHelper.select(mesMoLbSql, params);
			if (dataTable.isNotEmpty()) {
				//合装添加到未生成序列号的列表中
				for(DataRowImpl cpxLb: dataTable.getRows()) {
					if (moMesSinLbGrp.containsKey(cpxLb.getString("lb_code"))) {
						List<DataRowImpl> mesMoLbList = moMesSinLbGrp.get(cpxLb.getString("lb_code"));
						//合装信息同步
						cpxLb.setString("lbtype_name", mesMoLbList.get(0).getString("lbtype_name"));
						cpxLb.setInt("lb_lpn_type", mesMoLbList.get(0).getInt("lb_lpn_type"));
						cpxLb.setString("pallet_code", mesMoLbList.get(0).getString("pallet_code"));
						mesMoLbDataTable.getRows().add(cpxLb);
					}
				}
			}
		}
		
		return mesMoLbDataTable;
	}

	/**
	 * 一般入库流程-客户条码/CPX锁定
	 */
	@ResponseBody
	@RequestMapping(value = "/findLbtype", method = RequestMethod.POST)
	public DataTable findLbtype(@RequestBody final Params params) {
		// Returns the label types the screen may choose; empty unless store_type is 1. With
		// receivable labels (queryLb type 0) the first label's type comes back as type 0, and a
		// type 1 row is added when a transfer in mes_mo_tflb into that type exists and its old
		// quantity does not exceed the new process's lb_stdqty.
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "store_code", "store_type"}, 3);
		
		//仓库类型：储位
		int storeType = params.getInt("store_type");
		if(1 != storeType) {
			return new DataTable();
		}
		
		//bs_mo的行数据
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// type 0 makes queryLb return the plain receivable label list.
		params.setInt("type", 0);
		
		//一般入库流程：查询客户条码列表
		DataTable mesMoSinLbDataTable = this.queryLb(params);
		DataTable dataTable = new DataTable();
		
		if (mesMoSinLbDataTable.isNotEmpty()) {
			//提取lbCodeList
			List<String> lbCodeList = mesMoSinLbDataTable.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
			
			//第一行的标签类型
			DataRow firstMesMoSinLb = mesMoSinLbDataTable.get(0);
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setString("lbtype_code", firstMesMoSinLb.getString("lbtype_code"));
			dataRow.setString("lbtype_name", firstMesMoSinLb.getString("lbtype_name"));
			dataRow.setInt("type", 0);
			dataTable.add(dataRow);
			
			//跨单转移判断
			DataRowImpl second = new DataRowImpl();
			boolean flag = true;
			// lb_code is replaced by each batch in the loop; lbtype_code keeps only transfers
			// whose new type equals the first label's type.
			params.setString("lb_code", firstMesMoSinLb.getString("lb_code"));
			params.setString("lbtype_code", firstMesMoSinLb.getString("lbtype_code"));
			
			String sql = "select mmt.lb_code, mmt.lbtype_code, mmt.lb_qty, mmt.new_lb_qty, mmt.new_lbtype_code, mmt.mo_tpwp_id, bl.lbtype_name from mes_mo_tflb mmt\n" +
							" left join bs_lbtype bl on mmt.org_code = bl.org_code and bl.lbtype_code = mmt.lbtype_code\n" +
							" where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code in (:lb_code) and mmt.new_lbtype_code =:lbtype_code and mmt.mo_tpwp_id is not null " +
						 "and mmt.created_date between :before_date and :after_date and mmt.lbtype_code <> mmt.new_lbtype_code";

			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
			DataRow mesMoTflbDataRow = null;
			for(List<String> grp: grpList) {
				params.setObject("lb_code", grp);
				DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, params);
				if (mesMoTflbDataTable.isNotEmpty()) {
					// The first batch with any transfer wins, and only its first row is evaluated.
					mesMoTflbDataRow = mesMoTflbDataTable.get(0);
					break;
				}
			}
			
			if (null != mesMoTflbDataRow) {
				//更改物料判断是否可以跨单转移
				BigDecimal oldLbQty = mesMoTflbDataRow.getNumeric("lb_qty");
			
				sql = "select lb_stdqty from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id";
				DataRow bsMoTpwp = masterDaoHelper.selectOne(sql, mesMoTflbDataRow);
				BigDecimal newLbQty = bsMoTpwp.getNumeric("lb_stdqty");
				// An old box quantity above the new process standard drops the transfer option:
				// 150 against 100 adds no row, 100 against 100 gives one2one "y", 50 against 100
				// gives one2one "n".
				if (NumberUtils.greater(oldLbQty, newLbQty)) {
					flag = false;
				} else {
					//是否为一对一转移就是对比是否相等
					if (NumberUtils.equal(oldLbQty, newLbQty)) {
						second.put("one2one", "y");
					} else {
						second.put("one2one", "n");
					}
					
					second.put("lbtype_code", mesMoTflbDataRow.getString("lbtype_code"));
					second.put("lbtype_name", mesMoTflbDataRow.getString("lbtype_name"));
					second.setInt("type", 1);
				}
			}
			
			// second has entries only when a transfer row was found and allowed.
			if (flag && second.size() > 0) {
				dataTable.add(second);
			}
			
			return dataTable;
		} else {
			// Without receivable labels the caller's types are echoed: lbtype_code comes back as
			// type 1 when extlbtype_code is also sent, followed by extlbtype_code as type 0 with
			// its code used as its name; otherwise lbtype_code alone as type 0.
			if (params.existsAndNotEmpty("lbtype_code") && params.existsAndNotEmpty( "lbtype_name")) {
				DataRowImpl dataRow = new DataRowImpl();
				dataRow.setString("lbtype_code", params.getString("lbtype_code"));
				dataRow.setString("lbtype_name", params.getString("lbtype_name"));
			
				if (params.existsAndNotEmpty("extlbtype_code")) {
					//有外部标签类型
					dataRow.setInt("type", 1);
				} else {
					dataRow.setInt("type", 0);
				}
				dataTable.add(dataRow);
				
				if (params.existsAndNotEmpty("extlbtype_code")) {
					DataRowImpl dataRow2 = new DataRowImpl();
					dataRow2.setString("lbtype_code", params.getString("extlbtype_code"));
					dataRow2.setString("lbtype_name", params.getString("extlbtype_code"));
					dataRow2.setInt("type", 0);
					dataTable.add(dataRow2);
				}
			}
			
			return dataTable;
		}
	}

   /**
     * query lb list
     *
     * @param params condition field {type = '0' to query zb list type = '1' to query zzb list}
     * @return table data
     */
    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = {"/queryLb"}, method = RequestMethod.POST)
    public DataTable queryLb(@RequestBody final Params params) {
        // type "0" returns mes_mo_lb labels of the order still receivable, or with sin_code those
        // already on that receipt; type "1" returns transfer rows from mes_mo_tflb whose label
        // type changed, joined with their label data and extended with cross-order packed
        // transfers. Any other type returns null.
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "type"}, 3L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String type = params.getString("type");
        String sql;

        //mo
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // With sin_code the receipt's own created_date starts a second window, sin_before_date to
        // one day past now, for receipt-detail lookups.
        if(params.existsAndNotEmpty("sin_code")) {
            DataRow mesMoSinDataRow = checkHelper.checkData("mes_mo_sin", params, 1L);
            params.setDate("sin_before_date", mesMoSinDataRow.getDate("created_date"));
            params.setDate("sin_after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        }

        DataTable mesMoLbDataTable;
        switch (type) {
            case "0":
                // The clause mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = "y" treats a packed
                // label as received once any order's receipt holds it.
                sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type \n" +
                        "from mes_mo_lb mml\n" +
                        " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
                        "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                        "and not exists\n" +
                        " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code )) and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
                if (params.existsAndNotEmpty("sin_code")) {
                    // Existing receipt: only labels present on that receipt are listed, as lb_code
                    // or ext_lb_code.
                    sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type \n" +
                            "from mes_mo_lb mml\n" +
                            " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
                            "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                            "and exists\n" +
                            " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.sin_code =:sin_code and mmsl.created_date between :sin_before_date and :sin_after_date)";
                }
                // Phase type 5 uses the same filters with heat_code and heat_lotno joined from
                // mes_mo_lb_mas.
                if (5 == bsMoDataRow.getInt("phase_type")) {
                    sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type, mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno \n" +
                            "from mes_mo_lb mml\n" +
                            " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"+
                            "left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n" +
                            " and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
                            "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                            "and not exists\n" +
                            " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                            " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                            " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))  and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
                    if (params.existsAndNotEmpty("sin_code")) {
                        sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type , mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno \n" +
                                "from mes_mo_lb mml\n" +
                                " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"+
                                "left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n" +
                                " and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
                                "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                                "and exists\n" +
                                " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.sin_code =:sin_code and mmsl.created_date between :sin_before_date and :sin_after_date)";
                    }
                }
                mesMoLbDataTable = masterDaoHelper.select(sql, params);
                if(mesMoLbDataTable.isEmpty()){
                    return mesMoLbDataTable;
                }
                // For an existing receipt, sku_code, pallet_code and prod_lotno come from the
                // stored detail row of the same order and label, and is_exists marks such rows;
                // the rest take the order's prod_sku_code when sku_code is blank.
                if (params.existsAndNotEmpty("sin_code")) {
                    sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and created_date between :sin_before_date and :sin_after_date";
                    DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                    if (mesMoSinLbDataTable.isNotEmpty()) {
                        Map<String, List<DataRow>> mesMoSinLbByMoCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                        Map<String, List<DataRow>> mesMoLbByMoCode = mesMoLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                        if (mesMoSinLbByMoCode.size() > 0) {
                            for (Map.Entry<String, List<DataRow>> entry : mesMoLbByMoCode.entrySet()) {
                                String key = entry.getKey();
                                List<DataRow> mesMoLbList = entry.getValue();
                                if (mesMoSinLbByMoCode.containsKey(key)) {
                                    List<DataRow> mesMoSinLbList = mesMoSinLbByMoCode.get(key);
                                    Map<String, List<DataRow>> mesMoSinLbByLbCode = mesMoSinLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                                    for (DataRow mesMoLb : mesMoLbList) {
                                        if (mesMoSinLbByLbCode.containsKey(mesMoLb.getString("lb_code"))) {
                                            List<DataRow> curMesMoSinLbList = mesMoSinLbByLbCode.get(mesMoLb.getString("lb_code"));
                                            if (curMesMoSinLbList.size() > 0) {
                                                DataRow mesMoSinLb = curMesMoSinLbList.get(0);
                                                mesMoLb.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                                mesMoLb.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                                mesMoLb.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                                mesMoLb.setString("is_exists", "y");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {
                        if (mesMoLb.notExistsOrIsEmpty("is_exists")) {
                            if(mesMoLb.existsAndIsEmpty("sku_code")){
                                mesMoLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                            }
                        }
                    }
                } else {
                    // New receipt: append cross-order packed labels, then fill blank sku codes
                    // from the order.
                    mesMoLbDataTable = mesMoSinLbNewList(mesMoLbDataTable, params);
                    this.findSkuCode(orgCode, moCode, mesMoLbDataTable);
                }

                for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {
                    // lb_prod_lotno mirrors prod_lotno for the screen; rows with an empty
                    // prod_lotno get none.
                    if (mesMoLb.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                        mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));//new = lb_prod_lotno
                    }
                }

                return mesMoLbDataTable;
            case "1":

                // Transfers of this order whose label type changed, whose original label is not on
                // a receipt and has no bs_rc_lpn entry lacking its bs_rc_pass, and whose new label
                // is a receivable mes_mo_lb row of the order with the new type.
                sql = "select l.org_code, l.mo_code, l.mo_tpwp_id, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type\n" +
                        "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                        " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.lbtype_code <> l.new_lbtype_code and not exists( select 1 from mes_mo_sin_lb mmsl where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.lb_code = l.lb_code and l.created_date between :before_date and :after_date) " +
                        " and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = l.lb_code and brl.org_code = l.org_code\n" +
                        " and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))\n" +
                        " and exists\n" +
                        " (select 1 from mes_mo_lb mml where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and l.new_lb_code = mml.lb_code and l.new_lbtype_code = mml.lbtype_code and mml.created_date between :before_date and :after_date and not exists\n" +
                        " (select 1 from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and mmsl.created_date between :before_date and :after_date and  (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y')) and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))) ";

                if(params.existsAndNotEmpty("sin_code")) {
                    // Existing receipt: transfers whose old or new label is on that receipt, with
                    // both header and detail inside the receipt's window.
                    sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type\n" +
                            " from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                            " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                            " where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.lbtype_code <> l.new_lbtype_code and exists (select 1 from mes_mo_sin mms inner join mes_mo_sin_lb mmsl on mms.org_code = mmsl.org_code and mms.sin_code = mmsl.sin_code where mms.org_code =:org_code and mms.mo_code =:mo_code and (mmsl.lb_code = l.new_lb_code or mmsl.lb_code = l.lb_code) and mms.sin_code = :sin_code and mms.created_date between :sin_before_date and :sin_after_date and mmsl.created_date between :sin_before_date and :sin_after_date)";

                }

                DataTable tfDataTable = masterDaoHelper.select(sql, params);
                if(tfDataTable.isNotEmpty()) {

                    Set<String> set;
                    DataRow dataRow;
                    DataRow bsMoTpwpDataRow;
                    Map<String, List<DataRowImpl>> tfLbGrp;
                    List<List<String>> grpList;
                    List<DataRowImpl> mesMoLbList;

                    // One mo_tpwp_id is taken from the set of transfer processes; its
                    // label_temp_code and lb_stdqty go onto every transfer row. submitRow later
                    // compares lb_stdqty with lb_qty to decide whole-box reception.
                    set = tfDataTable.stream().map(mesMoLbtf -> mesMoLbtf.getString("mo_tpwp_id")).collect(Collectors.toSet());
                    dataRow = DataRowImpl.create();
                    dataRow.setString("mo_tpwp_id", new ArrayList<>(set).get(0));

                    sql = "select label_temp_code, lb_stdqty from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id";
                    bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
                    if(null != bsMoTpwpDataRow) {
                        tfDataTable.forEach(mesMoTfLb -> {
                            mesMoTfLb.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));
                            mesMoTfLb.setNumeric("lb_stdqty", bsMoTpwpDataRow.getNumeric("lb_stdqty"));
                        });
                    }

                    // The original labels are read from mes_mo_lb 500 at a time and merged with
                    // addAll into every transfer row with that lb_code, bringing lb_qty, wp_rs,
                    // is_cpx_pack, sku_code, prod_lotno and pallet_code.
                    set = tfDataTable.stream().map(mesMoLbtf -> mesMoLbtf.getString("lb_code")).collect(Collectors.toSet());
                    tfLbGrp = tfDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                    grpList = BsUtils.splitList(new ArrayList<>(set), 500);
                    mesMoLbList = new ArrayList<>(set.size());
                    sql = "select m.org_code, m.mo_code, m.lb_code, m.wp_rs, m.lb_qty, m.is_cpx_pack, m.sku_code, m.prod_lotno, m.pallet_code from mes_mo_lb m where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
                    for (List<String> grp : grpList) {
                        params.setObject("lb_code", grp);
                        DataTable mesMoLbDataTbale = masterDaoHelper.select(sql, params);
                        mesMoLbList.addAll(mesMoLbDataTbale.getRows());
                    }

                    for (DataRowImpl mesMoLb : mesMoLbList) {
                        if(tfLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                            List<DataRowImpl> tfDataList = tfLbGrp.get(mesMoLb.getString("lb_code"));
                            if(null != tfDataList) {
                                for (DataRow tfData : tfDataList) {
                                    tfData.addAll(mesMoLb);
                                }
                            }
                        }
                    }

                    // Existing receipt: stored sku_code, pallet_code and prod_lotno of the
                    // matching detail row override, and unmatched rows with a blank sku_code take
                    // the order's prod_sku_code.
                    if(params.existsAndNotEmpty("sin_code")) {
                        sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :sin_before_date and :sin_after_date";
                        DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                        if (mesMoSinLbDataTable.isNotEmpty()) {
                            Map<String, List<DataRow>> mesMoSinLbByLBCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                            if (mesMoSinLbByLBCode.size() > 0) {
                                for (DataRow tfData : tfDataTable.getRows()) {
                                    if (mesMoSinLbByLBCode.containsKey(tfData.getString("lb_code"))) {
                                        List<DataRow> mesMoSinLbList = mesMoSinLbByLBCode.get(tfData.getString("lb_code"));
                                        if (mesMoSinLbList.size() > 0) {
                                            DataRow mesMoSinLb = mesMoSinLbList.get(0);
                                            tfData.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                            tfData.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                            tfData.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                            tfData.setString("is_exists", "y");
                                        }
                                    }
                                }
                            }
                        }
                        for(DataRow tfData : tfDataTable.getRows()) {
                            if (tfData.notExistsOrIsEmpty("is_exists")) {
                                if (tfData.existsAndIsEmpty("sku_code")) {
                                    tfData.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                                }
                            }
                        }
                    }
                    // New receipt: only blank sku codes are filled from the order.
                    if(params.notExistsOrIsEmpty("sin_code")) {
                        this.findSkuCode(orgCode, moCode, tfDataTable);
                    }

                    for(DataRow tfData : tfDataTable.getRows()) {
                        if (tfData.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                            tfData.setString("lb_prod_lotno", tfData.getString("prod_lotno"));//new = lb_prod_lotno
                        }
                    }

                    List<DataRow> temp;

                    // Transfers whose label is cross-order packed pull in transfer rows of other
                    // orders sharing the new label: those orders are found through mes_mo_lb,
                    // their transfers fetched, enriched per order like the local ones and appended
                    // to tfDataTable.
                    temp = tfDataTable.stream().filter(sinLb -> sinLb.existsAndNotEmpty("is_cpx_pack") &&  "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
                    if(temp.size() == 0) {
                        return tfDataTable;
                    }

                    DataTable otherCpxDataTable;
                    DataTable otherDataTable;

                    Set<String> extLbCodeSet = temp.stream().map(tfLb -> tfLb.getString("ext_lb_code")).collect(Collectors.toSet());
                    Set<String> extlbtypeCodeSet = temp.stream().map(tfLb -> tfLb.getString("extlbtype_code")).collect(Collectors.toSet());
                    params.setObject("lb_code", new ArrayList<>(extLbCodeSet));
                    // Only the first extlbtype_code of the set filters the other orders' labels.
                    params.setString("lbtype_code", new ArrayList<>(extlbtypeCodeSet).get(0));
                    String mesMoLbSql = "select org_code, mo_code, lb_code\n" +
                            " from mes_mo_lb\n" +
                            " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_wp_cmp = 'y' and is_cpx_pack = 'y' and is_tf_lb = 'n' and is_sdcl = 'n' and is_chg_lb = 'n' and lb_qty <> 0 and created_date between :before_date and :after_date";
                    otherCpxDataTable = masterDaoHelper.select(mesMoLbSql, params);
                    if(otherCpxDataTable.isNotEmpty()) {
                        Set<String> cpxMoList = otherCpxDataTable.stream().map(otherCpx -> otherCpx.getString("mo_code")).collect(Collectors.toSet());
                        if(cpxMoList.size() > 0) {
                            // From here params mo_code holds a list of other orders and then,
                            // inside the loop, one other order; the caller's order is no longer in
                            // params.
                            params.setObject("mo_code", new ArrayList<>(cpxMoList));
                            String otherSql = "select l.org_code, l.mo_code, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type, t.label_temp_code, t.lb_stdqty\n" +
                                    "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                                    " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                                    " left join bs_mo_tpwp t on t.mo_tpwp_id = l.mo_tpwp_id\n" +
                                    "where l.org_code =:org_code and l.mo_code in (:mo_code) and l.new_lb_code in (:lb_code) and l.lbtype_code <> l.new_lbtype_code\n" +
                                    "and not exists(select 1 from mes_mo_sin_lb mmsl  where mmsl.org_code =:org_code and mmsl.mo_code in (:mo_code) and mmsl.lb_code = l.lb_code and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                                    " (select brl.lpn from bs_rc_lpn brl where brl.lpn = l.lb_code and brl.org_code = l.org_code\n" +
                                    " and not exists\n" +
                                    " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))\n";
                            if(params.existsAndNotEmpty("sin_code")) {
                                otherSql = "select l.org_code, l.mo_code, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type, t.label_temp_code, t.lb_stdqty\n" +
                                        "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                                        " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                                        " left join bs_mo_tpwp t on t.mo_tpwp_id = l.mo_tpwp_id\n" +
                                        "where l.org_code =:org_code and l.mo_code in (:mo_code) and l.new_lb_code in (:lb_code) and l.lbtype_code <> l.new_lbtype_code\n" +
                                        "and not exists(select 1 from mes_mo_sin_lb mmsl  where mmsl.org_code =:org_code and mmsl.mo_code in (:mo_code) and mmsl.lb_code = l.lb_code and mmsl.created_date between :sin_before_date and :sin_after_date) ";
                            }

                            otherDataTable = masterDaoHelper.select(otherSql, params);
                            if(null != otherDataTable) {
                                Map<String, List<DataRowImpl>> tfLbByMo = otherDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                                tfLbGrp = otherDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));

                                if (tfLbByMo.size() > 0) {
                                    for (Map.Entry<String, List<DataRowImpl>> entry : tfLbByMo.entrySet()) {
                                        String cpxMoCode = entry.getKey();
                                        List<DataRowImpl> values = entry.getValue();

                                        set = values.stream().map(mesMoLbtf -> mesMoLbtf.getString("lb_code")).collect(Collectors.toSet());

                                        grpList = BsUtils.splitList(new ArrayList<>(set), 500);

                                        mesMoLbList = new ArrayList<>(values.size());

                                        sql = "select m.org_code, m.mo_code, m.lb_code, m.wp_rs, m.lb_qty, m.is_cpx_pack, m.sku_code, m.prod_lotno, m.pallet_code\n" +
                                                " from mes_mo_lb m\n" +
                                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";


                                        dataRow = DataRowImpl.create();
                                        dataRow.setString("org_code", params.getString("org_code"));
                                        dataRow.setString("mo_code", cpxMoCode);

                                        DataRow otherMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
                                        params.setString("mo_code", cpxMoCode);
                                        // The window restarts at the other order's created_date
                                        // for its label lookup.
                                        params.setDate("before_date", otherMoDataRow.getDate("created_date"));
                                        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));


                                        for (List<String> grp : grpList) {
                                            params.setObject("lb_code", grp);
                                            DataTable mesMoLbDataTbale = masterDaoHelper.select(sql, params);
                                            mesMoLbList.addAll(mesMoLbDataTbale.getRows());
                                        }

                                        for (DataRowImpl mesMoLb : mesMoLbList) {
                                            if (tfLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                                                List<DataRowImpl> otherTfDataList = tfLbGrp.get(mesMoLb.getString("lb_code"));
                                                if (null != otherTfDataList) {
                                                    for (DataRow otherTfData : otherTfDataList) {
                                                        otherTfData.addAll(mesMoLb);
                                                    }
                                                }
                                            }
                                        }

                                        if (params.existsAndNotEmpty("sin_code")) {
                                            sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :sin_before_date and :sin_after_date";
                                            DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                                            if (mesMoSinLbDataTable.isNotEmpty()) {
                                                Map<String, List<DataRow>> mesMoSinLbByLBCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                                                if (mesMoSinLbByLBCode.size() > 0) {
                                                    for (DataRow otherTfData : values) {
                                                        if (mesMoSinLbByLBCode.containsKey(otherTfData.getString("lb_code"))) {
                                                            List<DataRow> mesMoSinLbList = mesMoSinLbByLBCode.get(otherTfData.getString("lb_code"));
                                                            if (mesMoSinLbList.size() > 0) {
                                                                DataRow mesMoSinLb = mesMoSinLbList.get(0);
                                                                otherTfData.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                                                otherTfData.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                                                otherTfData.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                                                otherTfData.setString("is_exists", "y");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            for (DataRow otherTfData : values) {
                                                if (otherTfData.notExistsOrIsEmpty("is_exists")) {
                                                    if(otherTfData.existsAndIsEmpty("sku_code")){
                                                        otherTfData.setString("sku_code", otherMoDataRow.getString("prod_sku_code"));
                                                    }
                                                }
                                            }
                                        }
                                        if (params.notExistsOrIsEmpty("sin_code")) {
                                            for (DataRow otherTfData : values) {
                                                if(otherTfData.existsAndIsEmpty("sku_code")){
                                                    otherTfData.setString("sku_code", otherMoDataRow.getString("prod_sku_code"));
                                                }
                                            }
                                        }
                                        for (DataRow otherTfData : values) {
                                            if (otherTfData.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                                                otherTfData.setString("lb_prod_lotno", otherTfData.getString("prod_lotno"));//new = lb_prod_lotno
                                            }
                                        }
                                        // Other orders' rows are appended after the local rows.
                                        tfDataTable.getRows().addAll(values);
                                    }
                                }
                            }
                        }
                    }
                }
                return tfDataTable;
            // Unknown type values return null rather than an empty table.
            default:
                return null;
        }
    }

    /**
     * 更新载具容器
     */
    private void updateBsLpnReg(String orgCode, DataTable mesMoSinLbDataTable) {
        // Collects distinct ext_lb_code values and distinct pallet_code values of the details, a
        // code used as both appearing twice. Unused bs_lpn_reg entries are read 200 at a time and
        // each found code is marked used by the current user at server time; codes without an
        // unused entry are skipped.
        List<String> extLbCodes = mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).distinct().collect(Collectors.toList());
        if (mesMoSinLbDataTable.isNotEmpty()) {
            extLbCodes.addAll((Collection) mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("pallet_code")).map(e -> e.getString("pallet_code")).distinct().collect(Collectors.toList()));
        }
        if (extLbCodes.isEmpty()) {
            return;
        }
        List<DataRow> updateList = new ArrayList<>(extLbCodes.size());

        List<List<String>> grpList = BsUtils.splitList(extLbCodes, 200);

        String sql = "select org_code, lpn, is_lpn_used, used_by from bs_lpn_reg\n" +
                " where org_code =:org_code and is_lpn_used =:is_lpn_used and lpn in (:lpn)";
        List<DataRowImpl> bsLpnRegList = new ArrayList<>(extLbCodes.size());
        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("is_lpn_used", "n");
        for (List<String> lpnList : grpList) {
            in.setObject("lpn", lpnList);
            DataTable dataTable = masterDaoHelper.select(sql, in);
            bsLpnRegList.addAll(dataTable.getRows());
        }

        for (String extLbCode : extLbCodes) {
            // The first unused registration with that lpn is updated; a code listed twice yields
            // two updates of the same row.
            List<DataRowImpl> temp = bsLpnRegList.stream().filter(bsLpnReg -> bsLpnReg.getString("lpn").equals(extLbCode)).collect(Collectors.toList());
            if (temp.size() == 0) {
                continue;
            }
            DataRowImpl bsLpnRegDataRow = temp.get(0);

            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", bsLpnRegDataRow.getObject("org_code"));
            update.setObject("old_lpn", bsLpnRegDataRow.getObject("lpn"));
            // The old_ values, including is_lpn_used "n", form the match of updateTable.
            update.setObject("old_is_lpn_used", bsLpnRegDataRow.getObject("is_lpn_used"));
            update.setObject("old_used_by", bsLpnRegDataRow.getObject("used_by"));

            update.setString("is_lpn_used", "y");
            update.setString("used_by", requestHelper.getUser().getUserCode());
            update.setDate("used_date", masterDaoHelper.getServerDateTime());
            updateList.add(update);
        }

        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_reg", updateList);
        }
    }

    /**
     * 更新生产母批
     */
    private void updateMesMoLb(DataRow bsMoDataRow, DataTable mesMoSinLbDataTable) {
        // 同moCode的扫入物料为一组
        Map<String, List<DataRowImpl>> moMesSinLbGrp = (Map) mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
        // Syncs mes_mo_lb pallet codes with the receipt per order group: labels and external
        // labels whose pallet differs get the receipt's pallet with event EVT_MES00036, and labels
        // whose receipt row has none lose theirs with EVT_MES00037. Transferred inner labels
        // (is_tf_lb "y", new_lb_code equal to the label) follow their outer label. All updates and
        // log rows are written once after every group.
        List<BsLogDto> bsLogDataRowList = new ArrayList<>();
        List<DataRow> updateDataRowList = new ArrayList<>();
        for (Map.Entry<String, List<DataRowImpl>> entry : moMesSinLbGrp.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> valueList = entry.getValue();

            List<String> extLbCodeList = valueList.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).distinct().collect(Collectors.toList());

            // External and own label codes of the order are looked up together, 200 per query.
            List<String> allLbCodeList = new ArrayList<>(extLbCodeList.size() + valueList.size());
            allLbCodeList.addAll(extLbCodeList);
            allLbCodeList.addAll(valueList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList()));

            String sql = "select org_code, mo_code, lb_code, lb_qty, pallet_code from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)";
            List<List<String>> grpList = BsUtils.splitList(allLbCodeList, 200);
            // org and product come from the main order even for groups of other orders; only
            // mo_code varies per group.
            String orgCode = bsMoDataRow.getString("org_code");
            String prodCode = bsMoDataRow.getString("prod_code");
            DataRow in = DataRowImpl.create();
            in.setString("org_code", orgCode);
            in.setString("mo_code", moCode);

            List<DataRowImpl> mesMoLbList = new ArrayList<>(allLbCodeList.size());
            for (List<String> lbCodeList : grpList) {
                in.setObject("lb_code", lbCodeList);
                DataTable dataTable = masterDaoHelper.select(sql, in);
                mesMoLbList.addAll(dataTable.getRows());
            }

            for (String extLbCode : extLbCodeList) {
                List<DataRowImpl> temp = mesMoLbList.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(extLbCode)).collect(Collectors.toList());
                if (temp.size() == 0) {
                    continue;
                }

                DataRow mesMoLbDataRow = temp.get(0);
                if (null != mesMoLbDataRow) {
                    String palletCode = "";
                    String oldPalletCode = "";
                    String extLpn = "";
                    // The first receipt row with this external label supplies the new pallet;
                    // palletCode stays "" when that row has none.
                    List<DataRow> mesMoSinLbList = mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code") && extLbCode.equals(e.getString("ext_lb_code"))).collect(Collectors.toList());
                    if (mesMoSinLbList.size() > 0) {
                        DataRow dataRow = mesMoSinLbList.get(0);
                        if (dataRow.existsAndNotEmpty("pallet_code")) {
                            palletCode = dataRow.getString("pallet_code");
                        }
                    }
                    boolean addLog = false;
                    String evtCode = null;
                    // havePallet is true when the stored pallet differs or is empty: stored P1
                    // with receipt P2 assigns P2, stored P1 with a blank receipt pallet clears P1
                    // in the else branch, stored P1 with P1 does nothing.
                    boolean havePallet = !palletCode.equals(mesMoLbDataRow.getString("pallet_code")) || mesMoLbDataRow.existsAndIsEmpty("pallet_code");
                    if (StringUtils.isNotBlank(palletCode) && havePallet) {
                        extLpn = palletCode;
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        addUpdateRecord(mesMoLbDataRow, palletCode, updateDataRowList);
                        addLog = true;
                        evtCode = "EVT_MES00036";
                    } else if (StringUtils.isBlank(palletCode) && mesMoLbDataRow.existsAndNotEmpty("pallet_code")) {
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        extLpn = oldPalletCode;
                        // For a clear on an external label the log's pallet_code repeats the old
                        // pallet; in the inner-label branch below it stays "".
                        palletCode = oldPalletCode;
                        addUpdateRecord(mesMoLbDataRow, null, updateDataRowList);
                        addLog = true;
                        evtCode = "EVT_MES00037";
                    }
                    if (addLog) {
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        // Each log row takes the next bslog_inc sequence value; lpn_qty and
                        // lpn_qty_bf are equal since quantities do not change here.
                        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
                        bsLogDto.getBody().setString("evt_code", evtCode);
                        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                        bsLogDto.getBody().setString("mo_code", moCode);
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setString("lpn", mesMoLbDataRow.getString("lb_code"));
                        bsLogDto.getBody().setNumeric("lpn_qty", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setNumeric("lpn_qty_bf", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setString("ext_lpn", extLpn);

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_pallet_code", oldPalletCode);
                        dataRow.setString("pallet_code", palletCode);
                        bsLogDto.getOther().setObject("mes_mo_sin_lb", dataRow);

                        bsLogDataRowList.add(bsLogDto);
                    }
                }
            }

            List<DataRowImpl> allInnerLbList = new ArrayList<>();
            // Only rows without an external label can have transferred inner labels, looked up by
            // new_lb_code with is_tf_lb "y".
            List<DataRowImpl> list = valueList.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndIsEmpty("ext_lb_code")).collect(Collectors.toList());
            if (list.size() > 0) {
                List<String> newLbCodeList = list.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());

                sql = "select org_code, mo_code, lb_code, lb_qty, new_lb_code, pallet_code\n" +
                        " from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and new_lb_code in (:new_lb_code) and is_tf_lb = 'y'";

                grpList = BsUtils.splitList(newLbCodeList, 200);
                for (List<String> newLbCodes : grpList) {
                    in.setObject("new_lb_code", newLbCodes);
                    DataTable dataTable = masterDaoHelper.select(sql, in);
                    allInnerLbList.addAll(dataTable.getRows());
                }
            }

            for (DataRow mesMoSinLb : valueList) {
                List<DataRowImpl> temp = mesMoLbList.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSinLb.getString("lb_code"))).collect(Collectors.toList());
                if (temp.size() == 0) {
                    continue;
                }

                DataRow mesMoLbDataRow = temp.get(0);
                if (null != mesMoLbDataRow) {
                    List<DataRowImpl> innerLbList = new ArrayList<>();
                    if (mesMoSinLb.existsAndIsEmpty("ext_lb_code")) {
                        innerLbList = allInnerLbList.stream().filter(mesMoLb -> mesMoLb.getString("new_lb_code").equals(mesMoSinLb.getString("lb_code"))).collect(Collectors.toList());
                    }
                    String palletCode = "";
                    String oldPalletCode = "";
                    String extLpn = "";
                    boolean addLog = false;
                    String evtCode = null;

                    boolean havePallet = !mesMoSinLb.getString("pallet_code").equals(mesMoLbDataRow.getString("pallet_code")) || mesMoLbDataRow.existsAndIsEmpty("pallet_code");
                    if (mesMoSinLb.existsAndNotEmpty("pallet_code") && havePallet) {
                        palletCode = mesMoSinLb.getString("pallet_code");
                        extLpn = palletCode;
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        addUpdateRecord(mesMoLbDataRow, palletCode, updateDataRowList);
                        for (DataRowImpl innerLb : innerLbList) {
                            addUpdateRecord(innerLb, palletCode, updateDataRowList);
                        }
                        addLog = true;
                        evtCode = "EVT_MES00036";
                    } else if (mesMoSinLb.existsAndIsEmpty("pallet_code") && mesMoLbDataRow.existsAndNotEmpty("pallet_code")) {
                        // Clearing the pallet also clears it on every transferred inner label of
                        // this label.
                        oldPalletCode = mesMoLbDataRow.getString("pallet_code");
                        extLpn = oldPalletCode;
                        addUpdateRecord(mesMoLbDataRow, null, updateDataRowList);
                        for (DataRowImpl innerLb : innerLbList) {
                            addUpdateRecord(innerLb, null, updateDataRowList);
                        }
                        addLog = true;
                        evtCode = "EVT_MES00037";
                    }

                    if (addLog) {
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode);
                        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
                        bsLogDto.getBody().setString("evt_code", evtCode);
                        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
                        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                        bsLogDto.getBody().setString("mo_code", mesMoLbDataRow.getString("mo_code"));
                        bsLogDto.getBody().setString("mtrl_code", prodCode);
                        bsLogDto.getBody().setString("lpn", mesMoLbDataRow.getString("lb_code"));
                        bsLogDto.getBody().setNumeric("lpn_qty", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setNumeric("lpn_qty_bf", mesMoLbDataRow.getNumeric("lb_qty"));
                        bsLogDto.getBody().setString("ext_lpn", extLpn);

                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_pallet_code", oldPalletCode);
                        dataRow.setString("pallet_code", palletCode);
                        bsLogDto.getOther().setObject("mes_mo_sin_lb", dataRow);

                        bsLogDataRowList.add(bsLogDto);
                    }
                }
            }
        }

        if (updateDataRowList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateDataRowList);
        }
        if (bsLogDataRowList.size() > 0) {
            bsService.insertBsLog(bsLogDataRowList);
        }
    }

    /**
     * Queues an update of one mes_mo_lb row keyed by old org, order, label and pallet; a null
     * palletCode clears the pallet.
     */
    private void addUpdateRecord(DataRow mesMoLbDataRow, String palletCode, List<DataRow> updateDataRowList) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoLbDataRow.getString("org_code"));
        update.setObject("old_mo_code", mesMoLbDataRow.getString("mo_code"));
        update.setObject("old_lb_code", mesMoLbDataRow.getString("lb_code"));
        update.setObject("old_pallet_code", mesMoLbDataRow.getObject("pallet_code"));
        update.setString("pallet_code", palletCode);
        updateDataRowList.add(update);
    }

    /**
     * Template for a label: the label type's label_temp_code when set, else phase parameter
     * mesp0082 when not blank, else null. dataRow must carry org_code, mo_code, lb_code and
     * phase_code.
     */
    private String getLabelTempCode(DataRow dataRow) {
        String sql = "select bs_lbtype.label_temp_code from mes_mo_lb\n" +
                " left join bs_lbtype on mes_mo_lb.org_code = bs_lbtype.org_code and mes_mo_lb.lbtype_code = bs_lbtype.lbtype_code\n" +
                " where mes_mo_lb.org_code =:org_code and mes_mo_lb.mo_code =:mo_code and mes_mo_lb.lb_code =:lb_code";
        DataRow bsLbtypeDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null != bsLbtypeDataRow && bsLbtypeDataRow.existsAndNotEmpty("label_temp_code")) {
            return bsLbtypeDataRow.getString("label_temp_code");
        }

        String mesp0082 = bsPhasePrmService.getString(dataRow.getString("org_code"), dataRow.getString("phase_code"), "mesp0082", false);
        if (StringUtils.isNotBlank(mesp0082)) {
            return mesp0082;
        }
        return null;
    }

    /**
     * 检测条码投入模式
     */
    private void checkMoSinMode(DataRow mesMoSinDataRow, DataRow bsMoDataRow) {

        // Applies phase parameter mesp0078, which may contain "1", "2" and "3"; blank skips all
        // checks. The tested quantity is totleQty = sin_lb_qty of already-submitted receipts plus
        // this receipt's sin_lb_qty. With 800 submitted, 300 here and p_qty 1000, mode "2" fails
        // reporting 1000 − 800 = 200 still receivable.
        String orgCode = mesMoSinDataRow.getString("org_code");
        String moCode = mesMoSinDataRow.getString("mo_code");
        String wplanCode = bsMoDataRow.getString("wplan_code");
        String phaseCode = bsMoDataRow.getString("phase_code");

        String mesp0078 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0078", false);
        // 获取模式
        if (StringUtils.isBlank(mesp0078)) {
            return;
        }
        // bom_side 0 counts more material classes in queryUnMtrls and skips the wplan-wide second
        // query.
        int bomSide = bsMoDataRow.getInt("bom_side");

        // 根据库存量+条码投入总量
        BigDecimal storeQty = getStoreQty(bsMoDataRow);
        BigDecimal lpnQty = mesMoSinDataRow.getNumeric("sin_lb_qty");
        BigDecimal totleQty = NumberUtils.add(storeQty, lpnQty);

        BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");

        // 不足时需要控件投入（投入物料数量只能尝试能否满足单侧BOM，当单侧不存在该物料时，才判断是否与wplan_code关联）
        if (mesp0078.contains("1")) {
            // 查出发料不足的物料并返回报错(因为组存在可投入数量大于0 单存在可投入数量小于n的情况所以判断1次不行,需要2次)
            DataRow errMap = null;
            // MESP0084为0时使用nn_qty计算，否则使用tn_qty计算
            int mesp0084 = bsPhasePrmService.getInt(orgCode, bsMoDataRow.getString("phase_code"), "mesp0084", false);

            //1、卡控加限制，只计算单侧件；
            DataTable unMtrls = this.queryUnMtrls(orgCode, moCode, bomSide, totleQty, pQty, mesp0084);

            // The order's own components are checked first; the wplan-wide query runs only when
            // none is short and bom_side is not 0.
            if (!unMtrls.isEmpty()) {
                errMap = unMtrls.get(0);
            } else if (bomSide != 0) {
                //2.非0侧不满足，再使用站位汇总，即A+C面物料一起算。
                unMtrls = this.queryUnMtrls(orgCode, moCode, wplanCode, totleQty, pQty, mesp0084);
                if (unMtrls != null && unMtrls.size() > 0) {
                    errMap = unMtrls.get(0);
                }
            }

            if (errMap != null) {
                String mtrlCode = errMap.getString("mtrl_code");
                BigDecimal mnQty = errMap.getNumeric("mn_qty");
                BigDecimal mpQty = errMap.getNumeric("mp_qty");
                try {
                    // Truncates the required quantity to the QTY column precision for the message.
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                } catch (Exception e) {
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0129", new Object[]{mtrlCode, mpQty, totleQty, mnQty}));
            }
        }

        // 超过时需要报错
        if (mesp0078.contains("2")) {
            // Mode "2": the total may not exceed the order's planned p_qty.
            if (NumberUtils.greater(totleQty, pQty)) {
                // 计算剩余可扫入数量
                BigDecimal canSinQty = NumberUtils.subtract(pQty, storeQty);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0130", new Object[]{moCode, lpnQty, canSinQty}));
            }
        }

        // 超过物料理论总数时报错
        if (mesp0078.contains("3")) {
            // Mode "3": the total may not exceed the sum of t_qty in bs_mo_prog; with no rows the
            // limit is 0.
            BigDecimal totalTqty = this.queryTotalTqty(bsMoDataRow);
            if (NumberUtils.greater(totleQty, totalTqty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0131", new Object[]{moCode, storeQty, lpnQty, totalTqty}));
            }
        }
    }

    /**
     * 查出发料不足的物料
     *
     * @param mesp0084 为0时使用nn_qty计算，否则使用tn_qty计算
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, int bomSide, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        // Lists order components whose required quantity exceeds what was issued in the last six
        // months. Required mn_qty = sum(nn_qty) × totleQty ÷ pQty when mesp0084 is 0, else with
        // tn_qty; issued mp_qty = sum(lpn_init_qty − bk_qty). nn_qty 2000, totleQty 1100 and pQty
        // 1000 need 2200, so with 2100 issued the part is listed. bomSide 0 counts mtrl_spcl 1, 4
        // and 5, other sides only 1.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        // Issues older than six months before server time are ignored.
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        String sql = "select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (\n" +
                " select a.main_code,b.mtrl_code,sum(a.tn_qty) as tn_qty," + (mesp0084 == 0 ? "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty") + " from bs_mn_mtrl a\n" +
                " left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0" + (bomSide == 0 ? " and b.mtrl_spcl in(1,4,5)" : " and b.mtrl_spcl in(1)") + " group by a.main_code, b.mtrl_code) a\n" +
                " left join ( select sum(lpn_init_qty - case when bk_qty is null then 0 else bk_qty end ) mp_qty, main_code from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code and mn_out_date >=:mn_out_date group by main_code ) b\n" +
                " on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end";
        return masterDaoHelper.select(sql, dataRow);
    }

    /**
     * 查出发料不足的物料
     *
     * @param mesp0084  为0时使用nn_qty计算，否则使用tn_qty计算
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, String wplanCode, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        // Same comparison for mtrl_spcl 4 and 5, but the issued quantity comes from other orders'
        // issues, minus bk_qty and overbk_qty, limited to the same wplan_code when one is given.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("wplan_code", wplanCode);
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        String sql = "select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (\n" +
                " select a.main_code, b.mtrl_code, sum(a.tn_qty) as tn_qty," + (mesp0084 == 0 ? "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty") + " from bs_mn_mtrl a\n" +
                " left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0 and b.mtrl_spcl in (4,5) group by a.main_code, b.mtrl_code) a\n" +
                " left join ( select sum(a.lpn_init_qty - case when a.bk_qty is null then 0 else a.bk_qty end ) - sum(case when a.overbk_qty is null then 0 else a.overbk_qty end) mp_qty, main_code from bs_mn_lpn a " +
                " inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code where a.mn_code !=:mo_code and a.mn_out_date >=:mn_out_date" + (StringUtils.isNotBlank(wplanCode) ? " and b.wplan_code =:wplan_code" : "") + " group by main_code ) b\n" +
                " on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end";
        return masterDaoHelper.select(sql, dataRow);
    }

    private void checkMoBomSide(DataRow bsMoDataRow) {
        // Applies only to orders with bom_side 1 or 2 and a wplan_code. A wplan first_bom_side
        // other than 0 requires the opposite side (1 with 2, 2 with 1). Otherwise, if this order's
        // side already has positive mtrl_spcl 4 issues in the wplan over six months, mes.msg.1181
        // is raised; with no such issues, the earliest scheduled wplan order may not have this
        // order's side (mes.msg.1089).
        int bomSide = bsMoDataRow.getInt("bom_side");
        boolean noOverAll = bomSide == 1 || bomSide == 2;
        if (bsMoDataRow.existsAndNotEmpty("wplan_code") && noOverAll) {
            boolean errFlag = false;
            String orgCode = bsMoDataRow.getString("org_code");
            String phaseCode = bsMoDataRow.getString("phase_code");
            String wplanCode = bsMoDataRow.getString("wplan_code");
            DataRow bsWplanDataRow = checkHelper.checkData("bs_wplan", bsMoDataRow, 1L);
            if (!bsWplanDataRow.existsAndIsEmpty("first_bom_side") && bsWplanDataRow.getInt("first_bom_side") != 0) {
                boolean resultOne = bsWplanDataRow.existsAndNotEmpty("first_bom_side") && bsWplanDataRow.getInt("first_bom_side") == 1 && bomSide == 2;
                boolean resultTwo = bsWplanDataRow.getInt("first_bom_side") == 2 && bomSide == 1;
                if (resultOne || resultTwo) {
                    return;
                } else {
                    errFlag = true;
                }
            } else {
                DataRow in = DataRowImpl.create();
                in.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
                in.setString("org_code", orgCode);
                in.setString("phase_code", phaseCode);
                in.setString("wplan_code", wplanCode);

                String pcbSql = "select c.bom_side, sum(a.lpn_init_qty-a.bk_qty ) bk_qty from bs_mn_lpn a\n" +
                        " inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code and b.phase_code =:phase_code\n" +
                        " inner join bs_mo_smt c on b.org_code = c.org_code and b.mo_code = c.mo_code and c.bom_side in (1,2)\n" +
                        " where b.org_code =:org_code and b.wplan_code =:wplan_code and a.mn_out_date >=:mn_out_date and exists (select 1 from bs_mtrl X where x.org_code = a.org_code and a.mtrl_code = x.mtrl_code and x.mtrl_spcl = 4) group by c.bom_side";
                DataTable dataTable = masterDaoHelper.select(pcbSql, in);
                List<DataRow> dataRowList = null;
                if(dataTable.isNotEmpty()) {
                    dataRowList = dataTable.stream().filter(o -> {
                        BigDecimal bkQty = o.getNumeric("bk_qty");
                        return NumberUtils.greater(bkQty, BigDecimal.ZERO);
                    }).collect(Collectors.toList());
                }

                if(dataRowList == null || dataRowList.isEmpty()) {
                    String sql = "select b.mo_code, b.bom_side ,c.pbdate from bs_mo a\n" +
                            " inner join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.bom_side in (1,2)\n" +
                            " left join bs_mo_sched c on a.org_code = c.org_code and a.mo_code = c.mo_code where a.org_code =:org_code and a.wplan_code =:wplan_code and a.phase_code =:phase_code order by c.pbdate";

                    dataTable = masterDaoHelper.select(sql, bsMoDataRow);

                    if (dataTable.isNotEmpty()) {
                        DataRow dataRow = dataTable.get(0);
                        if (bomSide == dataRow.getInt("bom_side")) {
                            String moCode = dataRow.getString("mo_code");
                            // The message names the other side: an order on side 1 reports side
                            // 2's name and the reverse.
                            String bomSideStr = bomSide == 1 ? columnMapHelper.getColumnValueName("bom_side", 2) : columnMapHelper.getColumnValueName("bom_side", 1);
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1089", (Object) moCode, bomSideStr));
                        }
                    }
                } else {
                    long count = dataRowList.stream().filter(o -> {
                        return bomSide == o.getInt("bom_side");
                    }).count();
                    if(count > 0) {
                        // passBomSide is the side opposite the order's, shown in mes.msg.1181.
                        int passBomSide = 0;
                        if(bomSide == 2) {
                            passBomSide = 1;
                        } else {
                            passBomSide = 2;
                        }

                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1181", bsMoDataRow.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", bomSide), columnMapHelper.getColumnValueName("bom_side", passBomSide)));
                    }
                }
            }

            if (errFlag) {
                int passBomSide = 0;
                if(bomSide == 2) {
                    passBomSide = 1;
                } else {
                    passBomSide = 2;
                }

                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1181", bsMoDataRow.getString("mo_code"), columnMapHelper.getColumnValueName("bom_side", bomSide), columnMapHelper.getColumnValueName("bom_side", passBomSide)));
            }

        }
    }

    /**
     * Planned total from bs_mo_prog; 0 when there are no rows or the sum is empty.
     */
    private BigDecimal queryTotalTqty(DataRow bsMoDataRow) {
        String sql = "select sum(t_qty) as t_qty from bs_mo_prog\n" + " where org_code =:org_code and mo_code =:mo_code";

        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        if (null != dataRow && dataRow.existsAndNotEmpty("t_qty")) {
            return dataRow.getNumeric("t_qty");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Sums sin_lb_qty of the order's receipts past sin_stat 1; the receipt being submitted is
     * still in state 1 here, so it is not counted twice. 0 when none.
     */
    private BigDecimal getStoreQty(DataRow bsMoDataRow) {
        String sql = "select sum(mes_mo_sin.sin_lb_qty) sin_lb_qty from mes_mo_sin\n" + " where mes_mo_sin.org_code =:org_code and mes_mo_sin.mo_code =:mo_code and mes_mo_sin.sin_stat > 1 ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);

        BigDecimal storeQty = BigDecimal.ZERO;
        if (null != dataRow && dataRow.existsAndNotEmpty("sin_lb_qty")) {
            storeQty = dataRow.getNumeric("sin_lb_qty");
        }
        return storeQty;
    }

    @ResponseBody
    @RequestMapping(value = "/checkPalletCode", method = RequestMethod.POST)
    public DataRow checkPalletCode(@RequestBody final Params params) {
        // Validates a pallet entered on the receipt screen and returns params. The pallet must be
        // registered, must not be an external label of the selected rows, must relate to their
        // labels and the product, and with WMS on and the pallet used and in the LPN tree it may
        // not be on a submitted receipt, hold stock or sit on an ro_stat 1 WMS receipt.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pallet_code"}, 3L);
        if(params.existsAndNotEmpty("pallet_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1044", messageHelper.getColumn("pallet_code"), params.getString("pallet_code")));
        }

        String orgCode = params.getString("org_code");
        String palletCode = params.getString("pallet_code");
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        DataRow temp = DataRowImpl.create();
        temp.setString("org_code", orgCode);
        temp.setString("lpn", palletCode);
        DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 2561L);

        if (params.existsAndNotEmpty("select_data")) {
            DataTable selectData = params.getObject("select_data", DataTable.class);
            // 检查1
            Set<String> extLbCodeList = selectData.stream().map(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")).collect(Collectors.toSet());
            // The pallet may not also be one of the selected rows' external labels.
            if(extLbCodeList.size() > 0 && extLbCodeList.contains(palletCode)){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1144",palletCode));
            }

            // 检查2（外标输入，检查序列码或者托盘码的数据是否存在该外标中）
            List<DataRowImpl> checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndIsEmpty("ext_lb_code") && mesMoSinLb.existsAndIsEmpty("extlbtype_code")).collect(Collectors.toList());
            // Rows without external label and type: the pallet is checked against the first such
            // row's lb_code.
            if (checkList.size() > 0) {
                temp = DataRowImpl.create();
                temp.setString("ext_lpn", palletCode);
                temp.setString("org_code", orgCode);
                bsLpnCommonService.checkScanExtLpn(temp);

                temp = DataRowImpl.create();
                temp.setString("ext_lpn", palletCode);
                temp.setString("seq_lpn", checkList.get(0).getString("lb_code"));
                temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
            }

            // 校验输入的外标类型是否有托盘在外标类型中
            checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("ext_lb_code") && mesMoSinLb.existsAndNotEmpty("extlbtype_code")).collect(Collectors.toList());
            if (checkList.size() > 0) {
                // Rows with external label and type: one relation check per external type, using
                // the first row's ext_lb_code.
                Map<String, List<DataRowImpl>> sinLbGrp = checkList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("extlbtype_code")));

                for(List<DataRowImpl> list : sinLbGrp.values()) {
                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("org_code", orgCode);
                    bsLpnCommonService.checkScanExtLpn(temp);

                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("seq_lpn", list.get(0).getString("ext_lb_code"));
                    temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                    bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                }
            }

            // 校验跟录入的外标一样是否有托盘在外标里面
            checkList = selectData.stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("ext_lb_code") && mesMoSinLb.existsAndIsEmpty("extlbtype_code")).collect(Collectors.toList());
            if (checkList.size() > 0) {
                Map<String, List<DataRowImpl>> sinLbGrp = checkList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));

                for(List<DataRowImpl> list : sinLbGrp.values()) {
                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("org_code", orgCode);
                    bsLpnCommonService.checkScanExtLpn(temp);

                    temp = DataRowImpl.create();
                    temp.setString("ext_lpn", palletCode);
                    temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
                    // Rows with an external label but no type: extlb_lpn_type 1 relates the pallet
                    // to ext_lb_code, type 2 to the inner lb_code; other types skip the relation
                    // check.
                    if(list.get(0).getInt("extlb_lpn_type") == 1) {
                        temp.setString("seq_lpn", list.get(0).getString("ext_lb_code"));
                        bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                    } else if(list.get(0).getInt("extlb_lpn_type") == 2) {
                        temp.setString("seq_lpn", list.get(0).getString("lb_code"));
                        bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
                    }
                }
            }
        }

        temp = DataRowImpl.create();
        temp.setString("org_code", orgCode);
        temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

        if ("y".equals(bsLpnRegDataRow.getString("is_lpn_used")) && grantHelper.enableWms()) {
            String sql = "select node_path from bs_lpn_tree where lpn =:lpn";
            DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);
            if (null != bsLpnTreeDataRow) {
                sql = "select distinct mes_mo_sin_lb.sin_code\n"
                        + " from mes_mo_sin\n"
                        + " left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code\n"
                        + " where mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.pallet_code =:pallet_code";
                // sin_stat other than 1 means a submitted receipt already holds this pallet;
                // :pallet_code binds from the request.
                DataTable dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    // 托盘正在MES缴库，不能继续录入
                    String sinCode = dataTable.get(0).getString("sin_code");
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897", messageHelper.getColumn("pallet_code"), sinCode));
                }

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsLpnRegDataRow.getString("org_code"));
                dataRow.setString("lpn", bsLpnRegDataRow.getString("lpn"));
                // The node_path prefix plus % matches the pallet's node and every node below it in
                // bs_lpn_tree.
                dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");
                sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
                        + " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
                        + " where  b.node_path like :node_path group by a.lpn_id, a.lpn_type";
                dataRow = masterDaoHelper.selectOne(sql, dataRow);
                // Stock under the pallet: the message depends on the product's mg_type, 1 listing
                // the LPN, 2 the material, 3 material and lot; other values raise nothing.
                if (null != dataRow) {
                    DataRow bsLpnStockDataRow = DataRowImpl.create();
                    bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
                    bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
                    bsLpnStockDataRow.setLong("check_type", 1025L);
                    bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

                    if (bsMtrlDataRow.getInt("mg_type") == 2) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("mtrl_code")));
                    } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("mtrl_code"), bsLpnStockDataRow.getString("lotno")));
                    } else if (bsMtrlDataRow.getInt("mg_type") == 1) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("pallet_code"), palletCode, bsLpnStockDataRow.getString("lpn")));
                    }
                } else {
                    // No stock: refuse when an ro_stat 1 WMS receipt line already uses the pallet
                    // as ext_lpn.
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("ext_lpn", palletCode);
                    sql = "select distinct wms_ro_hd.ro_code from wms_ro_hd\n"
                            + " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
                            + " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        String roCode = dataTable.get(0).getString("ro_code");
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", palletCode, roCode));
                    }
                }
            }
        }
        return params;
    }

    /**
     * 1.入参&数据校验
     * 2.生成外标绑定数据
     * 3.检查&生成批号
     * 4.返回数据
     *
     */
    @ResponseBody
    @RequestMapping(value = "/checkExtlbAutoGen", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow checkExtlbAutoGen(@RequestBody final Params params) {
        // Generates one external box code in a transaction: phase parameters mesp0081 and mesp0082
        // are required, bind_qty is capped at the product pack_qty when mesp0083 is 1, the code is
        // registered unused in bs_lpn_reg, and ext_lb_code, extlb_lpn_type and label_temp_code are
        // returned, plus prod_lotno when lbrule_code is passed.
        DataRow result = DataRowImpl.create();

        // 参数校验
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "bind_qty"}, 3L);
        String orgCode = params.getString("org_code");
        params.getString("mo_code");

        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        String phaseCode = bsMoDataRow.getString("phase_code");

        // 查询产品包装规则参数
        String mesp0081 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0081", false);
        if(StringUtils.isBlank(mesp0081)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219", new Object[]{phaseCode, messageHelper.get("phase_prm_name_key.mesp0081")}));
        }

        // 查询外标模板参数
        String mesp0082 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0082", false);
        if(StringUtils.isBlank(mesp0082)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219", new Object[]{phaseCode, messageHelper.get("phase_prm_name_key.mesp0082")}));
        }

        // 外标绑定数量总包装数判断
        int mesp0083 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0083", false);
        if(mesp0083 == 1) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
            DataRow bsProdDataRow = checkHelper.checkData("vi_bs_prod", dataRow, 1L);
            BigDecimal packQty = bsProdDataRow.getNumeric("pack_qty");
            BigDecimal lbQty = params.getNumeric("bind_qty");
            // pack_qty 50 with bind_qty 60 fails with mes.msg.0218; bind_qty 50 passes.
            if(NumberUtils.less(packQty, lbQty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0218", new Object[]{lbQty, packQty}));
            }
        }

        // 生成外箱码
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("lbrule_code", mesp0081);
        dataRow.setInt("anum", 1);
        dataRow.setString("amo_code", bsMoDataRow.getString("mo_code"));
        dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        dataRow.setString("asystem", "mes");
        // One code (anum 1) from the rule; the first list entry is used.
        List<String> codeList = bsService.bsCrtLbCode(dataRow);
        String code = codeList.get(0);

        DataRow bsLpnRegDto = DataRowImpl.create();
        bsLpnRegDto.setString("org_code", params.getString("org_code"));
        bsLpnRegDto.setString("lpn", code);
        // extlb_code_rule 3 registers lpn_type 2, otherwise 1; the same type is returned as
        // extlb_lpn_type.
        if(params.existsAndNotEmpty("extlb_code_rule") && params.getInt("extlb_code_rule") == 3) {
            bsLpnRegDto.setInt("lpn_type", 2);
        } else {
            bsLpnRegDto.setInt("lpn_type", 1);
        }

        bsLpnRegDto.setInt("lpn_crs_type", 1);
        bsLpnRegDto.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        bsLpnRegDto.setString("sup_code", bsMoDataRow.getString("sup_code"));
        bsLpnRegDto.setString("cust_code", bsMoDataRow.getString("cust_code"));
        bsLpnRegDto.setNumeric("mtrl_qtys", params.getNumeric("bind_qty"));
        bsLpnRegDto.setNumeric("pack_qty", bsMoDataRow.getNumeric("pack_qty"));
        bsLpnRegDto.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
        bsLpnRegDto.setString("is_print", "n");
        bsLpnRegDto.setInt("print_cn", 0);
        bsLpnRegDto.setString("is_lpn_used", "n");
        bsLpnRegDto.setString("is_rma", "n");
        bsLpnRegDto.setInt("lpn_use_type", 0);
        bsLpnRegDto.setInt("lpn_nest_type", 0);
        bsLpnRegDto.setInt("lpn_loc_stat", 1);
        bsLpnRegDto.setInt("reg_src_type", 2);
        masterDaoHelper.insertTable("bs_lpn_reg", bsLpnRegDto);

        result.setString("ext_lb_code", code);
        result.setInt("extlb_lpn_type", bsLpnRegDto.getInt("lpn_type"));
        result.setString("label_temp_code", mesp0082);

        // 生成产品批号
        if(params.existsAndNotEmpty("lbrule_code")) {
            // A lot number is drawn from the caller's lbrule_code the same way as the box code.
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("lbrule_code", params.getString("lbrule_code"));
            dataRow.setInt("anum", 1);
            dataRow.setString("amo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("asystem", "mes");
            codeList = bsService.bsCrtLbCode(dataRow);
            result.setString("prod_lotno", codeList.get(0));
        }

        return result;
    }

	/**
	 * 通过扫码校验外标
	 */
	@ResponseBody
	@RequestMapping(value = "/checkExtlbByScan", method = RequestMethod.POST)
	public DataRow checkExtlbByScan(@RequestBody final Params params) {

		// Validates a scanned external label against the selected rows. Rule 2 expects a
		// registered LPN: a type 2 box must relate to the first selected label and, under WMS, be
		// free; other types must be unused, match product and customer and hold no stock. Rule 3
		// expects a new code that is unregistered, free and valid for the label type's rule. Both
		// end with the template and quantity checks.
		DataRow result = DataRowImpl.create();

		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "bind_qty", "ext_lb_code", "select_data" },
				3L);

		// Rules 2 and 3 have their own branches; any other value goes straight to the shared
		// checks at the end.
		Integer extlbCodeRule = params.getInt("extlb_code_rule");// 获取外标校验规则

		String orgCode = params.getString("org_code");
		// 扫码获取的外标id
		String extLbCode = params.getString("ext_lb_code");

		DataTable selectData = params.getObject("select_data", DataTable.class);

		Set<String> lbTypeCodeSet = selectData.stream().map(data -> data.getString("lbtype_code"))
				.collect(Collectors.toSet());

		List<String> lbCodeList = selectData.stream().map(data -> data.getString("lb_code"))
				.collect(Collectors.toList());

		// 校验扫码页面是否重复
		if (lbCodeList.contains(extLbCode)) {
			// The scanned code may not be one of the inner labels already selected.
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1195", extLbCode));
		}

		List<String> lbTypeCodeList = new ArrayList<>(lbTypeCodeSet);
		// Label type of one selected row, in set order, compared with findLbtype's type 0 entry.
		String curLbTypeCode = lbTypeCodeList.get(0);

		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);

		if (extlbCodeRule == 2) {

			boolean isTf = false;
			boolean one2one = false;
			boolean tfAfterInStock = false;
			// findLbtype reads store_code and store_type from these params and may overwrite
			// before_date, after_date, type, lb_code and lbtype_code in them.
			DataTable tfDataTable = findLbtype(params);

			if (tfDataTable.isNotEmpty()) {
				List<DataRowImpl> list = tfDataTable.stream().filter(dataRow -> dataRow.getInt("type") == 0)
						.collect(Collectors.toList());
				// tfAfterInStock: the selected rows carry the order's current receivable label
				// type; isTf and one2one come from the type 1 transfer row.
				if (list.size() > 0 && curLbTypeCode.equals(list.get(0).getString("lbtype_code"))) {
					tfAfterInStock = true;
				}

				list = tfDataTable.stream().filter(dataRow -> dataRow.getInt("type") == 1).collect(Collectors.toList());
				if (list.size() > 0) {
					isTf = true;
					if ("y".equals(list.get(0).getString("one2one"))) {
						one2one = true;
					}
				}
			}

			DataRow temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("lpn", extLbCode);
			// The registration must pass checkData; lpn_type 2 treats the scan as a box, anything
			// else as a label.
			DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 513L);

			temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
			DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

			// 外标包装箱
			if (bsLpnRegDataRow.getInt("lpn_type") == 2) {

				// Box branch: the box must pass the scan check and relate to the first selected
				// label and the product.
				temp = DataRowImpl.create();
				temp.setString("ext_lpn", extLbCode);
				temp.setString("org_code", orgCode);
				bsLpnCommonService.checkScanExtLpn(temp);

				temp = DataRowImpl.create();
				temp.setString("ext_lpn", extLbCode);
				temp.setString("seq_lpn", selectData.get(0).getString("lb_code"));
				temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);

				if ("y".equals(bsLpnRegDataRow.getString("is_lpn_used")) && grantHelper.enableWms()) {

					String sql = "select node_path from bs_lpn_tree where lpn=:lpn";
					DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);

					if (null != bsLpnTreeDataRow) {

						// Here a receipt still in sin_stat 1 that holds the code as ext_lb_code
						// blocks the scan.
						sql = "select distinct mes_mo_sin_lb.sin_code\n"
								+ " from mes_mo_sin\n"
								+ " left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code\n"
								+ " where mes_mo_sin.sin_stat = 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";
						DataTable dataTable = masterDaoHelper.select(sql, temp);

						if (dataTable.isNotEmpty()) {
							String sinCode = dataTable.get(0).getString("sin_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
									messageHelper.getColumn("ext_lb_code"), sinCode));
						} else {
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", bsLpnRegDataRow.getString("org_code"));
							dataRow.setString("lpn", bsLpnRegDataRow.getString("lpn"));
							// 路径前缀作为绑定参数传入
							dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");

							sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
									+ " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
									+ " where b.node_path like :node_path"
									+ " group by a.lpn_id, a.lpn_type";

							dataRow = masterDaoHelper.selectOne(sql, dataRow);

							if (null != dataRow) {
								DataRow bsLpnStockDataRow = DataRowImpl.create();
								bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
								bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
								bsLpnStockDataRow.setLong("check_type", 1025L);
								bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

								if (bsMtrlDataRow.getInt("mg_type") == 2) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code")));
								} else if (bsMtrlDataRow.getInt("mg_type") == 3) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code"),
													bsLpnStockDataRow.getString("lotno")));
								} else if (bsMtrlDataRow.getInt("mg_type") == 1) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("lpn")));
								}
							} else {
								dataRow = DataRowImpl.create();
								dataRow.setString("org_code", orgCode);
								dataRow.setString("ext_lpn", extLbCode);
								sql = "select distinct wms_ro_hd.ro_code\n"
										+ " from wms_ro_hd\n"
										+ " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
										+ " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";

								dataTable = masterDaoHelper.select(sql, dataRow);

								if (dataTable.isNotEmpty()) {
									String roCode = dataTable.get(0).getString("ro_code");
									throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", extLbCode, roCode));
								}
							}
						}
					}
				}
			} else {
				// A label scan is refused when the selected rows are the post-transfer type and
				// the transfer is not one to one.
				if (tfAfterInStock && isTf && !one2one) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("lpn", extLbCode);
					dataRow.setInt("lpn_type", 1);
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_type"));
				}

				// The label must still be unused, with is_lpn_used exactly "n".
				if (!"n".equals(bsLpnRegDataRow.getString("is_lpn_used"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181", extLbCode));
				} else {

					// Without WMS, a submitted receipt holding the code as ext_lb_code blocks the
					// scan.
					if (!grantHelper.enableWms()) {

						temp = DataRowImpl.create();
						temp.setString("org_code", orgCode);
						temp.setString("ext_lpn", extLbCode);
						String sql = "select distinct mes_mo_sin_lb.sin_code"
								+ " from mes_mo_sin left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code"
								+ " where  mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";

						DataTable dataTable = masterDaoHelper.select(sql, temp);

						if (dataTable.isNotEmpty()) {
							String sinCode = dataTable.get(0).getString("sin_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
									messageHelper.getColumn("ext_lb_code"), sinCode));
						}

					}

					// Product and customer mismatches are checked only when both sides have a
					// value.
					if (bsLpnRegDataRow.existsAndNotEmpty("mtrl_code") && bsMoDataRow.existsAndNotEmpty("prod_code")
							&& !StringUtils.equals(bsLpnRegDataRow.getString("mtrl_code"),
									bsMoDataRow.getString("prod_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1076", extLbCode,
								bsLpnRegDataRow.getString("mtrl_code"), bsMoDataRow.getString("mo_code"),
								bsMoDataRow.getString("prod_code")));
					}

					if (bsLpnRegDataRow.existsAndNotEmpty("cust_code") && bsMoDataRow.existsAndNotEmpty("cust_code")
							&& !StringUtils.equals(bsLpnRegDataRow.getString("cust_code"),
									bsMoDataRow.getString("cust_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1077", extLbCode,
								bsLpnRegDataRow.getString("cust_code"), bsMoDataRow.getString("mo_code"),
								bsMoDataRow.getString("cust_code")));
					}
				}

				// 扫码内标签
				String sql = "select 1 from bs_lpn_stock where lpn =:lpn";

				// Any bs_lpn_stock row for the scanned lpn means it is already in stock.
				if (masterDaoHelper.hasData(sql, bsLpnRegDataRow)) {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0180", bsLpnRegDataRow.getString("lpn")));
				}
			}

			result.setInt("extlb_lpn_type", bsLpnRegDataRow.getInt("lpn_type"));
		}
		// 新标签号生成外标
		else if (extlbCodeRule == 3) {

			DataRow temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("lpn", extLbCode);
			// With check type 0 an unregistered code gives null; a registered code is refused with
			// mes.msg.1194.
			DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 0L);
			if (null != bsLpnRegDataRow) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1194",
					bsLpnRegDataRow.getString("lpn"), bsLpnRegDataRow.getString("org_code")));
			}

			temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("ext_lpn", extLbCode);
			String sql = "select distinct mes_mo_sin_lb.sin_code"
					+ " from mes_mo_sin left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code"
					+ " where  mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";
			DataTable dataTable = masterDaoHelper.select(sql, temp);
			if (dataTable.isNotEmpty()) {
				String sinCode = dataTable.get(0).getString("sin_code");
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
						messageHelper.getColumn("ext_lb_code"), sinCode));
			}

			//wms表校验
			if (grantHelper.enableWms()) {
				// With WMS on, the new code may hold no stock, and if it sits in the LPN tree,
				// neither may its subtree nor may an ro_stat 1 WMS receipt use it.
				temp = DataRowImpl.create();
				temp.setString("org_code", orgCode);
				temp.setString("lpn", extLbCode);
				sql = "select 1 from bs_lpn_stock where lpn =:lpn";
				if (masterDaoHelper.hasData(sql, temp)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", temp.getString("lpn")));
				}

				sql = "select node_path from bs_lpn_tree where lpn=:lpn";
				DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, temp);
				if (null != bsLpnTreeDataRow) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", temp.getString("org_code"));
					dataRow.setString("lpn", temp.getString("lpn"));
					// 路径前缀作为绑定参数传入
					dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");

					sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
							+ " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
							+ " where b.node_path like :node_path"
							+ " group by a.lpn_id, a.lpn_type";

					dataRow = masterDaoHelper.selectOne(sql, dataRow);

					if (null != dataRow) {
						temp = DataRowImpl.create();
						temp.setString("org_code", orgCode);
						temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
						DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

						DataRow bsLpnStockDataRow = DataRowImpl.create();
						bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
						bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
						bsLpnStockDataRow.setLong("check_type", 1025L);
						bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

						if (bsMtrlDataRow.getInt("mg_type") == 2) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code")));
						} else if (bsMtrlDataRow.getInt("mg_type") == 3) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code"),
									bsLpnStockDataRow.getString("lotno")));
						} else if (bsMtrlDataRow.getInt("mg_type") == 1) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("lpn")));
						}
					} else {
						dataRow = DataRowImpl.create();
						dataRow.setString("org_code", orgCode);
						dataRow.setString("ext_lpn", extLbCode);
						sql = "select distinct wms_ro_hd.ro_code\n"
								+ " from wms_ro_hd\n"
								+ " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
								+ " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";

						dataTable = masterDaoHelper.select(sql, dataRow);
						if (dataTable.isNotEmpty()) {
							String roCode = dataTable.get(0).getString("ro_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", extLbCode, roCode));
						}
					}
				}
			}

			// 终极外标校验
			DataRow bsLbtypeDataRow = new DataRowImpl();
			bsLbtypeDataRow.setString("model_code", "bs_lbtype");
			bsLbtypeDataRow.setString("org_code", params.getString("org_code"));
			bsLbtypeDataRow.setString("lbtype_code", params.getString("lbtype_code"));
			bsLbtypeDataRow.setLong("check_type", 1L);
			// The label type from params lbtype_code must pass checkData; when it defines
			// olbrule_code the scanned code is validated against that rule by bsCheckOllabel.
			bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
			if (bsLbtypeDataRow.existsAndNotEmpty("olbrule_code")) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("aorg_code", params.getString("org_code"));
				dataRow.setString("aolbrule_code", bsLbtypeDataRow.getString("olbrule_code"));
				dataRow.setString("alabel_id", extLbCode);
				bsService.bsCheckOllabel(dataRow);
			}

			// 外标登记
			if (params.existsAndNotEmpty("reg_lpn") && "y".equals(params.getString("reg_lpn"))) {
				// reg_lpn "y" registers the code in bs_lpn_reg as an unused type 1 LPN with the
				// order's product, customer and sku.
				DataRow bsLpnRegDto = DataRowImpl.create();
				bsLpnRegDto.setString("org_code", params.getString("org_code"));
				bsLpnRegDto.setString("lpn", extLbCode);
				bsLpnRegDto.setInt("lpn_type", 1);
				bsLpnRegDto.setInt("lpn_crs_type", 1);
				bsLpnRegDto.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
				bsLpnRegDto.setString("sup_code", bsMoDataRow.getString("sup_code"));
				bsLpnRegDto.setString("cust_code", bsMoDataRow.getString("cust_code"));
				bsLpnRegDto.setNumeric("mtrl_qtys", params.getNumeric("bind_qty"));
				bsLpnRegDto.setNumeric("pack_qty", bsMoDataRow.getNumeric("pack_qty"));
				bsLpnRegDto.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
				bsLpnRegDto.setString("is_print", "n");
				bsLpnRegDto.setInt("print_cn", 0);
				bsLpnRegDto.setString("is_lpn_used", "n");
				bsLpnRegDto.setString("is_rma", "n");
				bsLpnRegDto.setInt("lpn_use_type", 0);
				bsLpnRegDto.setInt("lpn_nest_type", 0);
				bsLpnRegDto.setInt("lpn_loc_stat", 1);
				bsLpnRegDto.setInt("reg_src_type", 2);
				masterDaoHelper.insertTable("bs_lpn_reg", bsLpnRegDto);
			}

			result.setInt("extlb_lpn_type", 1);
		}

		// Every rule ends here: the template parameter is required and returned with the scanned
		// code.
		String mesp0082 = bsPhasePrmService.getString(orgCode, bsMoDataRow.getString("phase_code"), "mesp0082", false);
		if (StringUtils.isBlank(mesp0082)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219", bsMoDataRow.getString("phase_code"),
					messageHelper.get("phase_prm_name_key.mesp0082")));
		}

		// 获取生产阶段分批生产校验外标数量是否小于标准包装
		int mesp0083 = bsPhasePrmService.getInt(orgCode, bsMoDataRow.getString("phase_code"), "mesp0083", false);
		// Same cap as in checkExtlbAutoGen: with mesp0083 = 1, bind_qty may not exceed the product
		// pack_qty.
		if (mesp0083 == 1) {
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", params.getString("org_code"));
			dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
			DataRow bsProdDataRow = checkHelper.checkData("vi_bs_prod", dataRow, 1L);

			BigDecimal packQty = bsProdDataRow.getNumeric("pack_qty");
			BigDecimal lbQty = params.getNumeric("bind_qty");
			if (NumberUtils.less(packQty, lbQty)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0218", lbQty, packQty));
			}
		}

		result.setString("ext_lb_code", extLbCode);
		result.setString("label_temp_code", mesp0082);

		return result;
	}

    /**
     * 打印包装标签
     *
     * @param params params
     * @return dataRow
     */
    @ResponseBody
    @RequestMapping(value = "/printPackLb", method = RequestMethod.POST)
    public DataRow printPackLb(@RequestBody final Params params) {
        // Builds print data for the selected rows' external labels and returns params with
        // print_datas, label_temp_code from mesp0082, prt_tool_type and, for tool types 1 and 4,
        // the template bytes.
        checkHelper.checkParams(params, new String[] {"mo_code", "org_code", "select_data"}, 3L);
        DataRow customerInParams = DataRowImpl.create();
        // Copy of the request as received, taken before params gets print fields; it goes to the
        // print interceptor.
        customerInParams.addAll(params);

        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);

        String mesp0082 = bsPhasePrmService.getString(params.getString("org_code"),
            bsMoDataRow.getString("phase_code"), "mesp0082", true);
        if (StringUtils.isBlank(mesp0082)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219",
                new Object[] {bsMoDataRow.getString("phase_code"), messageHelper.get("phase_prm_name_key.mesp0082")}));
        }

        Set<String> extLbCodeList;
        Set<String> extlbtypeCodeList;
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        // Each distinct external code yields one print row; when any row has extlbtype_code,
        // labels are matched through new_lb_code, otherwise grouped by ext_lb_code.
        extLbCodeList = selectDataTable.stream().map(selectData -> selectData.getString("ext_lb_code"))
            .collect(Collectors.toSet());
        extlbtypeCodeList = selectDataTable.stream()
            .filter(selectData -> selectData.existsAndNotEmpty("extlbtype_code"))
            .map(selectData -> selectData.getString("extlbtype_code")).collect(Collectors.toSet());

        String sql;

        Map<String, List<DataRowImpl>> mesMoSinLbByMoCode;
        mesMoSinLbByMoCode = selectDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString(
            "mo_code")));

        // Full mes_mo_lb rows of the selected labels, per order and 500 codes at a time, inside
        // the main order's created_date window.
        sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.sku_code, "
            + "mml.prod_lotno, mml.lbtype_code, mml.lb_grp, mml.tmp_lb_grp, mml.mo_tpwp_id, mml.dev_code, "
            + "mml.wu_code, mml.lbwp_pbdate, mml.lbwp_pedate, mml.wp_rs, mml.ng_judge_type, mml.next_mo_tpwp_id, "
            + "mml.is_tf_lb, mml.new_lbtype_code, mml.new_lb_code, mml.src_lb_code, mml.src_mo_code, "
            + "mml.src_lb_type, mml.is_split_lb, mml.wp_rp_qty, mml.wp_mj_qty, mml.wp_sp_qty, "
            + "mml.wp_rw_qty, mml.wp_pt_qty, mml.cur_wvalue, mml.et_side, mml.track_num, "
            + "mml.lbwp_id, mml.bat_lbwp_id, mml.rma_code, mml.is_wp_cmp, mml.is_chg_lb, mml.chg_mo_code, "
            + "mml.chglb_user, mml.is_sdcl, mml.sd_cl_user, mml.is_cpx_pack, mml.pallet_code, mml.rework_tp_code, "
            + "mml.org_lb_code\n"
            + " from mes_mo_lb mml\n"
            + " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) "
            + "and mml.created_date between :before_date and :after_date ";
        List<DataRowImpl> allMesMoLbList;
        allMesMoLbList = new ArrayList<>();
        for (Map.Entry<String, List<DataRowImpl>> entry : mesMoSinLbByMoCode.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> mesMoLbList = entry.getValue();

            List<String> lbCodeList = mesMoLbList.stream().map(selectData -> selectData.getString("lb_code"))
                .collect(Collectors.toList());
            // query the labels in batches of 500 codes
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", moCode);
                dataRow.setObject("lb_code", grp);
                dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                DataTable curDataTable = masterDaoHelper.select(sql, dataRow);

                allMesMoLbList.addAll(curDataTable.getRows());
            }
        }

        // Screen values override stored sku_code and prod_lotno for the same order and label.
        for (DataRow mesMoLb : allMesMoLbList) {
            for (DataRow selectData : selectDataTable.getRows()) {
                if (mesMoLb.getString("lb_code").equals(selectData.getString("lb_code"))
                    && mesMoLb.getString("mo_code").equals(selectData.getString("mo_code"))) {
                    mesMoLb.setString("sku_code", selectData.getString("sku_code"));
                    mesMoLb.setString("prod_lotno", selectData.getString("prod_lotno"));
                    break;
                }
            }
        }

        // Remaining blanks take request prod_sku_code or prod_lotno, else the order's values; the
        // selected rows get the same fallback below.
        for (DataRow mesMoLb : allMesMoLbList) {
            if (mesMoLb.existsAndIsEmpty("sku_code")) {
                if (params.existsAndNotEmpty("prod_sku_code")) {
                    mesMoLb.setString("sku_code", params.getString("prod_sku_code"));
                } else {
                    mesMoLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                }
            }
            if (mesMoLb.existsAndIsEmpty("prod_lotno")) {
                if (params.existsAndNotEmpty("prod_lotno")) {
                    mesMoLb.setString("prod_lotno", params.getString("prod_lotno"));
                } else {
                    mesMoLb.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
                }
            }
        }

        for (DataRow mesMoLb : allMesMoLbList) {
            mesMoLb.setString("prod_sku_code", mesMoLb.getString("sku_code"));
        }

        for (DataRow selectData : selectDataTable.getRows()) {
            if (selectData.existsAndIsEmpty("sku_code")) {
                if (params.existsAndNotEmpty("prod_sku_code")) {
                    selectData.setString("sku_code", params.getString("prod_sku_code"));
                } else {
                    selectData.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                }
            }
            if (selectData.existsAndIsEmpty("prod_lotno")) {
                if (params.existsAndNotEmpty("prod_lotno")) {
                    selectData.setString("prod_lotno", params.getString("prod_lotno"));
                } else {
                    selectData.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
                }
            }
        }

        for (DataRow selectData : selectDataTable.getRows()) {
            selectData.setString("prod_sku_code", selectData.getString("sku_code"));
        }

        DataTable printDataTable;
        printDataTable = new DataTable();

        // Transfer case: the external code is a mes_mo_lb label of the main order; its stored row
        // plus product and customer fields form the print row, lb_qty sums labels whose
        // new_lb_code is that code, and each such label gets seq 1, 2, ... in print_table_datas.
        if (extlbtypeCodeList.size() > 0) {
            Map<String, List<DataRowImpl>> mesMoLbByExtLbCode;
            mesMoLbByExtLbCode = allMesMoLbList.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("new_lb_code")));

            params.setDate("before_date", bsMoDataRow.getDate("created_date"));
            params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            for (String extLbCode : extLbCodeList) {
                params.setString("lb_code", extLbCode);
                sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.sku_code, "
                    + "mml.prod_lotno, mml.lbtype_code, mml.lb_grp, mml.tmp_lb_grp, mml.mo_tpwp_id, mml.dev_code, "
                    + "mml.wu_code, mml.lbwp_pbdate, mml.lbwp_pedate, mml.wp_rs, mml.ng_judge_type, "
                    + "mml.next_mo_tpwp_id, "
                    + "mml.is_tf_lb, mml.new_lbtype_code, mml.new_lb_code, mml.src_lb_code, mml.src_mo_code, "
                    + "mml.src_lb_type, mml.is_split_lb, mml.wp_rp_qty, mml.wp_mj_qty, mml.wp_sp_qty, "
                    + "mml.wp_rw_qty, mml.wp_pt_qty, mml.cur_wvalue, mml.et_side, mml.track_num, "
                    + "mml.lbwp_id, mml.bat_lbwp_id, mml.rma_code, mml.is_wp_cmp, mml.is_chg_lb, mml.chg_mo_code, "
                    + "mml.chglb_user, mml.is_sdcl, mml.sd_cl_user, mml.is_cpx_pack, mml.pallet_code, "
                    + "mml.rework_tp_code, "
                    + "mml.org_lb_code\n"
                    + " from mes_mo_lb mml\n"
                    + " where mml.org_code =:org_code and mml.mo_code =:mo_code "
                    + "and mml.lb_code =:lb_code and mml.created_date between :before_date and :after_date";
                // The stored external label row is merged into the print row with addAll.
                DataRow extLbDataRow = masterDaoHelper.selectOne(sql, params);

                DataRowImpl printDataRow;
                printDataRow = new DataRowImpl();
                printDataRow.addAll(extLbDataRow);

                printDataRow.addAll(BsUtils.deepCopyColumnValueRow(bsMoDataRow,
                    new String[] {"prod_code", "prod_name", "prod_desc", "cust_code", "cust_name"}));
                printDataRow.setString("ext_lb_code", extLbCode);

                List<DataRowImpl> mesMoLbList = mesMoLbByExtLbCode.get(extLbCode);
                if (mesMoLbList != null && mesMoLbList.size() > 0) {
                    DataRow firstDataRow = mesMoLbList.get(0);
                    printDataRow.setString("sku_code", firstDataRow.getString("sku_code"));
                    printDataRow.setString("prod_sku_code", firstDataRow.getString("prod_sku_code"));
                    printDataRow.setString("prod_lotno", firstDataRow.getString("prod_lotno"));

                    List<BigDecimal> lbQtyList;
                    lbQtyList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getNumeric("lb_qty"))
                        .collect(Collectors.toList());
                    // Inner labels of 20, 20 and 10 print lb_qty 50.
                    BigDecimal lbQty = lbQtyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    printDataRow.setNumeric("lb_qty", lbQty);

                    long seq = 0L;
                    List<Map> printTableDatas = new ArrayList<>(mesMoLbList.size());

                    for (DataRow dataRow : mesMoLbList) {
                        seq++;
                        dataRow.setLong("seq", seq);

                        Map map = new HashMap<>();
                        map.putAll(dataRow.asMap());

                        printTableDatas.add(dataRow.asMap());
                    }

                    printDataRow.setObject("print_table_datas", printTableDatas);
                }

                printDataTable.add(printDataRow);
            }
        } else {
            // Plain case: the print row starts from the registration's created_date in bs_lpn_reg
            // plus order fields; lb_qty sums stored mes_mo_lb quantities of the selected labels
            // under that external code.
            Map<String, List<DataRowImpl>> mesMoLbByExtLbCode = selectDataTable.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            for (String extLbCode : extLbCodeList) {
                params.setString("lpn", extLbCode);
                sql = "select created_date from bs_lpn_reg where org_code =:org_code and lpn =:lpn";
                DataRow bsLpnRegDataRow = masterDaoHelper.selectOne(sql, params);

                DataRowImpl printDataRow;
                printDataRow = new DataRowImpl();
                printDataRow.addAll(bsLpnRegDataRow);
                printDataRow.addAll(BsUtils.deepCopyColumnValueRow(bsMoDataRow, new String[] {"org_code", "mo_code",
                    "prod_code", "prod_name", "prod_desc", "cust_code", "cust_name"}));
                printDataRow.setString("ext_lb_code", extLbCode);
                printDataRow.setString("lpn", extLbCode);

                List<DataRowImpl> mesMoLbList = mesMoLbByExtLbCode.get(extLbCode);
                if (mesMoLbList.size() > 0) {
                    DataRow firstDataRow = mesMoLbList.get(0);
                    printDataRow.setString("sku_code", firstDataRow.getString("sku_code"));
                    printDataRow.setString("prod_sku_code", firstDataRow.getString("prod_sku_code"));
                    printDataRow.setString("prod_lotno", firstDataRow.getString("prod_lotno"));
                    List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code"))
                        .collect(Collectors.toList());
                    List<DataRowImpl> temp = allMesMoLbList.stream()
                        .filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code")))
                        .collect(Collectors.toList());
                    BigDecimal lbQty = temp.stream().map(mesMoLb -> mesMoLb.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    printDataRow.setNumeric("lb_qty", lbQty);

                    long seq = 0L;
                    List<Map> printTableDatas = new ArrayList<>(mesMoLbList.size());

                    for (DataRow dataRow : temp) {
                        seq++;
                        dataRow.setLong("seq", seq);

                        Map map = new HashMap<>();
                        map.putAll(dataRow.asMap());

                        printTableDatas.add(map);
                    }

                    printDataRow.setObject("print_table_datas", printTableDatas);
                }

                printDataTable.add(printDataRow);
            }
        }

        params.setObject("print_datas", printDataTable);

        params.setString("label_temp_code", mesp0082);

        DataRow labelTempParam = DataRowImpl.create();
        labelTempParam.setString("label_temp_code", mesp0082);

        DataRow tempDb = checkHelper.checkData("bs_label_temp", labelTempParam, 9L);
        // print_method 1 is allowed only with template tool types 0 or 1; other types raise
        // bs.msg.0963 naming the tool type.
        boolean flag = 1 == params.getInt("print_method")
            && 1 != tempDb.getInt("prt_tool_type")
            && 0 != tempDb.getInt("prt_tool_type");
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0963",
                new Object[] {params.getString("label_temp_code"),
                    columnMapHelper.getColumnValueName("prt_tool_type", tempDb.getInt("prt_tool_type"))}));
        }

        // Tool types 1 and 4 also need the template file, passed as att_data bytes.
        if (1 == tempDb.getInt("prt_tool_type")
            || 4 == tempDb.getInt("prt_tool_type")) {
            DataRow labelTempDataRow = bsService.getLabelTempData(params);
            params.setObject("label_temp_data", labelTempDataRow.getBytes("att_data"));
        }
        params.setInt("prt_tool_type", tempDb.getInt("prt_tool_type"));

        // The interceptor receives the original request copy with cur_uri and the response params.
        customerInParams.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(
            () -> mesServiceIntercept.mesGetWebPrintDataApi(customerInParams, params));

        return params;
    }

    /**
     * 更新打印信息
     *
     * @param params params
     * @return dataRow
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // Raises print counters per selected label: a bs_lpn_reg entry with that lpn gets is_print
        // "y", print_by, print_date and print_cn + 1; otherwise a matching mes_mo_lb row gets
        // is_print, print_user, print_date and print_times + 1. Codes found in neither are
        // skipped.
        checkHelper.checkParams(params, new String[] {"select_data"}, 3L);

        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        List<DataRow> bsLpnRegList = new ArrayList<>(selectDataTable.size());
        List<DataRow> mesMoLbList = new ArrayList<>(selectDataTable.size());

        for (DataRow selectData : selectDataTable.getRows()) {
            String orgCode = selectData.getString("org_code");
            // The selected row's lb_code is used as the printed code, external or inner.
            String extLbCode = selectData.getString("lb_code");

            DataRow bsLpnRegDataRow = DataRowImpl.create();
            bsLpnRegDataRow.setString("org_code", orgCode);
            bsLpnRegDataRow.setString("lpn", extLbCode);

            String sql = "select org_code, lpn, is_print, print_by, print_date, print_cn from bs_lpn_reg\n"
                + " where org_code =:org_code and lpn =:lpn";
            bsLpnRegDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);

            if (null != bsLpnRegDataRow) {
                DataRow updateRow = DataRowImpl.create();

                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, bsLpnRegDataRow,
                    new String[] {"org_code", "lpn", "is_print", "print_by", "print_cn"});

                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                // print_cn 2 becomes 3.
                updateRow.setObject("print_cn", bsLpnRegDataRow.getLong("print_cn") + 1L);

                bsLpnRegList.add(updateRow);
            } else {
                sql = "select org_code, mo_code, lb_code, is_print, print_user, print_date, print_times\n"
                    + " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow mesMoLbDataRow = masterDaoHelper.selectOne(sql, selectData);

                if (null != mesMoLbDataRow) {
                    DataRow updateRow = DataRowImpl.create();

                    BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mesMoLbDataRow,
                        new String[] {"org_code", "mo_code", "lb_code", "is_print", "print_user", "print_times"});

                    updateRow.setObject("is_print", "y");
                    updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                    updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                    updateRow.setObject("print_times", mesMoLbDataRow.getLong("print_times") + 1L);

                    mesMoLbList.add(updateRow);
                }
            }
        }

        if (bsLpnRegList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_reg", bsLpnRegList);
        }

        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);
        }

        return DataRowImpl.create();
    }

    /**
     * Submit operation of the model; delegates to the inherited internalSubmit.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    protected void submitRow(DataRow params, DataRow mesMoSin) {

        // Submits one receipt: SKU rule, state 1 check, phase 5 shortage write-back, no active
        // bs_rc reception, detail reload, per-order reception registration, whole-box sn lists,
        // rma codes, quantity and BOM side checks, interceptor, material close-out, then WMS
        // documents or bs_queue rows, and last the header update to sin_stat 2 or 3.
        String orgCode = mesMoSin.getString("org_code");
        String sinCode = mesMoSin.getString("sin_code");
        String moCode = mesMoSin.getString("mo_code");

        //订单头信息
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSin, 513L);
        DataRow bsMtrlDataRow = DataRowImpl.create();
        bsMtrlDataRow.setString("org_code", bsMoDataRow.getString("org_code"));
        bsMtrlDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMtrlDataRow, 1L);
        //物料启用细码且工单无固定工作模式时，mo_sin必须指定prod_sku_code
        if ("y".equals(bsMtrlDataRow.getString("is_use_sku")) && "n".equals(bsMoDataRow.getString("exists_fixed_mpwork"))) {
            // Material with is_use_sku "y" on an order with exists_fixed_mpwork "n" needs
            // prod_sku_code on the receipt.
            if (mesMoSin.existsAndIsEmpty("prod_sku_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1206", new Object[]{sinCode}));
            }
        }

        //获取单证信息，判断状态是否为新建状态
        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("sin_code", sinCode);
        in.setDate("before_date", bsMoDataRow.getDate("created_date"));
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code, prod_sku_code, prod_lotno, created_date\n" +
                " from mes_mo_sin where org_code =:org_code and sin_code =:sin_code and created_date between :before_date and :after_date";
        // Reloads the stored header inside the order's window; its own created_date then bounds
        // the detail queries.
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, in);
        mesMoSinDataRow.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        mesMoSinDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        //状态不为新建，则不予保存
        if (mesMoSinDataRow.getInt("sin_stat") != 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0126", new Object[]{sinCode}));
        }
        // Shortages are deducted from mes_mo_lb and recorded before the receipt leaves state 1.
        updateLackData(bsMoDataRow, mesMoSinDataRow);
        //记录是否已存在有效点收记录
        in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("rc_range_value", moCode);
        // A bs_rc with rc_stat 1, rc_type 0 and range item 3 equal to this order blocks submit
        // with mes.msg.0127.
        sql = "select bs_rc.rc_code from bs_rc\n" +
                " left join bs_rc_range on bs_rc.org_code = bs_rc_range.org_code and bs_rc.rc_code = bs_rc_range.rc_code\n" +
                " where bs_rc.org_code =:org_code and bs_rc.rc_stat = 1 and bs_rc.rc_type = 0  and bs_rc_range.rc_range_item = 3 and bs_rc_range.rc_range_value =:rc_range_value";
        DataTable bsRcDataTable = masterDaoHelper.select(sql, in);
        if (bsRcDataTable.isNotEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0127", new Object[]{moCode, bsRcDataTable.get(0).getString("rc_code")}));
        }

        //修改mes_mo_sin中的状态及sin_scfm_code
        DataRow update = DataRowImpl.create();
        // Header update built now and written last; sin_scfm_code defaults to a fresh UUID and may
        // be replaced by the WMS confirmation code.
        update.setObject("old_org_code", mesMoSin.getObject("org_code"));
        update.setObject("old_sin_code", mesMoSin.getObject("sin_code"));
        update.setObject("old_sin_stat", mesMoSin.getObject("sin_stat"));
        update.setInt("sin_stat", 2);
        update.setObject("old_sin_scfm_code", mesMoSin.getObject("sin_scfm_code"));
        update.setString("sin_scfm_code", uuidHelper.next());

        in = DataRowImpl.create();
        in.setString("org_code", mesMoSin.getString("org_code"));
        in.setString("sin_code", mesMoSin.getString("sin_code"));
        in.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataTable mesMoSinLbDataTable = null;
        // Phase type 5 also reads shortage and heat columns; other phases read the plain detail.
        if (bsMoDataRow.getInt("phase_type") == 5) {
            sql = "select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.sku_code, mes_mo_sin_lb.prod_lotno, mes_mo_sin_lb.wp_rs, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.mo_code,\n" +
                    "mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno,mes_mo_sin_lb_mas.src_lb_qty ,mes_mo_sin_lb_mas.lack_qty \n" +
                    " from mes_mo_sin_lb  \n" +
                    "left join mes_mo_lb_mas on mes_mo_sin_lb.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mes_mo_sin_lb.mo_code \n" +
                    " and mes_mo_lb_mas.lb_code = mes_mo_sin_lb.lb_code\n" +
                    " left join mes_mo_sin_lb_mas on mes_mo_sin_lb_mas.org_code =mes_mo_sin_lb.org_code and mes_mo_sin_lb_mas.mo_code =mes_mo_sin_lb.mo_code\n" +
                    "and mes_mo_sin_lb_mas.sin_code =mes_mo_sin_lb.sin_code and mes_mo_sin_lb_mas.lb_code =mes_mo_sin_lb.lb_code\n" +
                    "where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code and mes_mo_sin_lb.created_date between :before_date and :after_date\n";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        } else {
            sql = "select sin_code, org_code, lb_code, lbtype_code, lb_lpn_type, lb_qty, ext_lb_code, extlb_lpn_type, extlbtype_code, pallet_code, sku_code, prod_lotno, wp_rs, label_temp_code, mo_code\n" +
                    " from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and created_date between :before_date and :after_date";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        }


        // innerLb is true when any detail has extlbtype_code; otherwise details whose external
        // type is 0 or 2 go into extLbList as boxes.
        long count = mesMoSinLbDataTable.getRows().stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("extlbtype_code")).count();
        boolean innerLb = false;
        if (count > 0) {
            innerLb = true;
        }
        boolean extLbIsBox=false;
        List<String> extLbList=new ArrayList<>();
        if(!innerLb){
            //外箱类型为0或2时，记录这些容器的lb_code，按外箱进行点收处理
            Set<String> extLbSet = mesMoSinLbDataTable.getRows().stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("extlb_lpn_type") && (mesMoSinLb.getInt("extlb_lpn_type") == 2 || mesMoSinLb.getInt("extlb_lpn_type") == 0)).map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toSet());
            if(extLbSet.size()>0) {
                extLbIsBox=true;
                extLbList.addAll(extLbSet);
            }
        }

        //无内箱类型时，查询单证下的容器明细
        DataTable dataTable=new DataTable();
        if(!innerLb) {
            // Loads the transfer rows (type "1") already on this receipt to know each box's inner
            // labels.
            Params dataRow = Params.create();
            dataRow.setString("org_code", mesMoSin.getString("org_code"));
            dataRow.setString("mo_code", mesMoSin.getString("mo_code"));
            dataRow.setString("sin_code", mesMoSin.getString("sin_code"));
            dataRow.setString("type", "1");
            dataTable = queryLb(dataRow);
        }
        // Per order group, reception is requested for its labels, that order's inner labels from
        // the transfer rows and every external label of the receipt; the customer is the main
        // order's, or the other order's for cross-order groups.
        if (mesMoSinLbDataTable.isNotEmpty()) {
            //按照工单分组
            Map<String, List<DataRowImpl>> curLbGrpByMo = mesMoSinLbDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            //获取每个内箱不同工单下的所有内件
            Map<String, List<DataRowImpl>> innerLbGrpByMo = dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));

            List<String> extLbCodeList = mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).collect(Collectors.toList());

            for (Map.Entry<String, List<DataRowImpl>> entry : curLbGrpByMo.entrySet()) {
                String curMoCode = entry.getKey();
                String custCode = bsMoDataRow.getString("cust_code");
                if (!bsMoDataRow.getString("mo_code").equals(curMoCode)) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                    dataRow.setString("mo_code", curMoCode);
                    DataRow cpxMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
                    custCode = cpxMoDataRow.getString("cust_code");
                }
                //收集当前工单下的容器编码
                List<String> lbCodeList = entry.getValue().stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                //加入该工单内箱下的容器编码
                if (innerLbGrpByMo.size() > 0 && innerLbGrpByMo.containsKey(curMoCode)) {
                    List<DataRowImpl> mesMoSinLbList = innerLbGrpByMo.get(curMoCode);
                    List<String> innerLpnList = mesMoSinLbList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                    lbCodeList.addAll(innerLpnList);
                }
                if (extLbCodeList.size() > 0) {
                    lbCodeList.addAll(extLbCodeList);
                }
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("amtrl_code", bsMoDataRow.getString("prod_code"));
                dataRow.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                dataRow.setString("acust_code", custCode);
                dataRow.setString("amo_code", curMoCode);
                dataRow.setString("awp_code", null);
                dataRow.setObject("alpns", lbCodeList);

                bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
            }
        }

        // Whole-box reception applies when the first transfer row's lb_qty is at most lb_stdqty,
        // e.g. 80 ≤ 100: each box row gets sn_list with its inner labels, lot taken from the
        // receipt row, then header, then inner row, and sku from the header; with several inner
        // rows only those of the same order stay.
        if(!innerLb  && dataTable.isNotEmpty() && extLbIsBox) {
            //校验是否满箱
            DataRow tfDataRow=dataTable.get(0);
            boolean isPack= false;
            if(NumberUtils.lessEqual(tfDataRow.getNumeric("lb_qty"),tfDataRow.getNumeric("lb_stdqty"))){
                isPack= true;
            }
            //按照外箱进行点收，外箱内部维护sn_list
            if (isPack) {
                Map<String, List<DataRowImpl>> sinLbGrp=dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                mesMoSinLbDataTable.forEach(mesMoSinLb -> {
                    if(extLbList.contains(mesMoSinLb.getString("lb_code"))) {
                            List<DataRowImpl> list = sinLbGrp.get(mesMoSinLb.getString("lb_code"));
                            if (null != list && list.size() > 1) {
                                list = list.stream().filter(innerMesMoSinLb -> (mesMoSinLb.getString("mo_code")).equals(innerMesMoSinLb.getString("mo_code"))).collect(Collectors.toList());
                            }
                            if (null != list) {
                                for (DataRowImpl snDataRow : list) {
                                    snDataRow.setString("sn", snDataRow.getString("lb_code"));
                                    snDataRow.setNumeric("sn_qty", snDataRow.getNumeric("lb_qty"));
                                    String prodLotno = null;
                                    if (mesMoSinLb.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = mesMoSinLb.getString("prod_lotno");
                                    } else if (mesMoSinDataRow.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = mesMoSinDataRow.getString("prod_lotno");
                                    } else if (snDataRow.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = snDataRow.getString("prod_lotno");
                                    }
                                    if (StringUtils.isNotBlank(prodLotno)) {
                                        snDataRow.setString("erp_lotno", prodLotno);
                                        snDataRow.setString("lotno", prodLotno);
                                    }
                                    if (mesMoSinDataRow.existsAndNotEmpty("prod_sku_code")) {
                                        snDataRow.setString("sku_code", mesMoSinDataRow.getString("prod_sku_code"));
                                    }
                                }
                            }
                            mesMoSinLb.setObject("sn_list", list);
                        }
                    });
                 }
        }


        // lpn_type and ext_lpn_type mirror the detail's label types for the services called below.
        mesMoSinLbDataTable.forEach(mesMoSinLb -> {
            mesMoSinLb.setInt("lpn_type", mesMoSinLb.getInt("lb_lpn_type"));
            mesMoSinLb.setInt("ext_lpn_type", mesMoSinLb.getInt("extlb_lpn_type"));
        });

        // For mo_type 2 each detail row gets rma_code from mes_mo_lb, looked up per order in
        // batches of 500 within that order's window; only the first detail with a given lb_code is
        // set.
        if (bsMoDataRow.getInt("mo_type") == 2) {
            //按工单分类如果为返修单无mo_code只有rma_code需要查询出来
            Map<String, List<DataRowImpl>> moMesSinLbGrp = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            for (Map.Entry<String, List<DataRowImpl>> entry : moMesSinLbGrp.entrySet()) {
                String rmaMoCode = entry.getKey();
                List<DataRowImpl> values = entry.getValue();
                List<String> lbCodeList = values.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                // Grouping every row by lb_code is repeated for each order group and gives the
                // same map each time.
                Map<String, List<DataRowImpl>> mesSinLbGrp = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                for (List<String> grp : grpList) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("org_code", mesMoSinDataRow.getString("org_code"));
                    temp.setString("mo_code", rmaMoCode);
                    temp.setObject("lb_code", grp);
                    //按所属工单的创建日期确定查询范围
                    if (rmaMoCode.equals(bsMoDataRow.getString("mo_code"))) {
                        temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                        temp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    } else {
                        DataRow otherMoDataRow = checkHelper.checkData("bs_mo", temp, 1L);
                        temp.setDate("before_date", otherMoDataRow.getDate("created_date"));
                        temp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    }
                    String sqlString = "select lb_code, rma_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
                    dataTable = masterDaoHelper.select(sqlString, temp);
                    if (dataTable.isNotEmpty()) {
                        for (DataRowImpl mesMoLb : dataTable.getRows()) {
                            if (mesSinLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                                mesSinLbGrp.get(mesMoLb.getString("lb_code")).get(0).setString("rma_code", mesMoLb.getString("rma_code"));
                            }
                        }
                    }
                }
            }
        }

        //检查工单配比方式
        this.checkMoSinMode(mesMoSinDataRow, bsMoDataRow);

        //仓库类型不为2、3时，检查工单BOM
        DataRow bsStoreDataRow = DataRowImpl.create();
        // Store types 2 and 3 skip the BOM side check.
        bsStoreDataRow.setString("org_code", orgCode);
        bsStoreDataRow.setString("store_code", mesMoSinDataRow.getString("store_code"));
        bsStoreDataRow = checkHelper.checkData("bs_store", bsStoreDataRow, 1L);
        if (!(bsStoreDataRow.getInt("store_type") == 2 || bsStoreDataRow.getInt("store_type") == 3)) {
            this.checkMoBomSide(bsMoDataRow);
        }

        // Effectively final copy for the interceptor lambdas.
        DataTable finalMesMoSinLbDataTable = mesMoSinLbDataTable;
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSubmitCheckForApi(mesMoSinDataRow, finalMesMoSinLbDataTable));

        //更新容器信息
        updateSnUsedUp(orgCode, mesMoSinLbDataTable);

        // WMS path: the receipt type is required and checked with phase_type, sin_lb_qty is
        // recomputed from stored details of the main order, sku and lots are applied, and
        // qlty_stat is 2 for store type 1, else 3.
        if (grantHelper.enableWms()) {//启用WMS产品
            if (mesMoSinDataRow.existsAndIsEmpty("ro_type_code")) {
                checkHelper.checkDataRow(mesMoSinDataRow, "ro_type_code", 2L);
            }
            mesMoSinDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));
            checkHelper.checkData("wms_ro_type", mesMoSinDataRow, 1025L);
            //订单点收数量
            sql = "select sum(lb_qty) lb_qty from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :before_date and :after_date";
            // Binds org_code, sin_code, mo_code and the receipt window from the reloaded header.
            DataRow sinLbQtyDataRow = masterDaoHelper.selectOne(sql, mesMoSinDataRow);

            if (null != sinLbQtyDataRow && sinLbQtyDataRow.existsAndNotEmpty("lb_qty")) {
                mesMoSinDataRow.setNumeric("sin_lb_qty", sinLbQtyDataRow.getNumeric("lb_qty"));
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
            dataRow.setString("ro_type_code", mesMoSinDataRow.getString("ro_type_code"));
            if(mesMoSinDataRow.existsAndNotEmpty("prod_sku_code")){
                // A header prod_sku_code replaces every detail sku_code.
                mesMoSinLbDataTable.forEach(mesMoSinLb -> mesMoSinLb.setString("sku_code", mesMoSinDataRow.getString("prod_sku_code")));
            }
            mesMoSinLbDataTable.forEach(mesMoSinLb -> {
                String prodLotno = null;
                if (mesMoSinLb.existsAndNotEmpty("prod_lotno")) {
                    prodLotno = mesMoSinLb.getString("prod_lotno");
                } else if (mesMoSinDataRow.existsAndNotEmpty("prod_lotno")) {
                    prodLotno = mesMoSinDataRow.getString("prod_lotno");
                }
                if (StringUtils.isNotBlank(prodLotno)) {
                    mesMoSinLb.setString("erp_lotno", prodLotno);
                    mesMoSinLb.setString("lotno", prodLotno);
                }
            });
            dataRow.setString("store_code", mesMoSinDataRow.getString("store_code"));
            // store_type 1 sends qlty_stat 2; every other store type sends 3.
            if (1 == bsStoreDataRow.getInt("store_type")) {
                dataRow.setInt("qlty_stat", 2);
            } else {
                dataRow.setInt("qlty_stat", 3);
            }
            dataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
            dataRow.setObject("lpn_dt_list", mesMoSinLbDataTable.getRows());
            dataRow.setString("is_pull_qc_check_strategy", "y");
            DataRow wmsResult = wmsRoAndScfmForMesService.insertRoHdAndScfm(dataRow);

            // scfm_code from WMS replaces the UUID; is_scfm "y" moves the receipt straight to
            // sin_stat 3.
            if (wmsResult.existsAndNotEmpty("scfm_code")) {
                update.setObject("old_sin_scfm_code", mesMoSin.getObject("sin_scfm_code"));
                update.setString("sin_scfm_code", wmsResult.getString("scfm_code"));
            }
            if(wmsResult.existsAndNotEmpty("is_scfm")&& "y".equals(wmsResult.getString("is_scfm"))){
                update.setObject("old_sin_stat", 3);
                update.setInt("sin_stat", 3);
            }
        } else if ("n".equals(bsMoDataRow.getString("is_complex_mo"))) {
            //不启用WMS,插入BS_QUEUE表
            DataRow bsCodeHd = new DataRowImpl();
            // Non-WMS simple order: one bs_queue row of type MES0005 with a new BS_TRX_CODE, the
            // product, sin_lb_qty, the order and its ERP order, not yet posted.
            bsCodeHd.setString("org_code", mesMoSinDataRow.getString("org_code"));
            bsCodeHd.setString("dn_rule_code", "BS_TRX_CODE");
            String trxCode = bsService.createCode(bsCodeHd);
            DataRow bsQueueDataRow = DataRowImpl.create();
            bsQueueDataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueDataRow.setString("org_code", mesMoSinDataRow.getString("org_code"));
            bsQueueDataRow.setString("trx_code", trxCode);
            bsQueueDataRow.setLong("trx_seq", 1L);
            bsQueueDataRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
            bsQueueDataRow.setString("trx_by", requestHelper.getUser().getUserCode());
            bsQueueDataRow.setString("trx_type", "MES0005");
            bsQueueDataRow.setInt("o_inf_type", 1);
            bsQueueDataRow.setObject("ref_trx_seq", 124);
            bsQueueDataRow.setString("ref_trx_code", mesMoSinDataRow.getString("sin_code"));
            bsQueueDataRow.setString("trx_post", "n");
            bsQueueDataRow.setLong("post_num", 0L);
            bsQueueDataRow.setString("is_del", "n");
            bsQueueDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
            bsQueueDataRow.setNumeric("quantity", mesMoSinDataRow.getNumeric("sin_lb_qty"));
            bsQueueDataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            bsQueueDataRow.setString("erp_mo", bsMoDataRow.getString("erp_mo"));
            masterDaoHelper.insertTable("bs_queue", bsQueueDataRow);
        } else { //复合工单
            // Composite orders spread the submitted quantity over their sub-orders.
            this.insertBsQueueWithComplexMo(bsMoDataRow, mesMoSinDataRow.getString("sin_code"), mesMoSin.getNumeric("sin_lb_qty"));
        }

        // Header written last, so every failing check above leaves the receipt in sin_stat 1.
        masterDaoHelper.updateTable("mes_mo_sin", update);
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSubmitSaveForApi(mesMoSinDataRow, finalMesMoSinLbDataTable));
    }

    /**
     * 更新sn使用完毕状态，先判断批号状态，再更新数据
     */
    private void updateSnUsedUp(String orgCode, DataTable mesSinLbDataTable) {
        // Closes out material consumed by the received labels: fails if a label or sn is still in
        // mes_mo_mtrl_ld with ld_stat 1; otherwise unbinds bound feeders, sets bs_mn_lpn rows in
        // lpn_mp_stat 1, 4 or 6 to 3 with remain_qty 0 and a log entry, marks their bs_lpn_stock
        // is_useup "y", and deletes related mes_mo_lpn_mix and smt_mo_cah rows.
        Set<String> moCodeSet = mesSinLbDataTable.stream().map(mesSinLb -> mesSinLb.getString("mo_code")).collect(Collectors.toSet());

        //1.根据MO检测关联的批号，是否都为投料状态
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setObject("mo_code", moCodeSet);
        String sql = "select min(created_date) created_date from bs_mo where org_code =:org_code and mo_code in (:mo_code)";
        // Window from the earliest creation date of the involved orders to now.
        DataRow temp = masterDaoHelper.selectOne(sql, dataRow);
        dataRow.setDate("before_date", temp.getDate("created_date"));
        dataRow.setDate("after_date", masterDaoHelper.getServerDateTime());

        Set<String> lbCodeSet = mesSinLbDataTable.stream().map(mesSinLb -> mesSinLb.getString("lb_code")).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>();
        for(DataRow mesMoSinLb : mesSinLbDataTable.getRows()) {
            //收集sn对应的批号
            if(mesMoSinLb.existsAndNotEmpty("sn_list")) {
                List<DataRow> snList = mesMoSinLb.getObject("sn_list", List.class);
                lbCodeList.addAll(snList.stream().map(sn -> sn.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        // sn labels and detail labels are checked together, 500 per batch.
        lbCodeList.addAll(lbCodeSet);
        List<List<String>> grpList = BsUtils.splitList(lbCodeList,500);

        sql = "select lpn, ld_stat from mes_mo_mtrl_ld\n" +
                " where org_code=:org_code and mo_code in (:mo_code) and ld_stat = 1 and lpn in (:lpn) and ld_date between :before_date and :after_date";
        String sql1 = "select mn_inc, org_code, mn_code, mtrl_code, lpn, lpn_id, lpn_mp_stat, remain_qty, is_bind, feeder_code\n" +
                " from bs_mn_lpn\n" +
                " where org_code =:org_code and mn_code in (:mo_code) and lpn_mp_stat in (1,4,6) and lpn in (:lpn) and mn_out_date between :before_date and :after_date";
        List<DataRow> updateBsMnLpnList = new ArrayList<>();
        List<BsLogDto> bsLogDtoList = new ArrayList<>();
        List<DataRow> updateBsLpnStockList = new ArrayList<>();
        List<Long> deleteMnIncList = new ArrayList<>();
        for(List<String> grp : grpList) {
            dataRow.setObject("lpn", grp);
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if(dataTable.isNotEmpty()) {
                // The first loaded row names the blocking lpn and its ld_stat.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataTable.get(0), "lpn", "ld_stat"));
            }

            //更新料单
            dataTable = masterDaoHelper.select(sql1, dataRow);
            if(dataTable.isNotEmpty()) {
                // Each bound feeder is unbound once per batch even when several LPNs share it.
                Set<String> feederCodeSet = dataTable.stream()
                        .filter(bsMnLpn -> "y".equals(bsMnLpn.getString("is_bind")) && bsMnLpn.existsAndNotEmpty("feeder_code"))
                        .map(bsMnLpn -> bsMnLpn.getString("feeder_code")).collect(Collectors.toSet());
                if(feederCodeSet.size() > 0) {
                    for(String feederCode : feederCodeSet) {
                        DataRow feederUnBind = DataRowImpl.create();
                        feederUnBind.setString("aorg_code", dataRow.getString("org_code"));
                        feederUnBind.setString("afeeder_code", feederCode);
                        smtFeederUnbindingService.smtFeederUnBindById(feederUnBind);
                    }
                }
                for(DataRow bsMnLpn : dataTable.getRows()) {
                    DataRow updateBsMnLpn = DataRowImpl.create();
                    updateBsMnLpn.setObject("old_mn_inc", bsMnLpn.getObject("mn_inc"));
                    updateBsMnLpn.setObject("old_lpn_mp_stat", bsMnLpn.getObject("lpn_mp_stat"));
                    updateBsMnLpn.setInt("lpn_mp_stat", 3);//设置为已退料状态
                    updateBsMnLpn.setObject("old_remain_qty", bsMnLpn.getObject("remain_qty"));
                    updateBsMnLpn.setNumeric("remain_qty", BigDecimal.ZERO);
                    updateBsMnLpnList.add(updateBsMnLpn);

                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", bsMnLpn.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_MES00006");
                    bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
                    bsLogDto.getBody().setString("mo_code", bsMnLpn.getString("mn_code"));
                    bsLogDto.getBody().setString("mtrl_code", bsMnLpn.getString("mtrl_code"));
                    bsLogDto.getBody().setString("lpn", bsMnLpn.getString("lpn"));
                    bsLogDto.getBody().setString("lpn_id", bsMnLpn.getString("lpn_id"));
                    bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());

                    DataRow bsLogData = DataRowImpl.create();
                    bsLogData.setObject("bs_mn_lpn", updateBsMnLpn);
                    bsLogDto.getOther().addAll(bsLogData);
                    bsLogDtoList.add(bsLogDto);

                    //更新原始条码数据
                    DataRow bsLpnStockDataRow = DataRowImpl.create();
                    bsLpnStockDataRow.setString("org_code", bsMnLpn.getString("org_code"));
                    bsLpnStockDataRow.setLong("check_type", 1L);
                    // bs_lpn_stock is resolved by lpn_id when present, else by lpn.
                    if(bsMnLpn.existsAndNotEmpty("lpn_id")) {
                        bsLpnStockDataRow.setString("lpn_id", bsMnLpn.getString("lpn_id"));
                        bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);
                    } else if(bsMnLpn.existsAndNotEmpty("lpn")) {
                        bsLpnStockDataRow.setString("lpn", bsMnLpn.getString("lpn"));
                        bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(bsLpnStockDataRow);
                    }

                    DataRow updateBsLpnStock = DataRowImpl.create();
                    updateBsLpnStock.setObject("old_org_code", bsLpnStockDataRow.getObject("org_code"));
                    updateBsLpnStock.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
                    updateBsLpnStock.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
                    updateBsLpnStock.setString("is_useup", "y");
                    updateBsLpnStockList.add(updateBsLpnStock);

                    deleteMnIncList.add(bsMnLpn.getLong("mn_inc"));
                }
            }
        }
        // Written after all batches; the lists go to updateTable and insertBsLog even when empty.
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpnList);
        bsService.insertBsLog(bsLogDtoList);
        masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpnStockList);
        if(deleteMnIncList.size() > 0) {
            DataRow delDataRow = DataRowImpl.create();
            delDataRow.setObject("mn_inc", deleteMnIncList);
            //清除组合料表中的数据
            sql = "delete from mes_mo_lpn_mix where mn_inc in (:mn_inc) or sub_mn_inc in (:mn_inc)";
            masterDaoHelper.update(sql, delDataRow);
            //清除feeder list相应MO的拣单
            sql = "delete from smt_mo_cah where mn_inc in (:mn_inc)";
            masterDaoHelper.update(sql, delDataRow);
        }
    }

    /**
     * 过站联动合并工单 入bs_queue
     */
    private void insertBsQueueWithComplexMo(DataRow bsMoRow, String sinCode, BigDecimal sinLbQty) {
        // 根据合并工单code，寻找组合关联生成子工单信息
        // insert子工单数据

        String orgCodeC = bsMoRow.getString("org_code");
        // Splits a composite order's receipt quantity over its sub-orders, one bs_queue row each.
        // For a product listed in bs_complex_mtrl the total is sinLbQty × board_qty, each share
        // sinLbQty × board_qty × p_qty ÷ p_qtys; otherwise total sinLbQty × p_qtys ÷ pQtyC, each
        // share sinLbQty × (p_qtys ÷ pQtyC) × (p_qty ÷ p_qtys). The last sub-order takes what
        // remains of the total.
        String moCodeC = bsMoRow.getString("mo_code");
        String prodCodeC = bsMoRow.getString("prod_code");
        java.math.BigDecimal pQtyC = bsMoRow.getNumeric("p_qty");

        DataRow p = DataRowImpl.create();
        // 根据组合查询产品列表得到板数
        // 成品料号 板数
        p.setString("org_code", orgCodeC);
        p.setString("prod_code", prodCodeC);
        // Board count per product of the composite product, summed over its combinations.
        String sql = "select b.prod_code, sum(b.board_qty) board_qty\n" +
                " from bs_complex_mtrl_hd a \n" +
                " left join bs_complex_mtrl b on a.org_code =b.org_code and a.complex_mtrl_code = b.complex_mtrl_code \n" +
                " where a.org_code =:org_code and a.complex_prod_code =:prod_code \n" +
                " group by b.prod_code ";
        DataTable dsProdTable = masterDaoHelper.select(sql, p);

        // 得到子工单所有数据
        p.clear();
        p.setObject("org_code", orgCodeC);
        p.setObject("mo_code", moCodeC);
        sql = "select mo_code, erp_mo, prod_code, p_qty \n" +
                " from bs_mo\n" +
                " where org_code=:org_code and complex_mo_code=:mo_code and is_complex_mo <> 'y'  ";
        DataTable dsMosTable = masterDaoHelper.select(sql, p);

        // 料号 料号总数量
        sql = "select prod_code, sum(p_qty) p_qtys\n" +
                " from bs_mo\n" +
                " where org_code =:org_code and complex_mo_code =:mo_code and is_complex_mo <> 'y' group by prod_code";
        DataTable dsMosProdQtysTable = masterDaoHelper.select(sql, p);

        for (DataRow dsMosProdQtysRow : dsMosProdQtysTable.getRows()) {
            // 得到相关过账料号、数量
            String prodCode = dsMosProdQtysRow.getString("prod_code");
            java.math.BigDecimal pQtys = dsMosProdQtysRow.getNumeric("p_qtys");

            List<DataRowImpl> dsMoSdtRowList = dsMosTable.stream().filter(x -> StringUtils.equals(x.getString("prod_code"),
                    prodCode)).collect(Collectors.toList());
            int size = dsMoSdtRowList.size();

            // 循环子工单按数量生成组合基数情况
            Optional<DataRowImpl> findFirst = dsProdTable.stream().filter(x -> StringUtils.equals(x.getString("prod_code"),
                    prodCode)).findFirst();
            DataRow dsProdRow = null;
            java.math.BigDecimal dtqtys = null;
            String isComplex = null;
            if (findFirst.isPresent()) {
                // 整除逻辑
                // 按数量比例得到相关父工单数量（整板）
                dsProdRow = findFirst.get();
                java.math.BigDecimal boardQty = dsProdRow.getNumeric("board_qty");
                // sinLbQty 100, board_qty 2, sub-orders of 300 and 200: total 200, first 100 × 2 ×
                // 0.6 = 120, last 80.
                dtqtys = NumberUtils.multiply(sinLbQty, boardQty);
                isComplex = "y";
            } else {
                // 分摊逻辑 （分摊）
                // 按数量比例得到相关父工单数量

                dtqtys = NumberUtils.multiply(sinLbQty, NumberUtils.divide(pQtys, pQtyC));
                // sinLbQty 100, composite p_qty 1000, sub-orders of 300 and 200: total 50, first
                // 100 × 0.5 × 0.6 = 30, last 20.
                isComplex = "n";
            }

            int index = 1;
            for (DataRow dsMoSdtRow : dsMoSdtRowList) {
                // 得到子工单交易编号
                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code", bsMoRow.getString("org_code"));
                codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                // Each sub-order row gets its own transaction code; trx_seq is its position within
                // the product, starting at 1.
                String trxCode = bsService.createCode(codeParams);

                if (StringUtils.equals(isComplex, "y")) {
                    // 整除逻辑
                    java.math.BigDecimal quantity = null;
                    // The last sub-order takes the remainder so the rows add up to the computed
                    // total.
                    if (index == size) {
                        quantity = dtqtys;
                    } else {
                        java.math.BigDecimal tmpBoardQty = dsProdRow.getNumeric("board_qty");
                        java.math.BigDecimal tmpPqty = dsMoSdtRow.getNumeric("p_qty");
                        java.math.BigDecimal tmpPqtys = dsMosProdQtysRow.getNumeric("p_qtys");
                        java.math.BigDecimal tmp1 = NumberUtils.divide(tmpPqty, tmpPqtys);
                        tmp1 = NumberUtils.multiply(tmpBoardQty, tmp1);
                        quantity = NumberUtils.multiply(sinLbQty, tmp1);
                        dtqtys = NumberUtils.subtract(dtqtys, quantity);
                    }

                    p.clear();
                    p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    p.setObject("org_code", orgCodeC);
                    p.setObject("trx_code", trxCode);
                    p.setObject("trx_seq", index);
                    p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                    p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                    p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                    p.setObject("quantity", quantity);
                    p.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    p.setObject("trx_by", requestHelper.getUser().getUserCode());
                    p.setObject("trx_post", "n");
                    p.setObject("trx_type", "MES0005");

                    p.setObject("o_inf_type", 1);
                    p.setObject("opt_src_type", 124);
                    p.setObject("post_num", 0);
                    p.setObject("is_del", "n");
                    p.setObject("ref_trx_seq", 0L);
                    p.setObject("merge_qty", java.math.BigDecimal.ZERO);
                    p.setString("vm_mo_code", moCodeC);
                    p.setObject("ref_trx_code", sinCode);

                    masterDaoHelper.insertTable("bs_queue", p);
                } else {
                    // 分摊逻辑
                    java.math.BigDecimal quantity = null;
                    if (index == size) {
                        quantity = dtqtys;
                    } else {
                        java.math.BigDecimal tmpPqtys = dsMosProdQtysRow.getNumeric("p_qtys");
                        java.math.BigDecimal tmpPqty = dsMoSdtRow.getNumeric("p_qty");
                        java.math.BigDecimal tmp1 = NumberUtils.divide(tmpPqtys, pQtyC);
                        java.math.BigDecimal tmp2 = NumberUtils.divide(tmpPqty, tmpPqtys);
                        quantity = NumberUtils.multiply(sinLbQty, NumberUtils.multiply(tmp1, tmp2));
                        dtqtys = NumberUtils.subtract(dtqtys, quantity);
                    }
                    p.clear();
                    p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    p.setObject("org_code", orgCodeC);
                    p.setObject("trx_code", trxCode);
                    p.setObject("trx_seq", index);
                    p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                    p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                    p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                    p.setObject("quantity", quantity);
                    p.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    p.setObject("trx_by", requestHelper.getUser().getUserCode());
                    p.setObject("trx_post", "n");
                    p.setObject("trx_type", "MES0005");

                    p.setObject("o_inf_type", 1);
                    p.setObject("opt_src_type", 124);
                    p.setObject("post_num", 0);
                    p.setObject("is_del", "n");
                    p.setObject("ref_trx_seq", 0L);
                    p.setObject("merge_qty", java.math.BigDecimal.ZERO);
                    p.setString("vm_mo_code", moCodeC);
                    p.setObject("ref_trx_code", sinCode);
                    masterDaoHelper.insertTable("bs_queue", p);
                }
                index++;
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/checkCanEditDt", method = RequestMethod.POST)
    public DataRow checkCanEditDt(@RequestBody Params params) {
        // Answers can_edit "y" only when org parameter bsp185 is 1, the store has store_type 1,
        // and the order has neither a bs_mo_tpwp with is_tf_lb "y" nor any bs_mo_lb_stdacc row;
        // otherwise "n". mayEditMas uses it for phase type 5 orders.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "store_code"}, 3L);
        int bsp185Value = bsOrgPrmService.getInt(params.getString("org_code"), "bsp185", true);
        Boolean hasTf = false;
        String tpwpSql = " select * from bs_mo_tpwp  where mo_code =:mo_code and org_code =:org_code and is_tf_lb ='y'";
        DataTable dataTable  = masterDaoHelper.select(tpwpSql, params);
        if(dataTable.isNotEmpty()) {
            hasTf = true;
        }
        Boolean hasStdAcc = false;
        String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code\n";
        dataTable  = masterDaoHelper.select(sql, params);
        if(dataTable.isNotEmpty()) {
            hasStdAcc = true;
        }

        DataRow bsStore = checkHelper.checkData("bs_store", params, 1L);
        if(bsp185Value == 1 && bsStore.getInt("store_type") == 1 && !hasTf && !hasStdAcc) {
            result.setString("can_edit", "y");
        } else {
            result.setString("can_edit", "n");
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/checkLackQty", method = RequestMethod.POST)
    public DataRow checkLackQty(@RequestBody Params params) {
        // Screen-side shortage check: lack_qty above the label's lb_qty fails, equal passes here
        // while updateSinLbMas refuses equal, and a positive lack_qty on a label whose type is a
        // process's new_lbtype_code fails with mas.msg.0952. Returns an empty row when valid.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "lack_qty"}, 3L);
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 1L);
        if(NumberUtils.greater(params.getNumeric("lack_qty"), lbInfo.getNumeric("lb_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0900", new Object[]{lbInfo.getString("lb_code"), params.getNumeric("lack_qty"), lbInfo.getNumeric("lb_qty")}));
        }
        //检测投料后缺料投料关联操作
        if(lbInfo.existsAndNotEmpty("lbtype_code")) {
            String isTfSql = "select 1 from bs_mo_tpwp x where\n" +
                    " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n";
            if(params.existsAndNotNull("lack_qty") && NumberUtils.greater(params.getNumeric("lack_qty"), BigDecimal.ZERO) && masterDaoHelper.hasData(isTfSql, lbInfo)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", new Object[]{lbInfo.getString("lb_code")}));
            }
        }
        return result;
    }
}
