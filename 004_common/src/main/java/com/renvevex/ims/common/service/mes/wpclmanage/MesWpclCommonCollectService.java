/*
 * Runs a scan-driven workflow for storage locations, where each location carries a configured
 * behavior made of ordered steps. A location is checked, or switched to another behavior, and its
 * behavior_chg_stat in bs_wpcl_loc is moved from 1 to 2. getBehaviorStepApi loads the behavior's
 * structure, step and step-API tables plus its first step into the shared params row.
 * checkBehaviorStepScan and getCurrentStepExecuteApi then read those cached entries, with a
 * current-step row placed in params by the caller, to validate a scan, run the step's APIs and
 * choose the next step. All state passes through params under keys supplied by
 * BsWpclCommonService.
 */
package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.bs.service.wpclmanage.BsWpclCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.web.util.ApiComponentHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 点管理平台公共待执行采集服务类
 */
public class MesWpclCommonCollectService extends BaseService {

    /**
     * Supplies the params keys under which behavior tables and step rows are cached, creates the
     * per-behavior parameter table, reads per-step API output rows and writes the execution log.
     */
    @Autowired
    private BsWpclCommonService bsWpclCommonService;

    /**
     * Calls a configured API by class and method name with the params row and returns the DataRow
     * the API produces.
     */
    @Autowired
    private ApiComponentHelper apiComponentHelper;

    /** 是否按跳转规则跳转 */
    public static final String IS_RULE_JUMP = "is_rule_jump";

    /** 表示是否重置基本行为 */
    public static final String IS_BEHAVIOR_RESET = "is_behavior_reset";

    /** 是否通过API方式变更基本行为*/
    public static final String IS_CHANGE_BEHAVIOR_BY_API = "is_change_behavior_by_api";

    /**
     * 库位校验基本行为变更
     */
    public void checkLocBehavior(DataRow params){
        // Both keys must be present, because the location view is looked up by org_code and
        // loc_code straight from params.
        checkHelper.checkParams(params, new String[]{"org_code", "loc_code"}, 3);
        // 获取库位信息
        DataRow drViWpclLoc = checkHelper.checkData("vi_bs_wpcl_loc", params, 9);
        // The location's display and label-print settings are copied into params so the caller can
        // return them with the behavior.
        params.setString("loc_name", drViWpclLoc.getString("loc_name"));
        // 获取标签打印信息
        params.setString("need_print", drViWpclLoc.getString("need_print"));
        params.setInt("print_direction", drViWpclLoc.getInt("print_direction"));
        // Status 1 on the location view marks a pending behavior change; opening the location here
        // marks it as applied by writing status 2.
        int behaviorChgStat = drViWpclLoc.getInt("behavior_chg_stat");
        if(1 == behaviorChgStat){
            // With 0 this lookup can return null, which is how a location that exists only in the
            // view is detected.
            DataRow drWpclLoc = checkHelper.checkData("bs_wpcl_loc", params, 0);
            if(drWpclLoc == null){
                // The bs_wpcl_loc row is created from a full copy of the view row, so the status
                // update below has a row to act on.
                DataRow addWpclLoc = DataRowImpl.create().addAll(drViWpclLoc);
                masterDaoHelper.insertTable("bs_wpcl_loc", addWpclLoc);
            }
            DataRow updateWpclLoc = new DataRowImpl();
            // The update row pairs the values as read (old_ keys) with the new status 2.
            updateWpclLoc.setObject("old_org_code", drViWpclLoc.getObject("org_code"));
            updateWpclLoc.setObject("old_loc_code", drViWpclLoc.getObject("loc_code"));
            updateWpclLoc.setObject("old_behavior_chg_stat", drViWpclLoc.getObject("behavior_chg_stat"));
            updateWpclLoc.setObject("behavior_chg_stat", 2);
            masterDaoHelper.updateTable("bs_wpcl_loc", updateWpclLoc);
        }
        // The location view row is the lookup key here, so its org_code and behavior_code choose
        // the behavior.
        DataRow drBehavior = checkHelper.checkData("vi_bs_wpcl_behavior", drViWpclLoc, 9);
        params.setString("behavior_code", drBehavior.getString("behavior_code"));
        params.setString("behavior_name", drBehavior.getString("behavior_name"));
    }

