/*
 * Process-wide FIFO of pending display requests, shared by ImageLoad, which appends, and
 * LoadDisplayTask, which takes. Alongside the queue it keeps the URLs of queued requests, so
 * callers can skip a URL that is already waiting. A URL leaves that list when its request is
 * taken. Methods that change state lock the instance, and getParam waits on that monitor until
 * appendParam adds work.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class ParamQueue {
    private Queue<ImageDownloadParam> ParamQueue = new LinkedList<ImageDownloadParam>();
    private static ParamQueue self_ = null;
    /**
     * Holds one entry per queued request. A URL appended twice appears twice, and getParam removes
     * one occurrence for each request it takes.
     */
    private Vector<String> tasks = new Vector<String>();

    @Override
    protected void finalize() throws Throwable {
        this.ParamQueue = null;
        this.tasks = null;
        super.finalize();
    }

    public static synchronized ParamQueue Instance() {
        if (self_ == null) {
            self_ = new ParamQueue();
            return self_;
        }
        return self_;
    }

    public synchronized boolean isEmpty() {
        return this.ParamQueue.isEmpty();
    }

    // Blocks until a parameter is available
    public synchronized ImageDownloadParam getParam() {
        // Wakes other waiters, which still check for emptiness again before taking anything.
        notifyAll();
        // A while loop is used, not an if, because a woken thread may find that another taker has
        // emptied the queue.
        while (this.ParamQueue.isEmpty()) {
            try {
                Log.d("ParamQueue", "++++++++++isEmpty++++++++");
                // wait releases the lock, so appendParam can run and wake this thread.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ImageDownloadParam msg = this.ParamQueue.poll();
        this.tasks.remove(msg.imageLoadingInfo.getUri());
        return msg;
    }

    public synchronized boolean appendParam(ImageDownloadParam msg) {
        // Waiters can only proceed after this method returns and releases the lock, so they see
        // the add below.
        notifyAll();
        boolean ret = this.ParamQueue.add(msg);
        this.tasks.add(msg.imageLoadingInfo.getUri());
        return ret;
    }

    public synchronized void clear() {
        this.ParamQueue.clear();
        this.tasks.clear();
    }

    public int size() {
        return this.ParamQueue.size();
    }

    /**
     * Not synchronized on the queue, but Vector locks each call itself.
     */
    public boolean contain(String msg) {
        return this.tasks.contains(msg);
    }

}
