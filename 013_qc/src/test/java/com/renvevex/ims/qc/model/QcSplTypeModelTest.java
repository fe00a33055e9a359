/*
 * Checks how a sampling type pushes its projects. updateCl resyncs the qc_cl_prj rows of a sheet:
 * the mocked select returns the sheet's current projects from a mutable list, deleteTable removes
 * the matching seq from it, and the captured batch insert must hold A and then B once each.
 * pushToMaterial runs updateMtrlPrj on given type and material project rows and records each
 * qc_mtrl_prj insert as code:seq. Two cases compare those records with the expected numbering.
 */
package com.renvevex.ims.qc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 抽样类型同步检验单: 检验单按其检验类别启用的项目重写 qc_cl_prj, 每个项目一行
 */
class QcSplTypeModelTest {

    /**
     * Values come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException when the
     * last key is read.
     */
    private static DataRowImpl row(final Object... values) {
        DataRowImpl row = new DataRowImpl();
        for (int i = 0; i < values.length; i += 2) {
            row.setObject((String) values[i], values[i + 1]);
        }
        return row;
    }

    @Test
    @SuppressWarnings("unchecked")
    void sheetResyncWritesEachEnabledProjectOnce() {
        DataTable prjs = new DataTable();
        // Projects A and B in scheme S, both with us_iqc y and val_src_type 1.
        for (String code : new String[]{"A", "B"}) {
            prjs.add(row("org_code", "001", "spl_prj_code", code, "spl_sch_code", "S", "spl_lev", null, "aql", null,
                    "us_iqc", "y", "val_src_type", 1));
        }
        QcClService qcClService = mock(QcClService.class);
        // The project table is returned inside a row under prjs.
        when(qcClService.getPrjDataAndComplexMtrl(any(), any())).thenReturn(row("prjs", prjs));
        // The sample quantity is 5.
        when(qcClService.getAcre(any(), any())).thenReturn(row("spl_sqty", 5));
        CheckHelper checkHelper = mock(CheckHelper.class);
        // checkData returns the sheet header CL1 with lau_type 1, a quantity of 100 and scheme S.
        when(checkHelper.checkData(anyString(), any(DataRow.class), anyLong()))
                .thenReturn(row("cl_code", "CL1", "lau_type", 1, "sd_mqty", 100, "spl_sch_code", "S", "spl_sch_type", 1));
        // the sheet already holds A and B
        List<DataRowImpl> sheetPrjs = new ArrayList<>(List.of(row("org_code", "001", "cl_code", "CL1", "seq", 1, "spl_prj_code", "A"),
                row("org_code", "001", "cl_code", "CL1", "seq", 2, "spl_prj_code", "B")));
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        // Each select wraps the current content of sheetPrjs in a new table, so reads made after a
        // delete see the shorter list.
        when(masterDaoHelper.select(anyString(), any(DataRow.class))).thenAnswer(inv -> {
            DataTable table = new DataTable();
            table.addRows(sheetPrjs);
            return table;
        });
        // deleteTable drops the sheet row whose seq equals the old_seq of the key row; removeIf's
        // boolean is the answer value.
        doAnswer(inv -> sheetPrjs.removeIf(r -> r.getInt("seq") == inv.<DataRow>getArgument(1).getInt("old_seq")))
                .when(masterDaoHelper).deleteTable(eq("qc_cl_prj"), any(DataRow.class));
        QcSplTypeModel model = new QcSplTypeModel();
        ReflectionTestUtils.setField(model, "qcClService", qcClService);
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        Params params = new Params();
        params.setString("org_code", "001");

        // One material M1, one sheet CL1 for M1, an empty list and the types 1 and 2.
        model.updateCl(List.of(row("mtrl_code", "M1")), List.of(row("cl_code", "CL1", "mtrl_code", "M1", "lau_type", 1)),
                new ArrayList<>(), params, new int[]{1, 2});

        ArgumentCaptor<Collection<DataRow>> inserted = ArgumentCaptor.forClass(Collection.class);
        // verify requires exactly one batch insert into qc_cl_prj, whose collection is captured.
        verify(masterDaoHelper).insertTable(eq("qc_cl_prj"), inserted.capture());
        // A then B, each once: the two rows already on the sheet are not added a second time.
        assertEquals(List.of("A", "B"), inserted.getValue().stream().map(r -> r.getString("spl_prj_code")).collect(Collectors.toList()));
    }

    /**
     * Builds a project row for material M1 with the given seq, code and val_src_type.
     */
    private static DataRowImpl prj(final int seq, final String code, final int src) {
        return row("org_code", "001", "mtrl_code", "M1", "seq", seq, "spl_prj_code", code, "val_src_type", src);
    }

    /** 推送 type 到物料 M1, 返回写入的 qc_mtrl_prj 行 "项目:seq" */
    private static List<String> pushToMaterial(final int[] type, final List<DataRowImpl> typePrjs, final List<DataRowImpl> mtrlPrjs) {
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        // select always answers with the given material projects.
        when(masterDaoHelper.select(anyString(), any(DataRow.class))).thenAnswer(inv -> {
            DataTable table = new DataTable();
            table.addRows(mtrlPrjs);
            return table;
        });
        List<String> inserted = new ArrayList<>();
        // Each single-row insert into qc_mtrl_prj is recorded as code:seq, in call order.
        doAnswer(inv -> inserted.add(inv.<DataRow>getArgument(1).getString("spl_prj_code") + ":" + inv.<DataRow>getArgument(1).getInt("seq")))
                .when(masterDaoHelper).insertTable(eq("qc_mtrl_prj"), any(DataRow.class));
        QcSplTypeModel model = new QcSplTypeModel();
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        Params params = new Params();
        params.setString("org_code", "001");
        // The given type array is passed as the last argument.
        model.updateMtrlPrj(List.of(row("mtrl_code", "M1")), typePrjs, params, type);
        return inserted;
    }

    @Test
    void singleSourcePushNumbersTypeAndMaterialRowsWithoutClash() {
        // Type 1 only; the type rows are B at seq 1 from source 2 and A at seq 2 from source 1,
        // and the material holds A at 1 and B at 2. The expected inserts A:1 and B:2 carry
        // distinct seq values.
        List<String> inserted = pushToMaterial(new int[]{1},
                List.of(prj(1, "B", 2), prj(2, "A", 1)), List.of(prj(1, "A", 1), prj(2, "B", 2)));
        assertEquals(List.of("A:1", "B:2"), inserted);
    }

    @Test
    void pushKeepsMaterialProjectsThatTheTypeLacks() {
        // Types 1 and 2; the type holds only A, while the material holds A at 1 and X at 2. X,
        // which the type lacks, is kept and written first with seq 1, and A follows with seq 2.
        List<String> inserted = pushToMaterial(new int[]{1, 2}, List.of(prj(1, "A", 1)), List.of(prj(1, "A", 1), prj(2, "X", 1)));
        assertEquals(List.of("X:1", "A:2"), inserted);
    }
}
