/*
 * Exposes two POST endpoints under mas/masMtoolManage, mtoolUp and mtoolDown, each handing the
 * JSON Params body and a DataRow from DataRowImpl.create() to its own service
 * (MasPdaMtoolUpVoService or MasPdaMtoolDownVoService) and returning that service's DataRow. The
 * controller holds no state and validates nothing, so the rules for both operations live in the
 * services.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtoolDownVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtoolUpVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能描述: PDA设备上下架
 */
@RestController
@RequestMapping("mas/masMtoolManage")
public class MasMtoolManageController extends BaseController {
    @Autowired
    private MasPdaMtoolUpVoService masPdaMtoolUpVoService;
    @Autowired
    private MasPdaMtoolDownVoService masPdaMtoolDownVoService;

    @RequestMapping(value="/mtoolUp", method=RequestMethod.POST)
    public DataRow mtoolUp(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMtoolUpVoService.mtoolUp(params, result);
    }

    /**
     * Down is wired to its own service, separate from up, so the two can change independently; the
     * controller neither pairs the calls nor enforces an order between them.
     */
    @RequestMapping(value="/mtoolDown", method=RequestMethod.POST)
    public DataRow mtoolDown(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        return masPdaMtoolDownVoService.mtoolDown(params, result);
    }
}
