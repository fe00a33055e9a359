/*
 * Creates, validates, prints, queries and deletes label rows for one mo: mes_mo_lb labels of the
 * mo's initial type or of a transfer step in bs_mo_tpwp, and mes_mo_lb_acclb rows. Most public
 * operations come as pairs. A check method validates input, loads the mo into params.row.mo_hd and
 * leaves computed values such as anum, list_lbs, lb_stdqty_last or update tables in params or
 * params.row. The matching @MasterTransactional method then reads those values, so the same params
 * object must be passed from the check to the save. Steps share state through that DataRow: an
 * "end" key stops a chain of checks early, and "tips_msg" reports a label-pool shortfall. Import
 * flows also use request attributes such as mes_mo_lb_uuid and mes_mo_lb_add_data. Inserts are
 * flushed every 10000 rows, with the mesServiceIntercept hooks before and after each flush, and
 * IN-list reads are split into chunks of 200 codes.
 */
package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.util.Date;
import java.util.stream.Collectors;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import java.util.Comparator;
import java.math.RoundingMode;
import java.util.Collections;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * checkHelper, masterDaoHelper, messageHelper, requestHelper, uuidHelper and authorityHelper are
 * used throughout but are not declared here, so they come from BaseService.
 */
public class MesMoLbService extends BaseService {

    /**
     * Turns coded column values (mo_stat, bom_side, lbcre_type, lb_crt_type, mo_type) into display
     * text, and is used only to build error messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Supplies bsCrtLbCode, which produces label codes from a rule, and queryDatasExceed, which
     * runs the date-windowed label queries built here as an a_sql/a_params pair.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads per org and phase parameters: mesp0097 to mesp0099 for the quantity ceiling, mesp0109
     * to stop the SMT checks, and mesp0124 to allow mo_stat 4.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * checkLabelTempData builds the print result; this class then adds the print_datas table to
     * it.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Custom hooks that run through checkHelper.checkCustomInterfaceCall after the checks and
     * around every batch insert of labels.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * The values of params.diy_type that every switch here dispatches on: 1 works on labels of the
     * mo's init_lbtype_code, 2 on labels of the bs_mo_tpwp step named by wp_code, and 3 on
     * mes_mo_lb_acclb rows.
     */
    private final static int ONE_DIY = 1 ;
    private final static int TWO_DIY = 2 ;
    private final static int THREE_DIY = 3 ;

    /**
     * 验证工单条码数量是否大于工单计划生产数量
     *
     * @param params 必填字段 {@code row(mes_mo_lb)}
     */
    public void checkLbQtyExceMoPqty(DataRow params) {
        // Requires org_code, mo_code and a numeric lb_qty. In this single form lb_qty is a count
        // of labels, each sized at the mo's lb_stdqty.
        checkLbQtyExceMoPqtyParams(params);
        // Makes sure params.row exists and loads mo_hd through getMo. A mo_hd that is already
        // present is reused and is not checked again.
        checkLbQtyExceMoPqtySetData(params);
        // Throws mes.msg.0007 when lb_qty * lb_stdqty plus the quantity already labelled exceeds
        // getMaxLbStdqty. For example, 3 labels of 100 plus 800 already labelled gives 1100, which
        // fails against a ceiling of 1050.
        checkLbQtyExceMoPqtyLb(params);
    }

    /**
     * 验证多个工单条码数量是否大于工单计划生产数量
     *
     * @param params 必填字段 {@code rows(mes_mo_lb集合)}
     */
    public void checkLbQtyExceMoPqtys(DataRow params) {
        // In this plural form lb_num is the number of labels and lb_qty is the size of each one,
        // so lb_num 4 with lb_qty 50 adds 200 to the quantity already labelled.
        checkLbQtyExceMoPqtysParams(params);
        checkLbQtyExceMoPqtySetData(params);
        // Unlike the single form, this check is skipped when is_check_qty is "n".
        checkLbQtyExceMoPqtysLb(params);
    }

    /**
     * 验证工单标签数据集生成
     *
     * @param params 请求参数
     */
    public void checkMesCrtMoLbDataSet(DataRow params) {
        // Runs the common creation checks on a copy of params in which aorg_code and amo_code act
        // as org_code and mo_code, including the mo status and, for the initial label type, the
        // SMT board-side rules.
        preCheckCommonLbCre(params);
        // The caller must pass aorg_code, amo_code and albtype_code. params.row is created here
        // and is later read by mesCrtMoLbDataSet.
        checkMesCrtMoLbDataSetParams(params);
        // Defaults alb_numb (the label count) and alb_qty (the quantity per label) to 1 when they
        // are absent, and loads the mo into row.mo_hd.
        mesCrtMoLbDataSetData(params);
        // Repeats the quantity ceiling check on a separate row, so the result does not depend on
        // what the earlier steps left in params.
        mesCrtMoLbDataSetCkQty(params);
        // The custom check hook runs only after every built-in check has passed.
        checkHelper.checkCustomInterfaceCall(() ->{
            mesServiceIntercept.mesMoLbCheckForApi(params);
        });
    }

    @MasterTransactional
    public DataTable mesCrtMoLbDataSet(DataRow params) {
        // Fails unless params.row exists, which in practice means checkMesCrtMoLbDataSet has
        // already run on the same params.
        mesCrtMoLbDataSetParams(params);
        // Generates the label codes, inserts them as type-1 labels, and puts an lb_code/lb_qty
        // table into row.mo_lb_data_set.
        mesCrtMoLbDataSetLb(params);
        DataRow row = params.getObject("row",DataRow.class);
        return row.getObject("mo_lb_data_set",DataTable.class);
    }

    /**
     * 按标签类型生成标签前的验证
     *
     * @param params 请求参数
     */
    public void checkMesCrtLbCodeByLbtypeCode(DataRow params) {
        // Checks the mo with the stricter check type used by preCheckCommonLbCreMo, unless
        // ck_mo_stat is set. The remaining steps require aorg_code, amo_code, alb_numb and
        // albtype_code.
        preCheckCommonLbCreByLbtype(params);
        ckMesCrtLbCodeByLbtypeCodeParams(params);
        // mo_hd is loaded only when it is not already present, so a row prepared by an earlier
        // step is reused.
        mesCrtLbGetMo(params);
        // Chooses the label rule and stores it in row.new_lb_rule_code, and stores the bs_lbtype
        // record in row.rs_bs_rule. mesCrtLbCodeByLbtypeCode reads both.
        mesCrtLbLbtype(params);
    }

    private void preCheckCommonLbCreByLbtype(DataRow params) {
        // Works on a copy of params in which aorg_code/amo_code replace org_code/mo_code, so the
        // caller's own keys are left as they were.
        DataRow inParams = preCheckCommonLbCreParams(params);
        preCheckCommonLbCreMo(inParams);
    }



    @MasterTransactional
    public List<String> mesCrtLbCodeByLbtypeCode(DataRow params) {
        // Requires params.row, so checkMesCrtLbCodeByLbtypeCode must already have filled
        // rs_bs_rule and mo_hd in it.
        mesCrtLbCodeByLbtypeCodeParams(params);
        DataRow row = params.getObject("row",DataRow.class);
        mesCrtLb(params,row);
        // The pool path sets tips_msg when the pool has fewer free codes than requested and
        // lb_skip is not "y". Nothing is saved in that case, and the caller gets an empty list to
        // show as a prompt.
        if (params.existsAndNotEmpty("tips_msg")) {
            return new ArrayList<>();
        }
        // Returns the codes that mesCrtLb left in row.lbs, either from the code rule (lb_crt_type
        // 1) or from a label pool (lb_crt_type 2).
        return row.getObject("lbs",List.class) ;
    }

    public DataTable getSplitLb(Params params) {
        // Requires aorg_code, asplit_lb_code and asplit_qty, although asplit_qty is not used by
        // the query.
        splitLbCheck(params);
        DataRow in = new DataRowImpl();
        in.setObject("org_code",params.getObject("aorg_code"));
        in.setObject("src_lb_code",params.getObject("asplit_lb_code"));
        // Lists the child labels whose src_lb_code is the split label, oldest first. lb_qty is
        // returned as qty, and creator and updater names come from the two name views.
        String sql = " select global_id,lb_code,src_lb_code,init_lb_qty,lb_qty as qty,created_by,created_date\n" +
                " ,u.updated_name,c.created_name,updated_date,updated_by\n" +
                " from mes_mo_lb \n" +
                " left join vi_updated_name u on u.user_code = mes_mo_lb.updated_by\n" +
                " left join vi_created_name c on c.user_code = mes_mo_lb.created_by\n" +
                " where org_code =:org_code and src_lb_code =:src_lb_code order by created_date asc";
        return masterDaoHelper.select(sql,in);
    }

    /**
     * 生成标签编码
     *
     * @param params 请求参数, diy_type 决定生成方式
     * @return 生成的标签列表
     */
    public List<String> generateLbCodeList(DataRow params) {
        // Runs the same creation pre-checks as the data-set flow: mo status and, for the initial
        // label type, the product-type, transfer-type and SMT board-side checks.
        preCheckCommonLbCre(params);
        // Fills in defaults (diy_option "part", lb_skip "y"), creates params.row and loads mo_hd.
        // Every branch below reads row.mo_hd.
        checkParams(params);
        List<String> listLbs = null;
        // An absent diy_type reaches the default branch, which leaves list_lbs null.
        int diyType = params.getInt("diy_type");
        switch (diyType) {
            // Type 1: picks the generation mode from the mo, computes anum from the remaining mo
            // quantity, rounds it up to a whole number of labels, and generates the codes.
            case ONE_DIY:
                checkRule(params);
                checkFirstLbCode(params);
                addInParam(params);
                listLbs = genLbCodes(params);
                break;
            // Type 2: works from the transfer step given by wp_code. The step's lb_stdqty sets the
            // count, and mo_tpwp_id is resolved before generation.
            case TWO_DIY:
                checkRule(params);
                checkChangeLbCode(params);
                addInParam(params);
                setLbMoTpwpId(params);
                listLbs = genLbCodes(params);
                break;
            // Type 3: works from the mo's bs_mo_lb_stdacc record for sub_lbtype_code. getStdaccId
            // runs here so that bs_mo_lb_stdacc_id is in params when generateLbCode is called
            // later.
            case THREE_DIY:
                checkRule(params);
                checkAccLbCode(params);
                addInParam(params);
                setLbMoTpwpId(params);
                getStdaccId(params);
                listLbs = genLbCodes(params);
                break;
            default: // do nothing
                break;
        }
        // The codes are returned and also kept in params, so that the hook below and a later
        // generateLbCode call on the same params can read them. For the pool path they may be
        // null, or a partial list, when a shortfall prompt was raised.
        params.setObject("list_lbs",listLbs);
        checkHelper.checkCustomInterfaceCall(() ->{
            mesServiceIntercept.mesMoLbCheckForApi(params);
        });
        return listLbs;
    }

    /**
     * 生成mes_mo_lb
     *
     * @param params {@code diy_type,list_lbs}
     */
    @MasterTransactional
    public void generateLbCode(DataRow params) {
        // Only org_code and mo_code are checked here. The method relies on row.mo_hd, list_lbs and
        // the type-specific keys (lb_stdqty, new_lbtype_code, lb_stdqty_last, sub_lbtype_code)
        // that generateLbCodeList left in params.
        checkGenerateLbCodeParams(params);
        List<String> listLbs = params.getObject("list_lbs",List.class);
        int diyType = params.getInt("diy_type");
        switch (diyType) {
            case ONE_DIY:
                // Types 1 and 2 both insert into mes_mo_lb. addMesMoLbs uses diyType to choose how
                // lb_qty, init_lb_qty and lbtype_code are filled.
                addMesMoLbs(diyType, listLbs, params);
                break;
            case TWO_DIY:
                addMesMoLbs(diyType, listLbs, params);
                break;
            case THREE_DIY:
                // Type 3 inserts into mes_mo_lb_acclb and links each row to a bs_mo_lb_stdacc
                // record.
                addMesMoLbAcclbs(listLbs, params);
                break;
            default: // do nothing;
                break;
        }
    }

