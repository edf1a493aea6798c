/*
 * Keeps a monthly receivable balance per member card in vipamount. addAmount posts one amount into
 * the month of a given date, creating that month's row from the previous row's closing balance
 * when needed, and recomputes EndAmount_. getVipAR reads those rows back for a yyyyMM range. It
 * answers one row with the range's opening balance, the summed period amounts and the closing
 * balance derived from them.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 会员应收账款月结（表 vipamount，每卡每月 YM_ 一行）：
 * 期末 EndAmount_ = 期初 InitAmount_ + 本期应收 AddAmount_ - 本期入账 ActualAmount_ + 本期调整 AdjAmount_，负数为预收款
 */
@Component
@Scope("prototype")
public class TAppCheckVipAR extends CustomService {

    /** 会员应收：CardNo_、YMFrom_~YMTo_（yyyyMM）；答一行 CardNo_、InitAmount_、AddAmount_、ActualAmount_、AdjAmount_、EndAmount_ */
    @DataValidate(value = "CardNo_", message = "会员卡号不允许为空！")
    public boolean getVipAR() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ymFrom = headIn.getString("YMFrom_");
        String ymTo = headIn.getString("YMTo_");
        // Both bounds must be six digits, and plain string order then matches month order:
        // "202312" sorts before "202405".
        DataValidateException.stopRun("年月范围有误，应为 yyyyMM！", !ymFrom.matches("\\d{6}") || !ymTo.matches("\\d{6}") || ymFrom.compareTo(ymTo) > 0);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "vipamount");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CardNo_", headIn.getString("CardNo_")).build();
        // Months before YMFrom_ are read as well, so the opening balance can come from the last
        // month before the range.
        cdsTmp.add("and YM_<='%s' order by YM_", ymTo);
        cdsTmp.openReadonly();
        double init = 0, add = 0, actual = 0, adj = 0;
        int months = 0;
        // Trace: rows 202401 (End 100) and 202403 (Init 100, Add 50, Actual 30, Adj 0) with range
        // 202402–202403. 202401 sets init to 100; 202403, the first row in range, resets init to
        // its InitAmount_ 100 and adds the amounts, so the closing balance is 100+50-30+0 = 120.
        // With no row in range, init keeps the last earlier EndAmount_; with no rows at all, every
        // value is 0.
        while (cdsTmp.fetch()) {
            if (cdsTmp.getString("YM_").compareTo(ymFrom) < 0) {
                init = cdsTmp.getDouble("EndAmount_");
                continue;
            }
            if (months++ == 0) {
                init = cdsTmp.getDouble("InitAmount_");
            }
            add += cdsTmp.getDouble("AddAmount_");
            actual += cdsTmp.getDouble("ActualAmount_");
            adj += cdsTmp.getDouble("AdjAmount_");
        }
        // Exactly one answer row is appended, even when the card has no rows.
        this.dataOut().append().setValue("CardNo_", headIn.getString("CardNo_")).setValue("InitAmount_", init);
        this.dataOut().setValue("AddAmount_", add).setValue("ActualAmount_", actual).setValue("AdjAmount_", adj);
        this.dataOut().setValue("EndAmount_", init + add - actual + adj);
        return true;
    }

    /** 记入会员某月的 AddAmount_、ActualAmount_ 或 AdjAmount_（当月无记录时以上月期末为期初），并重算期末 */
    public static void addAmount(IHandle handle, String cardNo, FastDate date, String field, double amount) {
        String ym = date.getYearMonth();
        MysqlQuery cds = new MysqlQuery(handle);
        cds.add("select * from %s", "vipamount");
        cds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).build();
        // Sorting descending with a maximum of 1 gives the latest row at or before this month.
        cds.add("and YM_<='%s' order by YM_ desc", ym);
        cds.setMaximum(1);
        cds.open();
        // A new row is made when the card has no row yet or its latest row is from an earlier
        // month. For example, a last row 202401 with End 100 and a posting in 202403 creates
        // 202403 with Init 100. Months in between get no row, and rows of later months keep their
        // InitAmount_.
        if (cds.eof() || !ym.equals(cds.getString("YM_"))) {
            double init = cds.eof() ? 0 : cds.getDouble("EndAmount_");
            cds.append().setValue("CorpNo_", handle.getCorpNo()).setValue("CardNo_", cardNo).setValue("YM_", ym);
            cds.setValue("InitAmount_", init).setValue("AddAmount_", 0).setValue("ActualAmount_", 0).setValue("AdjAmount_", 0);
        } else {
            cds.edit();
        }
        // field is one of the three period amounts; the amount is added to it, so a negative
        // amount reduces it.
        cds.setValue(field, cds.getDouble(field) + amount);
        cds.setValue("EndAmount_", cds.getDouble("InitAmount_") + cds.getDouble("AddAmount_")
                - cds.getDouble("ActualAmount_") + cds.getDouble("AdjAmount_"));
        cds.post();
    }
}
