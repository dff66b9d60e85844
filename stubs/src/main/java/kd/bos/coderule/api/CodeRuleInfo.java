// Stand-in for the host platform's code rule: a bos_coderule record (prefix, seriallength, lastserial).
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
