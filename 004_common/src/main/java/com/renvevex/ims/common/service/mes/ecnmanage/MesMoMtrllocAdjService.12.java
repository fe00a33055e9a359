package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * 替换tn_qty，nn_qty
     */
    private DataRow updataMoBsMnMtrlAndOpts(DataRow params, DataRow bsMo, DataRow bsMtrl, BigDecimal smtTjQty) {
        String orgCode = params.getString("org_code");
        String moCode = bsMo.getString("mo_code");

        DataRow updateRet = DataRowImpl.create();
        List<DataRow> updateMnMtrlList = new ArrayList<>(16);
        updateRet.setObject("update_mn_mtrl_list", updateMnMtrlList);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("main_code", params.getString("main_code"));
        String sql = "select org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code\n" +
                " from bs_mn_mtrl where org_code = :org_code and mn_code = :mo_code and main_code = :main_code";
        DataTable dataTable = masterDaoHelper.select(sql, p);

        //把数据更新至bs_mn_mtrl和bs_mn_opts
        dataTable.forEach(dataRow -> {
            DataRow updateBsMnMtrl = DataRowImpl.create();
            boolean isMain = "y".equals(dataRow.getString("is_main"));
            updateBsMnMtrl.setObject("nn_qty", isMain ? smtTjQty : BigDecimal.ZERO);
            updateBsMnMtrl.setObject("tn_qty", isMain ? smtTjQty : BigDecimal.ZERO);
            updateBsMnMtrl.setObject("nn_qty_s", smtTjQty);
            updateBsMnMtrl.setObject("tn_qty_s", smtTjQty);
            updateBsMnMtrl.setObject("old_nn_qty", dataRow.getObject("nn_qty"));
            updateBsMnMtrl.setObject("old_tn_qty", dataRow.getObject("tn_qty"));
            updateBsMnMtrl.setObject("old_nn_qty_s", dataRow.getObject("nn_qty_s"));
            updateBsMnMtrl.setObject("old_tn_qty_s", dataRow.getObject("tn_qty_s"));
            updateBsMnMtrl.setObject("old_org_code", dataRow.getObject("org_code"));
            updateBsMnMtrl.setObject("old_mn_code", dataRow.getObject("mn_code"));
            updateBsMnMtrl.setObject("old_seq", dataRow.getObject("seq"));
            masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrl);
            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl, dataRow, new String[]{"mtrl_code", "main_code"});
            updateMnMtrlList.add(updateBsMnMtrl);

            //更新bs_mn_opts
            updateBsMnOpts(dataRow, updateBsMnMtrl, bsMo);
        });
        return updateRet;
    }

    private void updateBsMnOpts(DataRow dataRow, DataRow updateBsMnMtrl, DataRow bsMo) {
        String sqlOpts = "select global_id,org_code,mn_code,seq,sub_seq,mtrl_code,lotno,sku_code,sku_grp_code,sup_code,sku_mn_qty,\n" +
                "audit_uncmp_qty,audit_cmp_qty,remark,created_by,created_date,updated_by,updated_date \n" +
                "from bs_mn_opts where org_code = :org_code and mn_code = :mn_code and seq = :seq";
        DataRow optsParams = DataRowImpl.create();
        optsParams.setObject("org_code", dataRow.getObject("org_code"));
        optsParams.setObject("mn_code", dataRow.getObject("mn_code"));
        optsParams.setObject("seq", dataRow.getObject("seq"));
        DataTable select = masterDaoHelper.select(sqlOpts, optsParams);

        //总数
        BigDecimal sumSkuMnQty = select.stream().map(row -> {
            return row.getNumeric("sku_mn_qty");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal q = updateBsMnMtrl.getNumeric("tn_qty");
        BigDecimal lastMnQty = BigDecimal.ZERO;

        //按原始比例更新更新bs_mn_opts的qty
        for (int i = 0; i < select.size(); i++) {
            DataRow mnOptsRow = select.get(i);
            //剩余数量循环相减，小数点，最后一条数重新计算
            BigDecimal skuMnQty = BigDecimal.ZERO;
            if (i == select.size() - 1) {
                skuMnQty = NumberUtils.subtract(q, lastMnQty);
            } else {
                //判断是整数
                boolean isIntFlag = CoreUtils.isInteger(String.valueOf((Object) updateBsMnMtrl.getObject("tn_qty")))
                        && CoreUtils.isInteger(String.valueOf((Object) dataRow.getObject("dosage")))
                        && CoreUtils.isInteger(String.valueOf((Object) bsMo.getObject("p_qty")));
                // sku_mn_qty总数为0
                boolean totalSkuQtyIsZero = NumberUtils.equal(sumSkuMnQty, BigDecimal.ZERO);
                if (totalSkuQtyIsZero) {
                    skuMnQty = BigDecimal.ZERO;
                } else if (isIntFlag) {
                    //整数，则去整数
                    //更新后的sku_mn_qty=(当前sku_mn_qty * q)/sumSkuMnQty
                    skuMnQty = NumberUtils.divide(NumberUtils.multiply(mnOptsRow.getNumeric("sku_mn_qty"), q), sumSkuMnQty, 0, RoundingMode.DOWN);
                } else {
                    //更新后的sku_mn_qty=(当前sku_mn_qty * q)/sumSkuMnQty
                    skuMnQty = NumberUtils.divide(NumberUtils.multiply(mnOptsRow.getNumeric("sku_mn_qty"), q), sumSkuMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
            }
            lastMnQty = NumberUtils.add(lastMnQty, skuMnQty);
            // 更新bs_mn_opts的sku_mn_qty
            DataRow dsMnOpts = DataRowImpl.create();
            dsMnOpts.setObject("sku_mn_qty", skuMnQty);
            BsUtils.setOldColumnCodeAndValueFromRow(dsMnOpts, mnOptsRow, new String[]{"sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq"});
            masterDaoHelper.updateTable("bs_mn_opts", dsMnOpts);
        }
    }

    /**
     * 备份bs_mo_mtrlloc
     */
    private void insertBsMoMtrllocBak(DataRow params, String adjCode) {
        String sql = "select mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,main_code,dosage,\n" +
                "point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,track_num,is_mixed,\n" +
                "locgrp_flag,prod_dosage,remark \n" +
                "from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        dataTable.forEach(row -> {
            row.setString("adj_code", adjCode);
            masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", row);
        });
    }

    /**
     * lpn_mp_stat为2的LPN下线
     */
    private void lpnOffline(DataRow params) {
        params.setObject("lpn_mp_stat", 2);
        // 查询数据sql
        DataTable dataTable = getLpnAndMtrl(params);
        // 遍历完成 LPN 下线
        dataTable.forEach(b -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", b.getObject("org_code"));
            lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
            lpnRow.setObject("evt_code", "EVT_MES00009");
            DataRow result = DataRowImpl.create();
            // LPN 下线检查与保存
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        });
    }

    /**
     * 权限校验
     */
    private void authorConfirm(String orgCode, StringBuilder message, DataRow result, DataRow params) {
        //有确认权限或已传确认人则confirm为y
        boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);

        if (authorBool) {
            result.setString("message", message.toString());
            result.setString("confirm", "y");
        } else {
            if (params.existsAndNotEmpty("user_code")) {
                result.setString("message", message.toString());
                result.setString("confirm", "y");
            } else {
                result.setString("message", message.toString());
                result.setString("confirm", "n");
            }
        }
    }

    /**
     * 查询 bs_mn_lpn
     */
    private DataTable getLpnAndMtrl(DataRow params) {
        String andSql = "";
        if ("n".equals(params.getString("is_main"))) {
            andSql = "and mtrl_code =:mtrl_code";
        }
        String mnLpnSql = "select lpn_mp_stat,mn_inc,org_code,lpn_id,lpn,mtrl_code,mn_code from bs_mn_lpn\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mn_code = :mo_code\n" +
                "  and main_code = :main_code\n" +
                "  " + andSql + "\n" +
                "  and lpn_mp_stat = :lpn_mp_stat";
        DataTable dataTable = masterDaoHelper.select(mnLpnSql, params);
        return dataTable;
    }

    /**
     * 查询 bs_mo_mtrlloc
     */
    private DataTable getMoMtrlloc(DataRow params) {
        String andSql = "";
        if ("n".equals(params.getString("is_main"))) {
            andSql = "and mtrl_code =:mtrl_code";
        }
        String mnLpnSql = "select mtrlloc_id from bs_mo_mtrlloc\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mo_code = :mo_code\n" +
                "  and main_code = :main_code\n" +
                "  " + andSql + "";
        DataTable dataTable = masterDaoHelper.select(mnLpnSql, params);
        return dataTable;
    }

    private void updateBsMnLpn(DataRow mnLpnRow) {
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("lpn_mp_stat", 4);
        updateBsMnLpn.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        updateBsMnLpn.setObject("old_mn_inc", mnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        // 更新记录
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", mnLpnRow.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", mnLpnRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", mnLpnRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", mnLpnRow.getObject("mn_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.setObject("lpn_mp_stat", 4);
        otherBsLogRow.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        bsService.insertBsLog(bsLogDto);
    }


    /**
     * 主物料调整记录 : adj_is_main = 'y'
     */
    private void addMainInsertMesMoMtrllocAdj(DataRow params, String adjCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("wp_code", params.getObject("wp_code"));
        dataRow.setObject("dosage", params.getObject("dosage"));
        dataRow.setObject("adj_is_main", "y");
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        dataRow.setObject("adj_user_qty", params.getObject("adj_user_qty"));
        dataRow.setObject("remark", params.getObject("mes_recom_user_qty"));
        //确认人
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);

        DataRow bsMo = getBsMo(params.getString("org_code"), params.getString("mo_code"));
        // 如果是总工单，获取该总工单下子工单
        boolean complexMo = "y".equals(bsMo.getString("is_complex_mo"));
        if (complexMo) {
            String dsMoSql = "select org_code,mo_code from bs_mo where org_code=:org_code and complex_mo_code=:mo_code and is_complex_mo<>'y'";
            DataTable dsMoS = masterDaoHelper.select(dsMoSql, params);
            dsMoS.forEach(moRow -> {
                String sql = "select org_code,adj_code,dosage,adj_user_qty,mo_code from mes_mo_mtrlloc_adj where org_code =:org_code and mo_code =:mo_code and dosage > 0";
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moRow.getString("org_code"));
                p.setObject("mo_code", moRow.getString("mo_code"));
                DataTable mtrllocAdj = masterDaoHelper.select(sql, p);
                mtrllocAdj.forEach(row -> {
                    DataRow insertAdjSub = DataRowImpl.create();
                    insertAdjSub.setObject("org_code", row.getObject("org_code"));
                    insertAdjSub.setObject("adj_code", row.getObject("adj_code"));
                    insertAdjSub.setObject("mtrl_code", params.getObject("mtrl_code"));
                    insertAdjSub.setObject("dosage", row.getObject("dosage"));
                    insertAdjSub.setObject("adj_user_qty", row.getObject("adj_user_qty"));
                    insertAdjSub.setObject("mo_code", row.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
                });
            });
        }

    }

    private void delMtrlInsertMesMoMtrllocAdj(DataRow params, String adjCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("adj_is_main", params.getObject("is_main"));
        dataRow.setObject("adj_main_code", params.getObject("main_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        dataRow.setObject("adj_user_qty", params.getObject("smt_tj_qty"));
        dataRow.setObject("remark", params.getObject("smt_recom_tj_qty"));
        //确认人
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getObject("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private DataRow getBsMo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return checkHelper.checkData("bs_mo", p, 1L);
    }

    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 1L);
    }

}
