/*
 * Tests BsCodeHdInternalService.internalCreateCode on bs_code_hd and bs_code_dt. Collaborators are
 * set by reflection: checkHelper.checkData reads the rule row from bs_code_hd, and bsOrgPrmService
 * gives a block size of 2 through gp0001. The tests check consecutive numbers under the MO rule,
 * numbering per org across a server-date change under MOO, and the error when a number outgrows
 * sn_bit.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsCodeDtTable;
import com.renvevex.ims.bs.dbinit.table.BsCodeHdTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按编码规则生成流水号：前缀 + 日期 + 定长流水，每次补充时在 bs_code_dt 预留一段号码。
 */
class BsCodeHdInternalServiceTest {

    private TestDb db;

    private BsCodeHdInternalService service;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_code");
        db.create(new BsCodeHdTable(), new BsCodeDtTable());
        // Rule MO: prefix MO, a 3-digit sequence, and rule_data that puts the prefix before the
        // YYMMDD date part.
        db.exec("insert into bs_code_hd (global_id, dn_rule_code, dn_rule_name, prefix, sn_bit, sn_bit_type, date_bit_type, rule_data, is_valid) "
                + "values ('g1', 'MO', 'mo', 'MO', 3, 1, 1, '[\"prefix\",\"YYMMDD\"]', 'y')");
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // checkData is answered by reading the rule row from bs_code_hd by its dn_rule_code.
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_code_hd where dn_rule_code = :dn_rule_code", (DataRow) inv.getArgument(0)));
        BsOrgPrmService bsOrgPrmService = mock(BsOrgPrmService.class);
        // gp0001 = 2 is the number of codes reserved each time the service refills its block.
        when(bsOrgPrmService.getInt("gp0001", true)).thenReturn(2);
        service = new BsCodeHdInternalService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(service, "checkHelper", db.checkHelper);
        ReflectionTestUtils.setField(service, "messageHelper", db.messageHelper);
        ReflectionTestUtils.setField(service, "bsOrgPrmService", bsOrgPrmService);
    }

    private String next() {
        DataRow params = DataRowImpl.create();
        params.setString("dn_rule_code", "MO");
        return service.internalCreateCode(params);
    }

    @Test
    void codesFollowTheRuleAndReserveBlocks() {
        // The date part is parsed as an integer, which drops any leading zero. The expected prefix
        // is built the same way, and the seeded combination key in the last test is built the same
        // way too.
        String prefix = "MO" + Integer.parseInt(new SimpleDateFormat("yyMMdd").format(new Date()));
        assertEquals(prefix + "001", next());
        assertEquals(prefix + "002", next());
        assertEquals(prefix + "003", next());
        // 每次补充预留 gp0001 个号码，库中记的是已预留的最大号
        assertEquals(4L, db.jdbc.queryForObject("select sn_max_value from bs_code_dt where dn_rule_code = 'MO'",
                Collections.emptyMap(), Long.class));
    }

    @Test
    void afterADayChangeEveryOrgGetsCodesOfTheNewDay() {
        // Rule MOO adds org_code between the prefix and the date.
        db.exec("insert into bs_code_hd (global_id, dn_rule_code, dn_rule_name, prefix, sn_bit, sn_bit_type, date_bit_type, rule_data, is_valid) "
                + "values ('g3', 'MOO', 'mo', 'MO', 3, 1, 1, '[\"prefix\",\"org_code\",\"YYMMDD\"]', 'y')");
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // Lookups without dn_rule_code get an empty row, so only rule lookups reach bs_code_hd.
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> ((DataRow) inv.getArgument(0)).exists("dn_rule_code")
                ? masterDaoHelper.selectOne("select * from bs_code_hd where dn_rule_code = :dn_rule_code", (DataRow) inv.getArgument(0))
                : DataRowImpl.create());
        // 服务器日期由测试给出: 先是昨天, 再是今天
        Date today = new Date();
        // The server date starts at the current time minus 24 hours.
        AtomicReference<Date> serverDate = new AtomicReference<>(new Date(today.getTime() - 24L * 3600 * 1000));
        // The spy replaces only getServerDateTime; all other queries still reach the real helper.
        MasterDaoHelper clock = spy(masterDaoHelper);
        doAnswer(inv -> serverDate.get()).when(clock).getServerDateTime();
        ReflectionTestUtils.setField(service, "masterDaoHelper", clock);
        String yesterday = Integer.toString(Integer.parseInt(new SimpleDateFormat("yyMMdd").format(serverDate.get())));
        String day = Integer.toString(Integer.parseInt(new SimpleDateFormat("yyMMdd").format(today)));

        // Orgs A and B each start at 001 on the same day, so the sequence is kept per org.
        assertEquals("MOA" + yesterday + "001", next("A"));
        assertEquals("MOB" + yesterday + "001", next("B"));
        // After the date moves to today, both orgs start again at 001 under the new date part.
        serverDate.set(today);
        assertEquals("MOA" + day + "001", next("A"));
        assertEquals("MOB" + day + "001", next("B"));
    }

    private String next(final String orgCode) {
        DataRow params = DataRowImpl.create();
        params.setString("dn_rule_code", "MOO");
        params.setString("org_code", orgCode);
        return service.internalCreateCode(params);
    }

    @Test
    void numberWiderThanSnBitFails() {
        // With sn_bit 1, the sequence may have only one digit.
        db.exec("update bs_code_hd set sn_bit = 1");
        // This seeds today's MO combination with 9 already reserved, so the next number would be
        // 10. Ten has two digits, more than sn_bit 1 allows, so the call must throw.
        db.exec("insert into bs_code_dt (global_id, dn_rule_code, comb_md5, sn_max_value) select 'g2', 'MO', md5('MO' || "
                + "cast(cast(to_char(current_date, 'YYMMDD') as integer) as varchar)), 9");
        assertThrows(BusinessException.class, this::next);
    }
}
