package io.github.zallador.tiebaquiet;

/** MainActivity 的两个延迟任务共用的 Runnable，index 选择执行哪一个。 */
public final class MainActivityTask implements Runnable {
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only index 0 runs callRefreshCurrent. Every other index runs invokeRefreshOnUiThread.
        if (index == 0) MainActivity.callRefreshCurrent(this.activity);
        else MainActivity.invokeRefreshOnUiThread(this.activity);
    }
}
