/*
 * Saves a process route through BsTpModel.update, with a flow chart in tpstru_info, and checks the
 * station links the model rebuilds in bs_tpstru. setUp creates the route tables and stubs both
 * checkData overloads on the test database's check helper to return a phase with phase_type 1.
 * station writes one shape's customData, and save wraps shapes and connectors into the chart and
 * submits it as an insert. links reads the stored links back as pre->seq strings.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsFixtpMasTable;
import com.renvevex.ims.bs.dbinit.table.BsFixtpTable;
import com.renvevex.ims.bs.dbinit.table.BsTpTable;
import com.renvevex.ims.bs.dbinit.table.BsTpstruTable;
import com.renvevex.ims.bs.dbinit.table.BsTpwpLbtimeTable;
import com.renvevex.ims.bs.dbinit.table.BsTpwpTable;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 工艺流程维护: 按流程图 (站次 shapes 与连线 connectors) 重建 bs_tpwp 与 bs_tpstru;
 * 没有前站的连线以前站序号 0 保存; 同一并行组的站次由 NG 处理站连入时补齐连线
 */
class BsTpModelTest {

    private TestDb db;

    private BsTpModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_tp");
        db.create(new BsTpTable(), new BsTpstruTable(), new BsTpwpTable(), new BsTpwpLbtimeTable(), new BsFixtpTable(), new BsFixtpMasTable(),
                new ImsOrgTable());
        DataRow phase = DataRowImpl.create();
        phase.setInt("phase_type", 1);
        when(db.checkHelper.checkData(anyString(), any(DataRow.class), anyLong())).thenReturn(phase);
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(phase);
        model = db.wireModel(new BsTpModel(), mock(BsPhasePrmService.class));
    }

    @Test
    void linkWithoutPredecessorIsSavedWithPredecessorZero() {
        // The first connector has no pre_tp_seq, so it must be stored as 0->10; the second gives
        // 10->20.
        save(station("W1", 10, "n", null) + "," + station("W2", 20, "n", null),
                "{'customData':{'tp_seq':10,'wp_code':'W1'}},{'customData':{'tp_seq':20,'wp_code':'W2','pre_tp_seq':10,'is_pre_pass':'y'}}");
        assertEquals(List.of("0->10", "10->20"), links());
    }

    @Test
    void stationsWithoutGroupAreNotJoinedToAGroup() {
        // NG is an NG-handling station (is_ngdeal_wp y), and W2 and W3 both carry a null parallel
        // group.
        save(station("NG", 10, "y", null) + "," + station("W2", 20, "n", "'par_wp_grp':null") + ","
                + station("W3", 30, "n", "'par_wp_grp':null"),
                "{'customData':{'tp_seq':20,'wp_code':'W2','pre_tp_seq':10,'is_pre_pass':'y'}}");
        // Only the drawn link exists: with no group, W3 is not added as a partner of W2, and no
        // station gets a group.
        assertEquals(List.of("10->20"), links());
        assertEquals(0, db.jdbc.queryForObject("select count(*) from bs_tpwp where par_wp_grp is not null", Map.of(), Integer.class));
    }

    private void save(final String shapes, final String connectors) {
        DataRow tp = DataRowImpl.create();
        tp.setString("_update_type_", "insert");
        tp.setString("org_code", "001");
        tp.setString("tp_code", "TP1");
        tp.setString("tp_name", "TP1");
        tp.setString("phase_code", "PH");
        // The chart is written with single quotes for readability and turned into JSON double
        // quotes in one replace, so no value may itself contain a quote.
        tp.setString("tpstru_info", ("{'shapes':[" + shapes + "],'connectors':[" + connectors + "]}").replace('\'', '"'));
        DataTable table = new DataTable();
        table.add(tp);
        model.update(table);
    }

    private static String station(final String wpCode, final int tpSeq, final String isNgdealWp, final String extra) {
        // seq and tp_seq get the same number; extra, when given, is appended as further customData
        // fields such as par_wp_grp.
        return "{'customData':{'wp_code':'" + wpCode + "','tp_seq':" + tpSeq + ",'seq':" + tpSeq + ",'is_clct_wp':'n','is_ngdeal_wp':'"
                + isNgdealWp + "','is_bat_exec':'n','is_rex_bat':'n','is_tf_lb':'n','rnd_wp_nu':0,'rnd_wp_de':0,'rnd_ctl_type':0,"
                + "'is_auto_rp':'n','bat_qc_rnd_type':1,'rnd_wp_type':100,'cl_lev_type':0,'lbwp_dpart_type':0,'is_retest':'n',"
                + "'is_rnd_wp_type':1" + (extra == null ? "" : "," + extra) + "}}";
    }

    private List<String> links() {
        // The ::int casts make the numbers print as whole numbers so they match the expected
        // strings.
        return db.jdbc.queryForList("select pre_tp_seq::int||'->'||tp_seq::int from bs_tpstru order by pre_tp_seq, tp_seq", Map.of(),
                String.class);
    }
}
