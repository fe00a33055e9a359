/*
 * Checks and records the loading of a material carrier (LPN) onto a production order at a work
 * site, device and work unit. Callers pass one shared params row through the steps. checkWpCode
 * picks the next scan step, checkDevCode and checkWuCode validate the scanned device and unit,
 * checkMtrlCode settles the main material code and site SKU, and checkWaitFeedList vets the first
 * waiting carrier and leaves it under "m3". beforeCheckQty then either asks for a quantity or
 * moves the carrier onto this order through saveTranMtrlQdAndWholeLpnBorrow, and checkLdQty bounds
 * the entered quantity. save splits the carrier when only part is loaded, marks it loaded, writes
 * the load record and logs, and refreshes the site's load status; checkBeforeSave replays the
 * whole check chain in order.
 */
package com.renvevex.ims.common.service.mas.feedingmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.borrowmanage.MasBorrowCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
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
 * 按物料载具上料服务
 */
public class MasUpperFeedByMtrlService extends BaseService {

    /**
     * Result key under which selectUpperFeedDetail returns its per-position summary table.
     */
    public static final String UPPER_FEED_DETAIL = "upper_feed_detail";

    /**
     * Result key for the carrier table returned by the public getWaitFeedList. checkWaitFeedList
     * and save read a params entry of the same name, "wait_feed_list", and take its first row as
     * the carrier to load.
     */
    public static final String WAIT_FEED_LIST = "wait_feed_list";

    /**
     * Source of a carrier's latest order record (bsGetLpnLastMnInfo), of the partial RC code
     * lookup, and of event log inserts.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only by save, to remove packing relations when a loaded carrier still holds an external
     * LPN.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Reads phase parameters. bsp0001 chooses whether order material demand is judged by tn_qty or
     * tn_qty_s, and mesp0002 lists the load inspection kinds.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;


    /**
     * Turns stored codes such as mg_type, wp_stat, qlty_stat and lpn_mp_stat into display names
     * for error messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Gives checkMnMtrl its group sharing decision, and gives checkWaitFeedList and checkSku their
     * SKU mismatch validation.
     */
    @Autowired
    protected MasUpperFeedCommonService masUpperFeedCommonService;

    /**
     * Borrows a whole carrier from another order inside saveTranMtrlQdAndWholeLpnBorrow, with a
     * check call followed by a save call.
     */
    @Autowired
    private MasBorrowCommonService masBorrowCommonService;

    /**
     * Moves a carrier set for diversion (lpn_mp_stat 6) onto this order, with a check call
     * followed by a save call.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * Custom hooks, called through checkHelper.checkCustomInterfaceCall at the end of
     * checkWaitFeedList and save, after the built-in checks and writes.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * Supplies the SKU tag. Only a tag of 1 triggers the SKU comparison in checkWaitFeedList and
     * checkSku.
     */
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * Validates the work site for the order and stores the next scan step in params
     * ("scan_dev_code", "scan_wu_code" or "scan_lpn"), along with display data. The site must
     * exist and must carry at least one material whose managed type is not 1. It must not have
     * every unit cancelled or every unit in a blocking progress state. Requires org_code, wp_code
     * and mo_code.
     */
    public void checkWpCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wp_code", wpCode);
        DataRow bsWp = checkHelper.checkData("bs_wp", querySqlWhere, 5);
        // 统计作业站点下有效未取消的作业单元及参考物料的管控类型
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

        // mo_code joins the condition row only after the bs_wp lookup, so that lookup sees just
        // org_code and wp_code. Both SQL queries below bind it.
        querySqlWhere.setString("mo_code", moCode);
        // The CTE takes each work unit's latest progress row (highest seq), counts the units that
        // are neither cancelled nor at wp_stat 4, and returns one unit code. The outer query joins
        // this onto the order's material positions at the site. mg_type comes out 1 when any
        // material there has a type other than 1, else 0. Because every column is aggregated,
        // having no matching position gives nulls rather than no row.
        DataRow dsWp = masterDaoHelper.selectOne(sql, querySqlWhere);
        // Fails with mes.msg.0735 when no row is returned or mg_type is null, which is the case
        // when the order has no material position at this site.
        BusinessAssertion.isFalse(dsWp == null || dsWp.existsAndIsEmpty("mg_type"), messageHelper.getAsFormat("mes.msg.0735", wpCode));

        // Example: a site whose materials all have mg_type 1 gives 0 here and is rejected. A
        // single material of type 2 is enough to pass.
        boolean mgTypeBool = 1 == dsWp.getInt("mg_type");
        BusinessAssertion.isTrue(mgTypeBool, messageHelper.getAsFormat("mes.msg.0794", wpCode, columnMapHelper.getColumnValueName("mg_type", 1)));

