/*
 * Validates and records the feeding of material onto a manufacturing order's process step, where
 * the operator scans a material code rather than a fixed slot. All public methods share one
 * mutable params DataRow: the checks add keys that later calls read. checkWpCode stores ds_wp and
 * a step value. checkMtrlCode resolves main_code and wp_code_sku_code. checkWaitFeedList stores
 * m3, lpn_use, bs_lpn_stock_row and bs_mtrl_row. checkBeforeSave runs these checks in the order
 * they need. beforeCheckQty and checkLdQty then settle the quantity, and save splits the lpn if
 * needed, marks its flow as loaded, inserts the load record and logs and updates step progress.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料上料逻辑
 *
 */
public class MesUpperFeedByMtrlService extends BaseService {

    /**
     * 上料明细返回值
     */
    public static final String UPPER_FEED_DETAIL="upper_feed_detail";

    /**
     * 待上料清单
     */
    public static final String WAIT_FEED_LIST="wait_feed_list";

    /**
     * Supplies the latest-flow lookup for an lpn, the partial freeze-code lookup and the business
     * log writer used by the log helpers below.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Reads the phase parameters bsp0001 and mesp0002, which choose the planned-quantity column
     * and the on-load inspection rule.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Answers whether a material may be shared inside an order group, gives the sku tag, and
     * validates a mismatched sku.
     */
    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * Runs the whole-lpn borrow check and save for the borrow branch of
     * saveTranMtrlQdAndWholeLpnBorrow.
     */
    @Autowired
    private MesBorrowCommonService mesBorrowCommonService;

    /**
     * Runs the count-to-quantity check and save for the is_check branch of
     * saveTranMtrlQdAndWholeLpnBorrow.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * Custom hooks called after the lpn check and after the save through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;


    /**
     *  wp_code 校验正确性
     *
     * @param params   DataRow  对应表字段
     *
     */
    public void checkWpCode(DataRow params){
        // org_code, wp_code and mo_code are read through checkHelper with check type 3L before any
        // query runs.
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params,"wp_code",3L,String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code",orgCode);
        querySqlWhere.setString("wp_code",wpCode);
        // The bs_wp row is fetched up front, but only its wp_name is used, when the step is
        // written back near the end.
        DataRow bsWp = checkHelper.checkData("bs_wp", querySqlWhere, 5L);
        // tmp_wu keeps, for each work unit, only its latest progress row (highest seq), and only
        // when that row is not cancelled and wp_stat is not 4. wu_cn counts such units and wu_code
        // is the largest of them. The outer query folds all material locations of the step into
        // one row. mg_type comes out 1 when at least one material has an mg_type other than 1, and
        // 0 when every material is type 1; for example, types 1 and 2 map to 0 and 1, whose max is
        // 1.
        String sql = "with tmp_wu as (\n" +
                "select count(1) wu_cn,max(wu_code) wu_code \n" +
                "  from (select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code order by b.wu_code,b.seq desc) rw\n" +
                "    from bs_mo_tpwp a\n" +
                "    inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "    where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code\n" +
                ") x \n" +
                "where rw=1 and is_cancel='n' and wp_stat<>4 ) \n" +
                "select max(a.dev_code) dev_code, max(b.wu_code) wu_code, max(b.wu_cn) wu_cn, max(case when c.mg_type=1 then 0 else 1 end) mg_type \n" +
                "from bs_mo_mtrlloc a left join tmp_wu b on 1=1 \n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code  \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_code=:wp_code";
        // mo_code is added only after the bs_wp lookup, so that lookup matches on org and step
        // alone, while both queries below bind all three codes.
        querySqlWhere.setString("mo_code",moCode);
        DataRow dsWp = masterDaoHelper.selectOne(sql,querySqlWhere);
        // An aggregate query without group by still yields one row of nulls when nothing matches,
        // so an empty mg_type here means the order has no material locations for this step.
        BusinessAssertion.isFalse(dsWp == null || dsWp.existsAndIsEmpty("mg_type"),
                messageHelper.getAsFormat("mes.msg.0735",new Object[]{wpCode}));
        // The step is refused when all of its materials are of mg_type 1; the message shows the
        // display name of value 1.
        boolean mgTypeBool = 1 == dsWp.getInt("mg_type");
        BusinessAssertion.isTrue(mgTypeBool,
                messageHelper.getAsFormat("mes.msg.0794",new Object[]{wpCode,columnMapHelper.getColumnValueName("mg_type",1)}));
        // is_cancel uses min, so it is 'y' only when every work unit's latest row is cancelled,
        // because 'n' sorts before 'y'. wp_stat maps states 1, 4 and 5 to themselves and all
        // others to 0, then takes the min. It is non-zero only when every unit sits in 1, 4 or 5.
        // For example, latest states 2 and 4 give min(0,4)=0 and pass, while 4 and 4 give 4 and
        // fail.
        sql="select\n"+
                "  min(is_cancel) is_cancel,min(case when wp_stat in(1, 4, 5) then wp_stat else 0 end) wp_stat\n"+
                "from(select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code\n"+
                "  order by b.wu_code,b.seq desc) rw\n"+
                "  from bs_mo_tpwp a\n"+
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n"+
                "  where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code ) x\n"+
                "where rw = 1";
        DataRow dsProgWu = masterDaoHelper.selectOne(sql,querySqlWhere);
        if( dsProgWu != null ){
            boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
            BusinessAssertion.isFalse(isCancelBool,
                    messageHelper.getAsFormat("mes.msg.0321",
                            new Object[]{messageHelper.getColumn("wp_code"),wpCode}));
            boolean wpStatBool = dsProgWu.getInt("wp_stat") != 0;
            BusinessAssertion.isFalse(wpStatBool,
                    messageHelper.getAsFormat("mes.msg.1831",
                            new Object[]{wpCode, columnMapHelper.getColumnValueName("wp_stat",dsProgWu.getInt("wp_stat"))}));
        }

        // Lists the distinct type-2 and type-3 materials placed at this step; it binds the
        // caller's params, which already hold org, order and step.
        sql = "select bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc from bs_mo_mtrlloc\n" +
                "inner join bs_mtrl on bs_mo_mtrlloc.org_code = bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl.mtrl_code\n" +
                "where\n" +
                "  bs_mo_mtrlloc.org_code = :org_code\n" +
                "  and bs_mo_mtrlloc.mo_code = :mo_code\n" +
                "  and bs_mo_mtrlloc.wp_code = :wp_code\n" +
                "  and bs_mtrl.mg_type in (2,3) \n" +
                "group by bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc";
        DataTable dataTable = masterDaoHelper.select(sql,params);
        // ds_mtrl_list is only handed back in params; nothing else in this class reads it.
        params.setObject("ds_mtrl_list",dataTable);

        params.setString("wp_name",bsWp.getString("wp_name"));
        // ds_wp is stored as a Params copy; checkDevCode reads it back, so it must run after this
        // method.
        params.setObject("ds_wp",new Params(dsWp));
        // The next scan is chosen as follows. If a real device is assigned (not '-'), the operator
        // scans the device next. Otherwise, with more than one live work unit, the work unit is
        // scanned. Otherwise the lpn is scanned and the work unit is filled in here. For example,
        // dev_code '-' with wu_cn 2 gives scan_wu_code, and wu_cn 1 gives scan_lpn.
        boolean devBool = dsWp.existsAndNotEmpty("dev_code") && !"-".equals(dsWp.getString("dev_code"));
        if( devBool ){
            params.setString("step", "scan_dev_code");
        }else{
            boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code")) && NumberUtils.greater(dsWp.getNumeric("wu_cn"),BigDecimal.ONE);
            if( wuBool ){
                params.setString("step", "scan_wu_code");
            }else{
                params.setString("step", "scan_lpn");
                // With no live work unit, wu_code is set to '-', so later binds still have a
                // value.
                if (dsWp.existsAndIsEmpty("wu_code")){
                    params.setString("wu_code","-");
                } else {
                    // A single real work unit must exist in bs_wu; its name is returned together
                    // with its code.
                    if (!"-".equals(dsWp.getString("wu_code"))){
                        querySqlWhere.clear();
                        querySqlWhere.setString("org_code",orgCode);
                        querySqlWhere.setString("wu_code",dsWp.getString("wu_code"));
                        DataRow dsWu = checkHelper.checkData("bs_wu",querySqlWhere, 5L);
                        params.setString("wu_name",dsWu.getString("wu_name"));
                    }
                    params.setString("wu_code",dsWp.getString("wu_code"));
                }
            }
        }
    }

    /**
     *  检查设备编码正确性
     *
     * @param params   DataRow  对应表字段
     *
     */
    public void checkDevCode(DataRow params){
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        String devCode = checkHelper.checkParamsAndGetValue(params,"dev_code",3L,String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params,"wp_code",3L,String.class);
        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code",orgCode);
        querySqlWhere.setString("dev_code",devCode);
        // The scanned device must exist for the organisation; only its dev_name is used
        // afterwards.
        DataRow dsDev = checkHelper.checkData("bs_dev",querySqlWhere, 5L);
        // ds_wp comes from checkWpCode; without that earlier call this row is absent.
        DataRow dsWp = params.getObject("ds_wp", DataRow.class);

        //工单整单是否分配该设备
        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code and dev_code=:dev_code";
        // The caller's params already carry org, order, step and device, so they are bound
        // directly; this confirms that the device is among the order's material locations for the
        // step.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData,messageHelper.getAsFormat("mes.msg.0738",new Object[]{moCode,wpCode,devCode}));

        // Same work-unit rule as in checkWpCode: after a device scan, a step with two or more live
        // work units still asks for the work unit.
        boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code")) && NumberUtils.greater(dsWp.getNumeric("wu_cn"),BigDecimal.ONE);
        params.setString("step",wuBool ? "scan_wu_code" : "scan_lpn");
        params.setString("dev_name",dsDev.getString("dev_name"));
    }

