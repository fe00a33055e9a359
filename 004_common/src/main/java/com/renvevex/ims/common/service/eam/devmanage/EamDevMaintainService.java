/*
 * Runs the device spot-check (uk_cyc_type 1) and maintenance (uk_cyc_type 2) workflow: it lists an
 * organisation's open check headers, resolves a scanned device to one header and its item list,
 * records each item's result, and finally closes the header and updates the device. The usual
 * order is queryEamUkHd or queryEamUkHdByPage, then checkScanCode, which fills ds_item and
 * cur_item into the params row. Then startAndExcuteMaintain or doBatchPass runs for each item and
 * advances cur_item, and last comes checkBeforeSaveUkHd, whose returned rows are passed to
 * saveUkHd. State between calls travels in the params DataRow the caller sends back each time
 * (uk_hd_table, this_uk_hd_table, ds_item, cur_item, all_dt_done, uk_rs). Header and device
 * updates made here are written to the log through insertLog.
 */
package com.renvevex.ims.common.service.eam.devmanage;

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
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 点检(ukcyc_type=1)与保养(ukcyc_type=2)会话部分
 *
 */
public class EamDevMaintainService extends BaseService {
    /**
     * Turns coded column values such as uk_cyc_type, uk_rs and uk_mtd into display names for the
     * messages built below.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Reads the device's mo_eam row, picks the device's new state, and creates the quality-check,
     * repair and rework documents and the exception record when a header is saved.
     */
    @Autowired
    private EamDevSpotCheckService eamDevSpotCheckService;
    /**
     * Used only by updateUkhdRow to write the document change log for the closed header.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the cycle-timeout check that checkBeforeSaveUkHd runs before a header may be saved.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;
    /**
     * Saves the attachments of the current item during startAndExcuteMaintain.
     */
    @Autowired
    private EamUkComService eamUkComService;

    /**
     * 日常点检维护表
     */
    public static final String UK_HD_TABLE = "uk_hd_table";
    /**
     * 日常点检子表
     */
    public static final String UK_DT_TABLE = "uk_dt_table";
    /**
     * Key for the caller-held page of headers still waiting to be processed; dealDataAfterSaveUkHd
     * removes each finished header from it and refills it from queryEamUkHdByPage when it runs
     * empty, while UK_HD_TABLE holds only the header currently shown.
     */
    public static final String THIS_UK_HD_TABLE = "this_uk_hd_table";

    /**
     * 查询当前设备需要点检或保养的明细
     *
     * @param params 参数
     * @return 结果
     */
    public DataRow queryEamUkHd(DataRow params) {
        // Only org_code is mandatory; every other filter is optional and is applied by
        // combQueryEamHdSqlAndParam.
        checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);

        // Shares its SQL with queryEamUkHdByPage, so both list the same headers; this variant
        // returns every matching row, sorted by the order by clause the builder appends.
        DataRow combRet = this.combQueryEamHdSqlAndParam(params);
        String sql = combRet.getString("sql");
        DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
        DataTable dateTable = this.masterDaoHelper.select(sql, sqlParam);

