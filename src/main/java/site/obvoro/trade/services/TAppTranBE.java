/*
 * Reads and saves retail bills, and holds the two static helpers also used for online orders.
 * downloadBill opens the head through TAppTranAR.openBill, copies it into the answer head and
 * appends the body rows ordered by It_. modifyBill works inside one transaction: it copies the
 * listed head fields, then for each input body row edits the line with the same It_ or appends a
 * new one, and copies BODY_FIELDS. Body lines absent from the input are left unchanged.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.finance.services.TAppTranAR;

/** 零售单（表 tranbeh、tranbeb），由批零模块录入；会员登记后在此更新当前单据的会员与价格 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {
    /**
     * Head columns that modify copies for retail bills; Remark_ is included here but not in the
     * online-order list.
     */
    private static final String[] HEAD_FIELDS = {"CusCode_", "RecCode_", "CardNo_", "Remark_"};
    /** 单身中可修改的栏位，单身以 It_ 对应 */
    private static final String[] BODY_FIELDS = {"PartCode_", "CWCode_", "Num_", "AllowDiscount_", "Discount_", "GoodUP_", "OriUP_",
            "OriAmount_"};

    /** 下载单据：TBNo_；答单头及单身（依 It_ 排序） */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean download() throws DataValidateException {
        downloadBill(this, "tranbeh", "tranbeb");
        return true;
    }

    /** 保存单据：单头 TBNo_ 及 CusCode_、RecCode_、CardNo_、Remark_，单身各行依 It_ 更新，无此项次者新增 */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean modify() throws DataValidateException {
        modifyBill(this, "tranbeh", HEAD_FIELDS, "tranbeb");
        return true;
    }

    /** 将单据 dataIn 的 TBNo_ 之单头与单身答于 dataOut */
    public static void downloadBill(CustomService service, String headTable, String bodyTable) throws DataValidateException {
        String tbNo = service.dataIn().head().getString("TBNo_");
        MysqlQuery cdsH = TAppTranAR.openBill(service, headTable, tbNo);
        DataValidateException.stopRun("单据不存在：" + tbNo, cdsH.eof());
        service.dataOut().head().copyValues(cdsH.current());
        // The body is read in a separate read-only query ordered by It_, so the answer lists lines
        // in item order.
        MysqlQuery cdsB = new MysqlQuery(service);
        cdsB.add("select * from %s", bodyTable);
        cdsB.addWhere().eq("CorpNo_", service.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsB.add("order by It_");
        cdsB.openReadonly();
        service.dataOut().appendDataSet(cdsB);
    }

    /** 以 dataIn 的单头（headFields）与单身（BODY_FIELDS）更新单据 TBNo_ */
    public static void modifyBill(CustomService service, String headTable, String[] headFields, String bodyTable)
            throws DataValidateException {
        DataSet dataIn = service.dataIn();
        String tbNo = dataIn.head().getString("TBNo_");
        try (Transaction tx = new Transaction(service)) {
            MysqlQuery cdsH = TAppTranAR.openBill(service, headTable, tbNo);
            DataValidateException.stopRun("单据不存在：" + tbNo, cdsH.eof());
            // Only the named head fields are copied; every other head column keeps its stored
            // value.
            cdsH.edit().copyRecord(dataIn.head(), headFields);
            cdsH.post();
            // All existing body lines of the bill are opened once, so locate can find each input
            // row's It_ among them.
            MysqlQuery cdsB = TAppTranAR.openBill(service, bodyTable, tbNo);
            for (DataRow row : dataIn.records()) {
                // It_ is the match key. Stopping here is inside the transaction, so the head
                // change already posted is not committed.
                DataValidateException.stopRun("单身项次不允许为空！", !row.hasValue("It_"));
                if (cdsB.locate("It_", row.getInt("It_"))) {
                    cdsB.edit();
                } else {
                    cdsB.append().setValue("CorpNo_", service.getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", row.getInt("It_"));
                }
                // Applies to both edited and appended lines; body columns not in BODY_FIELDS stay
                // as they were.
                cdsB.copyRecord(row, BODY_FIELDS);
                cdsB.post();
            }
            tx.commit();
        }
    }
}
