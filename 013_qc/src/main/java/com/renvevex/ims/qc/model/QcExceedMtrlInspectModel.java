/*
 * Runs the same expired and near-expiry LPN stock query as a master model over bs_lpn_stock, with
 * filters on days to expiry and on expiry status. Its confirmInspect endpoint turns a selection of
 * those LPNs into an inspection. It first validates the selection against the first row's material
 * and each row's review limit. It then has qcClCommonService check and save the inspection.
 * Finally, for each LPN it calls releaseDynamicTsLpn, sets qlty_stat to 1 and writes a trace log
 * through bsService. Because the query excludes qlty_stat 1, confirmed LPNs drop off the list on
 * the next read.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("qc/qcExceedMtrlInspect")
public class QcExceedMtrlInspectModel extends MasterDataModel {

    /**
     * Checks and saves the inspection that is built from the selected LPNs.
     */
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private BsService bsService;
    /**
     * Its releaseDynamicTsLpn is called once for each confirmed LPN.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    public QcExceedMtrlInspectModel() {
        super();
        this.setModelCode("bs_lpn_stock");
        //要获取的查询sql
        this.setBaseSelectSqlProvider(eventObject -> {
            StringBuilder stringBuilder = new StringBuilder(
                    "select\n" +
                            "bs_lpn_stock.*,\n" +
                            "ims_org.org_name ,\n" +
                            "vi_created_name.created_name,\n" +
                            "vi_updated_name.updated_name,\n" +
                            "bs_store.store_name ,\n" +
                            "bs_mtrl.mtrl_name ,\n" +
                            "bs_mtrl.mtrl_desc,\n" +
                            "bs_mtrl.mg_type ,\n" +
                            "bs_mtrl.munit,\n" +
                            "bs_mtrl.sl_code,\n" +
                            "bs_sl.sl_name ,\n" +
                            "bs_sl.shelf_life,\n"  +
                            "bs_sl.max_review_times,\n" +
                            "bs_mtrl.mtype_code ,\n" +
                            "bs_mtrl_type.mtype_name,\n");
            // Uses the same per-database days-to-expiry expression as the board model. Both stored
            // dates are cut to whole days in Oracle and PostgreSQL, and an unsupported database
            // fails while the SQL is built.
            if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') - "
                        + "to_timestamp(to_char(:now,'yyyy-MM-dd'),'yyyy-MM-dd')) qc_exceed_days,\n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') "
                        + "- to_timestamp(:now,'yyyy-MM-dd')) qc_exceed_days,\n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.DM) {
                stringBuilder.append("datediff(day, :now, bs_lpn_stock.exp_date) qc_exceed_days,\n");
            } else {
                throw new UnsupportedDbException(this.configHelper.getDatabaseType());
            }
            // qc_exceed_stat ranks rows as follows: expired with review_times at or above
            // max_review_times gives 4, any other expired row gives 1, and expiry after now but by
            // now_day gives 2; everything else gives 3. For example, with now on day 10 and
            // now_day on day 25, exp_date on day 12 gives 2, and exp_date on day 8 with
            // review_times under the limit gives 1.
            stringBuilder.append("case when bs_lpn_stock.exp_date <= :now and bs_lpn_stock.review_times >= bs_sl.max_review_times then 4 " +
                            "when bs_lpn_stock.exp_date <= :now then 1 when bs_lpn_stock.exp_date > :now " +
                            "and bs_lpn_stock.exp_date <= :now_day then 2 else 3 end " +
                            "qc_exceed_stat\n" +
                            "from bs_lpn_stock\n" +
                            "left join ims_org on ims_org.org_code = bs_lpn_stock.org_code\n" +
                            "left join vi_created_name on bs_lpn_stock.created_by = vi_created_name.user_code\n" +
                            "left join vi_updated_name on bs_lpn_stock.updated_by = vi_updated_name.user_code\n" +
                            "left join bs_store on bs_lpn_stock.org_code = bs_store.org_code and bs_lpn_stock.store_code = bs_store.store_code\n" +
                            "left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code\n" +
                            "left join bs_mtrl_type on bs_lpn_stock.org_code = bs_mtrl_type.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n" +
                            "left join bs_sl on bs_lpn_stock.org_code = bs_sl.org_code and bs_mtrl.sl_code = bs_sl.sl_code \n" +
                            "where bs_lpn_stock.org_code in (:org_power_list) and bs_lpn_stock.loc_stat = 1 and bs_lpn_stock.lpn_qty > 0 \n" +
                            "and bs_lpn_stock.qlty_stat != 1 and bs_lpn_stock.lpn_lock_type = 0 and bs_lpn_stock.is_scrap ='n'\n" +
                            "and (bs_lpn_stock.exp_date <= :now or (bs_lpn_stock.exp_date > :now and bs_lpn_stock.exp_date <= :now_day))");
            return stringBuilder.toString();
        });
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        String orderBy = selectParams.getOrderBy();
        if (orderBy.isEmpty()) {
            selectParams.setOrderBy("store_code desc,mtrl_code desc,exp_date desc,storeloc_code desc");
        }
        Date now = this.masterDaoHelper.getServerDateTime();
        // The default window ends at afterOfDay(now, 15) unless a qc_exceed_days condition
        // replaces it below.
        Date nowDay = CoreUtils.afterOfDay(now, 15);
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        fixedParams.setDate("now_day", nowDay);
        fixedParams.setDate("now", now);
        // The qc_exceed_days condition is first switched to custom "n" and operator "sql". Only a
        // non-null value moves now_day (for example, "7" gives afterOfDay(now, 7)) and drops the
        // condition group. A condition with a null value stays in place with the changed settings.
        Collection<ConditionDto> aList = selectParams.getConditionDto("qc_exceed_days");
        if (!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            if (conditionDto.getCondition().getValue() != null) {
                String timeDay = conditionDto.getCondition().getValue().toString();
                Date nowAddDay = CoreUtils.afterOfDay(now, Integer.parseInt(timeDay));
                fixedParams.setDate("now_day", nowAddDay);
                selectParams.remove(conditionDto.getGroup());
            }
        }
        // Each qc_exceed_stat condition overwrites o, so the value of the last condition visited
        // is kept, or 0 when that value is null. That value is bound as :qc_exceed_stat, and one
        // condition is rewritten into the raw predicate (qc_exceed_stat in (:qc_exceed_stat)).
        Collection<ConditionDto> bList = selectParams.getConditionDto("qc_exceed_stat");
        if (!bList.isEmpty()) {
            // This seed is always replaced, because bList is non-empty here and every loop pass
            // assigns o.
            Object o = new Object();
            for (ConditionDto cond : bList) {

                if (cond.getCondition().getValue() != null) {
                    o = cond.getCondition().getValue();
                } else {
                    o = 0;
                }

            }
            ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("qc_exceed_stat",o);
            conditionDto.getCondition().setValue("(qc_exceed_stat in (:qc_exceed_stat))");
        }
    }

    /**
     * 根据选中的物料,进行检测生成检测单确定
     * @param inParams 公共的入参 认证封装 通用入口
     */
    @ResponseBody
    @RequestMapping(value = "/confirmInspect", method = RequestMethod.POST)
    @MasterTransactional
    public void confirmInspect(@RequestBody final Params inParams) {
        // Checks the select_data parameter before it is read as a DataTable.
        checkHelper.checkParams(inParams, "select_data", 3L);
        DataTable dataTable = inParams.getObject("select_data", DataTable.class);
        // Authority, material and the inspection's org and material all come from the first
        // selected row, so the whole selection is treated as that one org and material.
        authorityHelper.checkUrl("modify", dataTable.get(0).getString("org_code"));
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl",dataTable.get(0), 1L);
        // The material must have a shelf-life code. Otherwise qc.msg.0419 is raised with
        // mtrl_code.
        boolean slCodeBool = mtrlRow.existsAndIsEmpty("sl_code");
        BusinessAssertion.isFalse(slCodeBool, messageHelper.getAsFormat("qc.msg.0419",
                new Object[]{mtrlRow.getString("mtrl_code")}));
        for (DataRow dataRow : dataTable.getRows()) {
            authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
            // The LPN stock row and the bs_lpn_stock and bs_sl rows returned by
            // checkHelper.checkData supply the review count and the review limit that are compared
            // below.
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",dataRow, 9131147265L);
            DataRow dsSlRow = checkHelper.checkData("bs_sl", dataRow, 1L);
            // An LPN whose review_times has reached max_review_times cannot be inspected again.
            // For example, review_times 3 against a limit of 3 is rejected with qc.msg.0421, and
            // this stops the whole selection.
            if (lpnStockRow.getLong("review_times") >= dsSlRow.getLong("max_review_times")) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0421",
                        new Object[]{mtrlRow.getString("mtrl_code"), dsSlRow.getLong("max_review_times")}));
            }
            if (lpnStockRow.getDate("exp_date").getTime() <= this.masterDaoHelper.getServerDateTime().getTime()
                    && lpnStockRow.getLong("review_times") >= dsSlRow.getLong("max_review_times")) {
                String mess = "";
                if (mtrlRow.getInt("mg_type") == 1) {
                    mess = messageHelper.getAsFormat("qc.msg.0415", new Object[]{dataRow.getString("lpn")});
                } else if (mtrlRow.getInt("mg_type") == 2) {
                    mess = messageHelper.getAsFormat("qc.msg.0414", new Object[]{mtrlRow.getString("mtrl_code")});
                } else {
                    mess = messageHelper.getAsFormat("qc.msg.0416",
                            new Object[]{mtrlRow.getString("mtrl_code"), mtrlRow.getString("lotno")});
                }
                throw new BusinessException(mess);
            }
        }
        // The request carries the first row's org_code and mtrl_code, plus the full selection as
        // lpns. checkInspectByOvc is called before saveInspectByOvc, and both run before any LPN
        // is released.
        DataRow row = DataRowImpl.create();
        row.setString("org_code", dataTable.get(0).getString("org_code"));
        row.setString("mtrl_code", dataTable.get(0).getString("mtrl_code"));
        row.setObject("lpns", dataTable);
        qcClCommonService.checkInspectByOvc(row);
        qcClCommonService.saveInspectByOvc(row);
        // 放行
        dataTable.forEach(lpnStock -> {
            // Each LPN is re-read from bs_lpn_stock, and its org_code and lpn_id are passed as
            // aorg_code and alpn_id to releaseDynamicTsLpn. Only after that are its stock row and
            // log updated.
            DataRow dataRow = checkHelper.checkData("bs_lpn_stock",lpnStock, 1L);
            DataRow comParams = DataRowImpl.create();
            comParams.setString("aorg_code", dataRow.getString("org_code"));
            comParams.setString("alpn_id", dataRow.getString("lpn_id"));
            wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
            //收货实例库存更新
            DataRow updateLpnStock = DataRowImpl.create();
            // qlty_stat becomes 1, and the row's current qlty_stat and lpn_id go in as old_
            // values. With qlty_stat at 1, the LPN no longer matches this model's where clause
            // (qlty_stat != 1).
            updateLpnStock.setObject("qlty_stat", 1);
            updateLpnStock.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
            updateLpnStock.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
            masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

            //追溯日志
            BsLogDto bsLogs = new BsLogDto();
            bsLogs.getBody().setObject("org_code", dataRow.getObject("org_code"));
            bsLogs.getBody().setObject("evt_code", "EVT_QCS000002");
            bsLogs.getBody().setObject("lpn_id", dataRow.getString("lpn_id"));
            bsLogs.getBody().setObject("lpn", dataRow.getString("lpn"));
            bsLogs.getBody().setObject("mtrl_code", dataRow.getString("mtrl_code"));

            DataRow otherRow = bsLogs.add("bs_lpn_stock");
            otherRow.setObject("qlty_stat", 1);
            otherRow.setObject("old_qlty_stat", dataRow.getObject("qlty_stat"));
            this.bsService.insertBsLog(bsLogs);
        });
    }
}
