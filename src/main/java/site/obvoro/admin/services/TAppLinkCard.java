package site.obvoro.admin.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 互联卡（中央服务） */
@Component
@Scope("prototype")
public class TAppLinkCard extends CustomService {

    /** 本帐套的互联卡（可按 CardNo_、CusCode_ 查询），CusName 为下游帐套简称 */
    public boolean Download() {
        MysqlQuery cds = new MysqlQuery(this);
        cds.add("select l.*,o.ShortName_ as CusName from %s l left join %s o on o.CorpNo_=l.CusCode_", "linkcard", "ourinfo");
        cds.addWhere().eq("l.CorpNo_", this.getCorpNo()).setDataRow(this.dataIn().head()).eq("CardNo_").eq("CusCode_").build();
        cds.openReadonly();
        this.dataOut().appendDataSet(cds);
        return true;
    }
}
