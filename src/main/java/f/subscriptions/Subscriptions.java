/*
 * Static helpers that return either one shared subscription that is always unsubscribed or an
 * ActionSubscription that runs a given action once when unsubscribed.
 */
package f.subscriptions;

import rx.Subscription;
import rx.functions.Action0;

/**
 * 订阅的实用方法
 */
public final class Subscriptions {

    /** 空订阅的单例 */
    private static final EmptySubscription emptyInstance = new EmptySubscription();

    /**
     * 返回一个已处于取消订阅状态的空订阅
     *
     * @return 空订阅
     */
    public static Subscription empty() {
        return emptyInstance;
    }

    static final class EmptySubscription implements Subscription {

        EmptySubscription() {
            super();
        }

        @Override
        public void unsubscribe() {

        }

        @Override
        public boolean isUnsubscribed() {
            // Reports unsubscribed from the start, so empty() counts as already finished and its
            // unsubscribe has nothing to do.
            return true;
        }

    }

    /**
     * 创建一个订阅，取消订阅时执行给定的操作
     */
    public static Subscription create(Action0 onUnsubscribe) {
        return ActionSubscription.create(onUnsubscribe);
    }

}
