/*
 * Provides test endpoints that call mould online and offline operations and a batch scan check
 * directly. All of them skip the authority check, and most return nothing. test_5 overwrites the
 * request with fixed values and then runs the scan check followed by the start-job search on the
 * same row. A static main only exercises setCache's class comparison.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasJobWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasLbReportWorkService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masTest")
public class MasTestController extends BaseController {

	@Autowired
	private MasLbReportWorkService masLbReportWorkService;
	@Autowired
	private MasMtoolCommonService masMtoolCommonService;
	@Autowired
	private MasJobWorkService masJobWorkService;
	@Autowired
	private MasLbScanCheckService masLbScanCheckService;
	//模具上线
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/test_1", method = RequestMethod.POST)
	public void test_1(@RequestBody final Params params) {
		// Brings a mould online through the report-work service; test_3 does the same through the
		// mould common service.
		masLbReportWorkService.mtoolOnline(params);	
	}
	
	//模具下线
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/test_2", method = RequestMethod.POST)
	public void test_2(@RequestBody final Params params) {
		// test_2 and test_4 make the same offline-by-id call.
		masMtoolCommonService.masMtoolOffLineById(params);
	}

	//模具上线
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/test_3", method = RequestMethod.POST)
	public void test_3(@RequestBody final Params params) {
		masMtoolCommonService.masMtoolOnLine(params);;
	}
	
	//模具下线
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/test_4", method = RequestMethod.POST)
	public void test_4(@RequestBody final Params params) {
		masMtoolCommonService.masMtoolOffLineById(params);;
	}
	//批次扫描检查后查询开工作业
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value = "/test_5", method = RequestMethod.POST)
	public void test_5(@RequestBody final Params params) {
		// These fixed values replace any values the caller sent under the same keys.
		params.setObject("org_code", "PG002");
		params.setObject("mo_code", "MO241009000060");
		params.setObject("team_code", "2342");
		params.setObject("wc_code", "JJ");
		params.setObject("wp_code", "JJ");
		params.setObject("wu_code", "JJ01");
		params.setObject("login_user_code", "admin");
		DataTable curLbs = new DataTable();
		params.setObject("cur_lbs", curLbs);

		// The row is created empty and given its lb_code after it has been added to cur_lbs.
		DataRow row = new DataRowImpl();
		curLbs.add((DataRowImpl) row);
		row.setObject("lb_code","CS2410210011");
		// check runs before searchStartJob on the same params, so the search sees whatever the
		// check wrote there.
		masLbScanCheckService.check(params);
		masJobWorkService.searchStartJob(params);
	}

    public static void main(String[] args) {
		DataRow params = new DataRowImpl();
		// DataTable.class matches the second branch of setCache, so this prints "654321".
		setCache(params, "dts" , "new_dts", DataTable.class);
	}

	/**
	 * clazz is compared with equals against the two class objects. Any other value prints nothing,
	 * and params, dts and newDts are never read.
	 */
	private static void setCache(DataRow params,String dts , String newDts,Object clazz){
    	if (DataRow.class.equals(clazz)) {
			System.out.println("123456");
		}else if(DataTable.class.equals(clazz)) {
			System.out.println("654321");
		}
	}
}
