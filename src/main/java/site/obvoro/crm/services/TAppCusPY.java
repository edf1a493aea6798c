/*
 * Lets a downstream account read a supplier account's price-change notice and apply it. search
 * lists the notice lines joined to local parts. synSupPY takes those rows back and shifts each
 * mapped part's price by the line's difference. The PartCode_, PriceType_ and AdjPrice_ produced
 * by search are exactly what synSupPY reads.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 上游的调价通知单（下游查看与接受）：上游料号经供货关系（part_sup）对应到本帐套的商品 */
@Component
@Scope("prototype")
public class TAppCusPY extends CustomService {
    /** 价格类型（PriceType_ 0~3）对应的商品售价栏位 */
    private static final String[] PRICE_FIELDS = {"InUP_", "OutUP_", "OutUP2_", "ListUP_"};

    /** 上游 SupCorpNo_ 已生效的通知单 TBNo_ 的单身：上游料号 SupPart_、本帐套料号 PartCode_ 与品名规格、调整额 AdjPrice_ */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsHead = new MysqlQuery(this);
        cdsHead.add("select Status_ from %s", "TranP1H");
        cdsHead.addWhere().eq("CorpNo_", supCorpNo).eq("TBNo_", tbNo).build();
        cdsHead.openReadonly();
        // Only a notice with Status_ 1 can be read; a missing notice and one in any other status
        // give the same message.
        DataValidateException.stopRun(String.format("上游通知单 %s 不存在或未生效！", tbNo), cdsHead.eof() || cdsHead.getInt("Status_") != 1);
        MysqlQuery cdsBody = new MysqlQuery(this);
        // AdjPrice_ is new minus old: old 10 and new 12.5 give 2.5, and a price cut gives a
        // negative value.
        cdsBody.add("select b.It_,b.PartCode_ as SupPart_,b.PriceType_,b.OldPrice_,b.NewPrice_,b.NewPrice_-b.OldPrice_ as AdjPrice_,b.Remark_,");
        cdsBody.add("ifnull(s.PartCode_,'') as PartCode_,ifnull(p.Desc_,'') as Desc_,ifnull(p.Spec_,'') as Spec_ from %s b", "TranP1B");
        // The left joins keep lines with no local mapping; those come back with PartCode_, Desc_
        // and Spec_ empty.
        cdsBody.add("left join %s s on s.CorpNo_=%s and s.SupCorpNo_=b.CorpNo_ and s.SupPart_=b.PartCode_", "part_sup",
                cn.cerc.db.core.SqlWhere.sqlValue(this.getCorpNo()));
        cdsBody.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        cdsBody.addWhere().eq("b.CorpNo_", supCorpNo).eq("b.TBNo_", tbNo).build();
        cdsBody.add("order by b.It_");
        this.dataOut().appendDataSet(cdsBody.openReadonly());
        return true;
    }

    /** 接受调价：单身中对应到本帐套商品（PartCode_）的，其同类售价（PriceType_）加上调整额 AdjPrice_ */
    public boolean synSupPY() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("通知单中没有与您对照的商品，无法更新！",
                dataIn.records().stream().allMatch(row -> "".equals(row.getString("PartCode_"))));
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                // Unmapped lines are skipped, so a notice with only some mapped lines updates only
                // those parts.
                if ("".equals(row.getString("PartCode_"))) {
                    continue;
                }
                // PriceType_ picks the field by position, so only 0 to 3 are valid; for example, 1
                // selects OutUP_.
                String field = PRICE_FIELDS[row.getInt("PriceType_")];
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select * from %s", "PartInfo");
                cdsPart.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
                cdsPart.open();
                // A mapped part that is missing locally stops the whole run before commit.
                DataValidateException.stopRun("商品不存在：" + row.getString("PartCode_"), cdsPart.eof());
                cdsPart.edit();
                // The price moves by the difference rather than being set to NewPrice_: a local
                // OutUP_ of 20 with AdjPrice_ 2.5 becomes 22.5.
                cdsPart.setValue(field, cdsPart.getDouble(field) + row.getDouble("AdjPrice_"));
                cdsPart.setValue("UpdateUser_", this.getUserCode());
                cdsPart.setValue("UpdateDate_", new Datetime());
                cdsPart.post();
            }
            tx.commit();
        }
        return true;
    }
}
