/*
 * By-material counterpart of the whole-pack barcode service: the same third-step flow and
 * conditional order check, with the compared material types overridden.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 小批量齐套备料-整包-供用户选择做的 按物料
 */
public class MasMoMpForMasWholeByMtrlService extends BaseMasMoMpForMasWholeService {

    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        //设定默认备料状态
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // By default, states 0, 1 and 3 are shown.
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        //将工步改为默认全部
        setSelectTableThirdAttr(tableParams);
        //check是否选择的工单和之前的是同一个主工单
        //check_mo配套的 wo配套的工单 如果4阶段 原材料 选择的是mo  多mo齐套 过滤bs_mo_wo
        if ("n".equals(getStringOrDefaultBlank(params, "check_mo"))) {
            // Only check_mo equal to "n" triggers the check; other values go straight to the
            // query.
            checkStepSelectMoCode(tableParams);
        }

        return getMpMnMtrlDtTableForMasMoWholeMp(tableParams);
    }

    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }
}
