/*
 * Sends queued exception notifications as a scheduled job: it reads unsent queue rows, loads the
 * exception detail each one points to, picks a message template, fills it in and hands the result
 * to the message sender. Detail comes from either an exception-handling record or an exception
 * document, and both queries return the same column names so the template code treats them alike.
 * Templates use ${column} placeholders filled from the detail row, while distribution type 3 also
 * needs a key-to-value data row built from the template's {{name.DATA}} slots and a mapping
 * string. Every processed row is written back with its try count raised, and a row is marked
 * complete only when sending did not throw.
 */
package com.renvevex.ims.bs.service.jobmanage;

import com.renvevex.ims.bs.service.BsMsgSendService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs as a Job: execute is the whole unit of work and the private helpers only serve it; the only
 * fields are the logger and the injected services.
 */
public class BsExceQueueSendJobService extends BaseService implements Job {

    private final static Logger logger = LoggerFactory.getLogger(BsExceQueueSendJobService.class);

    /**
     * Delivers the built message; any exception it throws is stored as the row's send error rather
     * than stopping the job.
     */
    @Autowired
    private BsMsgSendService bsMsgSendService;
    /**
     * Turns stored codes (distribution type, exception class, order type) into their display names
     * for messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public DataRow execute() {
        // Collects an entry for each queue row that failed outside the send calls, so a single bad
        // row never aborts the rest of the batch.
        DataRow jobResult = new DataRowImpl();

        // Only unsent, undeleted rows with fewer than 3 attempts are picked; since each pass adds
        // one to send_try_times, a row that fails at 0, 1 and 2 reaches 3 and is not selected
        // again. Ascending exce_queue_inc keeps sending in queue order.
        String sql = "select a.* from bs_exce_queue a where a.is_send_cmp='n' and a.send_try_times < 3 and a.is_del<>'y'\n" +
                " and a.created_date between :date1 and :date2\n" +
                " order by a.exce_queue_inc asc";

        DataRow p = DataRowImpl.create();
        // The window runs from three days before the server's current time up to now, so rows
        // older than that are not retried even if still unsent.
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 3));
        p.setObject("date2", masterDaoHelper.getServerDateTime());
        DataTable dsQueueTable = masterDaoHelper.select(sql, p);

        for (DataRow dsQueue : dsQueueTable.getRows()) {
            try {
                //异常详情信息
                DataRow dsExceInfo = null;
                // A positive src_hand_inc means the queue row points at an exception-handling
                // record; otherwise it may point at an exception document, and a row with neither
                // gets no detail.
                if (NumberUtils.greater(dsQueue.getNumeric("src_hand_inc"),BigDecimal.ZERO)) {
                    // The name comes from the localized message when one exists, else from
                    // bs_exce. Document-only columns are returned as empty strings so this row has
                    // the same keys as the document query, letting templates use one set of
                    // placeholders.
                    sql = " select a.org_code,a.exce_hand_inc,a.exce_code,a.exce_src,a.exce_info,a.exce_hand_value,a.exce_hand_cause,\n" +
                            " case when im.msg_key is not null then im.msg_value else b.exce_name end exce_name,\n" +
                            " b.exce_type_code,b.exce_clas,\n" +
                            " c.exce_type_name,c.exce_class,c.qd_type,c.exce_mtype,c.exce_stats,\n" +
                            " a.doc_code,d.phase_code,d.wplan_code,d.erp_mo,d.mo_type,d.p_qty,d.pt_code,h.pt_name,\n" +
                            " d.prod_code,vbp.prod_name,vbp.prod_desc,vbp.prod_model,\n" +
                            " a.wp_code,e.wp_name,a.pl_code,f.pl_name,a.dev_code,g.dev_name,\n" +
                            " a.created_by,iu.user_name as created_name,to_char(a.created_date,'yyyy-mm-dd HH24:mi:ss') created_date,\n" +
                            "'' as mtrl_code,'' as mtrl_name,'' as mtrl_desc,'' as m_qty,'' as wu_code,'' as wu_name\n" +
                            " from bs_exce_handle a \n" +
                            " left join bs_exce b on a.org_code=b.org_code and a.exce_code=b.exce_code \n" +
                            " left join ims_message im on b.exce_name_key=im.msg_key and im.locale_code=:locale_code \n" +
                            " left join bs_exce_type c on a.org_code=c.org_code and b.exce_type_code=c.exce_type_code\n" +
                            " left join bs_mo d on a.org_code=d.org_code and a.doc_code=d.mo_code\n" +
                            " left join bs_wp e on a.org_code=e.org_code and a.wp_code=e.wp_code\n" +
                            " left join bs_pl f on a.org_code=f.org_code and a.pl_code=f.pl_code\n" +
                            " left join bs_dev g on a.org_code=g.org_code and a.dev_code=g.dev_code\n" +
                            " left join bs_pt h on d.org_code=h.org_code and d.pt_code=h.pt_code\n" +
                            " left join ims_user iu on a.created_by=iu.user_code  \n" +
                            " left join vi_bs_prod vbp on d.org_code=vbp.org_code and d.prod_code=vbp.prod_code \n" +
                            " where a.exce_hand_inc=:src_hand_inc";
                    // The queue row itself is the parameter row, so locale_code is added to it for
                    // the ims_message join; src_hand_inc is taken from it unchanged.
                    dsQueue.setString("locale_code",requestHelper.getLocaleCode());
                    dsExceInfo = masterDaoHelper.selectOne(sql, dsQueue);
                } else if(dsQueue.existsAndNotEmpty("exce_doc_code") && !Objects.equals(dsQueue.getString("exce_doc_code"),"-")) {
                    // Counterpart of the handling query for exception documents: material and unit
                    // columns are real here, while the order and product columns are empty
                    // placeholders.
                    sql = "select a.org_code,a.exce_doc_code,a.exce_doc_type,a.exce_code,a.exce_info,a.exce_lv,\n" +
                            " case when im.msg_key is not null then im.msg_value else b.exce_name end exce_name,\n" +
                            " b.exce_type_code,b.exce_clas,c.exce_type_name,c.exce_class,c.qd_type,c.exce_mtype,c.exce_stats,\n" +
                            " a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.m_qty,\n" +
                            " a.wu_code,e.wu_name,a.pt_code,h.pt_name,a.pl_code,f.pl_name,a.dev_code,g.dev_name,\n" +
                            " a.created_by,iu.user_name as created_name,to_char(a.created_date,'yyyy-mm-dd HH24:mi:ss') created_date,\n" +
                            "'' as phase_code,'' as wplan_code,'' as erp_mo,'' as mo_type,'' as p_qty,'' as prod_code,'' as prod_name,'' as prod_desc,\n" +
                            "'' as prod_model,'' as wp_code,'' as wp_name,'' as doc_code\n" +
                            " from bs_exce_doc a \n" +
                            " left join bs_exce b on a.org_code=b.org_code and a.exce_code=b.exce_code \n" +
                            " left join ims_message im on b.exce_name_key=im.msg_key and im.locale_code=:locale_code \n" +
                            " left join bs_exce_type c on a.org_code=c.org_code and b.exce_type_code=c.exce_type_code\n" +
                            " left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
                            " left join bs_wu e on a.org_code=e.org_code and a.wu_code=e.wu_code\n" +
                            " left join bs_pl f on a.org_code=f.org_code and a.pl_code=f.pl_code\n" +
                            " left join bs_dev g on a.org_code=g.org_code and a.dev_code=g.dev_code\n" +
                            " left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n" +
                            " left join ims_user iu on a.created_by=iu.user_code  \n" +
                            " where a.org_code=:org_code and a.exce_doc_code=:exce_doc_code";
                    dsQueue.setString("locale_code",requestHelper.getLocaleCode());
                    dsExceInfo = masterDaoHelper.selectOne(sql, dsQueue);
                }
                // No detail found: the attempt is still counted and a fixed error text stored, so
                // such a row drops out of the selection once its count reaches 3.
                if(dsExceInfo==null) {
                    DataRow updateExceQueue = DataRowImpl.create();
                    updateExceQueue.setObject("exce_send_user", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode():null);
                    updateExceQueue.setObject("exce_send_date", masterDaoHelper.getServerDateTime());
                    updateExceQueue.setObject("send_err_msg", "无异常信息");
                    updateExceQueue.setObject("send_try_times", NumberUtils.add(dsQueue.getNumeric("send_try_times"), BigDecimal.ONE));
                    // Each old_ entry passes the value read from the queue row next to the new
                    // value given to updateTable.
                    updateExceQueue.setObject("old_exce_send_user", dsQueue.getObject("exce_send_user"));
                    updateExceQueue.setObject("old_exce_send_date", dsQueue.getObject("exce_send_date"));
                    updateExceQueue.setObject("old_send_err_msg", dsQueue.getObject("send_err_msg"));
                    updateExceQueue.setObject("old_send_try_times", dsQueue.getObject("send_try_times"));
                    updateExceQueue.setObject("old_exce_queue_inc", dsQueue.getObject("exce_queue_inc"));
                    masterDaoHelper.updateTable("bs_exce_queue", updateExceQueue);
                    continue;
                }
                String orgCode = dsExceInfo.getString("org_code");
                String exceCode = dsExceInfo.getString("exce_code");
                String exceName = dsExceInfo.getString("exce_name");
                String exceInfo = dsExceInfo.getString("exce_info");
                String createdBy = dsExceInfo.getString("created_by");
                String createdName = dsExceInfo.getString("created_name");
                String createdDate = dsExceInfo.getString("created_date");
                String exceTypeCode = dsExceInfo.getString("exce_type_code");
                String userCode = dsQueue.getString("user_code");
                // Type 3 is the path that needs a template and gets the wechat fields; other types
                // can fall back to a plain text message.
                int exceDistType = dsQueue.getInt("exce_dist_type");
                int exceDistStat = dsQueue.getInt("exce_dist_stat");
                String exceDistRef = dsQueue.getString("exce_dist_ref");
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("org_code", orgCode);
                dataRow.setObject("exce_type_code", exceTypeCode);
                dataRow.setObject("exce_dist_type", exceDistType);
                dataRow.setObject("exce_dist_stat", exceDistStat);
                // A template is chosen by organization, exception type, distribution type and
                // distribution state, and only rows with is_valid 'y' count; the null check below
                // handles no match.
                sql = "select a.org_code,a.template_code,b.template_name,b.template_theme,b.template_context,b.template_type,b.wechat_template_id,b.var_compare \n" +
                        " from bs_exce_type_template a \n" +
                        " inner join bs_exce_template b on a.org_code=b.org_code and a.template_code=b.template_code \n" +
                        " where a.org_code=:org_code and a.exce_type_code=:exce_type_code \n" +
                        " and a.exce_dist_type=:exce_dist_type and a.exce_dist_stat=:exce_dist_stat\n" +
                        " and b.is_valid='y'";
                DataRow dsTemplate = masterDaoHelper.selectOne(sql, dataRow);
                DataRow sendParam = DataRowImpl.create();
                // sendStat stays 0 unless sending is skipped or throws, and it alone decides
                // whether the row is marked complete.
                int sendStat = 0;
                String errMessage = null;
                if (dsTemplate == null) {
                    // Type 3 cannot be sent without a template, so it is recorded as failed with a
                    // localized message naming the distribution type and nothing is sent; the null
                    // template fields are still written back to the queue row.
                    if(3==exceDistType){
                        sendStat=1;
                        errMessage = messageHelper.getAsFormat("bs.msg.3793", new Object[]{columnMapHelper.getColumnValueName("exce_dist_type",exceDistType)});
                        sendParam.setObject("atemplate_code", null);
                        sendParam.setObject("atemplate_theme", null);
                        sendParam.setObject("acontext", null);
                    }else{
                        // Without a template the theme is the exception name and the body is the
                        // fixed label and value text from setContext.
                        sendParam.setObject("aorg_code", orgCode);
                        sendParam.setObject("auser_code", userCode);
                        sendParam.setObject("aexce_dist_type", exceDistType);
                        sendParam.setObject("aexce_dist_ref", exceDistRef);
                        sendParam.setObject("atemplate_code", null);
                        sendParam.setObject("atemplate_theme",exceName);
                        setContext(sendParam, exceCode, exceName, exceInfo, createdBy, createdName, createdDate);
                        try {
                            bsMsgSendService.sendMsg(sendParam);
                        } catch (Exception e) {
                            sendStat=1;
                            errMessage = e.getMessage();
                            logger.error(e.getMessage(), e);
                        }
                    }
                } else {
                    // Codes are swapped for display names in the detail row before it becomes
                    // template data, so ${exce_class} and ${mo_type} render readable text.
                    if(dsExceInfo.existsAndNotEmpty("exce_class")){
                        dsExceInfo.setObject("exce_class",columnMapHelper.getColumnValueName("exce_class",
                                dsExceInfo.getString("exce_class")));
                    }
                    if(dsExceInfo.existsAndNotEmpty("mo_type")){
                        dsExceInfo.setObject("mo_type",columnMapHelper.getColumnValueName("mo_type",
                                dsExceInfo.getString("mo_type")));
                    }
                    // Quantities are replaced by their string form so placeholder substitution
                    // uses the text getString gives.
                    if(dsExceInfo.existsAndNotEmpty("m_qty")){
                        dsExceInfo.setObject("m_qty",dsExceInfo.getString("m_qty"));
                    }
                    if(dsExceInfo.existsAndNotEmpty("p_qty")){
                        dsExceInfo.setObject("p_qty",dsExceInfo.getString("p_qty"));
                    }
                    sendParam.setObject("aorg_code", orgCode);
                    sendParam.setObject("auser_code", userCode);
                    sendParam.setObject("aexce_dist_type", exceDistType);
                    sendParam.setObject("aexce_dist_ref", exceDistRef);
                    sendParam.setObject("atemplate_code", dsTemplate.getObject("template_code"));
                    sendParam.setObject("atemplate_theme", dsTemplate.getObject("template_theme"));
                    // An empty template body falls back to the same fixed text as the no-template
                    // case; otherwise placeholders in the body are filled from every column of the
                    // detail row.
                    if (dsTemplate.notExistsOrIsEmpty("template_context")) {
                        setContext(sendParam, exceCode, exceName, exceInfo, createdBy, createdName, createdDate);
                    } else {
                        Map<String, Object> data = dsExceInfo.asMap();
                        String context = getContext(dsTemplate.getString("template_context"), data);
                        sendParam.setObject("acontext", context);
                    }
                    try {
                        // For type 3 the template id and a data row keyed by the template's
                        // {{name.DATA}} slots are added; a failure while building that data is
                        // caught below like a send failure.
                        if(3==exceDistType) {
                            sendParam.setObject("awechat_template_id", dsTemplate.getString("wechat_template_id"));
                            DataRow weParam = DataRowImpl.create();
                            weParam.setString("template_context", dsTemplate.getString("template_context"));
                            weParam.setString("var_compare", dsTemplate.getString("var_compare"));
                            weParam.setObject("orig_data", dsExceInfo);
                            DataRow adata = combWechatParam(weParam);
                            sendParam.setObject("adata", adata);
                        }
                        bsMsgSendService.sendMsg(sendParam);
                    } catch (Exception e) {
                        sendStat=1;
                        errMessage = e.getMessage();
                        logger.error(e.getMessage(), e);
                    }
                }
                // Written for every row that got detail, success or not: the template fields and
                // body actually used, sender and time, and the try count plus one, so 1 becomes 2.
                DataRow updateExceQueue = DataRowImpl.create();
                updateExceQueue.setObject("template_code", sendParam.getObject("atemplate_code"));
                updateExceQueue.setObject("template_theme", sendParam.getObject("atemplate_theme"));
                updateExceQueue.setObject("exce_msg_context", sendParam.getObject("acontext"));
                updateExceQueue.setObject("exce_send_user", requestHelper.getUser() !=null ? requestHelper.getUser().getUserCode():null);
                updateExceQueue.setObject("exce_send_date", masterDaoHelper.getServerDateTime());
                updateExceQueue.setObject("send_try_times", NumberUtils.add(dsQueue.getNumeric("send_try_times"), BigDecimal.ONE));
                // Only a send without error marks the row complete; on failure is_send_cmp is left
                // out of the update and the error stored, so the row comes back next run while
                // tries remain.
                if (sendStat == 0) {
                    updateExceQueue.setObject("is_send_cmp", "y");
                } else {
                    updateExceQueue.setObject("send_err_msg", errMessage);
                }
                updateExceQueue.setObject("old_template_code", dsQueue.getObject("template_code"));
                updateExceQueue.setObject("old_template_theme", dsQueue.getObject("template_theme"));
                updateExceQueue.setObject("old_exce_send_user", dsQueue.getObject("exce_send_user"));
                updateExceQueue.setObject("old_exce_send_date", dsQueue.getObject("exce_send_date"));
                updateExceQueue.setObject("old_send_try_times", dsQueue.getObject("send_try_times"));
                updateExceQueue.setObject("old_is_send_cmp", dsQueue.getObject("is_send_cmp"));
                updateExceQueue.setObject("old_send_err_msg", dsQueue.getObject("send_err_msg"));
                updateExceQueue.setObject("old_exce_queue_inc", dsQueue.getObject("exce_queue_inc"));
                masterDaoHelper.updateTable("bs_exce_queue", updateExceQueue);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                checkHelper.addJobException(jobResult, e);
            }
        }
        return jobResult;
    }


    /**
     * Builds the wechat data row: keys are the slot names found in template_context, values come
     * from orig_data via the column names given in var_compare. Example: context '{{first.DATA}}
     * {{kw1.DATA}}' with var_compare '{{kw1.DATA}}=${exce_name}' gives kw1 set to the detail row's
     * exce_name and first set to an empty string.
     */
    private DataRow combWechatParam(DataRow params) {
        checkHelper.checkDataRow(params, "var_compare", 3L);
        checkHelper.checkParams(params, "orig_data", 3L);
        String varCompare = params.getString("var_compare");
        DataRow origData = params.getObject("orig_data", DataRow.class);
        String templateContext = params.getString("template_context");
        // Full-width commas are accepted as pair separators by turning them into ASCII commas
        // before the split.
        if (varCompare.contains("，")) {
            varCompare = varCompare.replaceAll("，", ",");
        }

        Map<String, String> compareMap = new HashMap<>(16);
        // group(1) captures the name with its suffix, e.g. 'kw1.DATA' from '{{kw1.DATA}}'; the
        // non-greedy .+? keeps two slots on one line from merging into one match.
        Pattern pattern = Pattern.compile("\\{\\{(.+?\\.DATA)\\}\\}");
        Matcher matcher = pattern.matcher(templateContext);
        while (matcher.find()) {
            String weVar = matcher.group(1);
            // The pattern makes this always true, and cutting 5 characters removes '.DATA'. Each
            // slot starts mapped to an empty column name, so a slot with no pair in var_compare
            // ends up empty.
            if (weVar.endsWith(".DATA")) {
                weVar = weVar.substring(0, weVar.length() - 5);
            }
            compareMap.put(weVar, "");
        }
        //{{t.DATA}}=${t},{{f.DATA}}=${f}
        String[] varPairArrs = varCompare.split(",");
        for (String onePairVar : varPairArrs) {
            if (onePairVar.contains("=")) {
                String[] oneVarArr = onePairVar.split("=");
                // A pair with more than one '=' splits into more than two parts and is ignored, as
                // is a pair with no '=' at all.
                if (oneVarArr.length == 2) {
                    String leftVarOrg = oneVarArr[0];
                    String rightVarOrg = oneVarArr[1];
                    String leftVar = null;
                    // The left side must be written as {{name.DATA}} and the name must be a slot
                    // that occurs in the template; any other left side leaves the map unchanged.
                    if (leftVarOrg.startsWith("{{") && leftVarOrg.endsWith(".DATA}}")) {
                        int endIndex = leftVarOrg.indexOf(".DATA}}");
                        leftVar = leftVarOrg.substring(2, endIndex);
                    }
                    if (!StringUtils.isBlank(leftVar) && compareMap.containsKey(leftVar)) {
                        String rightVar = null;
                        // The right side must be written as ${column}, with the first '}' ending
                        // the name; any other form maps the slot to an empty column name.
                        if (rightVarOrg.startsWith("${") && rightVarOrg.endsWith("}")) {
                            int endIndex = rightVarOrg.indexOf("}");
                            rightVar = rightVarOrg.substring(2, endIndex);
                        }
                        if (StringUtils.isBlank(rightVar)) {
                            rightVar = "";
                        }
                        compareMap.put(leftVar, rightVar);
                    }
                }
            }
        }
        DataRow wechatParam = DataRowImpl.create();
        for (String weKey : compareMap.keySet()) {
            String imsKey = compareMap.get(weKey);
            // A column name the detail row lacks yields an empty string for that slot instead of
            // null.
            if (origData.exists(imsKey)) {
                wechatParam.setObject(weKey, origData.getObject(imsKey));
            } else {
                wechatParam.setObject(weKey, "");
            }
        }
        return wechatParam;
    }

