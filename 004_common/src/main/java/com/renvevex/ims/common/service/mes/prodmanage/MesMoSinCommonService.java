/*
 * Moves a production-order stock-in document (mes_mo_sin) through its states. audit sets sin_stat
 * to 3. submit requires sin_stat 1 and sets it to 2, or to 3 when the warehouse side reports an
 * immediate confirmation. submit first records per-batch shortages from the caller's show_list; it
 * then blocks orders targeted by an active rc rule, loads and merges the document's batch rows and
 * asks for rc codes for those batches. When WMS is enabled it also runs quantity and board-side
 * checks and hands the merged batch list to the warehouse service. The checks read order fields
 * from bs_mo and the phase parameters mesp0078 and mesp0084, and each status write carries the
 * read values under old_ names beside the new ones.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoAndScfmForMesService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 工单入库单相关业务
 */
@Service
public class MesMoSinCommonService extends BaseService {
    @Autowired
    private WmsRoAndScfmForMesService wmsRoAndScfmForMesService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;

    /**
     * 审核入库单，状态置为3
     */
    public DataRow audit(@RequestBody final DataRow params) {
        // Both org_code and sin_code must be present; the document is then read by exactly that
        // pair.
        checkHelper.checkParams(params, new String[]{"org_code", "sin_code"}, 3);
        String sql = """
                select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code
                 from mes_mo_sin where org_code =:org_code and sin_code =:sin_code""";
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, params);
        // An unknown document yields null instead of an exception, so callers must handle a null
        // result.
        if (null == mesMoSinDataRow) {
            return null;
        }
        // audit reads sin_stat but does not test it, so a document in any state is moved to 3; the
        // read status travels as old_sin_stat next to the new value.
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoSinDataRow.getObject("org_code"));
        update.setObject("old_sin_code", mesMoSinDataRow.getObject("sin_code"));
        update.setObject("old_sin_stat", mesMoSinDataRow.getObject("sin_stat"));
        update.setInt("sin_stat", 3);
        masterDaoHelper.updateTable("mes_mo_sin", update);
        // The returned row is the update row, not a fresh read of the document.
        return update;
    }

    /**
     * 提交入库单
     */
    @MasterTransactional
    public DataRow submit(@RequestBody final DataRow mesMoSin) {
        // mo_code is required here because the rc rule check below matches against the caller's
        // mo_code.
        checkHelper.checkParams(mesMoSin, new String[]{"org_code", "sin_code", "mo_code"}, 3);
        String orgCode = mesMoSin.getString("org_code");
        String sinCode = mesMoSin.getString("sin_code");
        String moCode = mesMoSin.getString("mo_code");
        //如果有欠数明细，保存并且扣减批次数量
        saveLackData(mesMoSin);

        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("sin_code", sinCode);
        String sql = """
                select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code
                 from mes_mo_sin where org_code =:org_code and sin_code =:sin_code""";
        // The document is re-read from the table; its own mo_code, store_code and ro_type_code are
        // what the merge, quantity sum and warehouse call use later, and any status other than 1
        // raises mes.msg.0126 with the sin_code.
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, in);
        if (mesMoSinDataRow.getInt("sin_stat") != 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0126", sinCode));
        }
        // Loads the bs_mo order row; phase_type, mo_type, prod_code, cust_code, wplan_code,
        // phase_code, bom_side and p_qty all come from it.
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSin, 1);
        in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("rc_range_value", moCode);
        // The WHERE conditions on bs_rc_range make the left join act as an inner join, so only
        // active (rc_stat 1) rules of type 0 with a range item 3 equal to this mo_code block
        // submission.
        sql = """
                select bs_rc.rc_code from bs_rc
                 left join bs_rc_range on bs_rc.org_code = bs_rc_range.org_code and bs_rc.rc_code = bs_rc_range.rc_code
                 where bs_rc.org_code =:org_code and bs_rc.rc_stat = 1 and bs_rc.rc_type = 0
                  and bs_rc_range.rc_range_item = 3 and bs_rc_range.rc_range_value =:rc_range_value""";
        DataTable bsRcDataTable = masterDaoHelper.select(sql, in);
        if (bsRcDataTable.isNotEmpty()) {
            // Only the first matching rc_code is named in the message, even when several rules
            // match.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0127", moCode, bsRcDataTable.get(0).getString("rc_code")));
        }
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoSinDataRow.getObject("org_code"));
        update.setObject("old_sin_code", mesMoSinDataRow.getObject("sin_code"));
        update.setObject("old_sin_stat", mesMoSinDataRow.getObject("sin_stat"));
        // Status 2 is the default outcome; the warehouse result below may replace it with 3.
        update.setInt("sin_stat", 2);
        //设置新的规则编码
        update.setObject("old_sin_scfm_code", mesMoSinDataRow.getObject("sin_scfm_code"));
        // A fresh uuid becomes the new sin_scfm_code unless the warehouse call returns its own
        // scfm_code.
        update.setString("sin_scfm_code", uuidHelper.next());

        in = DataRowImpl.create();
        in.setString("org_code", mesMoSin.getString("org_code"));
        in.setString("sin_code", mesMoSin.getString("sin_code"));

        DataTable mesMoSinLbDataTable = null;
        // For phase_type 5 the batch rows also carry heat_code and heat_lotno from mes_mo_lb_mas,
        // joined on the same org, order and batch; other phase types leave those columns out.
        if (bsMoDataRow.getInt("phase_type") == 5) {
            // 关联批次主表带出炉号信息
            sql = """
                    select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.sku_code, mes_mo_sin_lb.wp_rs, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.mo_code, mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno from mes_mo_sin_lb
                     left join mes_mo_lb_mas on mes_mo_sin_lb.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mes_mo_sin_lb.mo_code
                      and mes_mo_lb_mas.lb_code = mes_mo_sin_lb.lb_code\s
                    where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code""";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        } else {
            sql = """
                    select sin_code, org_code, lb_code, lbtype_code, lb_lpn_type, lb_qty, ext_lb_code, extlb_lpn_type, extlbtype_code, pallet_code, sku_code, wp_rs, label_temp_code, mo_code
                     from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code""";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        }

        //按批次获取rc编码
        if (mesMoSinLbDataTable.isNotEmpty()) {
            List<String> lbCodeList = mesMoSinLbDataTable.stream().map(e -> e.getString("lb_code")).collect(Collectors.toList());
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("aorg_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("amtrl_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("aprod_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("acust_code", bsMoDataRow.getString("cust_code"));
            dataRow.setString("amo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("awp_code", null);
            dataRow.setObject("alpns", lbCodeList);
            bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
        }

        //合并1lpn多次插入的情况
        Map<String, List<DataRowImpl>> sinLbGrp = mesMoSinLbDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
        // Rows sharing an lb_code collapse into one row whose lb_qty is the sum, e.g. 30 and 20
        // become one row of 50. The row kept is the one whose mo_code equals the order's mo_code,
        // or the group's first row when none matches.
        // Groups come out in hash map order, not query order.
        List<DataRowImpl> newMesMoSinLbList = new ArrayList<>(mesMoSinLbDataTable.size());
        for (List<DataRowImpl> list : sinLbGrp.values()) {
            if (list.size() > 1) {
                BigDecimal lbQty = BigDecimal.ZERO;
                for (DataRowImpl mesMoSinLb : list) {
                    lbQty = NumberUtils.add(lbQty, mesMoSinLb.getNumeric("lb_qty"));
                }
                // The kept row is compared with the document's mo_code from the table, not with
                // the order row's.
                List<DataRowImpl> tempList = list.stream().filter(temp -> mesMoSinDataRow.getString("mo_code").equals(temp.getString("mo_code"))).collect(Collectors.toList());
                DataRowImpl dataRow = tempList.isEmpty() ? list.get(0) : tempList.get(0);
                // The summed quantity is written into the kept row itself, so the row object in
                // the table now holds the merged total.
                dataRow.setNumeric("lb_qty", lbQty);
                newMesMoSinLbList.add(dataRow);
                continue;
            }
            // A batch that appears once is kept unchanged.
            newMesMoSinLbList.add(list.get(0));
        }

        // Replacing the table contents means the rma lookup and the lpn_dt_list sent to WMS both
        // see one row per lb_code.
        mesMoSinLbDataTable.clear();
        mesMoSinLbDataTable.addRows(newMesMoSinLbList);

        mesMoSinLbDataTable.forEach(mesMoSinLb -> {
            //LPN出货类型
            mesMoSinLb.setInt("lpn_type", mesMoSinLb.getInt("lb_lpn_type"));
            mesMoSinLb.setInt("ext_lpn_type", mesMoSinLb.getInt("extlb_lpn_type"));
            //工单类型为2时带出批次的rma_code
            if (bsMoDataRow.getInt("mo_type") == 2) {
                DataRow temp = DataRowImpl.create();
                temp.setString("org_code", mesMoSinLb.getString("org_code"));
                temp.setString("mo_code", mesMoSinLb.getString("mo_code"));
                temp.setString("lb_code", mesMoSinLb.getString("lb_code"));
                String sqlString = "select rma_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow mesMoLbDataRow = masterDaoHelper.selectOne(sqlString, temp);
                mesMoSinLb.setString("rma_code", mesMoLbDataRow.getString("rma_code"));
            }
        });

        if (grantHelper.enableWms()) {
            // 生成lpn为入库数
            sql = "select sum(lb_qty) lb_qty from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code";
            // The sum covers only batch rows whose mo_code matches the document's, with the
            // document row itself as the parameters. Example: rows of 30 for this order and 20 for
            // another give 30, while the merged list may carry 50.
            DataRow sinLbQtyDataRow = masterDaoHelper.selectOne(sql, mesMoSinDataRow);
            if (null != sinLbQtyDataRow && sinLbQtyDataRow.existsAndNotEmpty("lb_qty")) {
                // The recomputed sin_lb_qty lives only in memory for the checks below; the status
                // update does not write it. An empty sum keeps the stored value.
                mesMoSinDataRow.setNumeric("sin_lb_qty", sinLbQtyDataRow.getNumeric("lb_qty"));
            }
            // 校验是否欠料、是否超入库
            checkMoSinMode(mesMoSinDataRow, bsMoDataRow);
            //检校分面
            checkMoBomSide(bsMoDataRow);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
            dataRow.setString("ro_type_code", mesMoSinDataRow.getString("ro_type_code"));

            // The store is looked up by the document's store_code; store_type 1 sends qlty_stat 2
            // and every other type sends 3.
            DataRow bsStoreDataRow = checkHelper.checkData("bs_store", mesMoSinDataRow, 1);
            dataRow.setString("store_code", mesMoSinDataRow.getString("store_code"));
            if (1 == bsStoreDataRow.getInt("store_type")) {
                dataRow.setInt("qlty_stat", 2);
            } else {
                dataRow.setInt("qlty_stat", 3);
            }

            dataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
            //传递LPN列表
            dataRow.setObject("lpn_dt_list", mesMoSinLbDataTable.getRows());
            // Requests that the warehouse side apply its QC check strategy to this receipt.
            dataRow.setString("is_pull_qc_check_strategy", "y");

            DataRow wmsResult = wmsRoAndScfmForMesService.insertRoHdAndScfm(dataRow);

            // A scfm_code from the warehouse replaces the uuid chosen earlier.
            if (wmsResult.existsAndNotEmpty("scfm_code")) {
                update.setObject("old_sin_scfm_code", mesMoSinDataRow.getObject("sin_scfm_code"));
                update.setString("sin_scfm_code", wmsResult.getString("scfm_code"));
            }
            //入库状态直接改为完成
            if (wmsResult.existsAndNotEmpty("is_scfm") && "y".equals(wmsResult.getString("is_scfm"))) {
                update.setObject("old_sin_stat", 3);
                update.setInt("sin_stat", 3);
            }
        }
        // Status and scfm code are written once, after every check and the warehouse call have
        // passed.
        masterDaoHelper.updateTable("mes_mo_sin", update);
        // Returns the caller's input row, not the update or the re-read document.
        return mesMoSin;
    }

    /**
     * 保存欠料信息
     *
     * @param params sin_code 入库单号, show_list 批次欠数明细（org_code, mo_code, lb_code, lb_qty, lack_qty）
     */
    private void saveLackData(DataRow params) {
        // Without show_list nothing is written and submit continues.
        if (params.notExistsOrIsNull("show_list")) {
            return;
        }
        DataTable showList = params.getObject("show_list", DataTable.class);
        //入库单号，作为批次欠料表的来源
        String sinCode = params.getString("sin_code");
        List<DataRow> upMesMoLbList = new ArrayList<>();
        List<DataRow> upMoLbLackList = new ArrayList<>();
        DataRow param;
        for (DataRowImpl row : showList.getRows()) {
            // 生成批次欠料表
            if (row.existsAndNotNull("lack_qty")) {
                param = DataRowImpl.create();
                // The batch keeps lb_qty minus lack_qty. Example: lb_qty 100 with lack_qty 8
                // leaves 92, with 100 passed as old_lb_qty.
                param.setObject("lb_qty", NumberUtils.subtract(row.getNumeric("lb_qty"), row.getNumeric("lack_qty")));
                param.setObject("old_org_code", row.getObject("org_code"));
                param.setObject("old_mo_code", row.getObject("mo_code"));
                param.setObject("old_lb_code", row.getObject("lb_code"));
                param.setObject("old_lb_qty", row.getObject("lb_qty"));
                upMesMoLbList.add(param);

                DataRow masMoLbLack = addMasMoLbLack(row, sinCode);
                upMoLbLackList.add(masMoLbLack);
            }
        }
        // Both writes are issued even when no row had a shortage and the lists are empty.
        masterDaoHelper.updateTable("mes_mo_lb", upMesMoLbList);

        masterDaoHelper.insertTable("mas_mo_lb_lack", upMoLbLackList);
    }

    /**
     * 生成批次欠料记录
     *
     * @param dataRow 欠数明细行
     * @param sinCode 入库单号
     */
    private DataRow addMasMoLbLack(DataRow dataRow, String sinCode) {
        DataRow lackParams = DataRowImpl.create();
        lackParams.setObject("org_code", dataRow.getString("org_code"));

        // 生成单号
        DataRow codeParams = new DataRowImpl();
        // Each shortage record gets its own code from the MAS_LB_LACK_CODE numbering rule of the
        // row's organisation.
        codeParams.setString("org_code", dataRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "MAS_LB_LACK_CODE");
        String code = bsService.createCode(codeParams);
        lackParams.setObject("lb_lack_code", code);
        lackParams.setObject("lb_code", dataRow.getString("lb_code"));
        lackParams.setObject("mo_code", dataRow.getString("mo_code"));

        // Uses the newest mes_mo_lbwp_sub row for the batch, ordered by created_date descending;
        // it is matched on org_code and lb_code only.
        String sql = "select mo_tpwp_id ,wp_code,created_by  from mes_mo_lbwp_sub where org_code =:org_code and lb_code =:lb_code order by created_date desc \n";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isEmpty()) {
            // A batch with no such row stops submission with mas.msg.0899 naming the lb_code.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0899", dataRow.getString("lb_code")));
        }
        DataRow row6 = dataTable.get(0);
        lackParams.setObject("wp_code", row6.getObject("wp_code"));
        lackParams.setObject("mo_tpwp_id", row6.getObject("mo_tpwp_id"));

        lackParams.setObject("src_lb_qty", dataRow.getNumeric("lb_qty"));
        lackParams.setObject("lack_qty", dataRow.getNumeric("lack_qty"));

        // The same work-process id and code fill both the source and the lack fields, and the lack
        // user is whoever created that newest row.
        lackParams.setObject("lack_mo_tpwp_id", row6.getObject("mo_tpwp_id"));

        lackParams.setObject("lack_wp_code", row6.getObject("wp_code"));
        lackParams.setObject("lack_user_code", row6.getString("created_by"));
        // Every record starts with lack_sure_stat 1, lack_source 5 and the stock-in code as
        // ref_code.
        lackParams.setObject("lack_sure_stat", 1);
        lackParams.setObject("ref_code", sinCode);
        lackParams.setObject("lack_source", 5);
        return lackParams;
    }

    /**
     * 入库校验
     */
    private void checkMoSinMode(DataRow mesMoSinDataRow, DataRow bsMoDataRow) {
        String orgCode = mesMoSinDataRow.getString("org_code");
        String moCode = mesMoSinDataRow.getString("mo_code");
        String wplanCode = bsMoDataRow.getString("wplan_code");
        String phaseCode = bsMoDataRow.getString("phase_code");

        // mesp0078 selects checks by the digits it contains, so a value such as "13" runs checks 1
        // and 3; a blank value skips all of them.
        String mesp0078 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0078", false);
        if (StringUtils.isBlank(mesp0078)) {
            return;
        }

        int bomSide = bsMoDataRow.getInt("bom_side");
        // The stored quantity counts only documents past status 1, so this document (still at 1)
        // is counted once through lpnQty. Example: 400 stored plus 100 here gives a total of 500.
        BigDecimal storeQty = getStoreQty(bsMoDataRow);
        BigDecimal lpnQty = mesMoSinDataRow.getNumeric("sin_lb_qty");
        BigDecimal totleQty = NumberUtils.add(storeQty, lpnQty);
        BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");
        if (mesp0078.contains("1")) {
            DataRow errMap = null;
            DataTable unMtrls;
            // mesp0084 decides whether required material is scaled from nn_qty (value 0) or tn_qty
            // (any other value).
            int mesp0084 = bsPhasePrmService.getInt(orgCode, bsMoDataRow.getString("phase_code"), "mesp0084", false);
            unMtrls = queryUnMtrls(orgCode, moCode, bomSide, totleQty, pQty, mesp0084);
            if (!unMtrls.isEmpty()) {
                errMap = unMtrls.get(0);
            } else {
                // Only when the order's own issued material covers everything and bom_side is not
                // 0 is the material issued to other orders of the work plan checked.
                if (bomSide != 0) {
                    unMtrls = queryUnMtrls(orgCode, moCode, wplanCode, totleQty, pQty, mesp0084);
                    if (unMtrls != null && unMtrls.size() > 0) {
                        errMap = unMtrls.get(0);
                    }
                }
            }
            if (errMap != null) {
                String mtrlCode = errMap.getString("mtrl_code");
                BigDecimal mnQty = errMap.getNumeric("mn_qty");
                BigDecimal mpQty = errMap.getNumeric("mp_qty");
                try {
                    // The reported required quantity is cut, not rounded, to the QTY column
                    // precision. Example: at precision 2, 12.349 becomes 12.34.
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(),
                            RoundingMode.DOWN);
                } catch (Exception e) {
                    mnQty = mnQty.setScale(ColumnDescDef.QTY.getPrecision(),
                            RoundingMode.DOWN);
                }
                // Only the first short material is reported, with its issued quantity, the total
                // stock-in quantity and the required quantity.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0129", mtrlCode, mpQty, totleQty, mnQty));
            }
        }
        // Check 2 rejects a total above the planned quantity. Example: p_qty 500, stored 420 and
        // 100 here give 520, and the message offers 80 as the amount still allowed.
        if (mesp0078.contains("2") && NumberUtils.greater(totleQty, pQty)) {
            // 入库总数超出计划生产数量
            BigDecimal canSinQty = NumberUtils.subtract(pQty, storeQty);
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0130", moCode, lpnQty, canSinQty));
        }
        if (mesp0078.contains("3")) {
            // Check 3 compares against the summed t_qty of the order's progress rows; when there
            // are none the limit is 0, so any positive total fails.
            BigDecimal totalTqty = queryTotalTqty(bsMoDataRow);
            if (NumberUtils.greater(totleQty, totalTqty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0131", moCode, storeQty, lpnQty, totalTqty));
            }
        }
    }

    /**
     * 获取工单已入库数量
     */
    private BigDecimal getStoreQty(DataRow bsMoDataRow) {
        //查询所有已入数量
        String sql = """
                select sum(mes_mo_sin.sin_lb_qty) sin_lb_qty from mes_mo_sin
                 where mes_mo_sin.org_code =:org_code and mes_mo_sin.mo_code =:mo_code and mes_mo_sin.sin_stat > 1\s""";
        // The order row supplies org_code and mo_code; with no qualifying document the sum is
        // empty and 0 is returned.
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        BigDecimal storeQty = BigDecimal.ZERO;
        if (null != dataRow && dataRow.existsAndNotEmpty("sin_lb_qty")) {
            storeQty = dataRow.getNumeric("sin_lb_qty");
        }
        return storeQty;
    }

    /**
     * Board-side check for orders of side 1 or 2 that belong to a work plan. Side 0 and orders
     * without wplan_code pass untouched.
     */
    private void checkMoBomSide(DataRow bsMoDataRow) {
        int bomSide = bsMoDataRow.getInt("bom_side");
        boolean noOverAll = (bomSide == 1
                || bomSide == 2);
        if (bsMoDataRow.existsAndNotEmpty("wplan_code") && noOverAll) {
            boolean errFlag = false;
            String orgCode = bsMoDataRow.getString("org_code");
            String phaseCode = bsMoDataRow.getString("phase_code");
            String wplanCode = bsMoDataRow.getString("wplan_code");
            DataRow bsWplanDataRow = checkHelper.checkData("bs_wplan", bsMoDataRow, 1);
            // Without a recorded first side, the first side is inferred from material history;
            // with one recorded, only the opposite side may stock in.
            if (bsWplanDataRow.existsAndIsEmpty("first_bom_side") || bsWplanDataRow.getInt("first_bom_side") == 0) {
                DataRow in = DataRowImpl.create();
                // History is limited to LPNs issued within the last six months of server time.
                in.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
                in.setString("org_code", orgCode);
                in.setString("phase_code", phaseCode);
                in.setString("wplan_code", wplanCode);
                // Sums, per board side, the remaining quantity (initial minus returned) of
                // mtrl_spcl 4 LPNs issued to orders of the same work plan and phase.
                String pcbSql = """
                        select c.bom_side, sum(a.lpn_init_qty-a.bk_qty ) bk_qty from bs_mn_lpn a
                         inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code and b.phase_code =:phase_code
                         inner join bs_mo_smt c on b.org_code = c.org_code and b.mo_code = c.mo_code and c.bom_side in (1,2)
                         where b.org_code =:org_code and b.wplan_code =:wplan_code and a.mn_out_date >=:mn_out_date
                          and exists (select 1 from bs_mtrl X where x.org_code = a.org_code
                           and a.mtrl_code = x.mtrl_code and x.mtrl_spcl = 4) group by c.bom_side""";
                DataTable dataTable = masterDaoHelper.select(pcbSql, in);

                List<DataRow> dataRowList = null;
                if (dataTable.isNotEmpty()) {
                    // Only sides that still have material on hand count as started.
                    dataRowList = dataTable.stream().filter(o -> {
                        BigDecimal bkQty = o.getNumeric("bk_qty");
                        return NumberUtils.greater(bkQty, BigDecimal.ZERO);
                    }).collect(Collectors.toList());
                }

                // With no side holding material, the earliest order by pbdate in the work plan
                // decides. If it has this order's side, mes.msg.1089 names that order and the
                // display name of the opposite side.
                if (dataRowList == null || dataRowList.isEmpty()) {
                    String sql = """
                            select b.mo_code, b.bom_side ,c.pbdate from bs_mo a
                             inner join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.bom_side in (1,2)
                             left join bs_mo_sched c on a.org_code = c.org_code and a.mo_code = c.mo_code where a.org_code =:org_code
                              and a.wplan_code =:wplan_code and a.phase_code =:phase_code order by c.pbdate""";
                    dataTable = masterDaoHelper.select(sql, bsMoDataRow);

                    if (dataTable.isNotEmpty()) {
                        DataRow dataRow = dataTable.get(0);
                        if (bomSide == dataRow.getInt("bom_side")) {
                            String moCode = dataRow.getString("mo_code");
                            String bomSideStr = (bomSide == 1 ? columnMapHelper.getColumnValueName("bom_side", 2)
                                    : columnMapHelper.getColumnValueName("bom_side", 1));
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1089", moCode, bomSideStr));
                        }
                    }
                } else {
                    // When a side with material on hand matches this order's side, mes.msg.1088
                    // names the work plan.
                    long count = dataRowList.stream().filter(o -> bomSide == o.getInt("bom_side")).count();
                    if (count > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1088", wplanCode));
                    }
                }
            } else {
                // Passing requires the opposite side. Example: first side 1 lets only side 2
                // through, so a side-1 order here reaches mes.msg.1090.
                boolean resultOne = (bsWplanDataRow.existsAndNotEmpty("first_bom_side") &&
                        bsWplanDataRow.getInt("first_bom_side") == 1 && bomSide == 2);
                boolean resultTwo = (bsWplanDataRow.getInt("first_bom_side") == 2 && bomSide == 1);
                if (resultOne || resultTwo) {
                    return;
                }
                errFlag = true;
            }
            if (errFlag) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1090"));
            }
        }
    }

    /**
     * Returns 0 when the order has no bs_mo_prog rows or the sum is null.
     */
    private BigDecimal queryTotalTqty(DataRow bsMoDataRow) {
        String sql = """
                select sum(t_qty) as t_qty from bs_mo_prog
                 where org_code =:org_code and mo_code =:mo_code""";
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        if (null != dataRow && dataRow.existsAndNotEmpty("t_qty")) {
            return dataRow.getNumeric("t_qty");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns materials of this order whose required quantity exceeds what was issued to it in the
     * last six months. Required is the summed nn_qty or tn_qty scaled by total over p_qty.
     * Example: 200 for a plan of 1000 with a total of 500 needs 100; 80 issued makes the row come
     * back with mn_qty 100 and mp_qty 80.
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, int bomSide, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        String sql = """
                select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (
                 select a.main_code,b.mtrl_code,sum(a.tn_qty) as tn_qty,[mn_qty] from bs_mn_mtrl a
                 left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code
                 where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0[mtrl_spcl] group by a.main_code, b.mtrl_code) a
                 left join ( select sum(lpn_init_qty - case when bk_qty is null then 0 else bk_qty end )
                 mp_qty, main_code from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code and mn_out_date >=:mn_out_date group by main_code ) b
                 on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end""";
        sql = sql.replace("[mn_qty]", mesp0084 == 0 ?
                "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty");
        // Side 0 checks material specials 1, 4 and 5; any other side checks only special 1,
        // leaving 4 and 5 to the work-plan query.
        sql = sql.replace("[mtrl_spcl]", bomSide == 0 ? " and b.mtrl_spcl in(1,4,5)" : " and b.mtrl_spcl in(1)");
        return masterDaoHelper.select(sql, dataRow);
    }

    /**
     * Checks this order's special 4 and 5 materials against stock issued to other orders, net of
     * returned and over-returned quantities. The required quantity is still computed from this
     * order's own material rows.
     */
    private DataTable queryUnMtrls(String orgCode, String moCode, String wplanCode, BigDecimal totleQty, BigDecimal pQty, int mesp0084) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("wplan_code", wplanCode);
        dataRow.setDate("mn_out_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        dataRow.setNumeric("totle_qty", totleQty);
        dataRow.setNumeric("p_qty", pQty);
        String sql = """
                select a.mtrl_code,a.mn_qty,a.tn_qty,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty from (
                 select a.main_code, b.mtrl_code, sum(a.tn_qty) as tn_qty,[mn_qty] from bs_mn_mtrl a
                 left join bs_mtrl b on a.org_code = b.org_code and a.main_code = b.mtrl_code
                 where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty > 0 and b.mtrl_spcl in (4,5)
                 group by a.main_code, b.mtrl_code) a
                 left join ( select sum(a.lpn_init_qty - case when a.bk_qty is null then 0 else a.bk_qty end )
                 - sum(case when a.overbk_qty is null then 0 else a.overbk_qty end) mp_qty, main_code from bs_mn_lpn a 
                 inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code where a.mn_code !=:mo_code 
                 and a.mn_out_date >=:mn_out_date[wplan_code] group by main_code ) b
                 on a.main_code = b.main_code where a.mn_qty > case when b.mp_qty is null then 0 else b.mp_qty end""";
        sql = sql.replace("[mn_qty]", mesp0084 == 0 ?
                "sum(a.nn_qty) * :totle_qty / :p_qty as mn_qty" : "sum(a.tn_qty) * :totle_qty / :p_qty as mn_qty");
        // A blank work plan drops the filter, so LPNs of every other order in the last six months
        // count as issued.
        sql = sql.replace("[wplan_code]", StringUtils.isNotBlank(wplanCode)
                ? " and b.wplan_code =:wplan_code" : "");
        return masterDaoHelper.select(sql, dataRow);
    }
}
