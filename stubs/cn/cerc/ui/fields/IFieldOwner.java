// Part of the page stand-in: what holds fields (a form or a grid) and the row that they show.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;

public interface IFieldOwner {
    DataRow current();
}
