/*
 * Provides the PDA endpoints for disassembly and material change on work orders, split into a
 * by-set flow keyed by LPN and a by-material flow. Step endpoints create a new empty DataRowImpl
 * per request, hand it to a view service along with the body, and return whatever that service
 * returns. List endpoints return the row built by the matching common change service. The injected
 * services are shared across requests, while each result row belongs to a single call.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.disassymanage.MasMtrlChangeByLpnService;
import com.renvevex.ims.common.service.mas.disassymanage.MasMtrlChangeByMtrlService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaDisassyByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDisassyByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlChangeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlChangeByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masDisassyManage")
public class MasDisassyManageController extends BaseController {

    @Autowired
    private MasPdaDisassyByLpnVoService masPdaDisassyByLpnVoService;

    @Autowired
    private MasMtrlChangeByLpnService masMtrlChangeByLpnService;

    @Autowired
    private MasPdaDisassyByMtrlVoService masPdaDisassyByMtrlVoService;

    @Autowired
    private MasPdaMtrlChangeByLpnVoService masPdaMtrlChangeByLpnVoService;

    @Autowired
    private MasPdaMtrlChangeByMtrlVoService masPdaMtrlChangeByMtrlVoService;

    @Autowired
    private MasMtrlChangeByMtrlService masMtrlChangeByMtrlService;


    /**
     * 工单-按套拆卸及物料变更-料号变更
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/masPdaMtrlChangeByLpn", method = RequestMethod.POST)
    public DataRow masPdaMtrlChangeByLpn(@RequestBody final Params params) {

        // A new row per request keeps the results of concurrent calls apart; the same pattern
        // repeats in the other step endpoints.
        DataRow result = DataRowImpl.create();

        // The response is the service's return value, which is not necessarily the row created
        // above.
        return masPdaMtrlChangeByLpnVoService.getPdaHtmlVoByStepByLpn(params, result);

    }

    /**
     * 工单-按套拆卸及物料变更-料号变更-扫码后查看列表
     *
     * @param params
     * @return
     */
    @PostMapping("/getPdaMtrlBeList")
    public DataRow getPdaMtrlBeList(@RequestBody final Params params) {

        // No result row is created here; the list row comes entirely from the LPN change service.
        DataRow result = masMtrlChangeByLpnService.getPdaMtrlBeList(params);

        return result;

    }

    /**
     * 工单-按料件拆卸及物料变更-料件变更
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/masPdaMtrlChangeByMtrl", method = RequestMethod.POST)
    public DataRow masPdaMtrlChangeByMtrl(@RequestBody final Params params) {

        // Mirrors masPdaMtrlChangeByLpn, but goes through the material-based view service and its
        // getPdaHtmlVoByStepByMtrl method.
        DataRow result = DataRowImpl.create();

        return masPdaMtrlChangeByMtrlVoService.getPdaHtmlVoByStepByMtrl(params, result);

    }

    /**
     * 工单-按料件拆卸及物料变更-料件变更-扫码后查看列表
     *
     * @param params
     * @return
     */
    @PostMapping("/getPdaMtrlBeByMtrlList")
    public DataRow getPdaMtrlBeByMtrlList(@RequestBody final Params params) {

        // Uses the material-based change service, the counterpart of getPdaMtrlBeList in the
        // by-LPN flow.
        DataRow result = masMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);

        return result;

    }

    /**
     * 工单-按套拆卸及物料变更-拆卸
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDisassyByLpn", method = RequestMethod.POST)
    public DataRow pdaDisassyByLpn(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        // Disassembly by LPN runs through a different view service from the LPN material change
        // above, though both take the same body and a fresh row.
        return masPdaDisassyByLpnVoService.disassyByLpn(params, result);

    }

    /**
     * 工单-按料件拆卸及物料变更-拆卸
     *
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaDisassyByMtrl", method = RequestMethod.POST)
    public DataRow pdaDisassyByMtrl(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        return masPdaDisassyByMtrlVoService.disassyByMtrl(params, result);

    }

}
