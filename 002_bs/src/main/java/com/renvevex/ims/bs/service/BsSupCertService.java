/*
 * Changes a supplier's authe_state and records who changed it and when. bsSupRcClose writes state
 * 2 and supCert writes state 0. Each first calls checkStatNot with its target state, then builds
 * an update row through BsUtils.setOldColumnCodeAndValueFromRowOrOld. It updates bs_sup, then
 * inserts an ims log row whose log_data is that same update row, all within one
 * MasterTransactional method.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsSupCertService {

    @Autowired
    private BsService bsService;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private UuidHelper uuidHelper;

    @MasterTransactional
    public void bsSupRcClose(DataRow p) {
        checkHelper.checkStatNot(p, "sup_code", "authe_state", 2);
        DataRowImpl d = new DataRowImpl();
        // The key and the three columns overwritten just below are handed to the helper before
        // their new values are set.
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(d, p, new String[]{"sup_code", "authe_state", "authe_man", "authe_date"});
        d.setInt("authe_state", 2);
        d.setString("authe_man", requestHelper.getUser().getUserCode());
        d.setDate("authe_date", masterDaoHelper.getServerDateTime());
        DataRow m = new DataRowImpl();
        m.setString("log_type", "m");
        m.setString("doc_code", p.getString("sup_code"));
        m.setObject("log_data", d);
        // The update runs before the log insert, and the log stores d itself, so log_data holds
        // exactly the values written.
        masterDaoHelper.updateTable("bs_sup", d);
        masterDaoHelper.insertImsLog(m);
    }

    @MasterTransactional
    public void supCert(DataRow p) {
        // Same sequence as bsSupRcClose, with 0 as both the checked and the written state.
        checkHelper.checkStatNot(p, "sup_code", "authe_state", 0);
        DataRowImpl d = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(d, p, new String[]{"sup_code", "authe_state", "authe_man", "authe_date"});
        d.setInt("authe_state", 0);
        d.setString("authe_man", requestHelper.getUser().getUserCode());
        d.setDate("authe_date", masterDaoHelper.getServerDateTime());
        DataRow m = new DataRowImpl();
        m.setString("log_type", "m");
        m.setString("doc_code", p.getString("sup_code"));
        m.setObject("log_data", d);
        masterDaoHelper.updateTable("bs_sup", d);
        masterDaoHelper.insertImsLog(m);
    }
}
