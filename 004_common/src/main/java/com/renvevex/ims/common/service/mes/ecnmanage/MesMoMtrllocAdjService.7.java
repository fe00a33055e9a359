package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

public class MesMoMtrllocAdjService extends BaseService {

    /**
     * 返回同一主料代码下is_main=y的子件行
     */
    private DataRow getIsMainTrueRow(DataRow mnMtrlRow) {
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl \n"
                +"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code and is_main='y'";
        return masterDaoHelper.selectOne(sql,mnMtrlRow);
    }

    /**
     * 返回同一主料代码下is_main=n的子件行
     */
    private DataTable getIsMainFalseTable(DataRow mnMtrlRow){
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl \n"
                +"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code and is_main='n'";
        return masterDaoHelper.select(sql,mnMtrlRow);
    }

    //扣减当前子件行的在产量，并扣减同组is_main=n的子件行的在产量_S
    private void updateBsMnMtrlBySubMnMtrlAndIsNsubtract(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        subUpdateMnMtrlList.add(updateBsMnMtrl);
        DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
        for(DataRow d : dataTable.getRows()){//遍历同级is_main=n的行
            updateBsMnMtrl.clear();
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(d.getNumeric("nn_qty_s"),tnQty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(d.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,d,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        }
    }

    /**
     * 扣减后在产量不小于0时，扣减当前子件行的在产量与在产量_S，
     * 并扣减同组其它子件行的在产量_S
     */
    private void updateBsMnMtrlBySubMnMtrlAndIsYsubtract(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        DataRow updateBsMnMtrl = DataRowImpl.create();
        BigDecimal nnQty = NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty"),qty);
        if(NumberUtils.greaterEqual(nnQty,BigDecimal.ZERO)){
            //当前行
            updateBsMnMtrl.setObject("nn_qty",nnQty);
            updateBsMnMtrl.setObject("tn_qty",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty"),tnQty));
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"),qty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
            subUpdateMnMtrlList.add(updateBsMnMtrl);

            //同组其它子件行
            if("n".equals(mnMtrlRow.getString("is_main"))){
                DataRow dataRow = getIsMainTrueRow(mnMtrlRow);
                if(dataRow != null){
                    updateBsMnMtrl.clear();
                    updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(dataRow.getNumeric("nn_qty_s"),qty));
                    updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(dataRow.getNumeric("tn_qty_s"),tnQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                    masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
                }
            }else{
                DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
                for(DataRow dataRow : dataTable.getRows()){
                    updateBsMnMtrl.clear();
                    updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.subtract(dataRow.getNumeric("nn_qty_s"),qty));
                    updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.subtract(dataRow.getNumeric("tn_qty_s"),tnQty));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                    masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
                }
            }
        }
    }

    //增加当前子件行的在产量，并增加同组is_main=n的子件行的在产量_S
    private void updateBsMnMtrlBySubMnMtrlAndIsNadd(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        subUpdateMnMtrlList.add(updateBsMnMtrl);
        DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
        for(DataRow d : dataTable.getRows()){//遍历同级is_main=n的行
            updateBsMnMtrl.clear();
            updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(d.getNumeric("nn_qty_s"),tnQty));
            updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(d.getNumeric("tn_qty_s"),tnQty));
            BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,d,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
            masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        }
    }

    /**
     * 增加当前子件行的在产量与在产量_S，并增加同组其它子件行的在产量_S
     */
    private void updateBsMnMtrlBySubMnMtrlAndIsYadd(DataRow mnMtrlRow,BigDecimal qty,BigDecimal tnQty,List<DataRow> subUpdateMnMtrlList){
        DataRow updateBsMnMtrl = DataRowImpl.create();
        updateBsMnMtrl.setObject("nn_qty",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"),qty));
        updateBsMnMtrl.setObject("tn_qty",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"),tnQty));
        updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"),qty));
        updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"),tnQty));
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"nn_qty","nn_qty_s","tn_qty","tn_qty_s","org_code","mn_code","seq"});
        masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
        BsUtils.setColumnCodeAndValueFromRow(updateBsMnMtrl,mnMtrlRow,new String[]{"mtrl_code","main_code"});
        subUpdateMnMtrlList.add(updateBsMnMtrl);

        //更新同组其它子件行的在产量_S
        if("n".equals(mnMtrlRow.getString("is_main"))){
            DataRow dataRow = getIsMainTrueRow(mnMtrlRow);
            if(dataRow != null){
                updateBsMnMtrl.clear();
                updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(dataRow.getNumeric("nn_qty_s"),qty));
                updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(dataRow.getNumeric("tn_qty_s"),tnQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            }
        }else{
            DataTable dataTable = getIsMainFalseTable(mnMtrlRow);
            for(DataRow dataRow : dataTable.getRows()){
                updateBsMnMtrl.clear();
                updateBsMnMtrl.setObject("nn_qty_s",NumberUtils.add(dataRow.getNumeric("nn_qty_s"),qty));
                updateBsMnMtrl.setObject("tn_qty_s",NumberUtils.add(dataRow.getNumeric("tn_qty_s"),tnQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrl,dataRow,new String[]{"nn_qty_s","tn_qty_s","org_code","mn_code","seq"});
                masterDaoHelper.updateTable("bs_mn_mtrl",updateBsMnMtrl);
            }
        }
    }

    /**
     * 查询复合工单下各子工单中子件代码或主料代码等于指定子件的BOM行
     */
    private DataTable getSubBsMoAndMnMtrl(DataRow params){
        String sql = "select org_code,mn_code,seq,dosage,mtrl_code,main_code,is_main,nn_qty,tn_qty,nn_qty_s,tn_qty_s from bs_mn_mtrl where org_code=:org_code and mn_code in (select mo_code from bs_mo where org_code =:org_code and complex_mo_code =:mo_code and is_complex_mo = 'n') and (mtrl_code = :mtrl_code or main_code =:mtrl_code)";
        return masterDaoHelper.select(sql,params);
    }
    //根据生产工单、工序、子件代码更新BOM_LPN和mes_mo_mtrl_ld的用量
    private void updateBsMnLpnAndMesMoMtrlLd(DataRow params,BigDecimal dosageNew){
        //查询BOM批次：依据组织代码 + 工单代码 + 工序代码 + 子件代码，状态为1或2
        String sql = "select a.dosage,a.mn_inc\n"
                +"from bs_mn_lpn a\n"
                +"where\n"
                +"  a.org_code =:org_code\n"
                +"  and a.mn_code =:mo_code\n"
                +"  and a.wp_code =:wp_code\n"
                +"  and a.main_code =:mtrl_code\n"
                +"  and a.lpn_mp_stat in(1,2)";
        DataTable dsLpn = masterDaoHelper.select(sql,params);

        for(DataRow dataRow : dsLpn.getRows()){
            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn.setObject("dosage",dosageNew);
            updateBsMnLpn.setObject("old_dosage",dataRow.getObject("dosage"));
            updateBsMnLpn.setObject("old_mn_inc",dataRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn",updateBsMnLpn);
        }

        sql = "select ld_inc,dosage from mes_mo_mtrl_ld \n"
                +"where org_code =:org_code\n"
                +"and mo_code =:mo_code\n"
                +"and wp_code =:wp_code\n"
                +"and main_code =:mtrl_code\n"
                +"and ld_stat =1";
        DataTable mtrlLdTable = masterDaoHelper.select(sql,params);
        for(DataRow dataRow : mtrlLdTable.getRows()){
            DataRow updateP = DataRowImpl.create();
            updateP.setObject("dosage",dosageNew);
            updateP.setObject("old_dosage",dataRow.getObject("dosage"));
            updateP.setObject("old_ld_inc",dataRow.getObject("ld_inc"));
            masterDaoHelper.updateTable("mes_mo_mtrl_ld",updateP);
        }
    }

    /**
     * 根据生产工单、子件代码及用量调整信息，写入一条子件用量调整记录
     */
    private void insertMesMoMtrllocAdjByDosageAdjust(DataRow params,String adjCode,boolean isDosage){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code",params.getObject("org_code"));
        dataRow.setObject("adj_code",adjCode);
        dataRow.setObject("mo_code",params.getObject("mo_code"));
        dataRow.setObject("adj_type",params.getObject("adj_type"));
        dataRow.setObject("prod_code",params.getObject("prod_code"));
        dataRow.setObject("pl_code",params.getObject("pl_code"));
        dataRow.setObject("wp_code",params.getObject("wp_code"));
        dataRow.setObject("mtrl_code",params.getObject("mtrl_code"));
        dataRow.setObject("dosage_old",params.getObject("dosage_old"));
        dataRow.setObject("dosage",params.getObject("dosage_new"));
        if(isDosage){
            dataRow.setObject("adj_user_qty",params.getObject("mes_nn_qty_add"));
            dataRow.setObject("remark",params.getObject("mes_recom_nn_qty_add"));
        }else{
            dataRow.setObject("adj_user_qty",params.getObject("mes_nn_qty_subtract"));
            dataRow.setObject("remark",params.getObject("mes_recom_nn_qty_subtract"));
        }
        dataRow.setObject("adj_cause",params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm",params.getString("org_code"));
        if(authorBool){
            dataRow.setObject("audit_user",requestHelper.getUser().getUserCode());
        }else{
            if(params.notExistsOrIsEmpty("user_code")){
                authorityHelper.checkUrl("confirm",params.getString("org_code"));
            }
            dataRow.setObject("audit_user",params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj",dataRow);
    }
}
