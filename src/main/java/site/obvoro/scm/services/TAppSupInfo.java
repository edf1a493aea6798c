/*
 * Moves a batch of suppliers into one supplier category. The target code must start with the root
 * 1002 and, unless it is the root itself, must exist as an ObjectTypeEntity. Each input row's
 * supplier is then opened, checked to exist, and given the new category plus the editing user and
 * time. All updates run in one transaction that is committed after the loop.
 */
package site.obvoro.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.ObjectTypeEntity;

/** 供应商资料（表 supinfo） */
@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService {
    /** 供应商分类的根代码 */
    private static final String ObjSupType = "1002";

    /** 将供应商移到分类下：头 ObjType_，每行 Code_（供应商代码） */
    public boolean UpdateObjType() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String objType = dataIn.head().getString("ObjType_");
        DataValidateException.stopRun("分类不能为空！", "".equals(objType));
        // Only the prefix is checked here: 10020001 passes and 10030001 stops. A code that passes
        // the prefix but has no row fails at the next check.
        DataValidateException.stopRun(String.format("分类 %s 不是供应商分类！", objType), !objType.startsWith(ObjSupType));
        DataValidateException.stopRun(String.format("分类 %s 不存在！", objType),
                !ObjSupType.equals(objType) && EntityQuery.findOne(this, ObjectTypeEntity.class, objType).isEmpty());
        // size counts the body rows, each of which names one supplier code.
        DataValidateException.stopRun("请先选择供应商！", dataIn.size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                String code = row.getString("Code_");
                MysqlQuery cdsSup = new MysqlQuery(this);
                cdsSup.add("select * from %s", "supinfo");
                cdsSup.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
                cdsSup.open();
                // Stopping here throws inside the try block before commit, so suppliers updated in
                // earlier rows are not committed either.
                DataValidateException.stopRun("供应商不存在：" + code, cdsSup.eof());
                cdsSup.edit();
                cdsSup.setValue("ObjType_", objType);
                cdsSup.setValue("UpdateUser_", this.getUserCode());
                cdsSup.setValue("UpdateDate_", new Datetime());
                cdsSup.post();
            }
            tx.commit();
        }
        return true;
    }
}
