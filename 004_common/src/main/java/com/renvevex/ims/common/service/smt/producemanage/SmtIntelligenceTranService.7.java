package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

// Helpers that update MES manufacturing orders, devices, queues and log records,
// and that call the smart transfer, pre-transfer and WMS services.
public class SmtIntelligenceTranService extends BaseService {

@Autowired
private BsService bsService;
@Autowired
private SmtPreTranService smtPreTranService;
@Autowired
private MesSmartTranService mesSmartTranService;
@Autowired
private WmsMoCommonService wmsMoCommonService;

//解除MES_MO_EAM与工单的关联并清除BS_DEV的线别
private void updateMesMoEamAndBsDev(String orgCode,String plCode,String moCode){
    //更新mes_mo_eam
    String sql="select a.moeam_inc, a.is_rel_mo, a.un_rel_by, a.un_rel_date ,c.org_code,c.dev_code, c.dev_stat, c.pl_code \n" +
        " from bs_dev c \n" +
        " inner join mes_mo_eam a on a.org_code=c.org_code and a.eam_code=c.dev_code and a.eam_src=1 \n" +
        " where a.org_code=:org_code and a.mo_code=:mo_code \n" +
        " and a.is_rel_mo='y' and a.pl_code=:pl_code";
    DataRow p=DataRowImpl.create();
    p.setObject("org_code",orgCode);
    p.setObject("pl_code",plCode);
    p.setObject("mo_code",moCode);

    DataTable tmpTable = masterDaoHelper.select(sql,p);
    // 每个设备只取第一行
    Map<String, DataRow> devCodRowMap = (Map) tmpTable.stream()
        .collect(
            Collectors.groupingBy(x->x.getString("dev_code"),
                Collectors.collectingAndThen(Collectors.toList(),list->list.get(0))
            )
        );

    tmpTable.forEach(x->{
        // p is shared with the select above, so it is cleared for every row to keep the query keys
        // and earlier values out of the update.
        p.clear();
        p.setObject("is_rel_mo","n");
        p.setObject("un_rel_by",this.requestHelper.getUser().getUserCode());
        p.setObject("un_rel_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("old_moeam_inc",x.getObject("moeam_inc"));
        p.setObject("old_is_rel_mo",x.getObject("is_rel_mo"));
        p.setObject("old_un_rel_by",x.getObject("un_rel_by"));
        p.setObject("old_un_rel_date",x.getObject("un_rel_date"));
        masterDaoHelper.updateTable("mes_mo_eam",p);
    });

    //更新bs_dev
    devCodRowMap.forEach((k,x)->{
        p.clear();
        p.setNull("pl_code");
        // Only status 1 is changed, to 2. Other statuses are kept, and only pl_code is cleared for
        // them.
        int oldDevStat=x.getInt("dev_stat");
        if(1==oldDevStat){
            p.setObject("dev_stat",2);
            p.setObject("old_dev_stat",x.getObject("dev_stat"));
        }
        p.setObject("old_org_code",x.getObject("org_code"));
        p.setObject("old_dev_code",x.getObject("dev_code"));
        p.setObject("old_pl_code",x.getObject("pl_code"));
        masterDaoHelper.updateTable("bs_dev",p);
    });

}


//返冲下层转换单
private void invokePostDownTf(DataRow params){
    // Delegates to the MES smart transfer service with the caller's parameters unchanged.
    mesSmartTranService.checkPostDownTf(params);
}


//更新关联异常信息
private void updateBsExceHandle(String orgCode,String moCode,String userCode,String tfCode){
    // Only exception records still at status 0 for this order are closed. The method text comes
    // from message smt.msg.0894 with tfCode.
    String updateSql="update bs_exce_handle \n" +
        " set exce_hand_stat=1, exce_hand_cmp_date=exce_hand_cmp_date,exce_hand_user=exce_hand_user, \n" +
        " exce_hand_method=:exce_hand_method \n" +
        " where org_code=:org_code and doc_code=:mo_code \n" +
        " and exce_hand_stat=0 ";
    String exceHandMethodMsg=this.messageHelper.getAsFormat("smt.msg.0894",new Object[]{tfCode});

    DataRow p=DataRowImpl.create();
    p.setObject("exce_hand_cmp_date",masterDaoHelper.getServerDateTime());
    p.setObject("exce_hand_user",userCode);
    p.setObject("exce_hand_method",exceHandMethodMsg);
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);
    masterDaoHelper.update(updateSql,p);
}


private void invokeMtoolDownTf(DataRow params){
    mesSmartTranService.checkMtoolDownTf(params);
}


//  取最新子工单的完工数，并产生异动队列
private void insertBsQueueWithNotComplexMo(DataRow bsMoRow){
    String orgCode=bsMoRow.getString("org_code");
    String moCode=bsMoRow.getString("mo_code");


    DataRow p=DataRowImpl.create();

    // 取最新子工单的完工数
    String sql="select sum(case when t_qty is null then 0 else t_qty end) t_qtys \n"+
        " from bs_mo_prog \n"+
        " where org_code=:org_code and mo_code=:mo_code \n";

    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);

