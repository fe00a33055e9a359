/*
 * Sets up PDA view tests without starting a server. A MessageHelper mock echoes the message key
 * and its arguments, and view plugs that mock and any other collaborators into a view by field
 * name. step, fill and table build the input rows, and vo reads back the page model. A test calls
 * view once per instance, builds params with step and fill, and passes an empty result row to the
 * view method. It then asserts on vo(result).
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.mockito.Answers;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * PDA视图测试的公共准备: 不启动服务, 消息按键名和参数原样拼出, 便于断言用了哪个文本
 */
final class MasPdaTestSupport {

    /**
     * Private so the class is only used through its static helpers.
     */
    private MasPdaTestSupport() {
    }

    /** 消息: "键 参数1 参数2 ..." */
    static MessageHelper messages() {
        // A String-returning method returns its arguments joined by spaces, and any other return
        // type gets Mockito's defaults. An Object[] argument is flattened one level, so a call
        // with "k" and {"a", 1} returns "k a 1".
        return Mockito.mock(MessageHelper.class, inv -> {
            if (inv.getMethod().getReturnType() != String.class) {
                return Answers.RETURNS_DEFAULTS.answer(inv);
            }
            return Arrays.stream(inv.getArguments())
                    .map(a -> a instanceof Object[] ? Arrays.stream((Object[]) a).map(String::valueOf).collect(Collectors.joining(" ")) : String.valueOf(a))
                    .collect(Collectors.joining(" "));
        });
    }

    /** 给视图注入消息, 以及按名注入其它协作对象 */
    static <T> T view(T view, Object... namesAndBeans) {
        // This always writes a field named messageHelper, so every view passed in must declare
        // one.
        ReflectionTestUtils.setField(view, "messageHelper", messages());
        // Entries are read as name, bean pairs. An odd-length array throws
        // ArrayIndexOutOfBoundsException on the last name, and a name that is not a String fails
        // the cast.
        for (int i = 0; i < namesAndBeans.length; i += 2) {
            ReflectionTestUtils.setField(view, (String) namesAndBeans[i], namesAndBeans[i + 1]);
        }
        return view;
    }

    /**
     * Returns a fresh row holding only current_step, the key the view methods branch on.
     */
    static DataRow step(String currentStep) {
        DataRow params = DataRowImpl.create();
        params.setString("current_step", currentStep);
        return params;
    }

    /** 按 键, 值, 键, 值 ... 填入 */
    static DataRow fill(DataRow row, String... keysAndValues) {
        // Pairs are read as key, value, and an odd count throws on the last key. A repeated key
        // keeps its last value because setString overwrites.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.setString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    static DataTable table(DataRow... rows) {
        DataTable table = new DataTable();
        for (DataRow row : rows) {
            // The cast means rows must come from DataRowImpl; another DataRow implementation
            // throws ClassCastException.
            table.add((DataRowImpl) row);
        }
        return table;
    }

    /**
     * Parses the page model that the view method wrote into result.
     */
    static PdaHtmlVo vo(DataRow result) {
        return PdaUtils.getPdaHtmlVo(result);
    }
}