        DataRow result = DataRowImpl.create();
        result.setObject(UK_HD_TABLE, dateTable);
        return result;
    }

    /**
     * 点检保养设备点检明细查询(主表) 滚动翻页，按uk_stat降序
     */
    public DataRow queryEamUkHdByPage(DataRow params) {
        // Same validation as queryEamUkHd, since both run the same builder.
        checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
        DataRow combRet = this.combQueryEamHdSqlAndParam(params);
        String sql = combRet.getString("sql");
        DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
        // The page is fixed at page 1 with 50 rows; more rows are fetched only when
        // dealDataAfterSaveUkHd finds the held list empty and calls this again.
        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo(1);
        pageConfig.setPageSize(50);
        // Descending uk_stat puts headers in execution (2) ahead of not-started ones (1, then 0),
        // because states 3 and 4 are already filtered out by the SQL.
        pageConfig.setOrderBy("xx.uk_stat desc");
        // The named parameters (:org_code, :date1, :date2 and the optional filters) are copied
        // into the page configuration's parent row so the paged select can bind them.
        pageConfig.getParentRow().addAll(sqlParam);
        DataTable dateTable = this.masterDaoHelper.select(sql, pageConfig);

        DataRow result = DataRowImpl.create();
        result.setObject(UK_HD_TABLE, dateTable);
        return result;
    }

    private DataRow combQueryEamHdSqlAndParam(DataRow params) {
        DataRow combRet = DataRowImpl.create();

        // Keeps headers with eam_model_src 1, uk_rs 0 and uk_stat other than 3 or 4. Spot checks
        // must also have uk_pbdate in [date1, date2). For other cycle types, AND binds before OR,
        // so a row passes when (plan_type 1 and uk_stat not 0) or plan_type 2. The inner joins
        // drop headers whose model or device has no bs_dev_md or bs_dev row. ref_code and
        // eam_model_code are also returned as dev_code and dmd_code for the lookups in
        // checkScanCode.
        String sql = ""
                + " select a.global_id,a.org_code,a.uk_code,a.uk_cyc_type,a.ref_code,a.eam_model_code,a.uk_pbdate,a.uk_pedate,\n"
                + "   a.rk_pbdate,a.rk_pedate,a.uk_user,a.uk_rs,a.pir,a.pre_day,a.uk_stat,a.stop_ts,a.stop_pts,a.is_sick,a.plan_type,a.eam_model_src,a.remark,\n"
                + "   a.ref_code dev_code,a.eam_model_code dmd_code,b.dmd_name,b.dmd_type,c.dev_name,ims_org.org_name \n"
                + "from eam_uk_hd a\n"
                + "  inner join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code \n"
                + "  inner join bs_dev c on a.org_code=c.org_code and a.ref_code=c.dev_code\n"
                + "  left join ims_org on a.org_code = ims_org.org_code\n"
                + "where a.org_code=:org_code\n"
                + "and a.eam_model_src=1\n"
                + "and a.uk_rs=0\n"
                + "and a.uk_stat not in (3,4)\n"
                + "and 1=case when a.uk_cyc_type=1 then \n"
                + "         case when a.uk_pbdate >=:date1 and a.uk_pbdate<:date2   then 1 else 0 end \n"
                + "  when (a.plan_type=1 and a.uk_stat<>0 or a.plan_type=2) then 1 \n"
                + "        else 0 end\n";
        // The fixed SQL is extended with optional filters below; every appended fragment starts
        // with "and", since the base text already ends in a where clause.
        StringBuilder strBuil = new StringBuilder(sql);

        DataRow sqlParam = DataRowImpl.create();
        // The cycle-type filter is added only when the caller sends a non-empty uk_cyc_type, so
        // without it spot checks and maintenance headers are listed together.
        if (params.existsAndNotEmpty("uk_cyc_type")) {
            strBuil.append(" and a.uk_cyc_type=:uk_cyc_type \n");
            sqlParam.setInt("uk_cyc_type", params.getInt("uk_cyc_type"));
        }
        // A line code is used alone only when no process code is given. A device matches if its
        // own pl_code equals the line, or if bs_pl_dev links it to that line.
        if (params.notExistsOrIsEmpty("pt_code") && params.existsAndNotEmpty("pl_code")) {
            //按工段查询
            strBuil.append("and ( c.pl_code=:pl_code "
                    + "   or exists(\n"
                    + "   select 1 \n"
                    + "   from bs_pl_dev x \n"
                    + "   inner join bs_pl y on x.org_code=y.org_code and x.pl_code=y.pl_code \n"
                    + "   where a.org_code=x.org_code and c.dev_code=x.dev_code\n"
                    + "   and y.pl_code=:pl_code\n"
            );
            // Closes both the exists subquery and the outer parenthesis opened by the fragment
            // above, so the or stays inside this filter.
            strBuil.append("))\n");
            sqlParam.setString("pl_code", params.getString("pl_code"));
        } else if (params.existsAndNotEmpty("pt_code")) {
            //按工序查询
            strBuil.append("and (c.pt_code=:pt_code\n"
                    + "   or exists(\n"
                    + "   select 1 \n"
                    + "   from bs_pl_dev x \n"
                    + "   inner join bs_pl y on x.org_code=y.org_code and x.pl_code=y.pl_code \n"
                    + "   where a.org_code=x.org_code and c.dev_code=x.dev_code\n"
                    + "   and y.pt_code=:pt_code\n"
            );
            // With a process code, the line narrows only the exists branch. For pt_code P1 and
            // pl_code L1, a device whose own pt_code is P1 matches on any line, while a device
            // linked through bs_pl_dev matches only through line L1 belonging to P1.
            if (params.existsAndNotEmpty("pl_code")) {
                strBuil.append("and y.pl_code=:pl_code\n");
                sqlParam.setString("pl_code", params.getString("pl_code"));
            }
            strBuil.append("))\n");
            // pt_code is bound after the optional line clause, but named binding makes the order
            // of setString calls irrelevant.
            sqlParam.setString("pt_code", params.getString("pt_code"));
        }

        // The order by must be appended after all optional filters, otherwise the "and" fragments
        // would follow it and break the statement.
        strBuil.append(" order by a.uk_stat desc ");

        // Copies org_code from the request into the bind row, matching :org_code in the base where
        // clause.
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code"});

        // The spot-check date window is based on the database server time rather than the JVM
        // clock; date1 is beforeOfDay(now, 180) and date2 is afterOfDay(now, 1).
        sqlParam.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        sqlParam.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

        // The SQL and its bind row are returned as a pair, so queryEamUkHd can run a plain select
        // and queryEamUkHdByPage a paged one on the same text.
        combRet.setString("sql", strBuil.toString());
        combRet.setObject("sql_param", sqlParam);
        return combRet;
    }

    /**
     * 查询日常点检保养明细
     *
     * @param params 参数
     * @return 结果
     */
    public DataRow queryEamUkDt(DataRow params) {
        // Both keys are mandatory because the select below binds both.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code"}, 3L);
        // Items come back ordered by seq; checkScanCode numbers deal_seq in this order, and
        // dealDataAfterPjMaintain steps through items by that number.
        String sql = " select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark,created_by,created_date,updated_by,updated_date"
                + " from eam_uk_dt where org_code=:org_code and uk_code=:uk_code order by seq";

        DataRow sqlParam = DataRowImpl.create();
        // Only org_code and uk_code are copied, so any other values in params cannot leak into the
        // bind row.
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code", "uk_code"});

        DataTable dateTable = this.masterDaoHelper.select(sql, sqlParam);

        DataRow result = DataRowImpl.create();
        result.setObject(UK_DT_TABLE, dateTable);
        return result;
    }

    /**
     * 选择查询出的第一条数据并set给params
     */
    public void setSelectUkRowParams(DataRow params) {
        // Expects UK_HD_TABLE to be present in params; an empty table fails the assertion with the
        // common no-data message.
        DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
        BusinessAssertion.isFalse(ukHdTable.isEmpty(), messageHelper.get("common.not.data.operator"));
        DataRow ukHdRow = ukHdTable.get(0);
        // Writes the first listed header's uk_code into params, so a later checkScanCode prefers
        // that header for the scanned device.
        BsUtils.setColumnCodeAndValueFromRow(params, ukHdRow, new String[]{"uk_code"});
    }

    /**
     * Validates a scanned device against the open headers, picks the header to work on, loads its
     * items and chooses the first unconfirmed item as cur_item.
     */
    public void checkScanCode(DataRow params) {
        // uk_code is required even though the chosen header may differ from it when the device has
        // no open header with that code.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "dev_code"}, 3L);
        String devCode = params.getString("dev_code");
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", params.getString("org_code"));
        devParam.setString("dev_code", params.getString("dev_code"));
        // The allowed dev_stat values 1, 2 and 3 are passed to checkData under this key together
        // with the device's org and code.
        devParam.setObject("_stat_values_in_dev_stat", Arrays.asList(1, 2, 3));

        DataRow devRow = checkHelper.checkData("bs_dev", devParam, 16425L);

        //查询所有的点检维护主表
        DataTable allUkHdTable = this.queryEamUkHd(params).getObject(UK_HD_TABLE, DataTable.class);
        // Runs the same header query with the caller's filters and keeps the device's own rows; if
        // none are left, the scan fails with eam.msg.0417 naming the device.
        List<DataRowImpl> curDevUkList = allUkHdTable.stream().filter(e -> devCode.equals(e.getString("dev_code"))).collect(Collectors.toList());
        if (curDevUkList == null || 0 == curDevUkList.size()) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0417", devCode));
        }

        DataRow curUkRow = null;
        // Prefers the header named in params. Otherwise it falls back to the device's first row,
        // which is an executing header if the device has one, because the list is sorted by
        // uk_stat descending.
        Optional<DataRowImpl> ukOpt = curDevUkList.stream().filter(e -> params.getString("uk_code").equals(e.getString("uk_code"))).findFirst();
        if (ukOpt.isPresent()) {
            curUkRow = ukOpt.get();
        } else {
            //保底逻辑：如果传过来的uk_code在未完成点检表中找不到，则拿设备第一条
            curUkRow = curDevUkList.get(0);
        }

        //检查设备状态
        int devStat = devRow.getInt("dev_stat");
        int ukStat = curUkRow.getInt("uk_stat");
        // Rejects a header that is not executing while the device is in maintenance. For example,
        // dev_stat 3 with uk_stat 1 sets flag1, while dev_stat 3 with uk_stat 2 does not.
        boolean flag1 = devStat == 3 && ukStat != 2;

        //设备状态不为1、2时，单据状态不能为0、1
        boolean flag2 = !Arrays.stream(new Integer[]{1, 2}).anyMatch(item -> item == devStat) && Arrays.stream(new Integer[]{0, 1}).anyMatch(item -> item == ukStat);
        // flag2 rejects a header in state 0 or 1 unless the device is in state 1 or 2. For
        // example, dev_stat 3 with uk_stat 2 passes both checks, and dev_stat 3 with uk_stat 0
        // fails both.
        BusinessAssertion.isFalse(flag1 || flag2, checkHelper.getColumnStatNotOptMsg(devRow, "dev_code", "dev_stat"));

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", devRow.getString("dmd_code"));
        // The item lookup needs uk_code and uk_cyc_type from the chosen header and the model code
        // from the device row, because queryUkDtOfUkHd may fall back to the model's template
        // items.
        BsUtils.setColumnCodeAndValueFromRow(p, curUkRow, new String[]{"uk_code", "uk_cyc_type"});
        //根据设备型号检查
        DataTable dsItem = this.queryUkDtOfUkHd(p);
        // Neither saved items nor template items exist for this model and cycle type, so there is
        // nothing to check; the message names the model and the cycle type's display name.
        if (dsItem.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0418", p.getString("dmd_code"), columnMapHelper.getColumnValueName("uk_cyc_type", p.getInt("uk_cyc_type"))));
        }

        //处理序号，排序
        int i = 1;
        // deal_seq numbers the items 1..n in list order, so items 10, 20, 30 become 1, 2, 3;
        // dealDataAfterPjMaintain uses deal_seq + 1 to find the next item.
        for (DataRowImpl rsItem : dsItem.getRows()) {
            rsItem.setInt("deal_seq", i);
            i++;
        }
        dsItem.setColumnAttribute(new ColumnAttribute("deal_seq", "i"));
        // ds_item stays in params and must be sent back unchanged by the caller for
        // startAndExcuteMaintain and doBatchPass.
        params.setObject("ds_item", dsItem);


        //找第一个为未确认的子项
        Optional<DataRowImpl> curItemOpt = dsItem.stream().filter(e -> e.getInt("uk_dev_stat") == 0).findFirst();
        if (curItemOpt.isPresent()) {
            Params curItem = Params.create();
            curItem.addAll(curItemOpt.get());
            params.setObject("cur_item", curItem);
        } else {
            // Every item is already confirmed, so there is no cur_item; all_dt_done tells the
            // caller to move on to saving the header.
            params.remove("cur_item");
            params.setString("all_dt_done", "y");
            //有不良项就设置为堵塞态，否则设置为正常态
            Optional<DataRowImpl> hasNgPjOpt = dsItem.stream().filter(e -> e.getInt("uk_dev_stat") != 2 && e.getInt("uk_dev_stat") != 3).findAny();
            if (hasNgPjOpt.isPresent()) {
                params.setInt("uk_rs", 2); //堵塞态
            } else {
                params.setInt("uk_rs", 1); //正常态
            }
        }
        //ukHd
        BsUtils.setColumnCodeAndValueFromRow(params, curUkRow, new String[]{"uk_code"});
        //设备信息
        BsUtils.setColumnCodeAndValueFromRow(params, devRow, new String[]{"dev_code", "dmd_code", "dmd_name", "dmd_type"});
        //判断是否要切换前端显示数据
        this.getEamCodeShowInfo(params, allUkHdTable);
    }

    /**
     * 判断是否要变化前端显示数据信息
     */
    public void getEamCodeShowInfo(DataRow params, DataTable allUkHdTable) {
        // Expects UK_HD_TABLE in params with at least one row; the first row is treated as the
        // displayed header.
        DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
        DataRow selRow = ukHdTable.get(0);

        Optional<DataRowImpl> existUkOpt = allUkHdTable.stream().filter(e -> selRow.getString("uk_code").equals(e.getString("uk_code"))).findFirst();

        // A swap is needed when the displayed header belongs to another device or is no longer in
        // the open list, for example after it was completed.
        if (!selRow.getString("dev_code").equals(params.getString("dev_code")) || !existUkOpt.isPresent()) {
            int rownum = 0;
            // rownum is the 0-based position of the scanned device's first header in the open
            // list; a match on the third row stores "2".
            for (DataRowImpl row : allUkHdTable.getRows()) {
                if (row.getString("dev_code").equals(params.getString("dev_code"))) {
                    // Removes the first displayed row and appends the matched header; only the
                    // device's first matching row is used, because the loop breaks.
                    ukHdTable.remove(0);
                    row.setString("rownum", String.valueOf(rownum));
                    ukHdTable.add(row);
                    break;
                }
                rownum++;
            }

        }
    }


    /**
     * 根据点检与保养主表来确定明细表
     */
    private DataTable queryUkDtOfUkHd(DataRow params) {
        // All four keys are required because the template query binds dmd_code and uk_cyc_type in
        // addition to the codes used for saved items.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "uk_cyc_type", "dmd_code"}, 3L);
        //查询维护子表
        DataTable ukDtTable = this.queryEamUkDt(params).getObject(UK_DT_TABLE, DataTable.class);

        // A header with no saved items takes the model's template items, each with uk_dev_stat 0.
        // row_number over a constant order numbers them 1..n in whatever order the database
        // returns them, and that number becomes seq.
        if (ukDtTable.isEmpty()) {
            //子表无数据时，按设备型号取保养项目
            String sql = "select w.global_id,w.org_code,w.dmd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.uk_mtd,w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,\n"
                    + "    0 as uk_dev_stat,row_number() over(order by 1) seq \n"
                    + " from eam_dev_mt_pj w \n"
                    + " where w.org_code=:org_code and w.dmd_code=:dmd_code and w.uk_cyc_type=:uk_cyc_type\n"
                    + " order by seq ";
            // params is bound directly, so it must carry org_code, dmd_code and uk_cyc_type under
            // exactly these names.
            ukDtTable = masterDaoHelper.select(sql, params);
        }
        return ukDtTable;
    }

    /**
     * 根据维护主表查询出明细来给前端显示
     */
    public DataRow queryUkDtOfUkHdShow(DataRow params) {
        // Only the first row of uk_hd_table is used; its uk_code selects the header whose items
        // are shown.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_hd_table"}, 3L);
        DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
        String ukCode = ukHdTable.get(0).getString("uk_code");

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("uk_code", ukCode);

        //查询维护子表
        DataTable ukDtTable = this.queryEamUkDt(p).getObject(UK_DT_TABLE, DataTable.class);

        // With no saved items, the header is read to get its cycle type and model; eam_model_code
        // is returned as dmd_code so the row can bind :dmd_code in the template query.
        if (ukDtTable.isEmpty()) {
            String sql = "select a.org_code,a.uk_code,a.uk_cyc_type,a.eam_model_code dmd_code\n"
                    + " from eam_uk_hd a \n"
                    + " where a.org_code=:org_code and a.uk_code=:uk_code \n";
            DataRow row2 = masterDaoHelper.selectOne(sql, p);

            //子表无数据时，按设备型号取保养项目
            sql = "select w.global_id,w.org_code,w.dmd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.uk_mtd,w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,\n"
                    + "    0 as uk_dev_stat,row_number() over(order by 1) seq \n"
                    + " from eam_dev_mt_pj w \n"
                    + " where w.org_code=:org_code and w.dmd_code=:dmd_code and w.uk_cyc_type=:uk_cyc_type\n"
                    + " order by seq ";
            // Uses the same template SQL as queryUkDtOfUkHd, so the items shown match the items
            // that checkScanCode would load.
            ukDtTable = masterDaoHelper.select(sql, row2);
        }
        DataRow result = DataRowImpl.create();
        result.setObject(UK_DT_TABLE, ukDtTable);
        return result;
    }

    /**
     * 点检or保养子项维护-开始并执行
     */
    @MasterTransactional
    public void startAndExcuteMaintain(DataRow params) {

        // ds_item and cur_item must come from checkScanCode or from the previous call of this
        // method, which updates cur_item.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "dev_code"}, 3L);
        // The order of the steps below matters. The start step puts the device in state 3 and the
        // header in state 2 before any item is written. The attachments follow the item row. Only
        // after that does dealDataAfterPjMaintain choose the next item from the saved rows.
        checkHelper.checkParams(params, new String[]{"ds_item", "cur_item"}, 3L);

        //点检维护的开始
        this.startUkMaintain(params);

        //表操作  子表数据维护
        this.insertOrUpdateEamUkDt(params);

        //附件维护
        eamUkComService.saveDtAtts(params);

        //子项维护完成后的数据处理
        this.dealDataAfterPjMaintain(params);
    }

    /**
     * 点检or保养的开始：设备置为维护中，未开始的单据置为执行中
     */
    private void startUkMaintain(DataRow params) {
        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", params.getString("org_code"));
        devParam.setString("dev_code", params.getString("dev_code"));
        // Reads the device's current row; its values become the old_ values of the update and the
        // logged document code.
        DataRow devRow = this.checkHelper.checkData("bs_dev", devParam, 9L);

        int devStat = devRow.getInt("dev_stat");
        // A device already in state 3 is left untouched, so repeated item saves write neither a
        // device update nor a log entry.
        if (devStat != 3) {
            DataRow updateParams = new DataRowImpl();
            updateParams.setObject("dev_stat", 3);
            // updateTable receives the new dev_stat plus old_ prefixed current values, including
            // the org and device codes that identify the row.
            updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
            updateParams.setObject("old_org_code", devRow.getObject("org_code"));
            updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
            masterDaoHelper.updateTable("bs_dev", updateParams);
            this.insertLog(devRow, updateParams, null, new String[]{"dev_code"});
        }

        DataRow ukHdParam = DataRowImpl.create();
        ukHdParam.setString("org_code", params.getString("org_code"));
        ukHdParam.setString("uk_code", params.getString("uk_code"));
        // The header must exist. Its completion status must still be 0 and its state must not be
        // 4, otherwise the checks below throw.
        DataRow ukRow = this.checkHelper.checkData("eam_uk_hd", ukHdParam, 1L);

        this.checkHelper.checkStat(ukRow, "uk_code", "uk_rs", 0);
        this.checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", 4);

        // Only headers in state 0 or 1 are moved to 2 and stamped with the real begin time and the
        // current user. A header already in state 2 keeps its first rk_pbdate and uk_user.
        List<Integer> ukStatList = Arrays.asList(0, 1);//未开启的
        if (ukStatList.contains(ukRow.getInt("uk_stat"))) {
            DataRow updateParams = new DataRowImpl();
            updateParams.setObject("uk_stat", 2);
            updateParams.setObject("rk_pbdate", this.masterDaoHelper.getServerDateTime());
            updateParams.setObject("uk_user", requestHelper.getUser().getUserCode());
            // The old_ values identify the header row and carry the previous state, begin time and
            // user for the update and its log entry.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukRow, new String[]{"org_code", "uk_code", "uk_stat", "rk_pbdate", "uk_user"});
            masterDaoHelper.updateTable("eam_uk_hd", updateParams);
            this.insertLog(ukRow, updateParams, null, new String[]{"uk_code"});
        }
    }

    /**
     * 子项维护完成后的数据处理
     */
    private void dealDataAfterPjMaintain(DataRow params) {
        // cur_item must be the item just saved; its deal_seq is the starting point for finding the
        // next item.
        DataRow curItem = params.getObject("cur_item", DataRow.class);
        DataTable dsItem = params.getObject("ds_item", DataTable.class);

        String sql = " select org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat"
                + " from eam_uk_dt where org_code=:org_code and uk_code=:uk_code";
        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code", "uk_code"});
        // Saved items are re-read after insertOrUpdateEamUkDt, so the decision below includes the
        // row written in this request.
        DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);

        Optional<DataRowImpl> unkonwPjOpt = ukDtTable.stream().filter(e -> e.getInt("uk_dev_stat") == 0).findAny();


        // Work remains when fewer rows are saved than ds_item holds or when any saved row is still
        // 0. For example, with 5 items and 5 saved rows where item 2 is still 0, another cur_item
        // is chosen.
        if (ukDtTable.size() < dsItem.size() || unkonwPjOpt.isPresent()) {
            //数据未完成 或 有未确认的保养子项  重找一个子项
            int nextDealSeq = curItem.getInt("deal_seq") + 1;
            Optional<DataRowImpl> nextItemOpt = dsItem.stream().filter(e -> e.getInt("deal_seq") == nextDealSeq).findFirst();
            //没有下一个子项，或下一个子项已确认时，改找未确认的子项
            boolean needFindUnknowItem = false;
            if (!nextItemOpt.isPresent()) {
                needFindUnknowItem = true;
            } else {
                DataRow nextItemRow = nextItemOpt.get();
                // A next item without a saved row is accepted as it is. A saved one is kept only
                // while its uk_dev_stat is still 0; otherwise the search switches to an
                // unconfirmed row.
                Optional<DataRowImpl> existsUkDtOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(nextItemRow.getString("pj_code")) && e.getLong("seq") == nextItemRow.getLong("seq")).findFirst();
                if (existsUkDtOpt.isPresent()) {
                    Optional<DataRowImpl> nextUnknowOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(nextItemRow.getString("pj_code")) && e.getLong("seq") == nextItemRow.getLong("seq") && e.getInt("uk_dev_stat") == 0).findFirst();
                    if (!nextUnknowOpt.isPresent()) {
                        needFindUnknowItem = true;
                    }
                }
            }
            if (needFindUnknowItem) {
                // Rows are missing but none is unconfirmed and there is no usable next item, so
                // the header cannot be continued and eam.msg.0436 is raised.
                if (!unkonwPjOpt.isPresent()) {
                    throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", params.getString("uk_code")));
                }
                DataRow unkonwPjRow = unkonwPjOpt.get();
                // The unconfirmed saved row is matched back to ds_item by pj_code and seq, so the
                // new cur_item carries deal_seq and the template fields.
                nextItemOpt = dsItem.stream().filter(e -> e.getString("pj_code").equals(unkonwPjRow.getString("pj_code")) && e.getLong("seq") == unkonwPjRow.getLong("seq")).findFirst();
            }
            //保底
            if (!nextItemOpt.isPresent()) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", params.getString("uk_code")));
            }
            Params nextCurItem = Params.create();
            nextCurItem.addAll(nextItemOpt.get());
            // cur_item is replaced in params so that the next call of startAndExcuteMaintain works
            // on this item.
            params.setObject("cur_item", nextCurItem);

        } else {
            // Every item is saved and confirmed. uk_rs is derived as in checkScanCode, but from
            // the database rows instead of ds_item.
            params.setString("all_dt_done", "y");//子项已完成标志
            //有不良项就设置为堵塞态，否则设置为正常态
            Optional<DataRowImpl> hasNgPjOpt = ukDtTable.stream().filter(e -> e.getInt("uk_dev_stat") != 2 && e.getInt("uk_dev_stat") != 3).findAny();
            if (hasNgPjOpt.isPresent()) {
                params.setInt("uk_rs", 2); //堵塞态
            } else {
                params.setInt("uk_rs", 1); //正常态
            }
        }
    }


    /**
     * 表操作  点检or保养子项开始及子项完成后，都更新or插入此表
     */
    private void insertOrUpdateEamUkDt(DataRow params) {
        String orgCode = params.getString("org_code");
        String ukCode = params.getString("uk_code");
        DataRow curItem = params.getObject("cur_item", DataRow.class);
        DataTable dsItem = params.getObject("ds_item", DataTable.class);

        DataRow tempRow = DataRowImpl.create();
        tempRow.setString("pj_name", curItem.getString("pj_name"));
        // The submitted uk_dev_stat is checked under the item's name, so an item can never be
        // saved as 0 (unconfirmed); the error names the item.
        tempRow.setObject("uk_dev_stat", params.getInt("uk_dev_stat"));
        this.checkHelper.checkStatNot(tempRow, "pj_name", "uk_dev_stat", 0);
        // uk_dpart is checked as a number before anything is written.
        this.checkHelper.checkNumberDataRow(params, "uk_dpart", 4096L);

        String sql = " select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark"
                + " from eam_uk_dt where org_code=:org_code and uk_code=:uk_code";
        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code", "uk_code"});
        DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);

        // On the first save for a header, one row is written for every ds_item entry, so later
        // counts compare the saved rows with ds_item. Only the row matching cur_item by pj_code
        // and seq gets the submitted result fields.
        if (ukDtTable.isEmpty()) {
            //所有项数据未插入，全部自动补齐
            String curPjCode = curItem.getString("pj_code");
            long curSeq = curItem.getLong("seq");

            for (DataRow pjRow : dsItem.getRows()) {
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code", orgCode);
                insertRow.setObject("uk_code", ukCode);

                insertRow.setObject("seq", pjRow.getObject("seq"));
                insertRow.setObject("uk_cyc_type", pjRow.getObject("uk_cyc_type"));
                insertRow.setObject("pj_code", pjRow.getObject("pj_code"));
                insertRow.setObject("pj_name", pjRow.getObject("pj_name"));
                insertRow.setObject("uk_mtd", pjRow.getObject("uk_mtd"));
                insertRow.setObject("uk_std", pjRow.getObject("uk_std"));

                //当前项赋值处置状态
                if (curPjCode.equals(pjRow.getString("pj_code")) && curSeq == pjRow.getLong("seq")) {
                    insertRow.setObject("uk_dev_stat", params.getObject("uk_dev_stat"));
                    insertRow.setObject("uk_dpart", params.getObject("uk_dpart"));
                    insertRow.setObject("rvalue", params.getObject("rvalue"));
                    insertRow.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
                    insertRow.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));
                }
                masterDaoHelper.insertTable("eam_uk_dt", insertRow);
            }
        } else {
            //子项未完成过，插入子项
            Optional<DataRowImpl> existsUkDtOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(curItem.getString("pj_code")) && e.getLong("seq") == curItem.getLong("seq")).findFirst();
            if (!existsUkDtOpt.isPresent()) {
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code", orgCode);
                insertRow.setObject("uk_code", ukCode);
                insertRow.setObject("seq", curItem.getObject("seq"));
                insertRow.setObject("uk_cyc_type", curItem.getObject("uk_cyc_type"));
                insertRow.setObject("pj_code", curItem.getObject("pj_code"));
                insertRow.setObject("pj_name", curItem.getObject("pj_name"));
                insertRow.setObject("uk_mtd", curItem.getObject("uk_mtd"));
                insertRow.setObject("uk_std", curItem.getObject("uk_std"));
                insertRow.setObject("uk_dev_stat", params.getObject("uk_dev_stat"));
                insertRow.setObject("uk_dpart", params.getObject("uk_dpart"));
                insertRow.setObject("rvalue", params.getObject("rvalue"));
                insertRow.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
                insertRow.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));
                masterDaoHelper.insertTable("eam_uk_dt", insertRow);
            } else {
                DataRow pjRow = existsUkDtOpt.get();
                DataRow updateRow = DataRowImpl.create();
                // Only the five result fields are updated. The old_ values locate the row by
                // org_code, uk_code and seq, and carry the previous results.
                BsUtils.setColumnCodeAndValueFromRow(updateRow, params, new String[]{"uk_dev_stat", "uk_dpart", "uk_ng_ctt", "uk_ng_mtd", "rvalue"});
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, pjRow, new String[]{"org_code", "uk_code", "seq", "uk_dev_stat", "uk_dpart", "uk_ng_ctt", "uk_ng_mtd", "rvalue"});
                masterDaoHelper.updateTable("eam_uk_dt", updateRow);
            }
        }

    }

    /**
     * 新增日志。
     *
     * @param dataRow          要记录的对象。
     * @param updateParams     要保存的对象。
     * @param remark           备注。
     * @param columnValueArray 获取并联结列值的数组。
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        // log_data carries the update row with its old_ values, and doc_code is built by
        // getColumnValue from the listed columns of the row read before the update, for example
        // dev_code.
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 完成整个项目的点检or保养时，"保存"前用户选择维护方式前，要判断的业务规则
     *
     * @param params 参数。
     * @return 待保存的结果，如果有新增、修改等操作，在此返回。
     */
    public DataRow checkBeforeSaveUkHd(DataRow params) {

        // Validates in order: the header is executing, no saved item is still 0, the device is in
        // state 3, no spare-part line blocks, and the cycle timing passes. The blocked-result
        // confirmation steps follow. The rows read here are returned so saveUkHd does not read
        // them again.
        DataRow checkRet = DataRowImpl.create();
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "uk_rs", "is_sick"}, 3L);
        checkHelper.checkNumberDataRow(params, "stop_ts", 4099L);
        checkHelper.checkNumberDataRow(params, "stop_pts", 4099L);
        int ukRs = params.getInt("uk_rs");

        DataRow ukHdParam = DataRowImpl.create();
        ukHdParam.setString("org_code", params.getString("org_code"));
        ukHdParam.setString("uk_code", params.getString("uk_code"));
        DataRow ukHdRow = this.checkHelper.checkData("eam_uk_hd", ukHdParam, 1L);

        //此单据为执行状态
        this.checkHelper.checkStat(ukHdRow, "uk_code", "uk_stat", 2);

        // The device code is taken from the header's ref_code, not from the request, so device
        // checks always refer to the header's own device.
        String devCode = ukHdRow.getString("ref_code");

        String sql = "select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code and uk_dev_stat=0 ";
        // Only saved rows still in state 0 block the save here; the other header and device
        // conditions are checked next.
        boolean hasUnkonwDt = this.masterDaoHelper.hasData(sql, ukHdParam);
        if (hasUnkonwDt) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", params.getString("uk_code")));
        }

        DataRow devParam = DataRowImpl.create();
        devParam.setString("org_code", params.getString("org_code"));
        devParam.setString("dev_code", devCode);
        DataRow devRow = this.checkHelper.checkData("bs_dev", devParam, 9L);

        //设备得处于 维护中
        this.checkHelper.checkStat(devRow, "dev_code", "dev_stat", 3);

        // 检查备件表中是否有未审核或正在执行的备件单据，有则不能保存
        String spSql = "select w.global_id,w.org_code,w.uk_code,w.seq,w.smd_code,w.store_code,w.qty,w.audit_code,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date from eam_uk_sp w ";
        spSql += " where w.org_code=:org_code and w.uk_code=:uk_code ";
        // params is bound directly for :org_code and :uk_code.
        DataTable spDataTable = this.masterDaoHelper.select(spSql, params);
        if (!spDataTable.isEmpty()) {
            // A spare-part line without an audit code blocks the save; the message names the first
            // such smd_code.
            Optional<DataRowImpl> spRowOpt = spDataTable.stream().filter(e -> StringUtils.isBlank(e.getString("audit_code"))).findFirst();
            if (spRowOpt.isPresent()) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0152", spRowOpt.get().getString("smd_code")));
            }
            List<DataRowImpl> inspectSpList = spDataTable.stream().filter(e -> StringUtils.isNotBlank(e.getString("audit_code"))).collect(Collectors.toList());

            if (inspectSpList != null && inspectSpList.size() > 0) {
                String auSmdSql = " select 1 from eam_au_smd_hd a "
                        + "where a.audit_stat <> 3 "
                        + " and exists (select 1 from eam_au_smd_dt b "
                        + "       where a.org_code=b.org_code and a.audit_code=b.audit_code and b.eam_rcv_stat <> 2 ) "
                        + "and a.org_code=:org_code and a.audit_code=:audit_code ";
                // A line with an audit code blocks while its audit header is not in state 3 and
                // has a detail whose eam_rcv_stat is not 2; each audit code is checked separately.
                for (DataRowImpl spRow : inspectSpList) {
                    DataRow auSmdParam = DataRowImpl.create();
                    auSmdParam.setObject("org_code", spRow.getObject("org_code"));
                    auSmdParam.setObject("audit_code", spRow.getObject("audit_code"));
                    //若存在正在执行的带有审核单号的备件单据，则UK状态不能切换为其他状态
                    boolean hasAuSmdData = masterDaoHelper.hasData(auSmdSql, auSmdParam);
                    BusinessAssertion.isFalse(hasAuSmdData, messageHelper.getAsFormat("eam.msg.0152", spRow.getString("smd_code")));
                }
            }
        }

        //检查保养周期是否超时
        DataRow p = DataRowImpl.create();
        // eamCheckUkTime receives the org and header codes under the aorg_code and auk_code keys.
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("auk_code", params.getString("uk_code"));
        this.eamCommonCheckService.eamCheckUkTime(p);

        //设备取堵塞状态特有的业务规则
        if (ukRs == 2) {
            //用户点击"保存"时,由于"处置状态为堵塞"，用户没有选择维护方式，故提示用户选择
            boolean confirmFlag = params.existsAndNotEmpty("confirm") && "y".equals(params.getString("confirm"));
            // Confirmation takes two round trips. A first save without repair_type asks the user
            // to choose one. A save with repair_type but no confirm asks to confirm the chosen
            // type, named by message 0121 for type 1 and 0122 for any other value. Only a request
            // with confirm "y" gets past both.
            if (params.notExistsOrIsEmpty("repair_type") && !confirmFlag) {
                String msg = messageHelper.getAsFormat("eam.msg.0419", new Object[]{params.getString("dev_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs)});
                throw new ClientConfirmException("confirm", msg);
            }
            if (params.existsAndNotEmpty("repair_type") && !confirmFlag) {
                int repairType = params.getInt("repair_type");
                String repairTypeName = repairType == 1 ? messageHelper.get("eam.msg.0121") : messageHelper.get("eam.msg.0122");
                String msg = messageHelper.getAsFormat("eam.msg.0153", new Object[]{params.getString("dev_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs), repairTypeName});
                throw new ClientConfirmException("confirm", msg);
            }
            //维护方式字段回传了，且前台已确定生成则生成维修单或返工单，否则不生成
            if (confirmFlag && params.existsAndNotEmpty("repair_type")) {
                // Repair or rework is generated only when the user confirmed and a repair_type is
                // present; confirm "y" without a type gives "n", so only a quality-check document
                // is created.
                params.setString("is_generate_mn", "y");
            } else {
                params.setString("is_generate_mn", "n");
            }
        }
        // These rows reflect the database state at check time and are the inputs that saveUkHd
        // expects in checkRet.
        checkRet.setObject("uk_hd_row", ukHdRow);
        checkRet.setObject("dev_row", devRow);
        return checkRet;
    }

    /**
     * 完成整个项目时的点检or保养-保存时，用户选择维护方式后的数据处理
     *
     * @param params 参数。
     */
    @MasterTransactional
    public void saveUkHd(DataRow params, DataRow checkRet) {
        // stop_ts and stop_pts are required here, though the pre-check only validated them as
        // numbers when present.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "uk_rs", "stop_ts", "stop_pts", "is_sick"}, 3L);

        DataRow ukHdRow = checkRet.getObject("uk_hd_row", DataRow.class);
        DataRow devRow = checkRet.getObject("dev_row", DataRow.class);

        String devCode = ukHdRow.getString("ref_code");

        //更新UK主表
        this.updateUkhdRow(params, ukHdRow);

        // The header is closed first, then the device's mo_eam row is read before updateDevRow,
        // which uses it to pick the new state and line code.
        DataRow moEamParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moEamParam, devRow, new String[]{"org_code", "dev_code"});
        DataRow dsEam = eamDevSpotCheckService.getDsEam(moEamParam);
        params.setObject("mo_eam_row", dsEam);

        //更新DEV表
        this.updateDevRow(params, devRow);

        DataRow genMnRet = DataRowImpl.create();
        genMnRet.setString("ref_code", ukHdRow.getString("ref_code"));

        // Any request without is_generate_mn "y", which includes every uk_rs 1 save, creates only
        // a quality-check document. uk_rs is copied onto the cached header row first because that
        // row was read before the update.
        if (!params.existsAndNotEmpty("is_generate_mn") || !("y".equals(params.getString("is_generate_mn")))) {
            //用户选择不进行维护时,只生成质检单
            ukHdRow.setObject("uk_rs", params.getInt("uk_rs"));
            genMnRet = eamDevSpotCheckService.generateQcsUk(ukHdRow, devRow);
            // A success message and cl_code are set only when the service reports successqc "y".
            if (genMnRet.existsAndNotEmpty("successqc") && "y".equals(genMnRet.getString("successqc"))) {
                genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0339", devCode, genMnRet.getString("acl_code")));
                params.setString("cl_code", genMnRet.getString("acl_code"));
            }
        } else {
            //用户选择维护方式有以下两种
            int repairType = params.getInt("repair_type");
            if (repairType == 1) {//维修
                DataRow mnRow = eamDevSpotCheckService.generateMn(ukHdRow);
                genMnRet.setString("successgeneratemn", "y");
                genMnRet.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
                genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0341", devCode, mnRow.getString("eam_mn_code")));
                params.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
            } else if (repairType == 2) {//返工
                DataRow rpRow = eamDevSpotCheckService.generateEamRp(ukHdRow);
                genMnRet.setString("successgenerateeamrp", "y");
                genMnRet.setString("rp_code", rpRow.getString("rp_code"));
                genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0340", devCode, rpRow.getString("rp_code")));
                params.setString("rp_code", rpRow.getString("rp_code"));
            }
        }

        //插入设备异常上报记录
        DataRow exceHandleRet = this.eamDevSpotCheckService.insertBsExceHandle(params);
        if (exceHandleRet.existsAndNotEmpty("bs_exce_handle_row")) {
            params.setObject("bs_exce_handle_row", exceHandleRet.getObject("bs_exce_handle_row"));
        }

        // mo_eam_row is needed only by updateDevRow and is removed so it is not returned to the
        // caller.
        params.remove("mo_eam_row");

        DataRow extParams = DataRowImpl.create();
        extParams.setObject("uk_hd_row", ukHdRow);
        extParams.setObject("dev_row", devRow);
        extParams.setObject("gen_ret", genMnRet);

        //数据处理
        this.dealDataAfterSaveUkHd(params, extParams);
    }

    /**
     * 保存动作完成后的数据处理
     */
    private void dealDataAfterSaveUkHd(DataRow params, DataRow extParams) {
        String ukCode = params.getString("uk_code");
        DataRow devRow = extParams.getObject("dev_row", DataRow.class);
        DataRow genRet = extParams.getObject("gen_ret", DataRow.class);

        // The generation message is copied to params so the caller can show it.
        if (genRet.existsAndNotEmpty("gen_msg")) {
            params.setString("gen_msg", genRet.getString("gen_msg"));
        }

        //从当前列表中移除已完成的单据
        DataTable thisUkHdTable = params.getObject(THIS_UK_HD_TABLE, DataTable.class);
        // this_uk_hd_table must be present in params; the finished header is removed by matching
        // uk_code.
        Optional<DataRowImpl> curUkRowOpt = thisUkHdTable.stream().filter(e -> ukCode.equals(e.getString("uk_code"))).findFirst();
        if (curUkRowOpt.isPresent()) {
            DataRow curUkRow = curUkRowOpt.get();
            thisUkHdTable.remove(curUkRow);
        }

        // When the held list is empty, the first page is fetched again; the just-closed header is
        // no longer included because uk_stat 3 is filtered out.
        if (thisUkHdTable.isEmpty()) {
            //分页查询
            thisUkHdTable = this.queryEamUkHdByPage(params).getObject(UK_HD_TABLE, DataTable.class);
            params.setObject(THIS_UK_HD_TABLE, thisUkHdTable);
        }
        if (thisUkHdTable.isNotEmpty()) {
            //取下一条单据显示
            DataTable newUkHdTable = new DataTable();
            // Only the first remaining header is shown next, as a one-row UK_HD_TABLE.
            newUkHdTable.add(thisUkHdTable.getRows().get(0));
            params.setObject(UK_HD_TABLE, newUkHdTable);
        } else {
            params.setString("all_hd_done", "y");
            String allDoneMsg = null;
            StringBuilder msgSb = new StringBuilder();
            // The all-done message names the active filters, joining process and line by "、", and
            // falls back to a generic message when neither filter is set.
            if (params.existsAndNotEmpty("pt_code")) {
                msgSb.append(checkHelper.getColumnNameAndValue(params, "pt_code"));
            }
            if (params.existsAndNotEmpty("pl_code")) {
                if (StringUtils.isNotBlank(msgSb)) {
                    msgSb.append("、");
                }
                msgSb.append(checkHelper.getColumnNameAndValue(params, "pl_code"));
            }

            if (StringUtils.isNotBlank(msgSb)) {
                //当前工序或工段无待处理项
                allDoneMsg = messageHelper.getAsFormat("eam.msg.0424", msgSb.toString());
            } else {
                //暂无需要处理的设备
                allDoneMsg = messageHelper.get("eam.msg.0425");
            }
            params.setString("all_done_msg", allDoneMsg);
        }

    }


    /**
     * 修改设备的 最后点检or保养时间、点检保养用时、是否故障、设备状态
     */
    private void updateDevRow(DataRow params, DataRow devRow) {
        // A single server time is used both for the update and for the cached device row.
        Date now = masterDaoHelper.getServerDateTime();
        int ukRs = params.getInt("uk_rs");
        boolean isGenerateMn = params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"));

        DataRow moEamRow = params.getObject("mo_eam_row", DataRow.class);

        // The new device state depends on whether repair or rework is generated, on the completion
        // status and on the mo_eam row.
        int newDevStat = eamDevSpotCheckService.getDevStat4updateDevRow(isGenerateMn, ukRs, moEamRow);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("dev_stat", newDevStat);
        updateParams.setObject("last_uk_date", now);
        // The usage counter is reset to 0 together with the new last check date.
        updateParams.setObject("uk_used_times", 0);

        updateParams.setObject("is_sick", params.getObject("is_sick"));
        updateParams.setObject("old_is_sick", devRow.getObject("is_sick"));

        //完成状态为正常且有维护单时，同步更新dev.pl_code
        if (ukRs == 1) {
            // The device's line is synced only after a normal result (uk_rs 1) and only when a
            // mo_eam row exists.
            if (moEamRow != null) {
                updateParams.setObject("pl_code", moEamRow.getObject("pl_code"));
                updateParams.setObject("old_pl_code", devRow.getObject("pl_code"));
            }
        }

        // The old_ values identify the device row and carry the previous values for the update and
        // its log entry.
        updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
        updateParams.setObject("old_last_uk_date", devRow.getObject("last_uk_date"));
        updateParams.setObject("old_uk_used_times", devRow.getObject("uk_used_times"));
        updateParams.setObject("old_org_code", devRow.getObject("org_code"));
        updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));

        masterDaoHelper.updateTable("bs_dev", updateParams);
        this.insertLog(devRow, updateParams, null, new String[]{"dev_code"});

        // The cached device row is brought up to date, so later steps in saveUkHd see the new
        // state and dates.
        devRow.setObject("dev_stat", newDevStat);
        devRow.setObject("last_uk_date", now);
        devRow.setObject("uk_used_times", 0);

    }


    /**
     * 修改点检保养维护表 停机时间、点检保养结束时间，uk完成状态，uk状态
     */
    private void updateUkhdRow(DataRow params, DataRow ukHdRow) {
        DataRow updateParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(updateParams, params, new String[]{});
        updateParams.setObject("uk_rs", params.getInt("uk_rs")); // 完成状态
        updateParams.setObject("rk_pedate", masterDaoHelper.getServerDateTime());//点检保养完全结束时间
        // State 3 together with a non-zero uk_rs removes the header from every later queryEamUkHd
        // result.
        updateParams.setObject("uk_stat", 3);
        updateParams.setObject("stop_ts", params.getObject("stop_ts"));
        updateParams.setObject("stop_pts", params.getObject("stop_pts"));
        updateParams.setObject("is_sick", params.getObject("is_sick"));

        // The old_ values locate the header and record its previous results for the update and the
        // insertLog entry.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow, new String[]{"uk_rs", "uk_stat", "org_code", "uk_code", "stop_ts", "stop_pts", "is_sick"});
        masterDaoHelper.updateTable("eam_uk_hd", updateParams);
        this.insertLog(ukHdRow, updateParams, null, new String[]{"uk_code"});


        /*插入单据修改日志的 代码*/
        BsLogDto bsLogDto = new BsLogDto();
        // A second, document-level change log is written; its event code depends on the cycle
        // type, with 1 giving EVT_EAM000018 and any other value EVT_EAM000019.
        bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
        if (ukHdRow.getInt("uk_cyc_type") == 1) {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000018");
        } else {
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000019");
        }
        bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
        bsLogDto.getBody().setInt("doc_src_type", 4);

        DataRow otherRow = bsLogDto.add("eam_uk_hd");
        otherRow.setObject("uk_rs", params.getInt("uk_rs")); // 完成状态
        otherRow.setObject("rk_pedate", masterDaoHelper.getServerDateTime());//点检保养完全结束时间
        otherRow.setObject("uk_stat", 3);
        otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
        // The previous end time comes from the header row read before the update; the previous
        // status values are taken from the old_ values set above.
        otherRow.setObject("old_rk_pedate", ukHdRow.getObject("rk_pedate"));
        otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
        this.bsService.insertBsDocLog(bsLogDto);

    }

    /**
     * 批量将uk_mtd=1的子项置为正常并处理完成
     *
     * @param params 参数。
     */
    @MasterTransactional
    public void doBatchPass(DataRow params) {
        // Marks as good (uk_dev_stat 2) every ds_item entry whose uk_mtd is 1 and whose saved row
        // is not already 2, then advances exactly like a single item save.
        checkHelper.checkDataRow(params, new String[]{"org_code", "uk_code", "dev_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"ds_item"}, 3L);

        DataTable dsItem = params.getObject("ds_item", DataTable.class);
        List<DataRowImpl> dsSubItemList = dsItem.stream().filter(e -> e.getInt("uk_mtd") == 1).collect(Collectors.toList());
        // No item with uk_mtd 1 means there is nothing to pass in bulk, and the message names that
        // method's display name.
        if (dsSubItemList == null || 0 == dsSubItemList.size()) {
            String msg = columnMapHelper.getColumnValueName("uk_mtd", 1);
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0435", params.getString("uk_code"), msg));
        }

        //1.UK表开始
        DataTable dbUkDtTable = this.queryEamUkDt(params).getObject(UK_DT_TABLE, DataTable.class);
        // Saved rows already in state 2 are skipped; items are matched by pj_code and seq.
        List<DataRowImpl> dbGoodUkDtList = dbUkDtTable.stream().filter(e -> e.getInt("uk_dev_stat") == 2).collect(Collectors.toList());

        List<DataRowImpl> dsSubItemNotGoodList = new ArrayList<>(16);
        for (DataRowImpl rsSubItem : dsSubItemList) {
            Optional<DataRowImpl> rowOpt = dbGoodUkDtList.stream().filter(e -> rsSubItem.getString("pj_code").equals(e.getString("pj_code")) && rsSubItem.getLong("seq") == e.getLong("seq")).findFirst();
            if (!rowOpt.isPresent()) {
                dsSubItemNotGoodList.add(rsSubItem);
            }
        }
        //若全部正常，则不走UK的开始了
        if (dsSubItemNotGoodList.size() > 0) {
            this.startUkMaintain(params);

            params.setInt("uk_dev_stat", 2);

            //2.处理子项
            for (DataRowImpl rsSubItem : dsSubItemNotGoodList) {
                // The result fields are reset for each item and then overwritten by the item's
                // saved values if a row exists, so an earlier uk_dpart or defect text is kept
                // while only the status changes to 2.
                params.setObject("uk_dpart", 0);
                params.setObject("rvalue", null);
                params.setObject("uk_ng_ctt", null);
                params.setObject("uk_ng_mtd", null);

                Optional<DataRowImpl> rowOpt = dbUkDtTable.stream().filter(e -> rsSubItem.getString("pj_code").equals(e.getString("pj_code")) && rsSubItem.getLong("seq") == e.getLong("seq")).findFirst();
                if (rowOpt.isPresent()) {
                    BsUtils.setColumnCodeAndValueFromRow(params, rowOpt.get(), new String[]{"uk_dpart", "rvalue", "uk_ng_ctt", "uk_ng_mtd"});
                }
                // On a header with no saved rows, the first call inserts a row for every ds_item
                // entry and later calls update those rows.
                params.setObject("cur_item", rsSubItem);
                this.insertOrUpdateEamUkDt(params);
            }
        }

        //3.子项完成之后
        this.dealDataAfterPjMaintain(params);
    }
}