    DataRow tQtysRow=this.masterDaoHelper.selectOne(sql,p);

    // The sum counts a null t_qty as 0. With no progress rows the sum itself can be null.
    BigDecimal q=tQtysRow.getNumeric("t_qtys");

    //产生转换代码
    DataRow codeParams=DataRowImpl.create();
    codeParams.setString("org_code",bsMoRow.getString("org_code"));
    codeParams.setString("dn_rule_code","BS_TRX_CODE");
    // A transfer code and a queue_inc value are drawn before the quantity check, so they are used
    // up even when no row is inserted.
    String trxCode= this.bsService.createCode(codeParams);

    p.clear();

    p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
    p.setObject("org_code", orgCode);
    p.setObject("trx_code", trxCode);
    p.setObject("trx_seq", 1);
    p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
    p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
    p.setObject("trx_post", "n");
    p.setObject("trx_type", "MES0001");
    p.setObject("o_inf_type", 1);
    p.setObject("opt_src_type", 49);
    p.setObject("mtrl_code", bsMoRow.getObject("prod_code"));
    p.setObject("quantity", q);
    p.setObject("mo_code", bsMoRow.getObject("mo_code"));
    p.setObject("erp_mo", bsMoRow.getObject("erp_mo"));
    p.setObject("post_num", BigDecimal.ZERO);
    p.setObject("is_del", "n");
    p.setObject("ref_trx_seq", 0L);
    p.setObject("merge_qty", BigDecimal.ZERO);
    // A queue row is written only when the completed quantity is above zero.
    if(NumberUtils.greater(q,0)) {
        masterDaoHelper.insertTable("bs_queue", p);
    }
}


