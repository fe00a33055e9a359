package com.renvevex.ims.system.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
public class CoreService extends BaseService {

	@Autowired
	private ParamHelper paramHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private UserCacheHelper userCacheHelper;

	/**
	 * 获取用户权限
	 * @param user_code 编号
	 * @return 结果信息
	 */
	public DataRow getUserAuthority(final DataRow params) {
		checkHelper.checkParams(params, "user_code", 3L);
		Map<String, Map<String, Set<String>>> authorityMap = new HashMap<>(1024);
		DataRow result = new DataRowImpl();
		result.setObject("authority", authorityMap);
		UserDto userDto = userCacheHelper.getUser(params.getString("user_code"));
		if (userDto.isAdmin()) {
			// 管理员的特殊待遇，所有权限都有，权限范围为全部，注意不用判断用户的机构号
			String sql = "select distinct a.menu_code,a.authority_code\n" +
					"from ims_menu_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " +
					getMenuWhereSql(params) + "\n" +
					"order by a.menu_code";
			DataRow dataRow = new DataRowImpl();
			dataRow.addAll(params);
			dataRow.setString("is_valid", "y");
			DataTable authorityTable = masterDaoHelper.select(sql, dataRow);
			sql = "select org_code from ims_org where\n" +
					"is_valid=:is_valid";
			DataTable orgTable = masterDaoHelper.select(sql, dataRow);
			//管理员的权限范围都是全部
			Set<String> orgList = new HashSet<>(10);
			Set<String> nullOrgList = new HashSet<>(1);
			orgTable.forEach((orgRow) -> {
				orgList.add(orgRow.getString("org_code"));
			});
			authorityTable.forEach((authorityRow) -> {
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(authorityRow.getString("menu_code"));
				if (menuAuthorityMap == null) {
					menuAuthorityMap = new HashMap<>(16);
					authorityMap.put(authorityRow.getString("menu_code"), menuAuthorityMap);
				}
				String authorityCode = authorityRow.getString("authority_code");
				boolean notShow = !"show".equals(authorityCode);
				menuAuthorityMap.put(authorityCode, notShow ? orgList : nullOrgList);
			});
		} else {
			boolean isSelfPerm = "y".equals(paramHelper.getStringDef("self_org_permission", "y"));
			String userOrgCode = requestHelper.getUser().getOrgCode();
			//基础权限设置
			String sql = "select distinct x.*\n" +
					"from (\n" +
					"select a.menu_code,a.authority_codes\n" +
					"from ims_role_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where role_code in (\n" +
					"select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
					"where user_code=:user_code\n" +
					")\n" +
					"union all\n" +
					"select a.menu_code,a.authority_codes\n" +
					"from ims_user_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where user_code=:user_code\n" +
					") x\n" +
					"order by x.menu_code";
			params.setString("is_valid", "y");
			DataTable authorityTable = masterDaoHelper.select(sql, params);
			//取图标权限，完后要合并
			sql = "select distinct a.menu_code,a.authority_code\n" +
					"from ims_menu_authority a\n" +
					"join ims_menu b on a.menu_code=b.menu_code and b.menu_type=:menu_type";
			DataRow selParams = new DataRowImpl();
			selParams.setString("menu_type", "w");
			DataTable widgetTable = masterDaoHelper.select(sql, selParams);
			Map<String, String> widgetMap = new HashMap<>(16);
			widgetTable.forEach((widgetRow) -> {
				String menuCode = widgetRow.getString("menu_code");
				String authorityCode = widgetMap.get(menuCode);
				if (StringUtils.isEmpty(authorityCode)) {
					widgetMap.put(menuCode, widgetRow.getString("authority_code"));
				} else {
					widgetMap.put(menuCode, authorityCode + "," + widgetRow.getString("authority_code"));
				}
			});
			widgetMap.forEach((menuCode, authorityCodes) -> {
				DataRowImpl addRow = new DataRowImpl();
				addRow.setString("menu_code", menuCode);
				addRow.setString("authority_codes", authorityCodes);
				authorityTable.add(addRow);
			});
			authorityTable.forEach((authorityRow) -> {
				String menuCode = authorityRow.getString("menu_code");
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(menuCode);
				if (menuAuthorityMap == null) {
					menuAuthorityMap = new HashMap<>(16);
					authorityMap.put(menuCode, menuAuthorityMap);
				}
				String codes = authorityRow.getString("authority_codes");
				String[] authorityList = codes.split(",");
				for (String authorityCode : authorityList) {
					if (StringUtils.isNotEmpty(authorityCode) && !menuAuthorityMap.containsKey(authorityCode)) {
						HashSet<String> orgSet = new HashSet<>(16);
						if (isSelfPerm) {
							orgSet.add(userOrgCode);
						}
						menuAuthorityMap.put(authorityCode, orgSet);
					}
				}
			});
			//对应的机构权限
			sql = "select distinct x.*\n" +
					"from (\n" +
					"select a.menu_code,a.org_code,a.authority_codes\n" +
					"from ims_role_org_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where role_code in (\n" +
					"select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
					"where user_code=:user_code\n" +
					")\n" +
					"union all\n" +
					"select a.menu_code,a.org_code,a.authority_codes\n" +
					"from ims_user_org_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where user_code=:user_code\n" +
					") x\n" +
					"order by x.menu_code";
			params.setString("is_valid", "y");
			DataTable orgAuthorityTable = masterDaoHelper.select(sql, params);
			orgAuthorityTable.forEach((orgAuthorityRow) -> {
				String menuCode = orgAuthorityRow.getString("menu_code");
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(menuCode);
				if (menuAuthorityMap != null) {
					String codes = orgAuthorityRow.getString("authority_codes");
					String[] authorityList = codes.split(",");
					for (String authorityCode : authorityList) {
						if (StringUtils.isNotEmpty(authorityCode)) {
							Set<String> menuOrgList = menuAuthorityMap.get(authorityCode);
							if (menuOrgList != null) {
								menuOrgList.add(orgAuthorityRow.getString("org_code"));
							}
						}
					}
				}
			});
		}
		return result;
	}

