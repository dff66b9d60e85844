// Stand-in for the host platform's interaction request: stops the operation and asks the client to show a form,
// whose answer comes back in the option "interactionconfirmresult" under the sponsor's name.
package kd.bos.entity.operate.interaction;

import kd.bos.exception.KDBizException;

public class KDInteractionException extends KDBizException {

    public KDInteractionException(String sponsor, InteractionContext context) {
        super("interaction: " + sponsor + " asks for form " + context.getCustShowFormId());
    }
}
