/*
 * Handles mtool up and mtool down requests under mes/mesMtoolManage, and lists and posts unposted
 * work-order process rows. The up and down handlers each give their service a new empty row and
 * return whatever that service returns. getMoWpList reads back the table the service stores under
 * dts in params. setMoWpList calls mtoolPostUp and then saveMtoolPostUp on the same params. No
 * handler here calls a permission check.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolUpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtoolDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtoolUpVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 刀具上机下机接口
 */
@RestController
@RequestMapping("mes/mesMtoolManage")
public class MesMtoolManageController extends BaseController {

    @Autowired
    private MesPdaMtoolUpVoService mesPdaMtoolUpVoService;
    @Autowired
    private MesPdaMtoolDownVoService mesPdaMtoolDownVoService;
    /**
     * Named mesMtoolService but typed MesMtoolUpService; it backs both work-order process
     * endpoints.
     */
    @Autowired
    private MesMtoolUpService mesMtoolService;

    /**
     * 刀具上机
     * @param params
     * @return
     */
    @RequestMapping(value = "/mtoolUp", method = RequestMethod.POST)
    public DataRow mtoolUp(@RequestBody final Params params){
        // The new empty row serves as the service's output holder.
        DataRow result = DataRowImpl.create();
        return mesPdaMtoolUpVoService.mtoolUp(params,result);
    }
    /**
     * 刀具下机
     * @param params
     * @return
     */
    @RequestMapping(value = "/mtoolDown", method = RequestMethod.POST)
    public DataRow mtoolDown(@RequestBody final Params params){
        // As in mtoolUp, a new empty row is passed for the service to fill.
        DataRow result = DataRowImpl.create();
        return mesPdaMtoolDownVoService.mtoolDown(params,result);
    }

	/**
	 * 加载未过账工单工序数据
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getMoWpList", method = RequestMethod.POST)
	public DataTable getMoWpList(@RequestBody final Params params) {
		// The service stores its table under dts in params.
		this.mesMtoolService.getMoWpList(params);
		return params.getObject("dts",DataTable.class);
	}

	/**
	 * 过账工单工序
	 *
	 * @param params
	 */
	@ResponseBody
	@RequestMapping(value = "/setMoWpList", method = RequestMethod.POST)
	public void setMoWpList(@RequestBody final Params params) {
		// mtoolPostUp runs first on the same params, so whatever it records there is visible to
		// saveMtoolPostUp; the response body is empty.
		this.mesMtoolService.mtoolPostUp(params);
		this.mesMtoolService.saveMtoolPostUp(params);
	}


}
