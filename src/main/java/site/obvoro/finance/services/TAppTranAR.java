package site.obvoro.finance.services;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 应收账款（表 tranar：客户的应收记录，Amount_ 正数为应收增加，负数为应收减少） */
@Component
@Scope("prototype")
public class TAppTranAR extends CustomService {

    /**
     * 客户应收账款：头 YMFrom_、YMTo_（yyyyMM），可选 CusCode_、SearchText_（客户代码或名称）；
     * 每个客户答一行 CusCode_、EndAmount_（截至 YMTo_ 月末的应收余额），无应收记录的客户不答行
     */
    public boolean getARInfo2() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("起始年月不允许为空！", !headIn.hasValue("YMFrom_"));
        DataValidateException.stopRun("截止年月不允许为空！", !headIn.hasValue("YMTo_"));
        YearMonth ymFrom = yearMonth(headIn.getString("YMFrom_"));
        YearMonth ymTo = yearMonth(headIn.getString("YMTo_"));
        DataValidateException.stopRun("起始年月不能大于截止年月！", ymFrom.isAfter(ymTo));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select a.CusCode_,sum(a.Amount_) as EndAmount_ from %s a", "tranar");
        cdsTmp.add("where a.CorpNo_='%s'", Utils.safeString(this.getCorpNo()));
        cdsTmp.add("and a.TBDate_<'%s'", new FastDate(ymTo.plusMonths(1).atDay(1)));
        if (headIn.hasValue("CusCode_"))
            cdsTmp.add("and a.CusCode_='%s'", Utils.safeString(headIn.getString("CusCode_")));
        if (headIn.hasValue("SearchText_")) {
            String text = Utils.safeString(headIn.getString("SearchText_").trim());
            cdsTmp.add("and (a.CusCode_ like '%%%s%%' or exists (select 1 from %s c", text, "cusinfo");
            cdsTmp.add("where c.CorpNo_=a.CorpNo_ and c.Code_=a.CusCode_");
            cdsTmp.add("and (c.ShortName_ like '%%%s%%' or c.Name_ like '%%%s%%')))", text, text);
        }
        cdsTmp.add("group by a.CusCode_ order by a.CusCode_");
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            this.dataOut().setValue("EndAmount_", cdsTmp.getDouble("EndAmount_"));
        }
        return true;
    }

    private static YearMonth yearMonth(String text) throws DataValidateException {
        try {
            return YearMonth.parse(text, DateTimeFormatter.ofPattern("yyyyMM"));
        } catch (DateTimeParseException e) {
            throw new DataValidateException(String.format("年月【%s】有误，应为 yyyyMM！", text));
        }
    }
}
