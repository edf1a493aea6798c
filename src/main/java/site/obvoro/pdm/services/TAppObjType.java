/*
 * Maintains the category tree in objtype, where each level appends four digits to its parent's
 * code. GetTypeList reads one category, or the direct children of a parent, and counts each row's
 * own children. Append finds the highest child sequence under a parent and writes the next code.
 * Delete refuses while children exist or while any customer, supplier or part row still uses the
 * code. The private helpers find, children and childOf build these lookups, and childOf's SQL
 * fragment alone decides what counts as a direct child.
 */
package site.obvoro.pdm.services;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 对象分类（表 objtype）：根分类 1001 客户、1002 供应商、1003 商品，子分类的代码为父阶代码再加 4 位流水号
 */
@Component
@Scope("prototype")
public class TAppObjType extends CustomService {
    /** 各分类下的对象所在的表 */
    private static final Map<String, String> OBJECT_TABLES = Map.of("cusinfo", "客户", "supinfo", "供应商",
            "PartInfo", "商品");

    /** 分类列表：头 PCode_ 时为其下一阶的子分类，否则为 Code_ 这个分类；每行 Code_、Name_、Remark_、Children_（子分类数） */
    public boolean GetTypeList() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsType = new MysqlQuery(this);
        cdsType.add("select Code_,Name_,Remark_ from %s", "objtype");
        cdsType.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        if (headIn.hasValue("PCode_")) {
            // With PCode_ given, Code_ is ignored and only direct children are listed, not deeper
            // levels.
            cdsType.add("and %s", childOf(headIn.getString("PCode_")));
        } else {
            DataValidateException.stopRun("分类代码不能为空！", !headIn.hasValue("Code_"));
            cdsType.add("and Code_=%s", SqlWhere.sqlValue(headIn.getString("Code_")));
        }
        cdsType.add("order by Code_");
        cdsType.openReadonly();

        // Rows are copied to the output, and then each row runs one more query for its child
        // count, so N categories cost N+1 queries.
        DataSet dataOut = this.dataOut().appendDataSet(cdsType);
        while (dataOut.fetch()) {
            dataOut.setValue("Children_", children(dataOut.getString("Code_")).size());
        }
        // The fetch loop leaves the cursor past the last row, so it is moved back to the first row
        // before answering.
        dataOut.first();
        return true;
    }

    /** 增加子分类：头 PCode_、Name_、Remark_，返回新的分类代码 Code_ */
    public boolean Append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String pCode = headIn.getString("PCode_");
        String name = headIn.getString("Name_").trim();
        DataValidateException.stopRun("父阶分类不能为空！", "".equals(pCode));
        DataValidateException.stopRun("分类名称不能为空！", "".equals(name));
        // 根分类（4 位代码）可以不登记
        DataValidateException.stopRun(String.format("父阶分类 %s 不存在！", pCode),
                pCode.length() != 4 && find(pCode).eof());

        MysqlQuery cdsChild = children(pCode);
        // The duplicate check compares the trimmed name exactly, and only against direct siblings.
        DataValidateException.stopRun(String.format("分类 %s 下已有名为【%s】的子分类，不允许重复增加！", pCode, name),
                cdsChild.locate("Name_", name));
        // last becomes the highest four-digit suffix. With children 10020001 and 10020003 under
        // 1002, last is 3 and the new code is 10020004; gaps are not reused. With no children,
        // last stays 0 and the first code ends in 0001.
        int last = 0;
        while (cdsChild.fetch()) {
            last = Math.max(last, Integer.parseInt(cdsChild.getString("Code_").substring(pCode.length())));
        }
        // Four digits allow at most 9999 children per parent.
        DataValidateException.stopRun(String.format("分类 %s 下的子分类已满，不能再增加！", pCode), last >= 9999);
        String code = pCode + String.format("%04d", last + 1);

        // The new code is higher than every sibling, so find returns an empty editable set that
        // serves only as a target for append.
        MysqlQuery cdsType = find(code);
        cdsType.append();
        cdsType.setValue("CorpNo_", this.getCorpNo());
        cdsType.setValue("Code_", code);
        cdsType.setValue("Name_", name);
        cdsType.setValue("Remark_", headIn.getString("Remark_"));
        cdsType.post();
        this.dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 删除分类：头 Code_；有子分类或其下还有资料时不允许删除 */
    public boolean Delete() throws DataValidateException {
        String code = this.dataIn().head().getString("Code_");
        DataValidateException.stopRun("分类代码不能为空！", "".equals(code));
        MysqlQuery cdsType = find(code);
        DataValidateException.stopRun(String.format("分类 %s 不存在！", code), cdsType.eof());
        // Only direct children are checked here; a child with its own children already blocks
        // deletion at this level.
        DataValidateException.stopRun(String.format("分类 %s 下还有子分类，不允许删除！", code), children(code).size() > 0);
        for (Map.Entry<String, String> item : OBJECT_TABLES.entrySet()) {
            MysqlQuery cdsObj = new MysqlQuery(this);
            cdsObj.add("select Code_ from %s", item.getKey());
            cdsObj.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ObjType_", code).build();
            // One referencing row is enough to refuse the delete and name it in the message.
            cdsObj.setMaximum(1);
            cdsObj.openReadonly();
            if (!cdsObj.eof()) {
                throw new DataValidateException(String.format("分类 %s 下还有%s %s，不允许删除！", code, item.getValue(),
                        cdsObj.getString("Code_")));
            }
        }
        cdsType.delete();
        return true;
    }

    /**
     * Opens an editable query, with all columns, for one code in the current corp; callers test
     * eof and then edit, append to or delete through it.
     */
    private MysqlQuery find(String code) {
        MysqlQuery cdsType = new MysqlQuery(this);
        cdsType.add("select * from %s", "objtype");
        cdsType.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        cdsType.open();
        return cdsType;
    }

    /** 下一阶的子分类 */
    private MysqlQuery children(String pCode) {
        MysqlQuery cdsChild = new MysqlQuery(this);
        cdsChild.add("select Code_,Name_ from %s", "objtype");
        cdsChild.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsChild.add("and %s", childOf(pCode));
        cdsChild.openReadonly();
        return cdsChild;
    }

    /** 代码为父阶代码加 4 位数字 */
    private static String childOf(String pCode) {
        // For pCode "1002" this gives left(Code_,4)='1002' and Code_ regexp '^[0-9]{8}$'. So
        // 10020001 matches, while the grandchild 100200010001 and the parent itself do not. Only
        // the parent code is quoted through sqlValue; the two lengths are inserted as numbers.
        return String.format("left(Code_,%d)=%s and Code_ regexp '^[0-9]{%d}$'", pCode.length(),
                SqlWhere.sqlValue(pCode), pCode.length() + 4);
    }
}
