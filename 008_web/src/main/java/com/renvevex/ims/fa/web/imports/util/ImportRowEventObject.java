/*
 * Event object for one row handled during an import. It passes the model, source table, parent
 * row, current row and update type to UpdateRowEventObject. It adds the import parameters and a
 * ModelDto, both fixed at construction and exposed read-only through getters.
 */
package com.renvevex.ims.fa.web.imports.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

public class ImportRowEventObject extends UpdateRowEventObject {

    final DataRow importParams;

    final ModelDto modelDto;

    public ImportRowEventObject(AbstractModel model, DataTable sourceDataTable, DataRow parentRow,
            DataRow currentRow, String updateType, final DataRow importParams,
            final ModelDto modelDto) {
        super(model, sourceDataTable, parentRow, currentRow, updateType);
        this.importParams = importParams;
        this.modelDto = modelDto;
    }

    public DataRow getImportParams() {
        return importParams;
    }

    public ModelDto getModelDto() {
        return modelDto;
    }
}
