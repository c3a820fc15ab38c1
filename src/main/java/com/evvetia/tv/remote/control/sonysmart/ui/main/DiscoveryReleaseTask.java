package com.evvetia.tv.remote.control.sonysmart.ui.main;

/**
 * Posted 500 ms after discovery has been released: ends the fragment's search task.
 */
class DiscoveryReleaseTask implements Runnable {

    private final RemoteFragment fragment;

    DiscoveryReleaseTask(RemoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.searchTask != null) {
            fragment.searchTask.cancel(true);
            fragment.searchTask = null;
        }
    }
}
