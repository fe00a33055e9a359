package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtFeederUnbindingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {
    @Autowired
    private BsService bsService;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private SmtFeederUnbindingService smtFeederUnbindingService;

    /**
     * 更新sn使用完毕状态，先判断批号状态，再更新数据
     */
    private void updateSnUsedUp(String orgCode, DataTable mesSinLbDataTable) {
        Set<String> moCodeSet = mesSinLbDataTable.stream().map(mesSinLb -> mesSinLb.getString("mo_code")).collect(Collectors.toSet());

        //1.根据MO检测关联的批号，是否都为投料状态
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setObject("mo_code", moCodeSet);
        // The window runs from the earliest creation date of these MOs up to the server's current
        // time. It limits which load and issue records the two batch queries below can match.
        String sql = "select min(created_date) created_date from bs_mo where org_code =:org_code and mo_code in (:mo_code)";
        DataRow temp = masterDaoHelper.selectOne(sql, dataRow);
        dataRow.setDate("before_date", temp.getDate("created_date"));
        dataRow.setDate("after_date", masterDaoHelper.getServerDateTime());

        // Codes come from both the rows' lb_code and each row's optional sn_list. All of them are
        // matched against the lpn column.
        Set<String> lbCodeSet = mesSinLbDataTable.stream().map(mesSinLb -> mesSinLb.getString("lb_code")).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>();
        for(DataRow mesMoSinLb : mesSinLbDataTable.getRows()) {
            //收集sn对应的批号
            if(mesMoSinLb.existsAndNotEmpty("sn_list")) {
                List<DataRow> snList = mesMoSinLb.getObject("sn_list", List.class);
                lbCodeList.addAll(snList.stream().map(sn -> sn.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        lbCodeList.addAll(lbCodeSet);
        // Splits into batches of at most 500 codes so each IN list stays bounded. For example,
        // 1,200 codes run as 500, 500 and 200. Duplicates from the two sources are not removed.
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
            // Any matching row with ld_stat 1 aborts the whole call. The table updates below are
            // only collected here and are written after every batch has passed this check.
            if(dataTable.isNotEmpty()) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataTable.get(0), "lpn", "ld_stat"));
            }

            //更新料单
            dataTable = masterDaoHelper.select(sql1, dataRow);
            if(dataTable.isNotEmpty()) {
                // Only rows bound to a feeder (is_bind "y" with a feeder code) are unbound. The
                // set means each feeder is unbound once per batch even if several lpns share it.
                Set<String> feederCodeSet = dataTable.stream()
                        .filter(bsMnLpn -> "y".equals(bsMnLpn.getString("is_bind")) && bsMnLpn.existsAndNotEmpty("feeder_code"))
                        .map(bsMnLpn -> bsMnLpn.getString("feeder_code")).collect(Collectors.toSet());
                if(feederCodeSet.size() > 0) {
                    for(String feederCode : feederCodeSet) {
                        DataRow feederUnBind = DataRowImpl.create();
                        // The unbinding service takes its keys with an "a" prefix.
                        feederUnBind.setString("aorg_code", dataRow.getString("org_code"));
                        feederUnBind.setString("afeeder_code", feederCode);
                        smtFeederUnbindingService.smtFeederUnBindById(feederUnBind);
                    }
                }
                for(DataRow bsMnLpn : dataTable.getRows()) {
                    DataRow updateBsMnLpn = DataRowImpl.create();
                    // The old_ keys carry the row's current values next to the new values passed
                    // to updateTable.
                    updateBsMnLpn.setObject("old_mn_inc", bsMnLpn.getObject("mn_inc"));
                    updateBsMnLpn.setObject("old_lpn_mp_stat", bsMnLpn.getObject("lpn_mp_stat"));
                    // Rows found in statuses 1, 4 or 6 move to 3 and their remaining quantity
                    // drops to zero.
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
                    // lpn_id takes priority over lpn. If neither is set, no stock lookup happens,
                    // and the update row carries only the org code with no lpn_id.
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

                    // mn_inc is collected so the dependent mix and pick rows can be removed once
                    // the updates are written.
                    deleteMnIncList.add(bsMnLpn.getLong("mn_inc"));
                }
            }
        }
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpnList);
        bsService.insertBsLog(bsLogDtoList);
        masterDaoHelper.updateTable("bs_lpn_stock", updateBsLpnStockList);
        // Skipped when no issue row matched, so no delete runs with an empty IN list.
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
        String moCodeC = bsMoRow.getString("mo_code");
        String prodCodeC = bsMoRow.getString("prod_code");
        java.math.BigDecimal pQtyC = bsMoRow.getNumeric("p_qty");

        DataRow p = DataRowImpl.create();
        // 根据组合查询产品列表得到板数
        // 成品料号 板数
        p.setString("org_code", orgCodeC);
        p.setString("prod_code", prodCodeC);
        // Products listed in the combination take the whole-board path below. Any other child
        // product is allocated by its share of the parent's p_qty.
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
        // Total p_qty per product across the non-complex child MOs. It is the denominator for each
        // child's share.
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
            // Board path example: sinLbQty 10 and board_qty 2 give dtqtys 20. Child MOs with p_qty
            // 30 and 70 (p_qtys 100) get 10*2*0.3 = 6, and the last one gets the remaining 14.
            if (findFirst.isPresent()) {
                // 整除逻辑
                // 按数量比例得到相关父工单数量（整板）
                dsProdRow = findFirst.get();
                java.math.BigDecimal boardQty = dsProdRow.getNumeric("board_qty");
                dtqtys = NumberUtils.multiply(sinLbQty, boardQty);
                isComplex = "y";
            } else {
                // 分摊逻辑 （分摊）
                // 按数量比例得到相关父工单数量

                dtqtys = NumberUtils.multiply(sinLbQty, NumberUtils.divide(pQtys, pQtyC));
                isComplex = "n";
            }

            // index restarts at 1 for each product. It is both trx_seq and the marker for the last
            // child MO.
            int index = 1;
            for (DataRow dsMoSdtRow : dsMoSdtRowList) {
                // 得到子工单交易编号
                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code", bsMoRow.getString("org_code"));
                codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                // A new transaction code is created for each child MO row.
                String trxCode = bsService.createCode(codeParams);

                if (StringUtils.equals(isComplex, "y")) {
                    // 整除逻辑
                    java.math.BigDecimal quantity = null;
                    // The last child MO of a product takes whatever is left of dtqtys, so the rows
                    // for that product always add up to exactly dtqtys, whatever the divide
                    // rounding does.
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
                    // p is reused from the queries above. Clearing it keeps earlier keys out of
                    // the inserted row.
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
                    // vm_mo_code links the queue row to the combined parent MO, and ref_trx_code
                    // links it to the pass-station record.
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
        // Editing is allowed only when org parameter bsp185 is 1, the store type is 1, and the MO
        // has neither an is_tf_lb "y" tpwp row nor any stdacc row. A stdacc row counts whether or
        // not a tpwp row joins to it.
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
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "lack_qty"}, 3L);
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 1L);
        // A lack quantity equal to lb_qty passes; only a larger one is rejected.
        if(NumberUtils.greater(params.getNumeric("lack_qty"), lbInfo.getNumeric("lb_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0900", new Object[]{lbInfo.getString("lb_code"), params.getNumeric("lack_qty"), lbInfo.getNumeric("lb_qty")}));
        }
        //检测投料后缺料投料关联操作
        if(lbInfo.existsAndNotEmpty("lbtype_code")) {
            String isTfSql = "select 1 from bs_mo_tpwp x where\n" +
                    " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n";
            // Only a positive lack quantity is checked. The query reads org_code, mo_code and
            // lbtype_code from the stored lb row, not from the request.
            if(params.existsAndNotNull("lack_qty") && NumberUtils.greater(params.getNumeric("lack_qty"), BigDecimal.ZERO) && masterDaoHelper.hasData(isTfSql, lbInfo)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", new Object[]{lbInfo.getString("lb_code")}));
            }
        }
        // The returned row is always empty, so a caller learns of success only by the absence of
        // an exception.
        return result;
    }

}
