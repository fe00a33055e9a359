/*
 * Describes ims_favorite, the table of frequently used functions a user has saved, with four
 * columns under system code "system" and a primary key on user and menu.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsFavoriteTable extends Table {

  public ImsFavoriteTable() {
    super("ims_favorite", "常用功能收藏表");
    setSystemCode("system");

    addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE,false));
    addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE,false));
    // menu_sort reuses the SEQ descriptor, so it shares its column description with the seq
    // columns of the other tables.
    addColumn(new Column("menu_sort", CoreColumnDescDef.SEQ,false));
    addColumn(new Column("remark", CoreColumnDescDef.REMARK));
    // The key (user_code, menu_code) lets each user hold a given menu only once.
    addIndex(new Index("pk_ims_favorite", IndexType.PRIMARY_KEY, new String[]{"user_code","menu_code"}));
  }

}
