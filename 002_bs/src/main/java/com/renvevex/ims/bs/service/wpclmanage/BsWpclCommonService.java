/*
 * Shared helpers for the behavior flow: parameter key names, the behavior_param step table with
 * its per-step output and show_info rows, and the execution log. The step table is keyed by
 * behavior_seq. The lookup methods return the first matching row, and setBehaviorResult merges a
 * step's results into its row or appends a new one. writeLog resolves location and behavior
 * through checkHelper and writes one bs_wpcl_log row. When behavior_param is present, it also
 * writes one bs_wpcl_log_data row holding the step table as JSON, under the same sequence value.
 */
package com.renvevex.ims.bs.service.wpclmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 无人仓管理底层扩展操作通用Service.
 * <p>包括:数据日志记录,数据结果集合并等</p>
 */
public class BsWpclCommonService extends BaseService {

    /** 扫描值列名. */
    private static final String SCAN_VALUE                       = "avalue";
    /** 行为执行参数信息(包括:步骤顺序(step顺序),input,output,show_info,jump_next等). */
    private static final String BEHAVIOR_PARAM                   = "behavior_param";
    /** 取得不同工位的当前行为代码对应的API编排数据结构. */
    private static final String BEHAVIOR_STRUCT_TABLE            = "behavior_struct_table";
    /** 取得不同工位的当前行为代码对应的进程服务步骤. */
    private static final String BEHAVIOR_STEP_TABLE              = "behavior_step_table";
    /** 取得不同工位的当前行为代码对应的服务步骤关联的API信息. */
    private static final String BEHAVIOR_STEP_API_TABLE          = "behavior_step_api_table";
    /** 取得当前工位当前地点的第一个behavior_step_row行. */
    private static final String FIRST_BEHAVIOR_STEP_ROW          = "first_behavior_step_row";
    /** 取得当前工位当前地点的当前行为步骤行. */
    private static final String CURRENT_BEHAVIOR_STEP_ROW        = "current_behavior_step_row";
    /** 取得当前工位当前地点的下一步骤行. */
    private static final String NEXT_BEHAVIOR_STEP_ROW           = "next_behavior_step_row";
    /** 取得当前工位当前地点的最近一次循环行. */
    private static final String LAST_LOOP_BEHAVIOR_STEP_ROW      = "last_loop_behavior_step_row";

    /**
     * 取得扫描值参数临时存储key.
     *
     * @return avalue
     */
    public String getScanValueKey() {
        // This is the key for the raw scanned input; BsWpclApiService delegates here so both
        // classes agree on it.
        return SCAN_VALUE;
    }

    /**
     * 取得行为执行参数信息key.
     *
     * @return BEHAVIOR_PARAM
     */
    public String getBehaviorParamsKey() {
        // behavior_param holds the step table that getBehaviorParamsTable, setBehaviorResult and
        // writeLog read.
        return BEHAVIOR_PARAM;
    }

    /**
     * 取得不同工位的当前行为代码对应的API编排数据结构key.
     *
     * @return BEHAVIOR_STRUCT_TABLE
     */
    public String getBehaviorStructTableKey() {
        // writeLog reads the orchestration table under this key when the caller gives no
        // pre_behavior_seq.
        return BEHAVIOR_STRUCT_TABLE;
    }

    /**
     * 取得不同工位的当前行为代码对应的进程服务步骤key.
     *
     * @return BEHAVIOR_STEP_TABLE
     */
    public String getBehaviorStepTableKey() {
        return BEHAVIOR_STEP_TABLE;
    }

    /**
     * 取得不同工位的当前行为代码对应的服务步骤关联的API信息key.
     *
     * @return BEHAVIOR_STEP_API_TABLE
     */
    public String getBehaviorStepApiTableKey() {
        return BEHAVIOR_STEP_API_TABLE;
    }

    /**
     * 取得当前工位当前地点的第一个behavior_step_row行key.
     *
     * @return FIRST_BEHAVIOR_STEP_ROW
     */
    public String getFirstBehaviorStepRowKey() {
        return FIRST_BEHAVIOR_STEP_ROW;
    }