        // Each unit contributes its latest progress row. min(is_cancel) is 'n' as soon as one unit
        // is not cancelled. wp_stat keeps only 1, 4 and 5 and maps other states to 0, so the
        // minimum is non-zero only when every unit is in one of those states. Example: units at 2
        // and 4 give 0 and pass; units at 1 and 5 give 1, and the site is rejected naming state 1.
        sql = "select\n" +
            "  min(is_cancel) is_cancel,min(case when wp_stat in(1, 4, 5) then wp_stat else 0 end) wp_stat\n" +
            "from(select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code\n" +
            "  order by b.wu_code,b.seq desc) rw\n" +
            "  from bs_mo_tpwp a\n" +
            "  inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
            "  where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code ) x\n" +
            "where rw = 1";
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, querySqlWhere);
        // A missing row skips both checks. Rejection needs every unit cancelled, or every unit in
        // state 1, 4 or 5.
        if (dsProgWu != null) {
            boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
            BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321", messageHelper.getColumn("wp_code"), wpCode));
            boolean wpStatBool = dsProgWu.getInt("wp_stat") != 0;
            BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("mes.msg.1831", wpCode, columnMapHelper.getColumnValueName("wp_stat", dsProgWu.getInt("wp_stat"))));
        }

        // Lists the distinct materials with mg_type 2 or 3 placed at this site for the order; the
        // client receives them as ds_mtrl_list. The query binds from params, which carries the
        // same three codes.
        sql = "select bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc from bs_mo_mtrlloc\n" +
            "inner join bs_mtrl on bs_mo_mtrlloc.org_code = bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl.mtrl_code\n" +
            "where\n" +
            "  bs_mo_mtrlloc.org_code = :org_code\n" +
            "  and bs_mo_mtrlloc.mo_code = :mo_code\n" +
            "  and bs_mo_mtrlloc.wp_code = :wp_code\n" +
            "  and bs_mtrl.mg_type in (2,3) \n" +
            "group by bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        params.setObject("ds_mtrl_list", dataTable);
        params.setString("wp_name", bsWp.getString("wp_name"));
        // checkDevCode reads ds_wp back from params, so checkWpCode must already have filled the
        // params row that checkDevCode receives.
        params.setObject("ds_wp", new Params(dsWp));

        //先校验设备：过站设备为"-"算无设备
        boolean devBool = dsWp.existsAndNotEmpty("dev_code") && !"-".equals(dsWp.getString("dev_code"));
        // A device code of "-" counts as no device. With a real device, the device is scanned
        // first. Otherwise a work unit scan is asked for only when more than one active unit
        // exists (wu_cn > 1).
        if (devBool) {
            params.setString("step", "scan_dev_code");
        } else {
            boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code"))
                && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
            if (wuBool) {
                params.setString("step", "scan_wu_code");
            } else {
                // With at most one active unit, the carrier is scanned next and the unit is fixed
                // here. No active unit stores "-"; one unit stores its code and name. Example:
                // wu_cn 1 with unit U1 stores wu_code U1 and looks up its wu_name.
                params.setString("step", "scan_lpn");
                // wu_code is null when the CTE found no active unit, since max over no rows gives
                // null.
                if (dsWp.existsAndIsEmpty("wu_code")) {
                    params.setString("wu_code", "-");
                } else {
                    // A unit code of "-" is kept without a bs_wu lookup, so no wu_name is set for
                    // it.
                    if (!"-".equals(dsWp.getString("wu_code"))) {
                        querySqlWhere.clear();
                        querySqlWhere.setString("org_code", orgCode);
                        querySqlWhere.setString("wu_code", dsWp.getString("wu_code"));
                        DataRow dsWu = checkHelper.checkData("bs_wu", querySqlWhere, 5);
                        params.setString("wu_name", dsWu.getString("wu_name"));
                    }
                    params.setString("wu_code", dsWp.getString("wu_code"));
                }
            }
        }
    }

    /**
     * Validates the scanned device and moves the step on. The device must exist in bs_dev and must
     * hold at least one material position for this order and site in bs_mo_mtrlloc. Params must
     * already carry ds_wp from checkWpCode.
     */
    public void checkDevCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String devCode = checkHelper.checkParamsAndGetValue(params, "dev_code", 3, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("dev_code", devCode);
        DataRow dsDev = checkHelper.checkData("bs_dev", querySqlWhere, 5);

        // ds_wp holds the unit count computed by checkWpCode and is reused here instead of
        // querying again.
        DataRow dsWp = params.getObject("ds_wp", DataRow.class);

        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code and dev_code=:dev_code";
        // Binds straight from params, so org_code, mo_code, wp_code and dev_code must all be
        // present there.
        boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0738", moCode, wpCode, devCode));

        // Same rule as in checkWpCode: a work unit scan follows only when more than one active
        // unit exists, otherwise the carrier is scanned next. wu_code is not set on this path.
        boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code"))
            && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
        params.setString("step", wuBool ? "scan_wu_code" : "scan_lpn");
        params.setString("dev_name", dsDev.getString("dev_name"));
    }

    /**
     * Validates the scanned work unit against the order's progress at this site. The unit must
     * exist in bs_wu for the phase and must have a progress record for the order and site. Its
     * latest record must be neither cancelled nor at wp_stat 4.
     */
    public void checkWuCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3, String.class);
        String wuCode = checkHelper.checkParamsAndGetValue(params, "wu_code", 3, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wu_code", wuCode);
        querySqlWhere.setString("phase_code", phaseCode);
        DataRow dsWu = checkHelper.checkData("bs_wu", querySqlWhere, 517L);

        String sql = "select b.wp_stat,b.is_cancel from bs_mo_tpwp a \n" +
            "inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
            "where a.org_code=:org_code  and a.mo_code=:mo_code\n" +
            "and a.wp_code=:wp_code and b.wu_code=:wu_code order by b.seq desc ";
        // Ordered by seq descending, so the first row is the unit's latest progress record. Params
        // must hold org_code, mo_code, wp_code and wu_code.
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, params);
        // Fails with mes.msg.0739 when the unit has no progress record for this order and site.
        BusinessAssertion.isNotNull(dsProgWu, messageHelper.getAsFormat("mes.msg.0739", moCode, wpCode, wuCode));

        boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
        BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321", messageHelper.getColumn("wu_code"), wuCode));
        // Only state 4 blocks a single unit here, while checkWpCode blocks a site whose units are
        // all in state 1, 4 or 5.
        boolean wpStatBool = 4 == dsProgWu.getInt("wp_stat");
        BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("mes.msg.0353", messageHelper.getColumn("wu_code"), wuCode));
        params.setString("wu_name", dsWu.getString("wu_name"));
    }

    /**
     * Returns one row per loading position of the order: main code, site, device and scheduled
     * unit. Only materials with mg_type 2 or 3 at load-controlled positions (nctl_ld 'n') are
     * included. Each row carries the remaining quantity issued to the order but not yet loaded (g)
     * and the quantity already loaded (b), both limited to a date window.
     */
    public DataRow selectUpperFeedDetail(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);
        DataRow result = DataRowImpl.create();
        // In the result, is_cancel holds the load flag: 'y' when at least one active load record
        // (ld_stat 1) exists for the position, else 'n'. Missing sums become 0. Join f adds the
        // scheduled work units, so a site scheduled on several units yields one row per unit.
        String sql = "select c.mtrl_code,d.wp_code,f.wu_code,\n" +
            "  case when g.main_code is null then 0 else g.mes_nld_qtys end mes_nld_qtys,\n" +
            "  case when b.ld_flag is null then 'n' else b.ld_flag end is_cancel,\n" +
            "  case when b.ld_qtys is null then 0 else b.ld_qtys end mes_ld_qtys,b.min_ld_date as mes_min_ld_date,\n" +
            "  c.mtrl_name,c.mtrl_desc,d.wp_name,a.dev_code\n" +
            "from (\n" +
            "  select distinct org_code,main_code,wp_code,dev_code from bs_mo_mtrlloc a\n" +
            "  where org_code=:org_code and mo_code=:mo_code and nctl_ld='n' \n" +
            "    and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mg_type in(2,3))\n" +
            "  ) a \n" +
            "  left join (\n" +
            "    select distinct a.wp_code,b.wu_code from bs_mo_tpwp a \n" +
            "    inner join bs_mo_sched_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
            "    where a.org_code=:org_code and a.mo_code=:mo_code\n" +
            "  ) f on a.wp_code=f.wp_code  \n" +
            "  left join (\n" +
            "    select main_code,wp_code,dev_code,wu_code,sum(remain_qty ) mes_nld_qtys from bs_mn_lpn \n" +
            "    where org_code=:org_code and mn_code=:mo_code and lpn_mp_stat =1 and mn_out_date between :date1 and :date2\n" +
            "    group by main_code,wp_code,dev_code,wu_code\n" +
            "  ) g on a.main_code=g.main_code and a.wp_code=g.wp_code and a.dev_code=g.dev_code and f.wu_code=g.wu_code \n" +
            "  left join (\t\n" +
            "    select main_code,wp_code,dev_code,wu_code,'y' ld_flag,count( 1 ) ld_lpns,sum(remain_qty) ld_qtys,min(ld_date) min_ld_date\n" +
            "    from mes_mo_mtrl_ld \n" +
            "    where org_code=:org_code and mo_code=:mo_code and ld_stat=1 and ld_date between :date1 and :date2\n" +
            "    group by main_code,wp_code,dev_code,wu_code\n" +
            "  ) b on a.main_code=b.main_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and f.wu_code=b.wu_code \n" +
            "left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" +
            "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code \n" +
            "order by b.ld_lpns,a.wp_code,f.wu_code,a.main_code";
        // The window runs from 180 days before server time to one day after it. It applies to both
        // issued carriers (mn_out_date) and load records (ld_date). Both dates are written into
        // the caller's params.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject(UPPER_FEED_DETAIL, dataTable);
        return result;
    }

    /**
     * Validates the scanned material for the order and site and settles which main material code
     * the load is for. Order and material must exist and at least one carrier must be waiting. The
     * main code must be unique or already picked by the client. The chosen position's SKU is left
     * in wp_code_sku_code for the SKU check in checkWaitFeedList.
     */
    public void checkMtrlCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "phase_code", 3, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3, String.class);

        DataRow bsMtrlRow = getBsMtrl(orgCode, mtrlCode);
        String columnName = messageHelper.get("column.mtrl_code");

        // Without a device, the position is looked up under "-", the same value checkWpCode treats
        // as no device.
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")) {
            devCode = params.getString("dev_code");
        }

        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1);
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", 2, 3);
        String isShare = "n";
        // isShare stays "n" unless the order belongs to a group. mo_grp is copied into params
        // because the shared branch of getWaitFeedList binds :mo_grp. checkMnMtrl also rejects a
        // material without order demand.
        if (bsMo.existsAndNotEmpty("mo_grp")) {
            params.setString("mo_grp", bsMo.getString("mo_grp"));
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }

        // The returned table is not kept here. The call matters because it fails with mes.msg.0748
        // when no carrier is waiting.
        getWaitFeedList(isShare, columnName, params);

        // Without a client-chosen main code, the candidates are the positions for this material,
        // site and device whose main code has positive demand in bs_mn_mtrl.
        if (params.notExistsOrIsEmpty("main_code")) {
            StringBuilder mainSql = new StringBuilder();
            mainSql.append("select distinct main_code from bs_mo_mtrlloc a\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.mtrl_code=:mtrl_code and a.wp_code=:wp_code and a.dev_code=:dev_code \n" +
                "and exists(select 1 from bs_mn_mtrl x \n" +
                "  where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and a.main_code=x.main_code \n");
            // Phase parameter bsp0001 picks the demand column: 0 uses tn_qty, any other value uses
            // tn_qty_s.
            int prmValue = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);
            if (prmValue == 0) {
                mainSql.append("and x.tn_qty>0)\n");
            } else {
                mainSql.append("and x.tn_qty_s>0)\n");
            }
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);

            DataTable dsMain = masterDaoHelper.select(mainSql.toString(), p);

            // No candidate with a real device fails with mes.msg.0741 naming the device. With "-"
            // the assertion passes and mes.msg.0742 is thrown instead, so an empty result always
            // fails.
            if (dsMain.isEmpty()) {
                boolean devBool = StringUtils.equals("-", devCode);
                BusinessAssertion.isTrue(devBool, messageHelper.getAsFormat("mes.msg.0741", columnName, mtrlCode, wpCode, devCode));
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0742", columnName, mtrlCode, wpCode));
            }
            // With several candidates, is_select_main becomes "y" and nothing else is set. The
            // client then picks main_code and calls again, which takes the else branch below. A
            // single candidate is adopted directly.
            params.setObject("is_select_main", dsMain.size() > 1 ? "y" : "n");
            if (dsMain.size() == 1) {
                params.setString("main_code", dsMain.get(0).getString("main_code"));
                String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n" +
                    "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n" +
                    "and main_code=:main_code";
                p.setObject("main_code", dsMain.get(0).getString("main_code"));
                DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
                // Fails with bs.msg.3726 when the position row for the adopted main code is
                // missing.
                BusinessAssertion.isFalse(mtrllocRow == null, messageHelper.getAsFormat("bs.msg.3726", params.getString("main_code"), wpCode, moCode));
                params.setObject("wp_code_sku_code", mtrllocRow.getObject("sku_code"));
            }
        } else {
            // A client-chosen main code is taken as given. Only its position row is looked up,
            // with dev_code possibly "-", to fetch the site SKU.
            String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n" +
                "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n" +
                "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            p.setObject("main_code", params.getString("main_code"));
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            BusinessAssertion.isFalse(mtrllocRow == null, messageHelper.getAsFormat("bs.msg.3726", params.getString("main_code"), wpCode, moCode));
            params.setObject("wp_code_sku_code", mtrllocRow.getObject("sku_code"));
        }
        // checkWaitFeedList later replaces bs_mtrl_row with its own material lookup.
        params.setObject("bs_mtrl_row", new Params(bsMtrlRow));
    }

    /**
     * Public form of the waiting-carrier lookup. It runs the same order and sharing checks as
     * checkMtrlCode and returns the table under WAIT_FEED_LIST. When the order has a group, it
     * also writes mo_grp into params, because the sharing SQL binds :mo_grp.
     */
    public DataRow getWaitFeedList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "phase_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3, String.class);
        String columnName = messageHelper.get("column.mtrl_code");
        String isShare = "n";
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1);
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", 2, 3);
        if (bsMo.existsAndNotEmpty("mo_grp")) {
            params.setString("mo_grp", bsMo.getString("mo_grp"));
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }
        DataTable waitFeedList = getWaitFeedList(isShare, columnName, params);
        DataRow result = DataRowImpl.create();
        result.setObject(WAIT_FEED_LIST, waitFeedList);
        return result;
    }

    /**
     * Decides how the vetted carrier m3 reaches this order. Status 6 (set for diversion) sets
     * is_check. Status 1 on this order needs nothing. Anything else sets is_borrow: status 1 on
     * another order, or status 6 aimed at another order, which checkWaitFeedList admits only for a
     * shared group. In both the is_check and is_borrow cases, the client is either asked for a
     * quantity (is_qty, with default_qty as the full remainder) or the whole remainder is moved at
     * once.
     */
    public void beforeCheckQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3", DataRow.class);
        // is_check_qty on the carrier row decides whether a diverted carrier needs a confirmed
        // quantity. Otherwise its full remain_qty is transferred right away.
        if (6 == m3.getInt("lpn_mp_stat")) {
            params.setString("is_check", "y");
            if ("y".equals(m3.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                params.setNumeric("default_qty", m3.getNumeric("remain_qty"));
            } else {
                params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
                saveTranMtrlQdAndWholeLpnBorrow(params);
            }
        } else if (1 == m3.getInt("lpn_mp_stat") && moCode.equals(m3.getString("mn_code"))) {
            // 已在本工单上，无需处理
        } else {
            params.setString("is_borrow", "y");
            // lpn_use is "y" only for an untouched carrier on a sibling order that has no load
            // record, as set by checkWaitFeedList. Such a carrier is borrowed whole without
            // asking.
            if ("y".equals(params.getString("lpn_use"))) {
                params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
                saveTranMtrlQdAndWholeLpnBorrow(params);
            } else {
                params.setString("is_qty", "y");
                params.setNumeric("default_qty", m3.getNumeric("remain_qty"));
            }
        }
    }

    /**
     * Re-runs the full validation chain before saving, in scan order. checkWpCode resets step.
     * checkWaitFeedList needs wait_feed_list to be in params already.
     */
    public void checkBeforeSave(DataRow params) {
        //校验作业单元
        checkWpCode(params);
        if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {
            //校验设备编码
            checkDevCode(params);
        }
        // Tested after checkDevCode, which may have set step to scan_wu_code, so a site with a
        // device and several units also gets its unit checked.
        if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {
            //校验作业单元
            checkWuCode(params);
        }
        //校验物料编码
        checkMtrlCode(params);
        //校验是否可以上料
        checkWaitFeedList(params);
    }

    /**
     * Copies the order's production line (pl_code) from bs_mo_sched into params when the schedule
     * has one. saveTranMtrlQdAndWholeLpnBorrow forwards it as pl_code_t on a borrow.
     */
    public void getBsMoSched(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0);

        // The null test covers an order that has no schedule row.
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * Reads the order row. save compares this row's mo_stat and is_tf_lock with the snapshot in
     * bs_mo_row.
     */
    public DataRow getBsMo(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        return checkHelper.checkData("bs_mo", dataRow, 1);
    }

    /**
     * Moves the vetted carrier onto this order in one transaction, following the flag set by
     * beforeCheckQty. is_check transfers a diverted carrier through the transfer service;
     * is_borrow borrows it whole from a sibling order. The quantity is inventory_qty. With neither
     * flag, only now and user_code are written into params.
     */
    @MasterTransactional
    public void saveTranMtrlQdAndWholeLpnBorrow(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "mtrl_code"}, 3);
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String wuCode = params.getString("wu_code");
        // A default_qty in params means the quantity was offered for confirmation. Confirming
        // needs the "confirm" URL right, either for the org or in general; otherwise smt.msg.0467
        // names the user.
        if (params.existsAndNotEmpty("default_qty")) {
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if (!(authorBool || authorBoolMenu)) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", userCode));
            }
        }
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);
        DataRow drM3BsMnLpn = params.getObject("m3", DataRow.class);
        // Transfer path. The quantity must be positive; example: inventory_qty 0 fails with the
        // greater-than-zero message showing "0".
        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");
            if (NumberUtils.lessEqual(inventoryQty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                    messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(inventoryQty)));
            }
            DataRow qdParam = DataRowImpl.create();
            DataRow curMoDb = getBsMo(orgCode, moCode);
            // Order codes and phase come from the current order row. lpn_id, mn_inc and
            // feeder_code come from the carrier row m3.
            BsUtils.setColumnCodeAndValueFromRow(qdParam, curMoDb, new String[]{"org_code", "mo_code", "phase_type", "phase_code"});
            BsUtils.setColumnCodeAndValueFromRow(qdParam, drM3BsMnLpn,
                new String[]{"lpn_id", "mn_inc", "feeder_code"});
            qdParam.setObject("lpn", "-");
            qdParam.setObject("qty", inventoryQty);
            // The target line, device, sub-device, position and unit are taken from where the
            // carrier currently sits, while the target site is the one being loaded.
            qdParam.setObject("pl_code_t", drM3BsMnLpn.getObject("pl_code"));
            qdParam.setObject("main_code", params.getObject("main_code"));
            qdParam.setObject("dev_code_t", drM3BsMnLpn.getObject("dev_code"));
            qdParam.setObject("sub_code_t", drM3BsMnLpn.getObject("sub_code"));
            qdParam.setObject("pos_code_t", drM3BsMnLpn.getObject("pos_code"));
            qdParam.setObject("wp_code_t", wpCode);
            qdParam.setObject("wu_code_t", drM3BsMnLpn.getObject("wu_code"));
            qdParam.setObject("is_wrqueue", "n");
            qdParam.setObject("opt_src_type", 57);
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(qdParam);
            mesTranMtrlQdCommonService.tranMtrlQdSave(qdParam);
        } else if (params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))) {
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", orgCode);
            temp.setObject("ph_code_t", phaseCode);
            temp.setObject("mo_code_t", moCode);
            temp.setObject("wp_code_t", wpCode);
            temp.setObject("wu_code_t", wuCode);
            // pl_code is passed only when getBsMoSched found one.
            if (params.existsAndNotEmpty("pl_code")) {
                temp.setObject("pl_code_t", params.getString("pl_code"));
            }
            temp.setObject("scan_lpn", "-");
            temp.setObject("lpn_id", drM3BsMnLpn.getObject("lpn_id"));
            temp.setObject("qty", inventoryQty);
            temp.setObject("main_code", params.getObject("main_code"));

            // Same check-then-save pair as the transfer path, using the whole inventory_qty.
            masBorrowCommonService.masWholeLpnBorrowCheck(temp);
            masBorrowCommonService.masWholeLpnBorrowSave(temp);
        }
    }

    /**
     * Records the load in one transaction. Requires ld_qty and main_code, plus the order, site,
     * unit and material codes. Also needs m3 and wait_feed_list from checkWaitFeedList, and
     * bs_mo_row holding the order as it was read before. Ends by putting the loaded carrier's
     * fresh bs_mn_lpn row into params.
     */
    @MasterTransactional
    public void save(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "mtrl_code", "ld_qty", "main_code"}, 3);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        BigDecimal inventoryQty = params.getNumeric("ld_qty");
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);
        DataRow m3 = params.getObject("m3", DataRow.class);
        DataRow bsMtrl = getBsMtrl(orgCode, params.getString("mtrl_code"));
        // Errors name mg_type 2 materials by material code and all others by lot number.
        boolean mgTypeBool = 2 == bsMtrl.getInt("mg_type");
        String column = mgTypeBool ? "mtrl_code" : "lotno";

        DataRow mnP = DataRowImpl.create();
        mnP.setString("alpn_id", m3.getString("lpn_id"));
        // The carrier's latest order record is re-read rather than trusting m3. It must be at
        // status 1, so a carrier still at status 6 is rejected here until it has been moved.
        DataRow drM3BsMnLpn = bsService.bsGetLpnLastMnInfo(mnP);
        BusinessAssertion.isTrue(1 == drM3BsMnLpn.getInt("lpn_mp_stat"), checkHelper.getColumnStatNotOptMsg(drM3BsMnLpn, column, "lpn_mp_stat"));
        // A carrier flagged for outgoing QC is refused while no QC row exists or out_qc_stat is 0.
        if ("y".equals(drM3BsMnLpn.getString("is_out_qc"))) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", drM3BsMnLpn, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            if (qcStatBool) {
                if (mgTypeBool) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0751", messageHelper.get("column.mtrl_code"), drM3BsMnLpn.getString("mtrl_code")));
                }
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0493", drM3BsMnLpn.getString("mtrl_code"), drM3BsMnLpn.getString("lotno")));
            }
        }
        DataTable waitFeedList = params.getObject("wait_feed_list", DataTable.class);
        // Row 0 of the waiting list is the carrier that checkWaitFeedList vetted, since it also
        // took row 0. Its stock row is read by lpn_id.
        DataRow drM3 = waitFeedList.get(0);
        DataRow bsLpnStockRow = getBsLpnStock(drM3.getString("lpn_id"));

        BigDecimal rq = drM3BsMnLpn.getNumeric("remain_qty");
        // A partial load splits the carrier. Example: remain 100 with ld_qty 30. The original
        // keeps 70 and its bk_qty rises by 30. A new carrier with a fresh lpn_id and mn_inc gets
        // 30, and both moves are logged. A quantity not below the remainder loads the carrier
        // itself.
        if (NumberUtils.less(inventoryQty, rq)) {
            DataRow insertLpnStock = DataRowImpl.create();
            // The new stock row is inserted before the new order row, because insertBsMnLpn takes
            // its lpn_id and lpn from it.
            insertBsLpnStock(bsLpnStockRow, insertLpnStock);

            DataRow updateBsMnLpn = DataRowImpl.create();
            updateBsMnLpn(params, drM3BsMnLpn, updateBsMnLpn, inventoryQty);

            DataRow insertBsMnLpnRow = DataRowImpl.create();
            insertBsMnLpn(params, drM3BsMnLpn, insertLpnStock, insertBsMnLpnRow, inventoryQty);

            // insertRlpnLog needs the original row for the before-values, so the switch to the new
            // rows happens only after both logs.
            insertRlpnLog(params, drM3BsMnLpn, updateBsMnLpn);
            insertNlpnLog(params, insertLpnStock, insertBsMnLpnRow);

            // From here on drM3BsMnLpn and bsLpnStockRow point to the new carrier. Loading, the
            // load record and the log all act on it, and the ext_lpn step is skipped because the
            // copy has none.
            drM3BsMnLpn = insertBsMnLpnRow;
            bsLpnStockRow = insertLpnStock;
        }
        // An external LPN is cleared from the stock row and its packing relations are removed.
        // lpnStockParams is cleared between the two calls because the second takes only ext_lpn
        // and org_code.
        if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
            DataRow lpnStockParams = DataRowImpl.create();
            lpnStockParams.setNull("ext_lpn");
            lpnStockParams.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            lpnStockParams.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
            masterDaoHelper.updateTable("bs_lpn_stock", lpnStockParams);
            lpnStockParams.clear();
            lpnStockParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
            lpnStockParams.setString("org_code", orgCode);
            bsLpnCommonService.deletePackRelationForMp(lpnStockParams);
        }
        DataRow upBsMnLpn = DataRowImpl.create();
        // Marks the carrier loaded (status 2) and moves it to the site position. This must precede
        // the load record, which re-reads the row by mn_inc and copies its position and
        // remain_qty.
        updateBsMnLpnByLpn(drM3BsMnLpn, upBsMnLpn, params, inventoryQty);

        DataRow insertMtrlId = DataRowImpl.create();
        insertMesMoMtrlIdByLpn(drM3BsMnLpn, insertMtrlId, params, bsLpnStockRow, inventoryQty);

        insertMtrlLogByLpn(bsLpnStockRow, params, upBsMnLpn, insertMtrlId);

        // Runs after the load record insert, so the position just loaded already counts as loaded.
        updateBsMoProgWp(params);

        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class); // 原工单
        DataRow afBsMo = getBsMo(orgCode, moCode); // 现工单

        // The order must still have the mo_stat and is_tf_lock read earlier. A change made in the
        // meantime fails with mes.msg.0746 or mes.msg.0747, after the writes above.
        boolean moStatBool = beBsMo.getString("mo_stat").equals(afBsMo.getString("mo_stat"));
        BusinessAssertion.isTrue(moStatBool, messageHelper.getAsFormat("mes.msg.0746", moCode));
        boolean lockBool = beBsMo.getString("is_tf_lock").equals(afBsMo.getString("is_tf_lock"));
        BusinessAssertion.isTrue(lockBool, messageHelper.getAsFormat("mes.msg.0747", moCode));

        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "a");
        logRow.setObject("doc_code", moCode);
        masterDaoHelper.insertImsLog(logRow);
        // The custom save hook runs last, after all built-in writes and the ims log.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masSaveDataForLoadMtrlApi(params));
        // Re-read by the mn_inc that was actually loaded, which is the new carrier after a split.
        DataRow bsMnLpn = getBsMnLpn(drM3BsMnLpn.getLong("mn_inc"));
        params.setObject("bs_mn_lpn", new Params(bsMnLpn));
    }

    /**
     * Vets the first waiting carrier for loading and stores the outcome in params: m3 (its latest
     * order record), is_share, lpn_use, the material names, and the stock and material rows. Every
     * failure throws. Materials of mg_type 2 get messages keyed by material code; others get
     * messages keyed by lot number.
     */
    public void checkWaitFeedList(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "wait_feed_list"}, 3);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable waitFeedList = params.getObject("wait_feed_list", DataTable.class);
        DataRow drM3 = waitFeedList.get(0);

        DataRow bsMo = getBsMo(orgCode, moCode);
        params.setObject("created_date", bsMo.getDate("created_date"));
        DataRow bsMtrl = getBsMtrl(orgCode, mtrlCode);
        boolean mgTypeBool = 2 == bsMtrl.getInt("mg_type");
        String columnMtrl = messageHelper.get("column.mtrl_code");
        // The carrier's latest order record. It supplies the lot number, status and owning order
        // for all checks below.
        DataRow bsMnLpn = getLastBsMnLpn(orgCode, drM3.getString("lpn_id"));
        String lotno = bsMnLpn.getString("lotno");
        boolean moTypeBool = 0 == bsMo.getInt("mo_type"); // 简单生产单
        boolean mtrlCodeBool = !StringUtils.equals(mtrlCode, bsMo.getString("prod_code"));
        String sql = "select 1 from bs_lpn_attr a where lpn_id=:lpn_id and lpnattr_type=1 \n" +
            "and exists(select 1 from bs_mo_rma x where x.org_code=:org_code and x.mo_code=:mo_code \n" +
            "and x.rma_code=a.lpnattr_value)";
        DataRow attrP = DataRowImpl.create();
        attrP.setObject("lpn_id", drM3.getString("lpn_id"));
        attrP.setObject("org_code", orgCode);
        attrP.setObject("mo_code", moCode);
        Boolean aBoolean = masterDaoHelper.hasData(sql, attrP);
        // backBool means the order has mo_type 2 and the carrier has a type-1 attribute equal to
        // one of the order's rma codes. Stock checks are skipped for such a carrier. They are also
        // skipped for a carrier of the order's own product on an order whose mo_type is not 0.
        boolean backBool = 2 == bsMo.getInt("mo_type") && aBoolean;

        // Example: mo_type 1 with a material different from prod_code gets the checks. mo_type 2
        // with a matching rma attribute skips them. mo_type 0 always gets them.
        if (moTypeBool || (mtrlCodeBool && !backBool)) {
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("lpn_id", drM3.getString("lpn_id"));
            DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", checkLpnParams, 1);

            // The stock row must have qlty_stat 2.
            boolean qltyStatBool = 2 == bsLpnStock.getInt("qlty_stat");
            if (mgTypeBool) {
                BusinessAssertion.isTrue(qltyStatBool, checkHelper.getColumnStatNotOptMsg(bsLpnStock, "mtrl_code", "qlty_stat"));
            } else {
                BusinessAssertion.isTrue(qltyStatBool, messageHelper.getAsFormat("mes.msg.1809", mtrlCode, lotno, columnMapHelper.getColumnValueName("qlty_stat", bsLpnStock.getInt("qlty_stat"))));
            }
            //效期小于当前日期，不允许使用:exp_date
            if (bsLpnStock.existsAndNotEmpty("exp_date")) {
                // An expiry date at or before server time rejects the carrier.
                if (bsLpnStock.getDate("exp_date").getTime() <= masterDaoHelper.getServerDateTime().getTime()) {
                    if (mgTypeBool) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0481", columnMtrl, mtrlCode));
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1810", mtrlCode, lotno));
                }
            }
            // is_rc is tested first on the stock row and then on the order record. The
            // order-record message adds the rc_code from bsGetLpnPartRcCode when one is found.
            boolean isRcB = "y".equals(bsLpnStock.getString("is_rc"));
            if (mgTypeBool) {
                BusinessAssertion.isFalse(isRcB, messageHelper.getAsFormat("bs.msg.0480", columnMtrl, mtrlCode));
            } else {
                BusinessAssertion.isFalse(isRcB, messageHelper.getAsFormat("mes.msg.1811", mtrlCode, lotno));
            }
            boolean isRcBool = "y".equals(bsMnLpn.getString("is_rc"));
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            p.setObject("acust_code", bsMo.getObject("cust_code"));
            p.setObject("aprod_code", bsMo.getObject("prod_code"));
            p.setObject("alpn_id", bsMnLpn.getObject("lpn_id"));
            p.setObject("amtrl_code", bsMnLpn.getObject("mtrl_code"));
            p.setNull("amn_code");
            DataRow r = bsService.bsGetLpnPartRcCode(p);
            if (mgTypeBool) {
                if (r.existsAndNotEmpty("rc_code") && isRcBool) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0484", columnMtrl, mtrlCode, r.getString("rc_code")));
                } else if (isRcBool) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480", columnMtrl, mtrlCode));
                }
            } else {
                if (r.existsAndNotEmpty("rc_code") && isRcBool) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2639", mtrlCode, lotno, r.getString("rc_code")));
                } else if (isRcBool) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1811", mtrlCode, lotno));
                }
            }
        }
        String isShare = "n";
        if (bsMo.existsAndNotEmpty("mo_grp")) {
            isShare = checkMnMtrl(mtrlCode, bsMo);
        }
        // The checks from here on apply to every carrier, whichever branch above ran.
        DataRow bsLpnStock = getBsLpnStock(bsMnLpn.getString("lpn_id"));
        int lpnMpStat = bsMnLpn.getInt("lpn_mp_stat");
        String mnCode = bsMnLpn.getString("mn_code");
        // Only status 1 and status 6 (set for diversion) can be loaded.
        boolean mpStatBool = 1 == lpnMpStat || 6 == lpnMpStat;
        if (mgTypeBool) {
            BusinessAssertion.isTrue(mpStatBool, checkHelper.getColumnStatNotOptMsg(bsMnLpn, "mtrl_code", "lpn_mp_stat"));
        } else {
            BusinessAssertion.isTrue(mpStatBool,
                messageHelper.getAsFormat("mes.msg.0490", mtrlCode, lotno, columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat)));
        }

        //收货检入库校验
        boolean rcvBool = "n".equals(bsMnLpn.getString("is_rcv")) && 0 != bsMo.getInt("rcv_type");
        // A carrier not yet received (is_rcv 'n') is refused when the order's receipt type is not
        // 0.
        if (mgTypeBool) {
            BusinessAssertion.isFalse(rcvBool, messageHelper.getAsFormat("mes.msg.0749", columnMtrl, mtrlCode));
        } else {
            BusinessAssertion.isFalse(rcvBool, messageHelper.getAsFormat("mes.msg.0491", mtrlCode, lotno));
        }
        //余量校验
        boolean qtyBool = 1 == lpnMpStat && NumberUtils.lessEqual(bsMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO);
        // An empty carrier is refused only at status 1; a diverted carrier is not checked here.
        if (mgTypeBool) {
            BusinessAssertion.isFalse(qtyBool, messageHelper.getAsFormat("mes.msg.0750", columnMtrl, mtrlCode));
        } else {
            BusinessAssertion.isFalse(qtyBool, messageHelper.getAsFormat("mes.msg.0492", mtrlCode, lotno));
        }

        //校验未出站检
        if (moCode.equals(mnCode) && "y".equals(bsMnLpn.getString("is_out_qc"))) {
            // Outgoing QC is enforced here only when the carrier sits on this very order. save
            // repeats the QC check for every carrier.
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", bsMnLpn, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            if (mgTypeBool) {
                BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("mes.msg.0751", columnMtrl, mtrlCode));
            } else {
                BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("mes.msg.0493", mtrlCode, lotno));
            }
        }
        // flag marks a carrier already aimed at this order: at status 1 on it, or at status 6 with
        // mn_code_t equal to it.
        boolean flag = (1 == lpnMpStat && moCode.equals(mnCode)) ||
            (6 == lpnMpStat && moCode.equals(bsMnLpn.getString("mn_code_t")));

        // A carrier of another order is allowed only when both orders share a non-empty group and
        // checkMnMtrl returned "y". The group is read from the order in mn_code, even at status 6.
        // The message names mn_code for status 1 and mn_code_t otherwise.
        if (!flag) {
            //不是本工单
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", orgCode);
            lpnMoParam.setString("mo_code", mnCode);
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            boolean grpBool = bsMo.existsAndIsEmpty("mo_grp") || !bsMo.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"));
            boolean mpBool = 1 == lpnMpStat;
            if (mgTypeBool) {
                BusinessAssertion.isFalse(grpBool || "n".equals(isShare),
                    messageHelper.getAsFormat("mes.msg.0752", columnMtrl, mtrlCode, mpBool ? mnCode : bsMnLpn.getString("mn_code_t")));
            } else {
                BusinessAssertion.isFalse(grpBool || "n".equals(isShare),
                    messageHelper.getAsFormat("mes.msg.0494", mtrlCode, lotno, mpBool ? mnCode : bsMnLpn.getString("mn_code_t")));
            }
        }

        //校验sku
        if ("y".equals(bsMtrl.getString("is_use_sku")) && params.existsAndNotEmpty("main_code")) {
            // The site SKU comes from wp_code_sku_code, set by checkMtrlCode. Only tag 1 compares
            // SKUs, and a mismatch goes to validateSkuCode, whose outcome decides. Skipped while
            // main_code is unset.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCode);
            dataRow.setObject("mtrl_code", mtrlCode);
            dataRow.setObject("main_code", params.getString("main_code"));

            DataRow crtSkuTag = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            String lpnSkuCode = bsLpnStock.getString("sku_code");
            String wpCodeSkuCode = params.getString("wp_code_sku_code");
            if (crtSkuTag.getInt("tag") == 1) {
                if (!StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
                    DataRow ps = DataRowImpl.create();
                    ps.setString("org_code", orgCode);
                    ps.setString("mo_code", moCode);
                    ps.setString("wp_code", params.getString("wp_code"));
                    ps.setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
                    ps.setString("lpn_sku_code", lpnSkuCode);
                    ps.setString("wp_code_sku_code", wpCodeSkuCode);
                    ps.setString("is_lpn", "n");
                    masUpperFeedCommonService.validateSkuCode(ps);
                }
            }
        }

        // lpn_use "y" lets beforeCheckQty borrow the carrier whole. The carrier must be on another
        // order, shared, at status 1, untouched (lpn_init_qty equal to remain_qty) and without any
        // load record. Example: init 500 and remain 480 give "n", so a quantity is asked for.
        String isUse = "n";
        String getMesMoMtrlLd = "select 1 from mes_mo_mtrl_ld where mn_inc=:mn_inc ";
        boolean mesMoMtrlLd = masterDaoHelper.hasData(getMesMoMtrlLd, bsMnLpn);
        boolean isUseFlag = !moCode.equals(mnCode) && "y".equals(isShare) && 1 == bsMnLpn.getInt("lpn_mp_stat") &&
            NumberUtils.equal(bsMnLpn.getNumeric("lpn_init_qty"), bsMnLpn.getNumeric("remain_qty")) && !mesMoMtrlLd;
        if (isUseFlag) {
            isUse = "y";
        }
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masCheckLpnForLoadMtrlApi(params));
        // m3 is overwritten with the record read here, which beforeCheckQty, checkLdQty and save
        // consume.
        params.setObject("m3", new Params(bsMnLpn));
        params.setString("is_share", isShare);
        params.setString("lpn_use", isUse);
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        params.setObject("bs_lpn_stock_row", new Params(bsLpnStock));
        params.setObject("bs_mtrl_row", new Params(bsMtrl));
    }

    /**
     * Repeats the SKU comparison of checkWaitFeedList on its own, reading the site SKU from
     * bs_mo_mtrlloc without a device filter. Needs bs_mtrl_row and bs_lpn_stock_row from
     * checkWaitFeedList. Materials that do not use SKUs pass without any lookup.
     */
    public void checkSku(DataRow params) {

        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "main_code"}, 3);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String mtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");
        DataRow bsMtrl = params.getObject("bs_mtrl_row", DataRow.class);
        DataRow bsLpnStock = params.getObject("bs_lpn_stock_row", DataRow.class);
        if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n" +
                "and wp_code=:wp_code and mtrl_code=:mtrl_code\n" +
                "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", mtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("main_code", mainCode);
            // Fails with bs.msg.3726 when no position row exists for the main code at this site.
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            BusinessAssertion.isFalse(mtrllocRow == null, messageHelper.getAsFormat("bs.msg.3726", mainCode, wpCode, moCode));
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCode);
            dataRow.setObject("mtrl_code", mtrlCode);
            dataRow.setObject("main_code", mainCode);

            DataRow crtSkuTag = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            String lpnSkuCode = bsLpnStock.getString("sku_code");
            String wpCodeSkuCode = mtrllocRow.getString("sku_code");
            if (crtSkuTag.getInt("tag") == 1) {
                if (!StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
                    DataRow ps = DataRowImpl.create();
                    ps.setString("org_code", orgCode);
                    ps.setString("mo_code", moCode);
                    ps.setString("wp_code", wpCode);
                    ps.setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
                    ps.setString("lpn_sku_code", lpnSkuCode);
                    ps.setString("wp_code_sku_code", wpCodeSkuCode);
                    ps.setString("is_lpn", "n");
                    masUpperFeedCommonService.validateSkuCode(ps);
                }
            }
        }
    }

    /**
     * Latest order record of a carrier. The service takes the a-prefixed parameter names.
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * Bounds the entered load quantity to the range (0, remain_qty of m3]. Example with remain 50:
     * 0 fails the greater-than-zero message, 60 fails the range message showing 0 and 50, and 50
     * passes and later loads the carrier whole.
     */
    public void checkLdQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"ld_qty", "m3"}, 3);
        BigDecimal ldQty = params.getNumeric("ld_qty");
        if (NumberUtils.lessEqual(ldQty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                messageHelper.get("column.ld_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(ldQty)));
        }
        DataRow m3 = params.getObject("m3", DataRow.class);
        BigDecimal remainQty = m3.getNumeric("remain_qty");
        boolean b = NumberUtils.greater(ldQty, BigDecimal.ZERO) && NumberUtils.lessEqual(ldQty, remainQty);
        if (!b) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2",
                messageHelper.get("column.ld_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(ldQty), BigDecimal.ZERO, remainQty));
        }
    }

    /**
     * Builds the waiting-carrier table for the material: carriers on this order at status 1, plus
     * carriers diverted to it (status 6 with mn_code_t). Fails with mes.msg.0748 when the table is
     * empty.
     */
    private DataTable getWaitFeedList(String isShare, String columnName, DataRow params) {
        String isShareSql = "";
        // With sharing, carriers of the same material at status 1 or 6 on other open orders
        // (is_over 'n') in the group are appended. Any mn_inc already listed is skipped. Binds
        // :mo_grp, so params must hold it.
        if ("y".equals(isShare)) {
            // 共用时追加同组其它未结工单上的在站条码
            isShareSql = "union all\n" +
                "select mn_inc,wp_code,wu_code,mtrl_code,main_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n" +
                "from bs_mn_lpn a \n" +
                "where org_code=:org_code  and mn_code<>:mo_code and lpn_mp_stat in(1,6) and mtrl_code=:mtrl_code\n" +
                "and exists(\n" +
                "  select 1 from bs_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code and x.is_over='n' and x.mo_grp=:mo_grp\n" +
                ")\n" +
                "and not exists(\n" +
                "  select 1 from tmp_mn_lpn x where a.mn_inc=x.mn_inc\n" +
                ")  \n";
        }
        // No ORDER BY is given, so the database decides which row comes first, and callers use row
        // 0.
        String sql = "with tmp_mn_lpn as (\n" +
            "  select mn_inc,wp_code,wu_code,mtrl_code,main_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n" +
            "  from bs_mn_lpn\n" +
            "  where org_code=:org_code and mn_code=:mo_code  and lpn_mp_stat=1  and mtrl_code=:mtrl_code \n" +
            "  union all \n" +
            "  select mn_inc,wp_code,wu_code,mtrl_code,main_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id \n" +
            "  from bs_mn_lpn \n" +
            "  where org_code=:org_code  and mn_code_t=:mo_code and lpn_mp_stat=6  and mtrl_code=:mtrl_code\n" +
            "),\n" +
            "tmp_mtrl as (\n" +
            "  select mn_inc,wp_code,wu_code,mtrl_code,main_code,lotno,sku_code,remain_qty,lpn_mp_stat,dev_code,lpn_id\n" +
            "  from tmp_mn_lpn\n" +
            "  " + isShareSql + "\n" +
            ")\n" +
            "select a.*,b.mtrl_name,b.mtrl_desc \n" +
            "from tmp_mtrl a\n" +
            "inner join bs_mtrl b on b.org_code=:org_code and a.mtrl_code=b.mtrl_code";
        // Binds from params, which must carry org_code, mo_code and mtrl_code.
        DataTable dataTable = masterDaoHelper.select(sql, params);

        // Because an empty table fails here, callers that read row 0 always find a row.
        BusinessAssertion.isTrue(dataTable.isNotEmpty(), messageHelper.getAsFormat("mes.msg.0748", columnName, params.getString("mtrl_code")));
        return dataTable;
    }

    /**
     * Logs the new carrier created by a partial load. The quantity is ld_qty against a
     * before-value of 0, and its stock and order rows are attached.
     */
    private void insertNlpnLog(DataRow params, DataRow insertLpnStock, DataRow insertBsMnLpnRow) {
        // 新载具上料
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));// 组织
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");// LPN上料
        bsLogDto.getBody().setObject("lpn_id", insertLpnStock.getObject("lpn_id"));// LPN_ID
        bsLogDto.getBody().setObject("lpn", insertLpnStock.getObject("lpn"));// 条码号
        bsLogDto.getBody().setObject("mtrl_code", insertLpnStock.getObject("mtrl_code"));// 物料编码
        bsLogDto.getBody().setObject("lpn_qty", params.getObject("ld_qty"));// 生产单位数量
        bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);// 生产单位数量更新前
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));// 生产单号

        // 库存批
        DataRow otherLpnStockRow = bsLogDto.add("bs_lpn_stock");
        otherLpnStockRow.addAll(insertLpnStock);
        // 工单载具
        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(insertBsMnLpnRow);

        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Logs the original carrier after a partial load. remain_qty after the split is logged against
     * the value before it, with the updated order fields attached.
     */
    private void insertRlpnLog(DataRow params, DataRow drM3BsMnLpn, DataRow updateBsMnLpn) {
        // 记录日志[原载具记录剩余量]
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", drM3BsMnLpn.getObject("org_code"));// 组织
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");// LPN上料
        bsLogDto.getBody().setObject("lpn_id", drM3BsMnLpn.getObject("lpn_id"));// LPN_ID
        bsLogDto.getBody().setObject("lpn", drM3BsMnLpn.getObject("lpn"));// 条码号
        bsLogDto.getBody().setObject("mtrl_code", drM3BsMnLpn.getObject("mtrl_code"));// 物料编码
        bsLogDto.getBody().setObject("lpn_qty", updateBsMnLpn.getObject("remain_qty"));// 生产单位数量
        bsLogDto.getBody().setObject("lpn_qty_bf", drM3BsMnLpn.getObject("remain_qty"));// 生产单位数量更新前
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));// 生产单号
        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Inserts the new carrier's order record by copying every field of the original. Identity,
     * issue, return, binding, loading, diversion and check fields are then reset. lpn_init_qty and
     * remain_qty both become q.
     */
    private void insertBsMnLpn(DataRow params, DataRow drM3BsMnLpn, DataRow insertLpnStock, DataRow insertBsMnLpnRow, BigDecimal q) {

        insertBsMnLpnRow.addAll(drM3BsMnLpn);
        // A fresh mn_inc separates the new row from the original. Later steps re-read and log the
        // load by this value.
        insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));// 工单载具流水号
        insertBsMnLpnRow.setObject("org_code", params.getObject("org_code"));// 组织
        insertBsMnLpnRow.setObject("mn_code", params.getObject("mo_code"));// 生产工单号
        insertBsMnLpnRow.setObject("mn_src_type", 2);// 领料来源
        insertBsMnLpnRow.setObject("mn_out_by", params.getObject("user_code"));// 领料人员工号
        insertBsMnLpnRow.setObject("mn_out_date", params.getObject("now"));// 领料时间
        insertBsMnLpnRow.setObject("lpn_id", insertLpnStock.getObject("lpn_id"));// LPN_ID
        insertBsMnLpnRow.setObject("lpn", insertLpnStock.getObject("lpn"));// 条码号
        insertBsMnLpnRow.setObject("lpn_init_qty", q);// 载具单位初始量
        insertBsMnLpnRow.setObject("remain_qty", q);// 母条码余量
        insertBsMnLpnRow.setObject("bk_qty", BigDecimal.ZERO);// 总回库量
        insertBsMnLpnRow.setNull("bk_by");// 回库人员工号
        insertBsMnLpnRow.setNull("bk_date");// 回库时间
        insertBsMnLpnRow.setObject("lbk_qty", BigDecimal.ZERO);// 最后回库量
        insertBsMnLpnRow.setObject("bk_type", 0);// 回库类型
        insertBsMnLpnRow.setNull("in_store_code");
        insertBsMnLpnRow.setObject("userrt_initqty", BigDecimal.ZERO);// 自用初始量
        insertBsMnLpnRow.setObject("overbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("is_bind", "n");// 是否允许绑定 y:是 n:否
        insertBsMnLpnRow.setNull("feeder_code");// FEEDER_CODE
        insertBsMnLpnRow.setNull("bind_by");// 绑定人员工号
        insertBsMnLpnRow.setNull("bind_date");// 绑定时间
        insertBsMnLpnRow.setNull("unbind_by");// 解绑人员工号
        insertBsMnLpnRow.setNull("unbind_date");// 解绑时间
        insertBsMnLpnRow.setNull("ld_by");// 上料人员工号
        insertBsMnLpnRow.setNull("ld_date");// 上料时间
        insertBsMnLpnRow.setObject("lld_qty", BigDecimal.ZERO);// 最近一次上料量
        insertBsMnLpnRow.setNull("ud_by");// 下料人员工号
        insertBsMnLpnRow.setNull("ud_date");// 下料时间
        insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO); // 最近一次下料量
        insertBsMnLpnRow.setNull("mn_code_t"); // 可挪用至工单号
        insertBsMnLpnRow.setNull("wp_code_t"); // 可挪用至作业站点
        insertBsMnLpnRow.setNull("pl_code_t"); // 可挪用至产线
        insertBsMnLpnRow.setNull("dev_code_t"); // 可挪用至设备
        insertBsMnLpnRow.setNull("wu_code_t"); // 可挪用至作业单元
        insertBsMnLpnRow.setNull("sub_code_t"); // 可挪用至子设备
        insertBsMnLpnRow.setNull("pos_code_t"); // 可挪用至飞达
        insertBsMnLpnRow.setObject("mp_stat_t", 0); // 可挪用至状态
        insertBsMnLpnRow.setString("is_auto_bind", "n");
        insertBsMnLpnRow.setString("is_check_qty", "n");
        insertBsMnLpnRow.setNull("check_cause");

        insertBsMnLpnRow.setString("is_online_check", "n");
        insertBsMnLpnRow.setNull("online_check_by");
        insertBsMnLpnRow.setNull("online_check_date");
        insertBsMnLpnRow.setNull("tf_code");
        insertBsMnLpnRow.setInt("tf_m_stat", 0);
        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);
        // Runs after the insert, once the new mn_inc exists.
        copyBsMnLpnQcFromLpnToNewLpn(drM3BsMnLpn, insertBsMnLpnRow);
    }

    /**
     * Copies the QC row of the original order record to the new one, so outgoing-QC checks on the
     * new record find the same QC state.
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        // Gives null when the original has no QC row, and then nothing is copied.
        DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0);
        if (null != tmpRow) {
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc")); // 更新mn_inc
            masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }
    }

    /**
     * Takes q off the original carrier: remain_qty drops by q and bk_qty rises by q, with return
     * type 5 and the current user and time. Example: remain 100, bk_qty 0 and q 30 give remain 70
     * and bk_qty 30.
     */
    private void updateBsMnLpn(DataRow params, DataRow drM3BsMnLpn, DataRow updateBsMnLpn, BigDecimal q) {
        // 按数量上料
        updateBsMnLpn.setObject("bk_qty", NumberUtils.add(drM3BsMnLpn.getNumeric("bk_qty"), q));// 总回库量 原值+q
        updateBsMnLpn.setObject("bk_by", params.getObject("user_code"));// 回库人员工号 参数
        updateBsMnLpn.setObject("bk_date", params.getObject("now"));// 回库时间 参数
        updateBsMnLpn.setObject("bk_type", 5);// 5:上下料
        updateBsMnLpn.setObject("remain_qty", NumberUtils.subtract(drM3BsMnLpn.getNumeric("remain_qty"), q));// 母条码余量 原值-q
        // The old_ entries carry the values read earlier and go to updateTable together with the
        // new ones.
        updateBsMnLpn.setObject("old_bk_qty", drM3BsMnLpn.getObject("bk_qty"));
        updateBsMnLpn.setObject("old_bk_by", drM3BsMnLpn.getObject("bk_by"));
        updateBsMnLpn.setObject("old_bk_date", drM3BsMnLpn.getObject("bk_date"));
        updateBsMnLpn.setObject("old_bk_type", drM3BsMnLpn.getObject("bk_type"));
        updateBsMnLpn.setObject("old_remain_qty", drM3BsMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", drM3BsMnLpn.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
    }

    /**
     * Inserts the new carrier's stock row as a copy of the original, with a new UUID lpn_id,
     * loc_stat 2, lpn_qty 0 and no shelf or external LPN. The original's attributes are then
     * copied to it.
     */
    private void insertBsLpnStock(DataRow bsLpnStockRow, DataRow insertLpnStock) {
        insertLpnStock.addAll(bsLpnStockRow);
        insertLpnStock.setObject("lpn_id", uuidHelper.next());// 将原LPN库存批复制到新LPN
        insertLpnStock.setObject("loc_stat", 2);// 状态 2:在工单上
        insertLpnStock.setObject("lpn_qty", BigDecimal.ZERO);// 数量
        insertLpnStock.setNull("storeloc_code");// 货架
        insertLpnStock.setNull("ext_lpn"); // 外部LPN
        masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);
        // Copying the attributes lets lpn_id-based attribute lookups, such as the rma attribute
        // test in checkWaitFeedList, find the same values for the new carrier.
        copyBsLpnAttr(bsLpnStockRow.getString("lpn_id"), insertLpnStock.getString("lpn_id"));
    }

    /**
     * Each attribute row of the original is reinserted under the new lpn_id. When there are no
     * rows, nothing is inserted.
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n" +
            " where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);

        tmpTable.forEach(x -> {
            x.setString("lpn_id", newLpnId);
            masterDaoHelper.insertTable("bs_lpn_attr", x);
        });
    }

    /**
     * Updates wp_ld_stat on this order's open progress rows for the site and unit after a load.
     * Only rows not yet transferred (tf_date null) are taken, in load state 0 or 2, with site and
     * order states 1, 2, 3 or 5.
     */
    private void updateBsMoProgWp(DataRow params) {
        // 处理上料关联的工单上料标识(更新bs_mo_prog_wp.wp_ld_stat，判断物料是否有未完成的上料)
        String sql = " select b.seq,b.wp_ld_stat from bs_mo_tpwp a \n" +
            "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n" +
            "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
            "where a.org_code=:org_code and a.wp_code=:wp_code \n" +
            "  and b.wu_code=:wu_code \n" +
            "  and a.mo_code=:mo_code and b.wp_ld_stat in (0,2)\n" +
            " and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        DataTable dsWpLd = masterDaoHelper.select(sql, params);
        if (dsWpLd.isNotEmpty()) {
            // Counts the required positions at the site that still have no active load record in
            // the last 180 days. Required means mtrl_spcl 1, 4 or 5, load-controlled, and
            // scheduled on this unit without cancellation.
            sql = " select count(1) cn \n" +
                "from bs_mo_mtrlloc a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "  left join bs_mo_tpwp c on a.org_code=c.org_code and a.mo_code=c.mo_code and a.wp_code=c.wp_code \n" +
                "  left join bs_mo_sched_wp d on c.mo_tpwp_id=d.mo_tpwp_id and d.wu_code = :wu_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code  and a.wp_code=:wp_code\n" +
                "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n' and d.is_cancel='n'\n" +
                "  and not exists(select 1 from mes_mo_mtrl_ld x \n" +
                "    where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                "    and a.main_code=x.main_code and a.wp_code=x.wp_code and x.ld_stat=1 and x.ld_date >=:date\n" +
                "    and a.dev_code=x.dev_code and d.wu_code=x.wu_code) ";
            // The 180-day bound matches the lower date bound used by selectUpperFeedDetail.
            params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow dataRow = masterDaoHelper.selectOne(sql, params);
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", params.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", params.getObject("mo_code"));
            // Example: a count of 0 means every required position is loaded, so all found rows
            // become 1. A count of 2 means some are still open, so rows at 0 become 2.
            if (dataRow.getLong("cn") == 0L) {
                // One update row is reused for every progress row. Each pass overwrites the new
                // value and the old_ values before calling the update.
                dsWpLd.forEach(row -> {
                    updateBsMoProgWp.setObject("wp_ld_stat", 1);
                    updateBsMoProgWp.setObject("old_wp_ld_stat", row.getObject("wp_ld_stat"));
                    updateBsMoProgWp.setObject("old_seq", row.getObject("seq"));
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                });
            } else {
                // Rows already at 2 are filtered out, so only rows still at 0 are written.
                dsWpLd.stream().filter(row -> 0 == row.getInt("wp_ld_stat")).forEach(row -> {
                    updateBsMoProgWp.setObject("wp_ld_stat", 2);
                    updateBsMoProgWp.setObject("old_wp_ld_stat", row.getObject("wp_ld_stat"));
                    updateBsMoProgWp.setObject("old_seq", row.getObject("seq"));
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                });
            }
        }
    }

    /**
     * Inserts the load record (mes_mo_mtrl_ld) for the carrier and decides whether load inspection
     * (is_ld_qc) is needed. Position data comes from the carrier's order record, re-read after
     * updateBsMnLpnByLpn. Zeroed counters and a new ld_inc from the sequence complete the record.
     */
    private void insertMesMoMtrlIdByLpn(DataRow dsMnLpnLast, DataRow p, DataRow params, DataRow bsLpnStockRow, BigDecimal q) {
        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class); // 原工单
        // Re-read so the record takes the site position and remain_qty just written. ld_qty and
        // remain_qty both end up as the loaded quantity.
        DataRow bsMnLpn = getBsMnLpn(dsMnLpnLast.getLong("mn_inc"));
        p.setObject("mn_inc", bsMnLpn.getObject("mn_inc"));
        p.setObject("org_code", bsMnLpn.getObject("org_code"));
        p.setObject("mo_code", bsMnLpn.getObject("mn_code")); // Mn_Code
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
        String orgCode = bsMnLpn.getString("org_code");
        String phaseCode = params.getString("phase_code");
        // 上料检种类
        String mesPrmValue = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0002", false);
        // Phase parameter mesp0002 lists the inspection kinds. Kind 2 inspects every load. Kind 1
        // inspects a load whose remainder differs from the stock's init_lqty. Kind 3 inspects
        // materials flagged is_ld_qc. Example: kind 1 with remain 30 and init_lqty 100 sets "y".
        boolean allBool = BsUtils.includeElement(mesPrmValue, 2);
        if (allBool) {
            p.setObject("is_ld_qc", "y");
        }
        boolean bulkBool = BsUtils.includeElement(mesPrmValue, 1);
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"), bsLpnStockRow.getNumeric("init_lqty"));
        if (bulkBool && qtyBool) {// 上料检种类散料检:散料条件
            p.setObject("is_ld_qc", "y");
        }
        boolean appointBool = BsUtils.includeElement(mesPrmValue, 3);
        DataRow bsMtrl = getBsMtrl(bsMnLpn.getString("org_code"), bsMnLpn.getString("mtrl_code"));
        if (appointBool && "y".equals(bsMtrl.getString("is_ld_qc"))) {
            p.setObject("is_ld_qc", "y");
        }
        // Later rules override earlier ones. A last record at status 6, or an automatic load
        // (is_auto_ld 'y'), forces "n" whatever the inspection kinds said.
        if (6 == dsMnLpnLast.getInt("lpn_mp_stat")) { // 挪用
            p.setObject("is_ld_qc", "n");
        }

        if (params.existsAndNotEmpty("is_auto_ld") && "y".equals(params.getString("is_auto_ld"))) { // 自动上料
            p.setObject("is_ld_qc", "n");
        }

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

    /**
     * Marks the carrier record loaded (status 2), with q as both remain_qty and last load
     * quantity. It moves the carrier to the site position from bs_mo_mtrlloc and to the unit in
     * params. is_cmp_sku becomes "y" only when the position has an SKU. The old_ entries carry
     * every prior value from dataRow.
     */
    private void updateBsMnLpnByLpn(DataRow dataRow, DataRow in, DataRow params, BigDecimal q) {
        in.setObject("lpn_mp_stat", 2);
        in.setObject("remain_qty", q);
        in.setObject("lld_qty", q);
        in.setObject("ld_by", params.getObject("user_code"));// 工号
        in.setObject("ld_date", params.getObject("now"));// 上料时间
        DataRow bsMoMtrlloc = getBsMoMtrlloc(params);
        in.setObject("wp_code", bsMoMtrlloc.getObject("wp_code"));
        in.setObject("dev_code", bsMoMtrlloc.getObject("dev_code"));
        in.setObject("sub_code", bsMoMtrlloc.getObject("sub_code"));
        in.setObject("pos_code", bsMoMtrlloc.getObject("pos_code"));
        in.setObject("is_main", bsMoMtrlloc.getObject("is_main"));
        in.setObject("main_code", bsMoMtrlloc.getObject("main_code"));
        in.setObject("dosage", bsMoMtrlloc.getObject("dosage"));
        in.setObject("pos_type", bsMoMtrlloc.getObject("pos_type"));
        in.setObject("sku_code", bsMoMtrlloc.getObject("sku_code"));
        in.setObject("is_cmp_sku", bsMoMtrlloc.existsAndNotEmpty("sku_code") ? "y" : "n");
        in.setObject("wu_code", params.getObject("wu_code"));
        in.setObject("mp_stat_t", 0);
        in.setObject("old_lpn_mp_stat", dataRow.getObject("lpn_mp_stat"));
        in.setObject("old_remain_qty", dataRow.getObject("remain_qty"));
        in.setObject("old_lld_qty", dataRow.getObject("lld_qty"));
        in.setObject("old_ld_by", dataRow.getObject("ld_by"));
        in.setObject("old_ld_date", dataRow.getObject("ld_date"));
        in.setObject("old_wp_code", dataRow.getObject("wp_code"));
        in.setObject("old_dev_code", dataRow.getObject("dev_code"));
        in.setObject("old_sub_code", dataRow.getObject("sub_code"));
        in.setObject("old_pos_code", dataRow.getObject("pos_code"));
        in.setObject("old_is_main", dataRow.getObject("is_main"));
        in.setObject("old_main_code", dataRow.getObject("main_code"));
        in.setObject("old_dosage", dataRow.getObject("dosage"));
        in.setObject("old_pos_type", dataRow.getObject("pos_type"));
        in.setObject("old_sku_code", dataRow.getObject("sku_code"));
        in.setObject("old_is_cmp_sku", dataRow.getObject("is_cmp_sku"));
        in.setObject("old_wu_code", dataRow.getObject("wu_code"));
        in.setObject("old_mp_stat_t", dataRow.getObject("mp_stat_t"));
        in.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", in);
    }

    /**
     * Logs the load event for the carrier, attaching the updated order fields and the non-empty
     * fields of the load record. The stock quantity is logged with the same before and after
     * value, since loading leaves lpn_qty unchanged.
     */
    private void insertMtrlLogByLpn(DataRow bsLpnStockRow, DataRow params, DataRow updateBsMnLpn, DataRow insertMtrlId) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));// 组织
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");// 物料上料
        bsLogDto.getBody().setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));// LPN_ID
        bsLogDto.getBody().setObject("lpn", bsLpnStockRow.getObject("lpn"));// 条码号
        bsLogDto.getBody().setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));// 物料编码
        bsLogDto.getBody().setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty")); // 数量
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStockRow.getObject("lpn_qty"));// 数量更新之前
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));// 生产单号

        // 工单载具
        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);

        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));

        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Reads a carrier's order record by mn_inc with check type 3, passed in model_code form.
     */
    private DataRow getBsMnLpn(Long mnInc) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mn_lpn");
        in.setObject("mn_inc", mnInc);
        in.setLong("check_type", 3L);
        return checkHelper.checkData(in);
    }

    /**
     * Finds the site position for the material and main code, turning a null sub-device, position
     * or device into "-". A real dev_code narrows the search; with none or "-", the position of
     * any device may be returned. Fails with bs.msg.2629 when nothing matches.
     */
    public DataRow getBsMoMtrlloc(DataRow params) {
        StringBuilder querySql = new StringBuilder();
        String sql = "select \n" +
            "  case when sub_code is null then N'-' else sub_code end sub_code,\n" +
            "  case when pos_code is null then N'-' else pos_code end pos_code,\n" +
            "  case when dev_code is null then N'-' else dev_code end dev_code,\n" +
            "  wp_code,is_main,main_code,dosage,pos_type,sku_code , pole_value \n" +
            "from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code\n" +
            " and wp_code = :wp_code and mtrl_code = :mtrl_code and main_code = :main_code\n";
        querySql.append(sql);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("wp_code", params.getString("wp_code"));
        p.setString("mtrl_code", params.getString("mtrl_code"));
        p.setString("main_code", params.getString("main_code"));

        if (params.existsAndNotEmpty("dev_code") && !"-".equals(params.getString("dev_code"))) {
            p.setString("dev_code", params.getString("dev_code"));
            querySql.append("and dev_code = :dev_code\n");
        }
        DataRow dataRow = masterDaoHelper.selectOne(querySql.toString(), p);
        BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("bs.msg.2629", params.getString("mtrl_code"), params.getString("wp_code"), params.getString("mo_code")));
        return dataRow;
    }

    /**
     * Stock row of a carrier, looked up by lpn_id with check type 5.
     */
    private DataRow getBsLpnStock(String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        return checkHelper.checkData("bs_lpn_stock", p, 5L);
    }

    /**
     * Returns "y" when the material may be taken from sibling orders in the order's group, else
     * "n". The order must have a bs_mn_mtrl row for the material.
     */
    private String checkMnMtrl(String mtrlCode, DataRow bsMo) {
        String orgCode = bsMo.getString("org_code");
        String moCode = bsMo.getString("mo_code");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mo_code", moCode);
        mtrlParam.setString("mtrl_code", mtrlCode);
        String sql = "select tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
        DataRow bsMnMtrl = masterDaoHelper.selectOne(sql, mtrlParam);
        BusinessAssertion.isTrue(bsMnMtrl != null, messageHelper.getAsFormat("smt.msg.0507", mtrlCode, moCode));
        int prmValue = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", false);
        // Example: bsp0001 at 0 with tn_qty 0 fails with smt.msg.0509. Any other bsp0001 value
        // skips this test.
        boolean assignFlag = prmValue == 0 && NumberUtils.equal(bsMnMtrl.getNumeric("tn_qty"), BigDecimal.ZERO);
        BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", mtrlCode, moCode));
        // Finds the latest carrier (highest mn_inc) of this material at status 1 or 6 on any order
        // of the group, this one included. If there is none, the answer is "n". Otherwise the
        // common service decides sharing between this order and that carrier's order.
        sql = "select mn_code from bs_mn_lpn\n" +
            "where org_code =:org_code and mn_code in (select mo_code from bs_mo where org_code =:org_code and mo_grp =:mo_grp) \n" +
            "and mtrl_code =:mtrl_code and lpn_mp_stat in (1, 6) order by mn_inc desc";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMo.getString("org_code"));
        dataRow.setString("mo_grp", bsMo.getString("mo_grp"));
        dataRow.setString("mtrl_code", mtrlCode);
        DataRow dsMo = masterDaoHelper.selectOne(sql, dataRow);
        if (dsMo != null) {
            DataRow grpParam = DataRowImpl.create();
            grpParam.setString("aorg_code", orgCode);
            grpParam.setString("amtrl_code", mtrlCode);
            grpParam.setString("fm_mo_code", moCode);
            grpParam.setString("to_mo_code", dsMo.getString("mn_code"));
            return masUpperFeedCommonService.masGetMtrlIsShareInGrp(grpParam);
        } else {
            return "n";
        }
    }

    /**
     * Material row for the org and code, read with the check type given here. save, checkMtrlCode
     * and checkWaitFeedList all use it.
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 524297L);
    }

    /**
     * Returns the order's bs_mo_mas row. It uses check type 0, the same type that getBsMoSched and
     * copyBsMnLpnQcFromLpnToNewLpn use before testing their result for null.
     */
    public DataRow getWcAndTeamCode(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_mas", p, 0L);
    }
}
