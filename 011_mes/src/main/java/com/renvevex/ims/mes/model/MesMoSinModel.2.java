package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Material issue receipt model. Its child label rows are saved in afterUpdateRow, and the MAS
 * detail and lack records are kept in step with them.
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private CheckHelper checkHelper;

    /**
     * Throws if any label code in the rows is not found for its work order within the date window.
     * Labels are grouped by mo_code.
     */
    private void checkExistsLb(String orgCode, DataTable mesMoSinLbDataTable) {
        Map<String, List<DataRowImpl>> mesSinLbGrpByMo = mesMoSinLbDataTable.stream().collect(
                Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));


        // Missing label codes build up here for the current work order. Reaching 3 throws at once,
        // so the message never lists more than three codes.
        List<String> noExistsLbCodeList = new ArrayList<>(3);
        for (Map.Entry<String, List<DataRowImpl>> entry : mesSinLbGrpByMo.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> lbList = entry.getValue();
            List<String> lbCodeList = lbList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());

            DataRow bsMoDataRow = DataRowImpl.create();
            bsMoDataRow.setString("org_code", orgCode);
            bsMoDataRow.setString("mo_code", moCode);
            // The work order must exist. Its created_date is the lower bound of the label search.
            bsMoDataRow = checkHelper.checkData("bs_mo", bsMoDataRow, 1L);

            // Codes go in groups of at most 500 so each IN list stays bounded; 1200 codes give
            // groups of 500, 500 and 200.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            String sql = "select lb_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";

            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mo_code", moCode);
                dataRow.setObject("lb_code", grp);
                // Only labels created between the work order's creation time and one day past the
                // current server time count as existing.
                dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                DataTable curDataTable = masterDaoHelper.select(sql, dataRow);
                if (curDataTable.isNotEmpty()) {
                    List<String> curLbCodeList = curDataTable.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                    if (curLbCodeList.size() > 0) {
                        // After removal, whatever is left in grp has no matching label for this
                        // work order.
                        grp.removeAll(curLbCodeList);
                    }
                }

                if (grp.size() > 0) {
                    for (String lbCode : grp) {
                        noExistsLbCodeList.add(lbCode);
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
                DataRow errorDataRow = DataRowImpl.create();
                errorDataRow.setString("org_code", orgCode);
                errorDataRow.setString("mo_code", moCode);
                errorDataRow.setString("lb_code", String.join("、", noExistsLbCodeList));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(errorDataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }
    }

    /**
     * Records the MAS details and refreshes the receipt's sin_lb_qty, but only when mayEditMas
     * answers y.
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
            DataRow mesMoSin = checkHelper.checkData("mes_mo_sin", sinP, 1L);
            for (DataRow listRow : listRows) {
                // 检查领料明细数据
                DataRow mesMoLb = checkHelper.checkData("mes_mo_lb", listRow, 1L);
                // The lack quantity must be strictly below the label quantity. With lb_qty 10, a
                // lack_qty of 10 or more is rejected.
                if (NumberUtils.greaterEqual(listRow.getNumeric("lack_qty"), mesMoLb.getNumeric("lb_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0900", listRow.getString("lb_code"), listRow.getNumeric("lack_qty"), mesMoLb.getNumeric("lb_qty")));
                }
            }
            masterDaoHelper.insertTable("mes_mo_sin_lb_mas", listRows);
            DataRow param = DataRowImpl.create();
            // Only positive lb_qty values are summed. Rows of 5, 0, -2 and 3 give 8.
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
        // Lack write-back applies only to phase_type 5 work orders with an existing receipt row.
        if (!(bsMoDataRow.getInt("phase_type") == 5 && mesMoSinDataRow != null)) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("org_code", mesMoSinDataRow.getString("org_code"));
        in.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
        in.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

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
            if (NumberUtils.greater(dataRow.getNumeric("lack_qty"), BigDecimal.ZERO)) {
                DataRow upMesMoLbParams = DataRowImpl.create();
                // The current key and quantity go in as old_ values, which identify the label row
                // being updated.
                BsUtils.setOldColumnCodeAndValueFromRow(upMesMoLbParams, mesMoLb, new String[]{"org_code", "mo_code", "lb_code", "lb_qty"});
                // The label keeps what was actually issued. An lb_qty of 100 with lack_qty 12
                // becomes 88.
                upMesMoLbParams.setObject("lb_qty", NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), dataRow.getNumeric("lack_qty")));
                upMesMoLbList.add(upMesMoLbParams);
                // 构建待插入欠领数据
                DataRow masMoLbLack = addMasMoLbLack(dataRow);
                upMoLbLackList.add(masMoLbLack);
            }
        }
        // Batch calls are skipped when nothing had a positive lack quantity.
        if (upMesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", upMesMoLbList);
        }
        if (upMoLbLackList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lb_lack", upMoLbLackList);
        }
    }

    /**
     * Builds one mas_mo_lb_lack row with a newly generated code, tied to the latest station sub
     * record for the label.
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
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // A label with no sub record cannot be assigned a station, so the whole save fails.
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
        // The lack is created already confirmed (1), with source 5, and refers back to this
        // receipt.
        lackParams.setObject("lack_sure_stat", 1);
        lackParams.setObject("ref_code", dataRow.getString("sin_code"));
        lackParams.setObject("lack_source", 5);

        return lackParams;
    }


    // 判断是否是来自于MAS领料,是则可编辑,否则不可编辑
    private DataRow mayEditMas(UpdateRowEventObject event) {
        DataRow result = new DataRowImpl();
        DataRow parentRow = event.getParentRow();
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(parentRow, "mo_code");
        String storeCode = DataRowUtils.getStringOrOld(parentRow, "store_code");
        DataRow mop = new DataRowImpl();
        mop.setString("org_code", orgCode);
        mop.setString("mo_code", moCode);
        DataRow bsMo = checkHelper.checkData("bs_mo", mop, 1L);
        // Any phase_type other than 5 returns n before the store is looked up.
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
        DataRow res = checkCanEditDt(p);
        if ("y".equals(res.getString("can_edit"))) {
            result.setString("can_edit", "y");
        } else {
            result.setString("can_edit", "n");
        }
        return result;
    }

    private void checkLackQty(DataRow parentRow, DataRow lbRow) {
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(parentRow, "mo_code");
        // Lack checks run only for a present, positive lack_qty. Zero or null passes without any
        // lookup.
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
                // A label whose type is a new_lbtype_code on one of the work order's process rows
                // may not carry a positive lack quantity.
                if (params.existsAndNotNull("lack_qty") && NumberUtils.greater(params.getNumeric("lack_qty"), BigDecimal.ZERO) && masterDaoHelper.hasData(isTfSql, lbInfo)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", lbInfo.getString("lb_code")));
                }
            }


        }
    }

    private void checkSinStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        // The receipt is looked up by its old_ key values, and its sin_stat is checked against 1.
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("sin_code", row.getObject("old_sin_code"));
        checkHelper.checkStat(checkHelper.checkData("mes_mo_sin", params, 1L), "sin_code", "sin_stat", 1);
    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Events raised for other models pass through untouched.
        if (event.getModel() != this) {
            return;
        }
        if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
            if (event.getCurrentRow().existsAndNotNull("mes_mo_sin_lb")) {
                DataTable mesMoSinLbTable = event.getCurrentRow().getObject("mes_mo_sin_lb", DataTable.class);

                List<DataRow> listRows = new ArrayList<DataRow>();
                for (DataRow dataRow : mesMoSinLbTable.getRows()) {
                    // Only child rows marked insert are written. Updated or deleted child rows in
                    // the same submit are ignored here.
                    if ("insert".equals(dataRow.getString("_update_type_"))) {
                        if (dataRow.existsAndNotNull("lack_qty") && NumberUtils.greater(dataRow.getNumeric("lack_qty"), BigDecimal.ZERO)) {
                            DataRow mayEditMasRes = mayEditMas(event);
                            if ("y".equals(mayEditMasRes.getString("can_edit"))) {
                                // src_lb_qty records the full requested amount: lb_qty 8 plus
                                // lack_qty 2 gives 10. It is set only when the work order and
                                // store allow editing.
                                dataRow.setNumeric("src_lb_qty", NumberUtils.add(dataRow.getNumeric("lb_qty"), dataRow.getNumeric("lack_qty")));
                            }
                        }
                        listRows.add(dataRow);
                    }
                }
                //新增子表数据
                masterDaoHelper.insertTable("mes_mo_sin_lb", listRows);
                // This runs after the child insert. It writes nothing further when the receipt is
                // not editable.
                updateSinLbMas(event, listRows);
            }
        }
        //删除子表绑定数据
        if ("delete".equals(event.getUpdateType())) {

            // Deleting the receipt removes every mes_mo_sin_lb_mas row for this organisation,
            // receipt and work order.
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

    @ResponseBody
    @RequestMapping(value = "/lbCheck", method = RequestMethod.POST)
    public void lbCheck(@RequestBody final Params params) {
        // This rejects the label only when work order, store and label are all given and find is
        // n. A missing field lets it pass.
        if (params.existsAndNotEmpty("mo_code") && params.existsAndNotEmpty("store_code") && params.existsAndNotEmpty("lb_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0896", params.getString("lb_code")));
        }
    }

    @ResponseBody
    @RequestMapping(value = "/extLbCheck", method = RequestMethod.POST)
    public void extLbCheck(@RequestBody final Params params) {
        if (params.existsAndNotEmpty("ext_lb_code") && params.existsAndNotEmpty("find") && "n".equals(params.getString("find"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1044", messageHelper.getColumn("ext_lb_code"), params.getString("ext_lb_code")));
        }
        // Giving both ext_lb_code and extlbtype_code always throws, whatever find holds.
        if (params.existsAndNotEmpty("ext_lb_code") && params.existsAndNotEmpty("extlbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1086", params.getString("lb_code")));
        }
    }
}