    /**
     *  检查工位编码正确性
     *
     * @param params   DataRow  对应表字段
     *
     */
    public void checkWuCode(DataRow params){
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        String phaseCode=checkHelper.checkParamsAndGetValue(params,"phase_code",3L,String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params,"wp_code",3L,String.class);
        String wuCode = checkHelper.checkParamsAndGetValue(params,"wu_code",3L,String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code",orgCode);
        querySqlWhere.setString("wu_code",wuCode);
        querySqlWhere.setString("phase_code",phaseCode);
        // The work unit must exist within the given phase; the lookup uses check type 517L.
        DataRow dsWu = checkHelper.checkData("bs_wu",querySqlWhere, 517L);

        // Reads the progress rows of this work unit for the order's step, newest seq first, and
        // keeps only the first row returned.
        String sql = "select b.wp_stat,b.is_cancel from bs_mo_tpwp a \n"+
                "inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n"+
                "where a.org_code=:org_code  and a.mo_code=:mo_code\n"+
                "and a.wp_code=:wp_code and b.wu_code=:wu_code order by b.seq desc ";
        DataRow dsProgWu=masterDaoHelper.selectOne(sql,params);
        // No progress row means the work unit is not scheduled for this order step.
        BusinessAssertion.isNotNull(dsProgWu,messageHelper.getAsFormat("mes.msg.0739",new Object[]{moCode,wpCode,wuCode}));

        boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel")) ;
        BusinessAssertion.isFalse(isCancelBool,
                messageHelper.getAsFormat("mes.msg.0321",new Object[]{messageHelper.getColumn("wu_code"),wuCode}));
        // Only state 4 is refused for a single scanned unit, while checkWpCode refuses 1, 4 and 5
        // when every unit shares them.
        boolean wpStatBool = 4 == dsProgWu.getInt("wp_stat");
        BusinessAssertion.isFalse(wpStatBool,
                messageHelper.getAsFormat("mes.msg.0353",new Object[]{messageHelper.getColumn("wu_code"),wuCode}));

        params.setString("wu_name",dsWu.getString("wu_name"));

    }

    /**
     * Returns one row for each main material, step, device and scheduled work unit of the order,
     * for display, under the UPPER_FEED_DETAIL key.
     */
    public DataRow selectUpperFeedDetail(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        DataRow result=DataRowImpl.create();
        // Base set a holds the distinct main codes, steps and devices of type-2/3 materials that
        // are not excluded by nctl_ld. f adds the scheduled work units of each step. g sums the
        // remaining quantity of state-1 lpns issued to the order within the window. b counts, sums
        // and dates active (ld_stat 1) load records. The is_cancel column actually holds b's 'y'
        // flag, meaning load records exist. Rows are sorted by the loaded-lpn count first.
        String sql="select c.mtrl_code,d.wp_code,f.wu_code,\n" +
                "  case when g.main_code is null then 0 else g.mes_nld_qtys end mes_nld_qtys,\n" +
                "  case when b.ld_flag is null then 'n' else b.ld_flag end is_cancel,\n" +
                "  case when b.ld_qtys is null then 0 else b.ld_qtys end mes_ld_qtys,b.min_ld_date as mes_min_ld_date,\n" +
                "  c.mtrl_name,c.mtrl_desc,d.wp_name,a.dev_code\n" +
                "from (\n" +
                "  select distinct org_code,main_code,wp_code,dev_code from bs_mo_mtrlloc a\n"+
                "  where org_code=:org_code and mo_code=:mo_code and nctl_ld='n' \n"+
                "    and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mg_type in(2,3))\n"+
                "  ) a \n" +
                "  left join (\n"+
                "    select distinct a.wp_code,b.wu_code from bs_mo_tpwp a \n"+
                "    inner join bs_mo_sched_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n"+
                "    where a.org_code=:org_code and a.mo_code=:mo_code\n"+
                "  ) f on a.wp_code=f.wp_code  \n" +
                "  left join (\n" +
                "    select main_code,wp_code,dev_code,wu_code,sum(remain_qty ) mes_nld_qtys from bs_mn_lpn \n" +
                "    where org_code=:org_code and mn_code=:mo_code and lpn_mp_stat =1 and mn_out_date between :date1 and :date2\n" +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) g on a.main_code=g.main_code and a.wp_code=g.wp_code and a.dev_code=g.dev_code and f.wu_code=g.wu_code \n" +
                "  left join (	\n"+
                "    select main_code,wp_code,dev_code,wu_code,'y' ld_flag,count( 1 ) ld_lpns,sum(remain_qty) ld_qtys,min(ld_date) min_ld_date\n" +
                "    from mes_mo_mtrl_ld \n" +
                "    where org_code=:org_code and mo_code=:mo_code and ld_stat=1 and ld_date between :date1 and :date2\n" +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) b on a.main_code=b.main_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and f.wu_code=b.wu_code \n" +
                "left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code \n" +
                "order by b.ld_lpns,a.wp_code,f.wu_code,a.main_code";
        // The window runs from 180 days before server time to one day after it, and date1/date2
        // stay in the caller's params. For example, server time T gives the range T−180d to T+1d.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        DataTable dataTable = masterDaoHelper.select(sql,params);
        result.setObject(UPPER_FEED_DETAIL,dataTable);
        return  result;
    }


    /**
     *  检查物料是否正确性
     *
     * @param params   DataRow  对应表字段
     *
     */
    public void checkMtrlCode(DataRow params)
    {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        // The material row is fetched before the order checks, and it is stored as bs_mtrl_row at
        // the end of this method.
        DataRow bsMtrlRow= getBsMtrl(orgCode, mtrlCode);

        String  columnName= messageHelper.get("column.mtrl_code");
        // When no device was scanned, '-' is bound as dev_code, so only locations stored with
        // device '-' match the main-code and sku queries.
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")){
            devCode=params.getString("dev_code");
        }
        //查询工单
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2, 3});
        String isShare = "n";
        // mo_grp is copied into params because the shared branch of the private getWaitFeedList
        // binds :mo_grp; without a group, isShare stays 'n'.
        if( bsMo.existsAndNotEmpty("mo_grp") ){
            params.setString("mo_grp", bsMo.getString("mo_grp"));
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }
        // The returned table is discarded here; the call matters because it throws mes.msg.0748
        // when no candidate lpn exists for the material.
        getWaitFeedList(isShare, columnName, params);

        // When the client has not chosen a main code yet, it is derived from the material
        // locations that still have planned quantity.
        if( params.notExistsOrIsEmpty("main_code") ) {
            //获取主料编码,且计划上料量>0的数据
            StringBuilder mainSql =new StringBuilder();
            mainSql.append("select distinct main_code from bs_mo_mtrlloc a\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and a.mtrl_code=:mtrl_code and a.wp_code=:wp_code and a.dev_code=:dev_code \n" +
                    "and exists(select 1 from bs_mn_mtrl x \n" +
                    "  where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and a.main_code=x.main_code \n");
            // Phase parameter bsp0001 picks the planned-quantity column: 0 uses tn_qty, and any
            // other value uses tn_qty_s.
            int p13 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);
            if (p13 == 0){
                mainSql.append("and x.tn_qty>0)\n");
            }else {
                mainSql.append("and x.tn_qty_s>0)\n");
            }
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            DataTable dsMain = masterDaoHelper.select(mainSql.toString(),p);
            // This branch always throws. With a scanned device, for example "D1", the assertion
            // fails with mes.msg.0741, which names the device. With device '-', it passes and
            // mes.msg.0742 is thrown for the step alone.
            if( dsMain.isEmpty() ) {
                //物料在工位跟设备对应的主料的计划上料量小于等于0,不需要上料
                boolean devBool = StringUtils.equals("-", devCode);
                BusinessAssertion.isTrue(devBool,
                        messageHelper.getAsFormat("mes.msg.0741",new Object[]{columnName,mtrlCode,wpCode,devCode}));
                //物料在工位上对应的主料的计划上料量小于等于0,不需要上料
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0742",new Object[]{columnName,mtrlCode,wpCode}));
            }
            // With several main codes, is_select_main becomes 'y' and main_code stays empty, so
            // the client must pick one and send it back. With exactly one, it is filled in along
            // with its sku.
            params.setObject("is_select_main", dsMain.size()>1 ?"y":"n");
            if( dsMain.size() == 1 ) {
                params.setString("main_code", dsMain.get(0).getString("main_code"));
                String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n"+
                        "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n"+
                        "and main_code=:main_code";
                p.setObject("main_code",dsMain.get(0).getString("main_code"));
                DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
                BusinessAssertion.isFalse(mtrllocRow==null,
                        messageHelper.getAsFormat("bs.msg.3726",
                                new Object[]{params.getString("main_code"),wpCode,moCode}));
                // wp_code_sku_code is what checkWaitFeedList compares with the lpn's sku when the
                // material uses skus.
                params.setObject("wp_code_sku_code",mtrllocRow.getObject("sku_code"));
            }
        }else{
            // A main code supplied by the client must exist as a location for this material, step
            // and device; otherwise bs.msg.3726 is raised.
            String sql="select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n"+
                    "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n"+
                    "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            p.setObject("main_code",params.getString("main_code"));
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            BusinessAssertion.isFalse(mtrllocRow==null,
                    messageHelper.getAsFormat("bs.msg.3726",
                            new Object[]{params.getString("main_code"),wpCode,moCode}));
            params.setObject("wp_code_sku_code",mtrllocRow.getObject("sku_code"));
        }

        params.setObject("bs_mtrl_row",new Params(bsMtrlRow));
    }

    /**
     * 获取待上料扫码清单，包含本单及同过账组的待上料条码清单
     *
     * @param params   DataRow  对应表字段
     * @return DataRow wait_feed_list 待上料清单
     */
    public DataRow getWaitFeedList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params,"org_code",3L, String.class);
        checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"phase_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"wp_code",3L,String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params,"mtrl_code",3L,String.class);

        String  columnName= messageHelper.get("column.mtrl_code");
        // Repeats the order lookup, state check and group sharing steps of checkMtrlCode, so it
        // can be called on its own before any feed.
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        //检查stat
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2, 3});
        String isShare = "n";
        if( bsMo.existsAndNotEmpty("mo_grp") ) {
            params.setString("mo_grp", bsMo.getString("mo_grp"));
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }
        // Fails with mes.msg.0748 when there is nothing to feed; otherwise the list comes back
        // under WAIT_FEED_LIST.
        DataTable waitFeedList  = getWaitFeedList(isShare,columnName,params);

        DataRow result = DataRowImpl.create();
        result.setObject(WAIT_FEED_LIST,waitFeedList);
        return result;
    }

    /**
     * 借料前 数量扫描前的校验
     *
     * @param params mo_code:工单编码；m3:bs_mn_lpn的一行数据
     *
     */
    public void beforeCheckQty(DataRow params) {

        // m3 is the bs_mn_lpn row that checkWaitFeedList stores; only state 1 or 6 can reach here
        // from that check.
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3", DataRow.class);
        // For a state-6 lpn, is_check is set. If the lpn is flagged is_check_qty, the operator is
        // asked for a quantity that defaults to the remaining quantity. Otherwise the remaining
        // quantity is saved at once through the count transfer.
        if( 6 == m3.getInt("lpn_mp_stat") ) {
            params.setString("is_check", "y");
            if( "y".equals(m3.getString("is_check_qty")) ) {
                //盘点数量 is_qty y/null 扫描数量
                params.setString("is_qty", "y");
                params.setNumeric("default_qty", m3.getNumeric("remain_qty"));
                return;
            }
            //盘点数量异步保存参数inventory_qty
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            saveTranMtrlQdAndWholeLpnBorrow(params);
            return;
        }
        // A state-1 lpn already owned by this order needs no borrow or prompt, so params are left
        // as they are.
        if( 1 == m3.getInt("lpn_mp_stat") && moCode.equals(m3.getString("mn_code")) ) {
            //直接上料,不走借料快捷码
            return;
        }
        // Any other lpn is treated as a borrow. When checkWaitFeedList set lpn_use 'y' (a whole,
        // untouched shareable lpn), the whole remaining quantity is borrowed now; otherwise the
        // operator enters a quantity.
        params.setString("is_borrow", "y");
        if( "y".equals(params.getString("lpn_use")) ) {
            //借用条码上料数量
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            saveTranMtrlQdAndWholeLpnBorrow(params);
            return;
        }
        params.setString("is_qty", "y");//数量扫描
        params.setNumeric("default_qty", m3.getNumeric("remain_qty"));

    }

    /**
     * 上料前校验
     */
    public void checkBeforeSave(DataRow params) {
        // The order matters. checkWpCode sets step and ds_wp. checkDevCode can switch step to
        // scan_wu_code, so both device and work-unit checks may run in one call. checkMtrlCode
        // produces wait_feed_list and wp_code_sku_code, which checkWaitFeedList requires.
        checkWpCode(params);

        //扫描设备：检验正确性
        if( params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step")) ) {
            checkDevCode(params);
        }

        //扫描工位：检验正确性
        if( params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step")) ) {
            checkWuCode(params);
        }
        checkMtrlCode(params);
        checkWaitFeedList(params);
    }

    /**
     * 获取工单排程的线别
     */
    public void getBsMoSched(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        // Check type 0L lets a missing schedule return null, which is handled here; pl_code is
        // then used as pl_code_t in the borrow branch.
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if( dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code") ) {
            params.setString("pl_code", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * 获取工单信息
     */
    public DataRow getBsMo(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        // Looks up the order with check type 1L; save uses it to reread the order after writing
        // and compare it with the caller's copy.
        return checkHelper.checkData("bs_mo", dataRow, 1L);
    }

    /**
     * 盘点条码转盘点数量保存，或借用条码整盘借料保存
     */
    @MasterTransactional
    public void saveTranMtrlQdAndWholeLpnBorrow(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "mtrl_code"}, 3L);
        // opt_src_type defaults to 57 when the caller does not pass one; it is forwarded unchanged
        // to either service.
        int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 57;
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String wuCode = params.getString("wu_code");
        // default_qty is set by beforeCheckQty when a quantity prompt was shown. When it comes
        // back, the user needs the "confirm" URL right, either for this organisation or in
        // general, or smt.msg.0467 names the user.
        if( params.existsAndNotEmpty("default_qty") ) {
            //修改数量需要确认权限
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if( !authorBool && !authorBoolMenu ) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", new Object[]{userCode}));
            }
        }
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);
        DataRow drM3BsMnLpn = params.getObject("m3", DataRow.class);
        // Two modes: is_check 'y' converts a counted lpn through the count service, otherwise
        // is_borrow 'y' borrows the whole lpn. With neither flag, only now and user_code are added
        // to params.
        if( params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check")) ) {
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");
            // The counted quantity must be above zero; for example 0 fails with the message
            // showing the value.
            if( NumberUtils.lessEqual(inventoryQty, BigDecimal.ZERO) ) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                        new Object[]{messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon")
                                + NumberUtils.toStr(inventoryQty)}));
            }
            DataRow qdParam = DataRowImpl.create();
            // Order fields come from the current order row and lpn identity fields from m3; the
            // *_t fields give the target position from m3, except wp_code_t, which is the scanned
            // step.
            DataRow curMoDb = getBsMo(orgCode, moCode);
            BsUtils.setColumnCodeAndValueFromRow(qdParam, curMoDb,
                    new String[]{"org_code", "mo_code", "phase_type", "phase_code"});
            BsUtils.setColumnCodeAndValueFromRow(qdParam, drM3BsMnLpn, new String[]{"lpn_id", "mn_inc", "feeder_code"});
            qdParam.setObject("lpn", "-");
            qdParam.setObject("qty", inventoryQty);
            qdParam.setObject("pl_code_t", drM3BsMnLpn.getObject("pl_code"));
            qdParam.setObject("main_code", params.getObject("main_code"));
            qdParam.setObject("dev_code_t", drM3BsMnLpn.getObject("dev_code"));
            qdParam.setObject("sub_code_t", drM3BsMnLpn.getObject("sub_code"));
            qdParam.setObject("pos_code_t", drM3BsMnLpn.getObject("pos_code"));
            qdParam.setObject("wp_code_t", wpCode);
            qdParam.setObject("wu_code_t", drM3BsMnLpn.getObject("wu_code"));
            qdParam.setObject("is_wrqueue", "n");
            qdParam.setObject("opt_src_type", optSrcType);
            // The check runs before the save in the same call, so a failed check stops the save.
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(qdParam);
            mesTranMtrlQdCommonService.tranMtrlQdSave(qdParam);
        } else if( params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow")) ) {
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", orgCode);
            temp.setObject("ph_code_t", phaseCode);
            temp.setObject("mo_code_t", moCode);
            temp.setObject("wp_code_t", wpCode);
            temp.setObject("wu_code_t", wuCode);
            // pl_code is only present when getBsMoSched found a scheduled line for the order.
            if( params.existsAndNotEmpty("pl_code") ) {
                temp.setObject("pl_code_t", params.getString("pl_code"));
            }
            temp.setObject("scan_lpn", "-");
            temp.setObject("lpn_id", drM3BsMnLpn.getObject("lpn_id"));
            temp.setObject("qty", inventoryQty);
            temp.setObject("opt_src_type", optSrcType);
            temp.setObject("main_code", params.getObject("main_code"));
            // As in the count branch, the borrow check precedes its save.
            mesBorrowCommonService.mesWholeLpnBorrowCheck(temp);
            mesBorrowCommonService.mesWholeLpnBorrowSave(temp);
        }
    }


    /**
     * 保存上料信息
     *
     * @param params the parameters to save.
     */
    @MasterTransactional
    public void save(DataRow params) {
        // Beyond these keys, save also reads m3, wait_feed_list, phase_code (during the
        // load-record insert) and bs_mo_row, which the caller must supply from an earlier read of
        // the order.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "mtrl_code", "ld_qty","main_code"}, 3L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        BigDecimal inventoryQty = params.getNumeric("ld_qty");
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);
        DataRow m3 = params.getObject("m3", DataRow.class);

        //获取物料信息
        DataRow bsMtrl = getBsMtrl(orgCode, params.getString("mtrl_code"));
        // mg_type 2 labels status messages by material code; every other type labels them by lot
        // number.
        boolean mgTypeBool = 2 == bsMtrl.getInt("mg_type");
        String column = mgTypeBool ? "mtrl_code": "lotno";

        //从条码流水帐获取最后一条数据，防止扫描过程中被更新
        DataRow mnP = DataRowImpl.create();
        mnP.setString("alpn_id",m3.getString("lpn_id"));
        // The lpn's latest flow is read again by lpn_id, and only state 1 passes; a flow still in
        // state 6 from the check step is refused here.
        DataRow drM3BsMnLpn = bsService.bsGetLpnLastMnInfo(mnP);
        BusinessAssertion.isTrue(1 == drM3BsMnLpn.getInt("lpn_mp_stat"),
                checkHelper.getColumnStatNotOptMsg(drM3BsMnLpn, column, "lpn_mp_stat"));

        //检测如需检验,必须要是合格的
        if( "y".equals(drM3BsMnLpn.getString("is_out_qc")) ) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", drM3BsMnLpn, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null ||  bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            if( qcStatBool ) {
                //物料【%s】编码【%s】需检验不合格
                if( mgTypeBool ) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0751",
                            new Object[]{messageHelper.get("column.mtrl_code"), drM3BsMnLpn.getString("mtrl_code")}));
                }else{
                    //不使用物料、需检验不合格
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0493",
                            new Object[]{drM3BsMnLpn.getString("mtrl_code"),drM3BsMnLpn.getString("lotno")}));
                }

            }
        }

        DataTable waitFeedList =params.getObject("wait_feed_list",DataTable.class);
        // Only the first candidate row is used, and its lpn_id chooses the stock row.
        DataRow drM3=waitFeedList.get(0);
        //获取条码库存信息
        DataRow bsLpnStockRow=getBsLpnStock(drM3.getString("lpn_id"));
        BigDecimal rq = drM3BsMnLpn.getNumeric("remain_qty");
        // A partial load splits the lpn. For example, with remaining 100 and ld_qty 30, a new
        // stock row and a new flow row of 30 are created. The original flow drops to 70, with
        // bk_qty up by 30, and the rest of the save works on the new rows. With ld_qty equal to
        // 100, nothing is split.
        if (NumberUtils.less(inventoryQty, rq)) {
            DataRow insertLpnStock = DataRowImpl.create();
            insertBsLpnStock(bsLpnStockRow, insertLpnStock);

            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn(params, drM3BsMnLpn, updateBsMnLpn, inventoryQty);

            DataRow insertBsMnLpnRow=DataRowImpl.create();
            insertBsMnLpn(params, drM3BsMnLpn, insertLpnStock, insertBsMnLpnRow, inventoryQty);
            insertRlpnLog(params, drM3BsMnLpn, updateBsMnLpn);
            insertNlpnLog(params, insertLpnStock, insertBsMnLpnRow);
            drM3BsMnLpn = insertBsMnLpnRow;
            bsLpnStockRow = insertLpnStock;
        }

        // Only an unsplit lpn can reach this block, because insertBsLpnStock clears ext_lpn on the
        // new stock row. The external label is removed from the stock row, and its pack relation
        // is deleted by ext_lpn.
        if( bsLpnStockRow.existsAndNotEmpty("ext_lpn") ) {
            DataRow lpnStockParams = DataRowImpl.create();
            //把外部条码从扩展表清除
            lpnStockParams.setNull("ext_lpn");
            lpnStockParams.setObject("old_ext_lpn",bsLpnStockRow.getObject("ext_lpn"));
            lpnStockParams.setObject("old_lpn_id",bsLpnStockRow.getObject("lpn_id"));
            masterDaoHelper.updateTable("bs_lpn_stock", lpnStockParams);

            lpnStockParams.clear();
            lpnStockParams.setString("ext_lpn",bsLpnStockRow.getString("ext_lpn"));
            lpnStockParams.setString("org_code",orgCode);
            bsLpnCommonService.deletePackRelationForMp(lpnStockParams);
        }



        DataRow upBsMnLpn=DataRowImpl.create();
        // Marks the flow row that is being loaded as state 2 and copies the placement from the
        // order's material location.
        updateBsMnLpnByLpn(drM3BsMnLpn, upBsMnLpn, params, inventoryQty);

        DataRow insertMtrlId = DataRowImpl.create();
        // Reads the flow after the update above, so the load record carries the new placement and
        // quantity.
        insertMesMoMtrlIdByLpn(drM3BsMnLpn, insertMtrlId, params, bsLpnStockRow, inventoryQty);

        insertMtrlLogByLpn(bsLpnStockRow, params, upBsMnLpn, insertMtrlId);

        // Progress is updated after the load record is inserted, because its count looks for load
        // records that are still missing.
        updateBsMoProgWp(params);

        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class);
        DataRow afBsMo = getBsMo(orgCode, moCode);
        // bs_mo_row is the order as the caller saw it. If the order state or its is_tf_lock
        // changed in the meantime, the save fails with mes.msg.0746 or 0747.
        boolean moStatBool = beBsMo.getString("mo_stat").equals(afBsMo.getString("mo_stat"));
        BusinessAssertion.isTrue(moStatBool,
                messageHelper.getAsFormat("mes.msg.0746",new Object[]{moCode}));

        boolean lockBool = beBsMo.getString("is_tf_lock").equals(afBsMo.getString("is_tf_lock"));
        BusinessAssertion.isTrue(lockBool,
                messageHelper.getAsFormat("mes.msg.0747",new Object[]{moCode}));
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type","a");
        logRow.setObject("doc_code",moCode);
        masterDaoHelper.insertImsLog(logRow);


        //自定义接口调用
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.
                mesSaveDataForLoadMtrlApi(params));

        // The flow row is read back by mn_inc (the new one after a split) and returned in params
        // as bs_mn_lpn.
        DataRow bsMnLpn = getBsMnLpn(drM3BsMnLpn.getLong("mn_inc"));
        params.setObject("bs_mn_lpn",new Params(bsMnLpn));
    }


    /**
     * 按物料正常上料对条码合规性进行检验
     *
     * @param params  DataRow 数据对象
     */
    public void checkWaitFeedList(DataRow params){

        // wait_feed_list must already hold the candidates produced by checkMtrlCode.
        checkHelper.checkParams(params, new String[]{"org_code","mo_code","wp_code","mtrl_code","wait_feed_list"},3L);
        String orgCode=params.getString("org_code");
        String moCode = params.getString("mo_code");
        String mtrlCode = params.getString("mtrl_code");

        DataTable waitFeedList =params.getObject("wait_feed_list",DataTable.class);
        // Only the first candidate lpn is checked, and its latest flow is read again.
        DataRow drM3=waitFeedList.get(0);
        DataRow bsMo = getBsMo(orgCode,moCode);
        // The order's created_date is placed into params before the checks, so the custom hook
        // below can see it.
        params.setObject("created_date",bsMo.getDate("created_date"));


        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);
        boolean mgTypeBool = 2 == bsMtrl.getInt("mg_type");
        String columnMtrl = messageHelper.get("column.mtrl_code");
        //获取条码信息
        DataRow bsMnLpn = getLastBsMnLpn(orgCode, drM3.getString("lpn_id"));
        String lotno = bsMnLpn.getString("lotno");
        boolean moTypeBool = 0 == bsMo.getInt("mo_type");
        // The stock checks below apply to every lpn of a type-0 order. On other orders they apply
        // only when the material is not the order's product, unless the lpn is exempt as a return.
        boolean mtrlCodeBool = !StringUtils.equals(mtrlCode, bsMo.getString("prod_code"));
        //判断条码是否为本工单退料单号对应的条码，是则放过
        String sql="select 1 from bs_lpn_attr a where lpn_id=:lpn_id and lpnattr_type=1 \n"+
                "and exists(select 1 from bs_mo_rma x where x.org_code=:org_code and x.mo_code=:mo_code \n" +
                "and x.rma_code=a.lpnattr_value)";
        DataRow attrP=DataRowImpl.create();
        attrP.setObject("lpn_id",drM3.getString("lpn_id"));
        attrP.setObject("org_code",orgCode);
        attrP.setObject("mo_code", moCode);
        Boolean aBoolean = masterDaoHelper.hasData(sql, attrP);
        boolean backBool = 2 == bsMo.getInt("mo_type") && aBoolean;
        // For example, a type-2 order feeding a non-product material from an lpn tagged with its
        // rma skips these checks, and a type-1 order feeding its own product also skips them.
        if( moTypeBool || ( mtrlCodeBool && !backBool)  ) {
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("lpn_id", drM3.getString("lpn_id"));
            //检查物料必须合格
            DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", checkLpnParams, 1L);
            // The stock quality state must be 2; material-code lpns use the generic status
            // message, while lot lpns show the name of the current state.
            boolean qltyStatBool = 2 == bsLpnStock.getInt("qlty_stat");
            if( mgTypeBool ) {
                //物料【%s】编码【%s】必须为合格状态
                BusinessAssertion.isTrue(qltyStatBool,
                        checkHelper.getColumnStatNotOptMsg(bsLpnStock,"mtrl_code","qlty_stat"));
            }else{
                //物料【%s】批号【%s】品质状态必须为【%s】
                BusinessAssertion.isTrue(qltyStatBool, messageHelper.getAsFormat("mes.msg.1809",
                        new Object[]{mtrlCode,lotno,
                                columnMapHelper.getColumnValueName("qlty_stat",bsLpnStock.getInt("qlty_stat"))}));
            }

            // An expiry date equal to the current server time already counts as expired.
            if( bsLpnStock.existsAndNotEmpty("exp_date") &&
                    bsLpnStock.getDate("exp_date").getTime() <= masterDaoHelper.getServerDateTime().getTime() ) {
                //物料【%s】编码【%s】已过有效期，不能上料
                if( mgTypeBool ) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0481",new Object[]{columnMtrl,mtrlCode}));
                }else {
                    //物料【%s】批号【%s】已过有效期，不能上料
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1810",
                            new Object[]{mtrlCode, lotno}));
                }
            }

            //物料【%s】编码【%s】已冻结
            boolean isRcB = "y".equals(bsLpnStock.getString("is_rc"));
            if( mgTypeBool ) {
                BusinessAssertion.isFalse(isRcB,
                        messageHelper.getAsFormat("bs.msg.0480",new Object[]{columnMtrl,mtrlCode}));
            }else {
                //物料【%s】批号【%s】已冻结
                BusinessAssertion.isFalse(isRcB,messageHelper.getAsFormat("mes.msg.1811",
                        new Object[]{mtrlCode,lotno}));
            }
            //验证物料条码等级是否被冻结
            boolean isRcBool = "y".equals(bsMnLpn.getString("is_rc"));
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            p.setObject("acust_code", bsMo.getObject("cust_code"));
            p.setObject("aprod_code", bsMo.getObject("prod_code"));
            p.setObject("alpn_id", bsMnLpn.getObject("lpn_id"));
            p.setObject("amtrl_code", bsMnLpn.getObject("mtrl_code"));
            // amn_code is passed as null, so the freeze-code lookup is not narrowed to an issuing
            // order.
            p.setNull("amn_code");
            DataRow r = bsService.bsGetLpnPartRcCode(p);
            if( mgTypeBool ) {
                if( r.existsAndNotEmpty("rc_code") && isRcBool ) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0484", new Object[]{columnMtrl,mtrlCode, r.getString("rc_code")}));
                }else if( isRcBool ) {
                    //物料【%s】编码【%s】已冻结
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480",new Object[]{columnMtrl,mtrlCode}));
                }
            }else{
                if( r.existsAndNotEmpty("rc_code") && isRcBool ) {
                    //物料【%s】批号【%s】等级已被冻结
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2639",
                            new Object[]{mtrlCode, lotno,r.getString("rc_code")}));
                }else if( isRcBool ) {
                    //物料【%s】批号【%s】已冻结
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1811",
                            new Object[]{mtrlCode,lotno}));
                }
            }
        }

        // Worked out again here, because the flag is needed for both the group check and the
        // borrow flag below.
        String isShare="n";
        if (bsMo.existsAndNotEmpty("mo_grp")){
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }

        //物料流水帐验证
        DataRow bsLpnStock = getBsLpnStock(bsMnLpn.getString("lpn_id"));
        int lpnMpStat = bsMnLpn.getInt("lpn_mp_stat");
        String mnCode = bsMnLpn.getString("mn_code");
        // Only state 1 or state 6 may be fed.
        boolean mpStatBool =  1 == lpnMpStat || 6 == lpnMpStat;
        if( mgTypeBool ) {
            //物料编码条码状态不可用
            BusinessAssertion.isTrue(mpStatBool,
                    checkHelper.getColumnStatNotOptMsg(bsMnLpn,"mtrl_code","lpn_mp_stat"));
        }else {
            //物料【%s】批号【%s】条码状态为【%s】不合法，需要可用或盘点扫描
            BusinessAssertion.isTrue(mpStatBool, messageHelper.getAsFormat("mes.msg.0490",
                    new Object[]{mtrlCode,lotno,columnMapHelper.getColumnValueName("lpn_mp_stat",lpnMpStat)}));
        }

        //工单需接收时，条码必须已接收
        boolean rcvBool = "n".equals(bsMnLpn.getString("is_rcv")) && 0 != bsMo.getInt("rcv_type");
        if( mgTypeBool ) {
            //物料【%s】编码【%s】未接收
            BusinessAssertion.isFalse(rcvBool,
                    messageHelper.getAsFormat("mes.msg.0749",new Object[]{columnMtrl,mtrlCode}));
        }else{
            //物料【%s】批号【%s】未接收
            BusinessAssertion.isFalse(rcvBool,
                    messageHelper.getAsFormat("mes.msg.0491",new Object[]{mtrlCode,lotno}));
        }

        //检查物料数量是否为零
        boolean qtyBool = 1 == lpnMpStat && NumberUtils.lessEqual(bsMnLpn.getNumeric("remain_qty"),BigDecimal.ZERO);
        if( mgTypeBool ) {
            //物料【%s】编码【%s】数量为0
            BusinessAssertion.isFalse(qtyBool,
                    messageHelper.getAsFormat("mes.msg.0750",new Object[]{columnMtrl,mtrlCode}));
        }else{
            //物料【%s】批号【%s】数量为0
            BusinessAssertion.isFalse(qtyBool,
                    messageHelper.getAsFormat("mes.msg.0492",new Object[]{mtrlCode,lotno}));
        }

        //本单条码需检验时，检查检验状态
        if( moCode.equals(mnCode) && "y".equals(bsMnLpn.getString("is_out_qc")) ) {
            //无检验记录或out_qc_stat为0时不允许上料
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", bsMnLpn, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null ||  bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            if( mgTypeBool ) {
                //物料【%s】编码【%s】需检验不合格
                BusinessAssertion.isFalse(qcStatBool,
                        messageHelper.getAsFormat("mes.msg.0751",new Object[]{columnMtrl,mtrlCode}));
            }else{
                //不使用物料、需检验不合格
                BusinessAssertion.isFalse(qcStatBool,
                        messageHelper.getAsFormat("mes.msg.0493",new Object[]{mtrlCode,lotno}));
            }
        }

        //非本单条码时，验证是否同一工单组且物料可共享
        boolean flag = 1 == lpnMpStat && moCode.equals(mnCode) ||
                6 == lpnMpStat && moCode.equals(bsMnLpn.getString("mn_code_t"))  ;
        if( ! flag ) {
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", orgCode);
            lpnMoParam.setString("mo_code", mnCode);
            //条码所属工单
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            // A foreign lpn passes only when both orders share a non-empty mo_grp and isShare is
            // 'y'. For example, a state-1 lpn from group member B with isShare 'y' passes. The
            // message shows mn_code for state 1 and mn_code_t otherwise.
            boolean grpBool = bsMo.existsAndIsEmpty("mo_grp") || !bsMo.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"));
            boolean mpBool = 1 == lpnMpStat;
            if( mgTypeBool ) {
                //编码:条码在工单不存在,物料【%s】必须为工单【%s】上的生产物料
                BusinessAssertion.isFalse(grpBool || "n".equals(isShare),
                        messageHelper.getAsFormat("mes.msg.0752",
                                new Object[]{columnMtrl,mtrlCode,mpBool ?mnCode:bsMnLpn.getString("mn_code_t")}));
            } else {
                //条码在工单不存在,批号【%s】必须为工单【%s】的入库批号
                BusinessAssertion.isFalse(grpBool || "n".equals(isShare),
                        messageHelper.getAsFormat("mes.msg.0494",
                                new Object[]{mtrlCode, lotno, mpBool ? mnCode : bsMnLpn.getString("mn_code_t")}));
            }
        }

        //自定义表格,条码sku和型号位号是否满足自动排配
        if ("y".equals(bsMtrl.getString("is_use_sku"))&&params.existsAndNotEmpty("main_code")) {
            DataRow dataRow= DataRowImpl.create();
            dataRow.setObject("org_code",orgCode);
            dataRow.setObject("mo_code",moCode);
            dataRow.setObject("mtrl_code",mtrlCode);
            dataRow.setObject("main_code",params.getString("main_code"));
            DataRow row8 = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            String lpnSkuCode = bsLpnStock.getString("sku_code");
            String wpCodeSkuCode = params.getString("wp_code_sku_code");
            if (row8.getInt("tag")==1&&!StringUtils.equals(lpnSkuCode,wpCodeSkuCode)){
                DataRow ps=DataRowImpl.create();
                ps.setString("org_code",orgCode);
                ps.setString("mo_code",moCode);
                ps.setString("wp_code",params.getString("wp_code"));
                ps.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
                ps.setString("lpn_sku_code",lpnSkuCode);
                ps.setString("wp_code_sku_code",wpCodeSkuCode);
                ps.setString("is_lpn","n");
                mesUpperFeedCommonService.validateSkuCode(ps);
            }
        }

        //共享借用标识：非本单、可共享、可用状态、整盘且未上过料的条码
        String isUse="n";
        // Binds the whole flow row, of which the query uses only mn_inc.
        String getMesMoMtrlLd="select 1 from mes_mo_mtrl_ld where mn_inc=:mn_inc ";
        boolean mesMoMtrlLd = masterDaoHelper.hasData(getMesMoMtrlLd,bsMnLpn);
        // lpn_use becomes 'y' only for a foreign, shareable, state-1 lpn that is still whole and
        // has no load record. For example, init 500 and remaining 500 give 'y', while remaining
        // 480 gives 'n'.
        boolean isUseFlag = ! moCode.equals(mnCode) && "y".equals(isShare) && 1==bsMnLpn.getInt("lpn_mp_stat") &&
                NumberUtils.equal(bsMnLpn.getNumeric("lpn_init_qty"),bsMnLpn.getNumeric("remain_qty"))&&
                !mesMoMtrlLd;
        if (isUseFlag) {
            isUse="y";
        }
        //自定义接口调用
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.
                mesCheckLpnForLoadMtrlApi(params));
        // m3 and lpn_use feed beforeCheckQty and save, while bs_lpn_stock_row and bs_mtrl_row feed
        // checkSku; mtrl_code is rewritten from the material master.
        params.setObject("m3",new Params(bsMnLpn));
        params.setString("is_share",isShare);
        params.setString("lpn_use",isUse);
        params.setString("mtrl_code",bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name",bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc",bsMtrl.getString("mtrl_desc"));
        params.setObject("bs_lpn_stock_row",new Params(bsLpnStock));
        params.setObject("bs_mtrl_row",new Params(bsMtrl));
    }

    /**
     * Runs the sku comparison on its own, using bs_mtrl_row and bs_lpn_stock_row left by
     * checkWaitFeedList, once main_code is known.
     */
    public void checkSku(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","wp_code","mtrl_code","main_code"},3L);
        String  orgCode=params.getString("org_code");
        String  moCode=params.getString("mo_code");
        String  wpCode=params.getString("wp_code");
        String  mtrlCode=params.getString("mtrl_code");
        String  mainCode=params.getString("main_code");
        DataRow bsMtrl = params.getObject("bs_mtrl_row",DataRow.class);
        DataRow bsLpnStock = params.getObject("bs_lpn_stock_row",DataRow.class);
        //自定义表格,条码sku和型号位号是否满足自动排配
        if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            // Unlike checkMtrlCode, this lookup has no device filter, so the location sku is taken
            // from the first row for the main code across devices.
            String sql="select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n"+
                    "and wp_code=:wp_code and mtrl_code=:mtrl_code\n"+
                    "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("main_code",mainCode);
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            // A missing location for the main code fails with bs.msg.3726 before the sku tag is
            // read.
            BusinessAssertion.isFalse(mtrllocRow==null,
                    messageHelper.getAsFormat("bs.msg.3726",
                            new Object[]{mainCode,wpCode,moCode}));
            //校验sku是否满足sku自动排配
            DataRow  dataRow=DataRowImpl.create();
            dataRow.setObject("org_code",orgCode);
            dataRow.setObject("mo_code",moCode);
            dataRow.setObject("mtrl_code",mtrlCode);
            dataRow.setObject("main_code",mainCode);
            DataRow row9 = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            String lpnSkuCode = bsLpnStock.getString("sku_code");
            String wpCodeSkuCode = mtrllocRow.getString("sku_code");
            // Only a tag of 1 together with differing skus is passed on to validateSkuCode.
            if (row9.getInt("tag")==1&&!StringUtils.equals(lpnSkuCode,wpCodeSkuCode)){
                DataRow ps=DataRowImpl.create();
                ps.setString("org_code",orgCode);
                ps.setString("mo_code",moCode);
                ps.setString("wp_code",wpCode);
                ps.setString("mtrl_code",bsLpnStock.getString("mtrl_code"));
                ps.setString("lpn_sku_code",bsLpnStock.getString("sku_code"));
                ps.setString("wp_code_sku_code",wpCodeSkuCode);
                ps.setString("is_lpn","n");
                mesUpperFeedCommonService.validateSkuCode(ps);
            }
        }
    }

    /**
     * 从物料流水帐获取最后一条数据，防止扫描过程中被更新
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        // Passes the org and lpn under the a-prefixed keys that bsGetLpnLastMnInfo is called with
        // elsewhere in this class.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    public void checkLdQty(DataRow params) {

        // ld_qty must lie in the range (0, remaining]. For example, with remaining 50, 0 fails the
        // first test, 60 fails the range test and 50 passes.
        checkHelper.checkParams(params, new String[]{"ld_qty","m3"},3L);
        BigDecimal ldQty = params.getNumeric("ld_qty");
        if( NumberUtils.lessEqual(ldQty, BigDecimal.ZERO) ) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                    new Object[]{messageHelper.get("column.ld_qty") + messageHelper.get("common.colon")
                            +NumberUtils.toStr(ldQty)}));
        }
        DataRow m3 = params.getObject("m3",DataRow.class);

        BigDecimal remainQty = m3.getNumeric("remain_qty");
        // The greater-than-zero part repeats the test above, so in practice only the upper bound
        // can fail here.
        boolean b = NumberUtils.greater(ldQty, BigDecimal.ZERO) && NumberUtils.lessEqual(ldQty, remainQty);
        if (!b) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2",
                    new Object[]{messageHelper.get("column.ld_qty") + messageHelper.get("common.colon")+ NumberUtils.toStr(ldQty), BigDecimal.ZERO, remainQty}));
        }
    }

    /**
     * 获取待上料列表
     */
    private DataTable getWaitFeedList(String isShare, String columnName, DataRow params) {
        // Candidates are this order's state-1 lpns plus state-6 lpns whose target order is this
        // one. With sharing on, state-1 or state-6 lpns of other open orders in the same group are
        // added, unless their mn_inc is already in the first set.
        String isShareSql = "";
        boolean isShareBoo = "y".equals(isShare);
        if( isShareBoo ) {
            isShareSql = "union all\n"+
                    "select mn_inc,wp_code,wu_code,mtrl_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n"+
                    "from bs_mn_lpn a \n"+
                    "where org_code=:org_code  and mn_code<>:mo_code and lpn_mp_stat in(1,6) and mtrl_code=:mtrl_code\n"+
                    "and exists(\n"+
                    "  select 1 from bs_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code and x.is_over='n' and x.mo_grp=:mo_grp\n"+
                    ")\n"+
                    "and not exists(\n"+
                    "  select 1 from tmp_mn_lpn x where a.mn_inc=x.mn_inc\n"+
                    ")  \n";
        }
        // Only the fixed SQL text in isShareSql is spliced in; :mo_grp is bound only when sharing
        // is on, and callers set mo_grp before that case.
        String sql ="with tmp_mn_lpn as (\n"+
                "  select mn_inc,wp_code,wu_code,mtrl_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n"+
                "  from bs_mn_lpn\n"+
                "  where org_code=:org_code and mn_code=:mo_code  and lpn_mp_stat=1  and mtrl_code=:mtrl_code \n"+
                "  union all \n"+
                "  select mn_inc,wp_code,wu_code,mtrl_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id \n"+
                "  from bs_mn_lpn \n"+
                "  where org_code=:org_code  and mn_code_t=:mo_code and lpn_mp_stat=6  and mtrl_code=:mtrl_code\n"+
                "),\n"+
                "tmp_mtrl as (\n"+
                "  select mn_inc,wp_code,wu_code,mtrl_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n"+
                "  from tmp_mn_lpn\n"+
                "  "+isShareSql+"\n"+
                ")\n"+
                "select a.*,b.mtrl_name,b.mtrl_desc \n"+
                "from tmp_mtrl a\n"+
                "inner join bs_mtrl b on b.org_code=:org_code and a.mtrl_code=b.mtrl_code";
        // An empty result fails with mes.msg.0748, so callers can rely on at least one row.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        BusinessAssertion.isTrue(dataTable.isNotEmpty(),
                messageHelper.getAsFormat("mes.msg.0748",
                        new Object[]{columnName,params.getString("mtrl_code")}));
        return dataTable;
    }


    /**
     * 记录拆分出的新条码日志
     */
    private void insertNlpnLog(DataRow params, DataRow insertLpnStock, DataRow insertBsMnLpnRow) {
        // Logs the new lpn created by a split, with before-quantity 0 and after-quantity ld_qty,
        // and attaches the new stock and flow rows.
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", insertLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", insertLpnStock.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", insertLpnStock.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", params.getObject("ld_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        DataRow otherLpnStockRow=bsLogDto.add("bs_lpn_stock");
        otherLpnStockRow.addAll(insertLpnStock);
        DataRow otherMnLpnRow=bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(insertBsMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 记录原条码剩余数量日志
     */
    private void insertRlpnLog(DataRow params, DataRow drM3BsMnLpn, DataRow updateBsMnLpn) {
        // Logs the original lpn's drop from its old remaining quantity to the reduced one, and
        // attaches the flow update row.
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setObject("org_code", drM3BsMnLpn.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", drM3BsMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", drM3BsMnLpn.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", drM3BsMnLpn.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", updateBsMnLpn.getObject("remain_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", drM3BsMnLpn.getObject("remain_qty"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));

        DataRow otherMnLpnRow=bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 按上料数量为新条码生成物料流水
     */
    private void insertBsMnLpn(DataRow params, DataRow drM3BsMnLpn, DataRow insertLpnStock, DataRow insertBsMnLpnRow,BigDecimal q) {
        // Starts from a full copy of the original flow and takes a fresh mn_inc. The new row
        // belongs to this order as source type 2, with ld_qty as both initial and remaining
        // quantity. Back-flush, binding, load, unload, target and check fields are reset.
        insertBsMnLpnRow.addAll(drM3BsMnLpn);
        insertBsMnLpnRow.setObject("mn_inc",masterDaoHelper.getSequenceValue("mn_inc"));
        insertBsMnLpnRow.setObject("org_code",params.getObject("org_code"));
        insertBsMnLpnRow.setObject("mn_code",params.getObject("mo_code"));
        insertBsMnLpnRow.setObject("mn_src_type",2);
        insertBsMnLpnRow.setObject("mn_out_by",params.getObject("user_code"));
        insertBsMnLpnRow.setObject("mn_out_date",params.getObject("now"));
        insertBsMnLpnRow.setObject("lpn_id",insertLpnStock.getObject("lpn_id"));
        insertBsMnLpnRow.setObject("lpn",insertLpnStock.getObject("lpn"));
        insertBsMnLpnRow.setObject("lpn_init_qty",q);
        insertBsMnLpnRow.setObject("remain_qty",q);
        insertBsMnLpnRow.setObject("bk_qty",BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("bk_by");
        insertBsMnLpnRow.setNull("bk_date");
        insertBsMnLpnRow.setObject("lbk_qty",BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("bk_type",0);
        insertBsMnLpnRow.setNull("in_store_code");
        insertBsMnLpnRow.setObject("userrt_initqty",BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("overbk_qty",BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("is_bind","n");
        insertBsMnLpnRow.setNull("feeder_code");
        insertBsMnLpnRow.setNull("bind_by");
        insertBsMnLpnRow.setNull("bind_date");
        insertBsMnLpnRow.setNull("unbind_by");
        insertBsMnLpnRow.setNull("unbind_date");
        insertBsMnLpnRow.setNull("ld_by");
        insertBsMnLpnRow.setNull("ld_date");
        insertBsMnLpnRow.setObject("lld_qty",BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("ud_by");
        insertBsMnLpnRow.setNull("ud_date");
        insertBsMnLpnRow.setNumeric("lud_qty",BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("mn_code_t");
        insertBsMnLpnRow.setNull("wp_code_t");
        insertBsMnLpnRow.setNull("pl_code_t");
        insertBsMnLpnRow.setNull("dev_code_t");
        insertBsMnLpnRow.setNull("wu_code_t");
        insertBsMnLpnRow.setNull("sub_code_t");
        insertBsMnLpnRow.setNull("pos_code_t");
        insertBsMnLpnRow.setObject("mp_stat_t",0);
        insertBsMnLpnRow.setString("is_auto_bind","n");
        insertBsMnLpnRow.setString("is_check_qty","n");
        insertBsMnLpnRow.setNull("check_cause");
        insertBsMnLpnRow.setString("is_online_check","n");
        insertBsMnLpnRow.setNull("online_check_by");
        insertBsMnLpnRow.setNull("online_check_date");
        insertBsMnLpnRow.setNull("tf_code");
        insertBsMnLpnRow.setInt("tf_m_stat",0);
        // The row must be written first, because its new mn_inc is the key under which the QC row
        // is copied.
        masterDaoHelper.insertTable("bs_mn_lpn",insertBsMnLpnRow);
        // 复制原条码流水的质检信息到新条码流水
        copyBsMnLpnQcFromLpnToNewLpn(drM3BsMnLpn, insertBsMnLpnRow);
    }

    /**
     * 把原条码流水的质检信息生成新条码流水的质检信息
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow){
        // A missing QC row (check type 0L gives null) means there is nothing to copy.
        DataRow p=DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
        if (null != tmpRow){
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }
    }

    /**
     * Moves the split-off quantity into back-flush. For example, bk_qty 10 and remaining 100 with
     * q 30 become bk_qty 40 and remaining 70, with bk_type 5. The update row also carries
     * old_-prefixed copies of the values read earlier.
     */
    private void updateBsMnLpn(DataRow params, DataRow drM3BsMnLpn, DataRow updateBsMnLpn, BigDecimal q) {
        updateBsMnLpn.setObject("bk_qty",NumberUtils.add(drM3BsMnLpn.getNumeric("bk_qty"),q));
        updateBsMnLpn.setObject("bk_by",params.getObject("user_code"));
        updateBsMnLpn.setObject("bk_date",params.getObject("now"));
        updateBsMnLpn.setObject("bk_type",5);
        //剩余数量 = 原剩余数量 - 上料数量
        updateBsMnLpn.setObject("remain_qty",NumberUtils.subtract(drM3BsMnLpn.getNumeric("remain_qty"),q));
        updateBsMnLpn.setObject("old_bk_qty",drM3BsMnLpn.getObject("bk_qty"));
        updateBsMnLpn.setObject("old_bk_by",drM3BsMnLpn.getObject("bk_by"));
        updateBsMnLpn.setObject("old_bk_date",drM3BsMnLpn.getObject("bk_date"));
        updateBsMnLpn.setObject("old_bk_type",drM3BsMnLpn.getObject("bk_type"));
        updateBsMnLpn.setObject("old_remain_qty",drM3BsMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc",drM3BsMnLpn.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn",updateBsMnLpn);
    }

    /**
     * The new stock row copies the original with a new UUID lpn_id, lpn_qty 0, loc_stat 2, and no
     * storage location or external label.
     */
    private void insertBsLpnStock(DataRow bsLpnStockRow,DataRow insertLpnStock) {
        insertLpnStock.addAll(bsLpnStockRow);
        insertLpnStock.setObject("lpn_id",uuidHelper.next());
        insertLpnStock.setObject("loc_stat",2);
        insertLpnStock.setObject("lpn_qty",BigDecimal.ZERO);
        insertLpnStock.setNull("storeloc_code");
        insertLpnStock.setNull("ext_lpn");
        masterDaoHelper.insertTable("bs_lpn_stock",insertLpnStock);
        // Lpn attributes, including any rma tag that checkWaitFeedList tests, are copied to the
        // new lpn id.
        copyBsLpnAttr(bsLpnStockRow.getString("lpn_id"), insertLpnStock.getString("lpn_id"));
    }

    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        String sql="select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n"+
                " where lpn_id=:lpn_id";
        DataRow  p=DataRowImpl.create();
        p.setString("lpn_id",lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        // Each attribute row is reused as the insert row after its lpn_id is replaced; none found
        // means nothing is inserted.
        tmpTable.forEach(x->{
            x.setString("lpn_id",newLpnId);
            masterDaoHelper.insertTable("bs_lpn_attr",x);
        });
    }

    /**
     * 更新工单工序的上料状态
     *
     * @param params  the parameters to save.
     */
    private void updateBsMoProgWp(DataRow params) {
        // Selects the untransferred progress rows of this order, step and work unit whose load
        // state is 0 or 2, while both step and order are in state 1, 2, 3 or 5.
        String sql=" select b.seq,b.wp_ld_stat from bs_mo_tpwp a \n"+
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n"+
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n"+
                "where a.org_code=:org_code and a.wp_code=:wp_code \n"+
                "  and b.wu_code=:wu_code \n"+
                "  and a.mo_code=:mo_code and b.wp_ld_stat in (0,2)\n"+
                " and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        DataTable dsWpLd=masterDaoHelper.select(sql,params);
        if (dsWpLd.isNotEmpty()){
            // Counts the order's material positions at the step (mtrl_spcl 1, 4 or 5, not excluded
            // by nctl_ld, scheduled and uncancelled for the unit) that have no active load record
            // in the last 180 days.
            sql=" select count(1) cn \n"+
                    "from bs_mo_mtrlloc a \n"+
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"+
                    "  left join bs_mo_tpwp c on a.org_code=c.org_code and a.mo_code=c.mo_code and a.wp_code=c.wp_code \n"+
                    "  left join bs_mo_sched_wp d on c.mo_tpwp_id=d.mo_tpwp_id and d.wu_code = :wu_code\n"+
                    "where a.org_code=:org_code and a.mo_code=:mo_code  and a.wp_code=:wp_code\n"+
                    "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n' and d.is_cancel='n'\n"+
                    "  and not exists(select 1 from mes_mo_mtrl_ld x \n" +
                    "    where a.org_code=x.org_code and a.mo_code=x.mo_code \n"+
                    "    and a.main_code=x.main_code and a.wp_code=x.wp_code and x.ld_stat=1 and x.ld_date >=:date\n"+
                    "    and a.dev_code=x.dev_code and d.wu_code=x.wu_code) ";
            params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow dataRow = masterDaoHelper.selectOne(sql, params);

            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code",params.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code",params.getObject("mo_code"));
            // When nothing is missing, every selected row becomes 1. Otherwise only rows at 0
            // become 2. For example, rows at 0 and 2 with cn 3 change only the first, while cn 0
            // sets both to 1.
            if (dataRow.getLong("cn") == 0){
                // The same update row is reused, and each pass overwrites wp_ld_stat,
                // old_wp_ld_stat and old_seq before its update.
                dsWpLd.forEach(row3 -> {
                    updateBsMoProgWp.setObject("wp_ld_stat", 1);
                    updateBsMoProgWp.setObject("old_wp_ld_stat",row3.getObject("wp_ld_stat"));
                    updateBsMoProgWp.setObject("old_seq",row3.getObject("seq"));
                    masterDaoHelper.updateTable("bs_mo_prog_wp",updateBsMoProgWp);
                });
            }else {
                dsWpLd.stream().filter(row3 -> 0==row3.getInt("wp_ld_stat"))
                        .forEach(row3 -> {
                            updateBsMoProgWp.setObject("wp_ld_stat", 2);
                            updateBsMoProgWp.setObject("old_wp_ld_stat",row3.getObject("wp_ld_stat"));
                            updateBsMoProgWp.setObject("old_seq",row3.getObject("seq"));
                            masterDaoHelper.updateTable("bs_mo_prog_wp",updateBsMoProgWp);
                        });
            }
        }
    }

    /**
     * 物料代码上料时,记录mes_mo_mtrl_ld需通过条码方式获取对应lpn_id
     */
    private void insertMesMoMtrlIdByLpn(DataRow dsMnLpnLast, DataRow p, DataRow params,DataRow bsLpnStockRow,BigDecimal q) {

        //获取最新的条码流水表数据;
        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class);
        // The flow is read again after updateBsMnLpnByLpn, so placement, main code and sku are the
        // new values; ld_qty and remain_qty therefore both equal the loaded quantity.
        DataRow bsMnLpn = getBsMnLpn(dsMnLpnLast.getLong("mn_inc"));
        p.setObject("mn_inc",bsMnLpn.getObject("mn_inc"));
        p.setObject("org_code", bsMnLpn.getObject("org_code"));
        p.setObject("mo_code", bsMnLpn.getObject("mn_code"));
        p.setObject("prod_code", beBsMo.getObject("prod_code"));
        p.setObject("wp_code", bsMnLpn.getObject("wp_code"));
        p.setObject("wu_code", bsMnLpn.getObject("wu_code"));
        p.setObject("pl_code", bsMnLpn.getObject("pl_code"));
        p.setObject("dev_code", bsMnLpn.getObject("dev_code"));
        p.setObject("sub_code", bsMnLpn.getObject("sub_code"));
        p.setObject("pos_code", bsMnLpn.getObject("pos_code"));
        p.setObject("pos_type", bsMnLpn.getObject("pos_type"));
        p.setObject("mtrl_code", bsMnLpn.getObject("mtrl_code"));
        p.setObject("mtrl_spcl", bsMnLpn.getObject("mtrl_spcl"));
        p.setObject("dosage", bsMnLpn.getObject("dosage"));
        p.setObject("is_main", bsMnLpn.getObject("is_main"));
        p.setObject("main_code", bsMnLpn.getObject("main_code"));
        p.setObject("sku_code", bsMnLpn.getObject("sku_code"));
        p.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
        p.setObject("lpn", bsMnLpn.getObject("lpn"));
        p.setObject("ld_stat", 1);
        p.setObject("feeder_code", bsMnLpn.getObject("feeder_code"));
        p.setObject("ld_qty", bsMnLpn.getObject("remain_qty"));
        p.setObject("ld_by", params.getObject("user_code"));
        p.setObject("ld_date", params.getObject("now"));
        p.setObject("remain_qty", q);
        p.setObject("is_ld_qc", "n");

        //上料检处理：按阶段参数mesp0002，包含2则上料检；包含1且条码剩余数量不等于初始数量则上料检；
        // 包含3且物料标记需上料检则上料检
        String mesp0001 = bsPhasePrmService.getString(bsMnLpn.getString("org_code"), params.getString("phase_code"), "mesp0002", false);
        // mesp0002 decides on-load inspection: element 2 inspects all lpns; element 1 inspects
        // lpns whose remaining quantity differs from the stock's init_lqty, such as 30 against
        // 100; element 3 inspects materials flagged is_ld_qc.
        boolean allBool = BsUtils.includeElement(mesp0001, new Object[]{2});
        if( allBool ) {
            //全部检验
            p.setObject("is_ld_qc", "y");
        }
        boolean bulkBool = BsUtils.includeElement(mesp0001, new Object[]{1});
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"), bsLpnStockRow.getNumeric("init_lqty"));
        if( bulkBool && qtyBool ) {
            //按需检验
            p.setObject("is_ld_qc", "y");
        }
        boolean appointBool = BsUtils.includeElement(mesp0001, new Object[]{3});
        DataRow bsMtrl = getBsMtrl(bsMnLpn.getString("org_code"), bsMnLpn.getString("mtrl_code"));
        if( appointBool && "y".equals(bsMtrl.getString("is_ld_qc")) ) {
            //指定检验
            p.setObject("is_ld_qc", "y");
        }
        //盘点状态的条码上料不做上料检
        if(6 == dsMnLpnLast.getInt("lpn_mp_stat")) {
            p.setObject("is_ld_qc", "n");
        }
        // A new ld_inc comes from its sequence, and usage, loss, transfer and check counters start
        // at zero.
        p.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
        p.setObject("used_qty", BigDecimal.ZERO);
        p.setObject("loss_qty", BigDecimal.ZERO);
        p.setObject("suck_qty", BigDecimal.ZERO);
        p.setObject("tf_m_stat", 0);
        p.setObject("tf_mod_qty", BigDecimal.ZERO);
        p.setObject("mod_used_qty", BigDecimal.ZERO);
        p.setObject("ld_qc_qlty", 0);
        p.setObject("chkqty_stat", 0);
        masterDaoHelper.insertTable("mes_mo_mtrl_ld", p);
    }

    private void updateBsMnLpnByLpn(DataRow dataRow, DataRow in, DataRow params , BigDecimal q) {
        // The loaded flow moves to state 2, with remaining and last-load quantities set to the
        // loaded amount and stamped with the save's user and time.
        in.setObject("lpn_mp_stat", 2);
        in.setObject("remain_qty",q);
        in.setObject("lld_qty",q);
        in.setObject("ld_by",params.getObject("user_code"));
        in.setObject("ld_date",params.getObject("now"));
        // Fails with bs.msg.2629 when the material has no location for the step and main code;
        // that location then supplies the flow's placement.
        DataRow bsMoMtrlloc = getBsMoMtrlloc(params);
        in.setObject("wp_code",bsMoMtrlloc.getObject("wp_code"));
        in.setObject("dev_code",bsMoMtrlloc.getObject("dev_code"));
        in.setObject("sub_code",bsMoMtrlloc.getObject("sub_code"));
        in.setObject("pos_code",bsMoMtrlloc.getObject("pos_code"));
        in.setObject("is_main",bsMoMtrlloc.getObject("is_main"));
        in.setObject("main_code",bsMoMtrlloc.getObject("main_code"));
        in.setObject("dosage",bsMoMtrlloc.getObject("dosage"));
        in.setObject("pos_type",bsMoMtrlloc.getObject("pos_type"));
        in.setObject("sku_code",bsMoMtrlloc.getObject("sku_code"));
        // is_cmp_sku is 'y' only when the location carries a sku.
        in.setObject("is_cmp_sku",bsMoMtrlloc.existsAndNotEmpty("sku_code") ? "y" : "n");

        in.setObject("wu_code",params.getObject("wu_code"));
        in.setObject("mp_stat_t",0);

        // Every changed field is paired with an old_ copy taken from the row passed in.
        in.setObject("old_lpn_mp_stat",dataRow.getObject("lpn_mp_stat"));
        in.setObject("old_remain_qty",dataRow.getObject("remain_qty"));
        in.setObject("old_lld_qty",dataRow.getObject("lld_qty"));
        in.setObject("old_ld_by",dataRow.getObject("ld_by"));
        in.setObject("old_ld_date",dataRow.getObject("ld_date"));
        in.setObject("old_wp_code",dataRow.getObject("wp_code"));
        in.setObject("old_dev_code",dataRow.getObject("dev_code"));
        in.setObject("old_sub_code",dataRow.getObject("sub_code"));
        in.setObject("old_pos_code",dataRow.getObject("pos_code"));
        in.setObject("old_is_main",dataRow.getObject("is_main"));
        in.setObject("old_main_code",dataRow.getObject("main_code"));
        in.setObject("old_dosage",dataRow.getObject("dosage"));
        in.setObject("old_pos_type",dataRow.getObject("pos_type"));
        in.setObject("old_sku_code",dataRow.getObject("sku_code"));
        in.setObject("old_is_cmp_sku",dataRow.getObject("is_cmp_sku"));
        in.setObject("old_wu_code",dataRow.getObject("wu_code"));
        in.setObject("old_mp_stat_t",dataRow.getObject("mp_stat_t"));
        in.setObject("old_mn_inc",dataRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", in);

    }

    private void insertMtrlLogByLpn(DataRow bsLpnStockRow, DataRow params, DataRow updateBsMnLpn, DataRow insertMtrlId) {
        // Logs event EVT_MES00027 with the stock's lpn_qty as both before and after quantity,
        // attaching the flow update and the load record with its empty attributes removed.
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");
        bsLogDto.getBody().setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsLpnStockRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));

        DataRow otherMnLpnRow=bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);

        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));
        bsService.insertBsLog(bsLogDto);
    }


    /**
     * Fetches one bs_mn_lpn row by mn_inc through the model_code form of checkData with check type
     * 3L.
     */
    private DataRow getBsMnLpn(Long mnInc) {
        DataRow in = new DataRowImpl();
        in.setString("model_code","bs_mn_lpn");
        in.setObject("mn_inc", mnInc);
        in.setLong("check_type",3L);
        return checkHelper.checkData(in);
    }


    public DataRow getBsMoMtrlloc(DataRow params) {
        StringBuilder querySql = new StringBuilder();
        // Null sub, position and device codes come back as '-', so they match the '-' convention
        // used elsewhere.
        String sql = "select \n" +
                "  case when sub_code is null then N'-' else sub_code end sub_code,\n" +
                "  case when pos_code is null then N'-' else pos_code end pos_code,\n" +
                "  case when dev_code is null then N'-' else dev_code end dev_code,\n" +
                "  wp_code,is_main,main_code,dosage,pos_type,sku_code,pole_value \n" +
                "from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code \n" +
                "and wp_code = :wp_code and mtrl_code = :mtrl_code and main_code = :main_code \n";
        querySql.append(sql);
        DataRow  p = DataRowImpl.create();
        p.setString("org_code",params.getString("org_code"));
        p.setString("mo_code",params.getString("mo_code"));
        p.setString("wp_code",params.getString("wp_code"));
        p.setString("mtrl_code",params.getString("mtrl_code"));
        p.setString("main_code",params.getString("main_code"));
        // The device filter is added only for a real device; with '-' or none, the first matching
        // location across devices is used.
        if (params.existsAndNotEmpty("dev_code") && !"-".equals(params.getString("dev_code"))){
            p.setString("dev_code",params.getString("dev_code"));
            querySql.append("and dev_code = :dev_code\n");
        }
        DataRow dataRow = masterDaoHelper.selectOne(querySql.toString(), p);
        BusinessAssertion.isFalse(dataRow == null,
                messageHelper.getAsFormat("bs.msg.2629",new Object[]{params.getString("mtrl_code"),
                        params.getString("wp_code"), params.getString("mo_code")}));
        return dataRow;
    }



    private DataRow getBsLpnStock(String lpnId) {
        DataRow p=DataRowImpl.create();
        p.setString("lpn_id",lpnId);
        // The stock row for the lpn is fetched with check type 5L.
        return checkHelper.checkData("bs_lpn_stock",p, 5L);
    }


    /**
     *  检查mo物料跟grp物料
     */
    private String checkMnMtrl(String mtrlCode, DataRow bsMo) {
        String orgCode = bsMo.getString("org_code");
        String moCode = bsMo.getString("mo_code");

        //获取工单物料的计划数量
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mo_code", moCode);
        mtrlParam.setString("mtrl_code", mtrlCode);
        // A planned-quantity row for the material on this order must exist, or smt.msg.0507 is
        // raised.
        String sql="select tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
        DataRow bsMnMtrl = masterDaoHelper.selectOne(sql, mtrlParam);
        BusinessAssertion.isTrue(bsMnMtrl != null,
                messageHelper.getAsFormat("smt.msg.0507",new Object[]{mtrlCode, moCode}));
        int p13 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", false);
        //参数bsp0001为0且计划数量为0时不允许分配
        boolean assignFlag  = p13 == 0 && NumberUtils.equal(bsMnMtrl.getNumeric("tn_qty"), BigDecimal.ZERO);
        BusinessAssertion.isFalse(assignFlag,
                messageHelper.getAsFormat("smt.msg.0509",new Object[]{mtrlCode,  moCode}));

        //判断grp是否有共享物料 上料
        sql="select mn_code from bs_mn_lpn\n"+
                "where org_code =:org_code and mn_code in (select mo_code from bs_mo where org_code =:org_code and mo_grp =:mo_grp) \n"+
                "and mtrl_code =:mtrl_code and lpn_mp_stat in (1, 6) order by mn_inc desc";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",bsMo.getString("org_code"));
        dataRow.setString("mo_grp",bsMo.getString("mo_grp"));
        dataRow.setString("mtrl_code",mtrlCode);
        DataRow dsMo = masterDaoHelper.selectOne(sql, dataRow);
        // With such an lpn, the sharing answer between this order and that lpn's order comes from
        // the common service; with none, 'n' is returned.
        if( dsMo != null ) {
            DataRow grpParam = DataRowImpl.create();
            grpParam.setString("aorg_code", orgCode);
            grpParam.setString("amtrl_code", mtrlCode);
            grpParam.setString("fm_mo_code", moCode);
            grpParam.setString("to_mo_code", dsMo.getString("mn_code"));
            return mesUpperFeedCommonService.mesGetMtrlIsShareInGrp(grpParam);
        }
        return "n";
    }


    /**
     * 获取物料基础信息
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",mtrlCode);
        // The material master row is fetched with check type 524297L.
        return checkHelper.checkData("bs_mtrl",p, 524297L);
    }

}
