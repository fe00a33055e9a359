/*
 * Provides the work-order job endpoints under mas/masMoJobManage, both driven by an integer type
 * in the body. Each endpoint calls MasMoJobService for a known type and then returns the very
 * Params object it received. Whatever reaches the caller is therefore what the service calls left
 * in that object.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.common.service.mas.prodmanage.MasMoChangeLineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoLbChangeMoService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masMoJobManage")
public class MasMoJobManageController extends BaseController {

    @Autowired
    private MesMoLbChangeMoService mesMoLbChangeMoService;

    @Autowired
    private MasInvestService masInvestService;

    @Autowired
    private MasMoChangeLineService masMoChangeLineService;

    @Autowired
    private MesPdaTranMtrlQdVoService mesPdaTranMtrlQdVoService;

    @Autowired
    private MesPdaTranMtrlQdByMtrlVoService mesPdaTranMtrlQdByMtrlVoService;

    @Autowired
    private MasInvestNoMtrlLocService masInvestNoMtrlLocService;

    @Autowired
    private AuthorityHelper authorityHelper;

    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    @Autowired
    private MasMoJobService masMoJobService;

    /**
     * 设备管理-工单作业
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {

        // The type field selects the query. For example, a body with type 2 runs
        // checkBatchMoJobData, and any value other than 1, 2 or 3 returns the body unchanged.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                masMoJobService.checkMoTeamData(params);
                break;
            case 2:
                masMoJobService.checkBatchMoJobData(params);
                break;
            case 3:
                masMoJobService.getMasMoJobDts(params);
                break;
            default: break;
        }

        // The service calls' own return values are not used; the request object doubles as the
        // response.
        return params;
    }

    /**
     * 设备管理-工单作业
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/updates", method = RequestMethod.POST)
    public DataRow saveJob(@RequestBody final Params params) {

        // Only type 1 does any work; any other value returns the body untouched.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                // createMasMoJob runs before saveCreateMasMoJob on the same params, so the save
                // step sees any values the create step wrote into them.
                masMoJobService.createMasMoJob(params);
                masMoJobService.saveCreateMasMoJob(params);
                break;
            default: break;
        }

        return params;
    }






}
