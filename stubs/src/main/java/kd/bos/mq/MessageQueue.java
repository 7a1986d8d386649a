/*
 * Stand-in for the platform's message queue: an in-process publish/subscribe. A message published
 * to a queue is delivered, on a worker thread and with the publisher's request context, to one
 * consumer subscribed to that queue; messages published before anyone subscribes wait for the first
 * subscriber. A delivery flagged as resent is one the broker makes again because the consumer that
 * first took the message died before acknowledging it.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;

public final class MessageQueue {
    private static final ExecutorService WORKERS = ThreadPools.newExecutorService("mq-consumer", 4);
    private static final Map<String, List<MessageConsumer>> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Runnable>> WAITING = new ConcurrentHashMap<>();
    private static final Set<String> REDELIVER_NEXT = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger ROUND = new AtomicInteger();

    private MessageQueue() {
    }

    public interface MessageConsumer {
        void onMessage(Object message, String messageId, boolean resend);
    }

    public static synchronized void subscribe(String queue, MessageConsumer consumer) {
        CONSUMERS.computeIfAbsent(queue, k -> new ArrayList<>()).add(consumer);
        List<Runnable> waiting = WAITING.remove(queue);
        if (waiting != null) {
            waiting.forEach(WORKERS::execute);
        }
    }

    /**
     * Publishes the message; answers its id.
     */
    public static synchronized String publish(String queue, Object message) {
        String messageId = UUID.randomUUID().toString();
        boolean resend = REDELIVER_NEXT.remove(queue);
        RequestContext ctx = RequestContext.get();
        Runnable delivery = () -> deliver(queue, message, messageId, resend, ctx);
        if (CONSUMERS.containsKey(queue)) {
            WORKERS.execute(delivery);
        } else {
            WAITING.computeIfAbsent(queue, k -> new ArrayList<>()).add(delivery);
        }
        return messageId;
    }

    /**
     * For tests: the next message published to the queue is first taken by a consumer that dies
     * before acknowledging it, so it reaches the subscribed consumer a second time, flagged resent.
     */
    public static void redeliverNext(String queue) {
        REDELIVER_NEXT.add(queue);
    }

    private static void deliver(String queue, Object message, String messageId, boolean resend, RequestContext ctx) {
        List<MessageConsumer> consumers;
        synchronized (MessageQueue.class) {
            consumers = new ArrayList<>(CONSUMERS.get(queue));
        }
        MessageConsumer consumer = consumers.get(Math.floorMod(ROUND.getAndIncrement(), consumers.size()));
        RequestContext.copyAndSet(ctx);
        try {
            consumer.onMessage(message, messageId, resend);
        } finally {
            RequestContext.set(null);
        }
    }
}
