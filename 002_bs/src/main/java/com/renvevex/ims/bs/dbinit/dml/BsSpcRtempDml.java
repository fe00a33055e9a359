/*
 * Seeds nine message templates, keyed rtemp_001 through rtemp_009, through the add(code, text)
 * method inherited from BaseBsSpcRtempDml.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsSpcRtempDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsSpcRtempDml extends BaseBsSpcRtempDml {
    public BsSpcRtempDml() {
        // Placeholders come in two kinds: numbered ones such as {0}, and named ones such as {n},
        // {m} or {k}.
        add("rtemp_001", "{0}超出控制限（{1}-{2}）");
        add("rtemp_002", "{n}个点[{0}]落在{m}倍sigma（{1}）区（{2}-{3}）以外");
        add("rtemp_003", "连续{n}点[{0}]落在中心线同一侧");
        add("rtemp_004", "连续{n}点[{0}]递增或递减");
        add("rtemp_005", "连续{n}点[{0}]中相邻点交替上下");
        add("rtemp_006", "连续{n}点中有{m}点[{1}]落在中心线同一侧的{k}倍sigma（{2}）区（{3}-{4}）以外");
        add("rtemp_007", "连续{n}点[{0}]落在中心线两侧的{m}倍sigma（{1}）区（{2}-{3}）内");
        add("rtemp_008", "连续{n}点[{0}]落在中心线两侧且无一在{m}倍sigma（{1}）区（{2}-{3}）内");
        add("rtemp_009", "CPK等级小于等于{n}级");
    }
}