    /**
     * Fills ${column} placeholders from data: each key's placeholder is replaced by the value's
     * text, or removed when the value is null; an empty map returns the template untouched.
     */
    private String getContext(String templateContext, Map<String, Object> data) {
        if (data.isEmpty()) {
            return templateContext;
        }
        Set<String> keySet = data.keySet();
        for (String key : keySet) {
            Object value = data.get(key);
            if (value != null) {
                // quoteReplacement makes $ and \ in values literal, so a value such as '$5' is
                // inserted as written rather than read as a group reference.
                templateContext = templateContext.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value.toString()));
            } else {
                templateContext = templateContext.replaceAll("\\$\\{" + key + "\\}", "");
            }
        }
        // Finally removes leftover placeholders with at most one character between the braces,
        // such as ${} or ${x}.
        templateContext = templateContext.replaceAll("\\$\\{.?\\}", "");
        return templateContext;
    }

    private String getErrMessage(int exceDistType){
        String errMess = null;
        if(1==exceDistType){
            errMess = messageHelper.get("bs.msg.2114");
        }else if(2==exceDistType){
            errMess = messageHelper.get("bs.msg.2116");
        }else{
            errMess = messageHelper.get("bs.msg.2115");
        }
        return errMess;
    }

    /**
     * Plain-text body of six lines, each a localized column label, a full-width colon and the
     * value, ending in a carriage return; a null value appears as the text 'null' through string
     * concatenation.
     */
    private void setContext(DataRow sendParam,String exceCode,String exceName,String exceInfo,String createdBy,String createdName,String createdDate){
        sendParam.setObject("acontext","" +
                messageHelper.get("column.exce_code")+"："+exceCode + "\r"+
                messageHelper.get("column.exce_name")+"："+exceName + "\r"+
                messageHelper.get("column.exce_info")+"："+exceInfo + "\r"+
                messageHelper.get("column.created_by")+"："+createdBy + "\r"+
                messageHelper.get("column.created_name")+"："+createdName + "\r"+
                messageHelper.get("column.created_date")+"："+createdDate + "\r");
    }

}
