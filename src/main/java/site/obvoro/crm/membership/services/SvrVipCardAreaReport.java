/*
 * Produces company-scoped statistics and lists over vipcard rows, reading optional filters from
 * the head of the input set. The two report methods first count the cards their share is measured
 * against, then run a grouped count query. They write that total to the output head and append one
 * row per group with its count and its share. Shares are percentages rounded to two decimals and
 * stored as text ending in a percent sign.
 */
package site.obvoro.crm.membership.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrVipCardAreaReport extends CustomService {

    // 查看省份数量占比
    public boolean getArea1VipCardReport() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select count(*) as Total_ from %s", "vipcard");
        query.add("where CorpNo_='%s'", this.getCorpNo());
        query.open();
        // The total ignores any Area1_ filter, so a filtered province shows its share of all the
        // company's cards rather than 100%.
        int total = query.getInt("Total_");

        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.add("select Area1_,count(UID_) as num_ from %s", "vipcard");
        builder.byField("CorpNo_", this.getCorpNo());

        if (headIn.hasValue("Area1_")) {
            builder.byField("Area1_", headIn.getString("Area1_"));
        }
        // Null and empty provinces fall into one group, so cards without a province appear as a
        // single row.
        builder.setOrderText("group by ifnull(Area1_,'')");
        DataSet dataSet = builder.open();
        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("Total_", total);

        while (dataSet.fetch()) {
            dataOut.append();
            dataOut.setValue("Area1_", dataSet.getString("Area1_"));
            dataOut.setValue("num_", dataSet.getString("num_"));
            // 保留两位小数
            double num = dataSet.getInt("num_");
            double scale = num / total * 100;
            // For example, 1 card out of 3 gives 33.333…, kept as 33.33 and output as "33.33%".
            scale = Utils.roundTo(scale, -2);
            dataOut.setValue("scale_", scale + "%");
        }
        return true;
    }

    // 查看省份下各二级区域数量占比
    public boolean getArea2VipCardReport() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Throws when no province is given, since both the total and the groups are limited to it.
        DataValidateException.stopRun("省份不允许为空", !headIn.hasValue("Area1_"));
        String area1 = headIn.getString("Area1_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select count(*) as Total_ from %s", "vipcard");
        query.add("where CorpNo_='%s'", this.getCorpNo());
        query.add("and Area1_='%s'", area1);
        query.open();
        // The total is limited to the province but not to any Area2_ filter, so each share is
        // measured against the whole province.
        int total = query.getInt("Total_");

        BuildQuery builder = new BuildQuery(this);
        builder.add("select Area2_,count(*) as num_ from %s", "vipcard");
        builder.byField("CorpNo_", this.getCorpNo());
        builder.byField("Area1_", area1);
        if (headIn.hasValue("Area2_")) {
            builder.byField("Area2_", headIn.getString("Area2_"));
        }
        builder.setOrderText("group by Area1_,Area2_");
        DataSet dataSet = builder.open();

        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("Total_", total);
        while (dataSet.fetch()) {
            dataOut.append();
            dataOut.setValue("Area2_", dataSet.getString("Area2_"));
            dataOut.setValue("num_", dataSet.getString("num_"));

            double num = dataSet.getDouble("num_");
            double scale = num / total * 100;
            scale = Utils.roundTo(scale, -2);
            dataOut.setValue("scale_", scale + "%");
        }
        return true;
    }

    // 查询会员卡列表，区域为空时查询未填写区域的记录
    public boolean getVipCards() {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.add("select * from %s", "vipcard");
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"Code_", "Name_", "Phone_", "CusCode_"}, headIn.getString("SearchText_"));
        }

        // A present but empty Area1_ selects cards with no province, while an absent key applies
        // no province filter at all.
        if (headIn.exists("Area1_")) {
            String area1 = headIn.getString("Area1_");
            if (Utils.isEmpty(area1)) {
                builder.byParam("Area1_ is null or Area1_=''");
            } else {
                builder.byField("Area1_", area1);
            }
        }

        // Area2_ follows the same present-but-empty rule as Area1_.
        if (headIn.exists("Area2_")) {
            String area2 = headIn.getString("Area2_");
            if (Utils.isEmpty(area2)) {
                builder.byParam("Area2_ is null or Area2_=''");
            } else {
                builder.byField("Area2_", area2);
            }
        }

        builder.setOrderText("order by Area1_,Area2_,Area4_,Area5_");
        builder.open();
        // Every row the query found is appended to the output unchanged.
        this.dataOut().appendDataSet(builder.dataSet());
        return true;
    }
}
