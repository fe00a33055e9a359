/*
 * Drives tool inspection orders (eam_uk_hd rows with eam_model_src 2) from listing to closing.
 * Open orders are queried, and a scanned tool picks its order and builds the item list. Each item
 * is then inspected one at a time, writing eam_uk_dt, tension and planeness rows and moving to the
 * next unfinished item. The order is closed last: tool status is updated and a repair or release
 * document is generated. All steps share state through the caller's params row (uk_hd_table,
 * ds_item, cur_item, this_uk_hd_table, uk_rs, all_dt_done), so checkScanCode must run before
 * startAndExcuteMaintain and dealDataAfterPjMaintain, and checkBeforeSaveUkHd's result must be
 * passed to saveUkHd.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工装点检
 */
public class EamMtoolMaintainService extends BaseService {
    /**
     * Turns coded values such as uk_cyc_type, uk_rs, uk_dev_stat, uk_mtd and mmd_type into display
     * names for the messages raised below.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Creates the maintenance notice, the fixed-asset repair order or the release result when an
     * order is saved.
     */
    @Autowired
    private EamMtoolSpotCheckService eamMtoolSpotCheckService;
    /**
     * Used for the quantitative standard-range check on planeness items and for writing the
     * completion document log.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the inspection-time check that checkBeforeSaveUkHd runs before an order may be
     * saved.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;
    /**
     * Stores detail attachments as the last step of each executed inspection item.
     */
    @Autowired
    private EamUkComService eamUkComService;

    /**
     * Key for an order header table in params and results; the UI flow treats its first row as the
     * currently selected or displayed order.
     */
    public static final String UK_HD_TABLE = "uk_hd_table";
    /**
     * Key under which queryEamUkDt and queryUkDtOfUkHdShow return their detail tables.
     */
    public static final String UK_DT_TABLE = "uk_dt_table";
    /**
     * Key for the list of pending orders kept between saves; dealDataAfterSaveUkHd removes the
     * saved order from it and refills it from the paged query once it is empty.
     */
    public static final String THIS_UK_HD_TABLE = "this_uk_hd_table";

    /**
     * 查询点检单信息
     * @param params
     */
    public DataRow queryEamUkHd(DataRow params) {
        //检查输入参数
        checkHelper.checkDataRow(params,new String[]{"org_code"}, 3L);
        /**
         * 查询SQL生成
         */
        DataRow combRet=combQueryEamHdSqlAndParam(params);
        // The SQL and its bind values come from combQueryEamHdSqlAndParam, so this list and the
        // paged list always apply the same filters.
        String sql= combRet.getString("sql");
        DataRow sqlParam=combRet.getObject("sql_param",DataRow.class);
        // Unpaged select: checkScanCode depends on getting every matching order so it can search
        // them for the scanned tool.
        DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
        DataRow result = DataRowImpl.create();
        result.setObject(UK_HD_TABLE,dateTable);
        return result;
    }

    /**
     * 查询点检单信息(分页)
     * @param params
     */
    public DataRow queryEamUkHdByPage(DataRow params) {
        //检查输入参数
        checkHelper.checkDataRow(params,new String[]{"org_code"}, 3L);
        /**
         * 查询SQL生成
         */
        DataRow combRet=combQueryEamHdSqlAndParam(params);
        // Same statement and binds as queryEamUkHd; only the paging differs.
        String sql= combRet.getString("sql");
        DataRow sqlParam=combRet.getObject("sql_param",DataRow.class);
        // 页面没传,给默认值
        PageConfig pageConfig = new PageConfig();
        // Always the first page of 50 rows, highest uk_stat first, so orders already in inspection
        // (stat 2) come before stat 0 and 1.
        pageConfig.setPageNo(1);
        pageConfig.setPageSize(50);
        pageConfig.setOrderBy("xx.uk_stat desc");
        // The paged select takes only the config, so the named bind values have to ride in its
        // parent row.
        pageConfig.getParentRow().addAll(sqlParam);

        DataTable dateTable = masterDaoHelper.select(sql, pageConfig);
        DataRow result = DataRowImpl.create();
        result.setObject(UK_HD_TABLE,dateTable);
        return result;
    }