//取最新子工单的完工数，并产生异动队列
private void  insertBsQueueWithComplexMo(DataRow bsMoRow){

    String orgCode=bsMoRow.getString("org_code");
    String moCodeC=bsMoRow.getString("mo_code");

    String prodCodeC=bsMoRow.getString("prod_code");

    BigDecimal pQtyC=bsMoRow.getNumeric("p_qty");


    String sql=null;
    DataRow p= DataRowImpl.create();

     sql="select b.prod_code,sum(b.board_qty) board_qty \n"+
         " from bs_complex_mtrl_hd a \n"+
         " left join bs_complex_mtrl b on a.org_code =b.org_code and a.complex_mtrl_code =b.complex_mtrl_code \n"+
         " where a.org_code =:org_code and a.complex_prod_code =:prod_code \n"+
         " group by b.prod_code ";

    p.clear();
    p.setObject("org_code",orgCode);
    p.setObject("prod_code",prodCodeC);

    DataTable dsProdTable=this.masterDaoHelper.select(sql,p);

    //取复合工单下的子工单
    sql="select mo_code,erp_mo,prod_code,p_qty \n"+
        " from bs_mo \n"+
        " where org_code=:org_code and complex_mo_code=:mo_code \n"+
        " and is_complex_mo<>'y' ";
    p.clear();
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCodeC);

    DataTable dsMosTable=this.masterDaoHelper.select(sql,p);

    sql="select prod_code,sum(p_qty) p_qtys \n"+
        " from bs_mo \n"+
        " where org_code=:org_code and complex_mo_code=:mo_code and is_complex_mo<>'y' \n"+
        " group by prod_code ";

     DataTable dsMosProdQtysTable=this.masterDaoHelper.select(sql,p);

    sql="select sum(case when t_qty is null then 0 else t_qty end) t_qtys \n"+
        " from bs_mo_prog \n"+
        " where org_code=:org_code and mo_code=:mo_code \n";

    // p still holds org_code and the composite order's own mo_code from the sub-order queries, so
    // q is the completed quantity of the composite order, not of a sub-order.
    DataRow tQtysRow=this.masterDaoHelper.selectOne(sql,p);
    BigDecimal q=tQtysRow.getNumeric("t_qtys");

    BigDecimal dtqtys=null;
    BigDecimal tmpPqtys=null;
    BigDecimal tmpPqty=null;
    BigDecimal tmpBoardQty=null;
    BigDecimal quantity=null;
    BigDecimal pqtys=null;
    DataRow dsProdRow=null;
    Optional<DataRowImpl> findFirst=null;
    String isComplex=null;

    for(DataRow dsMosProdQtysRow:dsMosProdQtysTable.getRows()){

        String prodCode=dsMosProdQtysRow.getString("prod_code");
        pqtys=dsMosProdQtysRow.getNumeric("p_qtys");

        List<DataRowImpl> dsMoSdtRowList=dsMosTable.stream().filter(x->StringUtils.equals(x.getString("prod_code"),prodCode)).collect(Collectors.toList());

        // dsProdTable is grouped by prod_code, so at most one row matches.
        findFirst=dsProdTable.stream().filter(x->StringUtils.equals(x.getString("prod_code"),prodCode)).findFirst();
        dsProdRow=null;
        dtqtys=null;
        isComplex=null;
        if(findFirst.isPresent()){
            dsProdRow=findFirst.get();
            BigDecimal boardQty = dsProdRow.getNumeric("board_qty");
            // When the product is in the composite material, its total is q times its summed
            // board_qty. For example, q=10 and board_qty=2 give dtqtys=20.
            dtqtys =NumberUtils.multiply(q, boardQty);
            isComplex="y";
        }
        else{
            // Otherwise the total is q scaled by this product's share of the composite plan. For
            // example, q=10, p_qtys=100 and p_qty=200 give dtqtys=5.
            dtqtys=NumberUtils.multiply(q,NumberUtils.divide(pqtys,pQtyC));
            isComplex="n";
        }

        // Sub-orders follow the row order of dsMosTable, and that query has no ORDER BY. Each
        // sub-order except the last takes a proportional share and subtracts it from dtqtys. The
        // last takes whatever is left, so the shares add up to exactly dtqtys despite rounding in
        // divide.
        int size=dsMoSdtRowList.size();
        int index=1;
        // 最后一张子工单取剩余数量
        for(DataRow dsMoSdtRow:dsMoSdtRowList) {

            //产生转换代码
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", bsMoRow.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            // A new transfer code is drawn for every sub-order, while trx_seq carries the running
            // index within the product.
            String trxCode = this.bsService.createCode(codeParams);

            //复合料号中有该产品，按拼板数分配
            if(StringUtils.equals(isComplex, "y")) {
                quantity=null;
                if (index == size)
                    quantity = dtqtys;
                else {
                    tmpBoardQty= dsProdRow.getNumeric("board_qty");
                    tmpPqty= dsMoSdtRow.getNumeric("p_qty");
                    tmpPqtys= dsMosProdQtysRow.getNumeric("p_qtys");
                    // For example, board_qty=2, q=10 and sub-orders of 30 and 70 out of 100: the
                    // first gets 10*2*0.3=6, and the last gets 20-6=14.
                    BigDecimal tmp1= NumberUtils.divide(tmpPqty,tmpPqtys);
                    tmp1=NumberUtils.multiply(tmpBoardQty,tmp1);
                    quantity =NumberUtils.multiply(q,tmp1);
                    dtqtys =NumberUtils.subtract(dtqtys , quantity);
                }

                p.clear();
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("org_code", orgCode);
                p.setObject("trx_code", trxCode);
                p.setObject("trx_seq", index);
                p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                p.setObject("quantity", quantity);
                p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
                p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
                p.setObject("trx_post", "n");
                p.setObject("trx_type", "MES0001");
                p.setObject("o_inf_type", 1);
                p.setObject("opt_src_type", 49);
                p.setObject("post_num", 0);
                p.setObject("is_del", "n");
                p.setObject("ref_trx_seq", 0L);
                p.setObject("merge_qty", BigDecimal.ZERO);
                p.setObject("ref_trx_code", moCodeC);
                // A zero or negative share is not queued, but index still advances, and the code
                // and sequence value drawn above are used up.
                if(NumberUtils.greater(quantity,0)) {
                    masterDaoHelper.insertTable("bs_queue", p);
                }
            }

            //否则按计划数比例分配
            else
            {
                quantity=null;
                if (index == size)
                    quantity = dtqtys;
                else {
                    tmpPqtys= dsMosProdQtysRow.getNumeric("p_qtys");
                    tmpPqty= dsMoSdtRow.getNumeric("p_qty");
                    // For example, composite plan 200, product plan 100, q=10 and sub-orders of 30
                    // and 70: the first gets 10*0.5*0.3=1.5, and the last gets 5-1.5=3.5.
                    BigDecimal tmp1= NumberUtils.divide(tmpPqtys,pQtyC);
                    BigDecimal tmp2=NumberUtils.divide(tmpPqty,tmpPqtys);
                    quantity =NumberUtils.multiply(q,NumberUtils.multiply(tmp1,tmp2));
                    dtqtys =NumberUtils.subtract(dtqtys , quantity);
                }

                p.clear();
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("org_code", orgCode);
                p.setObject("trx_code", trxCode);
                p.setObject("trx_seq", index);
                p.setObject("mtrl_code", dsMoSdtRow.getObject("prod_code"));
                p.setObject("mo_code", dsMoSdtRow.getObject("mo_code"));
                p.setObject("erp_mo", dsMoSdtRow.getObject("erp_mo"));
                p.setObject("quantity", quantity);
                p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
                p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
                p.setObject("trx_post", "n");
                p.setObject("trx_type", "MES0001");
                p.setObject("o_inf_type", 1);
                p.setObject("opt_src_type", 49);
                p.setObject("post_num", 0);
                p.setObject("is_del", "n");
                p.setObject("ref_trx_seq", 0L);
                p.setObject("merge_qty", BigDecimal.ZERO);
                p.setObject("ref_trx_code", moCodeC);
                if(NumberUtils.greater(quantity,0)) {
                    masterDaoHelper.insertTable("bs_queue", p);
                }
            }
            index++;
        }
    }
}


