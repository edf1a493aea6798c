/*
 * Serves customer records for the current account set: reading and searching them, adding and
 * editing them, changing their status, classification, salesperson, area or credit, and related
 * lookups such as receivables, sales totals, contact birthdays and per-part sale rights. Each
 * public method reads its input from the dataIn head or records and writes to dataOut, and it
 * stops with DataValidateException.stopRun when input is rejected. Single-record access goes
 * through openCus, which is scoped by getCorpNo(). Writes end in postUpdate, which stamps the
 * update user and time, and multi-row changes share updateCus inside one Transaction. New customer
 * codes come from newCusCode.
 */
package site.obvoro.crm.services;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.services.TAppLinkCard;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so nothing
 * held on an instance carries over between requests.
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {
    /** 客户分类的根代码 */
    private static final String ObjCusType = "1001";

    // 新增与修改时可写入的栏位
    private static final String[] TEXT_FIELDS = {"ShortName_", "Name_", "Contact_", "Mobile_", "Tel1_", "Email_",
            "Fax_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "CusType_", "FreightWay_", "ERPCode_",
            "ERPSalesCode_", "Remark_", "SalesArea_", "Currency_", "DeptCode_", "TaxNo_", "InvoiceAddress_", "CommonCode_"};
    /**
     * copyFields works through these four arrays. Each listed field is copied only when the
     * incoming head holds a non-null value for it, and it is read with the getter that matches its
     * array, so a value in a numeric field is converted rather than stored as text.
     */
    private static final String[] INT_FIELDS = {"OutUPLevel_", "SalesMode_", "AreaLevel_", "PayType_", "SettleDays_",
            "ApplyDay_"};
    private static final String[] DOUBLE_FIELDS = {"Discount_", "InitAmount_", "TaxRate_", "Investment_"};
    private static final String[] BOOLEAN_FIELDS = {"GetLastUP_", "PayForFast_", "CusViewTop_",
            "EnableQuoteControl_"};

    /** 读取单个客户资料 */
    public boolean DownloadSingle() throws DataValidateException {
        // openCus stops on an empty code or an unknown customer. The found row's values are copied
        // into the output head, so the result is a head record rather than a list of rows.
        this.dataOut().head().copyValues(openCus(this.dataIn().head().getString("Code_")).current());
        return true;
    }

    /** 查询客户资料 */
    public boolean Download() {
        DataRow headIn = this.dataIn().head();
        // Each filter below is added only when its head field holds a value. CorpNo_ is always
        // applied, so only this account set's customers are returned.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // Matches the search text against code, short name, full name and mobile in one
            // condition.
            f.byLink(new String[]{"Code_", "Name_", "ShortName_", "Mobile_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("CusType_")) {
            f.byField("CusType_", headIn.getString("CusType_"));
        }
        if (headIn.hasValue("ObjType_")) {
            f.byField("ObjType_", headIn.getString("ObjType_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("SalesMode_")) {
            f.byField("SalesMode_", headIn.getInt("SalesMode_"));
        }
        if (headIn.hasValue("OutUPLevel_")) {
            f.byField("OutUPLevel_", headIn.getInt("OutUPLevel_"));
        }
        if (headIn.hasValue("SalesArea_")) {
            f.byField("SalesArea_", headIn.getString("SalesArea_"));
        }
        if (headIn.hasValue("Final_")) {
            f.byField("Final_", headIn.getBoolean("Final_"));
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("Disable_", headIn.getBoolean("Disable_"));
        }
        if (headIn.hasValue("PayForFast_")) {
            f.byField("PayForFast_", headIn.getBoolean("PayForFast_"));
        }
        // This tests getBoolean rather than hasValue, so a false or missing flag applies no filter
        // and only true narrows the list to pinned customers.
        if (headIn.getBoolean("CusViewTop_")) {
            // 只显示置顶的客户
            f.byField("CusViewTop_", true);
        }
        if (headIn.hasValue("CusCorpNo_")) {
            // The input name CusCorpNo_ is matched against the VineCorp_ column.
            f.byField("VineCorp_", headIn.getString("CusCorpNo_"));
        }
        for (String area : new String[]{"Area1_", "Area2_", "Area3_"}) {
            if (headIn.hasValue(area)) {
                f.byField(area, headIn.getString(area));
            }
        }
        if (headIn.hasValue("sub_corp_no_")) {
            String subCorpNo = headIn.getString("sub_corp_no_");
            // Sending the caller's own corp number selects customers whose sub_corp_no_ is empty.
            // Any other number uses MySQL find_in_set against the comma-separated list, so a list
            // of 102,105 matches 105.
            if (subCorpNo.equals(this.getCorpNo())) {
                f.byParam("sub_corp_no_=''");
            } else {
                f.byParam(String.format("find_in_set(%s,sub_corp_no_)", SqlWhere.sqlValue(subCorpNo)));
            }
        }
        if (headIn.hasValue("AppDate_From")) {
            f.byParam("AppDate_>=" + SqlWhere.sqlValue(headIn.getFastDate("AppDate_From")));
        }
        if (headIn.hasValue("AppDate_To")) {
            // Adding one day and using < keeps a record stamped at any time on the To day itself.
            // JoinDate_To below uses <= on the plain date instead.
            f.byParam("AppDate_<" + SqlWhere.sqlValue(headIn.getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1)));
        }
        if (headIn.hasValue("JoinDate_From")) {
            f.byParam("JoinDate_>=" + SqlWhere.sqlValue(headIn.getFastDate("JoinDate_From")));
        }
        if (headIn.hasValue("JoinDate_To")) {
            f.byParam("JoinDate_<=" + SqlWhere.sqlValue(headIn.getFastDate("JoinDate_To")));
        }
        // One row more than MaxRecord_ is fetched so overflow can be detected. For example, 100
        // fetches up to 101 rows, and a 101st row means more matched. Zero or a negative number
        // sets no limit.
        int maxRecord = headIn.getInt("MaxRecord_");
        if (maxRecord > 0) {
            f.setMaximum(maxRecord + 1);
        }
        f.add("select * from %s", "cusinfo");
        f.setOrderText("order by Code_");
        MysqlQuery cdsCus = f.open();

        DataSet dataOut = this.dataOut().appendDataSet(cdsCus);
        if (maxRecord > 0 && dataOut.size() > maxRecord) {
            // Removes the extra row at zero-based index maxRecord, which leaves exactly maxRecord
            // rows beside the warning message.
            dataOut.records().remove(maxRecord);
            dataOut.head().setValue("message",
                    String.format("符合条件的客户超过 %d 笔，只载入了前 %d 笔，请缩小查询范围！", maxRecord, maxRecord));
        }
        // 人员姓名、所属分类与应收账款
        BatchCache<ObjectTypeEntity> objTypes = EntityQuery.findBatch(this, ObjectTypeEntity.class);
        BatchCache<UserInfoEntity> users = EntityQuery.findBatch(this, UserInfoEntity.class);
        // Receivables are summed per CusCode_ once over all tranar rows of the account set. Each
        // customer row then finds its total with locate instead of running its own query, and a
        // customer with no tranar rows gets 0.
        MysqlQuery cdsAR = new MysqlQuery(this);
        cdsAR.add("select CusCode_,sum(Amount_) as Amount_ from %s", "tranar");
        cdsAR.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsAR.add("group by CusCode_");
        cdsAR.openReadonly();
        while (dataOut.fetch()) {
            // Salesperson, creator and last editor names all come from one cached user batch,
            // looked up by code.
            dataOut.setValue("SalesName_", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("SalesCode_")));
            dataOut.setValue("AppName", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("UpdateUser_")));
            dataOut.setValue("ObjName_", objTypes.getOrDefault(ObjectTypeEntity::getName_, dataOut.getString("ObjType_")));
            dataOut.setValue("ARAmount", cdsAR.locate("CusCode_", dataOut.getString("Code_")) ? cdsAR.getDouble("Amount_") : 0);
            // 信用额度页的应收账款与可用额度（授信额度减应收账款）
            dataOut.setValue("ARAmount_", dataOut.getDouble("ARAmount"));
            // For example, AllowAmount_ 50000 less ARAmount 12000 gives 38000. The result goes
            // negative once receivables exceed the credit limit.
            dataOut.setValue("UsableAmount", dataOut.getDouble("AllowAmount_") - dataOut.getDouble("ARAmount"));
        }
        // 所查分类的下一阶子分类，随客户之后列出：Code_ 为分类代码，ShortName_ 为分类名称
        if (headIn.hasValue("ObjType_")) {
            DataRow headType = DataRow.of("PCode_", headIn.getString("ObjType_"));
            // These type rows are appended after the loop above, so they carry no names,
            // receivables or usable amount, only Code_ and ShortName_.
            for (DataRow row : PdmServices.TAppObjType.GetTypeList.callLocal(this, headType).dataOut().records()) {
                dataOut.append().setValue("Code_", row.getString("Code_")).setValue("ShortName_", row.getString("Name_"));
            }
        }
        // The fetch loop and the appends leave the cursor at the end, so it is moved back to the
        // first row for the caller.
        dataOut.first();
        return true;
    }

    /** 新增客户资料，返回新的客户代码 */
    public boolean Append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Runs before the repeat check and before copyFields. A 请选择 placeholder therefore counts
        // as no area in the comparison below and in the built address.
        noArea(headIn);
        String shortName = headIn.getString("ShortName_").trim();
        String name = headIn.getString("Name_").trim();
        // Both names are tested after trimming, so a name made only of spaces is rejected.
        DataValidateException.stopRun("客户简称不能为空！", "".equals(shortName));
        DataValidateException.stopRun("客户全称不能为空！", "".equals(name));

        // The trimmed full name must be unique within the account set, and the error quotes the
        // code of the customer that already has it.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Code_ from %s", "cusinfo");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Name_", name).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            throw new DataValidateException(String.format("客户全称【%s】已存在（%s），不允许重复增加！", name, cdsTmp.getString("Code_")));
        }

        // 同一省市县已有相同简称的客户时，先交由用户确认
        if (headIn.getBoolean("ValidateRepeatCus")) {
            // This check runs only when the caller asks for it. On a match, the method returns
            // false with ExistsRepeatCus set and writes nothing. Calling again without the flag
            // skips the check and adds the record.
            MysqlQuery cdsRepeat = new MysqlQuery(this);
            cdsRepeat.add("select Code_ from %s", "cusinfo");
            cdsRepeat.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ShortName_", shortName)
                    .eq("Area1_", headIn.getString("Area1_")).eq("Area2_", headIn.getString("Area2_"))
                    .eq("Area3_", headIn.getString("Area3_")).build();
            cdsRepeat.open();
            if (!cdsRepeat.eof()) {
                this.dataOut().head().setValue("ExistsRepeatCus", true);
                this.dataOut().setMessage(String.format("%s%s%s 已存在简称为【%s】的客户，请确认是否重复增加！",
                        headIn.getString("Area1_"), headIn.getString("Area2_"), headIn.getString("Area3_"), shortName));
                return false;
            }
        }

        // The code is generated first. The query on it serves to give a writable cusinfo data set
        // to append the new row to.
        String code = newCusCode();
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        cdsCus.open();
        cdsCus.append();
        cdsCus.setValue("CorpNo_", this.getCorpNo());
        cdsCus.setValue("Code_", code);
        // The explicit ShortName_ and Name_ below overwrite what copyFields wrote, so the stored
        // names are the trimmed ones.
        copyFields(headIn, cdsCus);
        cdsCus.setValue("ShortName_", shortName);
        cdsCus.setValue("Name_", name);
        // Unless the caller sends them, the new customer gets the root classification and the
        // current user as its salesperson.
        cdsCus.setValue("ObjType_", headIn.hasValue("ObjType_") ? headIn.getString("ObjType_") : ObjCusType);
        cdsCus.setValue("SalesCode_", headIn.hasValue("SalesCode_") ? headIn.getString("SalesCode_") : this.getUserCode());
        // sub_corp_no_ is not in the copyFields arrays, so it is set here directly.
        cdsCus.setValue("sub_corp_no_", headIn.getString("sub_corp_no_"));
        cdsCus.setValue("Final_", false);
        cdsCus.setValue("Disable_", false);
        cdsCus.setValue("AppUser_", this.getUserCode());
        cdsCus.setValue("AppDate_", new Datetime());
        // postUpdate also posts the new row, so a fresh customer starts with its update user and
        // time set as well as AppUser_ and AppDate_.
        postUpdate(cdsCus);

        this.dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 修改客户资料 */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Only the code and short name are required here. Fields absent from the head keep their
        // stored values, because copyFields skips nulls.
        noArea(headIn);
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("客户代码不能为空！", "".equals(code));
        DataValidateException.stopRun("客户简称不能为空！", "".equals(headIn.getString("ShortName_").trim()));

        MysqlQuery cdsCus = openCus(code);
        cdsCus.edit();
        copyFields(headIn, cdsCus);
        postUpdate(cdsCus);
        return true;
    }

    /** 生效或撤销客户资料：单身 Code_、Final_ */
    public boolean update_CusInfo() throws DataValidateException {
        // Each selected row carries its own Final_, so one call can confirm some customers and
        // revoke others.
        updateCus("Final_", row -> row.getBoolean("Final_"));
        return true;
    }

    /** 停用或启用客户：单头 NewDisable，单身 Code_ */
    public boolean update_CusInfo_Disable() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("停用状态不允许为空！", !dataIn.head().hasValue("NewDisable"));
        // One head value applies to every selected row. The function passed to updateCus ignores
        // the row it is given.
        boolean disable = dataIn.head().getBoolean("NewDisable");
        updateCus("Disable_", row -> disable);
        return true;
    }

    /** 为客户建立自己的帐套（普及版），并与本公司建立互联卡，返回 LinkCard_ 与 VineCorp_ */
    public boolean createCorpNo() throws DataValidateException {
        String cusCode = this.dataIn().head().getString("CusCode_");
        // The new account-set row, the link card and the customer change all run inside one
        // transaction, and commit is reached only after all three succeed.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsCus = openCus(cusCode);
            // A customer that already has a VineCorp_ is stopped before any number is allocated.
            DataValidateException.stopRun(String.format("客户【%s】已建立帐套 %s，不允许重复建立！",
                    cdsCus.getString("ShortName_"), cdsCus.getString("VineCorp_")), cdsCus.current().hasValue("VineCorp_"));

            // 新帐套编号：现有最大的帐套编号加一
            MysqlQuery cdsMax = new MysqlQuery(this);
            // Casting to unsigned compares the corp numbers as numbers rather than text, so 100
            // ranks above 99.
            cdsMax.add("select max(cast(CorpNo_ as unsigned)) as MaxCorpNo_ from %s", "ourinfo");
            cdsMax.open();
            // MaxCorpNo_ comes back as a number, and truncating it to long before adding one keeps
            // the new number free of a decimal part. For example, 100250 gives the string 100251.
            String corpNo = String.valueOf((long) cdsMax.getDouble("MaxCorpNo_") + 1);

            MysqlQuery cdsCorp = new MysqlQuery(this);
            cdsCorp.add("select * from %s", "ourinfo");
            cdsCorp.addWhere().eq("CorpNo_", corpNo).build();
            cdsCorp.open();
            cdsCorp.append();
            cdsCorp.setValue("CorpNo_", corpNo);
            cdsCorp.setValue("ShortName_", cdsCus.getString("ShortName_"));
            cdsCorp.setValue("Name_", cdsCus.getString("Name_"));
            cdsCorp.setValue("ManagerPhone_", cdsCus.getString("Mobile_"));
            cdsCorp.setValue("AppUser_", this.getUserCode());
            cdsCorp.setValue("AppDate_", new Datetime());
            cdsCorp.post();

            // 互联卡：本公司为上游，新帐套为下游
            String cardNo = this.getCorpNo() + corpNo;
            // The card number joins the caller's corp number and the new one. For example, 100 and
            // 100251 give 100100251.
            TAppLinkCard.appendCard(this, cardNo, corpNo, cusCode, true);

            cdsCus.edit();
            cdsCus.setValue("VineCorp_", corpNo);
            cdsCus.setValue("CardNo_", cardNo);
            // The customer is updated last, recording both the new account set and the card just
            // created.
            postUpdate(cdsCus);
            tx.commit();

            this.dataOut().head().setValue("VineCorp_", corpNo);
            this.dataOut().head().setValue("LinkCard_", cardNo);
        }
        return true;
    }

    /** 为下游帐套建立客户资料：单身 CusCode_（下游帐套）、CusArea_（所属区域，* 为不分）；客户对应其互联卡 */
    public boolean AppendCusInfoByCusVineCorp() throws DataValidateException {
        // An empty record list stops the call before a transaction is opened.
        DataValidateException.stopRun("请先选择您要建立客户资料的互联卡！", this.dataIn().size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : this.dataIn().records()) {
                String corpNo = row.getString("CusCode_");
                MysqlQuery cdsCard = new MysqlQuery(this);
                cdsCard.add("select * from %s", "linkcard");
                cdsCard.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", corpNo).build();
                cdsCard.open();
                // A link card from this account set to the downstream set must exist.
                DataValidateException.stopRun(String.format("下游帐套 %s 没有互联卡！", corpNo), cdsCard.eof());
                // The card must not already point to a customer, so the same downstream set cannot
                // be added twice.
                DataValidateException.stopRun(String.format("下游帐套 %s 已有客户资料 %s！", corpNo, cdsCard.getString("DownCusCode_")),
                        !"".equals(cdsCard.getString("DownCusCode_")));
                MysqlQuery cdsCorp = new MysqlQuery(this);
                cdsCorp.add("select * from %s", "ourinfo");
                cdsCorp.addWhere().eq("CorpNo_", corpNo).build();
                cdsCorp.openReadonly();
                DataValidateException.stopRun(String.format("下游帐套 %s 不存在！", corpNo), cdsCorp.eof());
                // newCusCode runs once per row. It relies on the customer posted for the previous
                // row being visible to the next query in the same transaction, so each row gets
                // the next number.
                String code = newCusCode();
                MysqlQuery cdsCus = new MysqlQuery(this);
                cdsCus.add("select * from %s", "cusinfo");
                cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
                cdsCus.open();
                cdsCus.append();
                cdsCus.setValue("CorpNo_", this.getCorpNo());
                cdsCus.setValue("Code_", code);
                cdsCus.setValue("ShortName_", cdsCorp.getString("ShortName_"));
                cdsCus.setValue("Name_", cdsCorp.getString("Name_"));
                cdsCus.setValue("Mobile_", cdsCorp.getString("ManagerPhone_"));
                // An asterisk means no area and is stored as an empty SalesArea_. Any other value
                // is stored as sent.
                cdsCus.setValue("SalesArea_", "*".equals(row.getString("CusArea_")) ? "" : row.getString("CusArea_"));
                cdsCus.setValue("VineCorp_", corpNo);
                cdsCus.setValue("CardNo_", cdsCard.getString("CardNo_"));
                cdsCus.setValue("SalesCode_", this.getUserCode());
                cdsCus.setValue("AppUser_", this.getUserCode());
                cdsCus.setValue("AppDate_", new Datetime());
                cdsCus.post();
                cdsCard.edit();
                // Writing the new code back onto the card is what makes the DownCusCode_ check
                // above stop a later repeat.
                cdsCard.setValue("DownCusCode_", code);
                cdsCard.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 业务中心查询同一客户简称所属的公司：CorpNos 为公司编号，CorpNos_name 为公司简称，以逗号分隔 */
    public boolean getAllCusCorps() throws DataValidateException {
        String shortName = this.dataIn().head().getString("ShortName_");
        DataValidateException.stopRun("客户简称不能为空！", "".equals(shortName));
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select sub_corp_no_ from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ShortName_", shortName).build();
        cdsCus.open();
        // LinkedHashSet keeps the first-seen order and drops repeats. For example, rows holding
        // 101,102 and 102,103 yield 101,102,103.
        Set<String> corpNos = new LinkedHashSet<>();
        while (cdsCus.fetch()) {
            for (String corpNo : cdsCus.getString("sub_corp_no_").split(",")) {
                // Blank entries are skipped, which covers an empty sub_corp_no_ and doubled
                // commas.
                if (!"".equals(corpNo.trim())) {
                    corpNos.add(corpNo.trim());
                }
            }
        }
        // When no corp numbers are found, dataOut gets no row at all.
        if (corpNos.isEmpty()) {
            return true;
        }

        List<String> names = new ArrayList<>();
        for (String corpNo : corpNos) {
            MysqlQuery cdsCorp = new MysqlQuery(this);
            cdsCorp.add("select ShortName_ from %s", "ourinfo");
            cdsCorp.addWhere().eq("CorpNo_", corpNo).build();
            cdsCorp.open();
            // A corp number with no ourinfo row stands in for its own name, so both joined lists
            // keep the same count and order.
            names.add(cdsCorp.eof() ? corpNo : cdsCorp.getString("ShortName_"));
        }
        this.dataOut().append();
        this.dataOut().setValue("CorpNos", String.join(",", corpNos));
        this.dataOut().setValue("CorpNos_name", String.join(",", names));
        return true;
    }

    /** 客户的等级与还款代码：CusCode_、Level_、RepayCode_ */
    public boolean DownloadLevelCode() {
        MysqlQuery cdsLevel = new MysqlQuery(this);
        cdsLevel.add("select CusCode_,Level_,RepayCode_ from %s", "CusLevel");
        cdsLevel.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsLevel.open();
        // Every level row of the account set is returned unfiltered.
        this.dataOut().appendDataSet(cdsLevel);
        return true;
    }

    /** 客户在期间内的销售（BC、BE）与退货（AG）笔数与金额 */
    public boolean getOrdInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不能为空！", "".equals(cusCode));
        MysqlQuery cdsTran = new MysqlQuery(this);
        cdsTran.add("select TB_,count(*) as Num_,sum(TOriAmount_) as Amount_ from %s", "TranB2H");
        // Only documents with Status_ 1 are counted.
        cdsTran.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).eq("Status_", 1).build();
        // The date range applies only when both bounds are sent, and BETWEEN includes both end
        // days.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            cdsTran.add("and TBDate_ between %s and %s", SqlWhere.sqlValue(headIn.getFastDate("TBDate_From")),
                    SqlWhere.sqlValue(headIn.getFastDate("TBDate_To")));
        }
        cdsTran.add("group by TB_");
        cdsTran.open();
        int inNum = 0, outNum = 0;
        double inAmount = 0, outAmount = 0;
        while (cdsTran.fetch()) {
            // AG is totalled as returns, while BC and BE are added together as sales, and any
            // other TB_ is ignored. For example, BC 3 for 300, BE 2 for 200 and AG 1 for 50 give
            // TInNum_ 5, TInOriAmount_ 500, TOutNum_ 1 and TOutOriAmount_ 50.
            if ("AG".equals(cdsTran.getString("TB_"))) {
                outNum += cdsTran.getInt("Num_");
                outAmount += cdsTran.getDouble("Amount_");
            } else if ("BC".equals(cdsTran.getString("TB_")) || "BE".equals(cdsTran.getString("TB_"))) {
                inNum += cdsTran.getInt("Num_");
                inAmount += cdsTran.getDouble("Amount_");
            }
        }
        this.dataOut().append();
        this.dataOut().setValue("TInNum_", inNum);
        this.dataOut().setValue("TInOriAmount_", inAmount);
        this.dataOut().setValue("TOutNum_", outNum);
        this.dataOut().setValue("TOutOriAmount_", outAmount);
        return true;
    }

    /**
     * 客户生日提醒：生日（月日）落在 BeginDate_..EndDate_ 之间、且要提醒的联系人，可跨年（如 12-20..01-10）；
     * 公历提醒比对出生日期 Birthday_，农历提醒比对所录的农历月日 ReminderBirthday_（不换算）；不提醒的不列出。
     * 可再按 SearchText_、Remark_（联系人备注）、Disable_ 过滤，自起始日起按月日排序。
     */
    public boolean Search_CusBirthday() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("开始日期不允许为空!", !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun("结束日期不允许为空!", !headIn.hasValue("EndDate_"));
        FastDate beginDate = headIn.getFastDate("BeginDate_");
        FastDate endDate = headIn.getFastDate("EndDate_");
        DataValidateException.stopRun("查询的起始时间不能大于结束时间!", beginDate.compareTo(endDate) > 0);

        // Keeps the MM-dd part of the date text. Because both parts are zero-padded, plain string
        // comparison then follows calendar order within a year.
        String begin = beginDate.getDate().substring(5);
        String end = endDate.getDate().substring(5);
        // 提醒的月日 MM-dd：公历取出生日期，无出生日期时取以公历（yyyy-MM-dd）录入的生日；农历取所录的农历月日
        String remindDay = "(case cc.ReminderType_ when 1 then coalesce(date_format(cc.Birthday_,'%m-%d'),"
                + " case when cc.ReminderBirthday_ like '__-__' then cc.ReminderBirthday_ end)"
                + " when 2 then nullif(replace(cc.ReminderBirthday_,'/','-'),'') end)";
        // remindDay is null for any ReminderType_ other than 1 or 2, and for type 2 with an empty
        // ReminderBirthday_, so those contacts fail every branch below. Type 2 turns slashes into
        // dashes, so 03/15 becomes 03-15. Type 1 uses ReminderBirthday_ only when it has the
        // five-character MM-dd shape.
        BuildQuery f = birthdayQuery(headIn);
        // When the end is at least one year after the begin date, every month-day falls inside, so
        // only a non-null remindDay is required.
        if (beginDate.inc(Datetime.DateType.Year, 1).compareTo(endDate) <= 0) {
            // 满一年：每个生日都在其中
            f.byParam(remindDay + " is not null");
        } else if (begin.compareTo(end) <= 0) {
            // This branch handles a range within one year. Otherwise the range wraps past year
            // end: with begin 12-20 and end 01-10, a day passes if it is at or after 12-20 or at
            // or before 01-10.
            f.byParam(String.format("%s between %s and %s", remindDay, SqlWhere.sqlValue(begin), SqlWhere.sqlValue(end)));
        } else {
            // 跨年
            f.byParam(String.format("%s>=%s or %s<=%s", remindDay, SqlWhere.sqlValue(begin), remindDay, SqlWhere.sqlValue(end)));
        }
        // remindDay<begin is 0 for days from the begin day onward and 1 for wrapped days. Days
        // from the begin day on therefore sort first, so 12-25 comes before 01-03. Ties are
        // ordered by customer code and contact line.
        f.setOrderText(String.format("order by %s<%s, %s, c.Code_, cc.It_", remindDay, SqlWhere.sqlValue(begin), remindDay));
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 导出所有客户生日：有出生日期或农历生日的全部联系人（不论日期区间与提醒类别），仍按 SearchText_、Remark_、Disable_ 过滤 */
    public boolean searchAllCusBirthDay() {
        BuildQuery f = birthdayQuery(this.dataIn().head());
        // ReminderType_ is not tested here, so contacts whose type leaves them out of
        // Search_CusBirthday still appear.
        f.byParam("cc.Birthday_ is not null or cc.ReminderBirthday_<>''");
        f.setOrderText("order by c.Code_, cc.It_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 客户联系人及其客户，带生日名单的共同条件 */
    private BuildQuery birthdayQuery(DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        // The filter is on the contact's corp, and the join below requires the customer in the
        // same corp. The builder is returned without a date condition or ordering, which each
        // caller adds before opening it.
        f.byField("cc.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"c.Code_", "c.ShortName_", "c.Name_", "cc.Contact_", "cc.Mobile_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Remark_")) {
            f.byLink(new String[]{"cc.Remark_"}, headIn.getString("Remark_"));
        }
        if (headIn.hasValue("Disable_")) {
            // Disable_ filters on the customer's flag, not on the contact.
            f.byField("c.Disable_", headIn.getBoolean("Disable_"));
        }
        f.add("select c.Code_ as CusCode_,c.ShortName_ as CusName_,c.Address_,cc.It_,cc.Contact_,cc.Mobile_,");
        f.add("cc.Birthday_ as BirthDay_,cc.ReminderType_,cc.InputBirthday_,cc.ReminderBirthday_,cc.Remark_");
        f.add("from %s cc inner join %s c on c.CorpNo_=cc.CorpNo_ and c.Code_=cc.CusCode_", "CusContact", "cusinfo");
        return f;
    }

    /** 将选中的客户（单身 Code_）移入分类（单头 ObjType_） */
    public boolean UpdateObjType() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String objType = dataIn.head().getString("ObjType_");
        DataValidateException.stopRun("客户分类不允许为空！", "".equals(objType));
        // The root code passes without a lookup. Any other code must start with the root and exist
        // as an object type. For example, 100102 needs the lookup, while 2001 fails at once.
        DataValidateException.stopRun(String.format("客户分类 %s 不存在！", objType), !ObjCusType.equals(objType)
                && (!objType.startsWith(ObjCusType) || EntityQuery.findOne(this, ObjectTypeEntity.class, objType).isEmpty()));
        updateCus("ObjType_", row -> objType);
        return true;
    }

    /** 客户已设的专卖区域（SalesArea_） */
    public boolean GetAreaList() {
        MysqlQuery cdsArea = new MysqlQuery(this);
        cdsArea.add("select distinct SalesArea_ from %s", "cusinfo");
        // Only non-empty areas are listed, each once, in sorted order.
        cdsArea.addWhere().eq("CorpNo_", this.getCorpNo()).neq("SalesArea_", "").build();
        cdsArea.add("order by SalesArea_");
        this.dataOut().appendDataSet(cdsArea.openReadonly());
        return true;
    }

    /** 商品 PartCode_ 可否卖给客户 CusCode_（AreaControl_）：不管控可卖，黑名单不在其中可卖，白名单在其中可卖 */
    public boolean GetAreaSale() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // The customer must exist, and its control mode decides the rule below.
        int cusAreaControl = openCus(headIn.getString("CusCode_")).getInt("CusAreaControl_");
        MysqlQuery cdsArea = new MysqlQuery(this);
        cdsArea.add("select p.Code_,a.Control_ from %s p", "PartInfo");
        // The left join returns the part even without a cusarea row for this customer, and
        // Control_ is then null, so listed is false.
        cdsArea.add("left join %s a on a.CorpNo_=p.CorpNo_ and a.PartCode_=p.Code_ and a.CusCode_=%s", "cusarea",
                SqlWhere.sqlValue(headIn.getString("CusCode_")));
        cdsArea.addWhere().eq("p.CorpNo_", this.getCorpNo()).eq("p.Code_", headIn.getString("PartCode_")).build();
        cdsArea.openReadonly();
        boolean listed = !cdsArea.eof() && cdsArea.getValue("Control_") != null;
        // An unknown part is never allowed. Mode 1 allows an unlisted part, or a listed one whose
        // Control_ is true. Mode 2 allows only a listed part whose Control_ is true. Any other
        // mode allows all parts. For example, mode 2 with no cusarea row gives false.
        boolean allow = !cdsArea.eof() && switch (cusAreaControl) {
            case 1 -> !listed || cdsArea.getBoolean("Control_");
            case 2 -> listed && cdsArea.getBoolean("Control_");
            default -> true;
        };
        this.dataOut().head().setValue("AreaControl_", allow);
        return true;
    }

    /** 设置客户的销售区域 SalesArea_ 与专卖控制 CusAreaControl_（0 不受控制，1 黑名单，2 白名单） */
    public boolean update_SalesArea() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        int control = headIn.getInt("CusAreaControl_");
        // Only 0, 1 and 2 are stored, which are the modes GetAreaSale distinguishes.
        DataValidateException.stopRun("专卖控制只能是不受控制、黑名单控制或白名单控制！", control < 0 || control > 2);
        MysqlQuery cdsCus = openCus(headIn.getString("CusCode_"));
        cdsCus.edit();
        cdsCus.setValue("SalesArea_", headIn.getString("SalesArea_"));
        cdsCus.setValue("CusAreaControl_", control);
        postUpdate(cdsCus);
        return true;
    }

    /** 变更客户的主责业务 SalesCode_：OPSelect 1 更换，2 添加（客户尚无主责业务时），3 删除（为此人时） */
    public boolean update_Sales() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("主责业务不允许为空！", "".equals(salesCode));
        // The user must exist even when the operation is a removal.
        DataValidateException.stopRun("主责业务不存在：" + salesCode,
                EntityQuery.findOne(this, UserInfoEntity.class, salesCode).isEmpty());
        MysqlQuery cdsCus = openCus(headIn.getString("CusCode_"));
        String current = cdsCus.getString("SalesCode_");
        // For example, take a current salesperson A01 and a sent code B02. Adding (2) keeps A01,
        // because one is already set. Removing (3) also keeps A01, because B02 is not the current
        // salesperson. Removing with A01 clears the field.
        String value = switch (headIn.getInt("OPSelect")) {
            case 1 -> salesCode;
            case 2 -> "".equals(current) ? salesCode : current;
            case 3 -> salesCode.equals(current) ? "" : current;
            default -> throw new DataValidateException("请选择更换、添加或删除主责业务！");
        };
        cdsCus.edit();
        cdsCus.setValue("SalesCode_", value);
        postUpdate(cdsCus);
        return true;
    }

    /** 直接修改客户的授信额度、备注与信用星级：Code_、AllowAmount_、Remark_、Credit_（0 未评级 至 5 五星） */
    public boolean UpdateAllowAmount() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        int credit = headIn.getInt("Credit_");
        // Only 0 to 5 are accepted.
        DataValidateException.stopRun("信用星级只能是未评级或一星至五星！", credit < 0 || credit > 5);
        MysqlQuery cdsCus = openCus(headIn.getString("Code_"));
        cdsCus.edit();
        // Download subtracts receivables from AllowAmount_ to give UsableAmount.
        cdsCus.setValue("AllowAmount_", headIn.getDouble("AllowAmount_"));
        cdsCus.setValue("Remark_", headIn.getString("Remark_"));
        cdsCus.setValue("Credit_", credit);
        postUpdate(cdsCus);
        return true;
    }

    /** 写入客户资料的修改，记下修改人员与时间 */
    private void postUpdate(MysqlQuery cdsCus) {
        // The caller must already have put the row in append or edit state. This method adds the
        // stamp fields and posts the row.
        cdsCus.setValue("UpdateUser_", this.getUserCode());
        cdsCus.setValue("UpdateDate_", new Datetime());
        cdsCus.post();
    }

    /** 单身各笔 Code_ 的客户：栏位 field 改为 value 由这一笔算出的值，记下修改人员与时间 */
    private void updateCus(String field, Function<DataRow, Object> value) throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An empty selection stops before the transaction opens.
        DataValidateException.stopRun("请先选择客户！", dataIn.size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                // An unknown code stops the loop partway through, and commit is reached only when
                // every row has been found and posted.
                MysqlQuery cdsCus = openCus(row.getString("Code_"));
                cdsCus.edit();
                cdsCus.setValue(field, value.apply(row));
                postUpdate(cdsCus);
            }
            tx.commit();
        }
    }

    /** 本帐套的客户资料，代码为空或客户不存在时停止 */
    private MysqlQuery openCus(String code) throws DataValidateException {
        // The code check runs here, before the query, and the existence check runs after it.
        DataValidateException.stopRun("客户代码不能为空！", "".equals(code));
        MysqlQuery cdsCus = openCus(this, code);
        DataValidateException.stopRun("客户不存在：" + code, cdsCus.eof());
        return cdsCus;
    }

    /** 本帐套的客户资料（可能没有） */
    public static MysqlQuery openCus(IHandle handle, String code) {
        // Unlike the private overload, this one does not stop on a missing customer. Callers test
        // eof themselves.
        MysqlQuery cdsCus = new MysqlQuery(handle);
        cdsCus.add("select * from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        return cdsCus.open();
    }

    /** 检查本帐套的客户 code 存在：代码为空时以 emptyMessage 停止，客户不存在时以 notFound（%s 为客户代码）停止 */
    public static void checkCus(IHandle handle, String code, String emptyMessage, String notFound) throws DataValidateException {
        DataValidateException.stopRun(emptyMessage, "".equals(code));
        // notFound is passed to String.format with the code, so its %s is replaced. The existence
        // test uses EntityQuery rather than a raw query.
        DataValidateException.stopRun(String.format(notFound, code), EntityQuery.findOne(handle, CusInfoEntity.class, code).isEmpty());
    }

    /** 新客户代码：C 加流水号 */
    private String newCusCode() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Code_ from %s", "cusinfo");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        // Only codes made of C followed by digits take part, so hand-made codes do not affect
        // numbering.
        cdsTmp.add("and Code_ regexp '^C[0-9]+$'");
        // Sorting by length first ranks longer digit runs as larger, so C100000 beats C99999,
        // which text order alone would get wrong.
        cdsTmp.add("order by length(Code_) desc, Code_ desc");
        cdsTmp.setMaximum(1);
        cdsTmp.open();
        long last = cdsTmp.eof() ? 0 : Long.parseLong(cdsTmp.getString("Code_").substring(1));
        // The number is padded to five digits: no match gives C00001, and C00042 gives C00043.
        // After C99999 the number simply grows, giving C100000.
        return String.format("C%05d", last + 1);
    }

    /** 地区选的是「请选择」时为未选 */
    private static void noArea(DataRow headIn) {
        // This changes the incoming head in place, and only the first four area fields are
        // checked.
        for (String area : new String[]{"Area1_", "Area2_", "Area3_", "Area4_"}) {
            if ("请选择".equals(headIn.getString(area))) {
                headIn.setValue(area, "");
            }
        }
    }

    /** 将送来的栏位写入客户资料，未送来的栏位保持不变 */
    private void copyFields(DataRow headIn, MysqlQuery cdsCus) {
        for (String field : TEXT_FIELDS) {
            // The test is for null only, so any value sent, including an empty string, is written,
            // while a field not sent keeps its stored value.
            if (headIn.getValue(field) != null) {
                cdsCus.setValue(field, headIn.getString(field));
            }
        }
        for (String field : INT_FIELDS) {
            if (headIn.getValue(field) != null) {
                cdsCus.setValue(field, headIn.getInt(field));
            }
        }
        for (String field : DOUBLE_FIELDS) {
            if (headIn.getValue(field) != null) {
                cdsCus.setValue(field, headIn.getDouble(field));
            }
        }
        for (String field : BOOLEAN_FIELDS) {
            if (headIn.getValue(field) != null) {
                cdsCus.setValue(field, headIn.getBoolean(field));
            }
        }
        if (headIn.getValue("JoinDate_") != null) {
            FastDate joinDate = headIn.getFastDate("JoinDate_");
            // A join date not after Datetime.zero() is stored as null rather than as that date.
            cdsCus.setValue("JoinDate_", joinDate.compareTo(Datetime.zero()) > 0 ? joinDate : null);
        }
        // Coordinates are written only as a pair, and a single one is ignored.
        if (headIn.hasValue("Longitude_") && headIn.hasValue("Latitude_")) {
            cdsCus.setValue("Longitude_", headIn.getDouble("Longitude_"));
            cdsCus.setValue("Latitude_", headIn.getDouble("Latitude_"));
        }
        // 地址由省市县街道与详细地址组成
        String address = "";
        // The address is read from the record after copying, so stored area fields fill in for any
        // not sent. Only when all five are empty is the Address_ sent by the caller used. If that
        // is empty too, the stored Address_ is left as it is.
        for (String area : new String[]{"Area1_", "Area2_", "Area3_", "Area4_", "Area5_"}) {
            address += cdsCus.current().getString(area);
        }
        if ("".equals(address)) {
            address = headIn.getString("Address_");
        }
        if (!"".equals(address)) {
            cdsCus.setValue("Address_", address);
        }
    }
}