    /**
     * 获取基本行为步骤信息
     */
    public void getBehaviorStepApi(DataRow params){
        // The behavior is read by org_code and behavior_code from params.
        checkHelper.checkParams(params, new String[]{"org_code", "behavior_code"}, 3);
        // 获取基本行为信息
        DataRow drBehavior = checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
        params.setString("behavior_name", drBehavior.getString("behavior_name"));
        // When force_undo is y, or the caller sets is_behavior_reset to y, the cached tables are
        // always reloaded; otherwise they are loaded only if any of the four is missing.
        boolean isForceUndo = "y".equals(drBehavior.getString("force_undo"));
        boolean isBehaviorReset = params.existsAndNotEmpty(IS_BEHAVIOR_RESET) && "y".equals(params.getString(IS_BEHAVIOR_RESET));

        // The step query binds :current_locale_code to pick step names in the request's locale, so
        // it must be set on drBehavior, which is the bind row for all three queries.
        drBehavior.setObject("current_locale_code",requestHelper.getLocaleCode());
        //获取行为步骤的结构表
        String structTableKey = bsWpclCommonService.getBehaviorStructTableKey();
        //获取行为步骤表
        String stepTableKey = bsWpclCommonService.getBehaviorStepTableKey();
        //获取行为步骤API表
        String stepApiTableKey = bsWpclCommonService.getBehaviorStepApiTableKey();
        //获取当前基本行为的第一个步骤
        String firstStepRowKey = bsWpclCommonService.getFirstBehaviorStepRowKey();
        // Reuse lets repeated calls in one session skip the three queries while all four entries
        // are already present in params.
        if(!isForceUndo && !isBehaviorReset){
            //如果基本行为不是强制撤销且不是重置，并且四个信息有任一不存在
            if(params.notExists(structTableKey) || params.notExists(stepTableKey)
                    || params.notExists(stepApiTableKey) || params.notExists(firstStepRowKey)){
                //对基本行为的四个信息进行维护
                setBehaviorParams(params, drBehavior, structTableKey, stepTableKey, stepApiTableKey, firstStepRowKey);
            }
        }else {
            //如果基本行为是强制撤销或者重置，对基本行为的四个信息进行维护
            setBehaviorParams(params, drBehavior, structTableKey, stepTableKey, stepApiTableKey, firstStepRowKey);
        }

    }

    /**
     * 维护基本行为步骤信息
     * @param params 传参
     * @param drBehavior 基本行为信息
     * @param structTableKey 基本行为的结构表Key
     * @param stepTableKey 基本行为步骤表Key
     * @param stepApiTableKey 基本行为步骤API表Key
     * @param firstStepRowKey 第一个步骤行Key
     */
    private void setBehaviorParams(DataRow params, DataRow drBehavior, String structTableKey, String stepTableKey, String stepApiTableKey, String firstStepRowKey) {
        // All three queries bind org_code, behavior_code and current_locale_code from drBehavior;
        // the step and API queries are ordered by behavior_seq, and the API query leaves out the
        // start node through node_type>0.
        String message = "";
        // 获取基本行为编码
        String behaviorCode = drBehavior.getString("behavior_code");
        // 获取基本行为步骤表
        String qryBehaviorStep = "select a.org_code, a.behavior_code, a.behavior_seq, a.step_code, a.node_type, \n" +
                "a.is_step_loop, a.dev_data_code, a.input_length, step_msg.msg_value as step_name, \n" +
                "a.before_msg, a.extend_attr,\n" +
                "b.before_msg_key,b.step_desc \n" +
                "from vi_bs_wpcl_behavior_step a \n" +
                "left join bs_wpcl_step b on a.step_code=b.step_code\n" +
                "left join ims_message step_msg on b.step_name_key = step_msg.msg_key\n" +
                "and step_msg.locale_code = :current_locale_code\n" +
                "where a.org_code=:org_code and a.behavior_code=:behavior_code\n" +
                "order by a.behavior_seq";
        // 获取基本行为结构表
        String qryBehaviorStruct = "select a.org_code, a.behavior_code, a.behavior_seq, a.pre_behavior_seq,\n" +
                "a.step_code, a.is_step_loop, a.pre_step_code, a.is_pre_step_loop, \n" +
                "a.line_type, a.jump_rule\n" +
                "from vi_bs_wpcl_behavior_struct a\n" +
                "where a.org_code=:org_code and a.behavior_code=:behavior_code";
        // 获取基本行为步骤API表
        String qryStepApi = "select a.org_code,a.behavior_code,a.behavior_seq,b.seq,b.api_seq,b.api_code,\n" +
                "c.api_class, c.api_method, c.api_type, c.is_preset \n" +
                "from vi_bs_wpcl_behavior_step a \n" +
                "left join vi_bs_wpcl_behavior_api b on a.org_code=b.org_code and a.behavior_code=b.behavior_code \n" +
                "and a.behavior_seq=b.behavior_seq\n" +
                "left join bs_wpcl_api c on c.api_code = b.api_code \n" +
                "where a.org_code=:org_code and a.behavior_code=:behavior_code and a.node_type>0 \n" +
                "order by a.behavior_seq, b.seq";
        // 查询基本行为基本信息
        DataTable dsBehaviorStruct = masterDaoHelper.select(qryBehaviorStruct, drBehavior);
        // A behavior without steps cannot run, so an empty step table stops here with bs.msg.2077.
        DataTable dsBehaviorStep = masterDaoHelper.select(qryBehaviorStep, drBehavior);
        DataTable dsBehaviorStepApi = masterDaoHelper.select(qryStepApi, drBehavior);
        if(dsBehaviorStep.isEmpty()){
            message = messageHelper.getAsFormat("bs.msg.2077",  new Object[]{behaviorCode});
            throw new BusinessException(message);
        }
        // 获取基本行为开始步骤
        Optional<DataRowImpl> opStartStep = dsBehaviorStep.stream().filter(drBehaviorStep -> drBehaviorStep.getInt("node_type") == 0).findFirst();
        // The start step is the first step row with node_type 0; the walk to the first real step
        // begins from it.
        if(!opStartStep.isPresent()){
            message = messageHelper.getAsFormat("bs.msg.2078",  new Object[]{behaviorCode});
            throw new BusinessException(message);
        }
        DataRow rowStartStep = opStartStep.get();
        //获取开始步骤后的第一个节点的结构
        Optional<DataRowImpl> opFirstStruct = dsBehaviorStruct.stream().filter(drBehaviorStruct -> drBehaviorStruct.getLong("pre_behavior_seq") == rowStartStep.getLong("behavior_seq")).findFirst();
        if(!opFirstStruct.isPresent()){
            message = messageHelper.getAsFormat("bs.msg.2079",  new Object[]{behaviorCode});
            throw new BusinessException(message);
        }
        // The first link's line_type and jump_rule go into params, the same keys
        // getCurrentStepExecuteApi later overwrites for each transition it takes.
        DataRow rowFirstStruct = opFirstStruct.get();
        //设置连接类型参数
        params.setObject("line_type", rowFirstStruct.getObject("line_type"));
        //设置跳转规则参数
        params.setObject("jump_rule",rowFirstStruct.getObject("jump_rule"));
        //获取第一个步骤的信息
        Optional<DataRowImpl> opFirstStep = dsBehaviorStep.stream().filter(drBehaviorStep -> drBehaviorStep.getLong("behavior_seq") == rowFirstStruct.getLong("behavior_seq")).findFirst();
        // A struct row pointing at a behavior_seq with no step row raises bs.msg.2084.
        if(!opFirstStep.isPresent()){
            message = messageHelper.getAsFormat("bs.msg.2084",  new Object[]{behaviorCode});
            throw new BusinessException(message);
        }
        DataRow rowFirstStep = opFirstStep.get();

        //将基本行为信息和第一步的信息放到传参中
        params.setObject(structTableKey, dsBehaviorStruct);
        params.setObject(stepTableKey, dsBehaviorStep);
        params.setObject(stepApiTableKey, dsBehaviorStepApi);
        // The first step row is stored wrapped in a Params object, and getFirstBehaviorStepRow
        // reads it back as a DataRow.
        params.setObject(firstStepRowKey, new Params(rowFirstStep));
        // behavior_seq is only filled when absent, so a position already held in params survives a
        // reload.
        if(params.notExists("behavior_seq")){
            params.setObject("behavior_seq", rowFirstStep.getObject("behavior_seq"));
        }

        // The parameter table is created only if the key is absent; createBehaviorApiParams also
        // recreates it when it is empty.
        if(params.notExists(bsWpclCommonService.getBehaviorParamsKey())){
            params.setObject(bsWpclCommonService.getBehaviorParamsKey(), bsWpclCommonService.createBehaviorParamDataTable());
        }
    }

