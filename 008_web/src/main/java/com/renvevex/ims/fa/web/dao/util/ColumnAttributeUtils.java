/*
 * Builds lists of ColumnAttribute, either from the keys of a Params object or from JDBC result
 * metadata. For metadata, each SQL type is mapped to a short type code with size and precision.
 * setColumnAttributes uses the metadata path to replace a DataTable's columns. createJdbcColumns
 * keeps only each column's raw name and JDBC type.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.JdbcColumnDto;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ColumnAttributeUtils {

    /**
     * Character columns whose size reaches this value (33554432) become type "m" with size 0
     * instead of "s".
     */
    public static final int MIN_MEMO_SIZE = 32 * 1024 * 1024;//32m


    /**
     * Builds one attribute per key, in the key set's iteration order. A key without an Attribute
     * uses the single-argument constructor, so no type is set for it.
     */
    public static Collection<ColumnAttribute> createAttributes(final Params params){
        List<ColumnAttribute> result= new ArrayList<>(16);
        params.keySet().forEach(columnCode->{
            Attribute attribute = params.getAttribute(columnCode);
            ColumnAttribute columnAttribute= (attribute!=null)?new ColumnAttribute(columnCode,attribute.getType()):new ColumnAttribute(columnCode);
            result.add(columnAttribute);
        });
        return result;
    }

    public static Collection<ColumnAttribute> createAttributes(final ResultSetMetaData resultMeta
            , final DatabaseType databaseType) {
        List<ColumnAttribute> result= new ArrayList<>(16);
        try {
            ColumnAttribute attribute;
            int currentType;
            for(int i=1;i<=resultMeta.getColumnCount();i++) {
                // Column names are lowercased here, unlike createJdbcColumns, which keeps the
                // driver's case.
                attribute = new ColumnAttribute(resultMeta.getColumnName(i).toLowerCase());
                currentType = resultMeta.getColumnType(i);
                if(currentType==Types.TINYINT || currentType==Types.SMALLINT
                        || currentType==Types.INTEGER){
                    attribute.setType("i");
                }else if(currentType==Types.BIGINT){
                    attribute.setType("li");
                }else if(currentType==Types.FLOAT || currentType==Types.REAL
                        || currentType==Types.DOUBLE){
                    attribute.setType("n");
                    // For floating types, size and precision come from the QTY column definition,
                    // not from the metadata.
                    attribute.setSize(ColumnDescDef.QTY.getSize());
                    attribute.setPrecision(ColumnDescDef.QTY.getPrecision());
                }else if(currentType==Types.NUMERIC || currentType==Types.DECIMAL){
                    attribute.setType("n");
                    // JDBC precision (total digits) becomes size and scale becomes precision, so
                    // DECIMAL(18,2) gives size 18 and precision 2.
                    attribute.setSize(resultMeta.getPrecision(i));
                    attribute.setPrecision(resultMeta.getScale(i));
                    if(attribute.getPrecision()<0){//如果查询的结果为0.000的情况下那么，精度可能出现是负数的问题.
                        attribute.setPrecision(0);
                    }
                }else if(currentType==Types.CHAR || currentType==Types.VARCHAR || currentType==Types.NCHAR
                        || currentType==Types.NVARCHAR){
                    attribute.setType("s");
                    attribute.setSize(resultMeta.getPrecision(i));
                    if(databaseType==DatabaseType.DM){
                        attribute.setSize(attribute.getSize()/4);//达梦数据库里面是以字节为单位的，比如中文设置短信做长度为100，那么此处是400，所以这里除以4
                    }
                    // This runs after the DM division, so on DM the reported size must be at least
                    // four times MIN_MEMO_SIZE to switch to "m".
                    if(attribute.getSize()>=MIN_MEMO_SIZE){
                        attribute.setType("m");
                        attribute.setSize(0);
                    }
                }else if(currentType==Types.LONGNVARCHAR || currentType==Types.LONGVARCHAR
                        || currentType==Types.CLOB || currentType==Types.NCLOB){
                    attribute.setType("m");
                }else if(currentType==Types.DATE || currentType==Types.TIMESTAMP){
                    attribute.setType("d");
                }else if(currentType==Types.BLOB || currentType==Types.BINARY
                        || currentType==Types.VARBINARY || currentType==Types.LONGVARBINARY){
                    attribute.setType("b");
                }else {
                    // Any other type, such as BOOLEAN or TIME, aborts the whole conversion rather
                    // than being skipped.
                    throw new SystemException(String.format("columnCode(%s) Jdbc type (%s) not supported.",attribute.getName(), JDBCType.valueOf(currentType).toString()));
                }
                result.add(attribute);
            }//for

            return result;
        }catch (Exception e){
            // This also re-wraps the SystemException thrown above and any SQLException, so callers
            // receive a SystemException carrying the original message.
            throw new SystemException(e.getMessage(),e);
        }
    }

    /**
     * 根据ResultSetMetaData重新设置数据表的字段属性.
     */
    public static void setColumnAttributes(final DataTable dataTable, final ResultSetMetaData metaData
            , final DatabaseType databaseType) {
        // Clearing first makes this a full replacement. If building the list throws, the table is
        // left with no columns.
        dataTable.getColumns().clear();
        //创建字段属性
        dataTable.getColumns().addAll(createAttributes(metaData,databaseType));
    }

    public static JdbcColumnDto[] createJdbcColumns(final ResultSetMetaData metaData) throws SQLException {
        // The array is filled at index i-1 because JDBC column indexes start at 1.
        JdbcColumnDto[] columns = new JdbcColumnDto[metaData.getColumnCount()];
        for(int i=1;i<=metaData.getColumnCount();i++){
            columns[i-1]=new JdbcColumnDto(metaData.getColumnName(i),metaData.getColumnType(i));
        }
        return columns;
    }

}
