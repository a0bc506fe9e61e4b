// Stand-in for Cobblemon's event observable: keeps subscribers and calls them in priority order on emit.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> {

    private record Subscription<T>(Priority priority, Function1<T, Unit> handler) {
    }

    private final List<Subscription<T>> subscriptions = new CopyOnWriteArrayList<>();
    private final Consumer<T> beforeSubscribers;
    private final Consumer<T> afterSubscribers;

    public EventObservable() {
        this(null, null);
    }

    /** What the host does around the subscribers when the event happens (e.g. closing an ended battle). */
    public EventObservable(Consumer<T> beforeSubscribers, Consumer<T> afterSubscribers) {
        this.beforeSubscribers = beforeSubscribers;
        this.afterSubscribers = afterSubscribers;
    }

    public void subscribe(Priority priority, Function1<T, Unit> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
    }

    public void subscribe(Consumer<T> handler) {
        subscribe(Priority.NORMAL, event -> {
            handler.accept(event);
            return Unit.INSTANCE;
        });
    }

    /** Stand-in only: the event happens; subscribers run highest priority first, same priority in subscription order. */
    public void emit(T event) {
        if (beforeSubscribers != null) {
            beforeSubscribers.accept(event);
        }
        List<Subscription<T>> ordered = new ArrayList<>(subscriptions);
        ordered.sort((a, b) -> a.priority().compareTo(b.priority()));
        for (Subscription<T> subscription : ordered) {
            subscription.handler().invoke(event);
        }
        if (afterSubscribers != null) {
            afterSubscribers.accept(event);
        }
    }
}
