/*
 * Looks up, adds and removes mappings between a customer company's part number and this company's
 * own part number. getPartInfo reads the customer part from PartInfo under the customer's company
 * number. It then checks part_cus under the current company and, if a mapping exists, also reads
 * the mapped own part. append validates both parts, writes a part_cus row locally, then asks the
 * customer company, through remote calls, to record the reverse part_sup row. delete removes the
 * part_cus row and any matching part_sup row in one transaction.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;

/**
 * Prototype scope gives each lookup of this bean a fresh instance, so request data held by the
 * service is not shared between calls.
 */
@Component
@Scope("prototype")
public class TAppCollateCus extends CustomService {

    /**
     * Fills the dataOut head with Cus* fields and sets CollateCus_ to false when no mapping
     * exists. When a mapping exists it sets CollateCus_ to true and adds the Sup* fields of the
     * mapped own part. It fails if either part is missing from PartInfo.
     */
    public boolean getPartInfo() {
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        String cusCode = headIn.getString("CusCode_");
        String cusPart = headIn.getString("CusPart_");
        // Only the customer part is checked for emptiness; an empty CusCorpNo_ or CusCode_ just
        // narrows the queries and usually ends in the not-found failure.
        if ("".equals(cusPart)) {
            return this.fail("客户料号不允许为空!");
        }
        // 首先，在 PartInfo 中搜索该下游料号，获取该下游料号的资料
        // 搜索该商品的信息
        BuildQuery cusPartQuery = new BuildQuery(this);
        // The customer part is looked up under the customer's company number, not the current
        // company.
        cusPartQuery.byField("CorpNo_", cusCorpNo);
        cusPartQuery.byField("Code_", cusPart);
        cusPartQuery.setMaximum(1);
        cusPartQuery.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
        cusPartQuery.add("from %s", "PartInfo");
        MysqlQuery cusPartData = cusPartQuery.open();
        // 在商品主档中查询不到该下游料号
        if (cusPartData.eof()) {
            return this.fail(String.format("找不到下游料号 %s 的商品信息！", cusPart));
        }
        DataRow record = this.dataOut().head();
        record.setValue("CusPart_", cusPartData.getString("Code_"));
        String desc_Cus = cusPartData.getString("Desc_");
        String spec_Cus = cusPartData.getString("Spec_");
        // Description and spec are joined with an underscore: Desc_ "Bolt" with Spec_ "M6" gives
        // "Bolt_M6", while an empty spec leaves "Bolt".
        if (!"".equals(spec_Cus)) {
            desc_Cus = desc_Cus + "_" + spec_Cus;
        }
        record.setValue("CusDesc_", desc_Cus);
        record.setValue("CusBrand_", cusPartData.getString("Brand_"));
        record.setValue("CusUnit_", cusPartData.getString("Unit_"));
        String class_Cus = cusPartData.getString("Class1_");
        String class2_Cus = cusPartData.getString("Class2_");
        String class3_Cus = cusPartData.getString("Class3_");
        // Class levels are joined with dashes, skipping empty levels: "A", "", "C" gives "A-C"; an
        // empty Class1_ with Class2_ "B" gives "-B".
        if (!"".equals(class2_Cus)) {
            class_Cus = class_Cus + "-" + class2_Cus;
        }
        if (!"".equals(class3_Cus)) {
            class_Cus = class_Cus + "-" + class3_Cus;
        }

        record.setValue("CusClass_", class_Cus);

        // 然后，在 part_cus 中搜索是否存在该下游料号存在对照的上游料号
        BuildQuery partCusQuery = new BuildQuery(this);
        // The mapping is keyed by the current company, customer company, customer code and
        // customer part together.
        partCusQuery.byField("CorpNo_", this.getCorpNo());
        partCusQuery.byField("CusCorpNo_", cusCorpNo);
        partCusQuery.byField("CusCode_", cusCode);
        partCusQuery.byField("CusPart_", cusPart);
        partCusQuery.add("select * from %s", "part_cus");
        MysqlQuery partCusData = partCusQuery.open();
        // 该下游料号无对照的上游料号
        if (partCusData.eof()) {
            record.setValue("CollateCus_", false);
            return true;
        } else {
            // No maximum is set on this query, so if several rows match, only the first row's
            // PartCode_ is used.
            String partCode = partCusData.getString("PartCode_");
            // 搜索该对照上游料号的商品信息
            BuildQuery supPartQuery = new BuildQuery(this);
            supPartQuery.byField("CorpNo_", this.getCorpNo());
            supPartQuery.byField("Code_", partCode);
            supPartQuery.setMaximum(1);
            supPartQuery.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            supPartQuery.add("from %s", "PartInfo");
            MysqlQuery supPartData = supPartQuery.open();
            // 在商品主档中查询不到该商品料号
            if (supPartData.eof()) {
                // The mapping points to an own part no longer in PartInfo; the Cus* fields are
                // already in dataOut when this fails.
                return this.fail(String.format("找不到商品料号 %s 的商品信息！", partCode));
            }
            record.setValue("CollateCus_", true);
            record.setValue("SupPart_", supPartData.getString("Code_"));
            String desc_Sup = supPartData.getString("Desc_");
            String spec_Sup = supPartData.getString("Spec_");
            if (!"".equals(spec_Sup)) {
                desc_Sup = desc_Sup + "_" + spec_Sup;
            }
            record.setValue("SupDesc_", desc_Sup);
            record.setValue("SupBrand_", supPartData.getString("Brand_"));
            record.setValue("SupUnit_", supPartData.getString("Unit_"));
            String class_Sup = supPartData.getString("Class1_");
            String class2_Sup = supPartData.getString("Class2_");
            String class3_Sup = supPartData.getString("Class3_");
            if (!"".equals(class2_Sup)) {
                class_Sup = class_Sup + "-" + class2_Sup;
            }
            if (!"".equals(class3_Sup)) {
                class_Sup = class_Sup + "-" + class3_Sup;
            }
            record.setValue("SupClass_", class_Sup);
            return true;
        }
    }

