/*
 * Takes fed material offline from a scanned code held in am_code. When am_code matches a bs_mtrl
 * row it is treated as a material code; otherwise it is treated as a lot number.
 * getMesMoMtrlIdList selects the order's load rows with ld_stat 1 within a date window around
 * server time and places them under wait_feed_list. checkMtrlCode asserts that this list is not
 * empty. save then takes the first listed row's lpn_id and runs mesLpnOfflineService's offline
 * check and then its offline save with atype 2.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesOfflineByMtrlService extends BaseService {

    /**
     * Key under which load rows pass between getMesMoMtrlIdList, checkMtrlCode, save and
     * getWpMoMtrlId.
     */
    public static final String WAIT_FEED_LIST = "wait_feed_list";
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * 扫码物料编码
     */
    public void checkMtrlCode(DataRow inParams) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(inParams, "org_code", 3L, String.class);
        String moCode = this.checkHelper.checkParamsAndGetValue(inParams, "mo_code", 3L, String.class);
        String amCode = this.checkHelper.checkParamsAndGetValue(inParams, "am_code", 3L, String.class);

        // The error label defaults to the lot-number column and switches to the material-code
        // column only when am_code is a known material, so the message names what was scanned.
        String columnName = this.messageHelper.get("column.lotno");

        DataRow bsMtrl = this.getBsMtrl(orgCode, amCode);
        boolean mtrlBool = (bsMtrl != null);
        if (mtrlBool) {
            this.checkHelper.checkData("bs_mtrl", bsMtrl, 524297L);
            columnName = this.messageHelper.get("column.mtrl_code");
        }
        DataRow moMtrlId = this.getMesMoMtrlIdList(inParams);
        DataTable moMtrlIdTable = moMtrlId.getObject(WAIT_FEED_LIST, DataTable.class);
        // An empty result raises mes.msg.0496, built from the label, the scanned code and the
        // order code.
        BusinessAssertion.isTrue(moMtrlIdTable.isNotEmpty(), this.messageHelper.getAsFormat("mes.msg.0496", new Object[]{columnName, amCode, moCode}));
    }

    /**
     * Returns a new row holding the query result under wait_feed_list. As side effects it writes
     * start_date and end_date into inParams, and it can also write wait_feed_list there.
     */
    public DataRow getMesMoMtrlIdList(DataRow inParams) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(inParams, "org_code", 3L, String.class);
        // mo_code is only validated here; the query reads it from inParams by name.
        this.checkHelper.checkParamsAndGetValue(inParams, "mo_code", 3L, String.class);
        String amCode = this.checkHelper.checkParamsAndGetValue(inParams, "am_code", 3L, String.class);

        StringBuilder sql = new StringBuilder("select a.ld_inc,a.mtrl_code,b.lotno,b.sku_code,a.ld_qty,a.remain_qty,a.wp_code,a.lpn_id,d.mtrl_name,\n" +
                "d.mtrl_desc,a.mo_code,b.dev_code,b.main_code,b.pos_code,b.org_code\n" +
                "from mes_mo_mtrl_ld a \n" +
                " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc\n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3)\n" +
                " left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code\n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.ld_stat=1 \n" +
                "  and a.ld_date between :start_date and :end_date \n");
        // This repeats checkMtrlCode's lookup to pick the filter column: a.mtrl_code when am_code
        // is a material, b.lotno otherwise. The inner join on bs_mtrl c keeps only materials with
        // mg_type 2 or 3.
        DataRow bsMtrl = this.getBsMtrl(orgCode, amCode);
        if (bsMtrl != null) {
            sql.append("and a.mtrl_code=:am_code \n");
        } else {
            sql.append("and b.lotno=:am_code \n");
        }
        // These dates bound ld_date, from CoreUtils.beforeOfDay(now, 180) to afterOfDay(now, 1).
        inParams.setDate("start_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        inParams.setDate("end_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));

        DataTable dataTable = this.masterDaoHelper.select(sql.toString(), inParams);
        DataRow result = DataRowImpl.create();
        result.setObject(WAIT_FEED_LIST, dataTable);
        // Only a single-row result is copied back into inParams, so a later save on the same row
        // finds wait_feed_list only when exactly one load row matched.
        if (dataTable.size() == 1) {
            inParams.setObject(WAIT_FEED_LIST, dataTable);
        }
        return result;
    }

    /**
     * Sets pl_code in params from the order's bs_mo_sched row only when that row exists and has a
     * non-empty pl_code; otherwise params is left unchanged.
     */
    public void getBsMoSched(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

        DataRow whereRow = DataRowImpl.create();
        whereRow.setString("org_code", params.getString("org_code"));
        whereRow.setString("mo_code", params.getString("mo_code"));
        DataRow dsMoSched = this.checkHelper.checkData("bs_mo_sched", whereRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code", dsMoSched.getString("pl_code"));
        }
    }

    //校检并获得单据等信息
    public void checkBeforeSave(DataRow params) {
        this.checkMtrlCode(params);
    }

    /**
     * Only the first wait_feed_list row is used. Its lpn_id, together with org_code and atype 2,
     * goes through checkLpnOffline and then saveLpnOffline, and both calls share one result row.
     */
    @MasterTransactional
    public void save(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "am_code", WAIT_FEED_LIST}, 3L);
        DataTable waitFeedList = params.getObject("wait_feed_list", DataTable.class);
        DataRow dataRow = waitFeedList.get(0);
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code", params.getObject("org_code"));
        lpnRow.setObject("alpn_id", dataRow.getObject("lpn_id"));
        lpnRow.setObject("atype", 2);
        DataRow result = DataRowImpl.create();
        this.mesLpnOfflineService.checkLpnOffline(lpnRow, result);
        this.mesLpnOfflineService.saveLpnOffline(lpnRow, result);
    }


    /**
     * The first wait_feed_list row serves as the query parameters, so it must carry org_code,
     * mo_code, wp_code, dev_code, pos_code and main_code, as the rows from getMesMoMtrlIdList do.
     * Active loads come back ordered by ld_inc, oldest first.
     */
    public DataTable getWpMoMtrlId(DataRow params) {
        DataTable waitFeedList = params.getObject("wait_feed_list", DataTable.class);
        DataRow dataRow = waitFeedList.get(0);
        String sql = "select org_code,lpn_id from mes_mo_mtrl_ld \n" +
                "where org_code = :org_code and mo_code = :mo_code and wp_code = :wp_code \n" +
                "and dev_code =:dev_code and pos_code =:pos_code and main_code =:main_code \n" +
                "and ld_stat =1 order by ld_inc asc";
        return this.masterDaoHelper.select(sql, dataRow);
    }


    /**
     * Callers treat a null return as meaning the code is not a material.
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return this.checkHelper.checkData("bs_mtrl", p, 0L);
    }
}
