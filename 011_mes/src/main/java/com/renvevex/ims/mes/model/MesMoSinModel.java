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

/**
 * 入库单
 *
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private WmsRoAndScfmForMesService wmsRoAndScfmForMesService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private SmtFeederUnbindingService smtFeederUnbindingService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    public MesMoSinModel() {
        setModelCode("mes_mo_sin");

        // The exists clause reads :lb_code from the fixed params set by checkLbCodeFindClRow, so a
        // barcode search matches receipts that have a detail line with that barcode instead of
        // filtering a column of mes_mo_sin.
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

        setAutoCodeColumns(new String[]{"sin_code"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        setUpdateWhereColumns(new String[]{"mo_code", "store_code"});

        SubDataModel mesMoSinLbModel = new SubDataModel("mes_mo_sin_lb");
        mesMoSinLbModel.setBaseSelectSqlProvider((eventObject)->{
            // lack_qty falls back to 0 when a detail line has no mes_mo_sin_lb_mas row, so this
            // query never returns it as null; this variant also joins mes_mo_lb and mes_mo_lb_mas
            // for is_cpx_pack, heat_code and heat_lotno.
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
        // Detail rows take sin_code from the master row, which ties lines to the header code
        // generated on insert.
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
        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
        if (aList.isEmpty()) {
            return;
        }
        // 去掉条码查询
        Iterator<ConditionGroup> iterator = selectParams.getConditionGroups().iterator();
        // A whole condition group is removed if any of its conditions is on lb_code, so other
        // conditions in that group are dropped too.
        while (iterator.hasNext()) {
            ConditionGroup conditionGroup = iterator.next();
            Collection<ColumnCondition> list = conditionGroup.getConditions();
            List<ColumnCondition> temp = list.stream().filter(condition -> "lb_code".equals(condition.getColumnCode())).collect(Collectors.toList());
            if (temp.size() > 0) {
                iterator.remove();
            }
        }
        // 获取条码查询条件
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        // When several lb_code conditions exist, only one of them is kept, and its operator is
        // dropped because the exists clause always compares with equality.
        fixedParams.setString("lb_code", conditionDto.getCondition().getValue().toString());

    }



    /** 在更新之前可以修改值 */
    protected void beforeUpdateRow(final UpdateRowEventObject eventObject) {
        boolean isInsert = "insert".equals(eventObject.getUpdateType());
        boolean isUpdate = "update".equals(eventObject.getUpdateType());
        boolean isDelete = "delete".equals(eventObject.getUpdateType());
        DataRow curDataRow = eventObject.getCurrentRow();

        // This runs for master and detail events alike, since it sits before the model check
        // below.
        if (isInsert || isUpdate) {
            //校验接口回调
            checkHelper.checkCustomInterfaceCall(() ->mesServiceIntercept.mesMoSinBeforeCheckForApi(curDataRow));
        }
        if (eventObject.getModel() == this) {
            // 单头 -- 修改
            if (isUpdate) {
                //更新明细之前先将明细表数据删除，再更新明细数据
                DataRow delDataRow = DataRowImpl.create();
                // The old_ keys are used so that the stored detail rows are still found when
                // org_code or sin_code changed in this edit.
                delDataRow.setObject("old_org_code", curDataRow.getObject("old_org_code"));
                delDataRow.setObject("old_sin_code", curDataRow.getObject("old_sin_code"));

                // Detail rows are deleted first and rebuilt from the submitted table, so any line
                // left out of the submission is gone after the save.
                masterDaoHelper.update("delete from mes_mo_sin_lb where org_code=:old_org_code and sin_code=:old_sin_code", delDataRow);
                masterDaoHelper.update("delete from mes_mo_sin_lb_mas where org_code=:old_org_code and sin_code=:old_sin_code", delDataRow);

                //查询主表单据，获取旧信息
                String sql = "select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code from mes_mo_sin where org_code =:old_org_code and sin_code =:old_sin_code";
                DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, curDataRow);
                // The stored total is kept as old_sin_lb_qty before sin_lb_qty is recomputed from
                // the lines below.
                curDataRow.setObject("old_sin_lb_qty", mesMoSinDataRow.getObject("sin_lb_qty"));
                // 校验单据是否可以编辑
                DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSinDataRow, 1L);
                mesMoSinDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));

                // 删除之后再插入
                DataTable mesMoSinLbDataTable = curDataRow.getObject("mes_mo_sin_lb", DataTable.class);
                // On update the stored row's ro_type_code is checked, while on insert the
                // submitted row is checked.
                if (grantHelper.enableWms() && mesMoSinDataRow.existsAndIsEmpty("ro_type_code")) {
                    checkHelper.checkDataRow(mesMoSinDataRow, "ro_type_code", 2L);
                }

                //外部条码模式为空弹窗
                int mesp0080 = bsPhasePrmService.getInt(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("phase_code"), "mesp0080", false);
                // When mesp0080 is 1, a single line with a blank ext_lb_code rejects the whole
                // save. The same rule is applied on insert.
                if (1 == mesp0080) {
                    long count = mesMoSinLbDataTable.stream().filter(e -> StringUtils.isBlank(e.getString("ext_lb_code"))).count();
                    if (count > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0125", bsMoDataRow.getString("phase_code")));
                    }
                }

                //更新主表数据时，明细表也数据同时更新，需要先校验明细表的数据存不存在
                checkExistsLb(bsMoDataRow.getString("org_code"), mesMoSinLbDataTable);
                BigDecimal sinLbQty = BigDecimal.ZERO;
                for (DataRow mesMoSinLb : mesMoSinLbDataTable.getRows()) {
                    mesMoSinLb.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
                    mesMoSinLb.setString("org_code", mesMoSinDataRow.getString("org_code"));
                    // On update the label template is looked up per line, but on insert one
                    // template from the first line is used for all lines.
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
                        this.checkLackQty(eventObject.getParentRow(), mesMoSinLb);
                    }

                }
                // The header quantity always becomes the sum of the line quantities, and any
                // submitted value is replaced. For example, lines of 10, 20 and 5 give 35.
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
                params.setString("org_code", curDataRow.getString("org_code"));
                params.setString("dn_rule_code", "MES_MO_SIN_CODE");
                // The code comes from the MES_MO_SIN_CODE rule for the row's org and must be set
                // before the lines copy sin_code at the loop below.
                eventObject.getCurrentRow().setString("sin_code", bsService.createCode(params));

                // 校验单据是否可以编辑
                DataRow bsMoDataRow = checkHelper.checkData("bs_mo", curDataRow, 1L);
              curDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));

                DataTable mesMoSinLbDataTable = curDataRow.getObject("mes_mo_sin_lb", DataTable.class);
                // 阶别类型为 5 时，不可编辑则把欠数加到明细数量上
                if(bsMoDataRow.getInt("phase_type") == 5){
                    // When the header may not be edited, a positive lack_qty is folded into lb_qty
                    // before the total is summed. For example, lb_qty 8 with lack_qty 2 becomes
                    // 10, and 10 is what counts in sin_lb_qty.
                    DataRow mayEditMasRes = this.mayEditMas(eventObject);
                    if("n".equals(mayEditMasRes.getString("can_edit"))){
                        for (DataRowImpl row : (List<DataRowImpl>) (List) mesMoSinLbDataTable.getRows()) {
                            // Rows with a null, zero or negative lack_qty keep their lb_qty and
                            // skip the lack check.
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

                // With WMS enabled an empty receipt type must be filled in, and the value is then
                // checked against wms_ro_type.
                if (grantHelper.enableWms()) {
                    if (curDataRow.existsAndIsEmpty("ro_type_code")) {
                        checkHelper.checkDataRow(curDataRow, "ro_type_code", 2L);
                    }
                    checkHelper.checkData("wms_ro_type", curDataRow, 1025L);
                }
                //外部条码模式为空弹窗
                int mesp0080 = bsPhasePrmService.getInt(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("phase_code"), "mesp0080", false);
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
                // All lines share the template resolved from the first line's barcode.
                if (bsMoDataRow.getInt("phase_type") == 3) {
                    DataRow in = DataRowImpl.create();
                    in.setString("org_code", curDataRow.getString("org_code"));
                    in.setString("mo_code", curDataRow.getString("mo_code"));
                    in.setString("phase_code", bsMoDataRow.getString("phase_code"));
                    in.setString("lb_code", mesMoSinLbDataTable.get(0).getString("lb_code"));
                    labelTempCode = getLabelTempCode(in);
                }

                // Barcodes are checked before any line is stamped with the new sin_code or
                // counted.
                checkExistsLb(curDataRow.getString("org_code"), mesMoSinLbDataTable);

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


                // Server time, status 1 and the current user are always set on insert, whatever
                // the client sent.
                curDataRow.setDate("sin_date", masterDaoHelper.getServerDateTime());
                curDataRow.setInt("sin_stat", 1);
                curDataRow.setString("sin_user", requestHelper.getUser().getUserCode());

                //校验接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinCheckForApi(curDataRow));

                // 未启用 WMS 时更新条码登记
                if (!grantHelper.enableWms()) {
                    updateBsLpnReg(curDataRow.getString("org_code"), mesMoSinLbDataTable);
                }

                // 更新工单条码表信息
                updateMesMoLb(bsMoDataRow, mesMoSinLbDataTable);

                // 保存接口回调
                checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSaveForApi(curDataRow));
            }

            // For updates this status check runs after the detail delete and rebuild above. For
            // deletes it is the only check in this method.
            if (isUpdate || isDelete) {
                // 校验单据状态是否允许修改
                this.checkSinStatIsIng(eventObject);
            }
        } else if (eventObject.getModel() == this.getModel("mes_mo_sin_lb") && "insert".equals(eventObject.getUpdateType())) {
            // Only insert events of the detail model are marked applied, while detail updates and
            // deletes keep the default handling.
            eventObject.setApplied(true);
        }

    }



}
