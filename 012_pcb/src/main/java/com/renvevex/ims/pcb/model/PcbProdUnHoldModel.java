/*
 * Lists the detail rows of active product holds and hands the saving of their release to an
 * injected service. It reads pcb_hold_dt joined to its hold header, material, user, organisation
 * and name views, and exposes the save as a POST endpoint.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbProdUnHoldService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * PcbProdUnHoldModel
 * <p>
 * 暂停明细解除定义（暂停类型为：产品暂停）
 */
@DataModel("pcb/pcbProdUnHold")
public class PcbProdUnHoldModel extends MasterDataModel {

    /**
     * Service that performs the release save; this model itself only defines the query and passes
     * the request through.
     */
    @Autowired
    private PcbProdUnHoldService pcbProdUnHoldService;

    /**
     * 构造函数
     *
     */
    public PcbProdUnHoldModel() {
        // The model code and the table name differ: the model is addressed as pcb_prod_un_hold,
        // while its table is pcb_hold_dt.
        setModelCode("pcb_prod_un_hold");
        setTableName("pcb_hold_dt");
        // The inner join keeps only details that have a hold header, and the where clause limits
        // rows to those still flagged is_hold = 'y' under headers of hold_type 3. Product name and
        // description come from bs_mtrl, so they are empty when no material matches.
        setBaseSelectSql("select \n" +
                "b.hold_code,b.hold_src,b.hold_src_code,a.seq,a.prod_code,c.mtrl_name prod_name,c.mtrl_desc prod_desc,\n" +
                "a.prod_ver,a.org_code,a.hold_cause,a.hold_by,a.hold_date,a.remark,a.updated_by,a.updated_date,a.created_by,a.created_date,a.global_id,\n" +
                "e.org_name,\n" +
                "ims_user.user_name hold_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_hold_dt a \n" +
                "inner join pcb_hold_hd b on a.org_code = b.org_code and a.hold_code = b.hold_code \n" +
                "left join bs_mtrl c on a.org_code = c.org_code and a.prod_code = c.mtrl_code \n" +
                "left join ims_user on a.hold_by = ims_user.user_code\n" +
                "left join ims_org e on a.org_code = e.org_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.is_hold = 'y' and b.hold_type=3");
    }

    /**
     * pcbSaveProdUnHold 保存PCB的产品暂停解除信息
     * @param params params
     * @return result
     */
    @ResponseBody
    @RequestMapping(value = "/pcbSaveProdUnHold", method = RequestMethod.POST)
    public DataRow pcbSaveProdUnHold(@RequestBody Params params) {
        // The request body is passed on as it is, and the row the service returns becomes the
        // response body.
        return this.pcbProdUnHoldService.pcbSaveProdUnHold(params);
    }

}