    /**
     * 取得当前工位当前地点的当前行为步骤key.
     *
     * @return CURRENT_BEHAVIOR_STEP_ROW
     */
    public String getCurrentBehaviorStepRowKey() {
        // writeLog takes behavior_seq, node_type, step_code and the other step fields for the log
        // from the row stored under this key.
        return CURRENT_BEHAVIOR_STEP_ROW;
    }

    /**
     * 取得当前工位当前地点的下一步骤行key.
     *
     * @return NEXT_BEHAVIOR_STEP_ROW
     */
    public String getNextBehaviorStepRowKey() {
        return NEXT_BEHAVIOR_STEP_ROW;
    }

    /**
     * 取得当前工位当前地点的最近一次循环行key.
     *
     * @return LAST_LOOP_BEHAVIOR_STEP_ROW
     */
    public String getLastLoopBehaviorStepRowKey() {
        return LAST_LOOP_BEHAVIOR_STEP_ROW;
    }

    /**
     * 创建行为执行参数信息类型的数据表(DataTable格式).
     *
     * @return in:
     *               <pre>
     *                  behavior_seq:步骤顺序(step顺序).
     *                  input:输入字段.
     *                  output:输出字段.
     *                  show_info:显示字段.
     *                  jump_next:跳过标志,当前API可以不执行或本次执行结果不满足后续继续执行条件时,控制是否跳过后续API(1-跳过;0-不跳过).
     *                  jump_rule:跳过后续API条件.
     *                  is_break:跳出循环,当前API无继续执行条件,直接跳出当前循环执行(1-跳过;0-不跳过).
     *                  print_data:标签打印数据(DataMap),{"label_code":"label_code", "arr_label_print_data":[{printdata0},{printdata1},...]}
     *                  meswp_context:MESWP上下文存储参数.
     *                 </pre>
     */
    public DataTable createBehaviorParamDataTable() {
        // Declares the step table's columns with their type codes. The methods shown fill only
        // behavior_seq, input, output and show_info.
        DataTable behaviorParam = new DataTable();
        behaviorParam.setColumnAttribute(new ColumnAttribute("behavior_seq", "i"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("input", "s"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("output", "o"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("show_info", "o"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("jump_next", "s"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("jump_rule", "s"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("is_break", "s"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("print_data", "o"));
        behaviorParam.setColumnAttribute(new ColumnAttribute("meswp_context", "o"));
        return behaviorParam;
    }

    /**
     * 取得行为执行参数信息表的tabla(DataTable格式).
     *
     * @param params 输入参数,要求包含key为#BEHAVIOR_PARAM:
     *               <pre>
     *                 behavior_param:行为执行参数
     *                 ...
     *               </pre>
     * @return out:结果集(DataTable):
     *               <pre>
     *                 同入参
     *               </pre>
     */
    public DataTable getBehaviorParamsTable(DataRow params) {
        // 1.检查参数
        String paramsKey = this.getBehaviorParamsKey();
        // Rejects params without behavior_param before reading it, so every lookup below starts
        // from a checked key.
        this.checkHelper.checkParams(params, new String[] { paramsKey }, 3L);

        // 2.计算结果
        return params.getObject(paramsKey, DataTable.class);
    }

    /**
     * 通过步骤顺序(步骤顺序)从行为执行参数里取得对应的执行API数据行.
     *
     * @param params 输入参数,要求包含key为#BEHAVIOR_PARAM:
     *               <pre>
     *                 behavior_param:行为执行参数
     *                 ...
     *               </pre>
     * @param behaviorSeq 步骤顺序(步骤顺序)
     * @return out:结果集(DataRow),未找到时返回空行
     */
    public DataRow getStepApiParamsRowByBehaviorSeq(DataRow params, long behaviorSeq) {
        // 1.定义返回值
        DataRow result = new DataRowImpl();

        // 2.取得行为参数数据表
        DataTable dsBehaviorApiParams = this.getBehaviorParamsTable(params);

        // 3.遍历行为参数列表
        for (DataRowImpl drBehaviorApiParams : dsBehaviorApiParams.getRows()) {
            // behavior_seq is read as an int and widened for the comparison with the long
            // argument. The loop stops at the first match, so duplicate sequences resolve to the
            // earliest row.
            if (behaviorSeq == drBehaviorApiParams.getInt("behavior_seq")) {
                result = drBehaviorApiParams;
                break;
            }
        }
        // When no row matches, the fresh empty row is returned rather than null, and callers test
        // it with isEmpty.
        return result;
    }

    /**
     * 通过步骤顺序从行为执行参数里取得对应的执行API输出output.
     *
     * @param params 输入参数,要求包含key为#BEHAVIOR_PARAM:
     *               <pre>
     *                 behavior_param:行为执行参数
     *                 ...
     *               </pre>
     * @param behaviorSeq 步骤顺序
     * @return out:输出字段(DataRow)
     */
    public DataRow getStepApiOutPutByBehaviorSeq(DataRow params, long behaviorSeq) {
        // 1.通过步骤顺序取得匹配的行为参数
        DataRow drBehaviorParam = this.getStepApiParamsRowByBehaviorSeq(params, behaviorSeq);

        // 2.若不存在对应行为参数,新建一个空的返回值
        if (drBehaviorParam.isEmpty()) {
            // An empty row means no step matched. An empty output is put on that row so callers
            // still get a usable row, but that row is not part of behavior_param, so writes to it
            // are not kept in the table.
            drBehaviorParam = drBehaviorParam.setObject("output", DataRowImpl.create());
        }
        return drBehaviorParam.getObject("output", DataRow.class);
    }

    /**
     * 通过步骤顺序从行为执行参数里取得对应的执行API显示字段.
     *
     * @param params 输入参数,要求包含key为#BEHAVIOR_PARAM:
     *               <pre>
     *                 behavior_param:行为执行参数
     *                 ...
     *               </pre>
     * @param behaviorSeq 步骤顺序
     * @return out:显示字段(DataRow)
     */
    public DataRow getStepApiShowInfoByBehaviorSeq(DataRow params, long behaviorSeq) {
        // 1.通过步骤顺序取得匹配的行为参数
        DataRow drBehaviorParam = this.getStepApiParamsRowByBehaviorSeq(params, behaviorSeq);

        // 2.若不存在对应行为参数,新建一个空的返回值
        if (drBehaviorParam.isEmpty()) {
            // Same fallback as for output: an unmatched step gets an empty show_info on a row that
            // is not in the table.
            drBehaviorParam = drBehaviorParam.setObject("show_info", DataRowImpl.create());
        }
        return drBehaviorParam.getObject("show_info", DataRow.class);
    }

    /**
     * 检查扫描值非空.
     *
     * @param inParams 输入参数:
     *                 <pre>
     *                   org_code:组织代码
     *                   loc_code:地点代码
     *                   behavior_code:行为代码
     *                   behavior_seq:步骤顺序
     *                   behavior_param:行为执行参数(DataTable)
     *                   avalue:Input Value(string)
     *                 </pre>
     * @param columnCode IN-列代码
     */
    public void checkScanValueNotEmpty(DataRow inParams, String columnCode) {
        // 1.必要参数非空校验
        this.checkHelper.checkParams(inParams,
                new String[] { "org_code", "loc_code" }, 3L);

        // 2.必要参数非空校验
        this.checkHelper.checkParams(inParams,
                new String[] { "behavior_code", "behavior_seq", this.getBehaviorParamsKey() },
                1L);

        // 3.校验扫描值
        if (inParams.notExistsOrIsEmpty(this.getScanValueKey()) && StringUtils.isNotEmpty(columnCode)) {
            // The message names the column through its label; when columnCode is empty this check
            // is skipped.
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null",
                    new Object[] { this.messageHelper.getColumn(columnCode) }));
        }

        // 4.设置显示列值
        inParams.setObject(columnCode, inParams.getObject(this.getScanValueKey()));
    }

    /**
     * 更新活动行为执行参数列.
     *
     * @param inParams 输入参数:
     *                 <pre>
     *                   behavior_param:行为执行参数(DataTable)
     *                   behavior_seq:步骤顺序
     *                   avalue:Input Value(string)
     *                 </pre>
     * @param outPutParams 输出参数(合并到output列)
     * @param showInfoParams 显示参数(合并到show_info列)
     * @return 行为执行参数(DataTable):
     *                 <pre>
     *                  behavior_seq:步骤顺序(step顺序).
     *                  input:输入字段.
     *                  output:输出字段.
     *                  show_info:显示字段.
     *                 </pre>
     */
    public DataRow setBehaviorResult(DataRow inParams, DataRow outPutParams, DataRow showInfoParams) {
        // 1.定义返回值
        DataRow result = DataRowImpl.create();
        // 1.1 行为参数(取第一次设置即可)
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        // 2.设置行为参数
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            // The table from inParams is updated in place and then stored in the result, replacing
            // the copy set in step 1.1.
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            // The first row whose behavior_seq equals the request's is the one merged into.
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst()
                    .orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                // addAll merges into the existing maps, so keys from earlier scans of this step
                // that the new parameters do not carry are kept.
                output.addAll(outPutParams);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.addAll(showInfoParams);
            } else {
                // With no row for this step yet, one is appended, and the next call for the same
                // behavior_seq merges into it instead.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = DataRowImpl.create();
                output.addAll(outPutParams);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.addAll(showInfoParams);
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        // When behavior_seq is empty, nothing is merged and the incoming behavior_param is
        // returned as is.
        return result;
    }

    /**
     * 写无人仓管理执行日志信息.
     *
     * @param params 输入参数:
     *               <pre>
     *                 org_code:组织
     *                 loc_code:地点
     *                 behavior_code:行为代码
     *                 current_behavior_step_row:当前行为步骤排列信息(DataRow)
     *                 behavior_struct_table:行为编排数据结构(DataTable)
     *                 behavior_param:行为执行参数(DataTable)
     *                 pre_behavior_seq:父行为序号
     *                 pre_step_code:父步骤代码
     *                 line_type:连接线类型
     *                 jump_rule:跳转条件
     *                 result_code:执行结果代码
     *                 result_msg:执行错误信息
     *                 avalue:Input Value
     *               </pre>
     */
    @MasterTransactional
    public void writeLog(DataRow params) {
        // 1.取得组织/地点/行为信息
        DataRow drLoc = this.checkHelper.checkData("vi_bs_wpcl_loc", params, 1L);
        // Both lookups use the caller's params row. The log then takes org_code, loc_code and
        // behavior_code from the returned rows, not straight from params.
        DataRow drBehavior = this.checkHelper.checkData("vi_bs_wpcl_behavior", params, 1L);

        // 2.当前执行API行为信息
        DataRow drCurrentBehaviorStep = params.getObject(this.getCurrentBehaviorStepRowKey(), DataRow.class);
        // The sequence comes from the current step row, not from params, and it drives the
        // parent-step search below.
        long behaviorSeq = drCurrentBehaviorStep.getInt("behavior_seq");

        // 3.插入bs_wpcl_log表
        // 3.1 取得表主键
        long wpclLogInc = this.masterDaoHelper.getSequenceValue("wpcllog_inc");

        // 3.2 准备数据(设置上级API编排顺序号/上级作用步骤代码/连接线类型/跳转规则)
        DataRow drWpclLog = new DataRowImpl();
        drWpclLog.setObject("wpcllog_inc", wpclLogInc);
        drWpclLog.setObject("org_code", drLoc.getObject("org_code"));
        drWpclLog.setObject("loc_code", drLoc.getObject("loc_code"));
        drWpclLog.setObject("behavior_code", drBehavior.getObject("behavior_code"));
        drWpclLog.setObject("behavior_seq", behaviorSeq);
        drWpclLog.setObject("node_type", drCurrentBehaviorStep.getObject("node_type"));
        drWpclLog.setObject("step_code", drCurrentBehaviorStep.getObject("step_code"));
        drWpclLog.setObject("is_step_loop", drCurrentBehaviorStep.getObject("is_step_loop"));
        drWpclLog.setObject("dev_data_code", drCurrentBehaviorStep.getObject("dev_data_code"));
        drWpclLog.setObject("input_length", drCurrentBehaviorStep.getObject("input_length"));

        // A parent step given by the caller is used as is; otherwise it is derived from the
        // orchestration table.
        if (params.existsAndNotEmpty("pre_behavior_seq")) {
            drWpclLog.setObject("pre_behavior_seq", params.getObject("pre_behavior_seq"));
            drWpclLog.setObject("pre_step_code", params.getObject("pre_step_code"));
        } else {
            // 取得编排数据行(生成log时,选择最小的pre_behavior_seq)
            DataTable dsStruct = params.getObject(this.getBehaviorStructTableKey(), DataTable.class);
            // Structure rows for this step are sorted by pre_behavior_seq in ascending order, so
            // the smallest parent is taken. For example, rows for behavior_seq 5 with
            // pre_behavior_seq 3 and 2 give 2 and that row's pre_step_code.
            List<DataRowImpl> curStepStructList = dsStruct.stream()
                    .filter((drStruct) -> (behaviorSeq == drStruct.getLong("behavior_seq")))
                    .sorted(Comparator.comparing((drStepApi) -> drStepApi.getLong("pre_behavior_seq")))
                    .collect(Collectors.toList());

            // If no structure row has this behavior_seq, pre_behavior_seq and pre_step_code are
            // left out of the log row.
            if (CollectionUtils.isNotEmpty(curStepStructList)) {
                drWpclLog.setObject("pre_behavior_seq", curStepStructList.get(0).getObject("pre_behavior_seq"));
                drWpclLog.setObject("pre_step_code", curStepStructList.get(0).getObject("pre_step_code"));
            }
        }

        drWpclLog.setObject("line_type", params.getObject("line_type"));
        // jump_rule is logged only when it is filled, while line_type is copied even when absent.
        if (params.existsAndNotEmpty("jump_rule")) {
            drWpclLog.setObject("jump_rule", params.getObject("jump_rule"));
        }
        drWpclLog.setObject("input_value", params.getObject(this.getScanValueKey()));

        // A missing result_code is logged as 0.
        int resultCode = 0;
        if (params.exists("result_code")) {
            resultCode = params.getInt("result_code");
        }
        drWpclLog.setObject("result_code", resultCode);
        // The error text is stored only for a non-zero code, so with 0 any result_msg is dropped.
        if (0 != resultCode) {
            drWpclLog.setObject("result_msg", params.getObject("result_msg"));
        }

        // 3.3 写数据
        this.masterDaoHelper.insertTable("bs_wpcl_log", drWpclLog);

        // 4.插入bs_wpcl_log_data表
        if (params.existsAndNotEmpty(this.getBehaviorParamsKey())) {
            // Step data is logged only when behavior_param is present and non-empty; otherwise
            // only the bs_wpcl_log row is written.
            DataRow drWpclLogData = new DataRowImpl();
            drWpclLogData.setObject("wpcllog_inc", wpclLogInc);
            List<DataRowImpl> behaviorParamList = this.getBehaviorParamsTable(params).getRows();
            List<DataRowImpl> behaviorParamLog = new ArrayList<>(16);
            for (DataRowImpl drBehaviorParam : behaviorParamList) {
                // Each step row is copied into a new row, so the Params-to-map conversion below
                // changes only the log copy and not the rows of behavior_param.
                DataRowImpl drBehaviorLog = new DataRowImpl();
                drBehaviorLog.addAll(drBehaviorParam);
                // 将 Params 对象转换为 Map
                drBehaviorLog.forEach((k, v) -> {
                    // Params values such as output and show_info are swapped for their map form so
                    // they can be written as JSON.
                    if (v instanceof Params) {
                        v = ((Params)v).asMap();
                        drBehaviorLog.setObject(k, v);
                    }
                });
                behaviorParamLog.add(drBehaviorLog);
            }

            // The stored JSON has the shape {"behavior_param": [row, ...]}, with one entry per
            // step row.
            drWpclLogData.setObject("wpcllog_data", CoreUtils.objectToJson(
                    DataRowImpl.create().setObject(this.getBehaviorParamsKey(), behaviorParamLog)));

            this.masterDaoHelper.insertTable("bs_wpcl_log_data", drWpclLogData);
        }
    }
}
