/*
 * Groups subscriptions so that one unsubscribe call ends them all, and after that any newly added
 * subscription is ended at once instead of kept. A volatile flag gives a lock-free fast path that
 * is checked again inside synchronized blocks. The set is created lazily and taken out of the lock
 * before its members are ended.
 */
package f.subscriptions;

import rx.Subscription;
import rx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 实现组合到多个订阅
public final class CompositeSubscription implements Subscription {

    //设置当取消订阅
    private volatile boolean unsubscribed;

    /**
     * Created on first add with capacity 4. As a HashSet it keeps one entry if the same
     * subscription is added twice. It is null after unsubscribe.
     */
    private Set<Subscription> subscriptions;

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    // 添加订阅；若组合已取消订阅，则立即取消该订阅
    public void add(Subscription s) {
        if (s.isUnsubscribed()) {
            return;
        }
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<Subscription>(4);
                    }
                    subscriptions.add(s);
                    return;
                }
            }
        }
        // Reached only when the composite is already unsubscribed, so the new subscription is
        // ended right away instead of being kept.
        s.unsubscribe();
    }

    // 从组合中移除订阅，移除成功后取消该订阅
    public void remove(Subscription s) {
        if (!unsubscribed) {
            boolean unsubscribe;
            synchronized (this) {
                if (unsubscribed || subscriptions == null) {
                    return;
                }
                unsubscribe = subscriptions.remove(s);
            }
            // Ended outside the lock, and only if it was actually a member, so removing an unknown
            // subscription does nothing.
            if (unsubscribe) {
                s.unsubscribe();
            }
        }
    }

    // 取消订阅
    @Override
    public void unsubscribe() {
        if (!unsubscribed) {
            Set<Subscription> split = null;
            synchronized (this) {
                if (unsubscribed) {
                    return;
                }
                unsubscribed = true;
                split = subscriptions;
                subscriptions = null;
            }
            unsubscribeAll(split);
        }
    }

    // 取消集合中所有订阅，并收集其间出现的异常
    private static void unsubscribeAll(Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }

        List<Throwable> es = null;
        for (Subscription s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<>();
                }
                es.add(e);
            }
        }

        // Every member is tried before any collected error is rethrown, so one failing member does
        // not stop the rest from being ended.
        Exceptions.throwIfAny(es);
    }
}
