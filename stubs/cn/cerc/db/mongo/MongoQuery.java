// Stand-in for the summer framework's MongoDB record set (cn.cerc.db.mongo.MongoQuery): "select * from {collection}"
// with "where a='x' and b='y'" conditions; a row is a document (arrays of documents as child record sets), written
// back by post() and removed by delete().
package cn.cerc.db.mongo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

public class MongoQuery extends DataSet {
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+(\\w+)");
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^']|'')*)'");
    private final StringBuilder sql = new StringBuilder();
    private final IHandle handle;
    private MongoCollection<Document> collection;
    private DataRow editing;

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    public MongoQuery add(String format, Object... args) {
        sql.append(args.length > 0 ? String.format(format, args) : format).append(' ');
        return this;
    }

    public MongoQuery open() {
        String text = sql.toString();
        Matcher from = FROM.matcher(text);
        if (!from.find())
            throw new IllegalStateException("no collection in: " + text);
        collection = MongoConfig.database().getCollection(from.group(1));
        List<Bson> filters = new ArrayList<>();
        int where = text.toLowerCase().indexOf(" where ");
        if (where >= 0) {
            Matcher m = CONDITION.matcher(text.substring(where));
            while (m.find())
                filters.add(Filters.eq(m.group(1), m.group(2).replace("''", "'")));
        }
        records().clear();
        for (Document doc : collection.find(filters.isEmpty() ? new Document() : Filters.and(filters))) {
            super.append();
            doc.forEach((k, v) -> current().setValue(k, fromBson(v)));
        }
        first();
        return this;
    }

    private static Object fromBson(Object value) {
        if (value instanceof List<?> list) {
            DataSet child = new DataSet();
            for (Object item : list) {
                child.append();
                ((Document) item).forEach((k, v) -> child.setValue(k, fromBson(v)));
            }
            return child;
        }
        return value;
    }

    private static Object toBson(Object value) {
        if (value instanceof DataSet child) {
            List<Document> list = new ArrayList<>();
            for (DataRow row : child.records())
                list.add(toDocument(row));
            return list;
        }
        return value instanceof Datetime ? value.toString() : value;
    }

    private static Document toDocument(DataRow row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.items().forEach((k, v) -> map.put(k, toBson(v)));
        return new Document(map);
    }

    /** Starts editing the current document: post() writes it back. */
    @Override
    public MongoQuery edit() {
        editing = current();
        return this;
    }

    @Override
    public MongoQuery append() {
        super.append();
        editing = current();
        return this;
    }

    public DataSet getChildDataSet(String field) {
        Object value = current().getValue(field);
        return value instanceof DataSet ? (DataSet) value : new DataSet();
    }

    public void setChildDataSet(String field, DataSet child) {
        current().setValue(field, child);
    }

    @Override
    public void post() {
        if (editing != current())
            throw new IllegalStateException("post() needs append() or edit() first");
        editing = null;
        Document doc = toDocument(current());
        if (doc.get("_id") == null) {
            doc.remove("_id");
            doc.put("_id", new ObjectId());
            current().setValue("_id", doc.get("_id"));
        }
        collection.replaceOne(Filters.eq("_id", doc.get("_id")), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public void delete() {
        Object id = current() == null ? null : current().getValue("_id");
        if (id != null)
            collection.deleteOne(Filters.eq("_id", id));
        super.delete();
    }
}
