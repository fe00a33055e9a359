/*
 * Gathers the string codes that the server code and the PDA client exchange: step names, button
 * names, keys in the pda_data row, component tag types, and the dialog, value, date and trigger
 * types, as well as info form names, cache change kinds and a post-dialog function name. Each
 * nested class is only a namespace of public static strings, and they are compared as plain text,
 * so changing a value breaks every place that compares against the old text. PdaUtils reads Step
 * and PdaKey to default and copy step fields, and ValueType to type table columns.
 */
package com.renvevex.ims.fa.core.pda.util;

/**
 * pda-常量
 *
 *
 */
public class PdaConstants {
    public static String PDA_FORM = "pdaform";
    // 空格键，四个空格
    public static final String SPACE_TAB_KEY = "&nbsp;&nbsp;&nbsp;&nbsp;";

    /**
     * 移动端交互时所处的步骤常量
     *
     *
     */
    public static class Step {
        /**
         * PdaUtils returns START when the last, current or return step is missing or empty in a
         * data row, and END when the next step is missing.
         */
        public static final String START           = "start";            // 缺省步骤名称
        public static final String TABLE_CLEAR     = "table_clear";      // 通用的清理页面信息的步骤
        public static final String END             = "end";              // 结束步骤
        public static final String CONFIRM         = "confirm";          // 确认提示框步骤

        // 通用的公共步骤阶段
        public static final String SELECT_ORG_CODE = "select_org_code";  // 选择业务对象界面
        /**
         * SELECT_BILL and SELECT_MO have the same text as Button.SELECT_BILL and Button.SELECT_MO,
         * so a value alone does not tell a step from a button.
         */
        public static final String SELECT_BILL     = "select_bill";      // 选择单据界面
        public static final String SELECT_MO       = "select_mo";        // 选择生产订单界面
        public static final String SCAN_LPN        = "scan_lpn";         // 扫描容器条码界面
        public static final String SCAN_MTRL_CODE  = "scan_mtrl_code";   // 扫描物料条码界面
        public static final String INPUT_QTY       = "input_qty";        // 输入数量界面
    }

    /**
     *
     * tower-开始出库方式（1-塔式库；2-自动灯光货架；3-自动灯光立体库；4-自动灯光输送线；所有灯光打开;所有灯光关闭（举例一些常用的，不一定不列举完）
     *
     */
    public static class SwhMpOutWay {
        /**
         * The values are lowercase word codes, not the numbers given in the class comment, so
         * callers must compare against these words.
         */
        public static final String TOWER = "tower";                            // 塔式库
        public static final String LIGHT_SHELF = "light_shelf";        // 自动灯光货架
        public static final String INDUCT_SHELF = "induct_shelf";    // 自动灯光立体库
        public static final String CTU = "ctu";                                      // 自动灯光输送线
        public static final String LIGHT_ON_ALL = "light_on_all";          // 所有灯光打开
        public static final String LIGHT_OFF_ALL = "light_off_all";      // 所有灯光关闭
        public static final String SMART_CENTER_STORE = "smart_center_store"; // 中央智能库
    }

    /**
     * 生成容器方式
     *
     */
    public static class LpnMpOutWay {
        /**
         * AUTO_CREATE_NEW_LPN has the text "auto_print", which does not follow the constant name,
         * so search by that text when tracing where it is used.
         */
        public static final String NEW_PACK_LPN   = "new_pack_lpn";    // 从包装条码生成容器，默认原有容器
        public static final String NEW_LPN        = "new_lpn";         // 生成全新的容器
        public static final String AUTO_CREATE_NEW_LPN = "auto_print"; // 自动生成容器
    }

    /**
     * 客户端按钮常量
     *
     */
    public static class Button {
        /**
         * Each value is used as a ButtonComponent name. PdaUtils shows RETURN, or SELECT_ORG
         * through addShowSelectOrgButton, only when select_org_skip_to_next is missing, empty or
         * "n".
         */
        public static final String LAST                = "lastButton";
        public static final String NEXT                = "nextButton";
        public static final String RETURN              = "returnButton";   // 返回按钮，返回到上一步
        public static final String OK                  = "okButton";       //确认按钮，在确认框时显示
        public static final String SELECT_ORG          = "selectOrgButton";
        public static final String SELECT_BILL         = "select_bill";
        public static final String SELECT_MO           = "select_mo";
        public static final String REFRESH             = "refreshButton";  // 刷新按钮，重新刷新当前界面
        public static final String SKIP                = "skipButton";     // 跳转继续拣货按钮
        public static final String RECOMMEND           = "recommendButton";
        public static final String CACHE_CONFIRM       = "cacheConfirmButton";
        public static final String BLIND               = "blindButton";      // 一键盘点
    }

    /**
     * 基础参数常量
     *
     */
    public static class PdaKey {
        /**
         * PDA_HTML_VO and PDA_DATA are the keys under which PdaUtils puts the screen object and
         * the step data row in a result row. The four step keys are fields inside that pda_data
         * row.
         */
        public static final String PDA_HTML_VO        = "pda_html_vo";
        public static final String LAST_STEP          = "last_step";
        public static final String CURRENT_STEP       = "current_step";
        public static final String NEXT_STEP          = "next_step";
        public static final String RETURN_STEP        = "return_step";
        public static final String PDA_DATA           = "pda_data";

        // 选择业务对象时是否直接返回下个界面
        public static final String SELECT_ORG_SKIP_TO_NEXT  = "select_org_skip_to_next";
    }

