/*
 * Binds an inspection location to the receipt material lines of one material, in three steps.
 * queryStayBindMtrlDetail lists the bindable lines for an org and material, joined with their
 * store-confirmation headers. It stores that table in params under STAY_BIND_MTRL_DATA_TABLE.
 * checkAllStepData validates the owner, location and material. saveDataByMtrl then reads the first
 * row of that same table, checks it, and rewrites the line's location. When the line is linked to
 * a confirmation, it can also update the QC system's location.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通过物料绑定
 *
 */
public class WmsInspectLocBindByMtrlService extends BaseService {
    /**
     * Params key shared by queryStayBindMtrlDetail, which writes the table, and saveDataByMtrl,
     * which reads it.
     */
    public static final String STAY_BIND_MTRL_DATA_TABLE = "stay_bind_mtrl_data_table";
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private QcClCommonService qcClCommonService;

    /**
     * 通过物料绑定保存数据
     *
     * @param params
     */
    public void saveDataByMtrl(DataRow params) {
        //提取将要操作的单据行
        DataTable bindMtrlDataTable = params.getObject(STAY_BIND_MTRL_DATA_TABLE, DataTable.class);
        // Only the first row of the table is bound; any further rows are ignored.
        DataRow selectBsMtrlRow = bindMtrlDataTable.get(0);
        //获取对应的批条明细单据行记录
        DataRow wmsRoMtrlDtRow = checkHelper.checkData("wms_ro_mtrl_dt", selectBsMtrlRow, 1L);

        //检查提交所选择的绑定数据行是否能够绑定
        checkSelRow(selectBsMtrlRow);

        //更新批条明细的检验地点为扫描的检查地点
        DataRow updateWmsRoMtrlParams = DataRowImpl.create();
        // org_code, ro_code and seq serve as the old-value key. The current inspect_loc_code is
        // also recorded as an old value, taken from the database row rather than from the
        // submitted row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateWmsRoMtrlParams, wmsRoMtrlDtRow, new String[]{
                "org_code", "ro_code", "seq", "inspect_loc_code"
        });
        BsUtils.setColumnCodeAndValueFromRow(updateWmsRoMtrlParams, params, new String[]{
                "inspect_loc_code"
        });
        masterDaoHelper.updateTable("wms_ro_mtrl_dt", updateWmsRoMtrlParams);

        //记录批条号和质检状态
        BsUtils.setColumnCodeAndValueFromRow(params,wmsRoMtrlDtRow,new String[]{
                "ro_code","smqc_stat"
        });

        //如果关联了直送单,需要更新质量系统中的检查地点
        if (selectBsMtrlRow.existsAndNotEmpty("scfm_code")){
            //如果直送单号存在
            String queryClCodeSql = " select a.cl_code,b.org_code,b.qc_scfm_stat from wms_store_cfm_hd a \n" +
                    "left join  wms_store_cfm_dt b on a.org_code =b.org_code and a.scfm_code =b.scfm_code  and b.seq =:seq \n" +
                    "where a.scfm_code =:scfm_code and a.org_code =:org_code \n";

            // org_code and scfm_code come from the submitted row, but seq comes from the database
            // row, so the detail join uses the stored line number.
            DataRow queryParams = BsUtils.deepCopyColumnValueRow(selectBsMtrlRow,new String[]{
                    "org_code","scfm_code"
            });
            queryParams.setObject("seq",wmsRoMtrlDtRow.getObject("seq"));

            // The detail table is left-joined, so a header with no detail for this seq still
            // returns a row, with empty detail columns.
            DataRow cfmDtRow = masterDaoHelper.selectOne(queryClCodeSql,queryParams);
            if (cfmDtRow != null){
                // cl_code is stored in params because the QC update below reads it from there, not
                // from cfmDtRow.
                params.setString("cl_code",cfmDtRow.getString("cl_code"));

                //如果启动了质量管理功能,需要更新质量系统中的检查地点
                if (grantHelper.enableQc()){
                    if (0 != cfmDtRow.getInt("qc_scfm_stat")){
                        //直送单质检状态不为0时直接返回
                        return;
                    }

                    // The header row is loaded with the material line's keys and passed to the
                    // strategy lookup. A result of 0 skips the QC update.
                    DataRow wmsRoHdRow = checkHelper.checkData("wms_ro_hd", wmsRoMtrlDtRow, 1L);
                    int ro0013 = wmsStrategyService.getRoCheckModelStrategy(wmsRoHdRow,null,null);
                    if (0 != ro0013){
                        //更新单据在质量系统的检查地点
                        DataRow updateQmsParams = DataRowImpl.create();
                        // Unlike the LPN service, org_code here comes from params rather than from
                        // the confirmation row.
                        BsUtils.setColumnCodeAndValueFromRow(updateQmsParams, params, new String[]{
                                "org_code", "cl_code", "inspect_loc_code"
                        });
                        qcClCommonService.updateQcClLocCode(updateQmsParams);
                    }
                }
            }
        }
    }

    /**
     * 检查提交所选择的绑定数据行是否能够绑定
     *
     * @param selectBsMtrlRow
     */
    private void checkSelRow(DataRow selectBsMtrlRow) {
        //获取批条数据
        DataRow wmsRoMtrlDtRow = checkHelper.checkData("wms_ro_mtrl_dt", selectBsMtrlRow, 1L);

        //批条状态或质检状态为1时不再检查直送单
        int mtrlRoStat = wmsRoMtrlDtRow.getInt("mtrl_ro_stat");
        // When either status is 1, the line can be rebound even if its confirmation is already
        // confirmed.
        int smqcStat = wmsRoMtrlDtRow.getInt("smqc_stat");
        if (1 == mtrlRoStat || 1 == smqcStat) {
            return;
        }

        //如果勾选上了关联直送单的数据,就需要检查该直送单的状态是否为确认状态,如果是确认状态那么不能绑定
        if (selectBsMtrlRow.existsAndNotEmpty("scfm_code")) {
            DataRow cfmHdRow = checkHelper.checkData("wms_store_cfm_hd", selectBsMtrlRow, 1L);
            // Only an exact lowercase y blocks binding. Any other value, or an empty one, lets the
            // line through.
            if ("y".equals(cfmHdRow.getString("is_scfm"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[]{
                        cfmHdRow.getString("scfm_code")
                }));
            }
        }
    }

    /**
     * 检查所有步骤数据,没问题后记录整个绑定检查地点数据
     *
     * @param params
     */
    public void checkAllStepData(DataRow params) {
        //检查货主
        checkImsOrgData(params);
        //检查检查地点
        checkBsInspectLocData(params);
        //检查物料
        checkBsMtrlData(params);
    }

    /**
     * 检查货主数据
     *
     * @param params
     */
    public void checkImsOrgData(DataRow params) {
        checkHelper.checkData("ims_org", params, 9L);
    }

    /**
     * 检查检查地点数据
     *
     * @param params
     */
    public void checkBsInspectLocData(DataRow params) {
        DataRow bsInspectLocRow = checkHelper.checkData("bs_inspect_loc", params, 9L);

        //把数据检查地点的名称设置到内存表
        params.setObject("inspect_loc_name", bsInspectLocRow.getObject("inspect_loc_name"));
    }

    /**
     * 检查物料
     *
     * @param params
     */
    public void checkBsMtrlData(DataRow params) {
        //提取物料信息
        DataRow checkParams = DataRowImpl.create();
        // A separate check row is built so that only org_code and mtrl_code, plus the fixed
        // model_code, status list and check_type 65, reach checkData.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{
                "org_code", "mtrl_code"
        });
        checkParams.setObject("model_code", "bs_mtrl");
        checkParams.setObject("_stat_values_not_mg_type", Collections.singletonList(1));
        checkParams.setLong("check_type", 65L);
        DataRow bsMtrlRow = checkHelper.checkData(checkParams);

        //记录物料数据到内存表
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[]{
                "mtrl_name", "mtrl_desc"
        });
    }

    /**
     * 查询物料下待绑定检查地点的批条明细
     *
     * @param params
     * @return
     */
    public DataRow queryStayBindMtrlDetail(DataRow params) {
        //提取物料的所有批条明细及关联的直送单
        String sql = "select a.org_code,a.ro_code,a.mtrl_code,a.mtrl_ro_stat,a.smqc_stat,a.inspect_loc_code,a.seq,b.created_date as srqc_date,b.scfm_code,b.is_scfm from wms_ro_mtrl_dt a \n" +
                "left join wms_store_cfm_hd b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
                "and a.ro_code = b.ro_code \n" +
                "where  a.org_code =:org_code and a.mtrl_code =:mtrl_code \n" +
                "order by b.scfm_code,case when a.inspect_loc_code is null then 0 else 1 end \n";
        // Each material line is joined to every confirmation header with the same org, material
        // and ro_code. Lines without a header appear once, with empty scfm_code. Rows are ordered
        // by scfm_code, then with null locations first.
        DataTable stayBindDataTable = masterDaoHelper.select(sql, params);

        //过滤掉不满足条件的数据
        Map<String, DataRowImpl> filterMap = new HashMap<>(16);
        // For each row, three checks are tried in turn, and the row is kept when any passes:
        // mtrl_ro_stat is 1, smqc_stat is 1, or a confirmation exists with is_scfm n. Rows sharing
        // a scfm_code and ro_code key overwrite one another, so the last one in query order wins.
        // Example: ro R1 has seq 1 with no location and seq 2 at L1, and neither has a
        // confirmation. If both qualify, seq 2 is kept because located rows come later.
        stayBindDataTable.forEach(row -> {
            //以关联直送单号和批条号为key
            String key = BsUtils.getKey(row, new String[]{
                    "scfm_code", "ro_code"
            });
            if (1 == row.getInt("mtrl_ro_stat")) {
                filterMap.put(key, row);
            } else if (1 == row.getInt("smqc_stat")) {
                filterMap.put(key, row);
            } else if (row.existsAndNotEmpty("scfm_code") && "n".equals(row.getString("is_scfm"))) {
                //存在关联直送单且直送单未确认
                filterMap.put(key, row);
            }

        });
        //清除掉不符合条件的行
        stayBindDataTable.clearRows();

        //按关联的直送单号倒序、再按检查地点排序
        List<DataRowImpl> collect = filterMap.values().stream()
                .sorted(Comparator.comparing((DataRow row) -> DataRowUtils.getStringOrDef(row, "scfm_code", "-"), Comparator.reverseOrder())
                        .thenComparing((DataRow row) -> DataRowUtils.getStringOrDef(row, "inspect_loc_code", "-")))
                .collect(Collectors.toList());
        // The filtered rows go back into the same table object, which was emptied just above. The
        // comparator treats a missing scfm_code or inspect_loc_code as a hyphen, which sorts
        // before letters and digits. So in the descending scfm_code order, rows without a
        // confirmation come last. Within one confirmation, rows without a location come first.
        stayBindDataTable.addRows(collect);

        //记录结果到内存表
        params.setObject(STAY_BIND_MTRL_DATA_TABLE, stayBindDataTable);
        // params is returned itself, now holding the table that saveDataByMtrl reads.
        return params;
    }

}
