// Stand-in for the host platform's interaction request: stops the operation and asks the client to show a form,
// whose answer comes back in the option "interactionconfirmresult" under the sponsor's name.
package kd.bos.entity.operate.interaction;

import kd.bos.exception.KDBizException;

public class KDInteractionException extends KDBizException {

    private final String sponsor;
    private final InteractionContext context;

    public KDInteractionException(String sponsor, InteractionContext context) {
        super("interaction: " + sponsor + " asks for form " + context.getCustShowFormId());
        this.sponsor = sponsor;
        this.context = context;
    }

    public InteractionContext getContext() {
        return context;
    }

    public String getSponsor() {
        return sponsor;
    }
}