    /**
     * 标签类型
     *
     */
    public static class TagType {
        /**
         * These are tag strings given to components through setTag; PdaUtils sets SCAN_TIP on the
         * success dialogs it builds.
         */
        public static final String  FILE               = "file";
        public static final String  TEXT_BOX           = "textBox";
        public static final String  BOOL               = "bool";
        public static final String  PASSWORD           = "password";
        public static final String  NUMBER             = "number";
        public static final String  INT                = "int";
        public static final String  COMBOX             = "combox";
        public static final String  LIST_COMBOX        = "listCombox";
        public static final String  SELECTOR_BOX       = "selectorBox";
        public static final String  SELECTOR_LIST_BOX  = "selectorListBox";
        public static final String  RADIO              = "radio";
        public static final String  CHECK_BOX          = "checkbox";
        public static final String  TEXT_AREA          = "textarea";
        public static final String  DATE               = "date";
        public static final String  BUTTON             = "button";
        public static final String  SPAN               = "span";
        public static final String  INFOS              = "infos";            // 在信息表格中添加一个新的结构
        public static final String  APPEND_INFOS       = "appendInfos";      // 追加信息表格数据
        public static final String  FORM               = "form";
        public static final String  TABLE              = "table";
        public static final String  DIALOG             = "dialog";           // 展示提示框
        public static final String  SCAN_TIP           = "scanTip";          // 上一条扫描条码框提示信息
        /**
         * CONFIRM has the same text "confirm" as Step.CONFIRM and DialogType.CONFIRM, and also the
         * key that PdaUtils.isConfirmResult reads.
         */
        public static final String  CONFIRM            = "confirm";          // 确认框组件
        public static final String  SKIP               = "skip";             // 条码扫描跳转组件
        public static final String  SKIP_AFTER_DELETE  = "skipAfterDelete";  // 删除后，再跳转
        public static final String  BLIND              = "blind";            // 盲扫，不进行数字和条码校验，直接提交
        public static final String  NOTIFY             = "notify";           // 页面阻断式提醒所使用
    }

    /**
     * 校验规则
     *
     */
    public static class FormRule {

    }

    /**
     * 提示框类型
     *
     */
    public static class DialogType {
        /**
         * These are dialog kind codes; PdaUtils in this document does not set any of them itself.
         */
        public static final String CUSTOM = "custom";
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String CONFIRM = "confirm";
        public static final String INFO = "info";
        public static final String WARNING = "warning";
    }

    /**
     * 表格组件值类型
     */
    public static class ValueType {
        /**
         * PdaUtils.addRowColumns gives each table column STRING, NUMBER or DATE based on the Java
         * type of that column's value in the first row. DATA_TABLE is never chosen there.
         */
        public static final String STRING = "s";   // 字符串
        public static final String NUMBER = "n";   // 数字类型
        public static final String DATE = "d";        // 日期类型

        public static final String DATA_TABLE = "dataTable";  // 数据表格类型，object
    }

    /**
     * 日期类型
     */
    public static class DateType {
        /**
         * DATE has the same text "date" as TagType.DATE, so a bare value can mean either one.
         */
        public static final String DATETIME = "datetime";
        public static final String DATE = "date";
        public static final String TIME = "time";
    }

    /**
     * 触发类型
     *
     */
    public static class TriggerType {
        /**
         * PdaUtils gives CLICK as the trigger of the OK button in its success dialog.
         */
        public static final String ENTER = "enter";
        public static final String CLICK = "click";
        public static final String BLUR = "blur";
        public static final String FOCUS = "focus";
    }

    /**
     * 触发函数类型
     */
    public static class TriggerFunc {
        /**
         * PdaUtils sets SKIP_TO_STEP as the afterToolBtnFn on its success dialogs and buttons, and
         * pairs it with setSkipToStep to name the target step.
         */
        public static final String SUBMIT_NEXT_STEP  = "submitNextStep";  // 提交跳转下个步骤
        public static final String SKIP_TO_STEP      = "skipToStep";      // 跳转中间指定步骤
        public static final String TOWER_SCHEDULED_START  = "tower_scheduled_start"; // 塔式库调度启动
        public static final String SMART_CENTER_STORE_SCHEDULED_START = "smart_center_store_scheduled_start"; // 中央智能库调度启动
        public static final String INDUCT_SHELF_SCHEDULED_START = "induct_shelf_scheduled_start"; // 自动灯光立体库调度启动
    }

    /**
     * 显示信息表单名称
     */
    public static class InfoFormName {
        /**
         * PdaUtils.getInfoComponnetFromVo can find an info component on a vo by one of these
         * names, compared exactly.
         */
        public static final String SCAN_INFO = "scanInfo";
        public static final String MP_INFO = "mpInfo";
        public static final String REC_INFO = "recInfo";
        public static final String DEFINE_INFO = "defineInfo";
        public static final String HISTORY_INFO = "historyInfo";
    }

    /**
     * 缓存变更类型
     */
    public static class CacheDescType {
        public static final String ADD = "add";
        public static final String UPDATE = "update";
        public static final String DELETE = "delete";
        public static final String REPLACE = "replace";  // 替换原始行数据，进行强制更新

        /**
         * ALL is upper case while the other change kinds are lower case, so exact comparisons must
         * match that case.
         */
        public static final String ALL = "ALL";  // 重置更新的缓存数据
    }

    /**
     * 提示框提交后执行函数常量
     */
    public static class AfterDialogFn {
        /**
         * A function name given as plain text; nothing in this document calls it directly.
         */
        public static final String PRINT_DEFAULT = "pda_print"; // 默认的打印条码方法
    }

}
