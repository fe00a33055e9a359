/*
 * Serves back-warehouse confirmation over bs_mn_lpn lot rows and their bs_mn_lpn_qc online-check
 * records, which are linked by mn_inc. queryBackCfm lists the latest row per lpn of one work order
 * that is still open for checking. getLpnMtrlMaxQty returns the summed lpn_init_qty minus bk_qty
 * for one material of that order. saveBackCfm and doSingleBackCfm cap a check quantity by that
 * same sum. They then insert a bs_mn_lpn_qc row when none exists for the mn_inc, or else pass the
 * new values plus old_* copies of the stored ones to updateTable.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsMnLpnQcService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 倒仓确认
 */
public class WmsBackCfmService extends BaseService {
    private static final Logger logger= LoggerFactory.getLogger(WmsBackCfmService.class);
    /**
     * 查询倒仓确认
     * @param params opt:3,必填
     *               - org_code
     *               - mn_code--工单号
     *               - lpn_mp_stats--数组 1,6,4
     *               - bill_type--条件+品检:工单类型(必填)
     * @return DataRow-(0,多)
     *         -datatable
     */
    public DataRow queryBackCfm(final DataRow params){
        DataRow result=new DataRowImpl();
        String orgCode=checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        String mnCode=checkHelper.checkParamsAndGetValue(params,"mn_code",3L,String.class);
        String lpnMgStats=checkHelper.checkParamsAndGetValue(params,"lpn_mp_stats",3L,String.class);
        int billType=checkHelper.checkParamsAndGetValue(params,"bill_type",3L,Integer.class);
        // Splits on commas and parses each piece, so "1,6,4" becomes [1, 6, 4]; a blank or padded
        // piece such as " 6" makes Integer.valueOf throw NumberFormatException.
        List<Integer> lpnMgStatList= Arrays.stream(lpnMgStats.split(",")).map(e->Integer.valueOf(e)).collect(Collectors.toList());
        // Put back into params so the query's :lpn_mp_stat_list parameter binds to this list.
        params.setObject("lpn_mp_stat_list",lpnMgStatList);
        //查询条件
        String tmpIncSql="tmp_inc as (\n" +
                "  select max(a.mn_inc) max_mn_inc\n" +
                "  from bs_mn_lpn a \n" +
                "    inner join tmp_lpn b on a.lpn_id=b.lpn_id\n" +
                "  group by a.lpn_id\n" +
                ")\n";
        //如果是生返单：取批号最新的那条
        if(billType==10){
            DataRow moParam=DataRowImpl.create();
            moParam.setString("org_code",orgCode);
            moParam.setString("mo_code",mnCode);
            DataRow moDb=checkHelper.checkData("bs_mo",moParam,1L);
            // True only when the bs_mo row found for org_code and mo_code = mn_code has phase_type
            // 3 and a non-empty mo_grp.
            boolean flag= (moDb.getInt("phase_type")== 3) && moDb.existsAndNotEmpty("mo_grp");
            if(flag){
                // The default tmp_inc takes the highest mn_inc per lpn across every bs_mn_lpn row
                // of those lpns, including other orders; this one stays inside tmp_lpn. Example:
                // lpn 7 has mn_inc 100 here and 120 elsewhere; the default keeps 120, matches no
                // tmp_lpn row and drops lpn 7, while this keeps 100.
                tmpIncSql="tmp_inc as (\n" +
                        "  select max(a.mn_inc) max_mn_inc\n" +
                        "  from  tmp_lpn a\n" +
                        "  group by a.lpn_id\n" +
                        ")\n";
            }
        }
        // The inner join to tmp_inc keeps one row per lpn, its highest mn_inc. online_chk_qty_
        // takes the stored check quantity once online_chk_date is set. Otherwise it gives 0 for
        // negative remain_qty, lpn_init_qty when lpn_mp_stat is 0, and else remain_qty. Examples:
        // remain -3 gives 0; stat 0 with init 50 gives 50.
        String sql="with tmp_lpn as ("+"\n"
                +"	select *\n" +
                "	from bs_mn_lpn  \n" +
                "	where org_code=:org_code\n" +
                "    and mn_code=:mn_code\n" +
                "),\n" +
                tmpIncSql+
                "select a.global_id,a.org_code,a.mn_code,a.mn_inc,a.lpn,a.mtrl_code,a.mn_out_by,a.mn_out_date,a.lpn_init_qty,a.remain_qty, a.lpn_mp_stat,a.is_check_qty,a.check_cause,a.is_online_check,a.online_check_by,a.online_check_date ,b.out_qc_code,b.out_qc_stat,b.out_qc_by,b.out_qc_date,b.is_online_chk,b.online_chk_qty,b.online_chk_qlty,b.online_bad_reason,b.online_chk_by,b.online_chk_date,b.in_qc_code,b.in_qc_stat,b.in_qc_by,b.in_qc_date,b.remark,m.mtrl_name,m.mtrl_desc,u1.user_name online_check_name,u2.user_name mn_out_name,u3.user_name online_chk_name,ims_org.org_name,\n" +
                "case when b.online_chk_date is not null then b.online_chk_qty \n" +
                "       when a.remain_qty<0 then 0 \n" +
                "       when a. lpn_mp_stat =0 then a.lpn_init_qty\n" +
                "  else a.remain_qty end online_chk_qty_\n" +
                "from tmp_lpn a \n"+
                "  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n" +
                "  inner join tmp_inc c on a.mn_inc=c.max_mn_inc\n" +
                "  left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code   " +
                "left join ims_user u1 on u1.org_code = a.org_code and u1.user_code = a.online_check_by   " +
                "left join ims_user u2 on u2.org_code = a.org_code and u2.user_code = a.mn_out_by   " +
                "left join ims_user u3 on u3.org_code = a.org_code and u3.user_code = b.online_chk_by  " +
                "left join ims_org on a.org_code = ims_org.org_code\n" +
                "where a.lpn_mp_stat in (:lpn_mp_stat_list)\n" +
                "  and a.lpn_out_stat=1\n";
        // AND binds tighter than OR. A row stays when it has no qc record, or when its record has
        // is_online_chk 'n', no in_qc_code and in_qc_stat 0.
        sql+="  and 1=case when b.mn_inc is null or b.is_online_chk='n' and b.in_qc_code is null and b.in_qc_stat=0 then 1 else 0 end ";

        DataTable dataTable=masterDaoHelper.select(sql,params);
        //初始化在线抽检信息
        if(dataTable.isNotEmpty()){
            for(DataRow dataRow:dataTable.getRows()){
                // Replaces the selected b.online_chk_qty, which is null when no qc record exists,
                // with the computed default.
                dataRow.setNumeric("online_chk_qty",dataRow.getNumeric("online_chk_qty_"));
                // A missing quality defaults to 0, which saveBackCfm rejects, so a value must be
                // chosen before saving.
                if(dataRow.notExistsOrIsEmpty("online_chk_qlty")){
                    dataRow.setInt("online_chk_qlty",0);
                }
            }
        }
        // An empty result is still returned under "datatable".
        result.setObject("datatable",dataTable);
        return result;
    }

