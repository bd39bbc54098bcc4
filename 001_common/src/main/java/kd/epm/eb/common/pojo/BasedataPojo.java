/*
 * Immutable id, name and number. The constructor takes name before number, unlike BaseCache, and
 * id has no getter.
 */
package kd.epm.eb.common.pojo;

public class BasedataPojo {

    private final Long id;
    private final String name;
    private final String number;

    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