	/**
	 * 获取菜单配置
	 * @param menu_code 目录编号
	 * @return 目录 配置列表 ims_menu_cfg
	 */
	public DataTable getMenuCfg(final DataRow params) {
		checkHelper.checkParams(params, "menu_code", 3L);
		String sql = "select menu_code,user_code,cfg_data from ims_menu_cfg\n" +
				"where menu_code=:menu_code\n" +
				"and (user_code=:null_user_code or user_code=:user_code)\n" +
				"and is_valid=:is_valid";
		params.setString("null_user_code", ".");
		params.setString("user_code", requestHelper.getUser().getUserCode());
		params.setString("is_valid", "y");
		DataTable cfgTable = masterDaoHelper.select(sql, params);
		sql = "select a.ct_menu_code,a.ct_menu_code as menu_code,\n" +
				"(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name," +
				"ims_menu.menu_type,ims_menu.system_code,ims_menu.menu_url,ims_menu.is_preset,\n" +
				"ims_menu.icon_code\n" +
				"from ims_menu_context a\n" +
				"join ims_menu\n" +
				"on a.ct_menu_code = ims_menu.menu_code\n" +
				"left join ims_message\n" +
				"on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n" +
				"left join ims_message def_message\n" +
				"on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
				"where a.menu_code=:menu_code and a.is_valid=:is_valid and ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type\n" +
				"and ims_menu.system_code in (:available_systems)\n" +
				"order by a.created_date\n";
		checkHelper.initialPreSetParams(params);
		params.setObject("available_systems", grantHelper.availableSystems());
		params.setString("menu_type", "i");
		params.setString("is_valid", "y");
		DataTable contextTable = masterDaoHelper.select(sql, params);
		if (contextTable.isNotEmpty()) {
			DataTable mTable = new DataTable();
			contextTable.forEach((itemRow) -> {
				if (grantHelper.isAuthorized(itemRow)) {
					mTable.add(itemRow);
				}
			});
			cfgTable.getExt().setObject("ims_menu_context", mTable);
		}
		cfgTable.clearColumnAttribute();
		return cfgTable;
	}

	/**
	 * 保存菜单配置
	 * @param dataTable 目录配置表 ims_menu_cfg
	 * @return 空结果
	 */
	@MasterTransactional
	public DataRow saveMenuCfg(final DataTable dataTable) {
		dataTable.forEach((dataRow) -> {
			if (dataRow.existsAndNotEmpty("cfg_data")) {
				checkHelper.checkDataRow(dataRow, new String[]{"menu_code", "user_code"}, 3L);
				DataRow params = DataRowImpl.create();
				params.setString("menu_code", dataRow.getString("menu_code"));
				params.setString("user_code", dataRow.getString("user_code"));
				DataRow cfgDataRow = checkHelper.checkData("ims_menu_cfg", params, 0L);
				if (cfgDataRow != null) {
					DataRow upRow = DataRowImpl.create();
					upRow.setObject("old_" + "menu_code", cfgDataRow.getObject("menu_code"));
					upRow.setObject("old_" + "user_code", cfgDataRow.getObject("user_code"));
					upRow.setString("cfg_data", dataRow.getString("cfg_data"));
					masterDaoHelper.updateTable("ims_menu_cfg", upRow);
				} else {
					DataRow upRow = DataRowImpl.create();
					upRow.setString("menu_code", dataRow.getString("menu_code"));
					upRow.setString("user_code", dataRow.getString("user_code"));
					upRow.setString("cfg_data", dataRow.getString("cfg_data"));
					upRow.setString("is_valid", "y");
					masterDaoHelper.insertTable("ims_menu_cfg", upRow);
				}
			}
		});
		return DataRowImpl.create();
	}

