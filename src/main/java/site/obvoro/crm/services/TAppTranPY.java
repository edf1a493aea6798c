/*
 * Handles electronic price-adjustment notes: searching, generating, loading, editing and moving a
 * note between draft, confirmed and voided states. `append` reads price-change records in a date
 * range and reduces them to the latest record per part. It then writes one header row to TranP1H
 * and one body row to TranP1B for each price kind whose old and new values differ. `update_status`
 * is the one entry for state changes; each branch reloads the note through `openDetail` before
 * editing the header, and confirming also posts a message to linked customer companies. Every
 * writing method runs inside a `Transaction` and commits only at its end, so a
 * `DataValidateException` thrown midway leaves no commit.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 价格调整生成调价明细
 *
 */
@Component
@Scope("prototype")
public class TAppTranPY extends CustomService {

    /**
     * 查询调价单列表
     *
     * @return
     */
    public boolean search() {
        // Only filters whose input fields have a value are added, so an empty input head lists
        // every note of the current company.
        DataRow dataIn = dataIn().head();
        DataSet dataOut = dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (dataIn.hasValue("TBDate_From")) {
            // The range is applied only when TBDate_From has a value; TBDate_To is read alongside
            // it without its own check.
            f.byBetween("TBDate_", dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
        }
        if (dataIn.hasValue("Status_")) {
            f.byField("Status_", dataIn.getInt("Status_"));
        }
        if (dataIn.hasValue("TBNo_")) {
            f.byField("TBNo_", dataIn.getString("TBNo_"));
        }
        // 模糊查询
        if (dataIn.hasValue("SearchText_")) {
            // A fuzzy match on Remark_ only; no other column takes part in the keyword search.
            f.byLink(new String[]{"Remark_"}, dataIn.getString("SearchText_"));
        }

        f.add("select * from %s ", "TranP1H");
        f.open();
        MysqlQuery ds = f.dataSet();

        // Rows are copied into the output so the display names below can be added without touching
        // the query result.
        dataOut.appendDataSet(ds);
        dataOut.first();

        // The customer cache is built once before the loop, so each row's CusCode_ lookup does not
        // issue its own query.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            // AppName_, UpdateName_ and CusName_ are computed columns, added to each output row on
            // top of the stored ones.
            dataOut.setValue("AppName_", UserList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", UserList.getName(updateUser));

            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        return true;
    }

    /**
     * 新建调价单
     *
     * @return
     * @throws DataValidateException
     */
    public boolean append() throws DataValidateException {
        // Numbering the note, writing header and body, and deleting an empty header all happen in
        // this one transaction, committed only after the body is built.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = dataIn().head();
            DataSet dataOut = dataOut();

            // 创建调价单
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.PY);
            // 开始日期
            String dateFrom = dataIn.getString("dateFrom");
            // 结束日期
            String dateTo = dataIn.getString("dateTo");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // cdsPrice holds raw price changes, while dataOut is reused as a scratch set holding
            // one row per part before it carries the result number.
            MysqlQuery cdsPrice = new MysqlQuery(this);

            openPrice(cdsPrice, dateFrom, dateTo);
            String err = String.format("当前日期范围内没有价格的数据，无法生成通知单！");
            // Stops before a number is spent on a header when the range has no price changes at
            // all.
            DataValidateException.stopRun(err, cdsPrice.eof());

            // 根据时间段，选择和第一次价格的差异
            cdsPrice.first();
            // Depends on openPrice ordering by PartCode_ then UpdateDate_. Example: part A changed
            // on the 1st and on the 5th; the 1st is appended, and the 5th compares later (result <
            // 0), so it replaces it. Each part ends with only its newest change, and a tie keeps
            // the earlier-read row.
            while (cdsPrice.fetch()) {
                if (dataOut.locate("PartCode_", cdsPrice.getString("PartCode_"))) {
                    // 备注：时间排序，仅显示最近的一次修改
                    int result = dataOut.getDatetime("UpdateDate_").compareTo(cdsPrice.getDatetime("UpdateDate_"));
                    if (result < 0) {
                        dataOut.delete();
                        dataOut.append();
                        dataOut.copyRecord(cdsPrice.current());
                        dataOut.post();
                    }
                } else {
                    dataOut.append();
                    dataOut.copyRecord(cdsPrice.current());
                    dataOut.post();
                }
            }

            // The header row is posted before any body row, and cdsTranB is opened empty here so
            // the loop below can append to it.
            createTranPY(cdsTranH, cdsTranB, tbNo);
            dataOut.first();
            while (dataOut.fetch()) {
                // Each of the four price kinds gets its own body row only when its old and new
                // values differ. Example: in price 10→12 with the other three unchanged yields a
                // single row with PriceType_ 0.
                if (dataOut.getDouble("OldInUP_") != dataOut.getDouble("NewInUP_")) {
                    // 进价
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // The row's position in the body set serves as its line number It_, so lines
                    // are numbered in the order they are appended for this note.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    // PriceType_ codes are 0 = purchase price, 1 = selling price 1, 2 = selling
                    // price 2, 3 = suggested market price; download, modify and confirm read these
                    // body rows back by these fields.
                    cdsTranB.setValue("PriceType_", 0);
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldInUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewInUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
                if (dataOut.getDouble("OldOutUP_") != dataOut.getDouble("NewOutUP_")) {
                    // 卖价1
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 1);
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldOutUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewOutUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
                if (dataOut.getDouble("OldOutUP2_") != dataOut.getDouble("NewOutUP2_")) {
                    // 卖价2
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 2);
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldOutUP2_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewOutUP2_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
                if (dataOut.getDouble("OldListUP_") != dataOut.getDouble("NewListUP_")) {
                    // 市场建议价
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataOut.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", 3);
                    cdsTranB.setValue("OldPrice_", dataOut.getDouble("OldListUP_"));
                    cdsTranB.setValue("NewPrice_", dataOut.getDouble("NewListUP_"));
                    cdsTranB.setValue("Remark_", dataOut.getString("Remark_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
            }

            // 如果通知单身内无数据，则删除当前的单号，不记录无效的数据
            if (cdsTranB.eof()) {
                deleteInvalid(tbNo);
                DataValidateException.stopRun(err, cdsPrice.eof());
            }

            // 输出
            dataOut.head().setValue("TBNo_", tbNo);

            tx.commit();
            return true;
        }
    }

    /**
     * 如果发现通知单身内无数据，则删除当前的单号，不记录无效的数据
     *
     * @param tbNo
     * @throws DataValidateException
     */
    private void deleteInvalid(String tbNo) throws DataValidateException {
        // TranP1H 表内的数据进行删除
        MysqlQuery ds = new MysqlQuery(this);
        // Reloads the header by company and number instead of reusing the caller's set, then
        // deletes the current row.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1H", this.getCorpNo(), tbNo);
        ds.open();
        // Refuses to continue when the header to delete cannot be found.
        DataValidateException.stopRun(String.format("单号 %s 数据为空，生成失败！", tbNo), ds.eof());
        ds.delete();
    }

    /**
     * 创建通知单
     */
    private void createTranPY(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) {
        //电子调价通知单抬头
        cdsTranH.add("select * from %s where CorpNo_= %s", "TranP1H", this.getCorpNo());
        // A limit of zero opens the table's structure without loading rows, so the new header can
        // be appended to an empty set.
        cdsTranH.setMaximum(0);
        cdsTranH.open();
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.PY.name());
        cdsTranH.setValue("TBNo_", tbNo);
        // The note date is the creation day, not the dateFrom/dateTo range that selected the price
        // changes.
        cdsTranH.setValue("TBDate_", new FastDate().getDate());
        // New notes start as draft (0); update_status moves them to 1 (confirmed) or -1 (voided).
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();

        //电子调价通知单身
        cdsTranB.add("select * from %s", "TranP1B");
        // Same zero-row opening for the body table, leaving an empty set positioned for append
        // calls.
        cdsTranB.setMaximum(0);
        cdsTranB.open();
    }

    /**
     * 打开价格变动记录
     *
     * @param cdsPrice
     * @param dateFrom
     * @param dateTo
     */
    private void openPrice(MysqlQuery cdsPrice, String dateFrom, String dateTo) {
        cdsPrice.add("select * from %s ", "PriceChange");
        cdsPrice.add("where CorpNo_ = '%s'", this.getCorpNo());
        // Both bounds are used as given in a between clause, so they are inclusive and compared
        // against UpdateDate_ as text literals.
        cdsPrice.add("and UpdateDate_ between '%s' and '%s' ", dateFrom, dateTo);
        // The part-then-time ordering is what lets append keep the newest change per part in a
        // single forward pass.
        cdsPrice.add("order by PartCode_, UpdateDate_");
        cdsPrice.open();
    }

    /**
     * 查询调价单
     *
     * @return
     * @throws DataValidateException
     */
    public boolean download() throws DataValidateException {
        DataRow dataIn = dataIn().head();
        String tbNo = dataIn.getString("TBNo_");
        // An empty note number is rejected before any query runs.
        DataValidateException.stopRun("调价单号不允许为空！", "", tbNo);

        DataSet dataOut = dataOut();
        DataRow headOut = dataOut.head();

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openDetail(cdsTranH, cdsTranB, tbNo);

        // openDetail has already stopped on a missing header, so the current row copied here is
        // the requested note.
        headOut.copyValues(cdsTranH.current());
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName_", UserList.getName(appUser));

        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName_", UserList.getName(updateUser));

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusCode = headOut.getString("CusCode_");
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        // Body rows come from openDetail's join with PartInfo, so each line carries the part's
        // master columns next to the adjustment fields.
        dataOut.appendDataSet(cdsTranB);
        return true;
    }

    /**
     * 打开通知单
     */
    private void openDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        String corpNo = this.getCorpNo();

        //通知单主档
        cdsTranH.clear();
        // Used by download and by all three state changes, so each of them reloads the note fresh
        // and fails the same way when it is missing.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1H", corpNo, tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format("传入的调价通知单号 %s 不存在！", tbNo), cdsTranH.eof());

        //通知单身档
        cdsTranB.clear();
        cdsTranB.add("select * from %s pb ", "TranP1B");
        // An inner join: body lines whose PartCode_ has no PartInfo row for the same company are
        // left out of the loaded body.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        cdsTranB.add("where pb.CorpNo_='%s' and pb.TBNo_='%s'", corpNo, tbNo);
        cdsTranB.open();
    }

    /**
     * 修改调价单
     *
     * @return
     * @throws DataValidateException
     */
    public boolean modify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataSet dataIn = dataIn();
            DataRow headIn = dataIn.head();
            // Input flagged Final_ is refused before anything is read from the database.
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));

            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("单据编号不允许为空！", "", tbNo);

