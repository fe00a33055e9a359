/*
 * Brings job-code posts online, and takes them offline for a single job, for a work order, or for
 * a process scope, handing the checks and saves to MesPostService. Each offline path first
 * requires the a-prefixed org code plus either the em or the mo code, then strips the a prefix
 * from a fixed key list. It then passes the params and one fresh row to a check call followed by
 * the matching save call, so anything the check puts in that row reaches the save.
 */
package com.renvevex.ims.common.service.mes.postmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPostCommonService extends BaseService {
    @Autowired
    private MesPostService mesPostService;

    /**
     * 上线：校验后保存
     */
    public void mesPostOnLine(DataRow params) {
        // The online check is called before the save, on the same params row.
        mesPostService.checkMesPostOnLine(params);
        mesPostService.saveMesPostOnLine(params);
    }

    /**
     * 作业码下线
     */
    public void mesPostOffLineById(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "aem_code"}, 3L);
        // Keys are checked with their a prefix and then renamed, so the check and save calls below
        // see org_code, em_code and the rest without it.
        params = checkMesPostLdDown(params);

        DataRow row = DataRowImpl.create();
        // The same empty row object goes to both calls, so values the check writes into it are
        // visible to the save.
        mesPostService.checkForEmDown(params, row);
        mesPostService.saveForEmDowm(params, row);
    }

    /**
     * 工单关联作业下线
     */
    public void mesPostOffLineByMo(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
        params = checkMesPostLdDown(params);
        // Batch offline defaults to y only when the caller left it absent or empty; an explicit
        // value is kept, and the key is the unprefixed one because renaming already ran.
        if (params.notExistsOrIsEmpty("post_batch_down")) {
            params.setString("post_batch_down", "y");
        }

        DataRow row = DataRowImpl.create();
        mesPostService.checkForEmPostBatchDown(params, row);
        mesPostService.saveForEmPostBatchDown(params, row);
    }

    /**
     * 工序范围下线
     */
    public void mesPostOffLineByScope(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
        params = checkMesPostLdDown(params);
        // Same default as the work-order path; both paths end in the same batch check and save.
        if (params.notExistsOrIsEmpty("post_batch_down")) {
            params.setString("post_batch_down", "y");
        }

        DataRow row = DataRowImpl.create();
        mesPostService.checkForEmPostBatchDown(params, row);
        mesPostService.saveForEmPostBatchDown(params, row);
    }

    /**
     * 去掉参数名的a前缀
     */
    private DataRow checkMesPostLdDown(DataRow params) {
        String[] aKeys = new String[]{"org_code", "em_code", "mo_code", "wp_code", "wu_code", "tf_code", "tf_user",
            "post_deal_type",
            "mes_mo_post_lds", "is_prog_wp", "post_batch_down"};
        return BsUtils.removeColumnCodePrefixA(params, aKeys);
    }
}
