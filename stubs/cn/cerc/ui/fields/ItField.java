// Stand-in for the summer framework's row-number column (cn.cerc.ui.fields.ItField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_");
    }

    @Override
    protected String getText() {
        return String.valueOf(((DataGrid) getOwner()).getDataSet().recNo());
    }
}
