/*
 * Runs queued metric collectors on a fixed thread pool and hands back their results as they
 * finish. Collectors are queued with add, submitted as one batch by start, and drained by repeated
 * getPartialResults calls, which return only finished tasks and keep the rest for a later call.
 * Both add and start refuse while any submitted task is still running, so a new batch can only
 * begin after the previous one has finished.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.adapter3.vcloud.collector.metrics.async.IAsyncMetricDataCollector;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.alive.common.adapter3.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncMetricProcessor {
    
    private Queue<IAsyncMetricDataCollector> asyncMetricCollectors = new ConcurrentLinkedQueue<IAsyncMetricDataCollector>();
    private VCloudAdapter adaper;
    private Logger logger;
    private Queue<Future<IAsyncMetricDataCollector>> tasks = new ConcurrentLinkedQueue<Future<IAsyncMetricDataCollector>>();
    /**
     * Pool size is read once, from the property singleton, when the processor is built.
     */
    ExecutorService executor = Executors.newFixedThreadPool(VCloudProperties.getInstance().getMetricCollectThreadPoolSize());

    public AsyncMetricProcessor(VCloudAdapter adapter) {
        adaper = adapter;
        logger = adaper.getAdapterLoggerFactory().getLogger(getClass());
    }

    /**
     * True while at least one submitted task has not finished; an empty task queue, or one holding
     * only finished futures, gives false.
     */
    public boolean isCollecting() {
        if (tasks.size() == 0) {
            return false;
        }
        for (Future<IAsyncMetricDataCollector> task : tasks) {
            if (task.isDone() == false) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean start() {
        if (isCollecting()) {
            return false;
        }
        // Drains the pending queue completely, so each collector is submitted exactly once and the
        // queue is empty afterwards.
        for (IAsyncMetricDataCollector c = asyncMetricCollectors.poll(); c != null; c = asyncMetricCollectors.poll()) {
            tasks.add(executor.submit(c));
        }
        logger.info("Total taks " + tasks.size());
        return true;
    }

    public synchronized boolean add(IAsyncMetricDataCollector collector) {
        if (isCollecting()) {
            return false;
        }
        return asyncMetricCollectors.add(collector);
    }
    
    /**
     * Walks the task queue once: each future is polled, a finished one yields its collector, and
     * an unfinished one goes back on the tail. The remaining counter stops the walk after the
     * original size, so re-added tasks are not visited again; e.g. A done, B running, C done
     * returns A and C and leaves B queued. A task whose get throws is logged and dropped.
     */
    public synchronized List<IAsyncMetricDataCollector> getPartialResults() {
        List<IAsyncMetricDataCollector> results = new ArrayList<IAsyncMetricDataCollector>();
        int remaining = tasks.size();
        for (Future<IAsyncMetricDataCollector> task = tasks.poll(); task != null; task = (--remaining > 0) ? tasks.poll() : null) {
            try {
                if (task.isDone()) {
                    results.add(task.get());
                } else {
                    tasks.add(task);
                }
            } catch (Exception e) {
                logger.error("Failed to complete Task.", e);
            }
        }
        logger.debug("Found " + results.size() + " async results");
        return results;
    }

    /**
     * Not synchronized; running tasks keep executing, but their futures are discarded, so their
     * results are never returned.
     */
    public void clear() {
        asyncMetricCollectors.clear();
        tasks.clear();
    }

    /**
     * Returns the live pending queue, so additions made through it bypass the isCollecting check
     * in add.
     */
    public Queue<IAsyncMetricDataCollector> getAsyncMetricCollector() {
        return asyncMetricCollectors;
    }

    /**
     * Interrupts running collectors; any later start call will have its submissions rejected by
     * the executor.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
