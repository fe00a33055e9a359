package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import validation and stock-queue helpers for QC documents; error text is collected per
 * err_index and joined with "<br/>".
 */
public class QcClService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private ImportHelper importHelper;
    /**
     * 导入时验证样本数量
     *
     * @param params
     * @param result
     */
    public void importProcSplCountCheck(DataRow params, DataRow result) {
        // mg_type selects the grouping: 1 groups by lpn, 3 groups by lotno, and any other value
        // puts every imported row under the single key "mtrl_code".
        DataTable importData = result.getObject("result_data", DataTable.class);
        int mgType=params.getInt("mg_type");
        DataTable procTable = params.getObject("proc_table", DataTable.class);
        DataTable prjTable = params.getObject("prj_table", DataTable.class);

        DataTable lpnTable = params.getObject("lpn_table", DataTable.class);
        DataRow clRow = checkHelper.checkData("qc_cl", params, 1L);
        Map<Integer, String> errorMap = new HashMap<>(16);
        Map<String,List<DataRowImpl>> lpnMap=null;
        if (mgType==1) {
             lpnMap = importData.stream().collect(Collectors.groupingBy(e->e.getString("lpn")));

        } else if(mgType==3){
            lpnMap=importData.stream().collect(Collectors.groupingBy(e->e.getString("lotno")));
        }
        else {
            lpnMap=new HashMap<>();
            lpnMap.put("mtrl_code",importData.getRows());
        }
        //已导入待验证的报废数量
        Map<String,BigDecimal> scrapRow=new HashMap<>(16);
        // Sums scrap_qty per group. Rows with an empty scrap_qty are skipped, so a group with no
        // scrap never gets a scrap check.
        lpnMap.entrySet().forEach(e->{
            e.getValue().forEach(d->{
                if(d.existsAndNotEmpty("scrap_qty")){
                    scrapRow.put(e.getKey(),null!=scrapRow.get(e.getKey())?NumberUtils.add(scrapRow.get(e.getKey()),d.getNumeric("scrap_qty")):d.getNumeric("scrap_qty"));
                }
            });
        });
        Map<String,List<DataRowImpl>> finalLpnMap = lpnMap;
        scrapRow.entrySet().forEach(e->{
            StringBuilder sb=new StringBuilder();
            if(mgType==1){
                lpnTable.forEach(d->{
                    if (Objects.equals(d.getString("lpn"), e.getKey())&&NumberUtils.greater(scrapRow.get(e.getKey()),d.getNumeric("lpn_qty"))){
                        sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("lpn"),d.getString("lpn"),scrapRow.get(e.getKey()),NumberUtils.toStr(d.getNumeric("lpn_qty"))));
                    }
                });
            }else if(mgType==3){
                // For mg_type 3, the per-lot comparison runs only when the summed scrap also
                // exceeds the first lpnTable row's lpn_qty.
                if(NumberUtils.greater(scrapRow.get(e.getKey()),lpnTable.get(0).getNumeric("lpn_qty"))){
                    lpnTable.forEach(d->{
                        if (Objects.equals(d.getString("lotno"), e.getKey())&&NumberUtils.greater(scrapRow.get(e.getKey()),d.getNumeric("lpn_qty"))){
                            sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("lotno"),d.getString("lotno"),scrapRow.get(e.getKey()),NumberUtils.toStr(d.getNumeric("lpn_qty"))));
                        }
                    });
                }
            }else {
                // For the single-group mode, scrap is compared against the first lpnTable row
                // only.
                if (NumberUtils.greater(scrapRow.get(e.getKey()),lpnTable.get(0).getNumeric("lpn_qty"))){
                    sb.append(messageHelper.getAsFormat("qc.msg.0682",messageHelper.getColumn("mtrl_code"),params.getString("mtrl_code"),scrapRow.get(e.getKey()),NumberUtils.toStr(lpnTable.get(0).getNumeric("lpn_qty"))));
                }
            }
            if(sb.length()>0){
                // scrapRow keys come from lpnMap, so this lookup finds the group. The message goes
                // on the group's first imported row.
                int errIndex = finalLpnMap.get(e.getKey()).get(0).getInt("err_index");
                // A new message is placed before any message already stored for that row.
                errorMap.put(errIndex,errorMap.get(errIndex)==null?sb.toString():sb.append("<br/>").append(errorMap.get(errIndex)).toString());


            }
        });


        //已导入待验证的样本数量分组
        Map<String,List<DataRowImpl>> importPrjSplQtyMap = importData.stream().collect(Collectors.groupingBy(e->e.getString("spl_prj_code")));
        //已验证的样本数量分组
        Map<String,List<DataRowImpl>> procPrjSplQtyMap = procTable.stream().collect(Collectors.groupingBy(e->e.getString("spl_prj_code")));

        prjTable.forEach(d -> {
            // Allowed samples are spl_sqty, truncated to int, times spl_count. For example,
            // spl_sqty 5.8 and spl_count 3 give 5 * 3 = 15.
            int totalSplQty=d.getNumeric("spl_sqty").intValue()*d.getInt("spl_count");
            int hasSplQty=0;
            if(null!=procPrjSplQtyMap.get(d.getString("spl_prj_code"))){
                hasSplQty+=procPrjSplQtyMap.get(d.getString("spl_prj_code")).size();
            }
            if(null!=importPrjSplQtyMap.get(d.getString("spl_prj_code"))){
                hasSplQty+=importPrjSplQtyMap.get(d.getString("spl_prj_code")).size();
            }
            if(hasSplQty>totalSplQty){
                String errMsg = messageHelper.getAsFormat("qc.msg.0684",d.getString("spl_prj_code"));
                // The over-count error is reported on the first imported row of the project.
                int errIndex = importPrjSplQtyMap.get(d.getString("spl_prj_code")).get(0).getInt("err_index");
                errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
            }
        });
        DataTable prjResTable=new DataTable();
        prjTable.forEach(d -> {
            int totalSplQty=d.getNumeric("spl_sqty").intValue()*d.getInt("spl_count");
            int hasSplQty=0;
            List<DataRowImpl> prjProc = procPrjSplQtyMap.get(d.getString("spl_prj_code"));
            List<DataRowImpl> importProc = importPrjSplQtyMap.get(d.getString("spl_prj_code"));
            List<DataRowImpl> allProc=new ArrayList<>();
            if(null!=prjProc){
                allProc.addAll(prjProc);

            }
            if(null!=importProc){
                allProc.addAll(importProc);
            }
            hasSplQty=allProc.size();
            // Type-6 projects are evaluated only once the combined sample count equals the allowed
            // total exactly.
            if(d.getInt("spl_sch_type")==6&&allProc.size()>0){
                if(hasSplQty==totalSplQty){
                    boolean sameFlag=true;
                    // qc_value must be numeric text here, otherwise the BigDecimal constructor
                    // throws.
                    BigDecimal qcValue=new BigDecimal(allProc.get(0).getString("qc_value"));
                    for (DataRowImpl e : allProc) {
                        if (NumberUtils.notEqual(qcValue,new BigDecimal(e.getString("qc_value")))){
                            sameFlag=false;
                            break;
                        }
                    }
                    // When every sample has the same value, the type-6 calculation is skipped for
                    // this project and error qc.msg.0686 is raised instead.
                    if (sameFlag){
                        String errMsg = messageHelper.getAsFormat("qc.msg.0686", d.getString("spl_prj_code"), d.getString("spl_sch_code"), d.getString("spl_std"));
                        int errIndex = importPrjSplQtyMap.get(d.getString("spl_prj_code")).get(0).getInt("err_index");
                        errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
                        return;
                    }
                    DataRow stdParams=DataRowImpl.create();
                    stdParams.setString("astdvalue",d.getString("spl_std"));
                    // allProc holds processed rows first and imported rows after, so this is the
                    // last imported value when any import exists.
                    stdParams.setNumeric("acompvalue",new BigDecimal(allProc.get(allProc.size()-1).getString("qc_value")));
                    stdParams.setInt("asql_lev",d.getInt("spl_lev"));
                    DataRow stdRes = bsService.valueWithInStdRange(stdParams);
                    DataRow prjParams=DataRowImpl.create();
                    prjParams.setString("org_code",params.getString("org_code"));
                    prjParams.setString("mtrl_code",params.getString("mtrl_code"));
                    prjParams.setString("cl_code",params.getString("cl_code"));
                    prjParams.setString("spl_prj_code",d.getString("spl_prj_code"));
                    prjParams.setInt("spl_sch_type",d.getInt("spl_sch_type"));
                    prjParams.setString("spl_sch_code",d.getString("spl_sch_code"));
                    prjParams.setNumeric("sd_mqty",clRow.getNumeric("sd_mqty"));
                    prjParams.setInt("spl_lev",d.getInt("spl_lev"));
                    prjParams.setInt("aql",d.getInt("aql"));
                    prjParams.setNumeric("low_value",new BigDecimal(stdRes.getString("size_min")));
                    prjParams.setNumeric("high_value",new BigDecimal(stdRes.getString("size_max")));
                    // All sample values, in the same processed-then-imported order, are passed as
                    // one comma-separated string.
                    prjParams.setString("qc_value",StringUtils.join(allProc.stream().map(e->e.getString("qc_value")).collect(Collectors.toList()),","));
                    DataRow prjRes = get1916Result(prjParams, clRow.getInt("lau_type"));
                    prjRes.setString("spl_prj_code",d.getString("spl_prj_code"));
                    prjResTable.add((DataRowImpl)prjRes);
                }
            }

        });
        // prjs holds one result row per type-6 project that reached its full sample count with
        // varying values.
        result.setObject("prjs",prjResTable);
        //已导入待验证的样本按项目,按批号分组
        Map<String,List<DataRowImpl>> importPrjMap = importData.stream().collect(Collectors.groupingBy(e-> {
            if(mgType==1) {
                return e.getString("spl_prj_code") + "," + e.getString("lpn");
            }else if(mgType==2){
                return e.getString("spl_prj_code") + "," + params.getString("mtrl_code");
            }else {
                return e.getString("spl_prj_code") + "," + e.getString("lotno");
            }
        }));
        //已验证的样本数量分组
        Map<String,List<DataRowImpl>> procPrjMap = procTable.stream().collect(Collectors.groupingBy(e->{
            if(mgType==1) {
                return e.getString("spl_prj_code") + "," + e.getString("lpn");
            }else if(mgType==2){
                return e.getString("spl_prj_code") + "," + params.getString("mtrl_code");
            }else {
                return e.getString("spl_prj_code") + "," + e.getString("lotno");
            }
        }));
        importPrjMap.entrySet().forEach(e->{
            int lpnCount=e.getValue().size();
            if(null!=procPrjMap.get(e.getKey())){
                lpnCount+=procPrjMap.get(e.getKey()).size();
            }
            String splPrjCode = e.getKey().split(",")[0];
            // get() throws if the imported project code is absent from prjTable.
            DataRow prjRow = prjTable.stream().filter(d -> Objects.equals(d.getString("spl_prj_code"), splPrjCode)).findFirst().get();
            // Mode 2 has no per-lot key and uses the first lpnTable row.
            DataRow lpnRow = lpnTable.get(0);
            if(mgType==1) {
                lpnRow=lpnTable.stream().filter(d->Objects.equals(d.getString("lpn"),e.getKey().split(",")[1])).findFirst().get();
            }else if(mgType==3){
                lpnRow=lpnTable.stream().filter(d->Objects.equals(d.getString("lotno"),e.getKey().split(",")[1])).findFirst().get();

            }
            // The initial lot quantity is rounded up to a whole number, so 12.3 becomes 13.
            BigDecimal lpnQty = lpnRow.getNumeric("init_lqty").setScale(0, RoundingMode.UP);
            String errMsg="";
            // Integer division gives the number of sampled units. For example, 11 samples with
            // spl_count 2 gives 5 units, which is allowed when the rounded lot quantity is 5.
            if(lpnCount/prjRow.getInt("spl_count")>lpnQty.intValue()) {
                if(mgType==1) {
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("lpn"), lpnRow.getString("lpn"));
                }else if(mgType==2){
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"));
                }else {
                    errMsg = messageHelper.getAsFormat("qc.msg.0683",splPrjCode, messageHelper.getColumn("lotno"), lpnRow.getString("lotno"));
                }
            }
            if (StringUtils.isNotEmpty(errMsg)){
                int errIndex = importPrjMap.get(e.getKey()).get(0).getInt("err_index");
                errorMap.put(errIndex,errorMap.get(errIndex)==null?errMsg:errorMap.get(errIndex)+"<br/>"+errMsg);
            }
        });
        // Every imported row sharing an err_index receives the combined message.
        errorMap.entrySet().forEach(e->{
            importData.forEach(d->{
                if(e.getKey().intValue()==d.getInt("err_index")){
                    d.setString("_error_message_",e.getValue());
                }
            });
        });
        // Runs after the error messages are written so the rebuilt result includes them.
        importHelper.rebuildResult(params, result);
    }

    /**
     * 插入消息队列
     *
     * @param clRow        单据
     * @param trxSeq       事务序列
     * @param trxCode      事务代码
     * @param trxType      事务类型
     * @param boardQty     单版数量
     * @param qty          数量
     * @param optSrcType   操作来源类型
     */
    private void insertQueue(DataRow clRow, long trxSeq, String trxCode, String trxType, String mtrlCode,long boardQty, BigDecimal qty, int optSrcType,int lpnRs) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        dataRow.setObject("org_code", clRow.getObject("org_code"));
        dataRow.setObject("trx_code", trxCode);
        dataRow.setObject("trx_seq", trxSeq);
        dataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        dataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        dataRow.setObject("trx_type", trxType);
        dataRow.setObject("o_inf_type", 1);


        dataRow.setObject("mtrl_code", mtrlCode);
        // The queued quantity is qty times boardQty. For example, 2.5 * 4 gives 10.
        dataRow.setObject("quantity", NumberUtils.multiply(qty, boardQty));
        if (clRow.existsAndNotEmpty("sup_code")) {
            dataRow.setObject("sup_code", clRow.getString("sup_code"));
        }
        // Only when lpnRs is 2 is the row routed to bad_store_code.
        if (lpnRs==2&&clRow.existsAndNotEmpty("bad_store_code")){
            dataRow.setObject("store_code",clRow.getString("bad_store_code"));
        }
        // mrb_code takes precedence over cl_code as the reference document.
        if(clRow.existsAndNotEmpty("mrb_code")){
            dataRow.setObject("ref_trx_code",clRow.getString("mrb_code"));
        }else{
            dataRow.setObject("ref_trx_code", clRow.getString("cl_code"));
        }
        // ref_trx_seq falls back to 0 when the document does not carry one.
        dataRow.setObject("ref_trx_seq", DataRowUtils.getLongOrOldDef(clRow,"ref_trx_seq",0L));
        dataRow.setObject("merge_qty", BigDecimal.ZERO);
        if (clRow.existsAndNotEmpty("sku_code")) {
            dataRow.setObject("sku_code", clRow.getString("sku_code"));
        }
        if (clRow.existsAndNotEmpty("lotno")) {
            dataRow.setObject("erp_lotno", clRow.getString("lotno"));
        }
        dataRow.setObject("opt_src_type", optSrcType);
        // The queue row is inserted with trx_post "n" and post_num 0.
        dataRow.setObject("trx_post", "n");
        dataRow.setObject("post_num", 0);
        dataRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", dataRow);

    }

}
