/*
 * Finds public classes carrying @DbMetaData in the scan packages and instantiates them as tables,
 * views, sequences, scripts or DML objects. It then runs their generated scripts through a
 * pluggable generator and executor. initDbObjectClass fills dbObjects, a map sorted by a padded
 * priority key, so iteration order is execution order. execute requires scriptGenerator and
 * scriptExecutor to be set beforehand. The callback is passed to the executor as it is, and each
 * execute call rescans and replaces dbObjects.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.ClassScannerImpl;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DbMetaDataMgr implements DbMetaContext {

    /**
     * Eight zeros are put in front of a priority before its last 8 characters are kept, which
     * gives fixed-width keys.
     */
    public static final String OBJECT_PREFIX = "00000000";
    public static final String CORE_BASE_PACKAGE_NAME = "com.renvevex.ims";
    /**
     * Classes whose names start with this prefix get a base one higher than core classes. Their
     * new tables therefore sort after every core table, and DML merged into an existing table
     * likewise sorts after core merged DML.
     */
    public static final String CUSTOM_BASE_PACKAGE_NAME = CORE_BASE_PACKAGE_NAME + ".custom.server";
    /**
     * Defaults to the core package alone. setScanPackages keeps the core package first in any list
     * it stores.
     */
    private String[] scanPackages = new String[]{CORE_BASE_PACKAGE_NAME};
    private ScriptExecutor scriptExecutor;
    private ScriptExcuteCallback scriptCallback;
    private ScriptGenerator scriptGenerator;
    private DefaultOrgCodeProvider defaultOrgCodeProvider;
    /**
     * Keyed by the sort key from getInternalName. Replaced by a new sorted map on every scan.
     */
    private Map<String, BaseDbMetaDataObject> dbObjects = new TreeMap<>();

    /**
     * Runs up to three passes over the sorted objects. On PostgreSQL the first pass drops views.
     * The next pass runs table scripts only. After the generator's reset, a final pass runs every
     * object, tables included. A missing generator or executor throws SystemException, but only
     * after the scan, so scan errors surface first.
     */
    public void execute(final DatabaseType databaseType) {
        initDbObjectClass(databaseType);

        if (getDbObjects() == null) return;

        if (getScriptGenerator() == null) {
            throw new SystemException("attribute 'scriptGenerator' is not set.");
        }

        if (getScriptExecutor() == null) {
            throw new SystemException("attribute 'scriptExecutor' is not set.");
        }

        // On PostgreSQL views are dropped first, before any table changes are applied
        if (DatabaseType.POSTGRESQL.equals(databaseType)) {
            getDbObjects().forEach((key, value) -> {
                if (value instanceof View) {
                    final ScriptObject[] scriptObjects = getScriptGenerator().getScriptObject(value);

                    List<ScriptObject> dropList = new ArrayList<>(1);
                    for (ScriptObject scriptObject : scriptObjects) {
                        if (scriptObject.getScriptAction() == ScriptAction.DROP_VIEW) {
                            dropList.add(scriptObject);
                        }
                    }

                    // Only the first DROP_VIEW script of each view runs here. The final pass
                    // leaves out every DROP_VIEW script for views.
                    if (!dropList.isEmpty()) {
                        final ScriptObject[] dropObjects =
                                new ScriptObject[]{
                                        dropList.get(0)
                                };
                        getScriptExecutor().execute(value, dropObjects, getScriptCallback());
                    }
                }
            });
        }

        // Table scripts run before any view, sequence, script or DML object, whatever their sort
        // keys.
        getDbObjects().forEach((key, value) -> {
            if (value instanceof Table) {
                getScriptExecutor().execute(value, getScriptGenerator().getScriptObject(value),
                        getScriptCallback());
            }
        });

        // After the reset, getScriptObject is called again for every object, including the tables
        // already executed above.
        if (getScriptGenerator() != null) getScriptGenerator().reset();

        getDbObjects().forEach((key, value) -> {
            final ScriptObject[] scriptObjects = getScriptGenerator().getScriptObject(value);
            // On PostgreSQL, views were already dropped in the first pass, so only their non-drop
            // scripts run here. A view whose scripts are all drops runs nothing in this pass.
            if (DatabaseType.POSTGRESQL.equals(databaseType) && value instanceof View) {
                List<ScriptObject> scriptList = new ArrayList<>(16);
                for (ScriptObject scriptObject : scriptObjects) {
                    if (scriptObject.getScriptAction() != ScriptAction.DROP_VIEW) {
                        scriptList.add(scriptObject);
                    }
                }

                if (!scriptList.isEmpty()) {
                    final ScriptObject[] executeObjects = new ScriptObject[scriptList.size()];
                    scriptList.toArray(executeObjects);
                    getScriptExecutor().execute(value, executeObjects, getScriptCallback());
                }
            } else {
                getScriptExecutor().execute(value, scriptObjects, getScriptCallback());
            }
        });
    }

    /**
     * Returns an empty array instead of null.
     */
    public String[] getScanPackages() {
        return scanPackages != null ? scanPackages : new String[0];
    }

    /**
     * Null becomes empty, and the core package is prepended when absent. For example, {"a.b"}
     * becomes {"com.renvevex.ims", "a.b"}.
     */
    public void setScanPackages(final String[] scanPackages) {
        this.scanPackages = scanPackages != null ? scanPackages : new String[0];
        if (!ArrayUtils.contains(this.scanPackages, CORE_BASE_PACKAGE_NAME)) {
            this.scanPackages = ArrayUtils.insert(0, this.scanPackages, CORE_BASE_PACKAGE_NAME);
        }
    }

    public ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

    public void setScriptExecutor(final ScriptExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;
    }

    public ScriptExcuteCallback getScriptCallback() {
        return scriptCallback;
    }

    public void setScriptCallback(final ScriptExcuteCallback scriptCallback) {
        this.scriptCallback = scriptCallback;
    }

    public ScriptGenerator getScriptGenerator() {
        return scriptGenerator;
    }

    public void setScriptGenerator(final ScriptGenerator scriptGenerator) {
        this.scriptGenerator = scriptGenerator;
    }

    @Override
    public DefaultOrgCodeProvider getDefaultOrgCodeProvider() {
        return defaultOrgCodeProvider;
    }

    public void setDefaultOrgCodeProvider(final DefaultOrgCodeProvider defaultOrgCodeProvider) {
        this.defaultOrgCodeProvider = defaultOrgCodeProvider;
    }

    public Map<String, BaseDbMetaDataObject> getDbObjects() {
        return dbObjects;
    }

    /**
     * Collects objects in a HashMap keyed by sort key, then copies them into a TreeMap so that
     * execute sees them in key order.
     */
    private void initDbObjectClass(final DatabaseType databaseType) {
        final Map<String, BaseDbMetaDataObject> objects = new HashMap<>(1024);

        if (scanPackages != null && scanPackages.length > 0) {
            ClassScanner classScanner = new ClassScannerImpl();
            for (String packageName : scanPackages) {
                // The scanner hands each class name to this callback. Any exception is rethrown as
                // SystemException, which stops the whole scan.
                classScanner.action(packageName, className -> {
                    try {
                        Class<?> currentClass = Class.forName(className);
                        DbMetaData metaDataAnn = currentClass.getAnnotation(DbMetaData.class);
                        // Only public classes that carry the annotation qualify.
                        if (metaDataAnn != null && Modifier.isPublic(currentClass.getModifiers())) {
                            // An empty database type list means the class applies to every
                            // database. Otherwise the list must contain the requested type.
                            if ((metaDataAnn.value().length == 0) || ArrayUtils.contains(metaDataAnn.value(), databaseType)) {
                                // Types are checked in the order Table, View, Sequence, Script,
                                // Dml, so a class matching several of them is handled by the first
                                // match.
                                if (Table.class.isAssignableFrom(currentClass)) {
                                    Table table = (Table) currentClass.getDeclaredConstructor().newInstance();
                                    // A later table class with the same name is merged into the
                                    // table found first and is not added itself. Which one counts
                                    // as first depends on scan order.
                                    Table existTable = searchTableObject(objects, table.getName());
                                    if (existTable != null) {
                                        table.getColumns().forEach(column -> {
                                            Column existColumn = existTable.searchColumn(column.getColumnCode());
                                            if (existColumn == null) {
                                                existTable.addColumn(column);
                                            } else {
                                                // Existing columns take the new size and precision
                                                // unless CoreUtils.isPreSetColumn reports the code
                                                // as preset. Unknown column codes are appended.
                                                if (!CoreUtils.isPreSetColumn(column.getColumnCode())) {
                                                    existColumn.setSize(column.getSize());
                                                    existColumn.setPrecision(column.getPrecision());
                                                }
                                            }
                                        });

                                        // An index is added only when the existing table has no
                                        // index of that name.
                                        table.getIndexs().forEach(index -> {
                                            if (!existTable.indexExists(index.getName())) {
                                                existTable.addIndex(index);
                                            }
                                        });

                                        if (table instanceof AdditionalDml) {
                                            AdditionalDml additionalDml = (AdditionalDml) table;
                                            Dml[] dmls = additionalDml.getArrayDml();
                                            if (dmls != null) {
                                                // Merged-in DML uses base 51 for core classes and 52
                                                // for custom ones, so it runs after plain DML at
                                                // base 50.
                                                final int basePriority = className.startsWith(CUSTOM_BASE_PACKAGE_NAME) ? DbConstants.DML_PRIORITY + 2 : DbConstants.DML_PRIORITY + 1;

                                                for (Dml dml : dmls) {
                                                    // Appending objects.size() keeps keys distinct when
                                                    // one class yields several DMLs, because the size
                                                    // grows with each put. For example, size 7 gives the
                                                    // suffix a.B7, then a.B8.
                                                    objects.put(getInternalName(basePriority,
                                                            metaDataAnn.priority(), className + objects.size()), dml);
                                                }
                                            }
                                        }
                                    } else {
                                        // A new table gets base 11 for core classes or 12 for
                                        // custom ones, both derived from DDL_PRIORITY 10.
                                        final int basePriority = className.startsWith(CUSTOM_BASE_PACKAGE_NAME) ? DbConstants.DDL_PRIORITY + 2 : DbConstants.DDL_PRIORITY + 1;
                                        objects.put(getInternalName(basePriority, metaDataAnn.priority(), className + objects.size()), table);

                                        if (table instanceof AdditionalDml) {
                                            AdditionalDml additionalDml = (AdditionalDml) table;
                                            Dml[] dmls = additionalDml.getArrayDml();
                                            if (dmls != null) {
                                                for (Dml dml : dmls) {
                                                    // DML supplied by a new table sorts at base 50 with
                                                    // plain DML, after all DDL.
                                                    objects.put(getInternalName(DbConstants.DML_PRIORITY,
                                                            metaDataAnn.priority(), className + objects.size()), dml);
                                                }
                                            }
                                        }
                                    }
                                } else if (View.class.isAssignableFrom(currentClass)) {
                                    View view = (View) currentClass.getDeclaredConstructor().newInstance();
                                    // Views use base 13 and sequences base 14, so both follow all
                                    // tables.
                                    objects.put(getInternalName(DbConstants.DDL_PRIORITY + 3,
                                            metaDataAnn.priority(), className + objects.size()), view);
                                } else if (Sequence.class.isAssignableFrom(currentClass)) {
                                    Sequence sequence = (Sequence) currentClass.getDeclaredConstructor().newInstance();
                                    objects.put(getInternalName(DbConstants.DDL_PRIORITY + 4,
                                            metaDataAnn.priority(), className + objects.size()), sequence);
                                } else if (Script.class.isAssignableFrom(currentClass)) {
                                    Script script = (Script) currentClass.getDeclaredConstructor().newInstance();
                                    // Scripts use their annotation priority as the base too. For
                                    // example, priority 20 (BEFORE_DML_PRIORITY) puts a script
                                    // after sequences and before DML at base 50.
                                    objects.put(getInternalName(metaDataAnn.priority(),
                                            metaDataAnn.priority(), className + objects.size()), script);
                                } else if (Dml.class.isAssignableFrom(currentClass)) {
                                    // Prefers a constructor taking DbMetaContext and passes this
                                    // manager to it, so the DML can reach the org code provider.
                                    // Otherwise the no-arg constructor is used.
                                    Constructor constructor = null;

                                    try {
                                        constructor = currentClass.getDeclaredConstructor(DbMetaContext.class);
                                    } catch (NoSuchMethodException e) {
                                    }

                                    Dml dml = constructor != null ? (Dml) constructor.newInstance(this)
                                            : (Dml) currentClass.getDeclaredConstructor().newInstance();

                                    objects.put(getInternalName(DbConstants.DML_PRIORITY,
                                            metaDataAnn.priority(), className + objects.size()), dml);
                                    if (dml instanceof AdditionalDml) {
                                        AdditionalDml additionalDml = (AdditionalDml) dml;
                                        Dml[] dmls = additionalDml.getArrayDml();
                                        if (dmls != null) {
                                            for (Dml oDml : dmls) {
                                                objects.put(getInternalName(DbConstants.DML_PRIORITY,
                                                        metaDataAnn.priority(), className + objects.size()), oDml);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw new SystemException(e.getMessage(), e);
                    }
                });
            }
        }

        // Uses natural string order. Both priorities are fixed-width, so for non-negative values
        // of up to 8 digits the string order matches numeric order.
        dbObjects = new TreeMap<>((v1, v2) -> v1.compareTo(v2));
        dbObjects.putAll(objects);
    }

    /**
     * Searches the objects found so far, one by one, for a Table with the same name. Returns null
     * when there is none.
     */
    private Table searchTableObject(final Map<String, BaseDbMetaDataObject> objects, final String tableName) {
        Table result = null;

        for (BaseDbMetaDataObject metaObject : objects.values()) {
            if (metaObject instanceof Table && StringUtils.equals(tableName, metaObject.getName())) {
                result = (Table) metaObject;
                break;
            }
        }

        return result;
    }

    // Builds a sort key: zero-padded base priority, zero-padded priority, then the class name
    private String getInternalName(final int basePriority, final int priority, final String className) {
        StringBuilder sBuilder = new StringBuilder();

        // For example, base 11, priority 5 and name a.B3 give 00000011, 00000005 and a.B3 joined
        // without spaces. Longer numbers keep only their last 8 characters.
        sBuilder.append(StringUtils.right(OBJECT_PREFIX + basePriority, 8));
        sBuilder.append(StringUtils.right(OBJECT_PREFIX + priority, 8));
        sBuilder.append(className);

        return sBuilder.toString();
    }
}
