/*
 * Serves customer follow-up records of the caller's corporation: searching, adding, reading,
 * editing and deleting rows of the followup table. Each method reads its parameters from the input
 * head and writes results to the output head or body. Attachments are enclosure rows with SrcType_
 * 7 whose Source_ holds the follow-up UID; download returns them, and delete removes them and
 * their stored files inside one transaction after the record. Customer names come from a batch
 * cache of CusInfoEntity keyed by CusCode_.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.FollowupEntity;

@Description("客户跟进记录")
@Component
@Scope("prototype")
public class SvrCusFollowUp extends CustomService {

    public IStatus search(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("AppDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The corporation filter is always added, so callers only see their own corporation's
        // records.
        f.byField("CorpNo_", getCorpNo());
        f.add("select * from %s", "followup");
        f.setOrderText("order by AppDate_ desc");
        MysqlQuery ds = f.open();
        // The batch cache lets each row's customer lookup avoid a separate query per record.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String searchText = headIn.getString("SearchText_").trim();
        while (ds.fetch()) {
            String shortName = cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_"));
            // A row is kept only if the trimmed keyword appears in the short name, content or
            // address; String.contains makes this a case-sensitive substring match.
            if (headIn.hasValue("SearchText_")) { // 按关键字过滤
                if (!shortName.contains(searchText) && !ds.getString("Content_").contains(searchText)
                        && !ds.getString("Address_").contains(searchText))
                    continue;
            }
            // ShortName_ is set on the query row before copying, so the output row carries it.
            ds.setValue("ShortName_", shortName);
            // Keyword filtering runs after MaxRecord_ has limited the query, so fewer rows than
            // the maximum can come back.
            dataOut.append().copyRecord(ds.current());
        }
        return success();
    }

    public IStatus append(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataRow headOut = dataOut.head();
        DataValidateException.stopRun("客户代码不允许为空!", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("跟进内容不允许为空!", !headIn.hasValue("Content_"));
        // The new row is added through a set opened on the customer code, and its generated UID_
        // is returned in the output head.
        FollowupEntity entity = EntityMany.open(this, FollowupEntity.class, where -> where.eq("CusCode_", headIn.getString("CusCode_")))
                .insert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setCusCode_(headIn.getString("CusCode_"));
                    item.setContent_(headIn.getString("Content_"));
                    item.setAddress_(headIn.getString("Address_"));
                    item.setPosition_(headIn.getString("Position_"));
                });
        headOut.setValue("UID_", entity.getUID_());
        return success();
    }

    public IStatus download(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("客户跟进记录UID不允许为空!", !headIn.hasValue("UID_"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "followup");
        cdsTmp.add("where CorpNo_='%s' and UID_=%d", getCorpNo(), headIn.getBigInteger("UID_"));
        cdsTmp.open();
        // An unknown UID, or one from another corporation, stops here.
        DataValidateException.stopRun("找不到对应记录", cdsTmp.eof());
        dataOut.head().copyValues(cdsTmp.current());
        // CusName_ is the customer's full name, unlike the short name used by search.
        dataOut.head().setValue("CusName_", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "enclosure");
        ds.add("where CorpNo_='%s' and SrcType_=7 ", getCorpNo());
        // Source_ is matched as text against the UID, escaped like any other string value.
        ds.add("and Source_='%s'", escapeSql(headIn.getString("UID_")));
        ds.open();
        dataOut.appendDataSet(ds);
        return success();
    }

    public IStatus delete(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        // The transaction closes at the end of the try block; anything thrown before commit leaves
        // it uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn.head();
            DataValidateException.stopRun("客户跟进记录UID不允许为空!", !headIn.hasValue("UID_"));
            EntityOne.open(this, FollowupEntity.class, headIn.getInt("UID_"))
                    .isEmptyThrow(() -> new WorkingException("找不到要删除的记录!"))
            .delete();
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s", "enclosure");
            cdsTmp.add("where CorpNo_='%s' and Source_='%s' and SrcType_=7", getCorpNo(),
                    escapeSql(headIn.getString("UID_")));
            cdsTmp.open();
            while (cdsTmp.fetch()) {
                String fileUrl = cdsTmp.getString("FileUrl_");
                // Rows with an empty FileUrl_ have no stored file, so only the row is removed.
                if (!"".equals(fileUrl)) {
                    MongoOSS.delete(fileUrl);
                }
                cdsTmp.delete();
            }
            // The commit comes after the record and all its attachment rows are deleted.
            tx.commit();
        }
        return success();
    }

    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("客户跟进记录UID不允许为空!", !headIn.hasValue("UID_"));
        DataValidateException.stopRun("跟进内容不允许为空!", !headIn.hasValue("Content_"));
        // Only content, address and position change; corporation and customer code stay as they
        // were.
        EntityOne.open(this, FollowupEntity.class, headIn.getInt("UID_"))
                .isEmptyThrow(() -> new WorkingException("找不到要修改的数据!"))
                .update(item -> {
                    item.setContent_(headIn.getString("Content_"));
                    item.setAddress_(headIn.getString("Address_"));
                    item.setPosition_(headIn.getString("Position_"));
                });
        return success();
    }

    /**
     * Backslashes are doubled and single quotes doubled, so O'Neil becomes O''Neil and a\b becomes
     * a\\b; null becomes an empty string.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
