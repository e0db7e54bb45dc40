/*
 * Runs a stored action at most once when unsubscribed, and the shared emptyAction marks the
 * unsubscribed state. The no-argument form starts with null, so it reports subscribed until
 * unsubscribe is called, and that call then runs nothing.
 */
package f.subscriptions;

import rx.Subscription;
import rx.functions.Action0;

import java.util.concurrent.atomic.AtomicReference;

public final class ActionSubscription implements Subscription {

    /** 空的操作 */
    static final Action0 emptyAction = new Action0() {
        @Override
        public void call() {
        }
    };

    final AtomicReference<Action0> action;

    public ActionSubscription() {
        action = new AtomicReference<>();
    }

    private ActionSubscription(Action0 action) {
        this.action = new AtomicReference<>(action);
    }

    /**
     * 创建动作的订阅
     */
    public static ActionSubscription create(Action0 onUnsubscribe) {
        return new ActionSubscription(onUnsubscribe);
    }

    @Override
    public boolean isUnsubscribed() {
        return action.get() == emptyAction;
    }

    @Override
    public void unsubscribe() {
        // 如果已更换为空动作，它已经是未订阅状态
        if (action.get() != emptyAction) {
            // 换成空动作，并取出原来的动作
            Action0 oldAction = action.getAndSet(emptyAction);

            // 双重检查排除空动作
            if (oldAction != null && oldAction != emptyAction) {
                oldAction.call();
            }
        }
    }
}
