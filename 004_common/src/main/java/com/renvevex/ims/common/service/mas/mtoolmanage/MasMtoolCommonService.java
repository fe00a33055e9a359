/*
 * Wraps the tool up-line and down-line services. Each public operation runs the matching check
 * call and then the save call on the same params row, so the check step always sees params before
 * anything is saved. Tools can be taken down one record at a time or by order.
 */
package com.renvevex.ims.common.service.mas.mtoolmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 治具管理公共业务
 */
public class MasMtoolCommonService extends BaseService {

    @Autowired
    private MasMtoolUpService masMtoolUpService;

    @Autowired
    private MasMtoolDownService masMtoolDownService;

    /**
     * 治具上线
     * @param params 参数
     */
    public void masMtoolOnLine(DataRow params) {
        // 校验参数
        masMtoolUpService.checkMesMtoolOnLine(params);

        // 保存数据
        masMtoolUpService.saveMtoolUp(params);
    }

    /**
     * 下线
     * @param params
     */
    public void masMtoolOffLineById(DataRow params){
        // 校验
        masMtoolDownService.checkMtoolDown(params);

        // 保存
        masMtoolDownService.saveMtoolDown(params);
    }

    /**
     * 按工单下线
     * @param params
     */
    public void masMtoolOffLineByMo(DataRow params){
        masMtoolDownService.checkMesMtoolOffLineMo(params);

        // 保存
        masMtoolDownService.saveMesMtoolOffLineMo(params);
    }
}
