/*
 * Thin wrapper over RxJava's SubscriptionList that forwards state and unsubscribe calls and adds
 * only a null check on add.
 */
package f.subscriptions;

import rx.Subscription;
import rx.internal.util.SubscriptionList;

public final class SubscriptionWrapper implements Subscription {

    final SubscriptionList delegate = new SubscriptionList();

    public SubscriptionWrapper() {
        super();
    }

    @Override
    public boolean isUnsubscribed() {
        return delegate.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        delegate.unsubscribe();
    }

    public void add(Subscription s) {
        // Null is rejected here with IllegalArgumentException before the list ever sees it.
        if (s == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        delegate.add(s);
    }

}