	/**
	 * 获取目录相关返回
	 * @param menu_code 目录编号
	 * @return 目录报表列表
	 */
	public DataTable getMenuReportList(final DataRow params) {
		checkHelper.checkParams(params, "menu_code", 3L);
		String sql = "select ims_report.report_code,ims_report.report_name_key,(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as report_name,\n" +
				"ims_report.report_type,ims_report.is_preset\n" +
				"from ims_report\n" +
				"left join ims_message on ims_report.report_name_key=ims_message.msg_key\n" +
				"and ims_message.locale_code=:current_locale_code\n" +
				"left join ims_message def_message\n" +
				"on ims_report.report_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
				"where ims_report.menu_code=:menu_code and ims_report.report_type in (:report_type)\n" +
				"order by ims_report.created_date";
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("menu_code", params.getString("menu_code"));
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		dataRow.setString("default_locale_code", "zh_CN");
		dataRow.setObject("report_type", Arrays.asList("g", "d"));
		String subSql = "select * from ims_message where msg_key=:msg_key";
		DataTable resultTable = masterDaoHelper.select(sql, dataRow);
		// 每个报表附带其名称的多语言列表
		resultTable.forEach((resultRow) -> {
			resultRow.setObject("ims_message", masterDaoHelper.select(subSql, DataRowImpl.create().setString("msg_key", resultRow.getString("report_name_key"))));
		});
		return resultTable;
	}

