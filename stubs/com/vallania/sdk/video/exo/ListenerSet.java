package com.vallania.sdk.video.exo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer's util.ListenerSet (ExoPlayerImpl's field {@code listeners}): holds
 * the Player.Listener set. Events are queued and flushed in order on the calling thread; an
 * event raised while another is being delivered (a listener calling back into the player) is
 * delivered after it, as ExoPlayer does.
 */
public final class ListenerSet {
    public interface Event {
        void invoke(Player.Listener listener);
    }

    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Event> queue = new ArrayDeque<>();
    private boolean flushing;

    public void add(Player.Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void remove(Player.Listener listener) {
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
                List<Player.Listener> snapshot = new ArrayList<>(listeners);
                for (Player.Listener listener : snapshot) {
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
