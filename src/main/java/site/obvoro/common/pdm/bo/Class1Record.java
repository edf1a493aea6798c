/*
 * An immutable holder of one top-level product class name.
 */
package site.obvoro.common.pdm.bo;

/** 商品大类 */
public class Class1Record {
    private final String name;

    public Class1Record(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
