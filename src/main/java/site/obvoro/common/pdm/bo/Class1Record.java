package site.obvoro.common.pdm.bo;

/** A product main class (大类). */
public class Class1Record {
    private final String name;

    public Class1Record(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