            String corpNo = this.getCorpNo();
            //通知单主档
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranP1H", corpNo, tbNo);
            cdsTranH.open();
            DataValidateException.stopRun(String.format("传入的调价通知单号 %s 不存在！", tbNo), cdsTranH.eof());
            // Besides the input flag, the stored status is checked, so a confirmed note (1) cannot
            // be edited even if the caller sends Final_ false.
            DataValidateException.stopRun("已确认单据不允许修改！", cdsTranH.getInt("Status_") == 1);

            //通知单抬头
            cdsTranH.edit();
            // Only date and remark of the header are taken from input; status and creator fields
            // stay as stored.
            cdsTranH.setValue("TBDate_", headIn.getString("TBDate_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.post();

            //通知单身档
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1B", corpNo, tbNo);
            cdsTranB.open();

            //通知单身
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            int it = 0;
            // The locate calls above move the input cursor, so it must be rewound before the
            // second pass reads every input row.
            dataIn.first();
            while (dataIn.fetch()) {
                it = dataIn.getInt("It_");
                // Existing lines get only their remark and update key changed; part, price kind
                // and prices are written only when a line is new.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", corpNo);
                    cdsTranB.setValue("TBNo_", tbNo);
                    // New lines keep the It_ sent by the caller, so the caller chooses numbers
                    // that do not collide with stored lines.
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("PriceType_", dataIn.getInt("PriceType_"));
                    cdsTranB.setValue("OldPrice_", dataIn.getDouble("OldPrice_"));
                    cdsTranB.setValue("NewPrice_", dataIn.getDouble("NewPrice_"));
                }
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
            }

            DataSet dataOut = dataOut();
            dataOut.head().copyValues(cdsTranH.current());
            // The output echoes the saved header and every body row now in the set after the
            // deletes and appends.
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    /**
     * 调价单状态变动
     *
     * @return
     */
    public boolean update_status() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            boolean result = false;

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow dataIn = dataIn().head();
            int status = dataIn.getInt("Status_");
            String tbNo = dataIn.getString("TBNo_");

            // Input status is the target state: 1 confirms, 0 returns to draft, -1 voids; any
            // other value is refused before anything is opened.
            switch (status) {
                case 1:
                    result = udate_status_1(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = udate_status_0(cdsTranH, cdsTranB, tbNo);
                    break;
                case -1:
                    result = udate_status_3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            // Each branch either returns true or throws, so the commit is reached only when the
            // chosen branch finishes without error.
            if (result) {
                tx.commit();
            }

            return result;
        }
    }

    /**
     * 单据回退为草稿状态
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     * @return
     * @throws DataValidateException
     */
    private boolean udate_status_0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        // No check of the current status is made, so a confirmed or a voided note can both be set
        // back to draft here.
        openDetail(cdsTranH, cdsTranB, tbNo);

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        // Final_ is kept in step with Status_: true only while confirmed, false for draft and
        // voided.
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 记录撤回日志
        String tempStr = String.format("%s 撤消了已生效的调价通知单 %s", this.getSession().getUserName(), tbNo);
        // The action is written to the history log under the session user's name and the note
        // number.
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * 单据确认
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     * @return
     * @throws DataValidateException
     */
    private boolean udate_status_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        openDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        // Compares the stored status with 1, refusing to confirm a note that is already confirmed.
        DataValidateException.stopRun("不可以重复确认单据！", 1, status);

        //判断是否存在通知单身
        DataValidateException.stopRun("单身记录为空，不允许确认！", cdsTranB.eof());

        // The header is posted as confirmed before the body lines are checked; a failed check
        // below throws, and update_status then skips its commit.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            double oldPrice = cdsTranB.getDouble("OldPrice_");
            double newPrice = cdsTranB.getDouble("NewPrice_");
            String partCode = cdsTranB.getString("PartCode_");
            // Any body line whose old and new prices are equal stops the whole confirmation,
            // naming the part in the message.
            DataValidateException.stopRun(String.format("商品 %s 价格没有变动，无法生效！", partCode), oldPrice == newPrice);
        }