	/**
	 * 获取报表信息
	 * @param report_code 报表编号
	 * @return 报表信息
	 */
	public DataRow getReport(final DataRow params) {
		checkHelper.checkParams(params, "report_code", 3L);
		String sql = "select ims_report.report_code,ims_message.msg_value as report_name,ims_report_data.report_data\n" +
				"from ims_report\n" +
				"join ims_report_data on ims_report.report_code=ims_report_data.report_code\n" +
				"left join ims_message on ims_report.report_name_key=ims_message.msg_key\n" +
				"and ims_message.locale_code=:current_locale_code\n" +
				"where ims_report.report_code=:report_code";
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("report_code", params.getString("report_code"));
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		DataRow result = masterDaoHelper.selectOne(sql, dataRow);
		if (result == null) {
			throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"report_code"}));
		}
		return result;
	}

	/**
	 * 新增目录报表
	 * @param params 目录报表信息
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow addMenuReport(@RequestBody final DataRow params) {
		checkHelper.checkParams(params, "menu_code", 3L);
		checkHelper.checkParams(params, "ims_message", 3L);
		checkHelper.checkParams(params, "report_type", 3L);
		checkHelper.checkParams(params, "report_data", 3L);
		columnMapHelper.checkColumnValue("report_type", params.getString("report_type"));
		DataRow result = DataRowImpl.create();
		DataRow dataRow = DataRowImpl.create();
		dataRow.addAll(params);
		dataRow.setString("report_code", uuidHelper.next());
		if (dataRow.notExistsOrIsEmpty("is_valid")) {
			dataRow.setString("is_valid", "y");
		}
		columnMapHelper.checkColumnValue("is_valid", dataRow.getString("is_valid"));
		dataRow.setString("report_name_key", "report_name_key" + "." + dataRow.getString("report_code"));
		masterDaoHelper.insertTable("ims_report", dataRow);
		masterDaoHelper.insertTable("ims_report_data", dataRow);
		//先清空多语言 再写入
		String sql = "delete from ims_message where msg_key=:msg_key";
		DataRow updateParams = DataRowImpl.create();
		updateParams.setString("msg_key", "report_name_key" + "." + dataRow.getString("report_code"));
		masterDaoHelper.update(sql, updateParams);
		DataTable msgTable = params.getObject("ims_message", DataTable.class);
		msgTable.forEach((msgRow) -> {
			updateParams.clear();
			updateParams.setString("msg_key", "report_name_key" + "." + dataRow.getString("report_code"));
			updateParams.setString("locale_code", msgRow.getString("locale_code"));
			updateParams.setString("msg_value", msgRow.getString("msg_value"));
			updateParams.setString("is_valid", "y");
			updateParams.setString("msg_type", "c");
			updateParams.setString("is_modified", "n");
			updateParams.setString("is_preset", "n");
			masterDaoHelper.insertTable("ims_message", updateParams);
		});
		result.setString("report_code", dataRow.getString("report_code"));
		result.setString("menu_code", dataRow.getString("menu_code"));
		result.setString("report_type", dataRow.getString("report_type"));
		return result;
	}

	/**
	 * 删除菜单关联的报表,包括附带的多语言
	 * @param report_code 报表编号
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow delMenuReport(@RequestBody final DataRow params) {
		checkHelper.checkParams(params, "report_code", 3L);
		DataRow result = checkHelper.checkData("ims_report", params, 1L);
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("report_code", result.getString("report_code"));
		String sql = "delete from ims_report where report_code=:report_code";
		masterDaoHelper.update(sql, dataRow);
		sql = "delete from ims_report_data where report_code=:report_code";
		masterDaoHelper.update(sql, dataRow);
		sql = "delete from ims_message where msg_key=:msg_key";
		dataRow.setString("msg_key", "report_name_key" + "." + result.getString("report_code"));
		masterDaoHelper.update(sql, dataRow);
		return result;
	}

	/**
	 * 下载已有报表
	 * @param params 参数
	 * @param response 响应流
	 */
	public void downLoadReport(final DataRow params, final HttpServletResponse response) {
		DataRow result = this.getReport(params);
		String fileName = result.getString("report_name");
		byte[] bytes = result.getBytes("report_data");
		if (bytes != null) {
			try {
				OutputStream outputStream = response.getOutputStream();
				checkHelper.setDownLoadResponseHeader(response, fileName, bytes.length);
				outputStream.write(bytes);
				outputStream.flush();
			} catch (Exception ex) {
				throw new SystemException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 编辑目录报表多语言
	 * @param params 报表信息
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow updateReport(@RequestBody final DataRow params) {
		checkHelper.checkParams(params, "report_code", 3L);
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("old_" + "report_code", params.getString("report_code"));
		DataRow result = checkHelper.checkData("ims_report", params, 1L);
		if (params.exists("is_valid")) {
			columnMapHelper.checkColumnValue("is_valid", params.getString("is_valid"));
			updateParams.setObject("old_" + "is_valid", result.getObject("is_valid"));
			updateParams.setString("is_valid", params.getString("is_valid"));
		}
		if (params.exists("report_type")) {
			columnMapHelper.checkColumnValue("report_type", params.getString("report_type"));
			updateParams.setObject("old_" + "report_type", result.getObject("report_type"));
			updateParams.setString("report_type", params.getString("report_type"));
		}
		if (params.exists("remark")) {
			updateParams.setObject("old_" + "remark", result.getObject("remark"));
			updateParams.setString("remark", params.getString("remark"));
		}
		if (params.exists("report_data")) {
			updateParams.setBytes("report_data", params.getBytes("report_data"));
		}
		if (params.exists("report_name")) {
			updateParams.setObject("old_" + "report_name_key", result.getObject("report_name_key"));
			updateParams.setString("report_name_key", "report_name_key" + "." + (params.getString("report_code")));
		}
		masterDaoHelper.updateTable("ims_report", updateParams);
		if (updateParams.exists("report_data")) {
			masterDaoHelper.updateTable("ims_report_data", updateParams);
		}
		if (params.existsAndNotEmpty("ims_message")) {
			String sql = "delete from ims_message where msg_key=:msg_key";
			updateParams.clear();
			updateParams.setString("msg_key", "report_name_key" + "." + (params.getString("report_code")));
			masterDaoHelper.update(sql, updateParams);
			DataTable msgTable = params.getObject("ims_message", DataTable.class);
			msgTable.forEach((msgRow) -> {
				updateParams.clear();
				updateParams.setString("msg_key", "report_name_key" + "." + (params.getString("report_code")));
				updateParams.setString("locale_code", msgRow.getString("locale_code"));
				updateParams.setString("msg_value", msgRow.getString("msg_value"));
				updateParams.setString("is_valid", "y");
				updateParams.setString("msg_type", "c");
				updateParams.setString("is_modified", "n");
				updateParams.setString("is_preset", "n");
				masterDaoHelper.insertTable("ims_message", updateParams);
			});
		}
		return result;
	}

}
