/*
 * Builds the next document number for a document type. The prefix is the type's two letters plus
 * today's date as yyMMdd: the dashes are removed and the first two digits of the year are dropped.
 * A per-account daily counter in tbno_seq is bumped and read back in one transaction, and its
 * value is padded to three digits. So sequence 7 gives the prefix plus "007", and sequence 1234
 * keeps all four digits.
 */
package site.obvoro.common.core;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

/** 单据编号：单别的两个字母、日期 yyMMdd，加上各帐套当日的流水号（表 tbno_seq） */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String prefix = tb.name() + new Datetime().getDate().replace("-", "").substring(2);
        // 一条语句取号：当日首次为 1，其后在原流水号上加 1；该行锁至事务结束，同时取号者依次取得下一个
        try (Transaction tx = new Transaction(handle);
                PreparedStatement ps = handle.getSession().getConnection().prepareStatement(
                        "insert into tbno_seq (CorpNo_,Prefix_,Seq_) values (?,?,1) on duplicate key update Seq_=Seq_+1")) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, prefix);
            ps.executeUpdate();
            // The counter is read back before tx.commit(), while the row bumped above is still
            // locked, so the number returned is the one this call wrote.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Seq_ from %s", "tbno_seq");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Prefix_", prefix).build();
            query.open();
            tx.commit();
            return String.format("%s%03d", prefix, query.getInt("Seq_"));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