    /**
     *  查询点检单(抽离重复SQL)
     *  uk_cyc_type=1 时取当前日期前180天与后1天的范围内的数据
     * @param params
     * @return
     */
    private DataRow combQueryEamHdSqlAndParam(DataRow params){
        // Returns two entries, "sql" and "sql_param", which both query methods unpack.
        DataRow combRet=DataRowImpl.create();
        // Keeps tool-sourced orders of the org that have no result yet (uk_rs 0) and are not in
        // stat 3 or 4. The CASE then admits an order only when it has cycle type 1 and a planned
        // start in [date1, date2), or, for any other cycle type, plan_type 1 with uk_stat other
        // than 0, or plan_type 2; all else is dropped. AND binds before OR, so the plan_type 2
        // branch ignores uk_stat.
        String sql=" select a.global_id,a.org_code,a.uk_code,a.uk_cyc_type,a.ref_code,a.eam_model_code,a.uk_pbdate,a.uk_pedate,\n" +
                "   a.rk_pbdate,a.rk_pedate,a.uk_user,a.uk_rs,a.pir,a.pre_day,a.uk_stat,a.stop_ts,a.stop_pts,a.is_sick,a.plan_type,a.eam_model_src,a.remark,\n" +
                "   a.ref_code mtool_code,a.eam_model_code mmd_code,b.mmd_name,b.mmd_type,c.mtool_name,ims_org.org_name \n" +
                "from eam_uk_hd a\n" +
                "  inner join bs_mtool_md b on a.org_code=b.org_code and a.eam_model_code=b.mmd_code \n" +
                "  inner join bs_mtool c on a.org_code=c.org_code and a.ref_code=c.mtool_code\n" +
                "  left join ims_org on a.org_code = ims_org.org_code\n" +
                "where a.org_code=:org_code\n" +
                //工装
                "and a.eam_model_src=2\n" +
                //还没点检
                "and a.uk_rs=0\n" +
                "and a.uk_stat not in (3,4)\n"+
                "and 1=case when a.uk_cyc_type=1 then \n" +
                "         case when a.uk_pbdate >=:date1 and a.uk_pbdate<:date2   then 1 else 0 end \n" +
                "  when (a.plan_type=1 and a.uk_stat<>0 or a.plan_type=2) then 1 \n" +
                "        else 0 end\n";
        // Built up with the optional filter before the ORDER BY is appended.
        StringBuilder strBuil=new StringBuilder(sql);
        DataRow sqlParam = DataRowImpl.create();
        // Cycle type filter is added only when the caller sent a non-empty value; otherwise every
        // cycle type is listed.
        if(params.existsAndNotEmpty("uk_cyc_type")){
            strBuil.append(" and a.uk_cyc_type=:uk_cyc_type \n");
            sqlParam.setInt("uk_cyc_type",params.getInt("uk_cyc_type"));
        }
        // Appended after the optional filter so the WHERE clause stays complete.
        strBuil.append(" order by a.uk_stat desc ");

        //查询参数处理
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params,"org_code");
        // Window is built from database server time: for a server date of day D, date1 is D minus
        // 180 days and date2 is D plus 1 day, so a cycle-type-1 order planned 200 days back is not
        // listed.
        sqlParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        sqlParam.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        // The builder is rendered only now, after every clause has been appended.
        combRet.setString("sql",strBuil.toString());
        combRet.setObject("sql_param",sqlParam);
        return combRet;
    }

    /**
     * 查询点检明细
     * @param params
     */
    public DataRow queryEamUkDt(DataRow params) {
        //检查输入参数
        checkHelper.checkDataRow(params,new String[]{"org_code","uk_code"}, 3L);
        // Details come back ordered by seq, the same number that, with pj_code, identifies an item
        // everywhere below.
        String sql = " select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark,created_by,created_date,updated_by,updated_date" +
                " from eam_uk_dt where org_code=:org_code and uk_code=:uk_code order by seq";
        DataRow sqlParam = DataRowImpl.create();
        // Both org_code and uk_code are needed, so one order's details are returned.
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params,new String[]{"org_code","uk_code"});
        DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
        DataRow result = DataRowImpl.create();
        result.setObject(UK_DT_TABLE,dateTable);
        return result;
    }

    //region 扫描处理

    /**
     * 设置已选中ukHd信息到params中
     * @param params
     */
    public void setSelectUkRowParams(DataRow params){
        // An empty header table raises the "no data" assertion before get(0) is reached.
        DataTable ukHdTable  =params.getObject(UK_HD_TABLE,DataTable.class);
        BusinessAssertion.isFalse(ukHdTable.isEmpty(), messageHelper.get("common.not.data.operator"));
        // Only the first row counts as the selection.
        DataRow ukHdRow=ukHdTable.get(0);
        //把选中点检单主表信息赋值给params
        BsUtils.setColumnCodeAndValueFromRow(params, ukHdRow,new String[]{"uk_code"});
    }

    /**
     * 扫描二维码检查
     * @param params
     */
    public void checkScanCode(DataRow params){
        //检查输入参数
        checkHelper.checkDataRow(params,new String[]{"org_code","uk_code","mtool_code"}, 3L);
        // Kept aside for the message arguments and for the in-memory filter of orders below.
        String mtoolCode=params.getString("mtool_code");
        DataRow mtoolParam=DataRowImpl.create();
        mtoolParam.setString("org_code",params.getString("org_code"));
        mtoolParam.setString("mtool_code",params.getString("mtool_code"));
        // The stat value list 0 and 1 is passed along with the key columns to the tool lookup.
        mtoolParam.setObject("_stat_values_in_mtool_stat", Arrays.asList(0 , 1));
        // The tool master row read here feeds the position, scrap and status checks and is copied
        // into params at the end.
        DataRow mtoolRow = checkHelper.checkData("bs_mtool",mtoolParam, 41L);

        //是否在工位上
        boolean isOnPl=mtoolRow.isNotNull("pl_code");
        BusinessAssertion.isFalse(isOnPl, messageHelper.getAsFormat("eam.msg.0109",mtoolCode,mtoolRow.getString("pl_code")));
        //是否在设备上
        boolean isOnDev=mtoolRow.isNotNull("dev_code");
        BusinessAssertion.isFalse(isOnDev, messageHelper.getAsFormat("eam.msg.0110",mtoolCode,mtoolRow.getString("dev_code")));
        //是否在工件上
        boolean isOnWp=mtoolRow.isNotNull("wp_code");
        BusinessAssertion.isFalse(isOnWp, messageHelper.getAsFormat("eam.msg.0111",mtoolCode,mtoolRow.getString("wp_code")));
        //工装报废检查
        checkMtoolScrap(mtoolRow);
        // All open orders for the org (and the cycle type, if given), filtered in memory to those
        // whose mtool_code equals the scanned tool.
        DataTable allUkHdTable  =queryEamUkHd(params).getObject(UK_HD_TABLE,DataTable.class);
        //查找所有的ukhd中是否存在此工装的点检单
        List<DataRowImpl> curMtoolUkList =allUkHdTable.stream().filter(e-> StringUtils.equals(mtoolCode,e.getString("mtool_code"))).collect(Collectors.toList());
        // Scanning a tool that has no open order in the list stops here with eam.msg.0440.
        if(curMtoolUkList==null || curMtoolUkList.size() ==0){
            //扫描的工装的ukhd中没有本工装的点检单
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0440",mtoolCode));
        }

        //优先根据选择的uk_code过滤出点检单数据
        DataRow curUkRow=null;
        // The order named by uk_code in params wins, for example one set by setSelectUkRowParams;
        // otherwise the tool's first order in uk_stat-descending order is used.
        Optional<DataRowImpl> ukOpt=curMtoolUkList.stream().filter(e-> StringUtils.equals(params.getString("uk_code"),e.getString("uk_code"))).findFirst();
        if(ukOpt.isPresent()){
            curUkRow=ukOpt.get();
        }else {
            curUkRow=curMtoolUkList.get(0);
        }

        //校验点检单状态和工装状态
        int mtoolStat=mtoolRow.getInt("mtool_stat");
        int ukStat=curUkRow.getInt("uk_stat");
        //当前工装为点检中,点检单不是点检中
        boolean flag1= mtoolStat==1 && ukStat!=2;

        //当前工装不是使用中,并且点检单状态为0或1
        boolean flag2=mtoolStat!=0 && Arrays.stream(new Integer[]{0,1}).anyMatch(item->item==ukStat);
        // Either flag true rejects the scan with the tool's stat-not-operable message.
        BusinessAssertion.isFalse(flag1 || flag2,
            checkHelper.getColumnStatNotOptMsg(mtoolRow,"mtool_code","mtool_stat"));

        //明细查询参数
        DataRow p=DataRowImpl.create();
        // The model comes from the tool row, and uk_code and uk_cyc_type come from the chosen
        // order, which is what queryUkDtOfUkHd needs to fall back to the model template.
        p.setString("org_code",params.getString("org_code"));
        p.setString("mmd_code",mtoolRow.getString("mmd_code"));
        BsUtils.setColumnCodeAndValueFromRow(p,curUkRow,new String[]{"uk_code","uk_cyc_type"});
        //明细表参数
        DataTable dsItem=queryUkDtOfUkHd(p);
        //明细和工装型号档案的点检项目都没有则提示
        if(dsItem.isEmpty()){
            // Neither saved details nor a template for this model and cycle type: the message
            // names both.
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0441",p.getString("mmd_code"),
                    columnMapHelper.getColumnValueName("uk_cyc_type",p.getInt("uk_cyc_type"))));
        }
        //赋值序号
        int i=1;
        // deal_seq numbers the items 1..n in list order; dealDataAfterPjMaintain steps to deal_seq
        // + 1 to find the next item.
        for(DataRowImpl rsItem:dsItem.getRows()){
            rsItem.setInt("deal_seq",i);
            //赋值序号
            i++;
        }
        //表头显示字段属性设置
        dsItem.setColumnAttribute(new ColumnAttribute("deal_seq", "i"));
        // Later calls read this list: startAndExcuteMaintain and doBatchPass require it, and
        // insertOrUpdateEamUkDt inserts every row of it on the first save.
        params.setObject("ds_item",dsItem);
        //待点检项
        Optional<DataRowImpl> curItemOpt=dsItem.stream().filter(e->e.getInt("uk_dev_stat")==0).findFirst();
        if(curItemOpt.isPresent()){
            //当前点检条目
            Params curItem=Params.create();
            curItem.addAll(curItemOpt.get());
            params.setObject("cur_item",curItem);
        }else {
            //点检项目点检完毕
            params.remove("cur_item");
            params.setString("all_dt_done","y");
            //如果有不合格的点检项 ,uk_rs=2 , 否则 uk_rs=1
            Optional<DataRowImpl> hasNgPjOpt=dsItem.stream().filter(e->e.getInt("uk_dev_stat")!=2 && e.getInt("uk_dev_stat")!=3).findAny();
            if(hasNgPjOpt.isPresent()){
                params.setInt("uk_rs",2);
            }else {
                params.setInt("uk_rs",1);
            }
        }
        //赋值工装信息
        BsUtils.setColumnCodeAndValueFromRow(params, curUkRow,new String[]{"uk_code"});
        BsUtils.setColumnCodeAndValueFromRow(params, mtoolRow,new String[]{"mtool_code","mmd_code","mmd_name","mmd_type"});
        //平面度点点数 ,把点表中最大的点数+1赋值给params
        long maxPoint=getPlnenessMaxPoint(params);
        if(maxPoint>=0){
            params.setLong("next_planeness_seq",maxPoint+1);
        }

        // Passes the full order list so the displayed order can be swapped to the scanned tool's
        // order.
        getEamCodeShowInfo(params,allUkHdTable);
    }

    /**
     * 工装报废检查
     * @param mtoolRow 工装行信息
     */
    private void checkMtoolScrap(DataRow mtoolRow){
        // Both limits count only when positive; a value of 0 turns that check off.
        String mtoolCode=mtoolRow.getString("mtool_code");
        // 报废预警 检查
        long scrapWarnTimes=mtoolRow.getLong("scrap_warn_times");
        long totUsedTimes=mtoolRow.getLong("tot_used_times");
        // For example a warning limit of 1000 uses with 1000 total uses rejects the tool; 999
        // passes.
        boolean flag=scrapWarnTimes>0 && totUsedTimes>=scrapWarnTimes;
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0301",messageHelper.get("column.mtool_code"),mtoolCode,totUsedTimes,scrapWarnTimes));
        //报废预警检查
        Date now=masterDaoHelper.getServerDateTime();
        int scrapWarnDays=mtoolRow.getInt("scrap_warn_days");
        // Age in days from the tool's creation date to database server time; with scrap_warn_days
        // 300, a tool created 365 days ago is rejected.
        int difference= CoreUtils.differenceOfDays(mtoolRow.getDate("created_date"),now);
        flag=scrapWarnDays>0 && difference>=scrapWarnDays;
        BusinessAssertion.isFalse(flag,messageHelper.getAsFormat("eam.msg.0302",messageHelper.get("column.mtool_code"),mtoolCode,difference,scrapWarnDays));
    }

    /**
     * 显示条码信息
     * @param params
     * @param allUkHdTable 所有点检单
     */
    public void getEamCodeShowInfo(DataRow params,DataTable allUkHdTable){
        // Needs a non-empty uk_hd_table in params, since its first row is read at once.
        DataTable ukHdTable=params.getObject(UK_HD_TABLE,DataTable.class);
        DataRow selRow =ukHdTable.get(0);

        //当前点检单是否在选中点检单列表中
        Optional<DataRowImpl> existUkOpt=allUkHdTable.stream().filter(e->StringUtils.equals(selRow.getString("uk_code"),e.getString("uk_code"))).findFirst();
        // The selected row already belongs to the scanned tool and is still in the open list, so
        // the display is left as it is.
        if(StringUtils.equals(selRow.getString("mtool_code"),params.getString("mtool_code")) && existUkOpt.isPresent()){
            //选中点检单和扫码后点检单是同一单据, 直接显示条码信息,不需要切换显示顺序
        }else {
            //获得点检单的序号
            //把扫描成功的点检单提前,其他的点检单在原序号顺延
            int rownum=0;
            // Finds the scanned tool's first order and puts it in place of the selected row.
            // rownum is its zero-based position in the full list: a match in the third row gives
            // "2".
            for(DataRowImpl row:allUkHdTable.getRows()){
                if(StringUtils.equals(row.getString("mtool_code"),params.getString("mtool_code"))){
                    // The display table holds a single row, so removing index 0 and adding the
                    // match swaps the shown order.
                    ukHdTable.remove(0);
                    //把隐藏的rownum显示给用户
                    row.setString("rownum",String.valueOf(rownum));
                    ukHdTable.add(row);
                    break;
                }
                //保持原序号
                rownum++;
            }
        }
    }

    //endregion

    /**
     * 生成点检条目
     * @param params 包含参数 org_code、uk_code(点检单)、uk_cyc_type、mmd_code
     * @return
     */
    private DataTable queryUkDtOfUkHd(DataRow params){
        //检查输入参数
        checkHelper.checkDataRow(params, new String[]{"org_code","uk_code","uk_cyc_type","mmd_code"}, 3L);
        // Saved detail rows come first; the template is read only when the order has none yet.
        DataTable ukDtTable=queryEamUkDt(params).getObject(UK_DT_TABLE,DataTable.class);
        //找不到生成明细就按工装型号档案去生成明细
        if(ukDtTable.isEmpty()){
            // Template items from eam_mtool_mt_pj for the model and cycle type. Each starts at
            // uk_dev_stat 0, with mtool_pj_type exposed as pj_type and seq numbered 1..n by
            // row_number over a constant ordering, so the numbering follows the row order produced
            // and not a column.
            String sql="select w.global_id,w.org_code,w.mmd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.mtool_pj_type,w.uk_mtd,w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,\n" +
                    "   w.mtool_pj_type pj_type, 0 as uk_dev_stat,row_number() over(order by 1) seq \n" +
                    " from eam_mtool_mt_pj w \n" +
                    " where w.org_code=:org_code and w.mmd_code=:mmd_code and w.uk_cyc_type=:uk_cyc_type\n"+
                    " order by seq ";
            // The input row doubles as the bind source, so it must carry org_code, mmd_code and
            // uk_cyc_type under those names.
            ukDtTable=masterDaoHelper.select(sql, params);
        }
        // May still be empty when the model has no template for this cycle type; checkScanCode
        // raises in that case.
        return ukDtTable;
    }

    /**
     * 生成点检条目
     * @param params 包含两个参数 org_code、uk_hd_table(点检单)
     * @return
     */
    public DataRow queryUkDtOfUkHdShow(DataRow params){
        //检查输入参数
        checkHelper.checkDataRow(params, new String[]{"org_code","uk_hd_table"}, 3L);
        // Only the first header row's uk_code is used; other rows in the table are ignored.
        DataTable ukHdTable=params.getObject(UK_HD_TABLE,DataTable.class);
        String ukCode=ukHdTable.get(0).getString("uk_code");
        DataRow p=DataRowImpl.create();
        p.setString("org_code",params.getString("org_code"));
        p.setString("uk_code",ukCode);
        // Only org_code and uk_code go to the detail query.
        DataTable ukDtTable=queryEamUkDt(p).getObject(UK_DT_TABLE,DataTable.class);
        //找不到生成明细就按工装型号档案去生成明细
        if(ukDtTable.isEmpty()){
            // With no saved details, the order's own cycle type and model code (aliased to
            // mmd_code) are read so that this row can bind the template query below.
            String sql="select a.org_code,a.uk_code,a.uk_cyc_type,a.eam_model_code mmd_code\n" +
                    " from eam_uk_hd a \n" +
                    " where a.org_code=:org_code and a.uk_code=:uk_code \n";
            DataRow row2=masterDaoHelper.selectOne(sql, p);
            sql="select w.global_id,w.org_code,w.mmd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.mtool_pj_type,w.uk_mtd,w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,\n" +
                    "   w.mtool_pj_type pj_type, 0 as uk_dev_stat,row_number() over(order by 1) seq \n" +
                    " from eam_mtool_mt_pj w \n" +
                    " where w.org_code=:org_code and w.mmd_code=:mmd_code and w.uk_cyc_type=:uk_cyc_type\n"+
                    " order by seq ";
            // Same template query as queryUkDtOfUkHd, bound by the order's values instead of the
            // caller's.
            ukDtTable=masterDaoHelper.select(sql, row2);
        }
        DataRow result = DataRowImpl.create();
        result.setObject(UK_DT_TABLE,ukDtTable);
        return result;
    }


    //region 逐条点检

    /**
     * 执行点检前检查
     * @param params
     */
    private void checkBeforeExcuteMaintain(DataRow params){
        // Needs cur_item as set by checkScanCode or dealDataAfterPjMaintain; its pj_type decides
        // which checks apply.
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        /**
         * 输入参数检查
         */
        if(pjType==2) {
            // Planeness item: planeness_point has to pass the numeric check, and a positive point
            // also needs at least one test point recorded.
            checkHelper.checkNumberDataRow(params, "planeness_point", 36864L);
            if(params.getInt("planeness_point")>0 && params.notExistsOrIsEmpty("test_point")){
                String msg=messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("eam.msg.0444"));
                throw new BusinessException(msg);
            }
            // Point 0 with test points supplied runs the numeric check again with a different flag
            // set.
            if(params.getInt("planeness_point")==0 && params.existsAndNotEmpty("test_point")){
                checkHelper.checkNumberDataRow(params, "planeness_point", 512L);
            }
        }
        // pj_type =1 精度类点检项
        if(pjType==1 && params.existsAndNotEmpty("tension_type1")){
            //数值需大于等于0
            if(params.getNumeric("tension_type1").compareTo(BigDecimal.valueOf(0))<0){
                throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                        messageHelper.get("tension_type.1")+messageHelper.get("common.colon")+NumberUtils.toStr(params.getNumeric("tension_type1"))));
            }
            if(params.getNumeric("tension_type2").compareTo(BigDecimal.valueOf(0))<0){
                throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                        messageHelper.get("tension_type.2")+messageHelper.get("common.colon")+NumberUtils.toStr(params.getNumeric("tension_type2"))));
            }
            if(params.getNumeric("tension_type3").compareTo(BigDecimal.valueOf(0))<0){
                throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                        messageHelper.get("tension_type.3")+messageHelper.get("common.colon")+NumberUtils.toStr(params.getNumeric("tension_type3"))));
            }
            if(params.getNumeric("tension_type4").compareTo(BigDecimal.valueOf(0))<0){
                throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                        messageHelper.get("tension_type.4")+messageHelper.get("common.colon")+NumberUtils.toStr(params.getNumeric("tension_type4"))));
            }
            if(params.getNumeric("tension_type5").compareTo(BigDecimal.valueOf(0))<0){
                throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                        messageHelper.get("tension_type.5")+messageHelper.get("common.colon")+NumberUtils.toStr(params.getNumeric("tension_type5"))));
            }
        }
        //点检类型=1-精度类点检项, 要计算是否为合格
        if(pjType==1){
            //计算精度类点检项总结果是否合格
            int newUkDevStat=calUkDevStatByTension(params);
            params.setInt("uk_dev_stat",newUkDevStat);
            //是否已经确认
            boolean confirmFlag =params.existsAndNotEmpty("tension_confirm") && "y".equals(params.getString("tension_confirm"));
            //计算的UkDevStat=1不合格,且未确认, 抛出客户问询
            if(newUkDevStat==1 && !confirmFlag){
                throw new ClientConfirmException("tension_confirm",
                        messageHelper.getAsFormat("eam.msg.0449",columnMapHelper.getColumnValueName("uk_dev_stat",newUkDevStat)));
            }
            //删除由客户问询添加的参数tension_confirm
            params.remove("tension_confirm");
        }
        // Builds a row carrying the item name and result so the status check below names the item
        // in its message.
        DataRow tempRow = DataRowImpl.create();
        tempRow.setString("pj_name",curItem.getString("pj_name"));
        tempRow.setObject("uk_dev_stat",params.getInt("uk_dev_stat"));
        // Rejects a result still at 0, so an item can never be saved as not yet inspected.
        checkHelper.checkStatNot(tempRow,"pj_name","uk_dev_stat",0);
        //检查责任部门
        checkHelper.checkNumberDataRow(params, "uk_dpart",4096L);
    }

    /**
     * 执行点检维保
     */
    @MasterTransactional
    public void startAndExcuteMaintain(DataRow params){
        //检查输入参数
        checkHelper.checkDataRow(params,new String[]{"org_code","uk_code","mtool_code"}, 3L);
        // cur_item and ds_item are checked only for presence, as objects left in params by the
        // scan step.
        checkHelper.checkParams(params,new String[]{"ds_item","cur_item"}, 3L);

        /**
         * 执行前检测
         */
        checkBeforeExcuteMaintain(params);


        /**
         * 更新点检单开始点检状态
         */
        startUkMaintain(params);

        //更新点检明细的点检结果
        insertOrUpdateEamUkDt(params);
        //新增更新精度类点检条目项(精度类型-（张力牵引钢丝绳点检项，张力牵引皮带点检项，张力牵引磁力传动点检项，张力牵引链条点检项-）)
        insertOrUpdateEamUkDtTension(params);
        //新增更新平面度点检项
        insertOrUpdateEamUkDtPlaneness(params);
        //附件更新
        eamUkComService.saveDtAtts(params);
    }

    /**
     * 开始点检
     * 1、更新工装为点检中状态
     * 2、更新点检单为点检中状态
     * @param params
     */
    private void startUkMaintain(DataRow params){
        // Reads the tool row again here instead of reusing the scan row, so its current status is
        // what gets compared.
        DataRow mtoolParam=DataRowImpl.create();
        mtoolParam.setString("org_code",params.getString("org_code"));
        mtoolParam.setString("mtool_code",params.getString("mtool_code"));
        //工装主数据检测
        DataRow mtoolRow = checkHelper.checkData("bs_mtool",mtoolParam, 9L);
        //工装状态不是点检中，则修改
        if (mtoolRow.getInt("mtool_stat")!= 1) {
            DataRow updateParams = new DataRowImpl();
            updateParams.setObject("mtool_stat" , 1);
            updateParams.setObject("old_mtool_stat" ,mtoolRow.getObject("mtool_stat"));
            updateParams.setObject("old_org_code", mtoolRow.getObject("org_code"));
            updateParams.setObject("old_mtool_code", mtoolRow.getObject("mtool_code"));
            masterDaoHelper.updateTable("bs_mtool", updateParams);
            // Logged with the tool code as document code.
            insertLog(mtoolRow, updateParams,null,new String[]{"mtool_code"});
        }

        //交接点检单
        DataRow ukHdParam=DataRowImpl.create();
        ukHdParam.setString("org_code",params.getString("org_code"));
        ukHdParam.setString("uk_code",params.getString("uk_code"));
        // The order must exist, have no result yet (uk_rs 0) and not be in stat 4.
        DataRow ukRow = checkHelper.checkData("eam_uk_hd",ukHdParam, 1L);
        //点检结果必须为未点检
        checkHelper.checkStat(ukRow,"uk_code","uk_rs", 0);
        checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", 4);
        List<Integer> ukStatList= Arrays.asList(0,1);
        // Only stat 0 or 1 moves to stat 2 with start time and user; an order already in stat 2
        // keeps its first start time and user across later items.
        if(ukStatList.contains(ukRow.getInt("uk_stat"))){
            DataRow updateParams = new DataRowImpl();
            //点检单状态，2-点检中
            updateParams.setObject("uk_stat" , 2);
            //实际开始时间
            updateParams.setObject("rk_pbdate" , masterDaoHelper.getServerDateTime());
            updateParams.setObject("uk_user" , requestHelper.getUser().getUserCode());
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukRow,new String[]{"org_code","uk_code","uk_stat","rk_pbdate","uk_user"});
            masterDaoHelper.updateTable("eam_uk_hd", updateParams);
            insertLog(ukRow, updateParams,null,new String[]{"uk_code"});
        }
    }

    /**
     * 点检处理后的逻辑
     * 1、判断是否全部点检完成
     * 2、如果没有全部点检完成，转向下一未完成点检项
     * @param params
     */
    public void dealDataAfterPjMaintain(DataRow params){
        // Runs after an item is executed and decides whether to repeat the current planeness item,
        // move to another item or report all items done.
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        DataTable dsItem=params.getObject("ds_item",DataTable.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        if(pjType==2){
            // Planeness items repeat per measuring point: no answer or "n" raises the
            // planeness_confirm question.
            boolean needAsk=params.notExistsOrIsEmpty("planeness_confirm") || "n".equals(params.getString("planeness_confirm"));
            //抛出客户询问是否继续点检
            if(needAsk){
                throw new ClientConfirmException("planeness_confirm",messageHelper.getAsFormat("eam.msg.0450"));
            }else if("y".equals(params.getString("planeness_confirm"))){
                params.remove("planeness_confirm");
                //点位顺序号
                int curPointSeq=params.existsAndNotEmpty("point_seq") ? params.getInt("point_seq"):1;
                params.setInt("point_seq",curPointSeq+1);
                //把点表中最大的点数+1赋值给params
                long maxPoint=getPlnenessMaxPoint(params);
                if(maxPoint>=0){
                    params.setLong("next_planeness_seq",maxPoint+1);
                }
                //当前点点检项的值
                curItem.setString("cur_rvalue",params.getString("rvalue"));
                curItem.setInt("cur_uk_dev_stat",params.getInt("uk_dev_stat"));
                curItem.setString("cur_uk_ng_ctt",params.getString("uk_ng_ctt"));
                curItem.setString("cur_uk_ng_mtd",params.getString("uk_ng_mtd"));
                curItem.setObject("cur_uk_dpart",params.getObject("uk_dpart"));
                //定量判定时需要判断是否在标准范围内
                if(curItem.getInt("uk_mtd")== 2 && curItem.existsAndNotEmpty("cur_rvalue")){
                    DataRow assignParam=DataRowImpl.create();
                    assignParam.setString("astdvalue", curItem.getString("uk_std"));
                    assignParam.setNumeric("acompvalue", new BigDecimal(params.getString("rvalue")));
                    DataRow assignRet=bsService.valueWithInStdRange(assignParam);
                    curItem.setString("iscomppass",assignRet.getString("iscomppass"));
                }
                return;
            }else {
                params.remove("planeness_confirm");
            }
        }

        // Reloads saved results, since the current item was just written in the same call chain.
        String sql=" select org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat from eam_uk_dt where org_code=:org_code and uk_code=:uk_code";
        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params,new String[]{"org_code", "uk_code"});
        DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);
        //未知的点检项
        Optional<DataRowImpl> unkonwPjOpt=ukDtTable.stream().filter(e->e.getInt("uk_dev_stat")==0).findAny();

        // Done only when the saved rows cover at least as many items as ds_item and none is still
        // 0. For example 4 items saved with stats 2, 2, 3, 1 give all_dt_done "y" and uk_rs 2.
        if(ukDtTable.size()>=dsItem.size() && !unkonwPjOpt.isPresent()){
            //点检项目点检完毕
            params.setString("all_dt_done","y");
            //如果有不合格的点检项 ,uk_rs=2 , 否则 uk_rs=1
            //uk_dev_stat 为2或3 都算合格
            Optional<DataRowImpl> hasNgPjOpt=ukDtTable.stream().filter(e->e.getInt("uk_dev_stat")!=2 && e.getInt("uk_dev_stat")!=3).findAny();
            if(hasNgPjOpt.isPresent()){
                params.setInt("uk_rs",2);
            }else {
                params.setInt("uk_rs",1);
            }
            return;
        }
        //继续下一个点检
        int nextDealSeq=curItem.getInt("deal_seq")+1;
        Optional<DataRowImpl> nextItemOpt=dsItem.stream().filter(e->e.getInt("deal_seq")==nextDealSeq).findFirst();
        boolean needFindUnknowItem=false;
        // With no following item (the current one was last), or with a following item whose saved
        // row already has a result, the search turns to any saved item still at 0. A following
        // item with no saved row at all is taken as is.
        if(!nextItemOpt.isPresent()){
            needFindUnknowItem=true;
        }else {
            //下一项已有点检结果时,改为查找未点检的项
            DataRow nextItemRow=nextItemOpt.get();
            Optional<DataRowImpl> existsUkDtOpt=ukDtTable.stream().filter(e->e.getString("pj_code").equals(nextItemRow.getString("pj_code"))
                    && e.getLong("seq")==nextItemRow.getLong("seq")).findFirst();
            if(existsUkDtOpt.isPresent()){
                Optional<DataRowImpl> nextUnknowOpt=ukDtTable.stream().filter(e->e.getString("pj_code").equals(nextItemRow.getString("pj_code"))
                        && e.getLong("seq")==nextItemRow.getLong("seq") && e.getInt("uk_dev_stat")==0).findFirst();
                if(!nextUnknowOpt.isPresent()){
                    needFindUnknowItem=true;
                }
            }
        }
        // Not done, yet no unfinished item can be found: eam.msg.0436 names the order.
        if(needFindUnknowItem){
            if(!unkonwPjOpt.isPresent()){
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", params.getString("uk_code")));
            }
            DataRow unkonwPjRow=unkonwPjOpt.get();
            // The unfinished saved row is mapped back to its ds_item entry by pj_code and seq so
            // that deal_seq and pj_type are available.
            nextItemOpt=dsItem.stream().filter(e->e.getString("pj_code").equals(unkonwPjRow.getString("pj_code"))
                    && e.getLong("seq")== unkonwPjRow.getLong("seq")).findFirst();
        }
        // Raised when the saved unfinished item has no matching entry in ds_item.
        if(!nextItemOpt.isPresent()){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436",params.getString("uk_code")));
        }
        DataRow nextCurItemRow=nextItemOpt.get();
        //待点点项,点检类型 1-精度类点检项，2-易损品点检
        if(nextCurItemRow.getInt("pj_type")==2){
            params.setInt("point_seq",1);
        }
        Params nextCurItem=Params.create();
        nextCurItem.addAll(nextCurItemRow);
        params.setObject("cur_item",nextCurItem);
        //把点表中最大的点数+1赋值给params
        long maxPoint=getPlnenessMaxPoint(params);
        if(maxPoint>=0){
            params.setLong("next_planeness_seq",maxPoint+1);
        }
    }

    /**
     * 新增更新点检明细表
     * @param params
     */
    private void insertOrUpdateEamUkDt(DataRow params){
        // Items are matched by pj_code plus seq, never by global_id.
        String orgCode=params.getString("org_code");
        String ukCode=params.getString("uk_code");
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        DataTable dsItem=params.getObject("ds_item",DataTable.class);
        String sql=" select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark from eam_uk_dt where org_code=:org_code and uk_code=:uk_code ";
        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params,new String[]{"org_code","uk_code"});
        DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);
        //如果找不到点检单明细，则第一次点检，插入所有点检项
        if(ukDtTable.isEmpty()){
            String curPjCode=curItem.getString("pj_code");
            long curSeq=curItem.getLong("seq");
            for(DataRow pjRow:dsItem.getRows()){
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code",orgCode);
                insertRow.setObject("uk_code",ukCode);
                insertRow.setObject("seq",pjRow.getObject("seq"));
                insertRow.setObject("uk_cyc_type",pjRow.getObject("uk_cyc_type"));
                insertRow.setObject("pj_code",pjRow.getObject("pj_code"));
                insertRow.setObject("pj_name",pjRow.getObject("pj_name"));
                insertRow.setObject("uk_mtd",pjRow.getObject("uk_mtd"));
                insertRow.setObject("uk_std",pjRow.getObject("uk_std"));
                // The current item is recognised by pj_code and seq together, since seq tells
                // apart items that share a pj_code.
                if(curPjCode.equals(pjRow.getString("pj_code")) && curSeq==pjRow.getLong("seq")){
                    insertRow.setObject("uk_dev_stat",params.getObject("uk_dev_stat"));
                    insertRow.setObject("uk_dpart",params.getObject("uk_dpart"));
                    // rvalue is written only when given, so an empty value leaves the column out
                    // of the insert.
                    if(params.existsAndNotEmpty("rvalue")){
                        insertRow.setObject("rvalue",params.getObject("rvalue"));
                    }
                    insertRow.setObject("uk_ng_ctt",params.getObject("uk_ng_ctt"));
                    insertRow.setObject("uk_ng_mtd",params.getObject("uk_ng_mtd"));
                }
                masterDaoHelper.insertTable("eam_uk_dt",insertRow);
            }
        }else{
            // Later results: the current item's row is updated if it exists, otherwise inserted
            // alone.
            Optional<DataRowImpl> existsUkDtOpt=ukDtTable.stream().filter(e->e.getString("pj_code").equals(curItem.getString("pj_code"))
                    && e.getLong("seq")==curItem.getLong("seq")).findFirst();
            //没有点检项则新增
            if(!existsUkDtOpt.isPresent()){
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code",orgCode);
                insertRow.setObject("uk_code",ukCode);
                insertRow.setObject("seq",curItem.getObject("seq"));
                insertRow.setObject("uk_cyc_type",curItem.getObject("uk_cyc_type"));
                insertRow.setObject("pj_code",curItem.getObject("pj_code"));
                insertRow.setObject("pj_name",curItem.getObject("pj_name"));
                insertRow.setObject("uk_mtd",curItem.getObject("uk_mtd"));
                insertRow.setObject("uk_std",curItem.getObject("uk_std"));
                insertRow.setObject("uk_dev_stat",params.getObject("uk_dev_stat"));
                insertRow.setObject("uk_dpart",params.getObject("uk_dpart"));
                if(params.existsAndNotEmpty("rvalue")){
                    insertRow.setObject("rvalue",params.getObject("rvalue"));
                }
                insertRow.setObject("uk_ng_ctt",params.getObject("uk_ng_ctt"));
                insertRow.setObject("uk_ng_mtd",params.getObject("uk_ng_mtd"));
                masterDaoHelper.insertTable("eam_uk_dt",insertRow);
            }else{
                //点检明细有则更新
                DataRow pjRow=existsUkDtOpt.get();
                DataRow updateRow = DataRowImpl.create();
                //更新新值
                BsUtils.setColumnCodeAndValueFromRow(updateRow, params,new String[]{"uk_dev_stat","uk_dpart","uk_ng_ctt","uk_ng_mtd","rvalue"});
                //更新旧值
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, pjRow,new String[]{"org_code","uk_code","seq","uk_dev_stat","uk_dpart","uk_ng_ctt","uk_ng_mtd","rvalue"});
                masterDaoHelper.updateTable("eam_uk_dt", updateRow);
            }
        }
    }

    /**
     * 新增更新精度类点检项(精度类型-（张力牵引钢丝绳点检项，张力牵引皮带点检项，张力牵引磁力传动点检项，张力牵引链条点检项-）)
     * @param params
     */
    private void insertOrUpdateEamUkDtTension(DataRow params){
        // Only tension items (pj_type 1) store readings; other types return at once.
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        //精度类点检项(精度类型-（张力牵引钢丝绳点检项，张力牵引皮带点检项，张力牵引磁力传动点检项，张力牵引链条点检项-）)
        if(pjType!=1){
            return;
        }
        String sql="select global_id,org_code,uk_code,tension_type,tension_value,remark from eam_uk_dt_tension where org_code = :org_code and uk_code = :uk_code";
        // params serves as the bind source, so its org_code and uk_code select the order's tension
        // rows.
        DataTable dataTable=masterDaoHelper.select(sql,params);
        //第一次插入
        if(dataTable.isEmpty()){
            // First save writes five rows, tension_type 1 to 5, taking values from params keys
            // tension_type1 to tension_type5.
            for(int j=1;j<=5;j++){
                DataRow tensionRow = DataRowImpl.create();
                tensionRow.setString("org_code",params.getString("org_code"));
                tensionRow.setString("uk_code",params.getString("uk_code"));
                tensionRow.setInt("tension_type",j);
                tensionRow.setInt("tension_value",params.getInt("tension_type"+j));
                masterDaoHelper.insertTable("eam_uk_dt_tension",tensionRow);
            }
        }else {
            for(int j=1;j<=5;j++){
                // Copied to a local because the lambda needs an effectively final value.
                int curTensionType=j;
                // Each type is updated if its row exists and inserted if missing, so a partial set
                // is completed to five rows.
                Optional<DataRowImpl> opt=dataTable.stream().filter(e->e.getInt("tension_type")==curTensionType).findFirst();
                if(opt.isPresent()){
                    DataRow updateRow=DataRowImpl.create();
                    updateRow.setObject("tension_value",params.getInt("tension_type"+j));
                    updateRow.setObject("old_tension_type",j);
                    updateRow.setObject("old_tension_value",opt.get().getObject("tension_value") );
                    BsUtils.setOldColumnCodeAndValueFromRow(updateRow, params,new String[]{"org_code","uk_code"});
                    masterDaoHelper.updateTable("eam_uk_dt_tension",updateRow);
                }else{
                    DataRow tensionRow = DataRowImpl.create();
                    tensionRow.setString("org_code",params.getString("org_code"));
                    tensionRow.setString("uk_code",params.getString("uk_code"));
                    tensionRow.setInt("tension_type",j);
                    tensionRow.setInt("tension_value",params.getInt("tension_type"+j));
                    masterDaoHelper.insertTable("eam_uk_dt_tension",tensionRow);
                }
            }
        }
    }

    /**
     * 计算张力类型点检项是否合格
     * @param params
     * @return
     */
    private int calUkDevStatByTension(DataRow params){
        // Returns 2 (pass) or 1 (fail) for tension items and 0 for any other type.
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        //精度类点检项(精度类型-（张力牵引钢丝绳点检项，张力牵引皮带点检项，张力牵引磁力传动点检项，张力牵引链条点检项-）)
        if(pjType!=1){
            return 0;
        }
        BigDecimal aLow=BigDecimal.ZERO;
        BigDecimal aHeight=BigDecimal.ZERO;
        BigDecimal aCent=BigDecimal.ZERO;
        String result="n";
        //工装主数据型号定标档案
        String mdStencilSql="select global_id,org_code,mmd_code,std_min_tension,std_max_tension,std_angle_max,std_all_diff,remark from bs_mtool_md_stencil where org_code = :org_code and mmd_code = :mmd_code";
        // The model's calibration row is required; the message uses mmd_code and mmd_type, which
        // checkScanCode copied into params.
        DataRow mdStencilRow = masterDaoHelper.selectOne(mdStencilSql, params);
        BusinessAssertion.isNotNull(mdStencilRow, messageHelper.getAsFormat("eam.msg.0202", params.getString("mmd_code"),
                columnMapHelper.getColumnValueName("mmd_type",params.getInt("mmd_type"))));
        BigDecimal stdMinTension=mdStencilRow.getNumeric("std_min_tension");
        BigDecimal stdMaxTension=mdStencilRow.getNumeric("std_max_tension");
        // Any reading outside [std_min_tension, std_max_tension], ends included, breaks the loop
        // before reading five is reached, so the result stays "n" and the item fails.
        for(int i=1;i<=5;i++){
            BigDecimal tensionValue=params.getNumeric("tension_type"+i);
            Range<BigDecimal> range = Range.between(stdMinTension,stdMaxTension);
            if(!range.contains(tensionValue)){
                break;
            }
            //第5个值为中心值,直接赋值..其他数值只取最大值和最小值
            if(i==5){
                aCent=tensionValue;
            }else {
                aLow=aLow.compareTo(BigDecimal.ZERO)==0? tensionValue: aLow.min(tensionValue);
                aHeight=aHeight.max(tensionValue);
            }
            /**
             * 判定规则：
             * 最大值与最小值之差不超过 std_angle_max,
             * 最小值、最大值与中心值之差的绝对值不超过 std_all_diff,
             * 以上所有条件都满足，判定合格
             */
            if(i==5){
                boolean rs01=(aHeight.subtract(aLow)).compareTo(mdStencilRow.getNumeric("std_angle_max"))<=0;
                boolean rs02=(aLow.subtract(aCent)).abs().compareTo(mdStencilRow.getNumeric("std_all_diff"))<=0;
                boolean rs03=(aHeight.subtract(aCent)).abs().compareTo(mdStencilRow.getNumeric("std_all_diff"))<=0;
                if(rs01 && rs02 && rs03){
                    result="y";
                }
            }
        }
        // "y" is set only by a full pass at reading five.
        int newUkDevStat="y".equals(result)?2:1;
        return newUkDevStat;
    }

    /**
     * 平面度点点记录新增更新
     * @param params
     */
    private void insertOrUpdateEamUkDtPlaneness(DataRow params){
        // Only planeness items (pj_type 2) record points; other types return at once.
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        //易损品点检-平面度点着点记录
        if(pjType!=2){
            return;
        }
        //点着点记录的点位，逗号分隔；如：point_a,point_b,point_c
        String testPoint=params.getString("test_point");
        //平面度点的点着情况
        String sql=" select a.global_id,a.org_code,a.uk_code,a.seq,a.planeness_point,a.point_a,a.point_b,a.point_c,a.point_d,a.point_e,a.remark \n" +
                " from eam_uk_dt_planeness a where a.org_code=:org_code and a.uk_code=:uk_code and a.planeness_point=:planeness_point ";
        // One row per order and planeness_point; params supplies the binds, including the point
        // number.
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if(row==null){
            DataRow planenessRow = DataRowImpl.create();
            planenessRow.setString("org_code",params.getString("org_code"));
            planenessRow.setString("uk_code",params.getString("uk_code"));
            planenessRow.setObject("seq",curItem.getObject("seq"));
            planenessRow.setObject("planeness_point",params.getObject("planeness_point"));
            List<String> pointKeyList= Arrays.asList("point_a","point_b","point_c","point_d","point_e");
            // Each of the five flags is "y" when test_point contains its name; for
            // "point_a,point_c" that gives a y, b n, c y, d n, e n.
            for(String pointKey:pointKeyList){
                if(testPoint.contains(pointKey)){
                    planenessRow.setObject(pointKey,"y");
                }else {
                    planenessRow.setObject(pointKey,"n");
                }
            }
            masterDaoHelper.insertTable("eam_uk_dt_planeness",planenessRow);
        }else {
            // An existing point has all five flags rewritten, so points missing from the new
            // test_point turn back to "n".
            DataRow updateRow = DataRowImpl.create();
            List<String> pointKeyList= Arrays.asList("point_a","point_b","point_c","point_d","point_e");
            for(String pointKey:pointKeyList){
                if(testPoint.contains(pointKey)){
                    updateRow.setObject(pointKey,"y");
                }else {
                    updateRow.setObject(pointKey,"n");
                }
            }
            // The old_ values include every flag and the key columns of the row read above.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row,new String[]{"org_code","uk_code","seq","planeness_point","point_a","point_b","point_c","point_d","point_e"});
            masterDaoHelper.updateTable("eam_uk_dt_planeness",updateRow);
        }
    }

    /**
     * 获取平面度点检项最大点数
     * @param params 包含当前执行的点检项 cur_item
     * @return 当前点检项不是平面度点检项时返回-1
     */
    private long getPlnenessMaxPoint(DataRow params){
        // -1 tells callers not to set next_planeness_seq, both when there is no current item and
        // when it is not a planeness item.
        if(params.notExistsOrIsEmpty("cur_item")){
            return -1l;
        }
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        if(pjType!=2){
            return -1;
        }
        // Highest point number saved for the whole order; callers add 1 to get the next point.
        String sql=" select max(planeness_point) max_point from eam_uk_dt_planeness where org_code=:org_code and uk_code=:uk_code";

        DataRow row=masterDaoHelper.selectOne(sql,params);
        long maxPoint=row.getLong("max_point");
        return maxPoint;
    }

    /**
     * 记录日志
     * @param dataRow
     * @param updateParams
     * @param remark
     * @param columnValueArray
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        // Writes one log entry per update, with log_type "m", the update row as data and the codes
        // from the named columns as document code.
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    //endregion End 逐条点检

    //region 点检维修确认

    //uk_rs=1  OK  0 未接受 2 NG
    /**
     * 保存前检查
     * 检查点检单据，对于不合格的工装，确认是否生成维修单据
     * @param params
     * @return
     */
    public DataRow checkBeforeSaveUkHd(DataRow params) {
        // Holds the header and tool rows read here, for saveUkHd to reuse instead of reading them
        // again.
        DataRow checkRet=DataRowImpl.create();
        //检查输入参数
        checkHelper.checkDataRow(params, new String[]{"org_code","uk_code","uk_rs","is_sick"}, 3L);
        // Stop time and stop-loss time have to pass the numeric checks before the order is read.
        checkHelper.checkNumberDataRow(params, "stop_ts",4099L);
        checkHelper.checkNumberDataRow(params, "stop_pts",4099L);

        //点检结果
        int ukRs=params.getInt("uk_rs");

        DataRow ukHdParam=DataRowImpl.create();
        ukHdParam.setString("org_code",params.getString("org_code"));
        ukHdParam.setString("uk_code",params.getString("uk_code"));
        // The order must exist and be in stat 2, which startUkMaintain sets when the first item is
        // executed.
        DataRow ukHdRow = checkHelper.checkData("eam_uk_hd",ukHdParam, 1L);
        checkHelper.checkStat(ukHdRow, "uk_code", "uk_stat", 2);
        // The tool code comes from the order's ref_code, not from params.
        String mtoolCode=ukHdRow.getString("ref_code");



        /**
         * 是否还有未处理的点检项
         */
        String sql="select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code and uk_dev_stat=0 ";
        // Any detail row still at uk_dev_stat 0 blocks saving with the same message used when no
        // unfinished item can be found.
        boolean hasUnkonwDt=masterDaoHelper.hasData(sql,ukHdParam);
        if(hasUnkonwDt){
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436",params.getString("uk_code")));
        }

        DataRow mtoolParam=DataRowImpl.create();
        mtoolParam.setString("org_code",params.getString("org_code"));
        mtoolParam.setString("mtool_code",mtoolCode);
        //工装主数据检测
        DataRow mtoolRow = checkHelper.checkData("bs_mtool",mtoolParam, 9L);
        checkHelper.checkStat(mtoolRow, "mtool_code", "mtool_stat", 1);

        /**
         * 点检时间检测
         */
        DataRow p=DataRowImpl.create();
        // The time-check service reads its inputs under a-prefixed keys.
        p.setString("aorg_code",params.getString("org_code"));
        p.setString("auk_code",params.getString("uk_code"));
        eamCommonCheckService.eamCheckUkTime(p);

        /**
         * 点检结果不合格时, 确认是否按维修属性生成维修单据
         */
        if(ukRs== 2){
            boolean confirmFlag =params.existsAndNotEmpty("confirm") && "y".equals(params.getString("confirm"));
            //未选择维修属性, 询问用户
            if(params.notExistsOrIsEmpty("repair_type") && !confirmFlag){
                String msg=messageHelper.getAsFormat("eam.msg.0442",params.getString("mtool_code"),
                        columnMapHelper.getColumnValueName("uk_rs",ukRs));
                throw new ClientConfirmException("confirm",msg);
            }
            //选择了维修属性, 提示保存后会自动生成相应维修单据
            if(params.existsAndNotEmpty("repair_type") && !confirmFlag){
                //客户的询问，根据维修属性联动提示用户
                int repairType=params.getInt("repair_type");
                //客户维修属性
                String repairTypeName=repairType==1?messageHelper.get("eam.msg.0121"):messageHelper.get("eam.msg.0122");
                String msg=messageHelper.getAsFormat("eam.msg.0347",params.getString("mtool_code"),
                        columnMapHelper.getColumnValueName("uk_rs",ukRs),repairTypeName);
                throw new ClientConfirmException("confirm",msg);
            }
            //客户选择 确定  按客户选择 维修属性生成相应单据
            if(confirmFlag && params.existsAndNotEmpty("repair_type")){
                params.setString("is_generate_mn","y");
            }else{
                params.setString("is_generate_mn","n");
            }
        }
        // The caller must pass this row into saveUkHd as checkRet.
        checkRet.setObject("uk_hd_row",ukHdRow);
        checkRet.setObject("mtool_row",mtoolRow);
        return checkRet;
    }

    /**
     * 保存
     * @param params
     */
    @MasterTransactional
    public void saveUkHd(DataRow params,DataRow checkRet) {
        //检查输入参数
        checkHelper.checkDataRow(params, new String[]{"org_code","uk_code","uk_rs","stop_ts","stop_pts","is_sick"}, 3L);
        // Both rows come from checkBeforeSaveUkHd, so that check must run first in the same
        // request.
        DataRow ukHdRow=checkRet.getObject("uk_hd_row",DataRow.class);
        DataRow mtoolRow=checkRet.getObject("mtool_row",DataRow.class);
        String mtoolCode=ukHdRow.getString("ref_code");

        /**
         * 更新点检单状态
         */
        updateUkhdRow(params, ukHdRow);

        /**
         * 更新工装
         */
        updateMtoolRow(params, mtoolRow);

        /**
         * 生成维修通知单/固定资产维修单/放行结果
         */
        DataRow genMnRet=DataRowImpl.create();
        // Starts with only ref_code; it stays that way if is_generate_mn is "y" but the repair
        // type is neither 1 nor 2.
        genMnRet.setString("ref_code",ukHdRow.getString("ref_code"));
        //实施生成  维修
        if(params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"))  ){
            //维修属性
            int repairType=params.getInt("repair_type");
            // Type 1 makes a maintenance notice and type 2 a fixed-asset repair order; each
            // document code goes into params and a message.
            if(repairType==1){
                //生成维修通知单
                DataRow mnRow=eamMtoolSpotCheckService.generateMn(ukHdRow);
                genMnRet.setString("successgeneratemn", "y");
                genMnRet.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
                genMnRet.setString("gen_msg",messageHelper.getAsFormat("eam.msg.0280",mtoolCode,mnRow.getString("eam_mn_code")));
                params.setString("eam_mn_code",mnRow.getString("eam_mn_code"));
            }else if(repairType==2){
                //生成固定资产维修单
                DataRow rpRow=eamMtoolSpotCheckService.generateEamRp(ukHdRow);
                genMnRet.setString("successgenerateeamrp", "y");
                genMnRet.setString("rp_code", rpRow.getString("rp_code"));
                genMnRet.setString("gen_msg",messageHelper.getAsFormat("eam.msg.0279",mtoolCode,rpRow.getString("rp_code")));
                params.setString("rp_code",rpRow.getString("rp_code"));
            }
        }else{
            /**
             * 生成cl 放行结果
             */
            ukHdRow.setObject("uk_rs",params.getInt("uk_rs"));
            genMnRet=eamMtoolSpotCheckService.generateQcsUk(ukHdRow,mtoolRow);
            // A message and cl_code are set only when the service reports successqc "y".
            if(genMnRet.existsAndNotEmpty("successqc") && "y".equals(genMnRet.getString("successqc"))){
                genMnRet.setString("gen_msg",messageHelper.getAsFormat("eam.msg.0129",mtoolCode,genMnRet.getString("acl_code")));
                params.setString("cl_code", genMnRet.getString("acl_code"));
            }
        }

        // Bundles the rows and the generation result for the after-save step.
        DataRow extParams=DataRowImpl.create();
        extParams.setObject("uk_hd_row",ukHdRow);
        extParams.setObject("mtool_row",mtoolRow);
        extParams.setObject("gen_ret",genMnRet);
        /**
         * 点检结论反馈处理
         */
        dealDataAfterSaveUkHd(params,extParams);
    }

    /**
     * 保存点检单处理的后续结果
     * 移除本点检单,切换到下一个点检单,如果没有则提示点检完成
     * @param params
     * @param extParams 相关数据
     */
    private void dealDataAfterSaveUkHd(DataRow params,DataRow extParams){
        //当前点检单号
        String ukCode=params.getString("uk_code");
        // Expects this_uk_hd_table in params; it holds the pending orders carried between saves.
        DataRow mtoolRow=extParams.getObject("mtool_row",DataRow.class);
        DataRow genRet=extParams.getObject("gen_ret",DataRow.class);
        // The generation message is passed on to the client when there is one.
        if(genRet.existsAndNotEmpty("gen_msg")){
            params.setString("gen_msg",genRet.getString("gen_msg"));
        }
        //还没点检的点检单(一个点检单是一个工装)
        DataTable thisUkHdTable=params.getObject(THIS_UK_HD_TABLE,DataTable.class);
        //过滤出当前点检单
        Optional<DataRowImpl> curUkRowOpt=thisUkHdTable.stream().filter(e->StringUtils.equals(ukCode,e.getString("uk_code"))).findFirst();
        // The saved order is removed from the pending list when present.
        if(curUkRowOpt.isPresent()){
            DataRow curUkRow=curUkRowOpt.get();
            //移除当前点检单
            thisUkHdTable.remove(curUkRow);
        }
        // When the list runs out it is refilled from the first paged query; the just-saved order
        // now has stat 3, which that query excludes.
        if(thisUkHdTable.isEmpty()){
            thisUkHdTable=queryEamUkHdByPage(params).getObject(UK_HD_TABLE,DataTable.class);
            params.setObject(THIS_UK_HD_TABLE,thisUkHdTable);
        }
        //没有下一个点检单提示点检完成
        //有下一个点检单则显示下一个点检单
        if(thisUkHdTable.isNotEmpty()){
            // The next order is shown as a one-row uk_hd_table, the same shape the scan step
            // reads.
            DataTable newUkHdTable=new DataTable();
            newUkHdTable.add(thisUkHdTable.getRows().get(0));
            params.setObject(UK_HD_TABLE,newUkHdTable);
        } else {
            // Nothing left: the done message names pt_code and/or pl_code when given, joined with
            // "、", and uses the generic message when neither is set.
            params.setString("all_hd_done","y");
            //提示信息
            String allDoneMsg=null;
            //拼接pt_code、pl_code信息
            StringBuilder msgSb=new StringBuilder();
            if(params.existsAndNotEmpty("pt_code")){
                msgSb.append(checkHelper.getColumnNameAndValue(params,"pt_code"));
            }
            if(params.existsAndNotEmpty("pl_code")){
                if(StringUtils.isNotBlank(msgSb)){
                    msgSb.append("、");
                }
                msgSb.append(checkHelper.getColumnNameAndValue(params,"pl_code"));
            }
            if(StringUtils.isNotBlank(msgSb)){
                allDoneMsg=messageHelper.getAsFormat("eam.msg.0438",msgSb.toString());
            }else{
                allDoneMsg=messageHelper.get("eam.msg.0439");
            }
            params.setString("all_done_msg",allDoneMsg);
        }
    }

    /**
     * 保存方法，更新工装主数据 更新使用次数 更新工装状态
     * @param params     业务业务输入参数
     * @param mtoolRow   检查方法返回
     */
    private void updateMtoolRow(DataRow params, DataRow mtoolRow) {
        // One server time serves both the update and the in-memory row.
        Date now=masterDaoHelper.getServerDateTime();
        int ukRs=params.getInt("uk_rs");
        //是否产生维修通知单
        boolean isGenerateMn=params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"));

        // New tool status: uk_rs 1 gives 0, uk_rs 2 gives 2 with a repair document or 6 without
        // one, and any other uk_rs leaves the default 0.
        int newMtoolStat=0;
        if(ukRs==1){
            newMtoolStat=0;
        }else if(ukRs==2){
            //产生维修单据，工装状态=2 否则 状态=6
            if(isGenerateMn){
                newMtoolStat=2;
            }else {
                newMtoolStat=6;
            }
        }

        //更新工装状态,最后点检日期,使用次数
        DataRow updateParams = new DataRowImpl();
        //工装状态
        updateParams.setObject("mtool_stat",newMtoolStat);
        //最后点检日期
        updateParams.setObject("last_uk_date",now);
        //使用次数
        updateParams.setObject("uk_used_times",0);
        // 是否恢复正常使用
        updateParams.setObject("is_sick", params.getObject("is_sick"));


        // Old values read at check time go alongside the new ones, including the key columns
        // org_code and mtool_code.
        updateParams.setObject("old_is_sick", mtoolRow.getObject("is_sick"));
        updateParams.setObject("old_mtool_stat",mtoolRow.getObject("mtool_stat"));
        //最后点检日期
        updateParams.setObject("old_last_uk_date",mtoolRow.getObject("last_uk_date"));
        //使用次数
        updateParams.setObject("old_uk_used_times",mtoolRow.getObject("uk_used_times"));

        //更新引用表记录
        updateParams.setObject("old_org_code",mtoolRow.getObject("org_code"));
        updateParams.setObject("old_mtool_code",mtoolRow.getObject("mtool_code"));
        masterDaoHelper.updateTable("bs_mtool",updateParams);
        insertLog(mtoolRow, updateParams,null,new String[]{"mtool_code"});

        // Keeps the passed row in step with the database so generateQcsUk and the after-save step
        // work on the updated tool.
        mtoolRow.setObject("mtool_stat",newMtoolStat);
        mtoolRow.setObject("last_uk_date",now);
        mtoolRow.setObject("uk_used_times",0);
    }

    /**
     * 更新点检单
     * @param params     当前输入的参数
     * @param ukHdRow     点检单数据
     */
    private void updateUkhdRow(DataRow params, DataRow ukHdRow) {
        //执行更新
        DataRow updateParams = new DataRowImpl();
        // Starts from the values in params, then sets the fields below explicitly, so they
        // override any same-named entries.
        BsUtils.setColumnCodeAndValueFromRow(updateParams, params);
        //回传状态
        updateParams.setObject("uk_rs",params.getInt("uk_rs"));
        //实际完成时间
        updateParams.setObject("rk_pedate",masterDaoHelper.getServerDateTime());
        //点检单状态，3-已完成
        updateParams.setObject("uk_stat",3);
        // 停机时间    停机损耗时间
        updateParams.setObject("stop_ts",params.getObject("stop_ts"));
        updateParams.setObject("stop_pts",params.getObject("stop_pts"));

        // 点检时是否出现异常失常 （code  value）
        updateParams.setObject("is_sick",params.getObject("is_sick"));



        // Old values come from the header row read by the pre-save check.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow,new String[]{"uk_rs","uk_stat","org_code","uk_code","stop_ts","stop_pts","is_sick"});
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        insertLog(ukHdRow, updateParams,null,new String[]{"uk_code"});

        /**
         * 完工日志
         * 更新ims_doc_log
         */
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
        // Cycle type 1 logs event EVT_EAM000020 and every other cycle type logs EVT_EAM000021,
        // with doc_src_type 4.
        if(ukHdRow.getInt("uk_cyc_type")==1){
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000020");
        }else {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000021");
        }
        bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
        bsLogDto.getBody().setInt("doc_src_type", 4);
        DataRow otherRow = bsLogDto.add("eam_uk_hd");
        otherRow.setObject("uk_rs",params.getInt("uk_rs"));
        // A second server time read, separate from the one written to rk_pedate above.
        otherRow.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
        otherRow.setObject("uk_stat", 3);
        // Old uk_rs and uk_stat are taken from the old_ entries just filled; old_rk_pedate comes
        // straight from the header row, since rk_pedate was not in that old-value list.
        otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
        otherRow.setObject("old_rk_pedate", ukHdRow.getObject("rk_pedate"));
        otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
        bsService.insertBsDocLog(bsLogDto);
    }


    //endregion

    /**
     * 全部合格
     * @param params
     */
    @MasterTransactional
    public void doBatchPass(DataRow params){
        //检查输入参数
        checkHelper.checkDataRow(params, new String[]{"org_code","uk_code","mtool_code"}, 3L);
        // Marks every qualitative item (uk_mtd 1) as passed in one step, then advances the same
        // way a single item does.
        checkHelper.checkParams(params,new String[]{"ds_item"}, 3L);
        //点检明细表
        DataTable dsItem=params.getObject("ds_item",DataTable.class);
        //当前单据的所有点检,判定方法是定性
        List<DataRowImpl> dsSubItemList =dsItem.stream().filter(e-> e.getInt("uk_mtd")== 1).collect(Collectors.toList());
        // An order with no qualitative items cannot be passed in bulk and raises eam.msg.0435.
        if(dsSubItemList==null || dsSubItemList.size()==0){
            //没有定性判定的点检项、全部合格这就是异常
            String msg=columnMapHelper.getColumnValueName("uk_mtd", 1);
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0435",params.getString("uk_code"),msg));

        }
        //现存数据库的点检条目
        DataTable dbUkDtTable=queryEamUkDt(params).getObject(UK_DT_TABLE,DataTable.class);
        //已合格的项目过滤出来,不覆写点检结果
        List<DataRowImpl> dbGoodUkDtList=dbUkDtTable.stream().filter(e->e.getInt("uk_dev_stat")==2).collect(Collectors.toList());
        //当前单据未合格的项目
        List<DataRowImpl> dsSubItemNotGoodList =new ArrayList<>(16);
        for(DataRowImpl rsSubItem: dsSubItemList){
            Optional<DataRowImpl> rowOpt=dbGoodUkDtList.stream().filter(e->rsSubItem.getString("pj_code").equals(e.getString("pj_code"))
                    && rsSubItem.getLong("seq")==e.getLong("seq")).findFirst();
            if(!rowOpt.isPresent()){
                //判定方法是定性,合格明细中找不到
                dsSubItemNotGoodList.add(rsSubItem);
            }
        }
        // The order is moved into inspection only when at least one item still needs writing.
        if(dsSubItemNotGoodList.size()>0){
            //交接点检单,不合格记录点检结果
            startUkMaintain(params);
            // Every item written in this loop gets uk_dev_stat 2.
            params.setInt("uk_dev_stat",2);
            //当前明细表设置为合格
            for(DataRowImpl rsSubItem:dsSubItemNotGoodList){
                // Department 0 and empty value and NG text are the defaults; a saved row for the
                // same pj_code and seq overrides them with its own values.
                params.setObject("uk_dpart",0);
                params.setObject("rvalue",null);
                params.setObject("uk_ng_ctt",null);
                params.setObject("uk_ng_mtd",null);
                // 点检项已有记录时沿用原有的责任部门、实测值和不合格信息
                Optional<DataRowImpl> rowOpt=dbUkDtTable.stream().filter(e->rsSubItem.getString("pj_code").equals(e.getString("pj_code"))
                        && rsSubItem.getLong("seq")==e.getLong("seq")).findFirst();
                if(rowOpt.isPresent()){
                    BsUtils.setColumnCodeAndValueFromRow(params,rowOpt.get(),new String[]{"uk_dpart","rvalue","uk_ng_ctt","uk_ng_mtd"});
                }
                // Each item becomes cur_item in turn. When nothing is saved yet, the first pass
                // inserts every ds_item row, so later passes find their rows and update them.
                params.setObject("cur_item",rsSubItem);
                insertOrUpdateEamUkDt(params);
            }
        }
        //当前点项
        DataRow curItem=params.getObject("cur_item",DataRow.class);
        //明细行项目类别值,1-精度类点检项，2-易损品点检项
        int pjType=curItem.getInt("pj_type");
        // "o" is neither missing, "n" nor "y", so dealDataAfterPjMaintain clears it and moves on
        // instead of asking about another planeness point.
        if(pjType==2){
            //点检类型=2时，跳过询问流程直接处理下一个点检项
            params.setString("planeness_confirm","o");
        }
        //处理下一个点检项
        dealDataAfterPjMaintain(params);
    }
}