    /**
     * 基本行为重置，存在撤销API时调用撤销API
     * @param params 传参
     */
    public void behaviorReset(DataRow params){
        // 获取库位信息
        DataRow drWpclLoc = checkHelper.checkData("vi_bs_wpcl_loc", params, 9);
        // The behavior to reset is the one the location currently has, not one sent by the caller.
        params.setString("behavior_code", drWpclLoc.getString("behavior_code"));
        // 获取库位对应的基本行为信息
        DataRow drBehavior = checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
        // 获取行为变更状态
        int behaviorChgStat = drWpclLoc.getInt("behavior_chg_stat");
        // A pending change (status 1) is marked applied with status 2, the same update
        // checkLocBehavior makes, but no bs_wpcl_loc row is inserted here.
        if(1 == behaviorChgStat){
            DataRow updateLocRow = new DataRowImpl();
            updateLocRow.setObject("old_org_code", drWpclLoc.getObject("org_code"));
            updateLocRow.setObject("old_loc_code", drWpclLoc.getObject("loc_code"));
            updateLocRow.setObject("old_behavior_chg_stat", drWpclLoc.getObject("behavior_chg_stat"));
            updateLocRow.setObject("behavior_chg_stat", 2);
            masterDaoHelper.updateTable("bs_wpcl_loc", updateLocRow);
        }
        // 如果存在撤销API，则调用撤销API
        if(drBehavior.existsAndNotEmpty("undo_api_code")){
            // The behavior's undo_api_code is resolved through bs_wpcl_api to the class and method
            // to call with the full params row.
            DataRow drApi = DataRowImpl.create().setString("api_code", drBehavior.getString("undo_api_code"));
            drApi = checkHelper.checkData("bs_wpcl_api", drApi, 9);
            String apiClass = drApi.getString("api_class");
            String apiMethod = drApi.getString("api_method");
            try{
                apiComponentHelper.invoke(apiClass, apiMethod, params);
            }catch (ClientConfirmException confirm){
                throw confirm;
            }catch (Exception e){
                // Any other failure is rethrown as a BusinessException that keeps the original
                // message and cause.
                throw new BusinessException(e.getMessage(), e);
            }
        }
    }

