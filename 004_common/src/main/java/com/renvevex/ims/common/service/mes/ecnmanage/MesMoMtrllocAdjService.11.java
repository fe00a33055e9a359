package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;

    private void addRepFeedInsertMesMoMtrllocAdj(DataRow params,String adjCode){
        //调整记录表
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("mtrl_code", params.getObject("main_code"));
        dataRow.setObject("repl_mtrl_code", params.getObject("repl_mtrl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")){
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void mtrlCodeAndMainCodeByIsMain(DataRow params){
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        Map<String,Integer> map = new HashMap<>(16);
        boolean isMain = "y".equals(params.getString("is_main"));
        String andSql = "";
        if(!isMain){
            andSql = "and a.mtrl_code =:mtrl_code";
        }
        String sql = "select a.mtrl_code,a.main_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_main,\n" +
                "a.sku_code,a.wp_code,a.is_cmp_sku,a.wu_code,a.mn_inc,a.lpn_id,a.lpn,a.lpn_mp_stat,a.org_code,a.mn_code,\n" +
                " b.sku_code sku_code_1,m.is_use_sku\n" +
                "from bs_mn_lpn a\n" +
                "inner join bs_lpn_stock b on a.lpn_id = b.lpn_id\n" +
                "left join bs_mtrl m on a.org_code = m.org_code and a.mtrl_code = m.mtrl_code\n" +
                "where\n" +
                "  a.org_code =:org_code\n" +
                "  and a.mn_code =:mo_code\n" +
                "  "+ andSql + "\n" +
                "  and a.main_code =:main_code\n" +
                "  and a.lpn_mp_stat = 1";
        DataTable dsLpn =  masterDaoHelper.select(sql,params);
        if(!dsLpn.isNotEmpty()){
            return;
        }
        StringBuilder sqlB = new StringBuilder("select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,main_code,\n" +
                "dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,\n" +
                "track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date \n" +
                "from bs_mo_mtrlloc a where a.org_code =:org_code and a.mo_code =:mo_code and a.main_code <> :main_code\n");
        if(!isMain){
                sqlB.append("and a.mtrl_code =:mtrl_code\n");
        }else{
            sqlB.append("and exists(select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:mo_code and x.main_code=:main_code and a.mtrl_code=x.mtrl_code)\n");
        }
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if(0 == bs0001){
            sqlB.append("and exists(select 1 from bs_mn_mtrl x where x.org_code=a.org_code and x.mn_code=a.mo_code and x.main_code=a.main_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0)\n");
        }
        DataTable dsMtrlLoc =  masterDaoHelper.select(sqlB.toString(),params);
        DataTable dsAllWu = new DataTable();
        if(dsMtrlLoc.isNotEmpty()){
             sql = "select distinct a.wp_code, b.wu_code\n" +
                    "from bs_mo_tpwp a\n" +
                    "left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                    "where\n" +
                    "  a.org_code =:org_code\n" +
                    "  and a.mo_code =:mo_code\n" +
                    "  and a.wp_code in (:wp_code_list)\n" +
                    "  and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'";
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", orgCode);
            tpwpParam.setString("mo_code", moCode);
            List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new)).stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            tpwpParam.setObject("wp_code_list", wpCodeList);
            dsAllWu = masterDaoHelper.select(sql,tpwpParam);
        }
        for (DataRow dslpnRow : dsLpn.getRows()) {
            List<DataRowImpl> dsToMain = dsMtrlLoc.stream().filter(x -> StringUtils.equals(x.getString("mtrl_code"), dslpnRow.getString("mtrl_code"))).collect(Collectors.toList());
            // 当前替代料不在主项，直接按原来的更新操作
            if (dsToMain.isEmpty() || !dsAllWu.isNotEmpty()) {
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", orgCode);
            tpwpParam.setString("mo_code", moCode);
            List<String> wpCodeList = dsToMain.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new)).stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            List<DataRowImpl> dsWu = dsAllWu.stream().filter(row -> wpCodeList.contains(row.getString("wp_code"))).collect(Collectors.toList());
            if (dsWu.isEmpty()) {//主项下工位为空，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            if("n".equals(dslpnRow.getString("is_use_sku"))){
                DataRow dsWuRow = dsWu.get(0);
                DataRowImpl dsSubToMain = dsToMain.stream().filter(x -> StringUtils.equals(x.getString("wp_code"), dsWuRow.getString("wp_code"))).findFirst().orElse(null);
                updateBsMnLpnBySubToMain(dslpnRow, dsSubToMain, params, dsWuRow);
                continue;
            }
            List<String> dsWuWpCode = dsWu.stream().map(x -> x.getString("wp_code")).collect(Collectors.toList());
            List<DataRowImpl> dsToMainCollect = dsToMain.stream().filter(x -> dsWuWpCode.contains(x.getString("wp_code"))).collect(Collectors.toList());
            if (dsToMainCollect.isEmpty()) {// 主项都没有对应工位，不更新，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
            DataTable dsSku = new DataTable();
            for (DataRow row : dsToMainCollect) {
                int tag = 0;
                String akey = row.getString("main_code");
                if(map.containsKey(akey)){
                    tag = map.get(akey);
                }else{
                    DataRow pTag = DataRowImpl.create();
                    pTag.setObject("org_code",orgCode);
                    pTag.setObject("mo_code",moCode);
                    pTag.setObject("mtrl_code",row.getObject("mtrl_code"));
                    pTag.setObject("main_code",akey);
                    DataRow row6 = mesUpperFeedCommonService.mesGetCrtSkuTag(pTag);
                    tag = row6.getInt("tag");
                    map.put(akey,tag);
                }
                if(tag == 1){
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("aorg_code", orgCode);
                    dataRow.setString("amtrl_code", dslpnRow.getString("mtrl_code"));
                    dataRow.setString("ato_sku_code", row.getString("sku_code"));
                    dataRow.setString("afm_sku_code", dslpnRow.getString("sku_code_1"));
                    // 判断替代sku是否符合主项sku
                    dsSku = bsService.bsGetDiffSkuValue(dataRow);
                    if (dsSku.isEmpty()) {
                        String awpCode = row.getString("wp_code");
                        DataRowImpl dsSkuDataRow = dsWu.stream().filter(dsWuRow -> StringUtils.equals(dsWuRow.getString("wp_code"), row.getString("wp_code"))).findFirst().orElse(null);
                        String awuCode = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";
                        DataRow dsWuRow = DataRowImpl.create();
                        dsWuRow.setString("wp_code",awpCode);
                        dsWuRow.setString("wu_code",awuCode);
                        updateBsMnLpnBySubToMain(dslpnRow, row, params, dsWuRow);
                        break;
                    }
                }else{
                    String awpCode = row.getString("wp_code");
                    DataRowImpl dsSkuDataRow = dsWu.stream().filter(dsWuRow -> StringUtils.equals(dsWuRow.getString("wp_code"), row.getString("wp_code"))).findFirst().orElse(null);
                    String awuCode = dsSkuDataRow != null ? dsSkuDataRow.getString("wu_code") : "";
                    DataRow dsWuRow = DataRowImpl.create();
                    dsWuRow.setString("wp_code",awpCode);
                    dsWuRow.setString("wu_code",awuCode);
                    updateBsMnLpnBySubToMain(dslpnRow, row, params, dsWuRow);
                    break;
                }
            }
            if (dsSku.isNotEmpty()) { //遍历后sku都不符合，主项都没有对应工位，不更新，直接按原来的更新操作
                //更新lpn主阶物料
                updateBsMnLpn(dslpnRow);
                continue;
            }
        }
    }

    private void updateBsMnLpnBySubToMain(DataRow row, DataRow dsSubToMain, DataRow params, DataRow dsWuRow) {
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("main_code", dsSubToMain.getObject("main_code"));
        updateBsMnLpn.setObject("dev_code", dsSubToMain.getObject("dev_code"));
        updateBsMnLpn.setObject("sub_code", dsSubToMain.getObject("sub_code"));
        updateBsMnLpn.setObject("pos_code", dsSubToMain.getObject("pos_code"));
        updateBsMnLpn.setObject("pos_type", dsSubToMain.getObject("pos_type"));
        updateBsMnLpn.setObject("dosage", dsSubToMain.getObject("dosage"));
        updateBsMnLpn.setObject("is_main", dsSubToMain.getObject("is_main"));
        String skuCode1 = row.getString("sku_code_1");
        String isSkuCmp = "n";
        if (row.existsAndNotEmpty("sku_code_1") && skuCode1.equals(dsSubToMain.getString("sku_code"))) {
            isSkuCmp = "y";
        }
        updateBsMnLpn.setObject("is_cmp_sku", isSkuCmp);
        updateBsMnLpn.setObject("sku_code", dsSubToMain.getObject("sku_code"));
        updateBsMnLpn.setObject("wp_code", dsWuRow.getObject("wp_code"));
        updateBsMnLpn.setObject("wu_code", dsWuRow.getObject("wu_code"));
        updateBsMnLpn.setObject("old_main_code", row.getObject("main_code"));
        updateBsMnLpn.setObject("old_dev_code", row.getObject("dev_code"));
        updateBsMnLpn.setObject("old_sub_code", row.getObject("sub_code"));
        updateBsMnLpn.setObject("old_pos_code", row.getObject("pos_code"));
        updateBsMnLpn.setObject("old_pos_type", row.getObject("pos_type"));
        updateBsMnLpn.setObject("old_dosage", row.getObject("dosage"));
        updateBsMnLpn.setObject("old_is_main", row.getObject("is_main"));
        updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
        updateBsMnLpn.setObject("old_wp_code", row.getObject("wp_code"));
        updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
        updateBsMnLpn.setObject("old_wu_code", row.getObject("wu_code"));
        updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getString("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 更新BsMnMtrl的主阶物料（并更新主阶对应mn的ops）
     */
    private void updateBsMnMtrlByDelMtrl(DataRow params, DataRow bsMo) {
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        BigDecimal smtTjQty = params.getNumeric("smt_tj_qty");
        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);
        //主阶
        DataRow updateRet = updataMoBsMnMtrlAndOpts(params, bsMo, bsMtrl, smtTjQty);
        List<DataRow> mainUpdateMnMtrlList = updateRet.getObject("update_mn_mtrl_list", List.class);
        params.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        //子阶
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        params.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        if ("y".equals(bsMo.getString("is_complex_mo"))) {
            // 获取子阶MO
            String sql = "select org_code,mo_code,phase_code,wplan_code,erp_mo,mo_type,prod_code,cust_code,p_qty,is_outs,sup_code,\n" +
                    "bom_ver,pt_code,cal_res_type,tp_code,mo_stat,mo_mp_stat,pm_dpart,mtrl_mp_stat,prod_sku_code,prod_lotno,mtrl_lotno,rcv_stat\n" +
                    "from bs_mo a\n" +
                    "where a.org_code=:org_code \n" +
                    "and a.complex_mo_code=:mo_code ";
            DataTable subMoTable = masterDaoHelper.select(sql, params);
            List<String> moCodeList = subMoTable.stream().map(e -> e.getString("mo_code")).collect(Collectors.toList());
            if (moCodeList.size() == 0) {
                return;
            }
            // 获取子阶MN BOM
            // mes替换物料取tn_qty和dosage.
            sql = "select a.org_code,a.mn_code,a.tn_qty,a.dosage,b.p_qty\n" +
                    "from bs_mn_mtrl a\n" +
                    "inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.mn_code in (:mn_code_list) \n" +
                    "and a.main_code=:main_code and is_main='y' ";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mn_code_list", moCodeList);
            p.setObject("main_code", params.getObject("main_code"));
            DataTable subMainMnMtrlTable = masterDaoHelper.select(sql, p);
            BigDecimal totalSubQty = subMainMnMtrlTable.stream().map(e -> e.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sum = BigDecimal.ZERO;
            for(int i = 0; i < subMainMnMtrlTable.size(); i++) {
                DataRow subMnMtrlRow = subMainMnMtrlTable.get(i);
                Optional<DataRowImpl> subMoOpt = subMoTable.stream().filter(e -> subMnMtrlRow.getString("org_code").equals(e.getString("org_code")) &&
                        subMnMtrlRow.getString("mn_code").equals(e.getString("mo_code"))).findFirst();
                if (!subMoOpt.isPresent()) {
                    DataRow tempRow = DataRowImpl.create();
                    tempRow.setString("org_code", subMnMtrlRow.getString("org_code"));
                    tempRow.setString("mo_code", subMnMtrlRow.getString("mn_code"));
                    String msg = checkHelper.getColumnUndefinedMsg(tempRow, "org_code", "mo_code");
                    throw new BusinessException(msg);
                }
                DataRow subMo = subMoOpt.get();
                BigDecimal subTjQty = BigDecimal.ZERO;
                if(i == subMainMnMtrlTable.size() - 1) {
                    // 最后一个子工单
                    subTjQty = NumberUtils.subtract(smtTjQty, sum);
                } else {
                    boolean isIntFlag = CoreUtils.isInteger(String.valueOf((Object) subMnMtrlRow.getObject("tn_qty"))) && CoreUtils.isInteger(String.valueOf((Object) subMnMtrlRow.getObject("dosage"))) && CoreUtils.isInteger(String.valueOf((Object) subMo.getObject("p_qty")));
                    boolean totalSkuQtyIsZero = NumberUtils.equal(smtTjQty, BigDecimal.ZERO);
                    if(totalSkuQtyIsZero) {
                        subTjQty = BigDecimal.ZERO;
                    } else if (isIntFlag) {
                        // subTjQty = smtTjQty × 子阶需求数 ÷ 子阶需求总数（向下取整）
                        subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty), totalSubQty, 0, RoundingMode.DOWN);
                    } else {
                        subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty), totalSubQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                }
                sum = NumberUtils.add(sum, subTjQty);
                DataRow subUpdateRet = updataMoBsMnMtrlAndOpts(params, subMo, bsMtrl, subTjQty);
                List<DataRow> subUpdateMnMtrlList = subUpdateRet.getObject("update_mn_mtrl_list", List.class);
                subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);
            }
        }
    }

}
