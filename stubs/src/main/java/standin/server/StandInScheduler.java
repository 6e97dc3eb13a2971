// Stand-in for CraftBukkit's scheduler: a main-thread task queue run tick by tick (20 a second) and an async executor.
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicLong order = new AtomicLong();
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) ->
            a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean asynchronous;
        private volatile boolean cancelled;
        private long due;
        private long seq;

        Task(Plugin plugin, Runnable runnable, long period, boolean asynchronous) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.asynchronous = asynchronous;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                String owner = plugin == null ? "the server" : plugin.getName() + " v" + plugin.getDescription().getVersion();
                StandInServer.log(Level.WARNING, "Task #" + id + " for " + owner + " generated an exception", e);
            }
        }
    }

    long currentTick() {
        return currentTick;
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean asynchronous) {
        Task task = new Task(plugin, runnable, period, asynchronous);
        enqueue(task, Math.max(1, delay));
        return task;
    }

    private void enqueue(Task task, long delay) {
        synchronized (queue) {
            task.due = currentTick + delay;
            task.seq = order.incrementAndGet();
            queue.add(task);
        }
    }

    /** Runs on the main thread: one tick passes, and every task now due runs (async ones go to the executor). */
    void tick() {
        currentTick++;
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > currentTick) {
                    return;
                }
                queue.poll();
            }
            if (task.cancelled) {
                continue;
            }
            if (task.asynchronous) {
                async.execute(task::run);
            } else {
                task.run();
            }
            if (task.period > 0 && !task.cancelled) {
                enqueue(task, task.period);
            }
        }
    }

    /** A latch opened once the given number of ticks has passed (after the tasks due at that tick). */
    CountDownLatch afterTicks(long ticks) {
        CountDownLatch latch = new CountDownLatch(1);
        Task task = new Task(null, latch::countDown, 0, false);
        enqueue(task, Math.max(1, ticks));
        return latch;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, 0, true);
        async.execute(() -> {
            if (!task.cancelled) {
                task.run();
            }
        });
        return task;
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            for (Task task : queue) {
                if (task.plugin == plugin) {
                    task.cancel();
                }
            }
        }
    }

    /** Stops the executor, letting running async tasks finish for a short while. */
    void shutdown() {
        synchronized (queue) {
            queue.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
