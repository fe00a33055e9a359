/*
 * Static helper that lists the named parameters of a SQL text by handing the parsing to Spring's
 * NamedParameterUtils.
 */
package com.renvevex.ims.fa.core.dao.util;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;

/**
 * SQL 命名参数工具类. 参数的解析规则与执行 SQL 的 NamedParameterJdbcTemplate 相同(:name, 跳过引号与注释中的内容).
 */
public final class SqlParamUtils {

    private SqlParamUtils() {
    }

    /**
     * 取得 SQL 中的命名参数编码, 按出现顺序, 不重复.
     *
     * @param sql SQL 语句
     * @return 参数编码的集合
     */
    public static Collection<String> geParamList(final String sql) {
        // LinkedHashSet keeps first-occurrence order and drops repeats, so "a = :id or b = :x or c
        // = :id" yields [id, x].
        Collection<String> result = new LinkedHashSet<>();
        // The empty parameter source supplies no values; it is passed only so that the parsed
        // names come back as SqlParameter objects.
        for (SqlParameter parameter : NamedParameterUtils.buildSqlParameterList(
                NamedParameterUtils.parseSqlStatement(sql), EmptySqlParameterSource.INSTANCE)) {
            result.add(parameter.getName());
        }
        return result;
    }
}
