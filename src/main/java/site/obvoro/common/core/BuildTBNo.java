package site.obvoro.common.core;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

/** 单据编号：单别的两个字母、日期 yyMMdd，加上各帐套当日的流水号（表 tbno_seq） */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String prefix = tb.name() + new Datetime().getDate().replace("-", "").substring(2);
        // 锁定当日的流水号至事务结束：同时取号者依次取得下一个
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "tbno_seq");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Prefix_", prefix).build();
            query.add("for update");
            query.open();
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("Prefix_", prefix);
                query.setValue("Seq_", 0);
            } else {
                query.edit();
            }
            query.setValue("Seq_", query.getInt("Seq_") + 1);
            query.post();
            tx.commit();
            return String.format("%s%03d", prefix, query.getInt("Seq_"));
        }
    }
}
