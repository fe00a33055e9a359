/*
 * Holds a named, described SQL script: its body text, which defaults to empty and reads back as
 * empty when set to null, plus an optional attached ScriptAsk.
 */
package com.renvevex.ims.fa.core.dbinit;

import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAsk;

public class Script extends BaseDbMetaDataObject {
  private String body = "";
  private ScriptAsk scriptAsk;

  public Script(String name, String desc) {
    super(name, desc);
  }

  public Script(String name, String desc, String sql) {
    this(name, desc);
    this.body = sql;
  }

  public ScriptAsk getScriptAsk() {
    return scriptAsk;
  }

  public void setScriptAsk(ScriptAsk scriptAsk) {
    this.scriptAsk = scriptAsk;
  }

  public String getBody() {
    return body != null ? body : "";
  }

  public void setBody(String body) {
    this.body = body;
  }
}
