// Stand-in for the summer framework's field list (cn.cerc.db.core.FieldDefs): the fields of a row or record set.
package cn.cerc.db.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FieldDefs {
    private final Supplier<Collection<String>> names;
    private final Map<String, FieldMeta> metas = new LinkedHashMap<>();

    public FieldDefs(Supplier<Collection<String>> names) {
        this.names = names;
    }

    public boolean exists(String code) {
        return names.get().contains(code);
    }

    public FieldMeta get(String code) {
        return metas.computeIfAbsent(code, FieldMeta::new);
    }

    /** The fields' names, as they are now. */
    public List<String> names() {
        return List.copyOf(names.get());
    }

    public List<FieldMeta> getItems() {
        return names.get().stream().map(this::get).toList();
    }
}
