/*
 * Keeps customers' receivable records and the receipt bills that reduce them. appendBill first
 * saves a bill unconfirmed, writing head and body under a new number in one transaction. To
 * confirm a bill, finalBill checks it and switches the head to confirmed, leaving it in edit; the
 * caller then posts it and calls appendAR. appendAR adds a tranar row and, when the bill has a
 * card, a member amount. TAppTranFY reuses these static helpers with its own tables, and
 * getARInfo2 sums tranar per customer up to a month end.
 */
package site.obvoro.finance.services;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.trade.services.TAppCheckVipAR;

/** 应收账款（表 tranar：客户的应收记录，Amount_ 正数为应收增加，负数为应收减少）与收款单（表 tranarh、tranarb） */
@Component
@Scope("prototype")
public class TAppTranAR extends CustomService {
    /**
     * Only these head fields are copied from input; number, date, status and creator are set by
     * appendBill.
     */
    private static final String[] HEAD_FIELDS = {"ObjCode_", "ObjName_", "CardNo_", "BankName_", "OriAmount_", "Amount_",
            "Currency_", "ExRate_", "SalesCode_", "Subject_", "Offset_", "OffsetStatus_", "Final_", "IsBE_"};

    /** 新增收款单（未生效）：单头 ObjCode_（客户）、Amount_（本币金额）等，单身 It_、Amount_、Subject_；答单头 TBNo_ */
    @DataValidate(value = "ObjCode_", message = "客户代码不允许为空！")
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();
        String cusCode = headIn.getString("ObjCode_");
        // The customer must exist and the amount must be above 0 before a bill number is taken.
        DataValidateException.stopRun("客户不存在：" + cusCode, EntityQuery.findOne(this, CusInfoEntity.class, cusCode).isEmpty());
        DataValidateException.stopRun("收款金额必须大于0！", headIn.getDouble("Amount_") <= 0);
        String tbNo = appendBill(this, dataIn, TBType.AR, "tranarh", HEAD_FIELDS, "tranarb", new String[]{"It_", "Amount_", "Subject_"});
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** 收款单生效：TBNo_、Status_（1 已生效）、HasFreeAmount（另有赠送金额）；金额记为客户的预收款（应收减少）与会员本期入账 */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean update_status() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            // finalBill returns the head in edit, so HasFreeAmount_ is saved by the same post as
            // the status change.
            MysqlQuery cdsH = finalBill(this, headIn, "tranarh", "收款单");
            cdsH.setValue("HasFreeAmount_", headIn.getBoolean("HasFreeAmount"));
            cdsH.post();
            double amount = cdsH.getDouble("Amount_");
            // A receipt lowers the receivable and raises the member's paid amount: a receipt of
            // 500 writes -500 to tranar and +500 to ActualAmount_.
            appendAR(this, cdsH, "ObjCode_", -amount, "ActualAmount_", amount);
            tx.commit();
        }
        return true;
    }

    /**
     * 单据生效（update_status）：headIn 的 Status_ 须为已生效，其 TBNo_ 单（单头表 headTable，名为 billName）须存在且未生效；
     * 单头改为已生效，答编辑中的单头，由调用者写入
     */
    public static MysqlQuery finalBill(IHandle handle, DataRow headIn, String headTable, String billName) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // The request itself must ask for the confirmed status; any other Status_ stops before the
        // bill is read.
        DataValidateException.stopRun("只能将单据改为已生效！", headIn.getInt("Status_") != TBStatusEnum.已生效.ordinal());
        MysqlQuery cdsH = openBill(handle, headTable, tbNo);
        DataValidateException.stopRun(billName + "不存在：" + tbNo, cdsH.eof());
        // A second confirmation stops here, so a bill adds its tranar row only once.
        DataValidateException.stopRun(billName + "已生效：" + tbNo, cdsH.getInt("Status_") == TBStatusEnum.已生效.ordinal());
        // The caller must post cdsH; nothing is written until then.
        cdsH.edit().setValue("Status_", TBStatusEnum.已生效).setValue("Final_", true);
        return cdsH;
    }

    /**
     * 生效单据 cdsH 记一笔客户（单头 cusField）应收 amount（正数增加，负数减少）；
     * 单头有会员卡 CardNo_ 时 vipAmount 记入会员本期的 vipField
     */
    public static void appendAR(IHandle handle, MysqlQuery cdsH, String cusField, double amount, String vipField, double vipAmount) {
        MysqlQuery cdsAR = new MysqlQuery(handle);
        cdsAR.add("select * from %s", "tranar");
        // A maximum of 0 opens the table without loading rows, only so that one row can be
        // appended.
        cdsAR.setMaximum(0);
        cdsAR.open();
        cdsAR.append().setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", cdsH.getString("TBNo_"));
        cdsAR.setValue("TBDate_", cdsH.getFastDate("TBDate_")).setValue("CusCode_", cdsH.getString(cusField)).setValue("Amount_", amount);
        cdsAR.post();
        // A bill without a card number writes only the tranar row.
        if (!"".equals(cdsH.getString("CardNo_"))) {
            TAppCheckVipAR.addAmount(handle, cdsH.getString("CardNo_"), cdsH.getFastDate("TBDate_"), vipField, vipAmount);
        }
    }

    /** 新增一张未生效的单据（单别 tb）：单头写入 headTable（headFields 及单号、日期、建档），单身写入 bodyTable（bodyFields）；答单号 */
    public static String appendBill(CustomService service, DataSet dataIn, TBType tb, String headTable, String[] headFields,
            String bodyTable, String[] bodyFields) {
        DataRow headIn = dataIn.head();
        // Head and body share one transaction, and a failure before commit leaves neither
        // committed.
        try (Transaction tx = new Transaction(service)) {
            String tbNo = BuildTBNo.CreateOfTB(service, tb);
            MysqlQuery cdsH = openBill(service, headTable, tbNo);
            // copyRecord takes only the listed fields; the account, type, number and status set
            // after it override any field of the same name in the input.
            cdsH.append().copyRecord(headIn, headFields);
            cdsH.setValue("CorpNo_", service.getCorpNo()).setValue("TB_", tb.name()).setValue("TBNo_", tbNo);
            // A missing TBDate_ becomes today, and a missing DueDate_ is stored as null.
            cdsH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : null);
            cdsH.setValue("Status_", TBStatusEnum.未生效).setValue("AppUser_", service.getUserCode()).setValue("AppDate_", new Datetime());
            cdsH.post();
            MysqlQuery cdsB = openBill(service, bodyTable, tbNo);
            // Each input record becomes one body row under the new number, and It_ comes from the
            // input rather than from a counter.
            for (DataRow row : dataIn.records()) {
                cdsB.append().copyRecord(row, bodyFields);
                cdsB.setValue("CorpNo_", service.getCorpNo()).setValue("TBNo_", tbNo);
                cdsB.post();
            }
            tx.commit();
            return tbNo;
        }
    }

    /** 打开单据的单头或单身 */
    public static MysqlQuery openBill(IHandle handle, String table, String tbNo) {
        // Serves both head and body tables, returning every row of the bill in the current
        // account, open for editing.
        MysqlQuery cds = new MysqlQuery(handle);
        cds.add("select * from %s", table);
        cds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cds.open();
        return cds;
    }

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
        // Both months must parse and must be in order.
        DataValidateException.stopRun("起始年月不能大于截止年月！", ymFrom.isAfter(ymTo));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select a.CusCode_,sum(a.Amount_) as EndAmount_ from %s a", "tranar");
        cdsTmp.add("where a.CorpNo_='%s'", Utils.safeString(this.getCorpNo()));
        // The cutoff is the first day of the month after YMTo_, so a YMTo_ in March sums every row
        // dated before the first of April.
        cdsTmp.add("and a.TBDate_<'%s'", new FastDate(ymTo.plusMonths(1).atDay(1)));
        if (headIn.hasValue("CusCode_")) {
            cdsTmp.add("and a.CusCode_='%s'", Utils.safeString(headIn.getString("CusCode_")));
        }
        if (headIn.hasValue("SearchText_")) {
            String text = Utils.safeString(headIn.getString("SearchText_").trim());
            // The doubled percent signs become SQL wildcards after formatting; the text matches
            // part of the customer code, or part of the short or full name in cusinfo.
            cdsTmp.add("and (a.CusCode_ like '%%%s%%' or exists (select 1 from %s c", text, "cusinfo");
            cdsTmp.add("where c.CorpNo_=a.CorpNo_ and c.Code_=a.CusCode_");
            cdsTmp.add("and (c.ShortName_ like '%%%s%%' or c.Name_ like '%%%s%%')))", text, text);
        }
        // A customer with no tranar rows before the cutoff forms no group and so gets no output
        // row.
        cdsTmp.add("group by a.CusCode_ order by a.CusCode_");
        cdsTmp.open();
        // The sum covers every record before the cutoff, so EndAmount_ is a running balance rather
        // than the movement within the range.
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            this.dataOut().setValue("EndAmount_", cdsTmp.getDouble("EndAmount_"));
        }
        return true;
    }

    private static YearMonth yearMonth(String text) throws DataValidateException {
        try {
            // Only six digits, year then month, will parse; text with a separator or a month
            // outside 01 to 12 stops with the format message.
            return YearMonth.parse(text, DateTimeFormatter.ofPattern("yyyyMM"));
        } catch (DateTimeParseException e) {
            throw new DataValidateException(String.format("年月【%s】有误，应为 yyyyMM！", text));
        }
    }
}
