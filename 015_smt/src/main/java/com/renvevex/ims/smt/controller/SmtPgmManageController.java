/*
 * Serves the material-change page under smt/smtPgmManage by passing request Params to
 * SmtPgmChangeService for base data, DS validation and saving. The save endpoint runs the
 * service's pre-save check first and saves only when that check's result allows it.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmChangeService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("smt/smtPgmManage")
public class SmtPgmManageController extends BaseController {

	@Autowired
	private SmtPgmChangeService smtPgmChangeService;

	/**
	 * 切料页面获取基础数据
	 * @param params
	 * @return
	 */
	@RequestMapping("/smtPgmChange/getBaseData")
	public DataRow getPgmChangeBaseData(@RequestBody final Params params) {
		// Runs the inherited checkHelper on the params before loading base data; the other two
		// endpoints skip this call.
		checkHelper.checkData(params);
        return smtPgmChangeService.getBaseData(params);
	}

	/**
	 * 切料页面获取DS校验结果
	 * @param params
	 * @return
	 */
	@RequestMapping("/smtPgmChange/getDsResult")
	public DataRow getPgmChangeDsResult(@RequestBody final Params params) {
		return smtPgmChangeService.getAndValidateDsResult(params);
	}

	/**
	 * 切料页面保存
	 * @param params
	 * @return
	 */
	@RequestMapping("/smtPgmChange/save")
	public DataRow savePgmChange(@RequestBody final Params params) {
		// The pre-save check result is returned to the client whether or not the save happens.
		DataRow r = smtPgmChangeService.checkBeforeSave(params);

		// A missing or empty has_confirm counts as "n"; the comparison is exact and
		// case-sensitive, so "y" or even "N" lets the save go ahead.
		String hasConfirm = r.existsAndNotEmpty("has_confirm")?r.getString("has_confirm"):"n";
		if(StringUtils.equals(hasConfirm, "n")) {
			return r;
		}
		// Reached only when has_confirm is not exactly "n"; for example has_confirm "y" saves,
		// while an empty value returns the check result unsaved.
		smtPgmChangeService.save(params);

		return r;
	}

}
