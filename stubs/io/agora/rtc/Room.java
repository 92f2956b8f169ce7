// Part of the in-process stand-in for Agora RTC 3.x (no SDK counterpart): the channel registry shared by RtcEngine
// and RtcChannel joins. Callbacks run synchronously on the caller's thread, over snapshots, so they may re-enter.
package io.agora.rtc;

import java.util.*;
import java.util.function.Consumer;

final class Room {
    private static final Map<String, List<Member>> ROOMS = new HashMap<>();
    private static final Random RANDOM = new Random();

    /** One presence in a channel; subclasses turn news about other members into their own callbacks. */
    abstract static class Member {
        String name; // channel joined, null when not joined
        int uid;
        long since;
        abstract boolean video();
        abstract boolean audio();
        abstract void joined(Member m);                 // m is (now) in the channel
        abstract void published(Member m);              // m started publishing
        abstract void videoState(Member m, boolean on); // m (un)muted or unpublished its video
        abstract void offline(int uid);
    }

    private Room() {}

    /** uid 0 picks a free random positive uid. Runs success (joiner's callback), then introduces joiner and others. */
    static int join(Member m, String name, int uid, Runnable success) {
        List<Member> before;
        synchronized (ROOMS) {
            if (m.name != null) return -17; // ERR_JOIN_CHANNEL_REJECTED
            List<Member> list = ROOMS.computeIfAbsent(name, k -> new ArrayList<>());
            if (uid == 0) do uid = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1); while (taken(list, uid));
            before = new ArrayList<>(list);
            list.add(m);
            m.name = name;
            m.uid = uid;
            m.since = now();
        }
        success.run();
        for (Member o : before) if (name.equals(m.name) && name.equals(o.name)) m.joined(o);
        for (Member o : before) if (name.equals(m.name) && name.equals(o.name)) o.joined(m);
        return 0;
    }

    private static boolean taken(List<Member> list, int uid) {
        for (Member o : list) if (o.uid == uid) return true;
        return false;
    }

    /** Removes m and tells the others; returns the seconds it stayed, or -1 if it was not in a channel. */
    static int leave(Member m) {
        String name;
        List<Member> rest;
        int uid, seconds;
        synchronized (ROOMS) {
            name = m.name;
            if (name == null) return -1;
            uid = m.uid;
            seconds = (int) Math.max(0, (now() - m.since) / 1000);
            List<Member> list = ROOMS.get(name);
            list.remove(m);
            if (list.isEmpty()) ROOMS.remove(name);
            rest = new ArrayList<>(list);
            m.name = null;
        }
        for (Member o : rest) if (name.equals(o.name)) o.offline(uid);
        return seconds;
    }

    /** Runs event for every other member of m's channel (skipping any that left meanwhile). */
    static void tell(Member m, Consumer<Member> event) {
        String name;
        List<Member> others;
        synchronized (ROOMS) {
            if ((name = m.name) == null) return;
            others = new ArrayList<>(ROOMS.get(name));
        }
        for (Member o : others) if (o != m && name.equals(m.name) && name.equals(o.name)) event.accept(o);
    }

    /** Milliseconds on the Android clock (Robolectric can advance it); wall clock on a plain JVM. */
    static long now() {
        try {
            return android.os.SystemClock.elapsedRealtime();
        } catch (Throwable notOnAndroid) {
            return System.currentTimeMillis();
        }
    }
}
