/*
 * Adapts the controller's private onInit(boolean) into the one-argument function that the engine
 * factory receives, routing each init result through dispatchSystemInit().
 */
package app.tts;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OnInitReference extends FunctionReferenceImpl implements Function1 {
    OnInitReference(Object receiver) {
        super(1, receiver, TtsController.class, "onInit", "onInit(Z)V", 0);
    }

    @Override
    public Object invoke(Object ready) {
        // The cast and unboxing throw if ready is null or not a Boolean.
        callOnInit(((Boolean) ready).booleanValue());
        return Unit.INSTANCE;
    }

    public final void callOnInit(boolean ready) {
        TtsController.dispatchSystemInit((TtsController) this.receiver, ready);
    }
}
