/*
 * An entity marker for CusSales, keyed by corp, customer and salesperson, that carries only the
 * status and source enums.
 */
package site.obvoro.common.core.entity;

import cn.cerc.mis.ado.EntityTable;

/** 客户的责任业务人员（表 CusSales） */
@EntityTable(name = "CusSales", keys = {"CorpNo_", "CusCode_", "SalesCode_"})
public class Cussales {

    public enum CusSalesStatus {
        待授权, 已授权, 已停用
    }

    public enum CusSalesSource {
        业务人员
    }
}
