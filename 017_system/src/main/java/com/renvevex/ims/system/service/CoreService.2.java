package com.renvevex.ims.system.service;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ClientHeartBeatDto;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.SelectorDto;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.PasswordHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {

    @Autowired
    private TokenHelper tokenHelper;

    @Autowired
    private PasswordHelper passwordHelper;

    @Autowired
    private SelectorCacheHelper selectorCacheHelper;

    @Autowired
    private ConvertHelper convertHelper;

    @Autowired
    private ModelCacheHelper modelCacheHelper;

    @Autowired
    private ClusterHelper clusterHelper;

    @Autowired
    private EventHelper eventHelper;

    @Autowired
    private ParamHelper paramHelper;


    static class SelectorColumnMap {
        private final Map<String, String> map;

        //需要结合select table_name的列进行输出，例如：select warehouse.warehouse_code....
        private final List<String> tableNames = new ArrayList<>(16);

        public SelectorColumnMap(Map<String, String> map) {
            this.map = map;
        }

        public Map<String, String> getMap() {
            return map;
        }

        public List<String> getTableNames() {
            return tableNames;
        }
    }

    /**
     * 退出登录(需要指定client_name)
     *
     * @param params 参数
     * @return 返回为空
     */
    public DataRow logout(final DataRow params) {
        if (params.existsAndNotEmpty("client_name")) {
            ClientHeartBeatDto data = new ClientHeartBeatDto();
            data.setName(params.getString("client_name"));
            Params eventData = new Params();
            eventData.addAll(params);
            eventData.setString("event_type", "client_register");
            eventData.setString("sub_type", "remove");
            eventData.setString("data", CoreUtils.objectToJson(data));
            eventHelper.post(eventData);
        }
        return DataRowImpl.create();
    }

    /**
     * 刷新令牌
     *
     * @param params 包含刷新令牌的参数
     * @return 返回用户信息&访问令牌
     */
    public DataRow refreshToken(final DataRow params) {
        checkHelper.checkParams(params, "refresh_token", 3L);
        String refreshToken = params.getString("refresh_token");
        DataRow tokenParams = tokenHelper.verify(refreshToken, false); //即使刷新令牌过期，下面还是需要判断是否真正过期
        Date currentTime = new Date();
        if (currentTime.after(tokenParams.getDate("expires_at"))) {
            throw new SystemException(2008, messageHelper.get("common.token.expires"));
        }
        DataRow result = DataRowImpl.create();
        UserDto currentUser = requestHelper.getUser();
        result.setString("user_code", currentUser.getUserCode());
        result.setString("user_name", currentUser.getUserName());
        result.setString("locale_code", requestHelper.getLocaleCode());
        String tokenGroupId = (String) requestHelper.getAttribute("_token_group_id_");
        if (!tokenParams.getString("token_group_id").equals(tokenGroupId)) {
            throw new SystemException(messageHelper.get("common.token.data.different")); //Token数据不一致
        }
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("user_code", result.getString("user_code"));
        dataRow.setString("client_type", requestHelper.getClientType());
        dataRow.setString("user_name", result.getString("user_name"));
        dataRow.setString("locale_code", result.getString("locale_code"));
        dataRow.setString("token_group_id", tokenGroupId);
        dataRow.setInt("type", 1);
        result.setString("access_token", tokenHelper.getAccessToken(dataRow));
        return result;
    }

    /**
     * 修改密码
     *
     * @param params 包含修改密码参数
     * @return 返回为空
     */
    @MasterTransactional
    public DataRow changePass(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"old_pass", "new_pass", "confirm_pass"}, 3L);
        DataRow userParams = new DataRowImpl();
        userParams.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow userRow = checkHelper.checkData("ims_user", userParams, 9L);
        if (!passwordHelper.matches(userRow.getString("user_code") + CoreUtils.base64ToString(params.getString("old_pass")), userRow.getString("pass"))) {
            throw new SystemException(messageHelper.getSpec("common.old.pass.incorrect", requestHelper.getLocaleCode()));
        }
        if (!Objects.equals(params.getString("new_pass"), params.getString("confirm_pass"))) {
            throw new SystemException(messageHelper.getSpec("common.new.confirm.pass.incorrect", requestHelper.getLocaleCode()));
        }
        if (!"y".equals(paramHelper.getString("new_old_pass_same")) &&
                StringUtils.equals(params.getString("old_pass"), params.getString("new_pass"))) {
            throw new SystemException(messageHelper.get("sys.msg.0315"));
        }
        String newPass = CoreUtils.base64ToString(params.getString("new_pass"));
        checkHelper.verifyPassLegality(newPass);
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("pass", passwordHelper.encode(userRow.getString("user_code") + newPass));
        dataRow.setObject("pass_expire_date", null); //密码过有效期重设为空
        dataRow.setObject("old_user_code", userRow.getObject("user_code"));
        dataRow.setObject("old_pass", userRow.getObject("pass"));
        masterDaoHelper.updateTable("ims_user", dataRow);
        DataRow logRow = new DataRowImpl();
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", userRow.getString("user_code"));
        logRow.setString("log_data", "");
        masterDaoHelper.insertImsLog(logRow);
        return DataRowImpl.create();
    }

    /**
     * 获取所有的选择器
     *
     * @param params 当前传递的参数
     * @return 返回选择器列表
     */
    public DataTable getSelector(final DataRow params) {
        String localeCode = params.existsAndNotEmpty("locale_code") ? params.getString("locale_code") : requestHelper.getLocaleCode();
        String sql = "select\tims_selector.*,\n" +
                "(case when ims_message.msg_value is null then ims_selector.selector_name_key else ims_message.msg_value end) as selector_name\n" +
                "from ims_selector\n" +
                "left join ims_message on ims_selector.selector_name_key=ims_message.msg_key and ims_message.locale_code=:locale_code\n" +
                "where ims_selector.is_valid =:is_valid";
        params.setString("locale_code", localeCode);
        params.setString("def_locale_code", "zh_CN"); //默认语言
        params.setString("is_valid", "y");
        return masterDaoHelper.select(sql, params); // 查询有效的选择器列表
    }

    /**
     * 执行选择器
     *
     * @param params 当前的参数
     * @return 返回选择器的结果
     */
    public DataTable executeSelector(final DataRow params) {
        SelectorDto selectorDto = null;
        if (params.existsAndNotEmpty("selector_code")) { //优先使用选择器代号
            selectorDto = selectorCacheHelper.getSelector(params.getString("selector_code"));
            if (selectorDto == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"selector_code"}));
            }
            if (!selectorDto.isValid()) {
                throw new SystemException(checkHelper.getColumnNotEnableMsg(params, new String[]{"selector_code"}));
            }
        }
        SelectParams selectParams = null;
        if (params.existsAndNotEmpty("selectparams")) {
            selectParams = (SelectParams) CoreUtils.jsonToObject(params.getString("selectparams"), SelectParams.class);
            convertHelper.convertSelectParams(selectParams);
        } else {
            selectParams = new SelectParams();
        }
        //获取可用的系统列表
        if (params.notExists("available_systems")) {
            params.setObject("available_systems", grantHelper.availableSystems());
        }
        if (params.exists("apply_user_store_power")) {
            checkHelper.checkParams(params, "org_code", 1L);
            String sql = "select store_code from bs_store_power\n" +
                    "where org_code=:org_code\n" +
                    "and ref_obj_type=:ref_obj_type\n" +
                    "and ref_obj_code=:ref_obj_code\n" +
                    "and is_valid=:is_valid\n";
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setInt("ref_obj_type", 1);
            dataRow.setString("is_valid", "y");
            dataRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
            DataRow stroePowerRow = masterDaoHelper.selectOne(sql, dataRow);
            if (stroePowerRow != null) {
                params.setInt("ref_obj_type", 1);
                params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                params.setString("apply_user_store_power", "y");
            } else {
                params.remove("apply_user_store_power");
            }
        }
        if (params.exists("apply_user_pl_power")) {
            checkHelper.checkParams(params, "org_code", 1L);
            String sql = "select pl_code from bs_pl_power\n" +
                    "where org_code=:org_code\n" +
                    "and ref_obj_type=:ref_obj_type\n" +
                    "and ref_obj_code=:ref_obj_code\n" +
                    "and is_valid=:is_valid\n";
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setInt("ref_obj_type", 1);
            dataRow.setString("is_valid", "y");
            dataRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
            DataRow plPowerRow = masterDaoHelper.selectOne(sql, dataRow);
            if (plPowerRow != null) {
                params.setInt("ref_obj_type", 1);
                params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                params.setString("apply_user_pl_power", "y");
            } else {
                params.remove("apply_user_pl_power");
            }
        }
        if (params.exists("apply_user_mtrl_power")) {
            checkHelper.checkParams(params, new String[]{"org_code", "user_ctl_item"}, 3L);
            String qryOrgPrm = "select org_code,org_prm_code,org_prm_value from bs_org_prm\n" +
                    "where org_code=:org_code and org_prm_code='bsp177'";
            DataRow drOrgPrm = masterDaoHelper.selectOne(qryOrgPrm, params);
            if (drOrgPrm != null) {
                String orgPrmValue = drOrgPrm.getString("org_prm_value");
                boolean include = CoreUtils.includeElementOne(orgPrmValue, ",", new Object[]{params.getObject("user_ctl_item")});
                if (include) {
                    String qryMtrlUser = "select 1 from bs_mtrl_user where org_code=:org_code and user_code=:user_code";
                    params.setString("user_code", requestHelper.getUser().getUserCode());
                    if (!masterDaoHelper.hasData(qryMtrlUser, params)) {
                        params.remove("apply_user_mtrl_power");
                    }
                } else {
                    params.remove("apply_user_mtrl_power");
                }
            } else {
                params.remove("apply_user_mtrl_power");
            }
        }
        //检查当前的列名是否存在
        if (selectorDto == null) {
            checkHelper.checkParams(params, new String[]{"list_column", "list_table_name"}, 3L);
        }
        //搜索列默认为空字符串
        if (params.notExists("search_column")) {
            params.setString("search_column", "");
        }
        //获取当前的列名的值
        String listColumns = selectorDto != null ? selectorDto.getListColumn() : params.getString("list_column");
        //获取搜索列
        String searchColumns = selectorDto != null ? selectorDto.getSearchColumn() : params.getString("search_column");
        //获取当前的表名的值
        String tableName = selectorDto != null ? selectorDto.getListTableName() : params.getString("list_table_name");

        //获取排序的列
        String orderBy = selectorDto != null ? selectorDto.getListSortColumn() : params.getString("list_sort_column");
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy(orderBy);
        }
        //生成最终的查询展示列
        StringBuilder listColumnBuilder = new StringBuilder();
        //获取查询展示列的信息
        SelectorColumnMap columnMap = SelectorUtils.getSelectorColumnMap(listColumns);
        boolean isAdd = !columnMap.getMap().containsKey("global_id");
        if (isAdd) {
            if (columnMap.getTableNames().size() > 0) {
                listColumnBuilder.append(columnMap.getTableNames().get(0));
                listColumnBuilder.append(".");
            }
            listColumnBuilder.append("global_id");
            listColumnBuilder.append(",");
            listColumnBuilder.append(listColumns);
        } else {
            listColumnBuilder.append(listColumns);
        }
        //检查搜索列是否都在展示列中
        String[] sColumns = searchColumns.toLowerCase().split(",");
        for (String searchColumn : sColumns) {
            if (StringUtils.isNotEmpty(searchColumn)) {
                String trColumnCode = searchColumn.trim();
                if (!columnMap.getMap().containsKey(trColumnCode)) {
                    throw new SystemException(messageHelper.getAsFormat("common.search.exists.list", new Object[]{trColumnCode}));
                }
            }
        }
        //获取过滤条件列
        for (ConditionGroup group : selectParams.getConditionGroups()) {
            for (ColumnCondition condition : group.getConditions()) {
                boolean isOk = !"sql".equals(condition.getOperator()) && !columnMap.getMap().containsKey(condition.getColumnCode());
                if (isOk) {
                    String columnCode = condition.getColumnCode();
                    if (columnMap.getTableNames().size() > 0) {
                        //在表对应的模式中查找该列，存储列才加入展示列
                        for (String modeCode : columnMap.getTableNames()) {
                            ModelDto modelDto = modelCacheHelper.getModel(modeCode);
                            ModelColumnDto columnDto = modelDto.getColumn(columnCode);
                            if (columnDto != null && columnDto.isStore()) {
                                listColumnBuilder.append(",");
                                listColumnBuilder.append(modeCode);
                                listColumnBuilder.append(".");
                                listColumnBuilder.append(columnCode);
                                columnMap.map.put(columnCode, modeCode);
                                break;
                            }
                        }
                    } else {
                        listColumnBuilder.append(",");
                        listColumnBuilder.append(columnCode);
                        columnMap.map.put(columnCode, ".");
                    }
                }
            }

        }
        if (selectParams.getPageSize() > 0) {
            if (StringUtils.isNotEmpty(selectParams.getOrderBy())) {
                selectParams.setOrderBy(selectParams.getOrderBy() + "," + "global_id");
            } else {
                selectParams.setOrderBy("global_id");
            }
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select ");
        sBuilder.append(listColumnBuilder.toString());
        sBuilder.append("\n");
        sBuilder.append("from\n");
        sBuilder.append(SqlParserUtils.getSql(tableName, params));
        //增加可视业务对象控制
        String orgSql = "";
        StringBuilder whereBuilder = new StringBuilder();
        boolean isAuth = params.existsAndNotEmpty("_menu_code_") &&
                params.existsAndNotEmpty("_authority_code_") &&
                columnMap.getMap().containsKey("org_code");
        if (isAuth) {
            orgSql = "(1=2)";
            Collection<String> orgPowerList = authorityHelper.getOrgList(params.getString("_authority_code_"));
            if (!orgPowerList.isEmpty()) {
                orgSql = columnMap.getMap().get("org_code") + " in (:" + "org_power_list" + ") ";
                params.setObject("org_power_list", orgPowerList); //增加绑定变量
            }
        }
        if (StringUtils.isNotEmpty(orgSql)) {
            whereBuilder.append("\nwhere " + orgSql);
        }
        String whereSql = selectorDto != null ? selectorDto.getWhereSql() : params.getString("where_sql");
        whereSql = SqlParserUtils.getSql(whereSql, params).trim();
        if (StringUtils.isNotEmpty(whereSql)) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" " + whereSql);
            } else {
                whereBuilder.append("\nwhere (1=1) " + whereSql); //以1=1开头，后面的条件都以and连接
            }
        }
        sBuilder.append(whereBuilder.toString());
        String sql = sBuilder.toString();
        if (params.exists("_selector_test_")) {
            Collection<String> sqlParams = SqlParamUtils.geParamList(sql);
            for (String paramCode : sqlParams) {
                if (params.notExists(paramCode)) {
                    params.setNull(paramCode);
                }
            }
        }
        return select(sql, selectParams, params); //执行选择器
    }

    /**
     * 获取模式的里的所有列
     *
     * @param params 模式列表(model_code)
     * @return DataTable 读取所有模式的列，并输出结果
     */
    public DataTable getModelColumns(final DataRow params) {
        String sql = "select model_code,column_code,column_type,column_size,\n" +
                "column_precision,is_key,is_readonly,is_required,is_store from ims_model_column\n" +
                "where 1=1";
        if (params.exists("model_code")) {
            sql += " and model_code=:model_code";
        }
        sql += "\norder by model_code,seq";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 获取节点日志列表
     *
     * @param params 请求列表
     * @return 返回节点日志列表
     */
    public DataRow getLogList(final DataRow params) {
        checkHelper.checkParams(params, "node_name", 3L);
        DataRow result = DataRowImpl.create();
        Collection<FileDto> logList = clusterHelper.getLogList(params);
        result.setString("log_list", CoreUtils.objectToJson(logList));
        return result;
    }

    /**
     * 获取节点日志数据的文件
     *
     * @param params   请求的参数(node_name,file_name)
     * @param response 当前请求的Servlet的返回
     */
    public void getLogData(final DataRow params, HttpServletResponse response) {
        checkHelper.checkParams(params, new String[]{"node_name", "file_name"}, 3L);
        String baseDirName = Constants.APP_TMP_DIR + File.separator + "get_log_data";
        File baseDir = new File(baseDirName);
        String tempFileName = baseDirName + File.separator + uuidHelper.next();
        File tempFile = new File(tempFileName);
        try {
            baseDir.mkdirs();
            try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("node_name", params.getString("node_name"));
                dataRow.setString("file_name", params.getString("file_name"));
                dataRow.setInt("offset", 0);
                byte[] logBuffer = null;
                do {
                    logBuffer = clusterHelper.getLogData(dataRow);
                    if (logBuffer != null) {
                        fileOutputStream.write(logBuffer);
                        dataRow.setInt("offset", dataRow.getInt("offset") + logBuffer.length);
                    }
                } while (logBuffer != null);
            }
            byte[] buffer = new byte[1024 * 1024];
            File sFile = new File(params.getString("file_name"));
            String sFileName = sFile.getName();
            try (BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(tempFile))) {
                OutputStream oStream = response.getOutputStream();
                response.addHeader("Access-Control-Expose-Headers", "Content-Disposition,File-Name");
                response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(sFileName, "utf-8"));
                response.addHeader("File-Name", URLEncoder.encode(sFileName, "utf-8"));
                response.setContentType("application/octet-stream");
                response.addHeader("Content-Length", Integer.toString(iStream.available()));
                int count = 0;
                while ((count = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, count);
                }
                oStream.flush();
            }
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            tempFile.delete();
        }
    }
}
