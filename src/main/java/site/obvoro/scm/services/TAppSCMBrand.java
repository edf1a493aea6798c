/*
 * Answers the current corp's brands from brand as rows holding only Brand_, sorted by name. A corp
 * with no brands gets an empty answer.
 */
package site.obvoro.scm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 商品品牌（表 brand） */
@Component
@Scope("prototype")
public class TAppSCMBrand extends CustomService {

    /** 本帐套的品牌（Brand_） */
    public boolean Search_Brand() {
        MysqlQuery cdsBrand = new MysqlQuery(this);
        cdsBrand.add("select Brand_ from %s", "brand");
        cdsBrand.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsBrand.add("order by Brand_");
        this.dataOut().appendDataSet(cdsBrand.openReadonly());
        return true;
    }
}