    /**
     * 变更行为指令扫码，传递参数有：组织、库位、行为指令编码
     */
    public void behaviorChangeInstructScan(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "loc_code", "instruct_code"}, 3);
        String message = "";
        // 获取基本行为指令信息
        DataRow drInstruct = checkHelper.checkData("bs_wpcl_instruct", params, 9);
        // Type 2 instructs change the behavior through an API. The scan only checks that api_code
        // and before_msg are set and flags params, leaving the change to
        // executeBehaviorChangeInstructApi.
        int instructType = drInstruct.getInt("instruct_type");
        if(2 == instructType){
            if(drInstruct.notExistsOrIsEmpty("api_code")){
                message = messageHelper.getAsFormat("bs.msg.2098",  new Object[]{checkHelper.getColumnNameAndValue(drInstruct, "instruct_code"), messageHelper.getColumn("api_code")});
                throw new BusinessException(message);
            }
            if(drInstruct.notExistsOrIsEmpty("before_msg")){
                message = messageHelper.getAsFormat("bs.msg.2098",  new Object[]{checkHelper.getColumnNameAndValue(drInstruct, "instruct_code"), messageHelper.getColumn("before_msg")});
                throw new BusinessException(message);
            }
            params.setString(IS_CHANGE_BEHAVIOR_BY_API, "y");
            params.setString("api_code", drInstruct.getString("api_code"));
            params.setString("before_msg", drInstruct.getString("before_msg"));
            return;
        }
        //获取库位信息
        DataRow drViLoc = checkHelper.checkData("vi_bs_wpcl_loc", params, 1);
        // 获取库位默认的基本行为编码
        String chgBehaviorCode = drViLoc.getString("def_behavior_code");
        // An instruct that names both org_code and behavior_code must belong to the caller's org,
        // checked through checkStat, and its behavior then replaces the location default.
        if(drInstruct.existsAndNotEmpty("org_code") && drInstruct.existsAndNotEmpty("behavior_code")){
            checkHelper.checkStat(drInstruct, "instruct_code", "org_code", params.getString("org_code"));
            chgBehaviorCode = drInstruct.getString("behavior_code");
        }
        // 校验信息
        params.setString("behavior_code", chgBehaviorCode);
        // The target behavior must exist for this org before the location is switched to it.
        checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
        DataRow drWpclLoc = checkHelper.checkData("bs_wpcl_loc", params, 0);
        if(drWpclLoc == null){
            // A location present only in the view gets a bs_wpcl_loc row first, and the update
            // then uses that copied row's values as its old_ values.
            DataRow addWpclLoc = DataRowImpl.create().addAll(drViLoc);
            masterDaoHelper.insertTable("bs_wpcl_loc", addWpclLoc);
            updateLocBehaviorChgStat(addWpclLoc, chgBehaviorCode);
        }else{
            updateLocBehaviorChgStat(drWpclLoc, chgBehaviorCode);
        }
    }

    /**
     * 更新库位的基本行为变更状态
     */
    private void updateLocBehaviorChgStat(DataRow drLoc, String chgBehaviorCode){
        // The update matches on org, location, previous behavior_code and previous status, and
        // writes the new behavior_code with status 2.
        DataRow updateLocRow = new DataRowImpl();
        updateLocRow.setObject("old_org_code", drLoc.getObject("org_code"));
        updateLocRow.setObject("old_loc_code", drLoc.getObject("loc_code"));
        updateLocRow.setObject("old_behavior_code", drLoc.getObject("behavior_code"));
        updateLocRow.setObject("behavior_code", chgBehaviorCode);
        updateLocRow.setObject("old_behavior_chg_stat", drLoc.getObject("behavior_chg_stat"));
        updateLocRow.setObject("behavior_chg_stat", 2);
        masterDaoHelper.updateTable("bs_wpcl_loc", updateLocRow);
    }

    /**
     * 执行变更行为指令API，按API返回的基本行为编码变更库位基本行为
     */
    public void executeBehaviorChangeInstructApi(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "loc_code", "instruct_code"}, 3);
        String message = "";
        // 获取基本行为指令信息
        DataRow drInstruct = checkHelper.checkData("bs_wpcl_instruct", params, 9);
        // Only type 2 instructs are accepted here, the type behaviorChangeInstructScan hands on to
        // this method.
        checkHelper.checkStat(drInstruct, "instruct_code", "instruct_type", 2);
        if(drInstruct.notExistsOrIsEmpty("api_code")){
            message = messageHelper.getAsFormat("bs.msg.2098",  new Object[]{checkHelper.getColumnNameAndValue(drInstruct, "instruct_code"), messageHelper.getColumn("api_code")});
            throw new BusinessException(message);
        }
        // The API record is looked up with the instruct row, so the instruct's api_code selects
        // it.
        DataRow drApi = checkHelper.checkData("bs_wpcl_api", drInstruct, 1);
        String apiCode = drApi.getString("api_code");
        String apiClass = drApi.getString("api_class");
        String apiMethod = drApi.getString("api_method");
        try{
            // 获取API返回结果
            DataRow apiResult = apiComponentHelper.invoke(apiClass, apiMethod, params);
            if(!apiResult.existsAndNotEmpty("behavior_code")){
                message = messageHelper.getAsFormat("bs.msg.2099",  new Object[]{apiCode});
                throw new BusinessException(message);
            }
            String chgBehaviorCode = apiResult.getString("behavior_code");
            // 校验信息
            params.setString("behavior_code", chgBehaviorCode);
            // The API's behavior is checked to exist before the location is switched, following
            // the same insert-then-update path as the scan method.
            checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
            //获取库位信息
            DataRow drViLoc = checkHelper.checkData("vi_bs_wpcl_loc", params, 1);
            DataRow drWpclLoc = checkHelper.checkData("bs_wpcl_loc", params, 0);
            if(drWpclLoc == null){
                DataRow addWpclLoc = DataRowImpl.create().addAll(drViLoc);
                masterDaoHelper.insertTable("bs_wpcl_loc", addWpclLoc);
                updateLocBehaviorChgStat(addWpclLoc, chgBehaviorCode);
            }else{
                updateLocBehaviorChgStat(drWpclLoc, chgBehaviorCode);
            }
        }catch (ClientConfirmException confirm){
            // Client confirmations pass through unchanged; every other exception becomes a
            // BusinessException with the original message and cause.
            throw confirm;
        }catch (Exception e){
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 基本行为对应步骤扫码校验
     */
    public void checkBehaviorStepScan(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "loc_code", "behavior_code"}, 3);
        String message = "";
        // 获取传参信息
        String locCode = params.getString("loc_code");
        String behaviorCode = params.getString("behavior_code");
        // 校验信息
        DataRow drBehavior = checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
        DataRow drLoc = checkHelper.checkData("vi_bs_wpcl_loc", params, 9);
        // The scanned behavior must be the one the location currently has, otherwise bs.msg.2097
        // reports the location, its behavior and the scanned one.
        if(!behaviorCode.equals(drLoc.getString("behavior_code"))){
            message = messageHelper.getAsFormat("bs.msg.2097",  new Object[]{locCode, drLoc.getString("behavior_code"), behaviorCode});
            throw new BusinessException(message);
        }
        // An optional analyze API runs on the params row before the length check, so anything it
        // writes into params is seen by the checks below.
        if (params.existsAndNotEmpty("analyze_api_code")){
            DataRow drWpclApi = DataRowImpl.create().setString("api_code", params.getString("analyze_api_code"));
            drWpclApi = checkHelper.checkData("bs_wpcl_api", drWpclApi, 9);
            String apiClass = drWpclApi.getString("api_class");
            String apiMethod = drWpclApi.getString("api_method");
            apiComponentHelper.invoke(apiClass, apiMethod, params);
        }
        // The current step row must already be in params under the common service's current-step
        // key.
        DataRow currentStepRow = getCurrentBehaviorStepRow(params);
        //检查输入长度
        if (currentStepRow.existsAndNotEmpty("input_length")){
            long inputLength = currentStepRow.getLong("input_length");
            // A length of 0 or less disables the check. Example: input_length 8 with a 9-character
            // scan raises bs.msg.2081, while 8 characters pass.
            if(inputLength > 0 && params.existsAndNotEmpty(bsWpclCommonService.getScanValueKey())){
                String scanValue = params.getString(bsWpclCommonService.getScanValueKey());
                if(scanValue.length() > inputLength){
                    message = messageHelper.getAsFormat("bs.msg.2081",  new Object[]{scanValue, inputLength});
                    throw new BusinessException(message);
                }
            }
        }
        // The pending-change check applies only to force_undo behaviors: such a behavior may not
        // continue while its location still has status 1, raised as bs.msg.2080.
        if(!"y".equals(drBehavior.getString("force_undo"))){
            return;
        }
        if(1 == drLoc.getInt("behavior_chg_stat")){
            message = messageHelper.getAsFormat("bs.msg.2080",  new Object[]{locCode, behaviorCode});
            throw new BusinessException(message);
        }
    }

    /**
     * 执行当前步骤API，对应可执行API进行执行
     * @param params 传参
     */
    public void getCurrentStepExecuteApi(DataRow params){
        String message = "";
        DataRow apiResult = new DataRowImpl();
        // The next-step entry is reset to an empty row first, so it stays empty whenever no branch
        // below chooses a step, such as the end node or a line type other than 1.
        params.setObject(bsWpclCommonService.getNextBehaviorStepRowKey(), new DataRowImpl());
        // 获取基本行为信息
        DataRow drBehavior = checkHelper.checkData("vi_bs_wpcl_behavior", params, 9);
        // 获取扫码值
        String scanValue = getScanValue(params);
        // 获取基本行为步骤API表
        DataTable dsStepApi = getBehaviorStepApiTable(params);
        // 获取当前基本行为步骤
        DataRow currentStepRow = getCurrentBehaviorStepRow(params);
        String stepCode = currentStepRow.getString("step_code");
        long behaviorSeq = currentStepRow.getLong("behavior_seq");
        // The current step's behavior_seq and node_type are copied into params so the step APIs
        // and the log see the step being run.
        params.addAll(currentStepRow, new String[]{"behavior_seq", "node_type"});
        // 创建基本行为步骤参数
        createBehaviorApiParams(params);
        // 获取当前基本行为步骤结构
        DataTable dsStruct = getBehaviorStructTable(params);
        long nowBehaviorSeq = currentStepRow.getLong("behavior_seq");
        // The outgoing links are the struct rows whose pre_behavior_seq is the current step; a
        // step with none cannot advance and raises bs.msg.2093.
        List<DataRowImpl> dsNextStruct = dsStruct.stream().filter(drStruct -> nowBehaviorSeq == drStruct.getLong("pre_behavior_seq")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(dsNextStruct)){
            message = messageHelper.getAsFormat("bs.msg.2093",  new Object[]{stepCode});
            throw new BusinessException(message);
        }
        // need_log on the behavior decides whether each pass is written through writeLog; the flag
        // is cleared after the first write so one pass logs once.
        boolean isNeedLog = "y".equals(drBehavior.getString("need_log"));
        DataRow drNextStructRule = new DataRowImpl();
        // 判断有没有满足跳出规则条件的
        for(DataRowImpl drNextStruct: dsNextStruct){
            // Rule match on the raw scan. Example: links with jump_rule OK to seq 30 and NG to seq
            // 40; scanning NG selects seq 40, and links without a rule are skipped.
            if(!drNextStruct.existsAndNotEmpty("jump_rule")){
                continue;
            }
            String jumpRule = drNextStruct.getString("jump_rule");
            if(jumpRule.equals(scanValue)){
                drNextStructRule = drNextStruct;
                params.setObject("line_type", drNextStructRule.getObject("line_type"));
                params.setObject("jump_rule", drNextStructRule.getObject("jump_rule"));
                break;
            }
        }
        // A scan that matches a rule jumps directly, runs none of the step's APIs, and marks the
        // move with is_rule_jump y.
        if(!drNextStructRule.isEmpty()){
            // 获取跳转规则步骤
            long nextBehaviorSeq = drNextStructRule.getLong("behavior_seq");
            DataRow nextBehaviorStepRow = getBehaviorStepRowByBehaviorSeq(params, nextBehaviorSeq);
            params.setObject(bsWpclCommonService.getNextBehaviorStepRowKey(), nextBehaviorStepRow);
            params.setString(IS_RULE_JUMP, "y");
            if(isNeedLog){
                bsWpclCommonService.writeLog(params);
            }
            return;
        }
        // 获取当前步骤API
        List<DataRowImpl> stepApiList = dsStepApi.stream()
                .filter(drStepApi -> behaviorSeq == drStepApi.getLong("behavior_seq"))
                .sorted(Comparator.comparing(drStepApi -> drStepApi.getLong("api_seq"))).collect(Collectors.toList());
        try{
            for(DataRowImpl drStepApi: stepApiList){
                // result_code is reset to 0 before each API, so the value logged reflects the last
                // call.
                params.setObject("result_code", 0);
                // Steps without an API produce rows with no api_code through the left join in the
                // API query, and such rows are skipped.
                if(!drStepApi.existsAndNotEmpty("api_code")){
                    continue;
                }
                String apiClass = drStepApi.getString("api_class");
                String apiMethod = drStepApi.getString("api_method");
                // 获取到每个步骤调用的API返回结果
                apiResult = apiComponentHelper.invoke(apiClass, apiMethod, params);
                // 如果中途断开，则跳出循环，需要进一步判断跳转路线
                DataRow drBehaviorParam = bsWpclCommonService.getStepApiParamsRowByBehaviorSeq(apiResult, behaviorSeq);
                if(!drBehaviorParam.existsAndNotEmpty("is_break")){
                    continue;
                }
                boolean isBreak = "y".equals(drBehaviorParam.getString("is_break"));
                if(!isBreak){
                    continue;
                }
                // 需要记录中间数据
                if(isNeedLog){
                    bsWpclCommonService.writeLog(params);
                    isNeedLog = false;
                }
                // The break flag is set back to n on that row after it has been acted on.
                drBehaviorParam.setObject("is_break", "n");
                break;
            }
            // When no break wrote the log, it is written once after all APIs ran.
            if(isNeedLog){
                bsWpclCommonService.writeLog(params);
            }
        }catch (ClientConfirmException confirm){
            throw confirm;
        }catch (Exception e){
            // On failure the log records result_code 1 with the exception message before the error
            // is rethrown; client confirmations are not logged.
            if(isNeedLog){
                params.setObject("result_code", 1);
                params.setObject("result_msg", e.getMessage());
                bsWpclCommonService.writeLog(params);
            }
            throw new BusinessException(e.getMessage(), e);
        }
        // 判断有没有满足跳出规则条件的
        for(DataRowImpl drNextStruct: dsNextStruct){
            if(!drNextStruct.existsAndNotEmpty("jump_rule")){
                continue;
            }
            String jumpRule = drNextStruct.getString("jump_rule");
            String outPutJumpRule = getStepApiJumpRuleByBehaviorSeq(apiResult, behaviorSeq);
            if(jumpRule.equals(outPutJumpRule)){
                drNextStructRule = drNextStruct;
                params.setObject("line_type", drNextStructRule.getObject("line_type"));
                params.setObject("jump_rule", drNextStructRule.getObject("jump_rule"));
                break;
            }
        }
        // A rule taken from API output is followed the same way as a scanned one, but without a
        // second log entry.
        if(!drNextStructRule.isEmpty()){
            // 获取跳转规则步骤
            long nextBehaviorSeq = drNextStructRule.getLong("behavior_seq");
            DataRow nextBehaviorStepRow = getBehaviorStepRowByBehaviorSeq(params, nextBehaviorSeq);
            params.setObject(bsWpclCommonService.getNextBehaviorStepRowKey(), nextBehaviorStepRow);
            params.setString(IS_RULE_JUMP, "y");
            return;
        }
        // 判断是否能跳转，如果不能调转，则抛出异常
        List<DataRowImpl> dsNextStructNotRuleJump = dsNextStruct.stream().filter(drNextStruct -> drNextStruct.getInt("line_type") != 2).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(dsNextStructNotRuleJump)){
            message = messageHelper.getAsFormat("bs.msg.2095",  new Object[]{stepCode});
            throw new BusinessException(message);
        }
        // 获取不为跳转规则的步骤，并获取线的类型信息
        DataRow rowNextStruct = dsNextStructNotRuleJump.get(0);
        int lineType = rowNextStruct.getInt("line_type");
        params.setObject("line_type", lineType);
        params.setObject("jump_rule",rowNextStruct.getObject("jump_rule"));

        // 如果行为步骤是循环步骤， 则可以跳转到前面一个
        boolean isPreStepLoop = "y".equals(rowNextStruct.getString("is_pre_step_loop"));
        boolean isJumpNext = getStepApiJumpNextByBehaviorSeq(params, behaviorSeq);
        if(isPreStepLoop && !isJumpNext){
            long nextBehaviorSeq = rowNextStruct.getLong("pre_behavior_seq");
            DataRow nextBehaviorStepRow = getBehaviorStepRowByBehaviorSeq(params, nextBehaviorSeq);
            params.setObject(bsWpclCommonService.getNextBehaviorStepRowKey(), nextBehaviorStepRow);
            return;
        }
        // 如果下一个步骤是顺序执行，则获取下一行记录
        if(1 == lineType){
            long nextBehaviorSeq = rowNextStruct.getLong("behavior_seq");
            DataRow nextBehaviorStepRow = getBehaviorStepRowByBehaviorSeq(params, nextBehaviorSeq);
            // 如果下一步骤是结束节点，记录对应循环的最后一个步骤
            if(100 == nextBehaviorStepRow.getInt("node_type")){
                // Node type 100 marks the end node. No next step is set; instead, a line_type 3
                // link leaving the end node names the step stored as the loop's last step.
                List<DataRowImpl> lastLoopStepStruct = dsStruct.stream()
                        .filter(drStruct -> nextBehaviorSeq == drStruct.getLong("pre_behavior_seq")
                        && 3 == drStruct.getInt("line_type"))
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(lastLoopStepStruct)){
                    DataRow lastLoopBehaviorStepRow = getBehaviorStepRowByBehaviorSeq(params, lastLoopStepStruct.get(0).getLong("behavior_seq"));
                    params.setObject(bsWpclCommonService.getLastLoopBehaviorStepRowKey(), lastLoopBehaviorStepRow);
                }
            }else{
                params.setObject(bsWpclCommonService.getNextBehaviorStepRowKey(), nextBehaviorStepRow);
            }
        }
    }


    /**
     * 根据步骤的行为序号获取数据
     * @param params 传参
     * @param behaviorSeq 行为序号
     */
    public DataRow getBehaviorStepRowByBehaviorSeq(DataRow params, long behaviorSeq){
        // Linear search of the cached step table; an unknown behavior_seq returns an empty row
        // rather than null, which callers test with isEmpty or read as an empty row.
        DataRow result = new DataRowImpl();
        DataTable dsBehaviorStep = getBehaviorStepTable(params);
        for(DataRowImpl drBehaviorStep: dsBehaviorStep.getRows()){
            if(behaviorSeq == drBehaviorStep.getLong("behavior_seq")){
                result = drBehaviorStep;
                break;
            }
        }
        return result;
    }

    /**
     * 创建基本行为步骤参数
     * @param params 参数
     */
    private void createBehaviorApiParams(DataRow params) {
        //获取基本行为步骤的参数的key值
        String behaviorParamsKey = bsWpclCommonService.getBehaviorParamsKey();
        // An existing non-empty parameter table is kept, so values APIs wrote for earlier steps
        // carry over between scans.
        if(params.notExistsOrIsEmpty(behaviorParamsKey)){
            //创建基本行为参数表
            DataTable behaviorApiParams = bsWpclCommonService.createBehaviorParamDataTable();
            params.setObject(behaviorParamsKey, behaviorApiParams);
        }
    }

    /**
     * 判断当前步骤是否可以跳转到下一步
     * @param params 传参
     * @param behaviorSeq 行为序号
     */
    private boolean getStepApiJumpNextByBehaviorSeq(DataRow params, long behaviorSeq) {
        // Returns false when the parameter table is absent or empty, or when this step's row does
        // not hold jump_next y.
        boolean isJumpNext = false;
        if(params.existsAndNotEmpty(bsWpclCommonService.getBehaviorParamsKey())){
            DataRow drBehaviorParam = bsWpclCommonService.getStepApiParamsRowByBehaviorSeq(params, behaviorSeq);
            isJumpNext = drBehaviorParam.existsAndNotEmpty("jump_next") && "y".equals(drBehaviorParam.getString("jump_next"));
        }
        return isJumpNext;
    }

    /**
     * 获取步骤API输出的跳转规则
     * @param params 传参
     * @param behaviorSeq 行为序号
     */
    private String getStepApiJumpRuleByBehaviorSeq(DataRow params, long behaviorSeq) {
        // Defaults to "", which never equals a configured jump_rule, since only links with a
        // non-empty jump_rule are compared.
        String jumpRule = "";
        if(params.existsAndNotEmpty(bsWpclCommonService.getBehaviorParamsKey())){
            DataRow drBehaviorParam = bsWpclCommonService.getStepApiParamsRowByBehaviorSeq(params, behaviorSeq);
            if(drBehaviorParam.existsAndNotEmpty("jump_rule")){
                jumpRule = drBehaviorParam.getString("jump_rule");
            }
        }
        return jumpRule;
    }

    /**
     * 获取第一步骤
     * @param params 传参
     */
    public DataRow getFirstBehaviorStepRow(DataRow params){
        // Reads the first-step row that setBehaviorParams stored.
        return params.getObject(bsWpclCommonService.getFirstBehaviorStepRowKey(), DataRow.class);
    }

    /**
     * 获取当前步骤
     * @param params 参数
     */
    public DataRow getCurrentBehaviorStepRow(DataRow params){
        // Reads the row the caller placed under the current-step key; checkBehaviorStepScan and
        // getCurrentStepExecuteApi depend on it.
        return params.getObject(bsWpclCommonService.getCurrentBehaviorStepRowKey(), DataRow.class);
    }

    /**
     * 获取下一步骤
     * @param params 传参
     */
    public DataRow getNextBehaviorStepRow(DataRow params){
        // Reads the row getCurrentStepExecuteApi chose, which is an empty row when no next step
        // was set.
        return params.getObject(bsWpclCommonService.getNextBehaviorStepRowKey(), DataRow.class);
    }

    /**
     * 获取对应循环的最后一个步骤
     * @param params 传参
     */
    public DataRow getLastLoopBehaviorStepRow(DataRow params){
        // Set only when a sequential move reaches the end node and a line_type 3 link leaves it.
        return params.getObject(bsWpclCommonService.getLastLoopBehaviorStepRowKey(), DataRow.class);
    }

    /**
     * 获取基本行为的节点信息结构
     * @param params 传参
     */
    public DataTable getBehaviorStructTable(DataRow params){
        // Reads the structure table that setBehaviorParams cached; the step and step-API getters
        // below work the same way with their own keys.
        return params.getObject(bsWpclCommonService.getBehaviorStructTableKey(), DataTable.class);
    }

    /**
     * 获取基本行为的步骤信息
     * @param params 传参
     */
    public DataTable getBehaviorStepTable(DataRow params){
        return params.getObject(bsWpclCommonService.getBehaviorStepTableKey(), DataTable.class);
    }

    /**
     * 获取基本行为的API信息
     * @param params 传参
     */
    public DataTable getBehaviorStepApiTable(DataRow params){
        return params.getObject(bsWpclCommonService.getBehaviorStepApiTableKey(), DataTable.class);
    }

    /**
     * 获取扫码值
     * @param params 传参
     */
    public String getScanValue(DataRow params){
        // The scan value is read under the key from the common service, the same key
        // checkBehaviorStepScan uses for its length check.
        return params.getString(bsWpclCommonService.getScanValueKey());
    }
}
