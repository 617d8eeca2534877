package app.analytics.billing;

import c.b.a.a.e_2;

import java.util.List;

/**
 * Passes results to the delegate through BillingManager.notifyListener and adds no behavior of its
 * own.
 */
public final class ListenerWrapper implements c.b.a.a.i {
    public final c.b.a.a.i delegate;

    public ListenerWrapper(c.b.a.a.i delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void a(e_2 result, List list) {
        BillingManager.notifyListener(delegate, result, list);
    }
}
