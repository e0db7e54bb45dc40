/*
 * These tests check the subscription helpers in f.subscriptions and the executor-backed scheduler
 * from f.scheduler, using rx types. Every test except the scheduler one counts how often an
 * unsubscribe action runs, through a subscription built by counting. Together they cover
 * composites, single subscriptions, the wrapper and the scheduler. The scheduler test waits on a
 * latch, because its work runs on another thread.
 */
package f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import f.scheduler.SchedulerFactory;
import f.subscriptions.CompositeSubscription;
import f.subscriptions.SubscriptionWrapper;
import f.subscriptions.Subscriptions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;
import rx.exceptions.CompositeException;
import rx.functions.Action0;

// Under Robolectric: RxJava sees android-all on the classpath and asks android.os.Build.
@RunWith(RobolectricTestRunner.class)
public class BundledLibrariesTest {

    /**
     * Returns a subscription whose unsubscribe action increments the given counter, so a test can
     * read how many times that action ran.
     */
    private static Subscription counting(final AtomicInteger count) {
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                count.incrementAndGet();
            }
        });
    }

    @Test
    public void compositeUnsubscribesEachMemberOnceAndLateMembersAtOnce() {
        CompositeSubscription composite = new CompositeSubscription();
        AtomicInteger first = new AtomicInteger();
        AtomicInteger removed = new AtomicInteger();
        Subscription toRemove = counting(removed);
        composite.add(counting(first));
        composite.add(toRemove);
        // Removing a member unsubscribes it at once, so removed is already 1 before the composite
        // itself is unsubscribed.
        composite.remove(toRemove);
        assertEquals(1, removed.get());

        composite.unsubscribe();
        // The second call must change nothing: first and removed stay at 1, and the member removed
        // earlier is not unsubscribed again.
        composite.unsubscribe();
        assertTrue(composite.isUnsubscribed());
        assertEquals(1, first.get());
        assertEquals(1, removed.get());

        AtomicInteger late = new AtomicInteger();
        // A member added after the composite is unsubscribed is unsubscribed right away instead of
        // being held, so late reads 1 without another call.
        composite.add(counting(late));
        assertEquals(1, late.get());
    }

    @Test
    public void compositeThrowsWhatMembersThrowAfterUnsubscribingAll() {
        CompositeSubscription composite = new CompositeSubscription();
        AtomicInteger done = new AtomicInteger();
        // Two members count and then throw, and a third counts without throwing. done can reach 3
        // only if the composite goes on past the failures, and the CompositeException carries
        // exactly the 2 thrown exceptions.
        for (int n = 0; n < 2; n++) {
            composite.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    done.incrementAndGet();
                    throw new IllegalStateException("boom");
                }
            }));
        }
        composite.add(counting(done));
        try {
            composite.unsubscribe();
            fail();
        } catch (CompositeException e) {
            assertEquals(2, e.getExceptions().size());
        }
        assertEquals(3, done.get());
    }

    @Test
    public void createdActionRunsOnceAndEmptyIsUnsubscribed() {
        AtomicInteger count = new AtomicInteger();
        Subscription s = counting(count);
        assertFalse(s.isUnsubscribed());
        s.unsubscribe();
        s.unsubscribe();
        assertTrue(s.isUnsubscribed());
        assertEquals(1, count.get());
        // A subscription from empty() reports itself unsubscribed from the start.
        assertTrue(Subscriptions.empty().isUnsubscribed());
    }

    @Test
    public void wrapperRefusesNullAndUnsubscribesWhatItHolds() {
        SubscriptionWrapper wrapper = new SubscriptionWrapper();
        try {
            // A null member is refused with IllegalArgumentException.
            wrapper.add(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        AtomicInteger count = new AtomicInteger();
        wrapper.add(counting(count));
        wrapper.unsubscribe();
        assertTrue(wrapper.isUnsubscribed());
        assertEquals(1, count.get());
    }

    @Test
    public void schedulerRunsWorkOnTheExecutor() throws Exception {
        final AtomicReference<String> thread = new AtomicReference<>();
        final CountDownLatch ran = new CountDownLatch(1);
        // The single-thread executor names its thread "given", and the worker hands the action to
        // that executor. The latch waits up to 5 seconds because the call is asynchronous. The
        // recorded name shows that the action ran on the executor's thread, not on the test
        // thread.
        SchedulerFactory.create(Executors.newSingleThreadExecutor(r -> new Thread(r, "given")))
                .createWorker().schedule(new Action0() {
                    @Override
                    public void call() {
                        thread.set(Thread.currentThread().getName());
                        ran.countDown();
                    }
                });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("given", thread.get());
    }
}
