/*
 * Covers two parts of the IOT pass-station handling: a message whose id is already stored is not
 * stored again, and a packing device's scan of a group code plus label resolves the label's order
 * and product. One database is built before all tests with device, work position, label, order and
 * product rows and one stored message. The check helper is stubbed to read bs_iot_data by
 * organisation and message id. Each test wires a fresh service onto that shared database.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsIotDataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MES IOT过站: 重发报文与包装/转移设备的分组条码
 */
class MesIotCommonServiceTest {

    /**
     * Created once and shared by both tests, so rows persist between them. The second test uses
     * message id M2 so it does not collide with the stored M1.
     */
    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_a_mes_iot_common");
        db.create(new BsIotDataTable());
        // Device D1 maps to IOT code IOT1 and work position WP1. Label LB1 of order MO1 is in
        // group G1 with quantity 5, and MO1 makes product P1.
        db.exec(
                "create table bs_dev (org_code varchar(20), dev_code varchar(60), dev_name varchar(60), iot_dev_code varchar(60))",
                "create table bs_dev_wp (org_code varchar(20), dev_code varchar(60), wp_code varchar(60), wu_code varchar(60))",
                "create table mes_mo_lb (global_id varchar(40), org_code varchar(20), mo_code varchar(60), lb_code varchar(60),"
                        + " lb_grp varchar(60), lb_qty numeric, created_date timestamp default now())",
                "create table bs_mo (org_code varchar(20), mo_code varchar(60), prod_code varchar(60), cal_res_type int)",
                "create table vi_bs_prod (org_code varchar(20), prod_code varchar(60), prod_name varchar(60), prod_desc varchar(60))",
                "insert into bs_dev values ('O1', 'D1', 'D1', 'IOT1')",
                "insert into bs_dev_wp values ('O1', 'D1', 'WP1', 'WU1')",
                "insert into mes_mo_lb values ('1', 'O1', 'MO1', 'LB1', 'G1', 5)",
                "insert into bs_mo values ('O1', 'MO1', 'P1', 1)");
        // M1 is stored with iotd_stat 1 for the resend test. The stub that follows answers
        // bs_iot_data lookups with 0 as the third argument by running a real select, using the
        // caller's row as the named parameters.
        db.insert("bs_iot_data", Map.of("iot_id", "M1", "org_code", "O1", "iot_dev_code", "IOT1", "iotd_stat", 1));
        // 报文编号已存在时取回已存的记录
        when(db.checkHelper.checkData(eq("bs_iot_data"), any(DataRow.class), eq(0L))).thenAnswer(inv -> db.masterDaoHelper()
                .selectOne("select * from bs_iot_data where org_code = :org_code and iot_id = :iot_id", inv.getArgument(1)));
    }

    /**
     * Every message comes from IOT1 in O1 with type content and device type PACK, which matches
     * the seeded device. Only the id and body vary.
     */
    private static BaseMessage<Map<String, Object>> message(String id, Map<String, Object> body) {
        BaseMessage<Map<String, Object>> message = new BaseMessage<>(id, "IOT1", body, null);
        message.setOrgCode("O1");
        message.setType("content");
        message.setDeviceType("PACK");
        return message;
    }

    /** 重发已存(状态1)的报文: 返回已存记录, 不再重复插入 */
    @Test
    void resentMessageIsNotStoredAgain() {
        MesIotCommonService service = db.wire(new MesIotCommonService());

        // The empty body is enough, because the stored M1 is found by id.
        DataRow result = service.iotCheckLbWp(message("M1", Map.of()), false);

        // The result row supplies the select's parameters. A count of 1 means the row inserted
        // during setup is still the only one.
        assertEquals(1, db.masterDaoHelper().select("select * from bs_iot_data where iot_id = 'M1'", result).size());
    }

    /** 包装设备只扫一组(条码LB1 + 分组码G1): 工单取条码所在工单 */
    @Test
    void groupedLabelKeepsItsOrder() {
        MesIotCommonService service = db.wire(new MesIotCommonService());
        // The one source check pairs group code G1 as barCode with label LB1 as pcbBarCode, and
        // there are no target checks.
        Map<String, Object> body = Map.of("sourceChecks", List.of(Map.of("barCode", "G1", "pcbBarCode", "LB1")),
                "targetChecks", List.of());

        DataRow result = service.checkIotLbData(message("M2", body));

        // The service puts the bs_iot_data row into its result. Its mo_code and prod_code come
        // from mes_mo_lb (LB1 in MO1) and bs_mo (MO1 makes P1).
        DataRow bsIotData = result.getObject("bs_iot_data", DataRow.class);
        assertEquals("MO1", bsIotData.getString("mo_code"));
        assertEquals("P1", bsIotData.getString("prod_code"));
    }
}