    /**
     * 删除料号对照
     *
     * @throws DataValidateException 找不到对照关系时抛出
     */
    public boolean delete() throws DataValidateException {
        // The commit at the end of the block is the only commit, so a throw from stopRun leaves
        // the block without committing.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            BuildQuery partCusQuery = new BuildQuery(this);
            partCusQuery.byField("CorpNo_", this.getCorpNo());
            partCusQuery.byField("PartCode_", headIn.getString("PartCode_"));
            partCusQuery.byField("CusCorpNo_", headIn.getString("CusCorpNo_"));
            partCusQuery.byField("CusCode_", headIn.getString("CusCode_"));
            partCusQuery.byField("CusPart_", headIn.getString("CusPart_"));
            partCusQuery.add("select * from %s", "part_cus");
            MysqlQuery partCusData = partCusQuery.open();
            // Stops with this message when no part_cus row matches all five key fields.
            DataValidateException.stopRun("调用错误，找不到对照关系，无法删除！", partCusData.eof());
            partCusData.delete();

            String cusCorpNo = headIn.getString("CusCorpNo_");
            // The reverse row swaps roles: CorpNo_ is the customer company and SupCorpNo_ is this
            // company. Its PartCode_ holds the customer part and its SupPart_ holds our part.
            String partCode = headIn.getString("CusPart_");
            String supPart = headIn.getString("PartCode_");
            BuildQuery partSupQuery = new BuildQuery(this);
            partSupQuery.byField("CorpNo_", cusCorpNo);
            partSupQuery.byField("SupCorpNo_", this.getCorpNo());
            partSupQuery.byField("PartCode_", partCode);
            partSupQuery.byField("SupPart_", supPart);
            partSupQuery.add("select * from %s", "part_sup");
            MysqlQuery partSupData = partSupQuery.open();
            // A missing reverse row is not an error; only the local mapping has to exist.
            if (!partSupData.eof()) {
                partSupData.delete();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 增加料号对照，在事务中执行并手动提交
     */
    public boolean append() throws DataValidateException, WorkingException {
        // Each early fail return below happens before anything is written, so leaving the block
        // without commit loses no work.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String cusCorpNo = headIn.getString("CusCorpNo_");
            String cusCode = headIn.getString("CusCode_");
            String cusPart = headIn.getString("CusPart_");
            // 根据传入的客户代码及客户料号获取客户料号的商品信息，并取得当前的商品代码
            // 1、处理客户资料信息是否正确
            BuildQuery cusPartQuery = new BuildQuery(this);
            cusPartQuery.byField("CorpNo_", cusCorpNo);
            cusPartQuery.byField("Code_", cusPart);
            cusPartQuery.setMaximum(1);
            cusPartQuery.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            cusPartQuery.add("from %s", "PartInfo");
            MysqlQuery cusPartData = cusPartQuery.open();
            if (cusPartData.eof()) {
                return this.fail(String.format("找不到客户料号 %s 的商品信息！", cusPart));
            }

            String partCode = headIn.getString("PartCode_");
            // The customer part is checked first so a wrong customer part is reported before an
            // empty own part.
            DataValidateException.stopRun("调用错误，商品料号不允许为空！", "".equals(partCode));

            BuildQuery supPartQuery = new BuildQuery(this);
            supPartQuery.byField("CorpNo_", this.getCorpNo());
            supPartQuery.byField("Code_", partCode);
            supPartQuery.setMaximum(1);
            supPartQuery.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            supPartQuery.add("from %s", "PartInfo");
            MysqlQuery supPartData = supPartQuery.open();
            if (supPartData.eof()) {
                return this.fail(String.format("找不到商品料号 %s 的商品信息！", partCode));
            }

            // Duplicates are checked by own part and customer, not by customer part. So one own
            // part can be mapped to only one customer part per customer code, and the message
            // names the customer part already mapped.
            BuildQuery partCusQuery = new BuildQuery(this);
            partCusQuery.byField("CorpNo_", this.getCorpNo());
            partCusQuery.byField("CusCorpNo_", cusCorpNo);
            partCusQuery.byField("CusCode_", cusCode);
            partCusQuery.byField("PartCode_", partCode);
            partCusQuery.add("select * from %s", "part_cus");
            MysqlQuery partCusData = partCusQuery.open();
            if (!partCusData.eof()) {
                return this.fail(String.format("当前料号【%s】已经与下游料号【%s】建立对照，不允许重复对照！", partCode, partCusData.getString("CusPart_")));
            }

            // 型号商品不允许插入对照关系
            BuildQuery priorPartQuery = new BuildQuery(this);
            priorPartQuery.byField("CorpNo_", this.getCorpNo());
            priorPartQuery.byField("Code_", partCode);
            // Rows with Classify_ 1, which the code's comments call model goods, are refused on
            // both sides. The same check on the customer part follows below.
            priorPartQuery.byField("Classify_", 1);
            priorPartQuery.add("select * from %s", "PartInfo");
            MysqlQuery priorPartData = priorPartQuery.open();
            if (!priorPartData.eof()) { // 如果上游料号为型号商品，不允许对照
                return this.fail(String.format("上游料号 %s 为型号商品，不允许设置对照关系", partCode));
            }
            BuildQuery cusInfoPartQuery = new BuildQuery(this);
            cusInfoPartQuery.byField("CorpNo_", cusCorpNo);
            cusInfoPartQuery.byField("Code_", cusPart);
            cusInfoPartQuery.byField("Classify_", 1);
            cusInfoPartQuery.add("select * from %s", "PartInfo");
            MysqlQuery cusInfoPartData = cusInfoPartQuery.open();
            if (!cusInfoPartData.eof()) { // 如果下游商品为型号商品，不允许对照
                return this.fail(String.format("商品料号 %s 为型号商品，不允许设置对照关系", cusPart));
            }

            // 1、增加料号对照
            this.appendToPartCus(headIn, cusCorpNo, cusCode, cusPart, partCode);
            // 2、增加供货关系
            this.appendToPartSup(headIn, cusCorpNo, cusPart, partCode);
            tx.commit();
        }
        return true;
    }

    // 增加料号对照
    private void appendToPartCus(DataRow headIn, String cusCorpNo, String cusCode, String cusPart, String partCode) {
        // setMaximum(0) opens the table with no rows, which only provides the field structure that
        // append needs for inserting a new record.
        MysqlQuery partCusData = new MysqlQuery(this);
        partCusData.add("select * from %s ", "part_cus");
        partCusData.setMaximum(0);
        partCusData.open();
        partCusData.append();
        partCusData.setValue("CorpNo_", this.getCorpNo());
        partCusData.setValue("PartCode_", partCode);
        partCusData.setValue("CusCorpNo_", cusCorpNo);
        partCusData.setValue("CusCode_", cusCode);
        partCusData.setValue("CusPart_", cusPart);
        partCusData.setValue("Remark_", headIn.getString("Remark_"));
        // The creating and updating user are both the current user, since this path only ever
        // inserts.
        partCusData.setValue("AppUser_", this.getUserCode());
        partCusData.setValue("AppDate_", new Datetime());
        partCusData.setValue("UpdateUser_", this.getUserCode());
        partCusData.setValue("UpdateDate_", new Datetime());
        partCusData.post();
    }

    // 增加供货关系
    private void appendToPartSup(DataRow headIn, String cusCorpNo, String cusPart, String partCode) throws WorkingException {
        // Builds the request head in the customer company's terms: this company is the supplier,
        // and the two part numbers are swapped relative to part_cus.
        DataRow svrHeadIn = new DataRow();
        // getSupCode makes its own remote call first, and any failure there throws before the
        // part_sup request is sent.
        svrHeadIn.setValue("SupCode_", this.getSupCode(cusCorpNo));
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("PartCode_", cusPart);
        svrHeadIn.setValue("SupPart_", partCode);
        svrHeadIn.setValue("Remark_", headIn.getString("Remark_"));
        // RemoteToken is built with the customer company number, so the part_sup row is written on
        // the customer company's side.
        ServiceSign svr = PdmServices.ApiCusPart.appendPart_Sup.callRemote(new RemoteToken(this, cusCorpNo), svrHeadIn);
        // A failed remote reply becomes a WorkingException carrying the remote message, which the
        // caller of append receives.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    // 获取上游供应商代码
    private String getSupCode(String cusCorpNo) throws WorkingException {
        // Asks the customer company's supplier records for the entry whose SupCorpNo_ is the
        // current company.
        ServiceSign svr = ScmServices.ApiSupInfo.getSupInfoBySupCorpNo.callRemote(new RemoteToken(this, cusCorpNo), DataRow.of("SupCorpNo_", this.getCorpNo()));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet supInfoData = svr.dataOut();
        // Both a failed call and an empty result throw, so callers never receive a null or empty
        // code from a missing supplier.
        if (supInfoData.eof()) {
            throw new WorkingException("未找到上游供应商代码");
        }
        // Only the first returned row is read, if several supplier entries point at this company.
        return supInfoData.getString("Code_");
    }

}
