package com.vallania.sdk.video.exo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer's util.ListenerSet (reached as ExoPlayerImpl's field {@code l}): holds
 * the Player.Listener (z1) set. Events are queued and flushed in order on the calling thread; an
 * event raised while another is being delivered (a listener calling back into the player) is
 * delivered after it, as ExoPlayer does.
 */
public final class ListenerSet {
    public interface Event {
        void invoke(z1 listener);
    }

    private final CopyOnWriteArrayList<z1> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Event> queue = new ArrayDeque<>();
    private boolean flushing;

    /** add */
    public void a(z1 listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void remove(z1 listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
        queue.clear();
    }

    public void queueEvent(Event event) {
        queue.add(event);
    }

    public void flushEvents() {
        if (flushing) {
            return;
        }
        flushing = true;
        try {
            Event event;
            while ((event = queue.poll()) != null) {
                List<z1> snapshot = new ArrayList<>(listeners);
                for (z1 listener : snapshot) {
                    event.invoke(listener);
                }
            }
        } finally {
            flushing = false;
        }
    }

    public void sendEvent(Event event) {
        queueEvent(event);
        flushEvents();
    }
}
