/*
 * Checks two parts of barcode tracing. bsGetTree is fed by a mocked select that answers two query
 * shapes by lb_code: the forward query on m.lb_code and the backward query on tflb.new_lb_code.
 * The tree for X, which has the two parents P1 and P2, must hold exactly O, P1, P2 and X, with no
 * sibling S1 or S2. setLbIsRc runs with a red-card service that always throws, and both labels of
 * one order must count as errors.
 */
package com.renvevex.ims.mes.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 条码追溯: 多母条码时左递归从所查条码开始; 红牌失败按条码计数
 */
class MesBlRetrospectQueryModelTest {

    @Test
    void treeOfLabelWithTwoParentsHoldsNoSiblingOfEitherParent() {
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        // X 转入 P1 和 P2; S1、S2 分别是 P1、P2 的另一旧条码; O 是 X 的旧条码
        when(dao.select(anyString(), any(DataRow.class))).thenAnswer(inv -> {
            String sql = inv.getArgument(0);
            String lb = ((DataRow) inv.getArgument(1)).getString("lb_code");
            DataTable t = new DataTable();
            // Forward query: X returns two parent rows, P1 and P2. Any other label returns one
            // row: a P label has no parent, O has parent X, and an S label maps to the P with the
            // same digit, e.g. S1 to P1.
            if (sql.contains("m.lb_code=:lb_code")) {
                if ("X".equals(lb)) {
                    t.add(row("X", "P1"));
                    t.add(row("X", "P2"));
                } else {
                    t.add(row(lb, lb.startsWith("P") ? null : "O".equals(lb) ? "X" : "P" + lb.substring(1)));
                }
            } else if (sql.contains("tflb.new_lb_code=:lb_code")) {
                if ("X".equals(lb)) {
                    t.add(row("O", "X"));
                } else if (lb.startsWith("P")) {
                    t.add(row("X", lb));
                    t.add(row("S" + lb.substring(1), lb));
                }
            }
            return t;
        });
        MesBlRetrospectQueryModel model = new MesBlRetrospectQueryModel();
        ReflectionTestUtils.setField(model, "masterDaoHelper", dao);
        Params params = new Params();
        params.setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "X");

        // The tree is asked for from label X in org O1 and order MO1.
        DataTable tree = model.bsGetTree(params);

        // Both sides are TreeSets, so row order and repeated labels do not affect the comparison.
        assertEquals(new TreeSet<>(Arrays.asList("O", "P1", "P2", "X")),
                tree.getRows().stream().map(r -> r.getString("lb_code")).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void redCardOnTwoLabelsOfAFailingOrderCountsBothLabelsAsErrors() {
        BsRcService bsRcService = mock(BsRcService.class);
        // Every setLbIsRc call throws, whatever the label.
        doThrow(new SystemException("x")).when(bsRcService).setLbIsRc(any(DataRow.class), any(DataTable.class));
        MesBlRetrospectQueryModel model = new MesBlRetrospectQueryModel();
        ReflectionTestUtils.setField(model, "bsRcService", bsRcService);
        ReflectionTestUtils.setField(model, "messageHelper", mock(MessageHelper.class));
        // L1 and L2 share org O1 and order MO1.
        DataTable labels = new DataTable();
        labels.add(DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "L1"));
        labels.add(DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "L2"));
        Params params = new Params();
        params.setObject("data_table", labels);

        DataRow result = model.setLbIsRc(params);

        // Two errors and no successes: the failure is counted per label, not once per order.
        assertEquals(2, result.getInt("total_error_count"));
        assertEquals(0, result.getInt("total_success_count"));
    }

    /**
     * Builds a trace row with is_main_lb_code set to y; the parent may be null.
     */
    private static DataRow row(final String lbCode, final String parentLbCode) {
        return DataRowImpl.create().setString("lb_code", lbCode).setString("parent_lb_code", parentLbCode)
                .setString("is_main_lb_code", "y");
    }
}