    public void checkDelMoLb(DataRow params) {
        // Besides org_code and mo_code, the branches expect a dts table of the rows to be removed,
        // keyed by lb_code (types 1 and 2) or acclb_code (type 3).
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3L);
        int diyType = params.getInt("diy_type");
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row",new DataRowImpl());
        }
        DataRow row = params.getObject("row",DataRow.class);
        //获取工单信息
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mo");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1L);
        // Check type 1 returns the mo row and fails when it does not exist.
        DataRow mo = checkHelper.checkData(in);
        row.setObject("mo_hd",mo);
        // These checks do more than validate. For each row to be deleted, they reset is_chg_lb and
        // chg_mo_code on the mes_mo_lb rows that point at this mo, so they write data before
        // delMoLb runs.
        switch (diyType) {
            case ONE_DIY:
                checkInitMoLbDel(params);
                break;
            case TWO_DIY:
                checkChangeMoLbDel(params);
                break;
            case THREE_DIY:
                checkAccMoLbDel(params);
                break;
            default: //do nothing
                break;
        }
    }

    @MasterTransactional
    public void delMoLb(DataRow params) {
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3L);
        // The type-specific deletes read the same dts table that checkDelMoLb validated.
        int diyType = params.getInt("diy_type");
        switch (diyType) {
            case ONE_DIY:
                initMoLbDel(params);
                break;
            case TWO_DIY:
                changeMoLbDel(params);
                break;
            case THREE_DIY:
                accMoLbDel(params);
                break;
            default: //do nothing
                break;
        }
    }

    /**
     * Mes标签批量查询
     *
     * @param params 查询条件
     * @return 查询结果
     */
    public DataRow querysAll(DataRow params) {
        // Sets ck_mo_stat to "y", so the mo is loaded without the extra status checks, and
        // guarantees params.row.mo_hd.
        querysAllParams(params);
        DataRow result = new DataRowImpl() ;
        // The three result tables are i_lbs (labels whose type is not a transfer type of the mo),
        // t_lbs (labels whose type is one) and a_lbs (mes_mo_lb_acclb rows). Each one is sorted by
        // code.
        querysAllIlb(params,result);
        querysAllTlb(params,result);
        querysAllAlb(params,result);
        return result ;
    }

    /**
     * 准备打印数据
     *
     * @param params 必填字段 {@code select_data,diy_type}
     * 结果写入 table_name(表名) 和 update_list(打印数据)
     */
    public void disCheckSetPrintData(DataRow params) {
        // Nothing is written here. The method only prepares update rows that mark the selected
        // labels as printed, for disUpPrintData to apply.
        checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        int diyType = checkHelper.checkParamsAndGetValue(params, "diy_type", 5L, Integer.class);
        List<DataRow> updateList = null ;
        String tableName = "mes_mo_lb";
        // diy_type 3 targets mes_mo_lb_acclb rows keyed by acclb_code. Every other value targets
        // mes_mo_lb rows keyed by lb_code.
        if (diyType == 3) {
            tableName = "mes_mo_lb_acclb";
            updateList = disAccPrintData(params);
        } else {
            updateList = disLbPrintData(params);
        }
        params.setObject("table_name", tableName);
        params.setObject("update_list", updateList);
    }

    /**
     * 检查并设置打印数据
     *
     * @param params 请求参数
     */
    public void disCheckPrintData(DataRow params) {
        // Requires select_data and diy_type before building the update list.
        disCheckPrintDataParams(params);
        disCheckSetPrintData(params);
    }

    /**
     * 更新打印数据
     *
     * @param params update_list：打印数据 ,table_name:表名
     */
    @MasterTransactional
    public void disUpPrintData(DataRow params) {
        // Expects table_name and update_list as set by disCheckSetPrintData. Each update row
        // carries old_ copies of the key and print columns next to the new print values.
        checkHelper.checkParams(params, new String[]{"table_name", "update_list"}, 3L);
        String tableName = params.getString("table_name");
        List<DataRow> updateList = params.getObject("update_list",List.class);
        // The same list is returned in params.result so the caller can show what was marked.
        masterDaoHelper.updateTable(tableName, updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     * 获取标签打印数据
     * type 不为1时打印辅料标签，否则打印工单标签
     *
     * @param params 必填字段 {@code org_code,mo_code,print_method,select_data}
     */
    public void getPrintData(DataRow params) {
        // select_data must hold at least one row, because the print helpers read its first code to
        // look up the template.
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","print_method","select_data"},3L);
        // diy_type 3 forces type 2, which sends printing down the acclb path below.
        if (params.existsAndNotEmpty("diy_type") && 3 == params.getInt("diy_type")) {
            params.setInt("type",2);
        }
        // Loads mo_hd into params.row. ckAuthorityUserPtintLb needs its created_date to bound the
        // label query.
        setPrintDataRow(params);
        // 校验是否有标签打印权限
        ckAuthorityUserPtintLb(params);
        // A missing type, or type 1, prints mes_mo_lb labels. Any other type prints
        // mes_mo_lb_acclb rows.
        if (!params.notExistsOrIsEmpty("type") && 1 != params.getInt("type")) {
            printMesMoLbAccLb(params);
        } else {
            printMesMoLb(params);
        }
    }

    /**
     * 标签号码池获取
     *
     * @param params 请求参数
     * @return 标签池pool
     */
    public DataRow numberPoolsLboool(DataRow params) {
        // Picks one pool in stages. First it takes every valid pool for albtype_code that still
        // has free codes. It narrows them to acust_code if given, otherwise to pools with no
        // customer. It then prefers a pool matching aprod_code and falls back to pools with no
        // product. Within a stage the pool with the earliest updated_date wins.
        numberPoolsParams(params);
        numberPoolsDsLbPool(params);
        numberPoolsNotCust(params);
        numberPoolsIsNullCust(params);
        numberPoolsDsLbpoolNotProd(params);
        numberPoolsDsLbpoolIsNullProd(params);
        // The chosen pool row is stored in row.pool and is returned. mes.msg.0003 is thrown when
        // no stage yields a pool.
        return params.getObject("row",DataRow.class).getObject("pool",DataRow.class);
    }

    /**
     * 获取标签池标签
     *
     * @param params 请求参数
     * @return 标签列表
     */
    public List<String> numberPoolsGetLboool(DataRow params) {
        // Requires aorg_code, albtype_code, row and anum, and defaults lb_skip to "y". row.pool
        // must already be set by numberPoolsLboool.
        numberPoolsLbooolParams(params);
        // With lb_skip "y" a shortfall throws. Otherwise tips_msg is set on the first call. A
        // repeat call that still carries tips_msg drops the prompt and goes ahead.
        numberPoolsLbooolCkCnt(params);
        boolean flag = params.existsAndNotEmpty("lb_skip") && "n".equals(params.getString("lb_skip"));
        // A shortfall with lb_skip "n" returns an empty list and takes no codes, so the caller can
        // ask for confirmation and call again.
        if (params.existsAndNotEmpty("tips_msg") && flag) {
            return new ArrayList<>();
        }
        // Takes the lowest unassigned codes of the pool, up to anum of them.
        numberPoolsLbooolGetLbs(params);
        // is_lbpool "y" tells numberPoolsSaveLbpool that codes were taken and the pool must be
        // updated.
        params.setObject("is_lbpool","y");
        return params.getObject("row",DataRow.class).getObject("lbs",List.class);
    }

    /**
     * 保存号码池标签
     *
     * @param params 请求参数
     */
    @MasterTransactional
    public void numberPoolsSaveLbpool(DataRow params) {
        // Fails unless aorg_code and row are present.
        numberPoolSaveLbpool(params);
        // Writes only when codes were actually drawn in this request (is_lbpool set by
        // numberPoolsGetLboool) and is_lbpool is not "n".
        if (!params.notExistsOrIsEmpty("is_lbpool") && !"n".equals(params.getString("is_lbpool"))) {
            numberPoolsUpLbpool(params);
            numberPoolsUpLbpoolLb(params);
        }
    }

    /**
     * 验证标签修改数量是否超过范围/是否需要初始化新批次
     *
     * @param params 请求参数
     */
    public void checkTfQty(DataRow params) {
        // Loads the mo, then requires that the label exists and has no new_lbtype_code. Finally,
        // lb_qty_later must fit inside the mo ceiling after the other labels of the same type are
        // counted.
        checkTfQtyParams(params);
        checkTfQtyNewLbtype(params);
        checkTfQtyMaxPqty(params);
    }

    /**
     * 更新标签初始数量
     *
     * @param params 必填字段:{lb_code(标签编码,string),org_code(组织代码,string),
     *             lb_qty_later(标签数量:int),mo_code(工单编码:string),lb_qty_before(标签数量:int)}
     */
    @MasterTransactional
    public void upTfQty(DataRow params) {
        // All five keys are required, so checkTfQty should be run on the same params first to
        // validate the new quantity.
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","lb_code","lb_qty_before","lb_qty_later"},3L);
        DataRow up = new DataRowImpl() ;
        up.setObject("old_org_code",params.getObject("org_code"));
        up.setObject("old_mo_code",params.getObject("mo_code"));
        up.setObject("old_lb_code",params.getObject("lb_code"));
        // lb_qty is not among the required keys and goes in as old_lb_qty exactly as it was given.
        up.setObject("old_lb_qty",params.getObject("lb_qty"));
        up.setObject("old_init_lb_qty",params.getObject("lb_qty_before"));
        // Only init_lb_qty is changed. lb_qty_before goes in as the prior init_lb_qty value.
        up.setObject("init_lb_qty",params.getObject("lb_qty_later"));
        masterDaoHelper.updateTable("mes_mo_lb",up);
    }

    /**
     * MES获取打印数据, 标签打印模板 必填：org_code+lb_code
     *
     * @param params 查询条件
     * @return 打印模板数据
     */
    public DataRow mesGetMoLbPrintTemp(DataRow params) {
        // Returns params itself, filled with row.ds_mo_lb, a_print_temp_code when a template had
        // to be resolved, and ds_mo_lb_print.
        checkHelper.checkDataRow(params,new String[]{"org_code","lb_code"},3L);
        // 查找标签
        mesGetMoLbPrintDsMoLb(params);
        // 如果标签的打印模板为空，取工单的打印模板
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            // Tries three sources in order: the mo's own template when the label has the mo's
            // initial type, then the transfer step whose new_lbtype_code matches, then the
            // bs_mo_lb_stdacc record. The first match stops the search.
            mesGetMoLbPrintDsMo(params);
        }
        // Loads the print rows for lb_code or lb_codes, sums the quantity of pack labels, and
        // attaches to each printed label the labels that were converted onto it.
        mesGetMoLbPrintDsMoLbPrints(params);
        return params;
    }

    /**
     * MES获取打印数据, 标签打印模板--辅料 必填 ：org_code+acclb_code
     *
     * @param params 查询条件 {@code org_code,acclb_code}
     * @return 打印模板数据
     */
    public DataRow mesGetMoLbPrintTempAcc(DataRow params){
        // Requires org_code and acclb_code. acclb_codes is optional and lists every row to print.
        checkHelper.checkParams(params,new String[]{"org_code","acclb_code"},3L);
        // Reads the acclb row and its sub_lbtype_code through the stdacc link, then resolves the
        // mo and the template from bs_mo_lb_stdacc.
        mesGetMoLbPrintDsMoAcclb(params);
        mesGetMoLbPrintDsMoAcc(params);
        mesGetMoLbPrintDsMoLbPrintAccs(params);
        return params;
    }

    /**
     * 获取已生成的真码标签类型信息
     *
     * @param params 必填字段 {@code org_code,mo_code}
     * @return 请求参数及结果
     */
    public DataRow checkTrLbtypeNum(DataRow params) {
        // Sets result_num to "y" when the mo has more than one transfer step with a
        // new_lbtype_code, and to "n" otherwise.
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3L);
        checkTrLbtypeNumData(params);
        return params;
    }

    /**
     * 获取已生成的辅料标签类型及其数量
     *
     * @param params 必填字段 {@code org_code,mo_code}
     * @return 请求参数及结果
     */
    public DataRow checkAccLbtypeNum(DataRow params) {
        // Sets result_num to "y" when the mo has more than one bs_mo_lb_stdacc row with a
        // sub_lbtype_code. The rows are cached for the request in mes_mo_lb_import_acc_lbtype_num.
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3L);
        checkAccLbtypeNumData(params);
        return params;
    }

    /**
     * 按 type 查询标签数据
     *
     * @param params 查询条件
     */
    public void queryTypeDatas(DataRow params) {
        // A missing type reaches the default branch and does nothing.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                // Type 1 lists the mo's transfer steps. params.result is filled only when exactly
                // one step exists, so the caller can preselect it.
                checkDatas(params);
                queryTfDatas(params);
                break;
            case 2:
                // Type 2 does the same for the mo's bs_mo_lb_stdacc records.
                checkDatas(params);
                queryAuDatas(params);
                break;
            case 3:
                // Type 3 finds the mo of a scanned label from its newest mes_mo_lb row and merges
                // mo_code into params.
                scanLbQueryMo(params);
                break;
            default:
                break;
        }
    }

    /**
     * 通用标签打印
     *
     * @param params 查询条件 {@code select_data}
     */
    public void printMesMoLb(DataRow params){
        // select_data must be non-empty. Its first lb_code drives the template lookup.
        DataTable selectData = params.getObject("select_data",DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code",params.getString("org_code"));
        printParams.setString("lb_code",selectData.get(0).getString("lb_code"));
        DataRow mesReslt = null;
        // lb_codes is set only for more than one row. With a single row, queryDataPrints falls
        // back to the lb_code filter.
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("lb_code")));
            printParams.setObject("lb_codes",lbs);
        }
        // A given mo_code overrides the mo taken from the label's newest row when the print rows
        // are queried.
        if(params.existsAndNotEmpty("mo_code")){
            printParams.setObject("mo_code",params.getObject("mo_code"));
        }
        // Passing label_temp_code makes mesGetMoLbPrintTemp skip resolving a template from the mo.
        if(params.existsAndNotEmpty("label_temp_code")){
            printParams.setObject("label_temp_code",params.getObject("label_temp_code"));
        }
        mesReslt = mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class) ;
        // The print rows are copied into a fresh table with their column attributes and the table
        // name mes_mo_lb, for checkLabelTempData's result.
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        // Otherwise the template resolved from the mo, the transfer step or the stdacc record is
        // used.
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        }
        // 验证参数label_temp_code
        if (params.notExistsOrIsEmpty("label_temp_code")
                && params.existsAndNotEmpty("mes_mo_sin_lb_print")) {
            String msg = messageHelper.get("mes.msg.1755");
            throw new BusinessException(msg);
        }

        // checkLabelTempData receives the full params, including label_temp_code and print_method,
        // and builds the result that print_datas is added to.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas",printDataTable);
        params.setObject("result",result);
    }


    public void preCheckInitCommonLbCre(DataRow params) {
        DataRow inParams = preCheckCommonLbCreParams(params);
        // Loads mo_hd and mo_smt_hd. A mo without bs_mo_smt data sets end, which skips the
        // SMT-only steps below.
        preCheckInitCommonLbCreData(inParams);
        // 只对初始标签类型继续验证, 任一步设置了 end 时提前结束
        if (isInitLbtype(params)) {
            // These two checks run before the end flag is read, so they apply even to a mo without
            // SMT data. mo_type 2 is rejected, and so is any transfer step that reuses the mo's
            // init_lbtype_code.
            checkMoReMerchandise(params);
            checkLbtypeIsNotTr(params);
            if (inParams.exists("end")) {
                inParams.remove("end");
                return;
            }
            // A phase parameter mesp0109 of 2 also sets end and skips the board-side check.
            preCheckInitCommonLbCrePrm(inParams);
            if (inParams.exists("end")) {
                inParams.remove("end");
                return;
            }
            // Checks that the mo's board side agrees with its production plan.
            preCheckInitCommonLbCreSide(inParams);
        }
    }

    /**
     * 导入标签验证
     *
     * @param params 请求参数
     */
    public void mesMoLbImpCheckPhase(DataRow params) {
        try {
            // Requires org_code, mo_code and a non-empty lb_list table of the labels to import.
            mesMoLbImpCheckPhaseParams(params);
            // Loads mo_hd only when the row does not already carry it.
            mesMoLbImpCheckPhaseDsMo(params);
            // 提取标签编码集合
            mesMoLbImpCheckPhaseLbList(params);
            // Rejects labels that already exist on this same mo, searching from the mo's
            // created_date to one day after the server time.
            mesMoLbImpCheckPhaseDsMoLb(params);
            // mo_type 1 or 2 sets end, and the import then needs no check against other mo's.
            mesMoLbImpCheckPhaseMoType(params);

            if (params.exists("end")) {
                params.remove("end");
                return;
            }
            // Only one of these two fills row.ds_errlb: the SMT variant when phase_type is 2, the
            // other variant otherwise.
            mesMoLbImpCheckPhaseSmt(params);
            mesMoLbImpCheckPhaseNotSmt(params);
            // Throws when other mo's in the same phase already use any imported label. Otherwise,
            // for a phase other than SMT, the product of those labels' previous mo must be a
            // material of this mo.
            mesMoLbImpCheckPhaseDsErrLb(params);
        } finally {
            // The temporary rows in mes_mo_lb_imptemp are removed whether the checks pass or
            // throw.
            delLbImpid();
        }
    }

    @MasterTransactional
    public void disBatchLbs(List<String> lbs) {
        // Every row copies the column template stored in the request attribute mes_mo_lb_add_data.
        // Only lb_code differs between rows.
        DataRow c = (DataRow) requestHelper.getAttribute("mes_mo_lb_add_data");
        // Rows are inserted every 10000, so a list of 25000 codes gives inserts of 10000, 10000
        // and 5000.
        int count = 10000;
        DataTable adds = new DataTable();
        for (int i = 0; i < lbs.size(); i++) {
            DataRowImpl add = new DataRowImpl();
            add.addAll(c);
            add.setObject("lb_code", lbs.get(i));
            adds.add(add);
            if (adds.size() >= count) {
                masterDaoHelper.insertTable("mes_mo_lb", adds);
                adds.clear();
            }
        }
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_lb", adds);
        }
    }

    @MasterTransactional
    public void disBatchLbs(DataTable lbs) {
        // Import save. Column defaults come from mes_mo_lb_add_data, the mo from
        // mes_mo_lb_import_mo when a caller cached it, and the hook parameters from lbs_params.
        DataRow c = (DataRow) requestHelper.getAttribute("mes_mo_lb_add_data");
        Object mesMoLbImportMo = requestHelper.getAttribute("mes_mo_lb_import_mo");
        DataRow moRow = null ;
        if ( null == mesMoLbImportMo) {
            // Without a cached mo, the mo is loaded from the template row, which must then carry
            // org_code and mo_code.
            moRow = checkHelper.checkData("bs_mo", c, 1L);
        } else  {
            moRow = (DataRow) mesMoLbImportMo;
        }
        DataRow params = (DataRow) requestHelper.getAttribute("lbs_params");
        DataTable addMas = new DataTable();
        int count = 10000;
        DataTable adds = new DataTable();
        DataTable addUns = new DataTable();
        for (int i = 0; i < lbs.size(); i++) {
            DataRowImpl add = new DataRowImpl();
            DataRowImpl addUn = new DataRowImpl();
            DataRow c1 = lbs.get(i);
            // Each incoming row is copied whole, and org_code and mo_code are then replaced by the
            // mo's values.
            add.addAll(c1);
            add.setString("org_code", moRow.getString("org_code"));
            add.setString("mo_code", moRow.getString("mo_code"));
            addUn.setString("req_doc_code", moRow.getString("mo_code"));
            addUn.setString("req_sys_code", "mes");
            addUn.setString("lb_code", lbs.get(i).getString("lb_code"));
            // Labels listed in the request attribute skip_lb_unichks get no bs_lb_unichk row.
            if (!checkSkipLbUnichks(lbs.get(i).getString("lb_code"))) {
                addUns.add(addUn);
            }
            if (lbs.get(i).existsAndNotEmpty("lb_grp")) {
                add.addAll(lbs.get(i), new String[]{"lb_grp"});
            }
            // The request attribute mes_mo_lb_import_type must be set, because unboxing a missing
            // value throws a NullPointerException. Type 2 takes lbtype_code from each row and
            // starts lb_qty at zero. Any other type keeps the imported quantity and uses the
            // template's fixed lbtype_code.
            if (2 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) { // 自定义标签类型
                add.setObject("lbtype_code", lbs.get(i).getString("lbtype_code"));
                add.setObject("lb_qty", BigDecimal.ZERO);
            } else {
                add.setObject("lb_qty", lbs.get(i).getString("lb_qty"));
                if (c.existsAndNotEmpty("lbtype_code")) { //固定标签类型
                    add.setObject("lbtype_code", c.getObject("lbtype_code"));
                }
            }
            // init_lb_qty always records the imported lb_qty, even when lb_qty itself starts at
            // zero.
            add.setObject("init_lb_qty", lbs.get(i).getString("lb_qty"));
            add.setObject("lb_code", lbs.get(i).getString("lb_code"));
            adds.add(add);
            // For phase_type 5 every label also gets a mes_mo_lb_mas row with zero flow and pass
            // quantities and status 0.
            if (5 == moRow.getInt("phase_type")) {
                DataRowImpl masLb = new DataRowImpl();
                masLb.setObject("org_code", moRow.getObject("org_code"));
                masLb.setObject("mo_code", moRow.getObject("mo_code"));
                masLb.setObject("lb_code", add.getString("lb_code"));
                masLb.setObject("wp_flow_qty", BigDecimal.ZERO);
                masLb.setObject("wp_pass_qty", BigDecimal.ZERO);
                masLb.setObject("lb_is_out", "n");
                masLb.setObject("isrp_tpwp", "n");
                masLb.setObject("wp_flow_stat", 0);
                masLb.setObject("lb_stat", 0);
                addMas.add(masLb);
            }
            // Each flush inserts the labels, their bs_lb_unichk rows and, for phase_type 5, their
            // mas rows, with the hooks before and after.
            if (adds.size() >= count) {
                checkHelper.checkCustomInterfaceCall(() ->{
                    mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds);
                });
                // 保存条码
                masterDaoHelper.insertTable("mes_mo_lb", adds);
                if (addUns.size() > 0) {
                    masterDaoHelper.insertTable("bs_lb_unichk", addUns);
                }
                if (5 == moRow.getInt("phase_type")) {
                    masterDaoHelper.insertTable("mes_mo_lb_mas", addMas);
                }
                checkHelper.checkCustomInterfaceCall(() ->{
                    mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds);
                });
                if (5 == moRow.getInt("phase_type")) {
                    // A new table replaces the mas batch, because the lambdas only capture adds.
                    addMas = new DataTable(); //清空
                }
                addUns.clear();
                adds.clear();
            }
        }
        // The remainder below 10000 is saved the same way after the loop.
        if (adds.isNotEmpty()) {
            checkHelper.checkCustomInterfaceCall(() ->{
                mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds);
            });
            // 保存条码
            masterDaoHelper.insertTable("mes_mo_lb", adds);
            if (addUns.size() > 0) {
                masterDaoHelper.insertTable("bs_lb_unichk", addUns);
            }
            if (5 == moRow.getInt("phase_type")) {
                masterDaoHelper.insertTable("mes_mo_lb_mas", addMas);
            }
            checkHelper.checkCustomInterfaceCall(() ->{
                mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds);
            });
        }
    }

    /**
     * 每10000行 insert mes_mo_lb_acclb
     */
    @MasterTransactional
    public void disBatchAccLbs() {
        // Reads the acclb rows prepared by an import from the request attribute
        // mes_mo_lb_import_lbs. Nothing is done when it is absent.
        Object tempAccLbs = requestHelper.getAttribute("mes_mo_lb_import_lbs");
        if (null == tempAccLbs) {
            return ;
        }
        DataTable accLbs = (DataTable) tempAccLbs;
        int count = 10000;
        DataTable adds = new DataTable();
        for (int i = 0; i < accLbs.size(); i++) {
            DataRow add = accLbs.get(i);
            // Each row gets a new mo_acclb_id before it is inserted. The rows themselves are
            // changed in place, so the attribute's table sees the new ids too.
            add.setObject("mo_acclb_id", uuidHelper.next());
            adds.add((DataRowImpl) add);
            if (adds.size() >= count) {
                masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
                adds.clear();
            }
        }
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
        }
    }

    /**
     * Loads the mo into params.row and marks as up_lbs the initial-type labels in lbs whose
     * third-print flag must be reset. params.end is set when nothing applies.
     */
    public void checkThirdPrint(DataRow params) {
        // 验证打印请求数据行
        checkThirdPrintRow(params);
        // 验证工单和批次
        checkThirdPrintMo(params);
        // 验证标签
        checkThirdPrintLbs(params);
    }

    /**
     * 保存标签更新
     *
     * @param params row:请求数据行, row.up_lbs:需更新的标签
     */
    public void saveThirdPrint(DataRow params){
        // end is set by checkThirdPrint when no listed label matched, and then nothing is written.
        if (params.existsAndNotEmpty("end")) {
            return;
        }
        DataRow row = params.getObject("row",DataRow.class);
        if (row.existsAndNotEmpty("up_lbs")) {
            DataTable upLbs = row.getObject("up_lbs",DataTable.class);
            // Clears is_third_print on the matched labels that had not been printed yet.
            masterDaoHelper.updateTable("mes_mo_lb",upLbs.getRows());
        }
    }


	public void lbScrapUpJob(DataRow params) {
		// mas_lb_change_type selects the case. Type 3 follows a deletion, and any other value
		// follows a scrap.
		this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lb_code", "mas_lb_change_type" }, 3L);
		// 判断是否需要处理
		String lbSql = "" + " select a.org_code,a.mo_code,a.lb_code,a.wp_rs,b.scrap_type \n"
				+ "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
				+ "and a.lb_code = b.lb_code and a.org_code = b.org_code \n"
				+ "where a.mo_code =:mo_code and a.lb_code =:lb_code and a.org_code =:org_code \n";
		DataRow lbRow = this.masterDaoHelper.selectOne(lbSql, params);
		// Type 3 continues only when the label no longer exists. delMoMoLbs calls this after
		// deleting the rows.
		if (params.getInt("mas_lb_change_type") == 3) {
			if (null != lbRow) {
				return;
			}
		} else {
			// Any other type continues only for an existing label with wp_rs 0 and a scrap_type.
			if (null == lbRow) {
				return;
			}
			if (0 != lbRow.getInt("wp_rs")) {
				return;
			}
			if (lbRow.notExistsOrIsEmpty("scrap_type")) {
				return;
			}
		}

		// The job tables are touched only when the mo's bs_mo_mas record has both use_job and
		// use_job_lb set to "y".
		DataRow moRow = checkHelper.checkData("bs_mo_mas", params, 1L);

		if (!moRow.getString("use_job").equals("y") || !moRow.getString("use_job_lb").equals("y")) {
			return;
		}

		// One server time is used for every real_etime this call writes.
		Date curDate = this.masterDaoHelper.getServerDateTime();

		// Loads each job-label link for this label in state 1, with its job detail (mas_mo_job_dt)
		// and job (mas_mo_job).
		String jobSql = "" + " select a.lb_uncmp_qty,a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n"
				+ "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n"
				+ "from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
		DataTable jobTable = this.masterDaoHelper.select(jobSql, params);
		for (int i = 0; i < jobTable.size(); ++i) {
			DataRow cur = jobTable.get(i);
			BigDecimal lbQty = cur.getNumeric("lb_job_qty");
			DataRow updateJobLb = new DataRowImpl();
			// The job label moves to state 3 with zero job and open quantities. The old_ values
			// identify the row and its prior state.
			updateJobLb.setObject("lb_job_stat", 3);
			updateJobLb.setObject("lb_job_qty", BigDecimal.ZERO);
			updateJobLb.setObject("lb_uncmp_qty", BigDecimal.ZERO);
			updateJobLb.setObject("old_lb_uncmp_qty", cur.getObject("lb_uncmp_qty"));
			updateJobLb.setObject("old_lb_job_stat", cur.getObject("lb_job_stat"));
			updateJobLb.setObject("old_lb_job_qty", cur.getObject("lb_job_qty"));
			updateJobLb.setObject("old_org_code", cur.getObject("org_code"));
			updateJobLb.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
			updateJobLb.setObject("old_lb_code", cur.getObject("lb_code"));
			this.masterDaoHelper.updateTable("mas_mo_job_lb", updateJobLb);
			String jobDtSql = "" + " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
					+ " where org_code =:org_code and mo_job_dt_code =:mo_job_dt_code\n";
			// Lists every label of the same job detail, after the update above, to decide between
			// adjusting the detail and deleting it.
			DataTable jobLbTable = this.masterDaoHelper.select(jobDtSql, cur);
			if (!jobLbTable.isEmpty()) {
				DataRow dtRow = new DataRowImpl();
				// Removes this label's quantity from the detail. With uncmp_qty 100, job_qty 100
				// and lb_job_qty 20, both become 80.
				dtRow.setNumeric("uncmp_qty", NumberUtils.subtract(cur.getNumeric("uncmp_qty"), lbQty));
				dtRow.setNumeric("job_qty", NumberUtils.subtract(cur.getNumeric("job_qty"), lbQty));
				dtRow.setObject("old_uncmp_qty", cur.getObject("uncmp_qty"));
				dtRow.setObject("old_job_qty", cur.getObject("job_qty"));
				dtRow.setObject("old_org_code", cur.getObject("org_code"));
				dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
				this.masterDaoHelper.updateTable("mas_mo_job_dt", dtRow);
				String jobDtEndSql = "" + " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
						+ " where org_code =:org_code and lb_job_stat in (1,2) and mo_job_dt_code =:mo_job_dt_code\n";
				// When no label of the detail remains in state 1 or 2, the detail is set to state
				// 4 with real_etime.
				boolean hasData = this.masterDaoHelper.hasData(jobDtEndSql, cur);
				if (!hasData) {
					DataRow update = new DataRowImpl();
					update.setObject("job_dt_stat", 4);
					update.setObject("real_etime", curDate);
					update.setObject("old_job_dt_stat", cur.getObject("job_dt_stat"));
					update.setObject("old_real_etime", cur.getObject("real_etime"));
					update.setObject("old_org_code", cur.getObject("org_code"));
					update.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
					this.masterDaoHelper.updateTable("mas_mo_job_dt", update);
					String job = "" + " select 1 from mas_mo_job_dt \n"
							+ " where org_code =:org_code and job_dt_stat in (1,2,3) and mo_job_code =:mo_job_code\n";
					boolean jobdt = this.masterDaoHelper.hasData(job, cur);
					// When no detail of the job remains in state 1, 2 or 3, the job itself is set
					// to state 3 with real_etime.
					if (!jobdt) {
						DataRow updateJob = new DataRowImpl();
						updateJob.setObject("mo_job_stat", 3);
						updateJob.setObject("real_etime", curDate);
						updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
						updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
						updateJob.setObject("old_org_code", cur.getObject("org_code"));
						updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
						this.masterDaoHelper.updateTable("mas_mo_job", updateJob);
					}
				}
			} else {
				// A detail without any job label is deleted. If the job then has no details left
				// it is deleted too. Otherwise the job is closed when none of its details is in
				// state 1 to 3.
				DataRow dtRow = new DataRowImpl();
				dtRow.setObject("old_org_code", cur.getObject("org_code"));
				dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
				this.masterDaoHelper.deleteTable("mas_mo_job_dt", dtRow);
				String job = "" + " select mo_job_dt_code,job_dt_stat,org_code from mas_mo_job_dt \n"
						+ " where org_code =:org_code and mo_job_code =:mo_job_code\n";
				DataTable jobDt = this.masterDaoHelper.select(job, cur);
				if (jobDt.isEmpty()) {
					DataRow updateJob = new DataRowImpl();
					updateJob.setObject("old_org_code", cur.getObject("org_code"));
					updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
					this.masterDaoHelper.deleteTable("mas_mo_job", updateJob);
				} else {
					List<DataRow> list = jobDt.stream().filter((res) -> {
						return 1 == res.getInt("job_dt_stat") || 2 == res.getInt("job_dt_stat")
								|| 3 == res.getInt("job_dt_stat");
					}).collect(Collectors.toList());
					if (list.isEmpty()) {
						DataRow updateJob = new DataRowImpl();
						updateJob.setObject("mo_job_stat", 3);
						updateJob.setObject("real_etime", curDate);
						updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
						updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
						updateJob.setObject("old_org_code", cur.getObject("org_code"));
						updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
						this.masterDaoHelper.updateTable("mas_mo_job", updateJob);
					}
				}
			}
		}

	}

	public DataRow checkMoApi(DataRow params) {
		// Requires org_code and mo_code and creates params.row.
		moCheckInit(params);
		DataRow row = params.getObject("row", DataRow.class);
		// Loads the mo with check type 6209, together with a _stat_values_not_mo_stat list of [4].
		// A mo without bs_mo_smt data sets end.
		checkMo(params);
		if (params.exists("end")) {
			params.remove("end");
			return row.getObject("mo_hd", DataRow.class);
		} else {
			// mesp0109 equal to 2 sets end, and the board-side check is then skipped.
			preCheckInitCommonLbCrePrm(params);
			if (params.exists("end")) {
				params.remove("end");
				return row.getObject("mo_hd", DataRow.class);
			} else {
				// Every path clears end and returns mo_hd, so a stop flag never leaks to the
				// caller.
				preCheckInitCommonLbCreSide(params);
				return row.getObject("mo_hd", DataRow.class);
			}
		}
	}

	public DataRow checkMoProd(DataRow params) {
		// Requires org_code, mo_code and prod_code.
		moProdCheckInit(params);
		DataRow mo = checkMoApi(params);
		// Fails when prod_code is not a product in vi_bs_prod for the org.
		moProdCheckMtrl(params);
		// The given product must be the mo's own prod_code. Otherwise mes.msg.2213 is thrown,
		// naming both products and the mo.
		if (!params.getString("prod_code").equals(mo.getString("prod_code"))) {
			String msg = this.messageHelper.getAsFormat("mes.msg.2213",
					new Object[] { params.getString("prod_code"), params.getString("mo_code"), mo.getString("prod_code") });
			throw new BusinessException(msg);
		} else {
			return mo;
		}
	}

	public DataTable checkMoLb(DataRow params) {
		// Requires org_code and mo_code, and accepts numeric lb_cn and panel_cn. is_bind_grp
		// defaults to "n" and must be "y" or "n".
		checkMoLbInit(params);
		DataRow mo = checkMoApi(params);
		// The mo must have an init_lbtype_code, because the labels taken below are selected by it.
		if (mo.notExistsOrIsEmpty("init_lbtype_code")) {
			String msg = this.messageHelper.getAsFormat("mes.msg.0991", new Object[] { mo.getString("mo_code") });
			throw new BusinessException(msg);
		} else {
			// Computes the label count alb_cn into params.row.
			checkMoLbNum(params);
			// Takes the first alb_cn unprinted labels of the initial type that are not yet marked
			// third-print.
			checkMoLbDsMoLb(params);
			// Builds the updates in row.mes_mo_lb_ups that saveMoLb applies, and optionally groups
			// the taken labels.
			checkMoLbDsMoLbExGrp(params);
			DataRow row = params.getObject("row", DataRow.class);
			return row.getObject("ds_mo_lb", DataTable.class);
		}
	}

	@MasterTransactional
	public void saveMoLb(DataRow params) {
		// Applies the updates that checkMoLb left in params.row, so the same params must be passed
		// from checkMoLb to this method.
		DataRow row = params.getObject("row", DataRow.class);
		if (row.existsAndNotEmpty("mes_mo_lb_ups")) {
			DataTable ups = row.getObject("mes_mo_lb_ups", DataTable.class);
			this.masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}

	}

	/**
	 * 打印条码检查
	 * 
	 * @param params
	 */
	public void checkMoLbForPrint(DataRow params) {
		// Requires org_code, mo_code and ds_mo_lb, loads the mo, and builds the print updates for
		// the listed labels.
		checkMoLbForPrintInit(params);
		checkMoLbForPrintMo(params);
		checkMoLbForPrintLb(params);
	}

	@MasterTransactional
	public void saveMoLbForPrint(DataRow params) {
		// Applies row.mes_mo_lb_ups from checkMoLbForPrint. Nothing is written when that step
		// found no initial-type labels.
		DataRow row = params.getObject("row", DataRow.class);
		if (row.existsAndNotEmpty("mes_mo_lb_ups")) {
			DataTable ups = row.getObject("mes_mo_lb_ups", DataTable.class);
			this.masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}
	}

	/**
	 * Creates params.row when needed and always reloads mo_hd, replacing any earlier value.
	 */
	private void setPrintDataRow(DataRow params) {
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = this.checkHelper.checkData(in);
		row.setObject("mo_hd", mo);
	}

	/**
	 * 传入的条码类型是否为工单的初始条码类型
	 */
	private boolean isInitLbtype(DataRow params) {
		// diy_type 1 counts as the initial type without comparing codes.
		if (params.existsAndNotEmpty("diy_type") && 1 == params.getInt("diy_type")) {
			return true;
		}
		// Otherwise the first non-empty key among albtype_code, lbtype_code and new_lbtype_code is
		// compared with the mo's init_lbtype_code. That needs params.row.mo_hd to be loaded.
		boolean flag = params.existsAndNotEmpty("albtype_code") || params.existsAndNotEmpty("lbtype_code")
				|| params.existsAndNotEmpty("new_lbtype_code");
		if (flag) {
			String temp = "";
			if (params.existsAndNotEmpty("albtype_code")) {
				temp = params.getString("albtype_code");
			} else if (params.existsAndNotEmpty("lbtype_code")) {
				temp = params.getString("lbtype_code");
			} else if (params.existsAndNotEmpty("new_lbtype_code")) {
				temp = params.getString("new_lbtype_code");
			}
			DataRow row = params.getObject("row", DataRow.class);
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			if (moHd.existsAndNotEmpty("init_lbtype_code") && moHd.getString("init_lbtype_code").equals(temp)) {
				return true;
			}
		}
		return false;
	}

	private void delLbImpid() {
		// The id is set by mesMoLbImpCheckPhaseLbList. When that step did not run, there is
		// nothing to delete.
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		if (null == obj) {
			return;
		}
		String uuid = (String) obj;
		DataRow temp = new DataRowImpl();
		temp.setObject("lb_impid", uuid);
		String sql = "delete from mes_mo_lb_imptemp where lb_impid =:lb_impid";
		this.masterDaoHelper.update(sql, temp);
	}

	private void checkLbtypeIsNotTr(DataRow params) {
		// Finds a transfer step of the mo whose new_lbtype_code equals the mo's own
		// init_lbtype_code, which the rules here do not allow.
		String sql = "select a.wp_code,a.new_lbtype_code \nfrom bs_mo_tpwp a \nwhere a.org_code=:org_code and a.mo_code=:mo_code \n"
				+ "and a.new_lbtype_code is not null and exists \n"
				+ "(select 1 from bs_mo x where x.org_code=a.org_code and x.mo_code=a.mo_code\n"
				+ "and x.init_lbtype_code=a.new_lbtype_code)";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
		if (null != dataRow) {
			DataRow row = params.getObject("row", DataRow.class);
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			// The error names the mo, its initial type and the step's wp_code.
			String msg = this.messageHelper.getAsFormat("mes.msg.2222",
					new Object[] { params.getString("mo_code"), moHd.getString("init_lbtype_code"),
							dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}
	}

	private void mesMoLbImpCheckPhaseLbList(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable lbList = params.getObject("lb_list", DataTable.class);
		// One id per request tags the imported codes. Later steps filter mes_mo_lb_imptemp by it,
		// and delLbImpid removes the rows in the end.
		String uuid = this.uuidHelper.next();
		this.requestHelper.setAttribute("mes_mo_lb_uuid", uuid);
		// The id is written into every lb_list row, so the caller's table is changed in place.
		lbList.forEach((lb) -> lb.setObject("lb_impid", uuid));
		this.masterDaoHelper.insertTable("mes_mo_lb_imptemp", lbList);
		// The first imported code is kept as afrist_lb. lb_list must therefore hold at least one
		// row.
		String lbCode = lbList.get(0).getString("lb_code");
		row.setObject("afrist_lb", lbCode);
	}

	private void mesMoLbImpCheckPhaseDsErrLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable dsErrlb = row.getObject("ds_errlb", DataTable.class);
		DataRow dsMo = row.getObject("mo_hd", DataRow.class);
		// For the SMT phase (phase_type 2), an empty error list ends the check without the product
		// check.
		if (dsErrlb.isEmpty()) {
			if (2 == dsMo.getInt("phase_type")) {
				return;
			}
			mesMoLbImpCkPhDeOldProd(params);
			return;
		}
		// The message shows at most the first three conflicting codes, followed by the mo's
		// phase_code.
		String msg1 = this.messageHelper.getColumn("lb_code") + this.messageHelper.get("common.colon");
		String msg2 = this.checkHelper.getColumnNameAndValue(dsMo, new String[] { "phase_code" });
		// 最多列出前三个条码
		for (int i = 0; i < dsErrlb.getRows().size() && i != 3; i++) {
			msg1 = msg1 + dsErrlb.get(i).getString("lb_code") + this.messageHelper.get("common.stopsign");
		}
		// Drops the separator after the last code, on the assumption that common.stopsign is one
		// character, so "A;B;C;" becomes "A;B;C".
		msg1 = msg1.substring(0, msg1.length() - 1);
		String msg = this.messageHelper.getAsFormat("common.record.exists.with", new Object[] { msg1, msg2 });
		throw new BusinessException(msg);
	}

	private void mesMoLbImpCkPhDeOldProd(DataRow params) {
		getDsLbProd(params);
		disDsLbProd(params);
	}

	private void disDsLbProd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable dsLbProd = row.getObject("ds_lb_prod", DataTable.class);
		// None of the imported codes existed before, so there is no earlier product to compare
		// against.
		if (dsLbProd.isEmpty()) {
			return;
		}
		// The imported labels came from more than one product, and the message lists up to three
		// of them.
		if (dsLbProd.size() > 1) {
			String s = "";
			for (int i = 0; i < dsLbProd.getRows().size() && i != 3; i++) {
				s = s + dsLbProd.get(i).getString("prod_code") + this.messageHelper.get("common.stopsign");
			}
			s = s.substring(0, s.length() - 1);
			String msg = this.messageHelper.getAsFormat("mes.msg.1770", new Object[] { s });
			throw new BusinessException(msg);
		}
		// Checks that the single earlier product is a material of this mo in bs_mn_mtrl, where
		// mn_code holds the mo_code.
		String sql = "select 1 from bs_mn_mtrl \nwhere org_code=:aorg_code and mn_code=:amo_code \nand mtrl_code=:mtrl_code";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("amo_code", params.getString("mo_code"));
		temp.setObject("mtrl_code", dsLbProd.get(0).getString("prod_code"));
		if (!this.masterDaoHelper.hasData(sql, temp)) {
			String msg = this.messageHelper.getAsFormat("mes.msg.1771",
					new Object[] { dsLbProd.get(0).getString("prod_code"), params.getString("mo_code") });
			throw new BusinessException(msg);
		}
	}

	private void getDsLbProd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		String uuid = (String) obj;
		// row_number per label, ordered by created_date descending, keeps only each imported
		// label's newest mes_mo_lb row. The distinct prod_code values of those mo's are the
		// result.
		String sql = "with temp_lb as (\n"
				+ "select b.prod_code,row_number() over(partition by a.lb_code order by a.created_date desc) cn from mes_mo_lb a\n"
				+ "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "where a.org_code=:aorg_code and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid=:alb_impid)\n"
				+ ")\n"
				+ "select distinct prod_code from temp_lb where cn=1";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("alb_impid", uuid);
		DataTable dts = this.masterDaoHelper.select(sql, temp);
		row.setObject("ds_lb_prod", dts);
	}

	private void getOldMoProd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Takes the newest mo that used the first imported code and stores its mo and product in
		// row.apre_mo and row.apre_prod.
		String sql = "select a.mo_code,b.prod_code from mes_mo_lb a \n"
				+ "inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
				+ "where a.org_code=:aorg_code \n"
				+ "and a.lb_code=:afrist_lb order by a.created_date desc";
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", params.getString("org_code"));
		temp.setObject("afrist_lb", row.getString("afrist_lb"));
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
		if (null != dataRow) {
			row.setObject("apre_mo", dataRow.getObject("mo_code"));
			row.setObject("apre_prod", dataRow.getObject("prod_code"));
		}
	}

	private void mesMoLbImpCheckPhaseNotSmt(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow dsMo = row.getObject("mo_hd", DataRow.class);
		// This variant is for phases other than SMT. The SMT phase (phase_type 2) is handled by
		// mesMoLbImpCheckPhaseSmt.
		if (2 == dsMo.getInt("phase_type")) {
			return;
		}
		// Finds imported codes that are already used by another mo of the same phase_code. Mo's of
		// type 1 or 2, labels marked is_cpx_pack and labels marked is_chg_lb are left out.
		String sql = "select a.mo_code,a.lb_code from mes_mo_lb a\n"
				+ "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "where a.org_code=:org_code \n"
				+ "and  b.phase_code=:phase_code and b.mo_type not in (1,2) \n"
				+ "and a.is_cpx_pack<>'y' and a.is_chg_lb<>'y' \n"
				+ "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid=:lb_impid )";
		DataRow temp = new DataRowImpl();
		temp.addAll(dsMo, new String[] { "org_code", "phase_code" });
		Object obj = this.requestHelper.getAttribute("mes_mo_lb_uuid");
		// Without an import id there is no temp table to compare against, and ds_errlb is left
		// unset.
		if (null == obj) {
			return;
		}
		String uuid = (String) obj;
		temp.setObject("lb_impid", uuid);
		DataTable dsErrLb = this.masterDaoHelper.select(sql, temp);
		row.setObject("ds_errlb", dsErrLb);
	}

    private void mesMoLbImpCheckPhaseSmt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        if (2 != dsMo.getInt("phase_type")) {// 判断生产阶段是否为SMT
            return;
        }

        // 判断工单是不是双面板,查询所有条码所属的工单反双面板
        String sql = "select a.mo_code,b.bom_side from bs_mo a\n" +
                "left join bs_mo_smt b on a.org_code=b.org_code \n" +
                "and a.mo_code=b.mo_code  \n" +
                "where a.org_code=:org_code and a.wplan_code=:wplan_code\n" +
                "and exists (select 1 from bs_mo_smt x where x.org_code=:org_code\n" +
                "and x.mo_code=:mo_code and b.bom_side<>x.bom_side)";
        DataTable dsOtherSideMo = new DataTable();
        DataRow temp = new DataRowImpl();
        // Without a wplan_code no mo is excluded, and the check becomes the same as the non-SMT
        // one.
        if (dsMo.existsAndNotEmpty("wplan_code")) {
            temp.addAll(params, new String[]{"org_code", "mo_code"});
            temp.setObject("wplan_code", dsMo.getString("wplan_code"));
            dsOtherSideMo = masterDaoHelper.select(sql, temp);
        }
        //从列表里查一下条码是不是单面板
        String sql1 = "select a.mo_code,a.lb_code from mes_mo_lb a\n" +
                "inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code ";
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("phase_code",dsMo.getObject("phase_code"));
        // The other-side mo's are added as a NOT IN filter only when at least one of them has a
        // mo_code.
        if (dsOtherSideMo.isNotEmpty()) {
            List<String> mos = new ArrayList<>();
            dsOtherSideMo.forEach(moRow -> {
                if (moRow.existsAndNotEmpty("mo_code")) {
                    mos.add(moRow.getString("mo_code"));
                }
            });
            if (!mos.isEmpty()) {
                sql1 += " and b.mo_code not in (:mos) ";
                temp.setObject("mos", mos);
            }
        }
        // The remaining conditions match mesMoLbImpCheckPhaseNotSmt: the same phase, mo_type not 1
        // or 2, and labels that are neither pack nor changed labels.
        sql1+=" and  b.phase_code=:phase_code and b.mo_type not in (1,2) \n" +
                "and a.is_cpx_pack<>'y' and a.is_chg_lb<>'y' \n" +
                "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code and x.lb_impid = :lb_impid) ";
        Object obj = requestHelper.getAttribute("mes_mo_lb_uuid");
        if (null == obj) {
            return;
        }
        String uuid = (String) obj;
        temp.setObject("lb_impid", uuid);
        DataTable dsErrLb = masterDaoHelper.select(sql1, temp);
        row.setObject("ds_errlb", dsErrLb);
    }

    private void mesMoLbImpCheckPhaseMoType(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        //工单类型为1或2时结束校验
        if (1 == dsMo.getInt("mo_type") || 2 == dsMo.getInt("mo_type")) {
            // Setting end makes mesMoLbImpCheckPhase skip every check against other mo's.
            params.setObject("end", "y");
        }
    }

    private void mesMoLbImpCheckPhaseDsMoLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow dsMo = row.getObject("mo_hd", DataRow.class); // 获取工单
        // 查一下相同工单下是否已有本次导入的条码
        String sql = "select lb_code from mes_mo_lb a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and exists (select 1 from mes_mo_lb_imptemp x where a.lb_code=x.lb_code  and x.lb_impid=:lb_impid ) and created_date between :start and :end ";

        DataRow temp = new DataRowImpl();
        temp.setObject("start", dsMo.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        Object obj = requestHelper.getAttribute("mes_mo_lb_uuid");
        if (null == obj) {
            return;
        }
        String uuid = (String) obj;
        temp.setObject("lb_impid", uuid);
        DataTable dsMoLb = masterDaoHelper.select(sql, temp);
        if (dsMoLb.isNotEmpty()) {
            String msg1 = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon");
            String msg2 = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code"});
            // At most three duplicate codes are listed, and the trailing separator is trimmed the
            // same way as in mesMoLbImpCheckPhaseDsErrLb.
            for (int i = 0; i < dsMoLb.getRows().size() && i != 3; i++) {
                msg1 += dsMoLb.get(i).getString("lb_code") + messageHelper.get("common.stopsign");
            }
            msg1 = msg1.substring(0, msg1.length() - 1);// 去掉末尾的分隔符
            String msg = messageHelper.getAsFormat("common.record.exists.with", new Object[]{msg1, msg2});
            throw new BusinessException(msg);
        }
    }

    private void mesMoLbImpCheckPhaseDsMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // A mo_hd that is already loaded is reused, and only a missing one is fetched with check
        // type 1.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);// 校验数据是否存在，并返回该笔资料
            DataRow mo = checkHelper.checkData(in);// 获取工单
            row.setObject("mo_hd", mo);
        }
    }

    private void mesMoLbImpCheckPhaseParams(DataRow params) {
        // lb_list is required because later steps read its first row and insert all of its rows.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_list"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void scanLbQueryMo(DataRow params) {
        scanLbQueryMoParams(params);
        // Ordered by created_date descending, so a label that appears under several mo's resolves
        // to its newest one.
        String sql = "select mo_code from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "lb_code"});
        DataRow lbHd = masterDaoHelper.selectOne(sql, temp);
        if (null == lbHd) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        }
        // Merges the found mo_code into params for the caller.
        params.addAll(lbHd);
    }

    private void scanLbQueryMoParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "lb_code"}, 3L);
    }

    private void preCheckInitCommonLbCreSide(DataRow inParams) {
        // mo_smt_hd must be present. preCheckInitCommonLbCre reaches this step only when the SMT
        // record exists.
        DataRow row = inParams.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow moSmtHd = row.getObject("mo_smt_hd", DataRow.class);// 获取工单SMT资料
        DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单资料
        // A bom_side of 0 means the mo has no board side set, so there is nothing to compare.
        int bomSide = moSmtHd.getInt("bom_side");// 当前工单的表面位置
        //工单未指定板面时，无需校验
        if (0 == bomSide) {
            return;
        }
        if(moHd.notExistsOrIsEmpty("wplan_code")){
            return;
        }

        // 检查生产计划的板面，校验一下当前工单的板面是否一致
        String wplanCode = moHd.getString("wplan_code");
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wplan");
        in.setString("org_code", inParams.getString("org_code"));
        in.setString("wplan_code", wplanCode);
        in.setLong("check_type", 1L);//检验数据是否存在，并返回该资料
        // The production plan must exist (check type 1). Its first_bom_side, when set, is the side
        // every mo of the plan must use.
        DataRow wplanRow = checkHelper.checkData(in);
        int firstBomSide = wplanRow.getInt("first_bom_side");//生产计划的板面
        // 生产计划未指定板面
        if (0 == firstBomSide) {
            //检查当前生产计划里的首个条码所属的工单的板面是不是跟当前工单的一样
            String sql = "select mo_code,bom_side,rn from (select a.mo_code,b.bom_side,row_number() over(order by a.created_date asc) rn \n" +
                    "from mes_mo_lb a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "where a.org_code=:org_code \n" +
                    "and exists (select 1 from bs_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.wplan_code=:wplan_code)) a where rn=1";
            DataTable dts = masterDaoHelper.select(sql, in);
            if (dts.isEmpty()) {
                return;
            }
            if (dts.get(0).existsAndNotEmpty("bom_side")) {
                int afristMoBomSide = dts.get(0).getInt("bom_side");
                if (afristMoBomSide != bomSide) {
                    String val = columnMapHelper.getColumnValueName("bom_side", bomSide);
                    String msg = messageHelper.getAsFormat("mes.msg.1743", new Object[]{inParams.getString("mo_code"), val});
                    throw new BusinessException(msg);
                }
            }
        } else if (firstBomSide != bomSide) {
            String val = columnMapHelper.getColumnValueName("bom_side", bomSide);
            String msg = messageHelper.getAsFormat("mes.msg.1743", new Object[]{inParams.getString("mo_code"), val});
            throw new BusinessException(msg);
        }
    }

    private void preCheckInitCommonLbCrePrm(DataRow inParams) {
        DataRow row = inParams.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单
        // mesp0109 defaults to 1 when the phase does not define it. Only the value 2 stops the SMT
        // checks.
        int mesp0109 = bsPhasePrmService.getIntDef(inParams.getString("org_code"), moHd.getString("phase_code"), "mesp0109", 1);
        if (2 == mesp0109) {
            inParams.setObject("end", "y");
        }
    }

    private void preCheckInitCommonLbCreData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class); // 避免每个验证都逐个查询数据
        DataRow in = new DataRowImpl();
        // Each record is loaded only when it is not already present, so callers may prefill
        // row.mo_hd and row.mo_smt_hd.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);// 校验数据是否存在，并返回该笔资料
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        if (row.notExistsOrIsEmpty("mo_smt_hd")) {
            in.setObject("model_code", "bs_mo_smt");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 0L);// 查询资料，不存在时返回空
            DataRow dataRowSmt = checkHelper.checkData(in);
            // A mo without a bs_mo_smt record sets end, because the later steps need that record.
            if (null == dataRowSmt) {//没有SMT资料时结束校验
                params.setObject("end", "y");
            } else {
                row.setObject("mo_smt_hd", dataRowSmt);
            }

        }
    }

    private void preCheckCommonLbCre(DataRow params) {
        // The checks run on a copy of params in which aorg_code/amo_code take the place of
        // org_code/mo_code.
        DataRow inParams = preCheckCommonLbCreParams(params);
        // Loads the mo, then rejects mo_stat 4 unless mesp0124 is 3. ck_mo_stat switches both
        // steps off.
        preAllCheckCommonLbCre(inParams);//预校验通用型工单标签
        preCheckInitCommonLbCre(inParams);//初始化信息
    }

    public DataRow preAllCheckCommonLbCre(DataRow params) {
        // Creates params.row when it is missing and loads mo_hd, with extra check-type bits unless
        // ck_mo_stat is set.
        getMo(params);
        checkMoStatPrm(params);
        // Returns the loaded mo so callers can use it directly.
        return params.getObject("row", DataRow.class).getObject("mo_hd", DataRow.class);
    }

    private void checkMoStatPrm(DataRow params) {
        // A present ck_mo_stat skips this status rule, as querysAll does.
        if (params.notExistsOrIsEmpty("ck_mo_stat")) {
            DataRow row = params.getObject("row", DataRow.class);//避免每个验证都逐个查询数据
            DataRow moHd = row.getObject("mo_hd", DataRow.class);// 获取工单
            Integer mesP0124 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0124", false);
            // mo_stat 4 is allowed only when the phase parameter mesp0124 equals 3.
            if (moHd.getInt("mo_stat") == 4 && 3 != mesP0124) {
                String v1 = columnMapHelper.getColumnValueName("mo_stat", moHd.getInt("mo_stat"));
                String msg = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{messageHelper.getColumn("mo_code"), moHd.getString("mo_code"), messageHelper.getColumn("mo_stat"), v1});
                throw new BusinessException(msg);
            }
        }
    }

    private DataRow preCheckCommonLbCreParams(DataRow params) {
        // params.row is created on params itself, so the row already exists when params is copied
        // below.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        DataRow temp = new DataRowImpl();
        // The copy starts with every key of params, so it carries the same row and other inputs.
        temp.addAll(params);
        if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("mo_code")) {
            temp.addAll(params, new String[]{"org_code", "mo_code"});
        }
        // When both aorg_code and amo_code are given they replace org_code and mo_code, letting
        // the a-prefixed API callers share these checks.
        if (params.existsAndNotEmpty("aorg_code") && params.existsAndNotEmpty("amo_code")) {
            temp.setObject("org_code", params.getString("aorg_code"));
            temp.setObject("mo_code", params.getString("amo_code"));
        }
        return temp;
    }

    private List<DataRow> disAccPrintData(DataRow params) {
        List<DataRow> updateList = new ArrayList<>();
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable dtsTemp = new DataTable();
        List<String> lbsTemp = new ArrayList<>();
        DataRow temp = new DataRowImpl();
        // An empty select_data gives an empty update list.
        if (selectData.isNotEmpty()) {
            String sql = "select is_print,print_user,print_times,org_code,\n" +
                    "mo_code,acclb_code,mo_acclb_id\n" +
                    "from mes_mo_lb_acclb \n" +
                    "where org_code = :org_code and mo_code =:mo_code and acclb_code in (:lbs)";

            // Codes are looked up in IN lists of at most 200, so 450 selections mean queries of
            // 200, 200 and 50.
            int count = 200;
            // org_code and mo_code come from the first selected row, so every selected row is
            // assumed to belong to that mo.
            temp.setObject("org_code", selectData.get(0).getObject("org_code"));
            temp.setObject("mo_code", selectData.get(0).getObject("mo_code"));
            for (int i = 0; i < selectData.size(); i++) {
                lbsTemp.add(selectData.get(i).getString("acclb_code"));
                if (lbsTemp.size() >= count) {
                    temp.setObject("lbs", lbsTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    lbsTemp.clear();
                }
            }

            if (lbsTemp.size() > 0) {
                temp.setObject("lbs", lbsTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }

            // Each update keeps old_ copies of the key and print columns, sets is_print "y" and
            // the current user and server time, and adds one to print_times, so 2 becomes 3.
            for (DataRow dataRow : dtsTemp.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code", "acclb_code", "mo_acclb_id"});
                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                updateRow.setObject("print_times", dataRow.getLong("print_times") + 1L);
                updateList.add(updateRow);
            }
        }

        return updateList;
    }

    private List<DataRow> disLbPrintData(DataRow params) {
        List<DataRow> updateList = new ArrayList<>();
        DataTable selectData = params.getObject("select_data", DataTable.class);
        List<String> lbsTemp = new ArrayList<>();
        DataTable dtsTemp = new DataTable();
        DataRow temp = new DataRowImpl();
        if (selectData.isNotEmpty()) {
            // Same chunking as disAccPrintData, with lb_code against mes_mo_lb.
            int count = 200;
            String sql = "select is_print,print_user,print_times,org_code,mo_code,lb_code\n" +
                    " from mes_mo_lb \n" +
                    "where org_code = :org_code and mo_code =:mo_code and lb_code in (:lbs)";

            temp.setObject("org_code", selectData.get(0).getObject("org_code"));
            temp.setObject("mo_code", selectData.get(0).getObject("mo_code"));

            for (int i = 0; i < selectData.size(); i++) {
                lbsTemp.add(selectData.get(i).getString("lb_code"));
                if (lbsTemp.size() >= count) {
                    temp.setObject("lbs", lbsTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    lbsTemp.clear();
                }
            }

            if (lbsTemp.size() > 0) {
                temp.setObject("lbs", lbsTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }

            for (DataRow dataRow : dtsTemp.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code", "lb_code"});
                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                // print_times is read as a long and increased by one for every label found.
                updateRow.setObject("print_times", dataRow.getLong("print_times") + 1L);
                updateList.add(updateRow);
            }
        }
        return updateList;
    }

    private void printMesMoLbAccLb(DataRow params) {
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        // select_data must be non-empty. The first acclb_code drives the template lookup.
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));
        DataRow mesReslt = null;
        // acclb_codes is set only for more than one row. With a single row the print query filters
        // by acclb_code alone.
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(selectRow -> {
                lbs.add(selectRow.getString("acclb_code"));
            });
            printParams.setObject("acclb_codes", lbs);
        }

        mesReslt = mesGetMoLbPrintTempAcc(printParams);

        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);//复制字段类型
        // The table name mes_mo_lb_acclb tells the print result which table the rows belong to.
        printDataTable.setTableName("mes_mo_lb_acclb");
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));//指定打印模板
        }

        // Unlike printMesMoLb, this path does not throw when no template code is found, and leaves
        // that to checkLabelTempData.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }

    private void setLbMoTpwpId(DataRow params)  {
        // 未指定工序时不处理
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // When the mo has several rows for the same wp_code, the first one returned is used.
        String sql = "select global_id,mo_tpwp_id  from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code \n";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        // mo_tpwp_id is left unset when the step is not found, and generation goes on without it.
        params.setString("mo_tpwp_id", dts.get(0).getString("mo_tpwp_id"));
    }

    private void mesGetMoLbPrintDsMoLbPrintAccs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select z.global_id,z.org_code,z.mo_code,z.acclb_code,z.lb_code,z.mo_tpwp_id,\n" +
                "z.is_use,z.is_print,z.print_user,z.print_date,z.print_times,z.remark,\n" +
                "z.created_by,z.created_date,z.updated_by,z.updated_date,z.lb_grp,z.lb_grp_user,\n" +
                "z.lb_grp_date,z.bs_mo_lb_stdacc_id,z.mo_acclb_id,b.prod_code,b.prod_sku_code,\n" +
                "b.prod_lotno,c.prod_name,c.prod_desc,b.cust_code,d.cust_name,m.lb_qty \n" +
                "from mes_mo_lb_acclb z \n" +
                "left join mes_mo_lb m on m.org_code = z.org_code and m.mo_code = z.mo_code and z.lb_code = m.lb_code \n" +
                "left join bs_mo b on z.org_code=b.org_code and z.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on c.org_code=b.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where z.org_code=:org_code\n" +
                "and z.mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        // The mo comes from the acclb row loaded by mesGetMoLbPrintDsMoAcclb, not from the caller.
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        DataTable dtsTemp = new DataTable();

        // acclb_codes are queried in chunks of 200, in the same way as queryDataPrints.
        if (params.existsAndNotEmpty("acclb_codes")) {
            sql += " and z.acclb_code in(:acclb_codes) ";
            List<String> list = params.getObject("acclb_codes", List.class);
            List<String> listTemp = new ArrayList<>();
            int count = 200;
            for (int i = 0; i < list.size(); i++) {
                listTemp.add(list.get(i));
                if (listTemp.size() >= count) {
                    temp.setObject("acclb_codes", listTemp);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    listTemp.clear();
                }
            }
            if (listTemp.size() > 0) {
                temp.setObject("acclb_codes", listTemp);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }
        } else {
            sql += " and z.acclb_code = :acclb_code ";
            temp.setObject("acclb_code", params.getObject("acclb_code"));
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isNotEmpty()) {
                dtsTemp.addRows(dts.getRows());
            }
        }

        // The rows carry the mo's product, customer and lot, and lb_qty from the linked mes_mo_lb
        // label.
        params.setObject("ds_mo_lb_print", dtsTemp);
    }

    /**
     * 根据工单表头补全标签行信息，并按diy_type处理
     *
     * @param params.row       标签行，包含mo_hd工单表头
     * @param params.diy_type  处理类型
     */
    private void checkRule(DataRow params) {
        // row.mo_hd must already be loaded, which getMo does in checkParams.
        DataRow row = params.getObject("row", DataRow.class);

        // 获取工单表头信息
        DataRow moData = row.getObject("mo_hd", DataRow.class);

        // 加入org_code，mo_code，prod_code，设置asystem为mes
        row.setObject("org_code", moData.getObject("org_code"));
        row.setObject("mo_code", moData.getObject("mo_code"));
        row.setObject("prod_code", moData.getObject("prod_code"));
        // asystem "mes" is one of the row keys that genLbCodes passes to bsCrtLbCode.
        row.setObject("asystem", "mes");

        // Each branch decides whether codes come from a rule (diy_genlbcode 1) or from a label
        // pool (diy_genlbcode 2), and stores what genLbCodes needs.
        if (1 == params.getInt("diy_type")) {
            disposeLbtypeOne(params);
        }
        if (2 == params.getInt("diy_type")) {
            disposeLbtypeTwo(params);
        }
        if (3 == params.getInt("diy_type")) {
            disposeLbtypeThree(params);
        }
    }

    /**
     * 获取需要打印的数据
     *
     * @param params.acclb_code   散货单号
     * @param params.org_code     组织ID
     */
    private void mesGetMoLbPrintDsMoAcclb(DataRow params) {
        // row不存在则创建并设置到params的row中
        if (params.notExistsOrIsEmpty("row")) {
            // The acclb row is added to params.row, which is created here when it is missing.
            params.setObject("row", new DataRowImpl());
        }
        // 获取单条散货单表数据，存在ds_mo_lb中
        String sql = "select mes_mo_lb_acclb.org_code,mes_mo_lb_acclb.mo_acclb_id,\n" +
                "mes_mo_lb_acclb.mo_code,stdacc.sub_lbtype_code\n" +
                "from mes_mo_lb_acclb \n" +
                "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code\n" +
                "where mes_mo_lb_acclb.org_code=:org_code and mes_mo_lb_acclb.acclb_code=:acclb_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "acclb_code"});
        DataTable lbs = masterDaoHelper.select(sql, temp);
        // An unknown acclb_code throws the standard undefined-record message for acclb_code and
        // org_code.
        if (lbs.isEmpty()) {
            String msg = checkHelper.getColumnUndefinedMsg(temp, new String[]{"acclb_code", "org_code"});
            throw new BusinessException(msg);
        }
        // 数据加入到row数据集的ds_mo_lb中
        params.getObject("row", DataRow.class).setObject("ds_mo_lb", lbs.get(0));
    }

    /**
     * 获取打印数据
     *
     * @param params.row.ds_mo_lb     工单标签信息数据集
     */
    private void mesGetMoLbPrintDsMoLbPrints(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Applies the lb_code or lb_codes filter, with the mo taken from mo_code or from the
        // label's newest row.
        DataTable dtsTemp = queryDataPrints(params, row);

        // The two steps below change the rows of ds_mo_lb_print in place.
        params.setObject("ds_mo_lb_print", dtsTemp);
        // 汇总装箱标签数量
        disSneakPackQty(params);
        // 查询小箱数据
        queryLbInDts(params);
    }

    /**
     * 查询打印数据
     *
     * @param params.org_code     组织ID
     * @param params.mo_code      工单ID
     * @param params.lb_code      标签ID
     * @param params.lb_codes     标签ID列表
     * @param row.ds_mo_lb        单条标签数据
     */
    private DataTable queryDataPrints(DataRow params, DataRow row) {
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n" +
                "a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n" +
                "a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n" +
                "a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n" +
                "a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n" +
                "a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,\n" +
                "a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,\n" +
                "a.print_user,a.print_date,a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,\n" +
                "a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,a.created_by,a.created_date,\n" +
                "a.updated_by,a.updated_date,a.org_lb_code,a.is_third_print,a.next_wp_code,\n" +
                "b.prod_code,b.prod_sku_code,c.prod_name,c.prod_desc,b.cust_code,\n" +
                "d.cust_name,c.prod_model,\n" +
                "case when a.prod_lotno is null then b.prod_lotno else a.prod_lotno end prod_lotno \n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on a.org_code=c.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code";

        // The mo defaults to the one found for the label and is replaced by params.mo_code when
        // one is given.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        if (params.existsAndNotEmpty("mo_code")) {
            temp.setObject("mo_code", params.getObject("mo_code"));
        }
        DataTable dtsTemp = new DataTable();
        // Each IN list holds at most 200 codes. The code list is kept per chunk and then cleared.
        int count = 200;

        // A non-empty lb_codes takes priority over the single lb_code filter.
        if (params.existsAndNotEmpty("lb_codes")) {
            // 分批查询，每批最多count个标签
            sql = sql + " and a.lb_code in (:lb_codes) ";
            List<String> lbs = params.getObject("lb_codes", List.class);
            List<String> tempLbs = new ArrayList<>();
            for (int i = 0; i < lbs.size(); i++) {
                tempLbs.add(lbs.get(i));
                if (tempLbs.size() >= count) {
                    temp.setObject("lb_codes", tempLbs);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    tempLbs.clear();
                }
            }
            if (tempLbs.size() > 0) {
                temp.setObject("lb_codes", tempLbs);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }
        } else {
            // 单个标签查询
            sql = sql + " and a.lb_code =:lb_code ";
            // With neither filter set, lb_code is null and the query returns nothing.
            temp.setObject("lb_code", params.getObject("lb_code"));
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isNotEmpty()) {
                dtsTemp.addRows(dts.getRows());
            }
        }
        return dtsTemp;
    }

    /**
     * 查询转换到打印标签上的标签，作为明细加入打印数据
     *
     * @param params.org_code        组织ID
     * @param params.ds_mo_lb_print  标签打印信息表
     * @param params.row.ds_mo_lb    单条标签数据
     */
    private void queryLbInDts(DataRow params) {
        if (params.notExistsOrIsEmpty("ds_mo_lb_print")) {
            return;
        }
        DataTable dsMoLbPrint = params.getObject("ds_mo_lb_print", DataTable.class);
        if (dsMoLbPrint.isEmpty()) {
            return;
        }
        // The printed codes are searched in chunks of 200.
        int count = 200;
        List<String> newLbList = new ArrayList<>();
        List<String> newPackLbList = new ArrayList<>();
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        // 查询转换到打印标签上的标签
        String sql = "select lb_code from mes_mo_tflb where org_code =:org_code\n" +
                "and new_lb_code in(:new_lbs)";
        for (DataRowImpl b : dsMoLbPrint.getRows()) {
            newLbList.add(b.getString("lb_code"));
            if (newLbList.size() >= count) {
                t.setObject("new_lbs", newLbList);
                DataTable dts = masterDaoHelper.select(sql, t);
                if (dts.isNotEmpty()) {
                    for (DataRowImpl lb : dts.getRows()) {
                        newPackLbList.add(lb.getString("lb_code"));
                    }
                }
                newLbList.clear();
            }
        }
        if (newLbList.size() > 0) {
            t.setObject("new_lbs", newLbList);
            DataTable dts = masterDaoHelper.select(sql, t);
            if (dts.isNotEmpty()) {
                for (DataRowImpl lb : dts.getRows()) {
                    newPackLbList.add(lb.getString("lb_code"));
                }
            }
        }

        // Only when some labels were converted onto the printed ones are their print rows loaded.
        if (newPackLbList.size() > 0) {
            DataRow row1 = params.getObject("row", DataRow.class);
            t.clear();
            t.setObject("lb_codes", newPackLbList);
            t.setObject("org_code", params.getObject("org_code"));

            // The new row has no mo_code, so queryDataPrints uses the mo of row.ds_mo_lb for these
            // source labels.
            DataTable dtsTemp = queryDataPrints(t, row1);
            if (dtsTemp.isNotEmpty()) {
                //给dsMoLbPrint的新正标添加明细表
                dsMoLbPrint.forEach(b1 -> {
                    String lbCode = b1.getString("lb_code");
                    List<DataRowImpl> ls = dtsTemp.stream().filter(k -> lbCode.equals(k.getString("new_lb_code"))).collect(Collectors.toList());
                    if (!ls.isEmpty()) {
                        for (int i = 0; i < ls.size(); i++) {
                            // The attached rows are numbered from 1 in the order they were
                            // returned, for the template's detail table.
                            ls.get(i).setLong("seq", i + 1);
                        }
                        b1.setString("new_lb_code", lbCode);
                        b1.setObject("new_lb_qty", b1.getObject("lb_qty"));
                        b1.setObject("print_table_datas", ls);
                    }
                });
            }
        }
    }

    /**
     * 汇总装箱标签下的标签数量
     *
     * @param params.org_code 组织ID
     * @param params.ds_mo_lb_print 标签打印信息查询表
     */
    private void disSneakPackQty(DataRow params) {
        // Replaces each pack label's lb_qty with the sum of the labels packed into it.
        if (params.notExistsOrIsEmpty("ds_mo_lb_print")) {
            return;
        }
        DataTable dsMoLbPrint = params.getObject("ds_mo_lb_print", DataTable.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        dsMoLbPrint.forEach(b -> {
            // Only rows whose is_cpx_pack is exactly "n" are skipped, so a null flag is still
            // summed.
            if ("n".equals(b.getString("is_cpx_pack"))) {
                // 非装箱标签不处理
                return;
            }
            temp.setObject("new_lb_code", b.getObject("lb_code"));
            String sql = "select lb_qty from mes_mo_lb where org_code =:org_code and new_lb_code =:new_lb_code";
            DataTable lbs = masterDaoHelper.select(sql, temp);
            if (lbs.isEmpty()) {
                return;
            }
            BigDecimal sumQty = BigDecimal.ZERO;
            for (DataRowImpl lb : lbs.getRows()) {
                // With packed labels of 10, 10 and 5, the pack row shows 25. A pack with nothing
                // inside keeps its own lb_qty.
                sumQty = NumberUtils.add(sumQty, lb.getNumeric("lb_qty"));
            }
            b.setObject("lb_qty", sumQty);
        });
    }

    /**
     * 获取工单信息及打印模板编号
     *
     * @param params.row.ds_mo_lb   标签数据
     */
    private void mesGetMoLbPrintDsMo(DataRow params) {
        // mo_hd is reloaded from the label's own mo and replaces any earlier value.
        getDsMo(params);
        // Each step below sets end once a template is found. The flag is cleared at once so it
        // does not stop later checks that share params.
        mesGetMoLbPrintInit(params);
        if (params.exists("end")) {
            params.remove("end");
            return;
        }
        // bs_mo_tpwp（工序标签模板号）
        mesGetMoLbPrintTr(params);
        if (params.exists("end")) {
            params.remove("end");
            return;
        }
        // bs_mo_lb_stdacc（标准拆装打印模板）
        mesGetMoLbPrintAcc(params);
        if (params.exists("end")) {
            params.remove("end");
        }
    }

    /**
     * 获取工单信息及拆装打印模板编号
     *
     * @param params.row.ds_mo_lb 标签数据
     */
    private void mesGetMoLbPrintDsMoAcc(DataRow params) {
        getDsMo(params);
        // Acclb printing always takes its template from the bs_mo_lb_stdacc record.
        mesGetMoLbPrintAcc(params);
    }

    /**
     * 根据拆装标准获取打印模板编号
     * @param params.row.ds_mo_lb 标签数据
     */
    private void mesGetMoLbPrintAcc(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String msg = null;
        // The acclb row must carry sub_lbtype_code. A mes_mo_lb row loaded by
        // mesGetMoLbPrintDsMoLb never selects it, so a plain label that reaches this step fails
        // here with mes.msg.0558.
        if (dsMoLb.notExistsOrIsEmpty("sub_lbtype_code")) {
            if (params.notExistsOrIsEmpty("lb_code")) {
                msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
            } else {
                msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
            }
            throw new BusinessException(msg);
        }
        // 获取符合条件的入库成品标准信息
        String sql = "select bs_mo_tpwp.wp_code chk_wp_code,bs_mo_lb_stdacc.sub_lbtype_code,bs_mo_lb_stdacc.label_temp_code \n" +
                "from bs_mo_lb_stdacc left join bs_mo_tpwp on bs_mo_lb_stdacc.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id\n" +
                "where bs_mo_lb_stdacc.org_code=:org_code and bs_mo_lb_stdacc.mo_code=:mo_code and bs_mo_lb_stdacc.sub_lbtype_code=:lbtype_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        temp.setObject("lbtype_code", dsMoLb.getObject("sub_lbtype_code"));
        // Several stdacc rows may match the type, and the first one with a template wins.
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 取第一个已配置的打印模板编号
        if (dts.isNotEmpty()) {
            String labelTempCode = "";
            for (DataRowImpl dtsRow : dts.getRows()) {
                if (dtsRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = dtsRow.getString("label_temp_code");
                    break;
                }
            }
            // Matching rows without any template are an error, named by lb_code when given and by
            // acclb_code otherwise.
            if (StringUtils.isEmpty(labelTempCode)) {
                if (params.notExistsOrIsEmpty("lb_code")) {
                    msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
                } else {
                    msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                }
                throw new BusinessException(msg);
            }
            params.setObject("a_print_temp_code", labelTempCode);
            params.setObject("end", "y");
            return;
        }
        // No stdacc row for the type also ends in mes.msg.0558.
        if (params.notExistsOrIsEmpty("lb_code")) {
            msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
        } else {
            msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
        }
        throw new BusinessException(msg);
    }

    /**
     * 根据工序的转换标签类型获取打印模板编号
     * @param params.row.ds_mo_lb 标签对象
     */
    private void mesGetMoLbPrintTr(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select wp_code,new_lbtype_code,label_temp_code \n" +
                "from bs_mo_tpwp \n" +
                "where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        // The label's current lbtype_code is matched against the step's new_lbtype_code.
        temp.setObject("lbtype_code", dsMoLb.getObject("lbtype_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 取第一个已配置的打印模板编号
        if (dts.isNotEmpty()) {
            String labelTempCode = "";
            for (DataRowImpl dtsRow : dts.getRows()) {
                if (dtsRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = dtsRow.getString("label_temp_code");
                    break;
                }
            }
            if (StringUtils.isEmpty(labelTempCode)) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                throw new BusinessException(msg);
            }
            params.setObject("a_print_temp_code", labelTempCode);
            params.setObject("end", "y");
            return;
        }
    }

    /**
     * 标签类型等于工单初始标签类型时，取工单的打印模板编号
     * @param params.row.mo_hd 工单
     */
    private void mesGetMoLbPrintInit(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        // 源头
        if (dsMoLb.getString("lbtype_code").equals(dsMo.getString("init_lbtype_code"))) {
            if (dsMo.notExistsOrIsEmpty("label_temp_code")) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                throw new BusinessException(msg);
            }
            params.setObject("a_print_temp_code", dsMo.getObject("label_temp_code"));
            params.setObject("end", "y");
        }
    }

    /**
     * 获取工单
     * @param params.row.ds_mo_lb   标签数据
     */
    private void getDsMo(DataRow params) {
        // Loads the mo of the label found earlier, which can differ from any mo_code the caller
        // passed.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        // 查询工单
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", dsMoLb.getString("org_code"));
        in.setString("mo_code", dsMoLb.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    /**
     * 根据标签查询标签信息
     * @param params.lb_code    标签ID
     * @param params.org_code   组织ID
     */
    private void mesGetMoLbPrintDsMoLb(DataRow params) {
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        // Ordered by created_date descending, so the newest use of the code decides the mo.
        String sql = "select org_code,mo_code,lbtype_code,new_lbtype_code,lb_code\n" +
                "from mes_mo_lb  where org_code=:org_code and lb_code=:lb_code  order by created_date desc ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "lb_code"});
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            String msg = checkHelper.getColumnUndefinedMsg(temp, new String[]{"lb_code", "org_code"});
            throw new BusinessException(msg);
        }
        // Only the newest row is kept in row.ds_mo_lb.
        params.getObject("row", DataRow.class).setObject("ds_mo_lb", lbs.get(0));
    }

    /**
     * 检查必要的参数：组织编号，工单编号，是否赋值
     */
    private void checkGenerateLbCodeParams(DataRow params) {
        // generateLbCode validates only these two keys and trusts the rest of params from
        // generateLbCodeList.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    /**
     * 检查参数
     *
     * @param params     aorg_code     组织编号
     * @param params     amo_code      工单编号
     * @param params     alb_numb      标签数量
     * @param params     albtype_code  标签类型
     */
    private void ckMesCrtLbCodeByLbtypeCodeParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "alb_numb", "albtype_code"}, 3L);
        // Only a missing row is created. An existing row, even an empty one, is kept.
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 检查散货拆装单明细能否删除
     *
     * @param params.org_code   组织ID
     * @param params.dts        整单散货单明细表
     */
    private void checkAccMoLbDel(DataRow params) {
        DataTable dts = params.getObject("dts", DataTable.class);
        // An empty dts means there is nothing to check.
        if (dts.isEmpty()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // The search is bounded from the mo's created_date to one day after the server time.
        String sql = "select global_id,org_code,mo_code,lb_code,acclb_code,is_use \n" +
                "from mes_mo_lb_acclb  \n" +
                "where org_code = :org_code and mo_code = :mo_code  and created_date between :start and :end ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("start", moHd.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", temp);
        DataTable accLbs = bsService.queryDatasExceed(q);
        // 判断运行的标签是否使用了该散货单，如使用则无法删除
        if (accLbs.isNotEmpty() && dts.isNotEmpty()) {
            List<DataRowImpl> list = new ArrayList<>();
            Map<String, DataRow> maps = new HashMap<>();
            // The rows to delete are keyed by acclb_code, so each existing acclb row is checked at
            // most once per code.
            dts.forEach(b -> maps.put(b.getString("acclb_code"), b));
            accLbs.forEach(b -> {
                if (maps.containsKey(b.getString("acclb_code"))) {
                    list.add(b);
                }
            });
            // Each matched row is checked for is_use, and the labels that point at this mo are
            // reset.
            list.forEach(b -> checkMesMoLbAcclbIsUse(b));
        }
    }

    /**
     * 检查更换标签明细能否删除
     *
     * @param params.org_code   组织ID
     * @param params.dts        整单更换标签详细表
     */
    private void checkChangeMoLbDel(DataRow params) {
        DataTable dts = params.getObject("dts", DataTable.class);
        // The same pattern as checkAccMoLbDel, keyed by lb_code against mes_mo_lb.
        if (dts.isEmpty()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sql = "select org_code,mo_code,mo_tpwp_id,next_mo_tpwp_id,lb_code \n" +
                " from mes_mo_lb  \n" +
                " where org_code = :org_code and mo_code = :mo_code  and created_date between :start and :end ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("start", moHd.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", temp);
        DataTable moLbs = bsService.queryDatasExceed(q);
        if (moLbs.isNotEmpty() && dts.isNotEmpty()) {
            List<DataRowImpl> list = new ArrayList<>();
            Map<String, DataRow> maps = new HashMap<>();
            dts.forEach(b -> maps.put(b.getString("lb_code"), b));
            moLbs.forEach(b -> {
                if (maps.containsKey(b.getString("lb_code"))) {
                    list.add(b);
                }
            });
            // A label still linked to a step (mo_tpwp_id or next_mo_tpwp_id) cannot be deleted.
            list.forEach(b -> checkMesMoLbTpSeq(b));
        }
    }

	//检查初始化批删除前验证
	private void checkInitMoLbDel(DataRow params) {
		DataTable dts = params.getObject("dts", DataTable.class);
		if (dts.isEmpty()) {
			return;
		}
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		String sql = "select org_code,mo_code,mo_tpwp_id,next_mo_tpwp_id,lb_code \n"
				+ "from mes_mo_lb  \n"
				+ "where org_code = :org_code and mo_code = :mo_code  "
				+ " and (created_date between :start and :end ) and lb_code between :min_lb and :max_lb ";
		// Sorting twice gives the highest and lowest lb_code, which narrow the query to the range
		// of codes being deleted.
		List<DataRowImpl> maxLb = dts.stream()
				.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.reverseOrder())) //按 lb_code 倒序
				.collect(Collectors.toList());
		List<DataRowImpl> minLb = dts.stream()
				.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.naturalOrder())) //按 lb_code 正序
				.collect(Collectors.toList());
		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// For codes L003, L001 and L002 the range is L001 to L003, and codes inside it that are
		// not in dts are filtered out later.
		temp.setObject("max_lb", maxLb.get(0).getString("lb_code"));//最大的
		temp.setObject("min_lb", minLb.get(0).getString("lb_code"));//最小的
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		DataTable moLbs = bsService.queryDatasExceed(q);
		if (moLbs.isNotEmpty() && dts.isNotEmpty()) {
			List<DataRowImpl> list = new ArrayList<>();
			Map<String, DataRow> maps = new HashMap<>();
			dts.forEach(b -> {
				maps.put(b.getString("lb_code"), b);
			});
			moLbs.forEach(b -> {
				if (maps.containsKey(b.getString("lb_code"))) {
					list.add(b);
				}
			});
			list.forEach(b -> {
				checkMesMoLbTpSeq(b);
			});
		}
	}

	//都没有时用批类型的批规则；制程类型为3且传入了批规则时使用传入的批规则
	private void mesCrtLbLbtype(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// A label type equal to the mo's initial type uses the mo's own lbrule_code.
		if (StringUtils.equals(moHd.getString("init_lbtype_code"), params.getString("albtype_code"))) {
			String lbruleCode = moHd.getString("lbrule_code");
			row.setObject("new_lb_rule_code", lbruleCode);
		} else {
			// Other types take the rule of the transfer step whose new_lbtype_code matches.
			mesCrtLbRsRule(params, row);
		}
		//新批规则
		DataRow rule = new DataRowImpl();
		rule.setObject("model_code", "bs_lbtype");
		rule.setObject("org_code", params.getObject("aorg_code"));
		rule.setObject("lbtype_code", params.getObject("albtype_code"));
		rule.setLong("check_type", 9L);
		// The label type must exist. Its record becomes row.rs_bs_rule, and its lb_crt_type later
		// decides how codes are made.
		DataRow dataRule = checkHelper.checkData(rule);
		//未取得规则时使用批类型的规则
		if (row.notExistsOrIsEmpty("new_lb_rule_code")) {
			row.setObject("new_lb_rule_code", dataRule.getObject("lbrule_code"));
		}
		// An explicit albrule_code overrides everything, but only when the mo's phase has
		// phase_type 3.
		if (params.existsAndNotEmpty("albrule_code")) {
			//制程
			DataRow phase = new DataRowImpl();
			phase.setObject("model_code", "bs_phase");
			phase.setObject("org_code", moHd.getObject("org_code"));
			phase.setObject("phase_code", moHd.getObject("phase_code"));
			phase.setLong("check_type", 1L);
			DataRow phaseHd = checkHelper.checkData(phase);
			if (3 == phaseHd.getInt("phase_type")) {
				row.setObject("new_lb_rule_code", params.getObject("albrule_code"));
			}
		}
		row.setObject("rs_bs_rule", dataRule);
	}

	//检查创建制令批数据的参数
	private void checkMesCrtMoLbDataSetParams(DataRow params) {
		// These three keys are required. alb_numb and alb_qty are optional and default to 1 later.
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "albtype_code" }, 3L);
		//行数据
		if (params.notExists("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	//制令批数据填充批号 --- 调用生成批号方法
	private void mesCrtMoLbDataSetLb(DataRow params) {
		//生成批号
		checkMesCrtLbCodeByLbtypeCode(params);
		// The check chain runs again here on the same params before codes are made. A pool
		// shortfall with lb_skip "n" returns an empty list.
		List<String> lbs = mesCrtLbCodeByLbtypeCode(params);
		// Inserted as type-1 labels, so each one gets lb_qty and init_lb_qty from alb_qty, because
		// that key is always present after mesCrtMoLbDataSetData.
		addMesMoLbs(1, lbs, params);
		DataTable moLbDataSet = new DataTable();
		DataRow row = params.getObject("row", DataRow.class);
		//行数新增
		row.setObject("mo_lb_data_set", moLbDataSet);
		//数据填充
		for (String lb : lbs) {
			// The returned rows show each code with alb_qty, matching what was inserted.
			DataRowImpl temp = new DataRowImpl();
			temp.setObject("lb_code", lb);
			temp.setObject("lb_qty", params.getObject("alb_qty"));
			moLbDataSet.add(temp);
		}
	}

	//制令批数据填充 -- 检查批数量是否超过制令单要求的产出
	private void mesCrtMoLbDataSetCkQty(DataRow params) {
		// A new row is used, so the a-prefixed inputs are mapped to the plain keys and
		// is_check_qty is not passed on.
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("aorg_code"));
		temp.setObject("mo_code", params.getObject("amo_code"));
		temp.setObject("lb_num", params.getObject("alb_numb"));
		temp.setObject("lb_qty", params.getObject("alb_qty"));
		checkLbQtyExceMoPqtys(temp);
	}

	//检查批的数量是否超过制令单要求的产出
	private void checkLbQtyExceMoPqtysLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moData = row.getObject("mo_hd", DataRow.class);
		//该批的标准批量
		BigDecimal lbStdqty = params.getNumeric("lb_qty");
		//已有批的数量
		BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
		BigDecimal maxLbStdqty = getMaxLbStdqty(moData);
		//此次计划填写的数量
		BigDecimal diyQty = params.getNumeric("lb_num");
		// The planned quantity is lb_num * lb_qty, so 4 labels of 50 give 200.
		diyQty = NumberUtils.multiply(diyQty, lbStdqty);
		//is_check_qty 为 n 时不检查数量
		if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
			return;
		}
		// The planned quantity plus what is already labelled must not exceed the ceiling, and the
		// message shows the ceiling.
		if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	//检查补生成批参数
	private void checkLbQtyExceMoPqtysParams(DataRow params) {
		// lb_qty and lb_num are both checked as numbers with the same rule flags.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lb_qty", "lb_num" }, 3L);
		checkHelper.checkNumberDataRow(params, "lb_qty", 513L);
		checkHelper.checkNumberDataRow(params, "lb_num", 513L);
	}

	//检查批的数量是否超过制令单要求的产出
	private void checkLbQtyExceMoPqtyLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moData = row.getObject("mo_hd", DataRow.class);
		//该批的标准批量
		BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
		//已有批的数量
		BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
		//制令单允许的最大产出数量
		BigDecimal maxLbStdqty = getMaxLbStdqty(moData);
		//此次计划填写的数量
		BigDecimal diyQty = params.getNumeric("lb_qty");
		// With lb_qty 3 and lb_stdqty 100, 300 is planned.
		diyQty = NumberUtils.multiply(diyQty, lbStdqty);
		if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	// 按制程参数计算允许的最大产出数量
	private BigDecimal getMaxLbStdqty(DataRow moData) {
		// The mo row must have org_code and p_qty. phase_code is read without a check.
		checkHelper.checkDataRow(moData,"org_code", 5);
		checkHelper.checkDataRow(moData,"p_qty", 5);
		BigDecimal pQty = moData.getNumeric("p_qty");
		String orgCode = moData.getString("org_code");
		String phaseCode = moData.getString("phase_code");
		//mesp0097 超出策略 0.不限制 1.严格控制 2.固定数量 3.百分比 4.取大值
		int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
		// Policy 0 means no limit, and the 64-bit maximum is returned.
		if (0 == mes97) {
			return DbConstants.INT64_MAX_VALUE;
		}
		//mesp0098 超出约束 -- 件数
		BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
		//mesp0099 超出约束 -- 百分比
		BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
		// mesp0099 is a percentage, so 5 becomes 0.05.
		mes99 = NumberUtils.divide(mes99, 100);
		// With p_qty 1000, mesp0098 20 and mesp0099 5, policies 1 to 4 return 1000, 1020, 1050 and
		// 1050.
		if (1 == mes97) {
			//1.严格控制
			//返回工单数量
			return pQty;
		} else if (2 == mes97) {
			//2.固定数量
			//返回	工单数量 + mes98
			return NumberUtils.add(mes98, pQty);
		} else if (3 == mes97) {
			//3.百分比
			//返回 工单数量 + 百分比算的数量
			return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		} else if (4 == mes97) {
			//4.取大值
			//按数量计算与按百分比计算的结果取最大值返回
			return NumberUtils.greater(NumberUtils.add(pQty, mes98),
					NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ?
					NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		}
		// An unknown policy value falls back to p_qty.
		return pQty;
	}

	//查询制令单创建以来所有批的数量
	private BigDecimal getInitMesMoLbQty(DataRow moData) {
		DataRow temp = new DataRowImpl();
		temp.addAll(moData, "org_code", "mo_code");
		// Only labels created between the mo's created_date and one day after the server time are
		// counted.
		temp.setObject("start", moData.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		//排除制程流转产生的批
		String sql = "select lb_qty,lbtype_code  from mes_mo_lb  where org_code =:org_code and mo_code=:mo_code " +
				" and (is_wp_cmp='n' or lbwp_id is not null ) and created_date between :start and :end ";
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		DataTable dts = bsService.queryDatasExceed(q);
		// With no labels the used quantity is zero, and the transfer-type lookup is skipped.
		if (dts.isEmpty()) {
			return BigDecimal.ZERO;
		}
		// The lbtype_codes that transfer steps produce are collected, so labels of those types are
		// left out and only initial-type quantity is summed.
		sql = "select new_lbtype_code from bs_mo_tpwp where org_code =:org_code and mo_code=:mo_code and " +
				"created_date between :start and :end ";
		DataTable dtsTemps = masterDaoHelper.select(sql, temp);
		DataTable ts = new DataTable();
		if (dtsTemps.isNotEmpty()) {
			Map<String, Object> m = new HashMap<>();
			dtsTemps.forEach(b -> {
				if (b.existsAndNotEmpty("new_lbtype_code")) {
					m.put(b.getString("new_lbtype_code"), b);
				}
			});
			dts.forEach(b -> {
				// For example, initial labels of 100, 100 and 50 plus one transfer label of 300
				// add up to 250.
				if (!m.containsKey(b.getString("lbtype_code"))) {
					ts.add(b);
				}
			});
		} else {
			ts.addRows(dts.getRows());
		}
		BigDecimal qty = BigDecimal.ZERO;
		for (DataRowImpl d : ts.getRows()) {
			qty = NumberUtils.add(qty, d.getNumeric("lb_qty"));
		}
		return qty;
	}

	//查询制令单
	private void checkLbQtyExceMoPqtySetData(DataRow params) {
		// Only a missing row is created, and getMo would also create an empty one.
		if (params.notExists("row")) {
			params.setObject("row", new DataRowImpl());
		}
		getMo(params);
	}

	private void getMo(DataRow params) {
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = params.getObject("row", DataRow.class);
		// The check type starts at 1. Without ck_mo_stat the 0x800 and 0x1000 bits are added,
		// which gives 6145.
		long type = 1L;
		if (params.notExistsOrIsEmpty("ck_mo_stat")) {
			type = type | 0x800L | 0x1000L;
		}
		// A mo_hd that is already loaded is kept, so the check type only matters on the first
		// load.
		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setString("org_code", params.getString("org_code"));
			in.setString("mo_code", params.getString("mo_code"));
			in.setLong("check_type", type);
			DataRow moHd = checkHelper.checkData(in);
			row.setObject("mo_hd", moHd);
		}
	}

	//检查批数量校验的参数
	private void checkLbQtyExceMoPqtyParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_qty" }, 3L);
		// lb_qty is the label count in the single-form check.
		checkHelper.checkNumberDataRow(params, "lb_qty", 513L);
	}

	private void mesCrtMoLbDataSetData(DataRow params) {
		// A missing alb_numb defaults to 1. A present one must pass the required-parameter check.
		if (params.notExists("alb_numb")) {
			params.setLong("alb_numb", 1);
		} else {
			checkHelper.checkParams(params, new String[] { "alb_numb" }, 3L);
		}
		if (params.notExists("alb_qty")) {
			params.setLong("alb_qty", 1);
		} else {
			checkHelper.checkParams(params, new String[] { "alb_qty" }, 3L);
		}

		mesCrtMoLbDataSetDataMo(params);
	}

	private void mesCrtMoLbDataSetDataMo(DataRow params) {
		// mo_hd is always reloaded from aorg_code and amo_code and replaces any earlier value.
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("aorg_code"));
		in.setObject("mo_code", params.getObject("amo_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		DataRow row4 = params.getObject("row", DataRow.class);
		row4.setObject("mo_hd", dataRow);
	}

	private void mesCrtMoLbDataSetParams(DataRow params) {
		// row is required, which ties this method to a prior checkMesCrtMoLbDataSet call.
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "albtype_code", "row" }, 3L);
	}

	//lb_crt_type 1 自动生成  2 号码池生成  3批要求创建(不可手填)
	private void mesCrtLb(DataRow params, DataRow row) {
		DataRow dataRule = row.getObject("rs_bs_rule", DataRow.class);
		//自动生成 调用生成批号方法
		if (dataRule.getInt("lb_crt_type") == 1) {
			mesCrtLbCodeByLbtypeCodeCre(params, row);
		}
		//批要求创建(不可手填) 提示错误
		if (dataRule.getInt("lb_crt_type") == 3) {
			String value = columnMapHelper.getColumnValueName("lb_crt_type", dataRule.getInt("lb_crt_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0002", params.getObject("albtype_code"), value);
			throw new BusinessException(msg);
		}
		//号码池生成
		if (dataRule.getInt("lb_crt_type") == 2) {
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			// The pool search uses the mo's org, product and customer, and anum is the requested
			// count.
			params.setObject("aorg_code", moHd.getObject("org_code"));
			params.setObject("aprod_code", moHd.getObject("prod_code"));
			params.setObject("acust_code", moHd.getObject("cust_code"));
			params.setObject("anum", params.getObject("alb_numb"));
			numberPoolsLboool(params);
			//批号池获取
			List<String> lbs = numberPoolsGetLboool(params);
			//不满足条件
			if (params.exists("tips_msg")) {
				return;
			}
			//保存数据库
			numberPoolsSaveLbpool(params);
			row.setObject("lbs", lbs);
		}
	}

	//筛选出新的批规则
	private void mesCrtLbRsRule(DataRow params, DataRow row) {
		// Only transfer steps with is_tf_lb "y" whose new_lbtype_code equals albtype_code are
		// used. selectOne takes a single row.
		String sql = "select r.lbrule_code from bs_mo_tpwp b\n"
				+ "left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.new_lbtype_code\n"
				+ "left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.lbrule_code\n"
				+ "where b.is_tf_lb = 'y' and b.org_code =:aorg_code and b.mo_code =:amo_code"
				+ " and b.new_lbtype_code=:albtype_code";
		DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("aorg_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		in.setObject("albtype_code", params.getObject("albtype_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		if (null != dataRow) {
			row.setObject("new_lb_rule_code", dataRow.getObject("lbrule_code"));
		}
	}

	//初始化批规则的各种信息
	private void mesCrtLbRsInitInfo(DataRow params, DataRow row) {
		// Stores the mo's initial type, lb_stdqty and rule in row.rs_init_info.
		String sql = "select b.init_lbtype_code, b.lb_stdqty, b.lbrule_code"
				+ " from bs_mo b where b.org_code=:aorg_code and b.mo_code =:amo_code";
		DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("aorg_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		row.setObject("rs_init_info", dataRow);
	}

	//获取制令单详情
	private void mesCrtLbGetMo(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Only a missing mo_hd is loaded, from aorg_code and amo_code.
		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow mo = new DataRowImpl();
			mo.setObject("model_code", "bs_mo");
			mo.setObject("org_code", params.getObject("aorg_code"));
			mo.setObject("mo_code", params.getObject("amo_code"));
			mo.setLong("check_type", 1L);
			DataRow moRow = checkHelper.checkData(mo);
			row.setObject("mo_hd", moRow);
		}
	}

	private void mesCrtLbCodeByLbtypeCodeCre(DataRow params, DataRow row) {
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		//	-- 单据信息
		in.setObject("org_code", params.getObject("aorg_code"));
		//	单据的批规则
		in.setObject("lbrule_code", row.getObject("new_lb_rule_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		//	-- 生成附件信息
		//	附件信息
		in.setObject("prod_code", moHd.getObject("prod_code"));
		//	-- 系统信息
		in.setObject("aSystem", "mes");
		in.setObject("anum", params.getObject("alb_numb"));
		// bsCrtLbCode returns anum codes built from the rule, and they become row.lbs.
		List<String> lbCode = bsService.bsCrtLbCode(in);
		row.setObject("lbs", lbCode);
	}

	//检查批号创建参数
	private void mesCrtLbCodeByLbtypeCodeParams(DataRow params) {
		// Requires the row prepared by checkMesCrtLbCodeByLbtypeCode.
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "alb_numb", "albtype_code", "row" }, 3L);
	}

	//批拆分前的验证
	private void splitLbCheck(DataRow params) {
		//检查参数
		checkHelper.checkDataRow(params,
				new String[] { "aorg_code", "asplit_lb_code", "asplit_qty" },
				3L);
	}

	private void generateLbCodeSetData(DataRow params) {

	}

	//新增批号账户 :查询条件为制令编码和批
	private void addMesMoLbAcclbs(List<String> lbCodes, DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moData = row.getObject("mo_hd", DataRow.class);
		String bsMoLbStdaccId = null;
		// An explicit stdacc id wins. Otherwise getStdaccId resolves one from sub_lbtype_code.
		if(params.existsAndNotEmpty("bs_mo_lb_stdacc_id")){
			bsMoLbStdaccId = params.getString("bs_mo_lb_stdacc_id");
		}else{
			bsMoLbStdaccId = getStdaccId(params);
		}
		//每满 count 条保存一次
		int count = 10000;
		DataTable adds = new DataTable();
		for (int i = 0; i < lbCodes.size(); i++) {
			DataRowImpl add = new DataRowImpl();
			adds.add(add);
			// Every row gets a fresh mo_acclb_id from uuidHelper.
			add.setObject("mo_acclb_id", uuidHelper.next());//生成一个随机码
			add.setObject("org_code", moData.getObject("org_code"));
			add.setObject("acclb_code", lbCodes.get(i));
			add.setObject("sub_lbtype_code", params.getObject("sub_lbtype_code"));
			add.setObject("bs_mo_lb_stdacc_id", bsMoLbStdaccId);
			add.setObject("mo_code", moData.getObject("mo_code"));
			// Flushed every 10000 rows between the two hooks, and the remainder is written after
			// the loop.
			if (adds.size() >= count) {
				checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params,adds));
				masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
				checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbAfterSaveForApi(params,adds));
				adds.clear();
			}
		}
		if (adds.isNotEmpty()) {
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params,adds));
			masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbAfterSaveForApi(params,adds));
		}

	}

	private String getStdaccId(DataRow params){
		String sql = "select  bs_mo_lb_stdacc_id,sub_lbtype_code,\n"
				+ "sub_lbrule_code,org_code,mo_code,mo_tpwp_id\n"
				+ "from bs_mo_lb_stdacc \n"
				+ "where org_code =:org_code and mo_code =:mo_code";
		// params is used directly as the query parameters, so its org_code and mo_code choose the
		// rows.
		DataTable dts = masterDaoHelper.select(sql, params);
		if (dts.isNotEmpty()) {
			//指定了标准帐id
			if (params.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
				// A given bs_mo_lb_stdacc_id must belong to this mo, or bs.msg.2551 is thrown.
				List<DataRowImpl> list = dts.stream()
						.filter(b -> params.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id")))
						.collect(Collectors.toList());
				if (list.isEmpty()) {
					//子批分类%1在制令单%2中未找到对应的标准帐数据！
					String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"),
							params.getString("sub_lbtype_code"), params.getString("mo_code"));
					throw new BusinessException(msg);
				}
				params.setObject("bs_mo_lb_stdacc_id", list.get(0).getString("bs_mo_lb_stdacc_id"));
				return list.get(0).getString("bs_mo_lb_stdacc_id");
			} else if (params.existsAndNotEmpty("sub_lbtype_code")) {
				//指定了子批分类
				List<DataRowImpl> list = dts.stream()
						.filter(b -> params.getString("sub_lbtype_code").equals(b.getString("sub_lbtype_code")))
						.collect(Collectors.toList());
				if (list.isEmpty()) {
					//子批分类%1在制令单%2中未找到对应的标准帐数据！
					String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"),
							params.getString("sub_lbtype_code"), params.getString("mo_code"));
					throw new BusinessException(msg);
				}
				// A single match is used and written back to params.
				if (list.size() == 1) {
					params.setObject("bs_mo_lb_stdacc_id", list.get(0).getString("bs_mo_lb_stdacc_id"));
					return list.get(0).getString("bs_mo_lb_stdacc_id");
				}
				// This branch runs only without an id, so two or more matching rows always end in
				// mes.msg.1775.
				if (params.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
					String msg = messageHelper.get("mes.msg.1775");
					throw new BusinessException(msg);
				}
			}
		}
		// null is returned when the mo has no stdacc rows or when neither key was given.
		return null;
	}

    private void checkAccLbCode(DataRow parameters) {
        DataRow row = parameters.getObject("row", DataRow.class);

        DataRow moData = row.getObject("mo_hd", DataRow.class);

        // The mo's planned quantity and standard label quantity set the acclb budget.
        BigDecimal pQty = moData.getNumeric("p_qty");
        BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
        DataRow temp = new DataRowImpl();
        temp.addAll(parameters, new String[]{"org_code", "mo_code"});
        temp.setObject("sub_lbtype_code", parameters.getString("sub_lbtype_code"));
        if(parameters.existsAndNotEmpty("bs_mo_lb_stdacc_id")) temp.setObject("bs_mo_lb_stdacc_id", parameters.getString("bs_mo_lb_stdacc_id"));
        // Counts the acclb rows that already exist for this stdacc id, or for this sub type when
        // no id is given.
        long count = queryMesMoLbAcclbCount(temp);
        DataRow dataRow = row.getObject("bs_mo_lb_stdacc_hd_tf", DataRow.class);
        // row.bs_mo_lb_stdacc_hd_tf is set by disposeLbtypeThree. lb_cnt is the number of acclb
        // rows per label.
        BigDecimal lbCnt = dataRow.getNumeric("lb_cnt");
        // A stdacc record with olbrule_code is rejected here.
        checkOlbruleCode(dataRow, moData);
        // For a partial run the budget uses the ceiling from getMaxLbStdqty instead of p_qty.
        if("part".equals(parameters.getString("diy_option"))) pQty = this.getMaxLbStdqty(moData);
        // With p_qty 1000, lb_stdqty 100 and lb_cnt 2 the budget is 20. With 5 existing rows, 15
        // remain.
        BigDecimal maxNum = NumberUtils.divide(pQty, lbStdqty);
        maxNum = NumberUtils.multiply(maxNum, lbCnt);
        BigDecimal tempNum = maxNum;
        maxNum = NumberUtils.subtract(maxNum, count);
        if("part".equals(parameters.getString("diy_option"))) {
            BigDecimal diyQty = parameters.getNumeric("diy_qty");
            // A requested diy_qty above the remaining budget throws, unless is_check_qty is "n".
            // In that case anum becomes 1.
            if(NumberUtils.greater(diyQty, maxNum) ) {
                if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1740", new Object[]{tempNum}));
                }
                row.setObject("anum", BigDecimal.ONE);
            }
            // Otherwise diy_qty is the count. addInParam sets anum from diy_qty again for partial
            // runs.
            if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) row.setObject("anum", diyQty);
        } else {

            // A full run generates everything that remains. With nothing left it throws
            // mes.msg.0008, unless is_check_qty is "n", in which case one row is made.
            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0008", new Object[0]));
                }
                row.setObject("anum", BigDecimal.ONE);
            }
            else row.setObject("anum", maxNum);
        }
        // Copies sub_lbtype_code from the stdacc record back to params for the inserts.
        parameters.setObject("sub_lbtype_code", dataRow.getObject("sub_lbtype_code"));
    }

    private DataTable getBsMoLbStdacc(DataRow parameters) {
        // Lists every stdacc record of the mo with its label type, lb_cnt and rules.
        // disposeLbtypeThree then filters them by sub type.
        String sql = "select bs_mo_lb_stdacc.sub_lbtype_code,bs_mo_lb_stdacc.org_code,bs_mo_lb_stdacc.bs_mo_lb_stdacc_id,\n" +
                "bs_lbtype.lbtype_code,bs_lbtype.lbtype_name,bs_mo_lb_stdacc.lb_cnt,\n" +
                "bs_mo_lb_stdacc.sub_lbrule_code,bs_mo_lb_stdacc.olbrule_code\n" +
                "from bs_mo_lb_stdacc  \n" +
                "left join bs_lbtype on bs_lbtype.org_code = bs_mo_lb_stdacc.org_code and bs_lbtype.lbtype_code = bs_mo_lb_stdacc.sub_lbtype_code  \n" +
                "where bs_mo_lb_stdacc.org_code =:org_code and bs_mo_lb_stdacc.mo_code =:mo_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(parameters, new String[]{"org_code", "mo_code"});
        return this.masterDaoHelper.select(sql, temp);
    }

    private long queryMesMoLbAcclbCount(DataRow parameters) {
        String sql = "select count(a.acclb_code) as qty  \n" +
                "from mes_mo_lb_acclb a\n" +
                "left join bs_mo_lb_stdacc stdacc on stdacc.bs_mo_lb_stdacc_id = a.bs_mo_lb_stdacc_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code ";
        // The count is narrowed by stdacc id when given, otherwise by the sub type.
        if(parameters.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
            sql = sql + " and stdacc.bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
        } else {
            sql = sql + " and stdacc.sub_lbtype_code =:sub_lbtype_code ";
        }
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, parameters);
        // When no row comes back the count is 0.
        if(null == dataRow) return 0L;
        return dataRow.getLong("qty");
    }

    private void checkOlbruleCode(DataRow rowBsMoLbStdacc, DataRow mo) {
        // Nothing is checked when the row has no olbrule_code key at all.
        if(rowBsMoLbStdacc.notExists("olbrule_code")) return;

        if(rowBsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0006", new Object[]{rowBsMoLbStdacc.getString("sub_lbtype_code")}));
        }
    }

    /**
     * Requires lb_cnt and checks it as a number between 1 and the 64-bit maximum. The ceiling
     * computed by getMaxLbStdqty is not used.
     */
    private void checkLbCnt(DataRow rowBsMoLbStdacc, DataRow moData) {
        this.checkHelper.checkDataRow(rowBsMoLbStdacc, "lb_cnt", 5L);
        this.getMaxLbStdqty(moData);
        this.checkHelper.checkNumberDataRow(rowBsMoLbStdacc, "lb_cnt", 2048L, BigDecimal.ONE, DbConstants.INT64_MAX_VALUE);
    }

    private List<String> genLbCodes(DataRow parameters) {
        DataRow row = parameters.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        List<String> lbCodes = null;
        // diy_genlbcode, set by the disposeLbtype methods, selects rule-based or pool-based codes.
        int diyGenlbcode = row.getInt("diy_genlbcode");
        DataRow temp = new DataRowImpl();
        if(1 == diyGenlbcode) {
            // Rule-based codes use the row's org_code, lbrule_code, anum and asystem, with the
            // mo's code as amo_code.
            temp.addAll(row, new String[]{"org_code", "lbrule_code", "anum", "asystem"});
            temp.setObject("amo_code",moHd.getObject("mo_code"));
            lbCodes = bsService.bsCrtLbCode(temp);
        }
        if(2 == diyGenlbcode){
            parameters.setObject("aorg_code",moHd.getObject("org_code"));
            parameters.setObject("aprod_code",moHd.getObject("prod_code"));
            parameters.setObject("acust_code", moHd.getObject("cust_code"));
            // The pool is searched for new_lbtype_code, set in params by the disposeLbtype methods
            // or by checkChangeLbCode.
            parameters.setObject("albtype_code", parameters.getObject("new_lbtype_code"));
            parameters.setObject("anum", row.getObject("anum"));

            this.numberPoolsLboool(parameters);

            List<String> lbs = this.numberPoolsGetLboool(parameters);
            // 看是否需要保存
            boolean flag = parameters.existsAndNotEmpty("lb_skip") && "n".equals(parameters.getString("lb_skip"));
            // A pending shortfall prompt with lb_skip "n" returns null, and list_lbs is then null.
            if(parameters.exists("tips_msg") && flag) return lbCodes;

            // The pool counters and codes are updated in the same call that drew them.
            this.numberPoolsSaveLbpool(parameters);
            lbCodes = lbs;
        }
        return lbCodes;
    }

    private void numberPoolsUpLbpoolLb(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        List<String> lbs =  (List<String>)row.getObject("lbs", List.class);

        DataTable lbpoolHd =  row.getObject("lbpool_lbs", DataTable.class);
        DataTable ups = new DataTable();
        DataTable addLbUns = new DataTable();
        for (String lb : lbs) {
            // Each drawn code is matched against the unassigned rows kept in row.lbpool_lbs, and
            // codes not found there are skipped.
            List<DataRowImpl> lbCodes = lbpoolHd.stream().filter(b -> lb.equals(b.getString("lb_code"))).collect(Collectors.toList());

            if(lbCodes.isEmpty()) {
                continue;
            }
            DataRowImpl dataRow = lbCodes.get(0);
            DataRowImpl up = new DataRowImpl();
            DataRowImpl addLbUn = new DataRowImpl();
            ups.add(up);
            addLbUns.add(addLbUn);
            // 记录创建唯一码
            addLbUn.setObject("lb_code", lb);
            // The pool code moves to the new mo and org. amo_code and aorg_code win over mo_code
            // and org_code.
            up.setObject("old_mo_code", dataRow.getObject("mo_code"));
            if(parameters.existsAndNotEmpty("amo_code")){
                // req_doc_code on the uniqueness record is set only when amo_code is present.
                addLbUn.setObject("req_doc_code", parameters.getObject("amo_code"));
                up.setObject("mo_code", parameters.getObject("amo_code"));
            }else {
                up.setObject("mo_code", parameters.getObject("mo_code"));
            }
            up.setObject("old_org_code", dataRow.getObject("org_code"));
            if(parameters.existsAndNotEmpty("aorg_code")){
                up.setObject("org_code", parameters.getObject("aorg_code"));
            }else {
                up.setObject("org_code", parameters.getObject("org_code"));
            }
            // 唯一码记录 单据系统
            addLbUn.setObject("req_sys_code", this.requestHelper.getMenuCode());
            up.setObject("old_lb_code", lb);
            up.setObject("old_is_assigned", dataRow.getObject("is_assigned"));
            // Marks the code as assigned to the current user at server time.
            up.setObject("is_assigned", "y");
            up.setObject("old_assigned_user", dataRow.getObject("assigned_user"));
            up.setObject("assigned_user", this.requestHelper.getUser().getUserCode());
            up.setObject("assigned_date", this.masterDaoHelper.getServerDateTime());
        }

        // All pool-code updates go in one call, followed by one insert of the uniqueness records.
        if(ups.isNotEmpty()) this.masterDaoHelper.updateTable("bs_lbpool_lb", ups.getRows());

        if(addLbUns.isNotEmpty()) this.masterDaoHelper.insertTable("bs_lb_unichk", addLbUns);
    }

    private void numberPoolsUpLbpool(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        List<String> lbs = (List<String>)row.getObject("lbs", List.class);
        // 直接取就是要取的 可分配 条码池 数据
        DataRow lbpoolHd = row.getObject("lbpool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_lbpool_code", lbpoolHd.getObject("lbpool_code"));
        // 可分配数量与本次分配数量相同时 标记为分配完成
        long unassignedCnt = lbpoolHd.getLong("unassigned_cnt");
        // The pool is marked complete only when the draw leaves exactly zero free codes, for
        // example 3 drawn from 3.
        if((unassignedCnt - lbs.size()) == 0) {
            up.setObject("old_is_assigned_cmp", lbpoolHd.getObject("is_assigned_cmp"));
            up.setObject("is_assigned_cmp", "y");
        }
        // 已分配数量 + =数量
        up.setObject("old_assigned_cnt", lbpoolHd.getObject("assigned_cnt"));
        // With assigned 5, unassigned 10 and 3 drawn, the pool becomes 8 and 7.
        up.setObject("assigned_cnt", (lbpoolHd.getLong("assigned_cnt") + lbs.size()));
        // 可分配数量 - 数量
        up.setObject("old_unassigned_cnt", lbpoolHd.getObject("unassigned_cnt"));
        up.setObject("unassigned_cnt", (lbpoolHd.getLong("unassigned_cnt") - lbs.size()));
        this.masterDaoHelper.updateTable("bs_lbpool", up);
    }

    private void numberPoolSaveLbpool(DataRow parameters) {
        // aorg_code and row are required before anything is saved.
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "row"}, 3L);
    }

    private void numberPoolsLbooolGetLbs(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        DataRow pool = row.getObject("pool", DataRow.class);
        String sql = " select lb_code, lbpool_code, is_assigned, assigned_user,\n" +
                " assigned_date, org_code, mo_code\n" +
                " from bs_lbpool_lb \n" +
                " where lbpool_code =:lbpool_code and is_assigned = 'n' \n" +
                " order by lb_code asc ";
        DataTable lbs = this.masterDaoHelper.select(sql, pool);
        // 保存未分配条码以便后续更新
        row.setObject("lbpool_lbs", lbs);
        // 截取需要分配的条码
        List<String> listCrLb = new ArrayList<>();
        long anum = parameters.getLong("anum");
        // Asking for more codes than exist returns all of them. Otherwise the first anum are
        // taken, so 3 of 5 gives the 3 lowest.
        if(anum > lbs.size()) {
            lbs.forEach(b -> listCrLb.add(b.getString("lb_code")));
        }else {
            for (int i = 0; i < lbs.size() && i != anum ; i++) {
                listCrLb.add(lbs.get(i).getString("lb_code"));
            }
        }
        row.setObject("lbs", listCrLb);
    }

    private void numberPoolsLbooolCkCnt(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        DataRow pool = row.getObject("pool", DataRow.class);
        String lbpoolCode = pool.getString("lbpool_code");
        String sql = "select lbpool_code, lbpool_name, lbpool_cnt, assigned_cnt,\n" +
                "unassigned_cnt, is_assigned_cmp, cust_code\n" +
                "from bs_lbpool where lbpool_code = :lbpool_code ";
        // The chosen pool's header is loaded for its free count, and a missing header throws
        // mes.msg.0003.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, pool);
        row.setObject("lbpool_hd", dataRow);
        if(null == dataRow) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        long anum = parameters.getLong("anum");
        long unassignedCnt = dataRow.getLong("unassigned_cnt");
        // lb_skip 为 n 且已有提示信息时 跳过数量检测
        boolean flag = parameters.existsAndNotEmpty("lb_skip") && "n".equals(parameters.getString("lb_skip"));
        // A second call that still carries tips_msg is taken as confirmation. The prompt is
        // dropped and the count check is skipped.
        if(parameters.exists("tips_msg") && flag) {
            parameters.remove("tips_msg");
            return;
        }
        // For example, requesting 10 from a pool with 7 free codes reports a shortfall of 3.
        if(anum > unassignedCnt) {
            // lb_skip 为 y 时 可分配数量不足直接报错 否则记录提示信息
            boolean flag2 = parameters.existsAndNotEmpty("lb_skip") && "y".equals(parameters.getString("lb_skip"));
            // lb_skip "y" turns the shortfall into an error. Any other value only records the
            // prompt in tips_msg.
            if(flag2) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0990", new Object[]{anum,  lbpoolCode, unassignedCnt, anum - unassignedCnt});
                throw new BusinessException(msg);
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.0005", new Object[]{anum,  lbpoolCode, unassignedCnt, anum - unassignedCnt});
            parameters.setString("tips_msg", msg);
        }
    }

    private void numberPoolsLbooolParams(DataRow parameters) {
        // anum is required because both the count check and the draw read it.
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "albtype_code", "row", "anum"}, 3L);
        // 未传 lb_skip 时默认为 y
        if(parameters.notExistsOrIsEmpty("lb_skip")) parameters.setString("lb_skip", "y");
    }

    private void numberPoolsDsLbpoolIsNullProd(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        // A pool already picked by product match is kept.
        if(row.existsAndNotEmpty("pool")) return;

        DataTable dsLdpoolCust = row.getObject("ds_lbpool_cust", DataTable.class);
        // Falls back to customer-matched pools that carry no product.
        List<DataRowImpl> prodNulls = dsLdpoolCust.stream().filter(b -> b.notExistsOrIsEmpty("prod_code")).collect(Collectors.toList());
        if(prodNulls.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }

        // Among the candidates, the earliest updated_date wins.
        List<DataRowImpl> pbdates = prodNulls.stream().sorted(Comparator.comparing(j -> j.getDate("updated_date"), Comparator.naturalOrder())).collect(Collectors.toList());

        parameters.getObject("row", DataRow.class).setObject("pool", pbdates.get(0));
    }

    private void numberPoolsDsLbpoolNotProd(DataRow parameters) {
        String aprodCode = parameters.getString("aprod_code");
        final DataRow row = parameters.getObject("row", DataRow.class);
        DataTable dsLbpoolCust = row.getObject("ds_lbpool_cust", DataTable.class);
        // Prefers pools whose product is aprod_code. aprod_code must be set, because it is
        // compared directly.
        List<DataRowImpl> prods = dsLbpoolCust.stream().filter(b -> aprodCode.equals(b.getString("prod_code"))).collect(Collectors.toList());
        if(prods.isEmpty()) return;

        // 取最早更新的条码池
        List<DataRowImpl> pbdates = prods.stream().sorted(Comparator.comparing(j -> j.getDate("updated_date"), Comparator.naturalOrder())).collect(Collectors.toList());
        row.setObject("pool", pbdates.get(0));
    }

    private void numberPoolsIsNullCust(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        // A non-empty customer match from numberPoolsNotCust is kept.
        if(row.existsAndNotEmpty("ds_lbpool_cust")) return;

        DataTable dsLbpool = row.getObject("ds_lbpool", DataTable.class);
        // Otherwise only pools with no customer remain candidates, and none at all is an error.
        List<DataRowImpl> dsLbpoolCustNull = dsLbpool.stream().filter(b -> b.notExistsOrIsEmpty("cust_code")).collect(Collectors.toList());
        if(dsLbpoolCustNull.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        DataTable temps = new DataTable();
        if(!dsLbpoolCustNull.isEmpty()) temps.addRows(dsLbpoolCustNull);
        row.setObject("ds_lbpool_cust", temps);
    }

    private void numberPoolsNotCust(DataRow parameters) {
        // Without acust_code the customer filter is skipped, and numberPoolsIsNullCust falls back
        // to pools with no customer.
        if(parameters.notExistsOrIsEmpty("acust_code")) return;

        String acustCode = parameters.getString("acust_code");
        final DataRow row = parameters.getObject("row", DataRow.class);
        DataTable dsLbPool = row.getObject("ds_lbpool", DataTable.class);
        List<DataRowImpl> dsLbpoolCust = dsLbPool.stream().filter(b -> acustCode.equals(b.getString("cust_code"))).collect(Collectors.toList());
        DataTable temps = new DataTable();
        // The matched pools, or an empty table when none match, are stored for the next stage.
        if(!dsLbpoolCust.isEmpty()) temps.addRows(dsLbpoolCust);
        row.setObject("ds_lbpool_cust", temps);
    }

    private void numberPoolsDsLbPool(DataRow parameters) {
        // 查询有效且仍有未分配条码的条码池
        String sql = "select b.cust_code,a.global_id,a.lbpool_code,a.seq,a.org_code,a.lbtype_code,\n" +
                "a.prod_code,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
                "from bs_lbpool_lbtype a\n" +
                "inner join bs_lbpool b on a.lbpool_code=b.lbpool_code\n" +
                "where a.org_code=:org_code and a.lbtype_code=:lbtype_code \n" +
                " and b.is_valid='y' and b.is_assigned_cmp='n' and b.unassigned_cnt > 0 \n" +
                " and exists (select 1 from bs_lbpool_lb c where c.lbpool_code = b.lbpool_code \n" +
                " and c.is_assigned = 'n')";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", parameters.getObject("aorg_code"));
        temp.setObject("lbtype_code", parameters.getObject("albtype_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        parameters.getObject("row", DataRow.class).setObject("ds_lbpool", dts);
    }

    private void numberPoolsParams(DataRow parameters) {
        // aorg_code and albtype_code are required, and row is created when it is missing.
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "albtype_code"}, 3L);
        if(parameters.notExistsOrIsEmpty("row")) parameters.setObject("row", new DataRowImpl());
    }

    private void checkChangeLbCode(DataRow parameters) {
        final DataRow row = parameters.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        // 生产数量
        BigDecimal pQty = moData.getNumeric("p_qty");
        // row.bs_mo_tpwp_hd_tf is the transfer step chosen by disposeLbtypeTwo.
        DataRow dataRow = row.getObject("bs_mo_tpwp_hd_tf", DataRow.class);
        // 新条码类型
        String newLbtypeCode = dataRow.getString("new_lbtype_code");
        // 标准数量
        BigDecimal lbStdqty = dataRow.getNumeric("lb_stdqty");

        // lb_stdqty and new_lbtype_code are copied to params for addMesMoLbs and the pool lookup.
        parameters.setObject("lb_stdqty", lbStdqty);
        parameters.setObject("new_lbtype_code", newLbtypeCode);

        // 已产生条码的数量
        DataRow temp = new DataRowImpl();
        temp.setObject("new_lbtype_code", newLbtypeCode);
        temp.addAll(moData, new String[]{"org_code", "mo_code", "created_date"});
        // Sums the quantity already labelled with this transfer type since the mo was created.
        BigDecimal mesMoLbQty = this.getInitMmlBsMoTpwpQty(temp);

        // A full run records the short last label. With p_qty 1000, 250 done and lb_stdqty 100,
        // the remainder 50 becomes lb_stdqty_last.
        if("all".equals(parameters.getString("diy_option"))) {
            BigDecimal b1 = NumberUtils.subtract(pQty, mesMoLbQty);
            if(NumberUtils.notEqual(b1, BigDecimal.ZERO) && NumberUtils.notEqual(BigDecimal.ZERO, lbStdqty)){
                BigDecimal[] bigDecimals = b1.divideAndRemainder(lbStdqty);
                BigDecimal bigDecimal = bigDecimals[1];
                if(NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)){
                    // 最后一包数量不足标准数量
                    parameters.setObject("lb_stdqty_last", bigDecimal);
                }
            }
        }

        // The number of labels still open, so (1000 − 250) / 100 gives 7.5, which addInParam
        // rounds up to 8.
        BigDecimal maxNum = NumberUtils.divide(NumberUtils.subtract(pQty, mesMoLbQty), lbStdqty);

        if("part".equals(parameters.getString("diy_option"))) {

            BigDecimal maxLbStdqty = this.getMaxLbStdqty(moData);

            // A partial run measures against the mo ceiling instead of p_qty.
            maxNum = NumberUtils.divide(NumberUtils.subtract(maxLbStdqty, mesMoLbQty), lbStdqty);

            // is_check_qty "n" turns every quantity error below into a single label.
            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0007", new Object[]{maxLbStdqty}));
            }

            // 部分生成时 存在了需要判断自定义数量
            BigDecimal diyQty = parameters.getNumeric("diy_qty");
            // A requested count above what remains throws mes.msg.0007 with the ceiling.
            if(NumberUtils.greater(diyQty, maxNum)) {
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0007", new Object[]{maxLbStdqty}));
            }
        }else {
            // A full run with nothing left throws mes.msg.0008.
            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0008", new Object[0]));
            }
        }

        // For partial runs addInParam later replaces anum with diy_qty.
        row.setObject("anum", maxNum);
    }

    /**
     * 获取产品标签初始生成时，最大包装数量；
     */
    private BigDecimal getInitMmlBsMoTpwpQty(DataRow temp) {
        // Each label counts its lb_qty, or its init_lb_qty when lb_qty is zero or below, so a
        // label created at 0 counts its planned size.
        String sql = "select sum(case when a.lb_qty <=0 then a.init_lb_qty else a.lb_qty end) as count_qty\n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = a.org_code \n" +
                "and bs_mo_tpwp.mo_code = a.mo_code \n" +
                "and bs_mo_tpwp.new_lbtype_code = a.lbtype_code  \n" +
                "where bs_mo_tpwp.new_lbtype_code =:new_lbtype_code \n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                " and (a.is_wp_cmp='n' or a.lbwp_id is not null )  and a.created_date between :start and :end ";
        // temp is changed in place. created_date must be in it to set the window start.
        temp.setObject("start",temp.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null==dataRow){
            return BigDecimal.ZERO;
        }
        return dataRow.getNumeric("count_qty");
    }

    private DataTable getChangeLbData(DataRow params) {
        //执行转标签的工序
        String sql="select bs_label_temp.label_temp_name,bs_mo_tpwp.lbcre_type,\n" +
                "bs_label_temp.prt_tool_type, \n" +
                "bs_mo_tpwp.wp_code,bs_mo_tpwp.new_lbtype_code,bs_mo_tpwp.lb_stdqty,bs_mo_tpwp.lbrule_code,\n" +
                "bs_mo_tpwp.label_temp_code,bs_mo_tpwp.olbrule_code ,bs_wp.wp_name \n" +
                "from bs_mo_tpwp\n" +
                "left join bs_label_temp on bs_label_temp.label_temp_code  = bs_mo_tpwp.label_temp_code  \n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code  \n" +
                "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code \n" +
                "and bs_mo_tpwp.is_tf_lb ='y' and bs_mo_tpwp.new_lbtype_code is not null order by bs_mo_tpwp.seq";
        return masterDaoHelper.select(sql, params);
    }

    private void addMesMoLbs(int diyType, List<String> lbCodes, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        int count = 10000;
        DataTable adds = new DataTable();
        List<String> listLntno = new ArrayList<>();
        List<String> listLntno1 = new ArrayList<>();
        // Lot numbers come from a code rule named by prod_lotno, one per label, all made in one
        // call so they follow on from each other.
        if(params.existsAndNotEmpty("prod_lotno")){
            DataRow v = new DataRowImpl();
            v.setObject("org_code",moData.getObject("org_code"));
            v.setObject("lbrule_code",params.getObject("prod_lotno"));
            v.setObject("anum",lbCodes.size());
            v.setObject("asystem","mes");
            listLntno = bsService.bsCrtLbCode(v);
        }

        for(int i=0;i<lbCodes.size();i++){
            DataRowImpl add=new DataRowImpl();
            adds.add(add);
            if(params.existsAndNotEmpty("prod_lotno")){
                //加批号的时候直接用所及生成的批号，防止非连续的问题，在一次调用中生成
                String s = listLntno.get(listLntno1.isEmpty() ? 0 : listLntno1.size());
                listLntno1.add(s);
                add.setObject("prod_lotno",s);
            }
            add.setObject("org_code",moData.getObject("org_code"));
            add.setObject("mo_code",moData.getObject("mo_code"));
            add.setObject("lb_code",lbCodes.get(i));
            // Defaults for a new label: wp_rs 99, src_lb_type 99, zero counters, and every yes/no
            // flag "n".
            add.setObject("wp_rs",99);
            add.setObject("ng_judge_type",0);
            add.setObject("src_lb_type",99);
            add.setObject("et_side",0);
            add.setObject("track_num",0);
            add.setObject("is_chg_lb","n");
            add.setObject("is_wp_cmp","n");
            add.setObject("is_print","n");
            add.setObject("is_split_lb","n");
            add.setObject("is_tf_lb","n");
            add.setObject("is_cpx_pack","n");
            add.setObject("is_sdcl","n");
            switch (diyType) {
                case 1:
                    // Type 1 labels use the mo's lb_stdqty for both quantities, unless alb_qty is
                    // given.
                    add.setObject("lb_qty",moData.getObject("lb_stdqty"));
                    add.setObject("init_lb_qty",moData.getObject("lb_stdqty"));
                    if (params.exists("alb_qty")) {
                        add.setObject("lb_qty",params.getObject("alb_qty"));
                        add.setObject("init_lb_qty",params.getObject("alb_qty"));
                    }
                    // The last label of a full run gets the remainder as lb_qty, while init_lb_qty
                    // keeps the standard size.
                    if (i == lbCodes.size()-1 && params.existsAndNotEmpty("lb_stdqty_last")){
                        add.setObject("lb_qty",params.getObject("lb_stdqty_last"));
                    }
                    // A mo without init_lbtype_code cannot get type 1 labels.
                    if(moData.notExistsOrIsEmpty("init_lbtype_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.getColumn("init_lbtype_code")));
                    }
                    add.setObject("lbtype_code",moData.getObject("init_lbtype_code"));
                    break;
                case 2:
                    // Type 2 labels start at zero quantity, with the planned size in init_lb_qty.
                    // The last one gets the remainder as its planned size.
                    add.setObject("lb_qty",BigDecimal.ZERO);
                    add.setObject("init_lb_qty",params.getObject("lb_stdqty"));
                    if (i == lbCodes.size()-1 && params.existsAndNotEmpty("lb_stdqty_last")){
                        add.setObject("init_lb_qty",params.getObject("lb_stdqty_last"));
                    }
                    add.setObject("lbtype_code",params.getObject("new_lbtype_code"));
                    break;
                default:
                    break;
            }
            // Each full batch of 10000 is saved between the hooks and, for phase_type 5, gets its
            // mas rows before it is cleared.
            if(adds.size()>=count){
                checkHelper.checkCustomInterfaceCall(
                        () -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds)
                );
                masterDaoHelper.insertTable("mes_mo_lb", adds);
                checkHelper.checkCustomInterfaceCall(
                        () -> mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds)
                );
                if(5==moData.getInt("phase_type") && adds.isNotEmpty()){
                    addMasLb(moData,adds);
                }
                adds.clear();
            }
        }
        if(adds.isNotEmpty()){
            checkHelper.checkCustomInterfaceCall(
                    () -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds)
            );
            masterDaoHelper.insertTable("mes_mo_lb", adds);
            checkHelper.checkCustomInterfaceCall(
                    () -> mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds)
            );
        }
        // The last partial batch gets its mas rows after its insert. When the total is an exact
        // multiple of 10000, adds is empty here and nothing more is added.
        if(5==moData.getInt("phase_type") && adds.isNotEmpty()){
            addMasLb(moData,adds);
        }
    }

    private void addMasLb(DataRow moData, DataTable adds) {
        // One mes_mo_lb_mas row per label, with zero flow and pass quantities, lb_is_out and
        // isrp_tpwp "n", and both states 0.
        DataTable masAdds = new DataTable();
        for(int i=0;i<adds.size();i++){
            DataRow lbrow=adds.get(i);
            DataRowImpl add=new DataRowImpl();
            masAdds.add(add);
            add.setObject("org_code",moData.getObject("org_code"));
            add.setObject("mo_code",moData.getObject("mo_code"));
            add.setObject("lb_code",lbrow.getString("lb_code"));
            add.setObject("wp_flow_qty",BigDecimal.ZERO);
            add.setObject("wp_pass_qty",BigDecimal.ZERO);
            add.setObject("lb_is_out","n");
            add.setObject("isrp_tpwp","n");
            add.setObject("wp_flow_stat",0);
            add.setObject("lb_stat",0);
        }
        masterDaoHelper.insertTable("mes_mo_lb_mas",masAdds);
    }

    private void addInParam(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // A partial run always uses the requested diy_qty, whatever count the checks computed.
        if ("part".equals(params.getString("diy_option"))) {
            //若为部分生成标签
            row.setObject("anum", params.getObject("diy_qty"));//要生标签的数量
        }
        // Rounds up to a whole count, so 7.5 gives 8 and 12 stays 12. anum must be set by now.
        row.setObject("anum", row.getNumeric("anum").setScale(0, RoundingMode.CEILING).longValue());//向上取整
    }

    private void disposeLbtypeOne(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        // Type 1 needs the mo's init_lbtype_code.
        if (moData.notExistsOrIsEmpty("init_lbtype_code")) { //生产命令未维护标签类型
            String msg = messageHelper.getAsFormat("mes.msg.0991", moData.getString("mo_code"));
            throw new BusinessException(msg);
        }
        // Only lbcre_type 0 is accepted for the initial label type.
        if (0 != moData.getInt("lbcre_type")) { //标签创建方式不为自动
            String val1 = columnMapHelper.getColumnValueName("lbcre_type", moData.getInt("lbcre_type"));//标签创建方式
            String msg = messageHelper.getAsFormat("mes.msg.1722",  messageHelper.getColumn("init_lbtype_code"), moData.getString("init_lbtype_code"), val1);
            throw new BusinessException(msg);
        }
        // A mo with olbrule_code cannot generate type 1 labels.
        if (moData.existsAndNotEmpty("olbrule_code")) {  //无包装标签编码不为空
            String msg = messageHelper.getAsFormat("mes.msg.1723", messageHelper.getColumn("init_lbtype_code"), moData.getString("init_lbtype_code"));
            throw new BusinessException(msg);
        }
        // With a rule on the mo, codes come from the rule.
        if (moData.existsAndNotEmpty("lbrule_code")) { //包装标签编码不为空
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", moData.getObject("lbrule_code")); //包装标签编码规则
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setObject("org_code", moData.getObject("org_code"));
        in.setObject("lbtype_code", moData.getObject("init_lbtype_code"));//生产命令维护的标签类型
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        // Without a rule, the label type's lb_crt_type must be 2, and codes then come from a label
        // pool.
        if (2 != dataRow.getInt("lb_crt_type")) { //标签生成方式
            String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("init_lbtype_code"), moData.getObject("init_lbtype_code"));
            throw new BusinessException(msg);
        }
        row.setInt("diy_genlbcode", 2);//依据类型
        row.setObject("lbtype_code", dataRow.getObject("lbtype_code"));//标签类型
        params.setObject("new_lbtype_code", dataRow.getObject("lbtype_code"));//标签类型

    }

    private void disposeLbtypeTwo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        String wpCode = params.getString("wp_code");
        // Only steps with is_tf_lb "y" and a new_lbtype_code are candidates.
        DataTable changeLbDatas = getChangeLbData(params);
        if (changeLbDatas.isEmpty()) {
            //未维护转标签工序
            String msg = messageHelper.getAsFormat("bs.msg.2553",moData.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
        //转标签工序
        List<DataRowImpl> wps = changeLbDatas.stream().filter(b -> wpCode.equals(b.getString("wp_code"))).collect(Collectors.toList());
        if (wps.isEmpty()) {
            //未维护转标签工序
            String msg = messageHelper.getAsFormat("bs.msg.2553",moData.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
        // The first candidate in seq order that matches wp_code becomes row.bs_mo_tpwp_hd_tf.
        DataRow bsMoTpwpHdTf = wps.get(0);
        row.setObject("bs_mo_tpwp_hd_tf",bsMoTpwpHdTf);
        // Only lbcre_type 1 steps may generate labels here.
        if (1 != bsMoTpwpHdTf.getInt("lbcre_type")) { //标签创建方式不为手工
            String val1 = columnMapHelper.getColumnValueName("lbcre_type", bsMoTpwpHdTf.getInt("lbcre_type"));//标签创建方式
            String msg = messageHelper.getAsFormat("mes.msg.1722",  messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getString("new_lbtype_code"), val1);
            throw new BusinessException(msg);
        }
        if (bsMoTpwpHdTf.existsAndNotEmpty("olbrule_code")) {  //转标签类型
            String msg = messageHelper.getAsFormat("mes.msg.1723",  messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getString("new_lbtype_code"));
            throw new BusinessException(msg);
        }
        //依据类型方式
        if (bsMoTpwpHdTf.notExistsOrIsEmpty("lbrule_code")) {
            // A step without a rule needs a label type whose lb_crt_type is 2, and codes then come
            // from a pool.
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lbtype");
            in.setObject("org_code", moData.getObject("org_code"));
            in.setObject("lbtype_code", bsMoTpwpHdTf.getObject("new_lbtype_code"));
            in.setLong("check_type", 9L);
            DataRow dataRowTemp = checkHelper.checkData(in);
            if (2 != dataRowTemp.getInt("lb_crt_type")) { //标签生成方式
                String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getObject("new_lbtype_code"));
                throw new BusinessException(msg);
            }
            row.setObject("bs_lbtype_hd_tf",dataRowTemp);
        }

        // A step rule means rule-based codes. Otherwise the label type from the check above is
        // used for the pool.
        if (bsMoTpwpHdTf.existsAndNotEmpty("lbrule_code")) { //转标签编码规则
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", bsMoTpwpHdTf.getObject("lbrule_code")); //包装标签编码规则
        } else {
            DataRow bsLbtypeHdTf = row.getObject("bs_lbtype_hd_tf", DataRow.class);
            row.setInt("diy_genlbcode", 2);//依据类型
            row.setObject("lbtype_code", bsLbtypeHdTf.getObject("lbtype_code"));//标签类型
        }
    }

    private void disposeLbtypeThree(DataRow params) {
        // sub_lbtype_code doubles as new_lbtype_code, so the pool lookup in genLbCodes uses it.
        params.setObject("new_lbtype_code",params.getObject("sub_lbtype_code"));
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        String subLbtypeCode = params.getString("sub_lbtype_code");
        // The mo must have stdacc records, and one of them must match sub_lbtype_code.
        DataTable rowBsMoLbStdaccs = getBsMoLbStdacc(params);
        if (rowBsMoLbStdaccs.isEmpty()) {
            //生产命令配额未维护组标签类型
            String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"), subLbtypeCode, params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        List<DataRowImpl> subs = rowBsMoLbStdaccs.stream().filter(b -> subLbtypeCode.equals(b.getString("sub_lbtype_code"))).collect(Collectors.toList());
        if (subs.isEmpty()) {
            String val1 = checkHelper.getColumnNameAndValue(params, "mo_code", "wp_code");//生产命令，工序
            String msg = messageHelper.getAsFormat("mes.msg.1725", val1);
            throw new BusinessException(msg);
        }
        // The first matching record becomes row.bs_mo_lb_stdacc_hd_tf, which checkAccLbCode reads.
        DataRow bsMoLbStdaccHdTf = subs.get(0);
        row.setObject("bs_mo_lb_stdacc_hd_tf",bsMoLbStdaccHdTf);
        if (bsMoLbStdaccHdTf.existsAndNotEmpty("olbrule_code")) {  //无包装标签编码不为空
            String msg = messageHelper.getAsFormat("mes.msg.1723", messageHelper.getColumn("sub_lbtype_code"), bsMoLbStdaccHdTf.getString("sub_lbtype_code"));
            throw new BusinessException(msg);
        }
        //依据类型方式
        if (bsMoLbStdaccHdTf.notExistsOrIsEmpty("sub_lbrule_code")) {
            // A record without sub_lbrule_code needs a label type whose lb_crt_type is 2, and
            // codes then come from a pool.
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lbtype");
            in.setObject("org_code", moData.getObject("org_code"));
            in.setObject("lbtype_code", bsMoLbStdaccHdTf.getObject("sub_lbtype_code"));
            in.setLong("check_type", 9L);
            DataRow dataRowTemp = checkHelper.checkData(in);
            if (2 != dataRowTemp.getInt("lb_crt_type")) { //标签生成方式
                String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("sub_lbtype_code"), bsMoLbStdaccHdTf.getObject("sub_lbtype_code"));
                throw new BusinessException(msg);
            }
            row.setObject("bs_lbtype_hd_tf",dataRowTemp);
        }

        // sub_lbrule_code means rule-based codes. Otherwise the label type is used.
        if (bsMoLbStdaccHdTf.existsAndNotEmpty("sub_lbrule_code")) { //组标签编码存在
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", bsMoLbStdaccHdTf.getObject("sub_lbrule_code")); //包装标签编码规则
        } else {
            DataRow bsLbtypeHdTf = row.getObject("bs_lbtype_hd_tf", DataRow.class);
            row.setInt("diy_genlbcode", 2);//依据类型
            row.setObject("lbtype_code", bsLbtypeHdTf.getObject("lbtype_code"));//标签类型
        }
    }

    private void checkFirstLbCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        // The count of type 1 labels still to create goes into row.anum.
        BigDecimal qty = getInitQty(params, moData);
        row.setObject("anum",qty);
    }

    private void checkMoReMerchandise(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        // mo_type 2 is rejected for initial label creation.
        if (2 == moData.getInt("mo_type")) { //生产命令行业务类型
            String val = columnMapHelper.getColumnValueName("mo_type", moData.getInt("mo_type"));
            String msg = messageHelper.getAsFormat("mes.msg.2205", moData.getString("mo_code"), val);
            throw new BusinessException(msg);
        }
    }

    //标签初始数量
    private BigDecimal getInitQty(DataRow params, DataRow moData) {
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");//生产命令数量
        BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
        // The initial-type quantity already labelled.
        BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
        // A full run records a short last label. With p_qty 1050, 300 done and lb_stdqty 100, the
        // remainder of 750 / 100 is 50.
        if ("all".equals(params.getString("diy_option"))) { //生成全部
            BigDecimal b1 = NumberUtils.subtract(maxLbStdqty, mesMoLbQty);
            if (NumberUtils.notEqual(b1, BigDecimal.ZERO) && NumberUtils.notEqual(BigDecimal.ZERO, lbStdqty)){
                BigDecimal[] bigDecimals = b1.divideAndRemainder(lbStdqty);
                BigDecimal bigDecimal = bigDecimals[1];//余数
                if (NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)) {
                    params.setObject("lb_stdqty_last",bigDecimal);
                }
            }
        }
        // A partial run checks diy_qty against the mo ceiling. For type 1, diy_qty counts labels
        // and is multiplied by lb_stdqty.
        if ("part".equals(params.getString("diy_option"))) { //生成部分
            maxLbStdqty = getMaxLbStdqty(moData);
            BigDecimal diyQty = params.getNumeric("diy_qty"); //生成标签数
            if (1 == params.getInt("diy_type")) { //标签类型
                diyQty = NumberUtils.multiply(diyQty, lbStdqty);
            }
            // With the ceiling 1050, 300 done and 8 × 100 requested, 1100 exceeds it and fails.
            if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
                if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                    return BigDecimal.ONE;
                }
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
            }
        }
        // Nothing remains to label. is_check_qty "n" gives one label, otherwise partial and full
        // runs fail with different messages.
        if (NumberUtils.greaterEqual(mesMoLbQty, maxLbStdqty)) {
            if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                return BigDecimal.ONE;
            }

            if ("part".equals(params.getString("diy_option"))) { //生成部分
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0008"));
            }
        }
        if (NumberUtils.lessEqual(NumberUtils.subtract(maxLbStdqty, mesMoLbQty), BigDecimal.ZERO)) {
            if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                return BigDecimal.ONE;
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
        }
        // For a full type 1 run the result is a label count: (1050 − 300) / 100 = 7.5, which
        // addInParam rounds up to 8.
        if (!"part".equals(params.getString("diy_option")) && 1 == params.getInt("diy_type")) { //标签类型
            maxLbStdqty = NumberUtils.divide(maxLbStdqty,lbStdqty);
            mesMoLbQty = NumberUtils.divide(mesMoLbQty,lbStdqty);
        }
        // For partial runs this quantity value is replaced by diy_qty in addInParam.
        return NumberUtils.subtract(maxLbStdqty, mesMoLbQty);
    }

    private void checkMoLbStdqty(DataRow params, DataRow changeLbData, DataRow moData) {
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");//生产命令数量
        // A partial run allows lb_stdqty up to the ceiling, and a full run up to p_qty.
        if ("part".equals(params.getString("diy_option"))) { //生成部分
            maxLbStdqty = getMaxLbStdqty(moData);
        }
        // Without a transfer step the mo's lb_stdqty is checked, otherwise the step's.
        if (null == changeLbData) {
            checkHelper.checkNumberDataRow(moData, "lb_stdqty", 65536L, BigDecimal.ZERO, maxLbStdqty);
            return;
        }
        checkHelper.checkNumberDataRow(changeLbData, "lb_stdqty", 65536L, BigDecimal.ZERO, maxLbStdqty);
    }

    private void checkParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // Defaults: a partial run, and lb_skip "y", so a pool shortfall is an error.
        if (params.notExistsOrIsEmpty("diy_option")) {
            params.setString("diy_option", "part");
        }
        if (params.notExistsOrIsEmpty("lb_skip")) {
            params.setString("lb_skip", "y");
        }
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        // Loads mo_hd, which checkRule and the quantity checks read.
        getMo(params);
    }

    /**
     * 删除精细管理数据程序
     */
    private void accMoLbDel(DataRow params) {
        delMoMoLbAcclbs(params);
    }

	/**
	 * 删除MO 辅料lot箱关联表.
	 * @param params  包含org_code、mo_code及待删除的明细dts
	 */
	private void delMoMoLbAcclbs(DataRow params) {
		DataTable dts = params.getObject("dts", DataTable.class);
		DataRow[] rows = new DataRow[dts.size()];
		for (int i = 0; i < dts.size(); i++) {
			rows[i] = dts.get(i);
			// Every row to delete gets the mo's keys, so the batch delete matches only this mo.
			dts.get(i).setObject("org_code", params.getObject("org_code"));
			dts.get(i).setObject("mo_code", params.getObject("mo_code"));
		}
		String sql = "delete  from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code ";
		// One parameterised delete runs per row in a single batch.
		masterDaoHelper.batchUpdate(sql, rows);
	}

	/**
	 * 已使用的辅料lb 报错;否则将被引用的mes_mo_lb 的is_chg_lb 字段改为n,并清空chg_mo_code.
	 * @param row  传入行数据
	 */
	private void checkMesMoLbAcclbIsUse(DataRow row) {
		// 已使用不能删除
		if ("y".equals(row.getString("is_use"))) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0009",
					messageHelper.get("column.acclb_code"), row.getString("acclb_code")));
		}
		// Finds labels whose chg_mo_code points at this mo with is_chg_lb "y", for the same org
		// and lb_code.
		String sql = "select org_code,mo_code,lb_code,is_chg_lb,chg_mo_code from mes_mo_lb where org_code=:org_code and is_chg_lb='y' and chg_mo_code=:mo_code and lb_code=:lb_code";
		DataRow t = new DataRowImpl();
		t.addAll(row, "org_code", "mo_code", "lb_code");
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isNotEmpty()) {
			DataTable ups = new DataTable();
			dts.forEach(b -> {
				DataRowImpl u = new DataRowImpl();
				ups.add(u);
				u.setObject("old_org_code", b.getObject("org_code"));
				u.setObject("old_mo_code", b.getObject("mo_code"));
				u.setObject("old_lb_code", b.getObject("lb_code"));
				u.setObject("old_is_chg_lb", b.getObject("is_chg_lb"));
				u.setObject("is_chg_lb", "n");
				u.setObject("old_chg_mo_code", b.getObject("chg_mo_code"));
				// Those labels are released: is_chg_lb goes back to "n" and chg_mo_code is
				// cleared.
				u.setObject("chg_mo_code", null);
			});
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
			}

		}

	}

	/**
	 * 并批。删除逻辑
	 * @param params
	 */
	private void changeMoLbDel(DataRow params) {
		delMoMoLbs(params);
	}

	/**
	 * 初始上批删除逻辑
	 * @param params
	 */
	private void initMoLbDel(DataRow params) {
		delMoMoLbs(params);
	}

	/**
	 * 删除
	 * @param params
	 */
	private void delMoMoLbs(DataRow params) {
		DataTable dts = params.getObject("dts", DataTable.class);
		DataRow[] rows = new DataRow[dts.size()];
		for (int i = 0; i < dts.size(); i++) {
			rows[i] = dts.get(i);
			// The rows to delete are stamped with the request's org_code and mo_code.
			dts.get(i).setObject("org_code", params.getObject("org_code"));
			dts.get(i).setObject("mo_code", params.getObject("mo_code"));
		}
		String sql = "delete from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
		masterDaoHelper.batchUpdate(sql, rows);
		// Loaded with check type 0 after the delete, to read phase_type and the job flags.
		DataRow moRow = checkHelper.checkData("bs_mo", params, 0L);
		// 生模处理
		if (5 == moRow.getInt("phase_type")) {
			// phase_type 5 labels also lose their mes_mo_lb_mas rows.
			String sqlMas = "delete from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
			masterDaoHelper.batchUpdate(sqlMas, rows);
			// 启用作业及作业lb 时同步处理
			if ("y".equals(moRow.getString("use_job")) && "y".equals(moRow.getString("use_job_lb"))) {
				// With use_job and use_job_lb on, each deleted label's open job links are closed
				// through lbScrapUpJob with change type 3. That type continues only because the
				// label row is already gone.
				for (int i = 0; i < rows.length; i++) {
					DataRow cur = rows[i];
					cur.setInt("mas_lb_change_type", 3);
					lbScrapUpJob(cur);
				}
			}
		}
	}

	/**
	 * 1. 查看是否出现在交接的 下一道工序; 2.出现则报错,否则重置被引用的mes_mo_lb.
	 * @param params
	 */
	private void checkMesMoLbTpSeq(DataRow params) {
		// A label linked to a current or next step is in use, and mes.msg.0009 is thrown.
		if (params.existsAndNotEmpty("mo_tpwp_id") || params.existsAndNotEmpty("next_mo_tpwp_id")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0009",
					messageHelper.get("column.lb_code"), params.getString("lb_code")));
		}
		// Otherwise, labels pointing at this mo with is_chg_lb "y" are released in the same way as
		// in checkMesMoLbAcclbIsUse.
		String sql = "select org_code,mo_code,lb_code,is_chg_lb,chg_mo_code from mes_mo_lb where org_code=:org_code and is_chg_lb='y' and chg_mo_code=:mo_code and lb_code=:lb_code";
		DataRow t = new DataRowImpl();
		t.addAll(params, "org_code", "mo_code", "lb_code");
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isNotEmpty()) {
			DataTable ups = new DataTable();
			dts.forEach(b -> {
				DataRowImpl u = new DataRowImpl();
				ups.add(u);
				u.setObject("old_org_code", b.getObject("org_code"));
				u.setObject("old_mo_code", b.getObject("mo_code"));
				u.setObject("old_lb_code", b.getObject("lb_code"));
				u.setObject("old_is_chg_lb", b.getObject("is_chg_lb"));
				u.setObject("is_chg_lb", "n");
				u.setObject("old_chg_mo_code", b.getObject("chg_mo_code"));
				u.setObject("chg_mo_code", null);
			});
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
			}
		}
	}

	/**
	 * 查询辅料lb.
	 * @param params   查询条件
	 */
	private void querysAllAlb(DataRow params, DataRow result) {
		// Lists the mo's acclb rows with step, sub type, rule names and default "n" flags. params
		// must carry org_code and mo_code for the inner query.
		String sql = "with tmp_lb as (\n"
				+ "select * from mes_mo_lb_acclb where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code\n" + ")\n"
				+ "select mes_mo_lb_acclb.org_code,mes_mo_lb_acclb.global_id,bmt.wp_code as mes_aux_wp_code,\n"
				+ "bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n"
				+ "stdacc.sub_lbtype_code ,mes_mo_lb_acclb.lb_code,\n"
				+ "bs_lbtype.lbtype_name sub_lbtype_name,\n"
				+ "case when mes_mo_lb_acclb.is_use is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb_acclb.is_use as varchar(256)) end is_use,\n"
				+ "case when mes_mo_lb_acclb.is_print is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb_acclb.is_print as varchar(256)) end is_print,\n"
				+ "mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n"
				+ "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,mes_mo_lb_acclb.updated_date,\n"
				+ "stdacc.sub_lbrule_code ,bl.lbrule_name sub_lbrule_name\n" + "from tmp_lb mes_mo_lb_acclb \n"
				+ "left join bs_mo_tpwp bmt on bmt.org_code = mes_mo_lb_acclb.org_code and bmt.mo_code = mes_mo_lb_acclb.mo_code and bmt.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id\n"
				+ "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bmt.wp_code \n"
				+ "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code\n"
				+ "left join bs_lbrule bl on bl.org_code = stdacc.org_code and bl.lbrule_code = stdacc.sub_lbrule_code \n" + " ";
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", params);
		// Rows are fetched ordered by global_id and then sorted in memory by acclb_code.
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					// A row without a code compares equal to every other row, so those rows are
					// not moved relative to the rest.
					if (o1.notExistsOrIsEmpty("acclb_code") || o2.notExistsOrIsEmpty("acclb_code")) {
						return 0;
					}
					return o1.getString("acclb_code").compareTo(o2.getString("acclb_code"));
				}
			});
		}
		result.setObject("a_lbs", dts);
	}

	/**
	 * 查询交接lb.
	 * @param params   查询条件
	 */
	private void querysAllTlb(DataRow params, DataRow result) {
		// Labels whose type is a transfer type of the mo. mes_is_tailbox is "y" when init_lb_qty
		// is below the step standard, or when lb_qty is positive but below init_lb_qty.
		String sql = " with tmp_lb as (\n" + "select * from mes_mo_lb where  exists (select 1 from bs_mo_tpwp x where mes_mo_lb.org_code=x.org_code \n"
				+ "and x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = mes_mo_lb.lbtype_code) \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.created_date between :start and :end \n" + ")\n"
				+ "select mes_mo_lb.prod_lotno,bs_mo_tpwp.lb_stdqty,case \n"
				+ "when (mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty)or\n"
				+ "(mes_mo_lb.lb_qty>0 and mes_mo_lb.lb_qty<mes_mo_lb.init_lb_qty) then\n"
				+ "'y'\n"
				+ "else \n"
				+ "'n'\n"
				+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,\n"
				+ "mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,\n"
				+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
				+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
				+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "bs_mo_tpwp.wp_code as mes_tr_wp_code,bs_wp.wp_name as tr_wp_name,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.new_lbtype_code \n"
				+ "from tmp_lb mes_mo_lb   \n" + "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.new_lbtype_code = mes_mo_lb.lbtype_code  \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" + " ";
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		// Again bounded from the mo's created_date to one day after the server time.
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			// Sorted by lb_code, and rows without a code compare as equal.
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					if (o1.notExistsOrIsEmpty("lb_code") || o2.notExistsOrIsEmpty("lb_code")) {
						return 0;
					}
					return o1.getString("lb_code").compareTo(o2.getString("lb_code"));
				}
			});
		}
		result.setObject("t_lbs", dts);
	}

	/**
	 * 查询初始lb.
	 * @param params   查询条件
	 */
	private void querysAllIlb(DataRow params, DataRow result) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		String sql = "";
		// phase_type 5 adds the mes_mo_lb_mas columns. A label flagged isrp_tpwp shows its step
		// from mas_lb_tpwp instead of bs_mo_tpwp.
		if (5 == moHd.getInt("phase_type")) {
			sql = "with tmp_lb as (\n"
					+ "select * from mes_mo_lb where not exists  \n"
					+ "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n"
					+ "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n"
					+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
					+ " and mes_mo_lb.created_date between :start and :end \n"
					+ ")\n"
					+ "select mes_mo_lb.prod_lotno,mes_mo_lb.is_third_print,(case when mes_mo_lb_mas.isrp_tpwp = 'y' then bs_wp_mas.wp_code else bmt.wp_code end) wp_code,\n"
					+ " (case when mes_mo_lb_mas.isrp_tpwp = 'y' then bs_wp_mas.wp_name else wp.wp_name end) wp_name,mes_mo_lb.wp_rs,mes_mo_lb.wp_sp_qty,case \n"
					+ "when mes_mo_lb.init_lb_qty < mo.lb_stdqty  then\n" + "'y'\n" + "else \n" + "'n'\n"
					+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bl.lbtype_name,\n"
					+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
					+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
					+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
					+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
					+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp,mes_mo_lb.src_lb_code\n"
					+ ",mes_mo_lb_mas.scrap_type,mes_mo_lb_mas.isrp_tpwp,mes_mo_lb_mas.rp_code,mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno \n"
					+ "from tmp_lb mes_mo_lb   \n" + "left join bs_mo mo on mo.org_code = mes_mo_lb.org_code and mo.mo_code = mes_mo_lb.mo_code \n"
					+ "left join bs_lbtype bl on bl.org_code = mes_mo_lb.org_code and mes_mo_lb.lbtype_code = bl.lbtype_code \n"
					+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
					+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
					+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
					+ "left join bs_mo_tpwp bmt on mes_mo_lb.org_code = bmt.org_code and mes_mo_lb.mo_code = bmt.mo_code \n"
					+ "and bmt.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n" + "left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code \n"
					+ "left join mes_mo_lb_mas on mes_mo_lb_mas.org_code = mes_mo_lb.org_code and mes_mo_lb_mas.lb_code = mes_mo_lb.lb_code \n"
					+ " and mes_mo_lb_mas.mo_code = mes_mo_lb.mo_code \n"
					+ "left join mas_lb_tpwp on mas_lb_tpwp.lb_tpwp_id=mes_mo_lb.mo_tpwp_id\n"
					+ "left join bs_wp bs_wp_mas on bs_wp_mas.wp_code=mas_lb_tpwp.wp_code and bs_wp_mas.org_code=mes_mo_lb.org_code\n" + " ";
		} else {
			// Other phases select the same initial-type labels without the mas data.
			// mes_is_tailbox compares init_lb_qty with the mo's lb_stdqty.
			sql = "with tmp_lb as (\n"
					+ "select * from mes_mo_lb where 1=1 and not exists  \n"
					+ "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n"
					+ "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n"
					+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
					+ " and mes_mo_lb.created_date between :start and :end \n" + ")\n"
					+ "select mes_mo_lb.prod_lotno,mes_mo_lb.is_third_print,bmt.wp_code,wp.wp_name,mes_mo_lb.wp_rs,mes_mo_lb.wp_sp_qty,case \n"
					+ "when mes_mo_lb.init_lb_qty < mo.lb_stdqty  then\n" + "'y'\n" + "else \n" + "'n'\n"
					+ "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bl.lbtype_name,\n"
					+ "case when mes_mo_lb.is_print is null then cast('n' as varchar(256)) else \n"
					+ "cast (mes_mo_lb.is_print as varchar(256)) end is_print,\n"
					+ "mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
					+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
					+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp,mes_mo_lb.src_lb_code\n"
					+ "from tmp_lb mes_mo_lb\n" + "left join bs_mo mo on mo.org_code = mes_mo_lb.org_code and mo.mo_code = mes_mo_lb.mo_code \n"
					+ "left join bs_lbtype bl on bl.org_code = mes_mo_lb.org_code and mes_mo_lb.lbtype_code = bl.lbtype_code \n"
					+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
					+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
					+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
					+ "left join bs_mo_tpwp bmt on mes_mo_lb.org_code = bmt.org_code and mes_mo_lb.mo_code = bmt.mo_code \n"
					+ "and bmt.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n" + "left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code \n" + " ";
		}

		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		q.setObject("a_order_by", "global_id");
		DataTable dts = bsService.queryDatasExceed(q);
		if (dts.isNotEmpty()) {
			// Sorted by lb_code after the global_id ordered fetch.
			Collections.sort(dts.getRows(), new Comparator<DataRowImpl>() {
				@Override
				public int compare(DataRowImpl o1, DataRowImpl o2) {
					if (o1.notExistsOrIsEmpty("lb_code") || o2.notExistsOrIsEmpty("lb_code")) {
						return 0;
					}
					return o1.getString("lb_code").compareTo(o2.getString("lb_code"));
				}
			});
		}
		result.setObject("i_lbs", dts);
	}

	/**
	 * 查询所有的参数.
	 * @param params  key需要包含{org_code,mo_code}
	 * 		row 带回前台的数据
	 */
	private void querysAllParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		// 查询mo的数据
		params.setObject("ck_mo_stat", "y");
		// With ck_mo_stat "y", getMo uses check type 1 only.
		getMo(params);
	}

	/**
	 * 获取打印数据.
	 * @param params 传入打印的行数据 以及打印的模式 diy_type(1：初始打印 2：交接打印 3：辅料lb打印)
	 * */
	private void setPrintData(DataRow params, DataRow result) {
		String tableName = "mes_mo_lb";
		String sql = null;
		// diy_type chooses the query and table. An unknown type leaves sql null.
		int diyType = params.getInt("diy_type");
		switch (diyType) {
			case 1:
				sql = getPrintInitDataSql();
				break;
			case 2:
				sql = getPrintTrDataSql();
				break;
			case 3:
				sql = getPrintAccDataSql();
				tableName = "mes_mo_lb_acclb";
				break;
			default:break;
		}
		DataTable selectDataTable = params.getObject("select_data", DataTable.class);
		DataRow inParams = DataRowImpl.create();
		// Only org_code and mo_code are copied into the query parameters, together with each chunk
		// of global_id values.
		BsUtils.setColumnCodeAndValueFromRow(inParams, params, new String[]{"org_code", "mo_code"});
		// 按照 500条记录 进行分组
		DataTable printDataTable = new DataTable();
		List<String> globalList = new ArrayList<>(16);
		int segIndex = 0;
		DataTable tmpTable;
		for (int index = 0; index < selectDataTable.size(); index++) {
			globalList.add(selectDataTable.get(index).getString("global_id"));
			segIndex++;
			// Queries every 500 ids and again at the last row, so 1201 rows give chunks of 500,
			// 500 and 201.
			if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
				inParams.setObject("global_list", globalList);
				tmpTable = masterDaoHelper.select(sql, inParams);
				printDataTable.mergeDataTable(tmpTable);
				printDataTable.assignedColumnAttribute(tmpTable);
				globalList.clear();
				segIndex = 0;
			}
		}
		// The merged table keeps the column attributes of the results and is tagged with the
		// target table for printing.
		printDataTable.setTableName(tableName);
		result.setObject("print_datas", printDataTable);
	}

	private String getPrintAccDataSql() {
		// Selected acclb rows with their step, sub type and print state, filtered by global_id.
		String sql = "select mes_mo_lb_acclb.global_id,bmt.wp_code as mes_aux_wp_code,bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n"
				+ "stdacc.sub_lbtype_code  as lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb_acclb.is_use,mes_mo_lb_acclb.is_print,\n"
				+ "mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n"
				+ "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,mes_mo_lb_acclb.updated_date\n"
				+ "from mes_mo_lb_acclb \n"
				+ "left join bs_mo_tpwp bmt on bmt.org_code = mes_mo_lb_acclb.org_code and bmt.mo_code = mes_mo_lb_acclb.mo_code and bmt.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id \n"
				+ "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bmt.wp_code \n"
				+ "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code  \n"
				+ "where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code \n"
				+ " and mes_mo_lb_acclb.global_id in (:global_list) ";
		return sql;
	}

	private String getPrintTrDataSql() {
		// Transfer labels only, meaning any type other than the mo's init_lbtype_code. Rows are
		// tail boxes when below the step's lb_stdqty.
		String sql = "select case \n" + "when mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty then\n" + "'y'\n"
				+ "else \n" + "'n'\n" + "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,"
				+ "mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "bs_mo_tpwp.wp_code as mes_tr_wp_code,bs_wp.wp_name as tr_wp_name,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from mes_mo_lb   \n"
				+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
				+ "where mes_mo_lb.lbtype_code <> (select init_lbtype_code  from bs_mo where org_code =:org_code and mo_code =:mo_code)  \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.global_id in (:global_list) ";
		return sql;
	}

	private String getPrintInitDataSql() {
		// Initial labels only: the joined step must have no new_lbtype_code, which also covers
		// labels with no matching step.
		String sql = "select case \n"
				+ "when mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty  then\n"
				+ "'y'\n" + "else \n" + "'n'\n" + "end mes_is_tailbox,"
				+ "mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,"
				+ "bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp \n"
				+ "from mes_mo_lb   \n" + "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.mo_tpwp_id  = mes_mo_lb.mo_tpwp_id \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "where bs_mo_tpwp.new_lbtype_code is null \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.global_id in (:global_list) ";
		return sql;
	}

	private void checkGetPrintLabelCode(DataRow params) {
		String labelTempCode = "";
		// The template comes from the mo (type 1), the label's transfer step (type 2) or the
		// stdacc record (type 3).
		if (1 == params.getInt("diy_type")) {
			labelTempCode = this.getInitLabelCode(params);
		} else if (2 == params.getInt("diy_type")) {
			labelTempCode = this.getTrLabelCode(params);
		} else if (3 == params.getInt("diy_type")) {
			labelTempCode = this.getAuxLabelCode(params);
		}
		// An empty result throws mes.msg.0385 with the first selected code.
		if (StringUtils.isEmpty(labelTempCode)) {
			DataTable srcDts = params.getObject("select_data", DataTable.class);
			if (3 == params.getInt("diy_type")) {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getString("acclb_code")));
			} else {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getString("lb_code")));
			}
		}
		params.setObject("label_temp_code", labelTempCode);
	}

	private String getAuxLabelCode(DataRow params) {
		// The first stdacc record of the mo that has a template is used.
		String sql = "select label_temp_code from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code \n"
				+ "and label_temp_code is not null";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0986"));
		}
		return dts.get(0).getString("label_temp_code");
	}

	private String getTrLabelCode(DataRow params) {
		DataTable srcDts = params.getObject("select_data", DataTable.class);
		// Only lbcre_type 1 steps are considered.
		String sql = "select new_lbtype_code,label_temp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1 ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "mes_mo_lb");
		in.addAll(params, new String[] { "org_code", "mo_code" });
		in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
		in.setLong("check_type", 1L);
		// The first selected label must exist on this mo, and its lbtype_code picks the step.
		DataRow dataRow = checkHelper.checkData(in);
		if (dataRow.notExistsOrIsEmpty("lbtype_code")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		String lbtypeCode = dataRow.getString("lbtype_code");
		List<DataRowImpl> ids = dts.stream().filter(b -> lbtypeCode.equals(b.getString("new_lbtype_code")))
				.collect(Collectors.toList());
		if (ids.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		// A matching step whose label_temp_code is present but empty is an error.
		if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		return ids.get(0).getString("label_temp_code");
	}

	private String getInitLabelCode(DataRow params) {
		// The mo's own label_temp_code is required.
		DataRow moDb = checkHelper.checkData("bs_mo", params, 3L);
		if (moDb.existsAndNotEmpty("label_temp_code")) {
			return moDb.getString("label_temp_code");
		} else {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0988"));
		}
	}

	private void ckAuthorityUserPtintLb(DataRow params) {
		// Only callers that send is_authority with a value other than "n" get this check.
		if (params.notExistsOrIsEmpty("is_authority")) {
			return;
		}
		if ("n".equals(params.getString("is_authority"))) {
			return;
		}
		DataTable srcDts = params.getObject("select_data", DataTable.class);
		if (srcDts.isEmpty()) {
			return;
		}
		// Types 1 and 2 read mes_mo_lb, and type 3 reads mes_mo_lb_acclb.
		String sql = "select org_code,mo_code,lb_code,is_print from mes_mo_lb where org_code=:org_code and mo_code=:mo_code";
		if (3 == params.getInt("diy_type")) {
			sql = "select lb_code,acclb_code,is_print,print_times\n"
					+ "from mes_mo_lb_acclb\n"
					+ "where org_code=:org_code and mo_code=:mo_code";
		}
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// The date window and the code range below limit the scan before it is matched against the
		// selection.
		sql += " and ( created_date between :start and :end )";
		DataRow temp = new DataRowImpl();
		if (3 == params.getInt("diy_type")) {
			List<DataRowImpl> maxLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("acclb_code"), Comparator.reverseOrder()))
					.collect(Collectors.toList());
			List<DataRowImpl> minLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("acclb_code"), Comparator.naturalOrder()))
					.collect(Collectors.toList());
			sql += " and acclb_code between :min_lb and :max_lb";
			// For codes A02, A05 and A03 the range is A02 to A05.
			temp.setObject("min_lb", minLb.get(0).getString("acclb_code"));
			temp.setObject("max_lb", maxLb.get(0).getString("acclb_code"));
		} else {
			List<DataRowImpl> maxLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.reverseOrder()))
					.collect(Collectors.toList());
			List<DataRowImpl> minLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.naturalOrder()))
					.collect(Collectors.toList());
			sql += " and lb_code between :min_lb and :max_lb";
			temp.setObject("min_lb", minLb.get(0).getString("lb_code"));
			temp.setObject("max_lb", maxLb.get(0).getString("lb_code"));
		}
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		// The rows found are then kept only if they are among the selected codes.
		DataTable lbs = bsService.queryDatasExceed(q);
		List<DataRowImpl> list = new ArrayList<DataRowImpl>();
		Map<String, DataRowImpl> maps = new HashMap<String, DataRowImpl>();
		if (3 == params.getInt("diy_type")) {
			srcDts.forEach(b -> maps.put(b.getString("acclb_code"), b));
			lbs.forEach(b -> {
				if (maps.containsKey(b.getString("acclb_code"))) {
					list.add(b);
				}
			});
		} else {
			srcDts.forEach(b -> maps.put(b.getString("lb_code"), b));
			lbs.forEach(b -> {
				if (maps.containsKey(b.getString("lb_code"))) {
					list.add(b);
				}
			});
		}
		if (!list.isEmpty()) {
			List<DataRowImpl> listN = list.stream().filter(b -> "n".equals(b.getString("is_print")))
					.collect(Collectors.toList());
			List<DataRowImpl> listY = list.stream().filter(b -> "y".equals(b.getString("is_print")))
					.collect(Collectors.toList());
			// A selection that mixes printed and unprinted rows is rejected.
			if (listY.size() > 0 && listN.size() > 0) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0384"));
			} else if (listY.size() == 0) {
				return;
			} else {
				// Reprinting rows that are all printed needs the "reprint" menu permission.
				authorityHelper.checkMenu("reprint");
			}
		}
	}

	private void checkPrintDataParams(DataRow params) {
		// Requires print_method and diy_type on top of the mo and the selection.
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "print_method", "select_data", "diy_type" }, 3L);
	}

	private void disCheckPrintDataParams(DataRow params) {
		// Requires only select_data and diy_type.
		checkHelper.checkParams(params, new String[] { "select_data", "diy_type" }, 3L);
	}

	private void checkTfQtyMaxPqty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow lbHd = row.getObject("lb_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("new_lbtype_code", lbHd.getString("lbtype_code"));
		temp.addAll(moHd, new String[] { "org_code", "mo_code", "created_date" });
		// Total quantity of this label's type, minus the label's own init_lb_qty, gives what the
		// other labels hold.
		BigDecimal mesMoLbQty = this.getInitMmlBsMoTpwpQty(temp);
		mesMoLbQty = NumberUtils.subtract(mesMoLbQty, lbHd.getNumeric("init_lb_qty"));
		BigDecimal maxLbStdqty = this.getMaxLbStdqty(moHd);
		BigDecimal lbQtyLater = params.getNumeric("lb_qty_later");
		// With the ceiling 1050, a type total of 900 and this label at 100, the other labels hold
		// 800, so lb_qty_later may be up to 250.
		if (NumberUtils.greater(lbQtyLater, NumberUtils.subtract(maxLbStdqty, mesMoLbQty))) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	private void checkTfQtyNewLbtype(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);

		String sql = "select org_code,mo_code,new_lbtype_code,lbtype_code,init_lb_qty   from mes_mo_lb\n"
				+ "where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code", "lb_code" });
		// Reads the label with its type and init_lb_qty, stored as row.lb_hd for the next check.
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		row.setObject("lb_hd", dataRow);
		if (null == dataRow) {
			String[] keyColumnCodes = { "org_code", "mo_code", "lb_code" };
			String message = checkHelper.getColumnUndefinedMsg(temp, keyColumnCodes);
			throw new BusinessException(message);
		}
		// A label that already has a new_lbtype_code cannot have its quantity changed.
		if (dataRow.existsAndNotEmpty("new_lbtype_code")) {
			String msg = messageHelper.getAsFormat("mes.msg.0989", params.getString("lb_code"));
			throw new BusinessException(msg);
		}
	}

	private void checkTfQtyParams(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "lb_code", "lb_qty_before", "lb_qty_later" }, 3L);
		// Creates params.row and loads mo_hd for the quantity check.
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		getMo(params);
	}

	private void checkTrLbtypeNumData(DataRow params) {
		String sql = "select new_lbtype_code,org_code,mo_code,global_id  \n"
				+ "from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code is not null ";
		DataTable dts = masterDaoHelper.select(sql, params);
		params.setString("result_num", "n");
		// A single step, or none, leaves "n", so only two or more transfer types give "y".
		if (dts.size() > 1) {
			params.setString("result_num", "y");
		}
	}

	private void checkAccLbtypeNumData(DataRow params) {
		params.setString("result_num", "n");
		// The stdacc list is read once per request and cached, so repeated import rows reuse it.
		Object tempNum = requestHelper.getAttribute("mes_mo_lb_import_acc_lbtype_num");
		if (null == tempNum) {
			String sql = "select sub_lbtype_code,org_code,mo_code,global_id  \n"
					+ "from bs_mo_lb_stdacc  where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code is not null ";
			DataTable dts = masterDaoHelper.select(sql, params);
			requestHelper.setAttribute("mes_mo_lb_import_acc_lbtype_num", dts);
			if (dts.size() > 1) {
				params.setString("result_num", "y");
			}
		} else {
			DataTable tempNums = (DataTable) tempNum;
			if (tempNums.size() > 1) {
				params.setString("result_num", "y");
			}
		}
	}

	private void queryAuDatas(DataRow params) {
		String sql = "select a.bs_mo_lb_stdacc_id,a.global_id,b.wp_code,a.sub_lbtype_code,b.wp_name,c.lbtype_name \n"
				+ "from bs_mo_lb_stdacc a\n"
				+ "left join bs_mo_tpwp d on a.org_code = d.org_code and a.mo_code = d.mo_code and a.mo_tpwp_id=d.mo_tpwp_id    \n"
				+ "left join bs_wp b on a.org_code = b.org_code and d.wp_code = b.wp_code \n"
				+ "left join bs_lbtype c on a.org_code = c.org_code and a.sub_lbtype_code = c.lbtype_code \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		// With no records or several records, params.result is left unset and the caller must
		// choose.
		if (dts.isEmpty()) {
			return;
		} else if (dts.size() == 1) {
			DataRow dataRow = dts.get(0);
			DataRow result = new DataRowImpl();
			params.setObject("result", result);
			result.setObject("wp_code", dataRow.getObject("wp_code"));
			result.setObject("wp_name", dataRow.getObject("wp_name"));
			result.setObject("sub_lbtype_code", dataRow.getObject("sub_lbtype_code"));
			result.setObject("sub_lbtype_name", dataRow.getObject("lbtype_name"));
			result.setObject("bs_mo_lb_stdacc_id", dataRow.getObject("bs_mo_lb_stdacc_id"));
		}
	}

	private void queryTfDatas(DataRow params) {
		String sql = "select a.global_id,a.wp_code,a.new_lbtype_code,b.wp_name,c.lbtype_name \n"
				+ "from bs_mo_tpwp a\n"
				+ "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n"
				+ "left join bs_lbtype c on a.org_code = c.org_code and a.new_lbtype_code = c.lbtype_code \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y'";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		// Likewise, only a single transfer step fills params.result.
		if (dts.isEmpty()) {
			return;
		} else if (dts.size() == 1) {
			DataRow dataRow = dts.get(0);
			DataRow result = new DataRowImpl();
			params.setObject("result", result);
			result.setObject("wp_code", dataRow.getObject("wp_code"));
			result.setObject("wp_name", dataRow.getObject("wp_name"));
			result.setObject("new_lbtype_code", dataRow.getObject("new_lbtype_code"));
			result.setObject("new_lbtype_name", dataRow.getObject("lbtype_name"));
		}
	}

	private void checkDatas(DataRow params) {
		// type is required here, although queryTypeDatas has already dispatched on it.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "type" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	private boolean checkSkipLbUnichks(String lbCode) {
		// The request attribute skip_lb_unichks lists codes that need no uniqueness record.
		Object skipLbUnichks = requestHelper.getAttribute("skip_lb_unichks");
		if (null == skipLbUnichks) {
			return false;
		}
		List<String> skipLbs = (List<String>) skipLbUnichks;
		if (skipLbs.isEmpty()) {
			return false;
		}
		List<String> list = skipLbs.stream().filter(b -> b.equals(lbCode)).collect(Collectors.toList());
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

    private void checkThirdPrintLbs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Loads the mo's initial-type labels in the date window and keeps those also in lbs.
        DataTable lbs = queryInitLbsDatas(params);
        DataTable list = params.getObject("lbs", DataTable.class);
        // No labels on either side sets end, so saveThirdPrint writes nothing.
        if (lbs.isEmpty() || list.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        // BsUtils.commonKeys gives the loaded rows whose lb_code also appears in lbs.
        DataTable ts = BsUtils.commonKeys(lbs, list, "lb_code", "lb_code");
        if (ts.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        AtomicInteger ie = new AtomicInteger(0);
        StringBuilder s = new StringBuilder();
        row.setLong("total_count", list.size());
        DataTable ups = new DataTable();
        // A printed label counts as an error. A label whose is_third_print is "n" is skipped.
        // Every other label gets an update back to is_third_print "n".
        ts.forEach(b -> {
            if ("y".equals(b.getString("is_print"))) {
                ie.addAndGet(1);
                String msg = messageHelper.getAsFormat("mes.msg.2211", b.getString("lb_code"));
                // only the first three messages are collected
                if (ie.get() > 3) {
                    // Errors beyond the third are still counted but not added to the message.
                    return;
                }
                s.append(msg + "\n");
            } else if ("n".equals(b.getString("is_third_print"))) {
                return;
            } else {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                up.setObject("old_org_code", params.getObject("org_code"));
                up.setObject("old_mo_code", params.getObject("mo_code"));
                up.setObject("old_lb_code", b.getObject("lb_code"));
                up.setObject("old_is_print", "n");
                up.setObject("old_is_third_print", b.getString("is_third_print"));
                up.setObject("is_third_print", "n");
            }
        });
        // Success is every listed label minus the errors, so labels that were skipped also count
        // as success.
        row.setLong("total_error_count", ie.get());
        row.setLong("total_success_count", list.size() - ie.get());
        if (ie.get() == 0) {
            // With no errors the message reports all labels as processed. Otherwise it shows the
            // totals plus up to three error lines.
            row.setString("result_message", messageHelper.getAsFormat("common.ui.batch.operator.msg", list.size(), list.size(), 0));
        } else {
            String msg = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", list.size(), (list.size() - ie.get()), ie.get());
            msg += "\n" + s;
            row.setString("result_message", msg);
        }
        row.setObject("up_lbs", ups);
    }

    private DataTable queryInitLbsDatas(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // 初始化标签数据 新增以前的标签数据
        String sql = "select mes_mo_lb.is_print,mes_mo_lb.is_third_print\n" +
                ",mes_mo_lb.lb_code, mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times \n" +
                "from mes_mo_lb \n" +
                "where not exists  \n" +
                "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n" +
                "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n" +
                " and mes_mo_lb.created_date between :start and :end ";
        // Window from the mo's created_date to one day after the server time.
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        t.setObject("start", moHd.getObject("created_date"));
        t.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", t);
        DataTable dts = bsService.queryDatasExceed(q);
        return dts;
    }

    private void checkThirdPrintMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        // The mo must exist. It is stored for the date window in queryInitLbsDatas.
        DataRow mo = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", mo);
    }

    private void checkThirdPrintRow(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // lbs is required and is the table of label codes to process.
        checkHelper.checkParams(params, new String[]{"lbs"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void moCheckInit(DataRow params) {
        // Requires org_code and mo_code and creates params.row.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "mo_code");
        t.setObject("model_code", "bs_mo");
        // Passes check type 6209 with a _stat_values_not_mo_stat list of [4].
        t.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        t.setLong("check_type", 6209L);
        DataRow mo = checkHelper.checkData(t);
        row.setObject("mo_hd", mo);
        t.setObject("model_code", "bs_mo_smt");
        t.setLong("check_type", 0L);
        // The SMT record is optional. Its absence sets end, so checkMoApi skips the SMT checks.
        DataRow dataRowSmt = checkHelper.checkData(t);
        if (null == dataRowSmt) {
            params.setObject("end", "y");
        }
        row.setObject("mo_smt_hd", dataRowSmt);
    }

    private void moProdCheckMtrl(DataRow params) {
        DataRow t = new DataRowImpl();
        // The product in prod_code must exist in vi_bs_prod for the org.
        t.addAll(params, "org_code", "prod_code");
        t.setObject("model_code", "vi_bs_prod");
        t.setLong("check_type", 1L);
        checkHelper.checkData(t);
    }

    private void moProdCheckInit(DataRow params) {
        // prod_code is required in addition to the mo keys.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "prod_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkMoLbDsMoLbExGrp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoLb = row.getObject("ds_mo_lb", DataTable.class);
        DataTable ups = new DataTable();
        // Every taken label gets an update that sets is_third_print to "y".
        for (DataRowImpl b : dsMoLb.getRows()) {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_code", b.getObject("lb_code"));
            // Grouping binds every taken label to the first label's code as lb_grp, with the
            // current user and server time.
            if ("y".equals(params.getString("is_bind_grp"))) {
                String lbCode = dsMoLb.get(0).getString("lb_code");
                // A label that already belongs to a group makes the whole request fail.
                if (b.existsAndNotEmpty("lb_grp")) {
                    String msg = messageHelper.getAsFormat("mes.msg.1707", messageHelper.getColumn("lb_code"), b.getString("lb_code"), b.getString("lb_grp"));
                    throw new BusinessException(msg);
                }
                up.setObject("old_lb_grp", b.getObject("lb_grp"));
                up.setObject("old_lb_grp_user", b.getObject("lb_grp_user"));
                up.setObject("lb_grp", lbCode);
                up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
                up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
                // The returned rows also show the new group.
                b.setObject("lb_grp", lbCode);
            }
            up.setObject("old_is_third_print", b.getObject("is_third_print"));
            up.setObject("is_third_print", "y");
        }
        row.setObject("mes_mo_lb_ups", ups);
        // is_third_print is removed from the returned rows and columns, so the caller sees only
        // code and group data.
        dsMoLb.forEach(b -> {
                    if (b.exists("is_third_print")) {
                        b.remove("is_third_print");
                    }
                }
        );
        ColumnAttribute c = new ColumnAttribute();
        c.setName("is_third_print");
        dsMoLb.getColumns().remove(c);
    }

    private void checkMoLbDsMoLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String initLbtypeCode = moHd.getString("init_lbtype_code");
        BigDecimal albCn = row.getNumeric("alb_cn");
        // row_number over lb_code picks the lowest alb_cn codes that are unprinted and not
        // third-printed.
        String sql = "select a.lb_code,lb_grp,lb_grp_user,is_third_print  " +
                "from (select is_third_print,lb_grp_user,lb_code,lb_grp,row_number()  over(order by lb_code) as lb_cn\n" +
                "from mes_mo_lb where org_code=:org_code and mo_code=:mo_code \n" +
                "and lbtype_code=:init_lbtype_code and is_print='n' and (is_third_print is null or is_third_print='n') order by lb_code\n" +
                ") a where a.lb_cn<=:alb_cn";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        t.setObject("init_lbtype_code", initLbtypeCode);
        t.setObject("alb_cn", albCn);
        DataTable dsMoLb = masterDaoHelper.select(sql, t);
        // Fewer matching labels than requested throws mes.msg.2215 with both counts.
        if (NumberUtils.less(BigDecimal.valueOf(dsMoLb.size()), albCn)) {
            String msg = messageHelper.getAsFormat("mes.msg.2215", dsMoLb.size(), albCn);
            throw new BusinessException(msg);
        }
        row.setObject("ds_mo_lb", dsMoLb);
    }

    private void checkMoLbNum(DataRow params) {
        BigDecimal albCn = params.getNumeric("lb_cn");
        // A positive panel_cn replaces lb_cn with joined_board × panel_cn, so 4 boards per panel
        // and 3 panels give 12.
        if (NumberUtils.greater(params.getNumeric("panel_cn"), BigDecimal.ZERO)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataRow moSmtHd = null;
            // The SMT record is loaded and required here when it is not already present.
            if (row.notExistsOrIsEmpty("mo_smt_hd")) {
                DataRow t = new DataRowImpl();
                t.addAll(params, "org_code", "mo_code");
                t.setObject("model_code", "bs_mo_smt");
                t.setLong("check_type", 1L);
                moSmtHd = checkHelper.checkData(t);
            } else {
                moSmtHd = row.getObject("mo_smt_hd", DataRow.class);
            }
            albCn = NumberUtils.multiply(moSmtHd.getNumeric("joined_board"), params.getLong("panel_cn"));
        }
        // The final count must be positive.
        if (NumberUtils.lessEqual(albCn, BigDecimal.ZERO)) {
            String msg = messageHelper.get("mes.msg.2214");
            throw new BusinessException(msg);
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("alb_cn", albCn);
    }

    private void checkMoLbInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        // lb_cn and panel_cn are checked as numbers from 0 to the 64-bit maximum.
        checkHelper.checkNumberDataRow(params, "lb_cn", 0x8800L, BigDecimal.ZERO, DbConstants.INT64_MAX_VALUE);
        checkHelper.checkNumberDataRow(params, "panel_cn", 0x8800L, BigDecimal.ZERO, DbConstants.INT64_MAX_VALUE);
        if (params.notExistsOrIsEmpty("is_bind_grp")) {
            params.setObject("is_bind_grp", "n");
        } else {
            String isBindGrp = params.getString("is_bind_grp");
            // Any value other than "y" or "n" is rejected with the mes_grp_bind column name.
            if (!"y".equals(isBindGrp) && !"n".equals(isBindGrp)) {
                DataRow t = new DataRowImpl();
                t.setObject("mes_grp_bind", params.getObject("is_bind_grp"));
                String msg = messageHelper.getAsFormat("common.not.support.input.format", checkHelper.getColumnNameAndValue(t, new String[]{"mes_grp_bind"}));
                throw new BusinessException(msg);
            }
        }
    }

    private void checkMoLbForPrintLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoLb = params.getObject("ds_mo_lb", DataTable.class);
        if (dsMoLb.isEmpty()) {
            return;
        }
        // The given labels are matched against the mo's initial-type labels in the date window.
        DataTable lbs = queryInitLbsDatas(params);
        if (lbs.isEmpty()) {
            return;
        }
        DataTable ts = BsUtils.commonKeys(lbs, dsMoLb, "lb_code", "lb_code");
        // Every given label must be found. The error names the first missing one, or the first
        // given one when none matched.
        if (ts.size() != dsMoLb.size()) {
            List<String> lbsTemp = new ArrayList<>();
            ts.forEach(b -> lbsTemp.add(b.getString("lb_code")));
            DataRow t = new DataRowImpl();
            if (ts.isEmpty()) {
                t.addAll(params, "org_code", "mo_code");
                t.setObject("lb_code", dsMoLb.get(0).getObject("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[]{"org_code", "mo_code", "lb_code"}));
            }
            // Throwing inside forEach stops the loop at the first label that was not found.
            dsMoLb.forEach(b -> {
                if (lbsTemp.contains(b.getString("lb_code"))) {
                    return;
                }
                t.addAll(params, "org_code", "mo_code");
                t.setObject("lb_code", b.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[]{"org_code", "mo_code", "lb_code"}));
            });
        }
        DataTable ups = new DataTable();
        row.setObject("mes_mo_lb_ups", ups);
        // Each label found is marked printed by the current user, and print_times goes up by one.
        ts.forEach(b -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_code", b.getObject("lb_code"));
            up.setObject("old_is_print", b.getObject("is_print"));
            up.setObject("old_print_user", b.getObject("print_user"));
            up.setObject("old_print_times", b.getObject("print_times"));
            up.setObject("is_print", "y");
            up.setObject("print_user", requestHelper.getUser().getUserCode());
            up.setObject("print_date", masterDaoHelper.getServerDateTime());
            up.setObject("print_times", NumberUtils.add(b.getNumeric("print_times"), BigDecimal.ONE));
        });
    }

    private void checkMoLbForPrintMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "mo_code");
        t.setObject("model_code", "bs_mo");
        t.setLong("check_type", 1L);
        // The mo must exist. Its created_date bounds the label query.
        DataRow mo = checkHelper.checkData(t);
        row.setObject("mo_hd", mo);
    }

    private void checkMoLbForPrintInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // ds_mo_lb is required. It is the table of labels to mark printed.
        checkHelper.checkParams(params, new String[]{"ds_mo_lb"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void preCheckCommonLbCreMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // A set ck_mo_stat skips this load.
        if (params.notExistsOrIsEmpty("ck_mo_stat")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            // 6145 with the 0x2000 bit added gives a check type of 14337.
            long type = 6145L;
            type |= 0x2000L;
            in.setLong("check_type", type);
            DataRow moHd = checkHelper.checkData(in);
            // A mo_hd that is already present is not replaced, although the mo is still loaded and
            // checked.
            if (row.notExistsOrIsEmpty("mo_hd")) {
                row.setObject("mo_hd", moHd);
            }
        }
    }
}