//更新子工单超领完工判断
private void  updateBsMoIsMtrlOverWhenComplete(String orgCode,String moCode){
    String sql=null;

    DataRow p=DataRowImpl.create();
    p.setObject("org_code",orgCode);
    p.setObject("mo_code",moCode);

    DataRow bsMoRow=this.checkHelper.checkData("bs_mo", p, 5L);

    //子工单状态
    int moStat = bsMoRow.getInt("mo_stat");
    String isMtrlover = bsMoRow.getString("is_mtrlover");
    // Nothing is done unless mo_stat is 4 and the order is not already marked is_mtrlover='y'.
    if (moStat != 4 || StringUtils.equals(isMtrlover, "y")) {
        return;
    }

    sql="select 1 from bs_mn_lpn \n"+
        " where org_code =:org_code and mn_code =:mo_code \n"+
        " and lpn_mp_stat in (1,4,6)";

    // Any pallet of this order in status 1, 4 or 6 keeps the flag from being set.
    boolean tmpHasData=this.masterDaoHelper.hasData(sql,p);

    if (!tmpHasData) {
        p.clear();
        p.setObject("is_mtrlover", "y");
        p.setObject("old_org_code",bsMoRow.getObject("org_code"));
        p.setObject("old_mo_code",bsMoRow.getObject("mo_code"));
        p.setObject("old_is_mtrlover",bsMoRow.getObject("is_mtrlover"));
        this.masterDaoHelper.updateTable("bs_mo",p);

        BsLogDto docLogDto=new BsLogDto();
        DataRow body=docLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00014");
        body.setObject("evt_date",this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);
        // The log receives the same p that was just used for the update, so it records the new
        // flag and the old key and flag values.
        docLogDto.add("bs_mo").addAll(p);
        this.bsService.insertBsDocLog(docLogDto);
    }
}


//更新托盘为未绑定
private void updateBsMnLpnIsBindToN(long mnInc){
    DataRow p=DataRowImpl.create();
    p.setObject("mn_inc",mnInc);
    // The current row is read first so its is_bind and mn_inc can be passed as old values.
    DataRow bsMnLpnRow=this.checkHelper.checkData("bs_mn_lpn", p,5L);
    p.clear();
    p.setObject("is_bind","n");
    p.setObject("old_is_bind",bsMnLpnRow.getObject("is_bind"));
    p.setObject("old_mn_inc",bsMnLpnRow.getObject("mn_inc"));
    this.masterDaoHelper.updateTable("bs_mn_lpn",p);
}


//参数：org_code  orgCode
//      mo_code   moCode
//      mo_code_t moCodeT
//查询统计信息
private DataRow  invokeToGetTbResult(String orgCode,String moCode,String moCodeT,DataRow tfParamRow){

    DataRow p=DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("mo_code_t", moCodeT);
    // The caller's transfer parameters are added after the three order codes.
    p.addAll(tfParamRow);
    DataRow resultRow=this.smtPreTranService.queryCommStatements(p);
    return resultRow;
}


private int invokeToGetMoMpStat(String orgCode,String moCode){
    int newMoMpStat=0;

    DataRow p= DataRowImpl.create();
    p.setString("aorg_code",orgCode);
    p.setString("amo_code",moCode);
    // The WMS service takes the organisation and order under the keys aorg_code and amo_code. Only
    // mo_mp_stat from its result is returned.
    DataRow r=this.wmsMoCommonService.wmsGetMoMpStatForSmt(p);

    newMoMpStat=r.getInt("mo_mp_stat");

    return newMoMpStat;
}

}
