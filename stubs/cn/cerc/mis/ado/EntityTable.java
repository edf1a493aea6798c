// Part of the entity stand-in (cn.cerc.mis.ado): names an entity's table and its key fields; an entity's
// fields are named as the table's columns.
package cn.cerc.mis.ado;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EntityTable {
    String name();

    /** The key fields; CorpNo_ among them is filled from the handle. */
    String[] keys();
}
