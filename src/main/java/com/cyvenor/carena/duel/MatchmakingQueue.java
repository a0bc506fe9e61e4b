/*
 * Holds players waiting for a match, one entry per UUID. It pairs them either by the smallest Elo
 * gap or by a gap window that widens with waiting time. Matched entries are removed from the queue
 * before they are returned.
 */
package com.cyvenor.carena.duel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MatchmakingQueue {

    private final List<QueueEntry> queue = new ArrayList<>();

    public boolean add(QueueEntry entry) {
        if (contains(entry.playerUuid)) {
            return false;
        }
        queue.add(entry);
        return true;
    }

    public boolean remove(UUID playerUuid) {
        return queue.removeIf(e -> e.playerUuid.equals(playerUuid));
    }

    public boolean contains(UUID playerUuid) {
        return queue.stream().anyMatch(e -> e.playerUuid.equals(playerUuid));
    }

    public QueueEntry[] tryMatchClosest() {
        if (queue.size() < 2) {
            return null;
        }
        // Sorts the shared list in place, so later scans, tryMatchRanked included, see Elo order
        // rather than join order.
        queue.sort((a, b) -> Integer.compare(a.elo, b.elo));

        // After sorting, the closest pair by Elo is always adjacent
        int bestIndex = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < queue.size() - 1; i++) {
            int diff = queue.get(i + 1).elo - queue.get(i).elo;
            // Strict less-than keeps the lowest pair on ties: Elos 1000, 1050 and 1100 match 1000
            // with 1050.
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIndex = i;
            }
        }

        QueueEntry first = queue.remove(bestIndex);
        // The first removal shifts the partner down into bestIndex, so the same index is removed
        // twice.
        QueueEntry second = queue.remove(bestIndex);
        return new QueueEntry[]{first, second};
    }

    public QueueEntry[] tryMatchRanked() {
        if (queue.size() < 2) {
            return null;
        }

        for (int i = 0; i < queue.size() - 1; i++) {
            for (int j = i + 1; j < queue.size(); j++) {
                QueueEntry a = queue.get(i);
                QueueEntry b = queue.get(j);
                int eloDiff = Math.abs(a.elo - b.elo);
                // The wider of the two windows applies, so a long-waiting player can match a
                // newcomer outside the newcomer's own window.
                int window = Math.max(computeWindow(a), computeWindow(b));
                if (eloDiff <= window) {
                    // Removing j first keeps index i pointing at the same entry, since i is
                    // smaller.
                    queue.remove(j);
                    queue.remove(i);
                    return new QueueEntry[]{a, b};
                }
            }
        }
        return null;
    }

    // Allowed Elo gap: starts at 100, grows by 50 every 30 seconds of waiting, capped at 400
    int computeWindow(QueueEntry entry) {
        // Example: 95 s of waiting gives 95 / 30 = 3 steps, so 100 + 150 = 250. At 180 s the
        // window reaches the cap of 400.
        return Math.min(100 + (entry.waitingSeconds() / 30) * 50, 400);
    }

    public List<QueueEntry> getAll() {
        // A read-only view, so it reflects later adds and removals.
        return Collections.unmodifiableList(queue);
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }
}
