/*
 * Expands one ui_meta definition row into several writes: the ims_ui_meta row, a name message, an
 * ims_ui_meta_data row, an ims_ui_meta_data_def row that holds the content with its MD5 signature,
 * and optionally a menu entry. add fills defaults and builds the companion rows, then strips the
 * auxiliary fields before the base add. getArrayDml returns every companion Dml, including those
 * the menu Dml itself carries, in one flat array.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.util.DigestUtils;

public class BaseImsUiMetaDml extends Dml implements AdditionalDml {

  /**
   * The menu URL is this prefix plus the ui_meta_code; for example, code "q1" gives
   * "system/qeryContainer/ui_meta_code/q1".
   */
  public static final String URL_PREFIX = "system/qeryContainer/ui_meta_code/" ;
  public static final String UI_META_NAME_KEY_PREFIX = "ui_meta_name_key." ;
  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;
  private Dml uiMetaDataDml = new Dml("ims_ui_meta_data") ;
  private Dml uiMetaDataDefDml = new Dml("ims_ui_meta_data_def") ;
  private BaseImsMenuDml menuDml = new BaseImsMenuDml();

  public BaseImsUiMetaDml(){
    super("ims_ui_meta");
    setKeyColumns("ui_meta_code");
    setCompareColumns("ui_meta_type","is_preset","is_modified");
    // A difference counts only when a compared column differs and the stored is_modified is "n",
    // so rows marked as modified keep their values.
    setColumnCompare(new ColumnCompareImpl(){
      @Override
      public boolean unEqual(Dml source, DataRow row, ScriptParams params) {
        return super.unEqual(source, row, params)
                && "n".equals(row.getString("is_modified")) ;
      }
    });
    uiMetaDataDml.setKeyColumns("ui_meta_code");
    uiMetaDataDefDml.setKeyColumns("ui_meta_code");
    // The definition table is compared only on the signature, so a content change shows up as a
    // different MD5 hash.
    uiMetaDataDefDml.setCompareColumns("ui_meta_sig");
  }

  @Override
  public ScriptParams add(final ScriptParams dataRow) {
    // ims_ui_meta
    if( dataRow.existsAndNotEmpty("ui_meta_name")) {
      dataRow.setString("ui_meta_name_key",UI_META_NAME_KEY_PREFIX + dataRow.getString("ui_meta_code"));
      ScriptParams row1 = messageDml.add(dataRow.getString("ui_meta_name_key") ,dataRow.getString("ui_meta_name"));
      row1.setString("msg_type", "c");   // 用户前端元数据名称
    }
    // Defaults applied only when the key is missing: is_valid "y", is_modified "n", ui_meta_type
    // "q", is_preset "y".
    if( dataRow.notExists("is_valid")) {
      dataRow.setString("is_valid","y");
    }
    if( dataRow.notExists("is_modified")){
      dataRow.setString("is_modified","n");
    }
    if( dataRow.notExists("ui_meta_type")){
      dataRow.setString("ui_meta_type","q");
    }
    if(dataRow.notExists("is_preset")){
      dataRow.setString("is_preset","y");
    }
    // ims_ui_meta_data
    ScriptParams metaRow = new ScriptParams(ScriptType.INSERT);
    metaRow.setString("ui_meta_code",dataRow.getString("ui_meta_code"));
    uiMetaDataDml.add(metaRow);
    // ims_ui_meta_data_def
    ScriptParams metaDefRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
    metaDefRow.setString("ui_meta_code",dataRow.getString("ui_meta_code"));
    metaDefRow.setObject("ui_meta_data",dataRow.getObject("ui_meta_data"));
    // Starting from an empty array means every row without a text loader gets the same signature,
    // the hash of zero bytes.
    byte[] metaData= new byte[0];
    if( metaDefRow.isNotNull("ui_meta_data")
            && metaDefRow.getObject("ui_meta_data") instanceof TextResourceDelayLoaderImpl ){
      TextResourceDelayLoaderImpl loaderImpl = metaDefRow.getObject("ui_meta_data",TextResourceDelayLoaderImpl.class);
      // The loader's data is cast to String and hashed as UTF-8 bytes, so the signature follows
      // the text content.
      metaData = ((String)loaderImpl.getData()).getBytes(StandardCharsets.UTF_8);
    }
    metaDefRow.setString("ui_meta_sig", DigestUtils.md5DigestAsHex(metaData));
    uiMetaDataDefDml.add(metaDefRow);

    // Any one of these six keys, even when empty, turns the entry into a menu item.
    boolean isMenu = dataRow.exists("menu_code")
            || dataRow.exists("menu_sort")
            || dataRow.exists("menu_name")
            || dataRow.exists("system_code")
            || dataRow.exists("parent_menu_code")
            || dataRow.exists("support_org") ;
    if(isMenu){
      String url = URL_PREFIX + dataRow.getString("ui_meta_code");
      // The menu code falls back to ui_meta_code and the menu name falls back to ui_meta_name when
      // they are missing or empty.
      String menuCode = dataRow.existsAndNotEmpty("menu_code") ? dataRow.getString("menu_code") : dataRow.getString("ui_meta_code");
      String menuName = dataRow.existsAndNotEmpty("menu_name") ? dataRow.getString("menu_name") : dataRow.getString("ui_meta_name");
      MenuDto menuDto = new MenuDto(menuCode,dataRow.getInt("menu_sort"),
              menuName,"i",url,"",true,false,false,
              dataRow.getString("system_code"),
              dataRow.getString("parent_menu_code"));
      // support_org defaults to "n"; only the exact value "y" enables organisation support on the
      // menu.
      if(dataRow.notExistsOrIsEmpty("support_org")){
        dataRow.setString("support_org","n");
      }
      // 默认加上选择权限和导出权限
      menuDto.setSupportOrg("y".equals(dataRow.getString("support_org")));
      // Every menu built here gets select and export authorities.
      menuDto.addAuthority("select",".");
      menuDto.addAuthority("export",".");
      // 加入菜单
      menuDml.add(menuDto);
    }
    // These fields are removed only after the menu and definition rows have read them, so the
    // ims_ui_meta row keeps only its own columns.
    dataRow.remove(new String[]{"ui_meta_name","ui_meta_data"
            ,"menu_code","menu_sort","menu_name","system_code","parent_menu_code","support_org"});
    return super.add(dataRow);
  }

  @Override
  public Dml[] getArrayDml() {
    Collection<Dml> dmList = new ArrayList<>() ;
    dmList.add(messageDml);
    dmList.add(uiMetaDataDml);
    dmList.add(uiMetaDataDefDml);
    dmList.add(menuDml);
    // The menu Dml's own companions are added to the same list so the caller does not have to walk
    // nested companions.
    for (Dml dml : menuDml.getArrayDml()) {
      dmList.add(dml);
    }
    Dml[] arrayDml = new Dml[dmList.size()];
    dmList.toArray(arrayDml);
    return arrayDml;
  }
}
