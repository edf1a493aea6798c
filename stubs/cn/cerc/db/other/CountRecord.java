// Stand-in for the summer framework's counter of records (cn.cerc.db.other.CountRecord): counts the rows of a
// data set by the key that a function gives each of them.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void run(Function<DataRow, String> keyOf) {
        for (DataRow row : dataSet)
            counts.merge(keyOf.apply(row), 1, Integer::sum);
    }

    public Set<String> getGroups() {
        return counts.keySet();
    }

    public int getCount(String key) {
        return counts.getOrDefault(key, 0);
    }
}
