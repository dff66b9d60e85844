// Stand-in for the host platform's interaction context: the form the client is asked to show.
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private String custShowFormId;

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }
}