        // 记录确认日志
        String tempStr = String.format("%s 确认了草稿状态的调价通知单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 发送消息
        sendMessage(cdsTranH, cdsTranB);

        return true;
    }

    /**
     * 单据作废
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     * @return
     * @throws DataValidateException
     */
    private boolean udate_status_3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        openDetail(cdsTranH, cdsTranB, tbNo);
        // Compares the stored status with 1, so only a note that is not confirmed can be voided.
        DataValidateException.stopRun("已确认的单据不允许作废！", 1, cdsTranH.getInt("Status_"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 记录作废日志
        String tempStr = String.format("%s 作废了草稿状态的调价通知单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Sends a message to each customer of this company whose VineCorp_ is filled in, addressed to
     * that linked company's first user code. The recipient set depends only on the customer list,
     * not on which parts the note contains.
     */
    private void sendMessage(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // 取出有配对公司的信息，用于查找帐号
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_, VineCorp_ from %s ", "cusinfo");
        // Customers without a linked company are filtered out in SQL, both null and empty
        // VineCorp_ values.
        cdsCus.add("where CorpNo_='%s' and ifnull(VineCorp_,'')<>''", this.getCorpNo());
        cdsCus.open();

        String tbDate = cdsTranH.getString("TBDate_");
        String tbNo = cdsTranH.getString("TBNo_");

        while (cdsCus.fetch()) {
            String vineCorp = cdsCus.getString("VineCorp_");
            String userCode = UserTool.getFirstUserCode(this, vineCorp);
            // 如果找不到帐号，跳过下一条
            if ("".equals(userCode)) {
                continue;
            }

            // 发送消息及通知
            MessageQueue queue = new MessageQueue(userCode);
            // The message is stored under the receiving company, while the subject names the
            // sending company's number.
            queue.setCorpNo(vineCorp);
            queue.setSubject("上游供应商 %s 商品价格有更新!", this.getCorpNo());
            queue.append("单据日期：%s ", tbDate);
            queue.append("<br />");
            queue.append("通知单号：%s ", tbNo);
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            // The remark is HTML-escaped because it goes into an HTML body with <br /> tags; an
            // empty remark shows the "(空)" placeholder.
            queue.append("调价摘要：%s", "".equals(remark) ? "(空)" : HtmlWriter.escape(remark));
            queue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName("点击查看");
            // The link targets the TFrmCusPY page with this company and note number as parameters,
            // so the receiver can open the note's lines.
            url.setSite("TFrmCusPY");
            url.putParam("corpNo", this.getCorpNo());
            url.putParam("tbNo", tbNo);
            queue.append("变更明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName());

            queue.send(this);
        }
    }
}
