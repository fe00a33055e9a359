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

public class MesMoLbService extends BaseService {

    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * diy_type values used by the dispatch methods below. 3 is the one that works on
     * mes_mo_lb_acclb.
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
        checkLbQtyExceMoPqtyParams(params);
        // The single-row and multi-row checks share this data step and differ only in parameter
        // validation and the final check.
        checkLbQtyExceMoPqtySetData(params);
        checkLbQtyExceMoPqtyLb(params);
    }

    /**
     * 验证多个工单条码数量是否大于工单计划生产数量
     *
     * @param params 必填字段 {@code rows(mes_mo_lb集合)}
     */
    public void checkLbQtyExceMoPqtys(DataRow params) {
        checkLbQtyExceMoPqtysParams(params);
        checkLbQtyExceMoPqtySetData(params);
        checkLbQtyExceMoPqtysLb(params);
    }

    /**
     * 验证工单标签数据集生成
     *
     * @param params 请求参数
     */
    public void checkMesCrtMoLbDataSet(DataRow params) {
        preCheckCommonLbCre(params);
        checkMesCrtMoLbDataSetParams(params);
        mesCrtMoLbDataSetData(params);
        mesCrtMoLbDataSetCkQty(params);
        // The custom interface check runs last, after the quantity check has passed.
        checkHelper.checkCustomInterfaceCall(() ->{
            mesServiceIntercept.mesMoLbCheckForApi(params);
        });
    }

    @MasterTransactional
    public DataTable mesCrtMoLbDataSet(DataRow params) {
        mesCrtMoLbDataSetParams(params);
        mesCrtMoLbDataSetLb(params);
        // The data set is read back from row, where mesCrtMoLbDataSetLb leaves it.
        DataRow row = params.getObject("row",DataRow.class);
        return row.getObject("mo_lb_data_set",DataTable.class);
    }

    /**
     * 按标签类型生成标签前的验证
     *
     * @param params 请求参数
     */
    public void checkMesCrtLbCodeByLbtypeCode(DataRow params) {
        preCheckCommonLbCreByLbtype(params);
        ckMesCrtLbCodeByLbtypeCodeParams(params);
        mesCrtLbGetMo(params);
        mesCrtLbLbtype(params);
    }

    private void preCheckCommonLbCreByLbtype(DataRow params) {
        DataRow inParams = preCheckCommonLbCreParams(params);
        preCheckCommonLbCreMo(inParams);
    }



    @MasterTransactional
    public List<String> mesCrtLbCodeByLbtypeCode(DataRow params) {
        mesCrtLbCodeByLbtypeCodeParams(params);
        DataRow row = params.getObject("row",DataRow.class);
        mesCrtLb(params,row);
        // Any tips message makes the caller receive an empty list instead of the generated labels.
        if (params.existsAndNotEmpty("tips_msg")) {
            return new ArrayList<>();
        }
        return row.getObject("lbs",List.class) ;
    }

    public DataTable getSplitLb(Params params) {
        splitLbCheck(params);
        DataRow in = new DataRowImpl();
        // The request keys aorg_code and asplit_lb_code are mapped to the query's org_code and
        // src_lb_code. Split labels come back oldest first.
        in.setObject("org_code",params.getObject("aorg_code"));
        in.setObject("src_lb_code",params.getObject("asplit_lb_code"));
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
        preCheckCommonLbCre(params);
        checkParams(params);
        List<String> listLbs = null;
        int diyType = params.getInt("diy_type");
        // All types validate the rule first. Types 2 and 3 also resolve the tpwp id, and type 3
        // additionally the stdacc id. An unknown diy_type leaves the list null, and null is what
        // gets stored and passed to the hook.
        switch (diyType) {
            case ONE_DIY:
                checkRule(params);
                checkFirstLbCode(params);
                addInParam(params);
                listLbs = genLbCodes(params);
                break;
            case TWO_DIY:
                checkRule(params);
                checkChangeLbCode(params);
                addInParam(params);
                setLbMoTpwpId(params);
                listLbs = genLbCodes(params);
                break;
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
        // The generated list is stored in params so the custom hook can see it.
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
        checkGenerateLbCodeParams(params);
        List<String> listLbs = params.getObject("list_lbs",List.class);
        int diyType = params.getInt("diy_type");
        // Types 1 and 2 share one insert path that receives the type. Type 3 writes accessory
        // labels instead.
        switch (diyType) {
            case ONE_DIY:
                addMesMoLbs(diyType, listLbs, params);
                break;
            case TWO_DIY:
                addMesMoLbs(diyType, listLbs, params);
                break;
            case THREE_DIY:
                addMesMoLbAcclbs(listLbs, params);
                break;
            default: // do nothing;
                break;
        }
    }

    public void checkDelMoLb(DataRow params) {
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3L);
        int diyType = params.getInt("diy_type");
        // A row is created when absent so mo_hd can be attached for the per-type delete checks.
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
        DataRow mo = checkHelper.checkData(in);
        row.setObject("mo_hd",mo);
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
        querysAllParams(params);
        // Each query adds its own part to the same result row.
        DataRow result = new DataRowImpl() ;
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
        checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        int diyType = checkHelper.checkParamsAndGetValue(params, "diy_type", 5L, Integer.class);
        List<DataRow> updateList = null ;
        String tableName = "mes_mo_lb";
        // Only diy_type 3 uses the accessory table. Any other value, including unknown ones, is
        // treated as mes_mo_lb.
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
        checkHelper.checkParams(params, new String[]{"table_name", "update_list"}, 3L);
        String tableName = params.getString("table_name");
        List<DataRow> updateList = params.getObject("update_list",List.class);
        masterDaoHelper.updateTable(tableName, updateList);
        // The saved rows are echoed back under result.update_list.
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
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","print_method","select_data"},3L);
        // diy_type 3 forces type 2, which sends the request to accessory label printing below. A
        // missing type, or type 1, prints work order labels.
        if (params.existsAndNotEmpty("diy_type") && 3 == params.getInt("diy_type")) {
            params.setInt("type",2);
        }
        setPrintDataRow(params);
        // 校验是否有标签打印权限
        ckAuthorityUserPtintLb(params);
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
        numberPoolsParams(params);
        numberPoolsDsLbPool(params);
        numberPoolsNotCust(params);
        numberPoolsIsNullCust(params);
        numberPoolsDsLbpoolNotProd(params);
        numberPoolsDsLbpoolIsNullProd(params);
        return params.getObject("row",DataRow.class).getObject("pool",DataRow.class);
    }

    /**
     * 获取标签池标签
     *
     * @param params 请求参数
     * @return 标签列表
     */
    public List<String> numberPoolsGetLboool(DataRow params) {
        numberPoolsLbooolParams(params);
        numberPoolsLbooolCkCnt(params);
        boolean flag = params.existsAndNotEmpty("lb_skip") && "n".equals(params.getString("lb_skip"));
        // An empty list is returned only when a tips message exists and lb_skip is "n". With any
        // other lb_skip value, labels are still taken from the pool.
        if (params.existsAndNotEmpty("tips_msg") && flag) {
            return new ArrayList<>();
        }
        numberPoolsLbooolGetLbs(params);
        // This flag tells numberPoolsSaveLbpool to update the pool as well.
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
        numberPoolSaveLbpool(params);
        // Pool tables are updated only when is_lbpool is present and not "n".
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
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","lb_code","lb_qty_before","lb_qty_later"},3L);
        // Only init_lb_qty receives a new value. The old_ entries carry the label key and the
        // quantities as read before the change.
        DataRow up = new DataRowImpl() ;
        up.setObject("old_org_code",params.getObject("org_code"));
        up.setObject("old_mo_code",params.getObject("mo_code"));
        up.setObject("old_lb_code",params.getObject("lb_code"));
        // lb_qty is not among the checked fields above, so it is passed on as found in params.
        up.setObject("old_lb_qty",params.getObject("lb_qty"));
        up.setObject("old_init_lb_qty",params.getObject("lb_qty_before"));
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
        checkHelper.checkDataRow(params,new String[]{"org_code","lb_code"},3L);
        // 查找标签
        mesGetMoLbPrintDsMoLb(params);
        // 如果标签的打印模板为空，取工单的打印模板
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            mesGetMoLbPrintDsMo(params);
        }
        mesGetMoLbPrintDsMoLbPrints(params);
        // The same params object is returned, now holding the lookup results.
        return params;
    }

    /**
     * MES获取打印数据, 标签打印模板--辅料 必填 ：org_code+acclb_code
     *
     * @param params 查询条件 {@code org_code,acclb_code}
     * @return 打印模板数据
     */
    public DataRow mesGetMoLbPrintTempAcc(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","acclb_code"},3L);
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
        int type = params.getInt("type");
        // Type 3 skips checkDatas and goes straight to the scan lookup.
        switch (type) {
            case 1:
                checkDatas(params);
                queryTfDatas(params);
                break;
            case 2:
                checkDatas(params);
                queryAuDatas(params);
                break;
            case 3:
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
        DataTable selectData = params.getObject("select_data",DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code",params.getString("org_code"));
        // select_data must hold at least one row. The first label is always sent as lb_code, and
        // lb_codes is added only when several rows are selected.
        printParams.setString("lb_code",selectData.get(0).getString("lb_code"));
        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("lb_code")));
            printParams.setObject("lb_codes",lbs);
        }
        if(params.existsAndNotEmpty("mo_code")){
            printParams.setObject("mo_code",params.getObject("mo_code"));
        }
        if(params.existsAndNotEmpty("label_temp_code")){
            printParams.setObject("label_temp_code",params.getObject("label_temp_code"));
        }
        mesReslt = mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = mesReslt.getObject("ds_mo_lb_print", DataTable.class) ;
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        // A caller-supplied template wins. Otherwise the template found for the label or order is
        // used. The error below is raised only when none is found and single-label printing was
        // requested.
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        }
        // 验证参数label_temp_code
        if (params.notExistsOrIsEmpty("label_temp_code")
                && params.existsAndNotEmpty("mes_mo_sin_lb_print")) {
            String msg = messageHelper.get("mes.msg.1755");
            throw new BusinessException(msg);
        }

        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas",printDataTable);
        params.setObject("result",result);
    }


    public void preCheckInitCommonLbCre(DataRow params) {
        DataRow inParams = preCheckCommonLbCreParams(params);
        preCheckInitCommonLbCreData(inParams);
        // 只对初始标签类型继续验证, 任一步设置了 end 时提前结束
        if (isInitLbtype(params)) {
            checkMoReMerchandise(params);
            checkLbtypeIsNotTr(params);
            if (inParams.exists("end")) {
                inParams.remove("end");
                return;
            }
            preCheckInitCommonLbCrePrm(inParams);
            if (inParams.exists("end")) {
                inParams.remove("end");
                return;
            }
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
            mesMoLbImpCheckPhaseParams(params);
            mesMoLbImpCheckPhaseDsMo(params);
            // 提取标签编码集合
            mesMoLbImpCheckPhaseLbList(params);
            mesMoLbImpCheckPhaseDsMoLb(params);
            mesMoLbImpCheckPhaseMoType(params);

            // An "end" set by the earlier steps skips the SMT, non-SMT and error-label checks.
            if (params.exists("end")) {
                params.remove("end");
                return;
            }
            mesMoLbImpCheckPhaseSmt(params);
            mesMoLbImpCheckPhaseNotSmt(params);
            mesMoLbImpCheckPhaseDsErrLb(params);
        } finally {
            delLbImpid();
        }
    }

    @MasterTransactional
    public void disBatchLbs(List<String> lbs) {
        DataRow c = (DataRow) requestHelper.getAttribute("mes_mo_lb_add_data");
        int count = 10000;
        DataTable adds = new DataTable();
        // Every row starts as a copy of the request template and gets only its own lb_code. An
        // empty list inserts nothing.
        for (int i = 0; i < lbs.size(); i++) {
            DataRowImpl add = new DataRowImpl();
            add.addAll(c);
            add.setObject("lb_code", lbs.get(i));
            adds.add(add);
            // Rows are flushed every 10000 and any remainder after the loop. For example, 10001
            // labels are written as 10000 and then 1.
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
        DataRow c = (DataRow) requestHelper.getAttribute("mes_mo_lb_add_data");
        Object mesMoLbImportMo = requestHelper.getAttribute("mes_mo_lb_import_mo");
        DataRow moRow = null ;
        // The work order set by the import flow is reused when present. Otherwise it is looked up
        // from the template row.
        if ( null == mesMoLbImportMo) {
            moRow = checkHelper.checkData("bs_mo", c, 1L);
        } else  {
            moRow = (DataRow) mesMoLbImportMo;
        }
        DataRow params = (DataRow) requestHelper.getAttribute("lbs_params");
        DataTable addMas = new DataTable();
        int count = 10000;
        DataTable adds = new DataTable();
        DataTable addUns = new DataTable();
        // Rows are buffered and written in chunks of 10000, each chunk in the order mes_mo_lb,
        // bs_lb_unichk, mes_mo_lb_mas. For example, 25000 labels are written as 10000, 10000 and
        // then the remaining 5000 after the loop.
        for (int i = 0; i < lbs.size(); i++) {
            DataRowImpl add = new DataRowImpl();
            DataRowImpl addUn = new DataRowImpl();
            DataRow c1 = lbs.get(i);
            // Imported columns are copied first, then org_code and mo_code are overwritten from
            // the work order row. A file cannot point a label at another order this way.
            add.addAll(c1);
            add.setString("org_code", moRow.getString("org_code"));
            add.setString("mo_code", moRow.getString("mo_code"));
            addUn.setString("req_doc_code", moRow.getString("mo_code"));
            addUn.setString("req_sys_code", "mes");
            addUn.setString("lb_code", lbs.get(i).getString("lb_code"));
            // A label goes into bs_lb_unichk unless checkSkipLbUnichks returns true for it. Its
            // mes_mo_lb row is written either way.
            if (!checkSkipLbUnichks(lbs.get(i).getString("lb_code"))) {
                addUns.add(addUn);
            }
            if (lbs.get(i).existsAndNotEmpty("lb_grp")) {
                add.addAll(lbs.get(i), new String[]{"lb_grp"});
            }
            // Import type 2 takes lbtype_code from each row and starts lb_qty at zero. Other types
            // take lb_qty from the row, and lbtype_code from the template only when it has one. In
            // every case init_lb_qty keeps the imported quantity.
            if (2 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) { // 自定义标签类型
                add.setObject("lbtype_code", lbs.get(i).getString("lbtype_code"));
                add.setObject("lb_qty", BigDecimal.ZERO);
            } else {
                add.setObject("lb_qty", lbs.get(i).getString("lb_qty"));
                if (c.existsAndNotEmpty("lbtype_code")) { //固定标签类型
                    add.setObject("lbtype_code", c.getObject("lbtype_code"));
                }
            }
            add.setObject("init_lb_qty", lbs.get(i).getString("lb_qty"));
            add.setObject("lb_code", lbs.get(i).getString("lb_code"));
            adds.add(add);
            // Phase type 5 orders also get one mes_mo_lb_mas row per label. It starts with zero
            // flow and pass quantities, status 0, and both flags set to "n".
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
            // The before-save hook sees the chunk before it is inserted, and the after-save hook
            // sees the same rows after the insert. The buffers are cleared only after both hooks
            // have run.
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
                // Only the chunk's own master rows may be inserted again. The buffer is replaced
                // rather than cleared, and it is only filled when phase_type is 5.
                if (5 == moRow.getInt("phase_type")) {
                    addMas = new DataTable(); //清空
                }
                addUns.clear();
                adds.clear();
            }
        }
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
        Object tempAccLbs = requestHelper.getAttribute("mes_mo_lb_import_lbs");
        // With no imported rows in the request, nothing is inserted.
        if (null == tempAccLbs) {
            return ;
        }
        DataTable accLbs = (DataTable) tempAccLbs;
        int count = 10000;
        DataTable adds = new DataTable();
        for (int i = 0; i < accLbs.size(); i++) {
            // The source rows themselves get a new mo_acclb_id and are inserted as they are. They
            // must be DataRowImpl instances or the cast fails.
            DataRow add = accLbs.get(i);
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
        // A row flagged with "end" saves nothing. Without up_lbs, no update is issued.
        if (params.existsAndNotEmpty("end")) {
            return;
        }
        DataRow row = params.getObject("row",DataRow.class);
        if (row.existsAndNotEmpty("up_lbs")) {
            DataTable upLbs = row.getObject("up_lbs",DataTable.class);
            masterDaoHelper.updateTable("mes_mo_lb",upLbs.getRows());
        }
    }

}
