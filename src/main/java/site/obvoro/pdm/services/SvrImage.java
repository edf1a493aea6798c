/*
 * Records uploaded attachments against a source document, and removes them again. append inserts
 * one enclosure row per input record. Each row takes the source key and type from the input head,
 * a lowercase extension derived from the file name, and the current user and time. delete looks up
 * one row by corp and UID_, removes the stored object through MongoOSS using its FileUrl_, then
 * deletes the row. Each method opens its own query, so the two share no state.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 附件（图片与文件）登记 */
@Component
@Scope("prototype")
public class SvrImage extends CustomService {

    /** 登记附件：头 Source_、SrcType_，每行 FileName_、Size_、FileUrl_ */
    public boolean append() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "enclosure");
        // A maximum of 0 opens the table's columns with no rows, which is all that is needed to
        // append new rows.
        cdsTmp.setMaximum(0);
        cdsTmp.open();
        for (DataRow row : this.dataIn().records()) {
            String fileName = row.getString("FileName_");
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("Source_", headIn.getString("Source_"));
            cdsTmp.setValue("SrcType_", headIn.getInt("SrcType_"));
            cdsTmp.setValue("FileName_", fileName);
            // The extension is taken from the last dot and keeps the dot: "Plan.V2.PDF" gives
            // ".pdf". A name with no dot gets an empty type.
            cdsTmp.setValue("FileType_", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "");
            cdsTmp.setValue("Size_", row.getInt("Size_"));
            cdsTmp.setValue("FileUrl_", row.getString("FileUrl_"));
            cdsTmp.setValue("FileTime_", new Datetime());
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /** 删除附件：登记与所存文件 */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("附件UID不能为空！", !headIn.hasValue("UID_"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "enclosure");
        // The row is matched on both the corp and UID_, so a UID from another corp finds nothing
        // and stops at the next line.
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("UID_", headIn.getInt("UID_")).build();
        cdsTmp.open();
        DataValidateException.stopRun("附件不存在！", cdsTmp.eof());
        // The stored file is removed before the row. If this call throws, the delete on the next
        // line is never reached and the row stays.
        MongoOSS.delete(cdsTmp.getString("FileUrl_"));
        cdsTmp.delete();
        return true;
    }
}