    /**
     * 查询物料批号最大可倒仓数量
     * @param params--opt:3
     *               -org_code
     *               -mn_code
     *               -mtrl_code
     * @return DataRow-(max_qty)
     */
    @MasterTransactional
    public DataRow getLpnMtrlMaxQty(final DataRow params){
        DataRow result=new DataRowImpl();
        String[] columns=new String[]{"org_code","mn_code","mtrl_code"};
        checkHelper.checkDataRow(params,columns,3L);
        // Sums over every lot of the material in the order, not one lot: lots 100-20 and 50-0 give
        // 130.
        String qtySql="select sum(lpn_init_qty-bk_qty) max_qty " +
                " from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code ";
        DataRow qtyRow=masterDaoHelper.selectOne(qtySql,params);
        // Built from the string form of the sum, keeping the database scale.
        BigDecimal maxQty=new BigDecimal(qtyRow.getString("max_qty"));
        result.setObject("max_qty",maxQty);
        return result;
    }

    /**
     * 保存倒仓确认--用于物料:按批次
     * @param params opt:3，必填
     *               -org_code
     *               -mn_code
     *               -mtrl_code
     *               -online_bad_reason
     *               -mn_inc
     *               -online_chk_qlty
     *               -online_chk_qty
     *               -remark
     * @return DataRow
     */
    @MasterTransactional
    public DataRow saveBackCfm(final DataRow params){
        DataRow result=new DataRowImpl();
        String[] columns=new String[]{"org_code","mn_code","mtrl_code"};
        checkHelper.checkDataRow(params,columns,3L);
        long mnInc= checkHelper.checkDataRowAndGetValue(params,"mn_inc",3L,Long.class);
        Integer onlineChkQlty=checkHelper.checkDataRowAndGetValue(params,"online_chk_qlty",3L,Integer.class);
        BigDecimal onlineChkQty=checkHelper.checkDataRowAndGetValue(params,"online_chk_qty",3L,BigDecimal.class);
        // Server time, not client time, becomes online_chk_date.
        Date now=masterDaoHelper.getServerDateTime();
        // Quality 0, the value queryBackCfm fills in when none is stored, cannot be saved.
        if(0==onlineChkQlty.intValue()){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(params,"mn_inc","online_chk_qlty"));
        }
        String qtySql="select sum(lpn_init_qty-bk_qty) max_qty " +
                " from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code ";
        DataRow qtyRow=masterDaoHelper.selectOne(qtySql,params);
        // The quantity passes checkNumberDataRow before it is compared with the limit.
        checkHelper.checkNumberDataRow(params,"online_chk_qty",4096L);
        BigDecimal maxQty=new BigDecimal(qtyRow.getString("max_qty"));
        // A quantity equal to the limit passes. The message uses params' lpn, which is not among
        // the checked columns.
        BusinessAssertion.isTrue(maxQty.compareTo(onlineChkQty)>=0,messageHelper.getAsFormat("wms.msg.0743",new Object[]{params.getString("lpn"),maxQty}));
        // Looks up the existing check record for this mn_inc; a null result leads to an insert.
        String sql= BsMnLpnQcService.queryBsMnLpnQcSql()+" and w.mn_inc=:mn_inc ";
        DataRow mnLpnQcDb=masterDaoHelper.selectOne(sql,params);
        DataRow saveRow=DataRowImpl.create();
        saveRow.setObject("is_online_chk","y");
        saveRow.setObject("online_chk_by",requestHelper.getUser().getUserCode());
        saveRow.setObject("online_chk_date",now);
        saveRow.setObject("online_chk_qty",params.getObject("online_chk_qty"));
        saveRow.setObject("online_chk_qlty",onlineChkQlty);
        saveRow.setObject("online_bad_reason",params.getObject("online_bad_reason"));
        saveRow.setObject("remark",params.getObject("remark"));
        // A new record starts with out_qc_stat and in_qc_stat 0, which the queryBackCfm filter
        // still accepts.
        if(mnLpnQcDb==null){ //插入抽检单
            saveRow.setObject("mn_inc",mnInc);
            saveRow.setObject("out_qc_stat",0);
            saveRow.setObject("in_qc_stat",0);
            masterDaoHelper.insertTable("bs_mn_lpn_qc",saveRow);
        }else{//更新抽检单
            // The old_* fields come from the stored record. old_mn_inc is the request's mn_inc,
            // which equals the stored one because the lookup filtered on it.
            saveRow.setObject("old_online_chk_qty",mnLpnQcDb.getObject("online_chk_qty"));
            saveRow.setObject("old_online_chk_qlty",mnLpnQcDb.getObject("online_chk_qlty"));
            saveRow.setObject("old_online_bad_reason",mnLpnQcDb.getObject("online_bad_reason"));
            saveRow.setObject("old_remark",mnLpnQcDb.getObject("remark"));
            saveRow.setObject("old_mn_inc",mnInc);
            saveRow.setObject("old_is_online_chk",mnLpnQcDb.getObject("is_online_chk"));
            saveRow.setObject("old_online_chk_by",mnLpnQcDb.getObject("online_chk_by"));
            masterDaoHelper.updateTable("bs_mn_lpn_qc",saveRow);
        }
        return result;
    }

    /**
     * 按批号保存--品质状态
     * @param dataRow opt:3，必填
     *                -mn_inc
     *                -online_chk_qty_
     *                -org_code
     *                -mn_code
     *                -mtrl_code
     *                -lpn
     * @param params opt:3,必填
     *               - org_code
     *               - chg_qlty_stat
     * @return DataRow
     */
    @MasterTransactional
    public DataRow doSingleBackCfm(DataRow dataRow, DataRow params){
        DataRow result=new DataRowImpl();
        String orgCode=checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        Integer chgQltyStat=checkHelper.checkParamsAndGetValue(params,"chg_qlty_stat",3L,Integer.class);
        long mnInc=checkHelper.checkDataRowAndGetValue(dataRow,"mn_inc",3L,Long.class);
        Date now=masterDaoHelper.getServerDateTime();
        String sql= BsMnLpnQcService.queryBsMnLpnQcSql()+" and w.mn_inc=:mn_inc ";
        DataRow mnLpnQcDb=masterDaoHelper.selectOne(sql,dataRow);
        // Quality is 2 when chg_qlty_stat is 2 or 4, and 1 for any other value, e.g. 3 gives 1.
        int onlineChkQlty=1;
        if(chgQltyStat==2||chgQltyStat==4){
            onlineChkQlty=2;
        }
        DataRow saveRow=DataRowImpl.create();
        saveRow.setObject("is_online_chk","y");
        saveRow.setObject("online_chk_by",requestHelper.getUser().getUserCode());
        saveRow.setObject("online_chk_date",now);
        if(mnLpnQcDb==null) { //插入
            // On insert the quantity comes from online_chk_qty_, the alias queryBackCfm computes.
            // It is copied to online_chk_qty so checkNumberDataRow validates that column.
            BigDecimal onlineChkQty=new BigDecimal(dataRow.getString("online_chk_qty_"));
            dataRow.setNumeric("online_chk_qty",onlineChkQty);
            checkHelper.checkNumberDataRow(dataRow,"online_chk_qty",4096L);
            String qtySql="select sum(lpn_init_qty-bk_qty) max_qty " +
                    " from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code ";
            // The limit binds org_code, mn_code and mtrl_code from dataRow, not from params.
            DataRow qtyRow=masterDaoHelper.selectOne(qtySql,dataRow);
            BigDecimal maxQty=new BigDecimal(qtyRow.getString("max_qty"));
            BusinessAssertion.isTrue(maxQty.compareTo(onlineChkQty)>=0,messageHelper.getAsFormat("wms.msg.0743",new Object[]{dataRow.getString("lpn"),maxQty}));

            saveRow.setObject("mn_inc",mnInc);
            saveRow.setObject("online_chk_qty",onlineChkQty);
            saveRow.setObject("online_chk_qlty",onlineChkQlty);
            saveRow.setObject("out_qc_stat",0);
            saveRow.setObject("in_qc_stat",0);
            masterDaoHelper.insertTable("bs_mn_lpn_qc",saveRow);
        }else{ //更新
            // Stored quality is compared before any change.
            int oldOnlineChkQlty=mnLpnQcDb.getInt("online_chk_qlty");
            // Refused when a quality is already recorded and the new state is 1 or 2. State 4
            // passes, e.g. old 1 with state 4 goes on to the update.
            boolean flag=oldOnlineChkQlty!=0&&(chgQltyStat==1||chgQltyStat==2); //修改前抽检结果和修改后品质状态
            if(flag){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mnLpnQcDb,"mn_inc","online_chk_qlty"));
            }
            // The quantity is replaced only while no online_chk_date is stored; once a check date
            // exists, the recorded quantity is kept.
            if(mnLpnQcDb.notExistsOrIsEmpty("online_chk_date")){
                BigDecimal onlineChkQty=new BigDecimal(dataRow.getString("online_chk_qty_"));
                dataRow.setObject("online_chk_qty",onlineChkQty);
                checkHelper.checkNumberDataRow(dataRow,"online_chk_qty",4096L);
                saveRow.setObject("online_chk_qty",onlineChkQty);
                saveRow.setObject("old_online_chk_qty",mnLpnQcDb.getObject("online_chk_qty"));
            }
            saveRow.setObject("online_chk_qlty",onlineChkQlty);
            // Old quality is passed to updateTable with the new one; unlike saveBackCfm, bad
            // reason and remark are left out.
            saveRow.setObject("old_online_chk_qlty",oldOnlineChkQlty);
            saveRow.setObject("old_mn_inc",mnInc);
            saveRow.setObject("old_is_online_chk",mnLpnQcDb.getObject("is_online_chk"));
            saveRow.setObject("old_online_chk_by",mnLpnQcDb.getObject("online_chk_by"));
            masterDaoHelper.updateTable("bs_mn_lpn_qc",saveRow);
        }
        return result;
    }
}
