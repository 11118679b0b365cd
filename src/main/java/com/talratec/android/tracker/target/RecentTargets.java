/*
 * Keeps a most-recently-used list of up to 10 targets, newest first, stored in the
 * GeneralPreferences file under latestTargets as comma-separated target ids. The constructor
 * rebuilds the list by matching the stored ids against the supplied targets. Every change made
 * through addRecent, removeTarget or fillFrom is written back through save.
 */
package com.talratec.android.tracker.target;

import android.content.Context;
import android.content.SharedPreferences;

import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;

import java.util.ArrayList;
import java.util.List;

final class RecentTargets {

    private final List<BaseTarget> targets = new ArrayList<BaseTarget>(10);
    private final SharedPreferences prefs;

    public RecentTargets(final Context context, final List<BaseTarget> trackerItems) {
        prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        String data = prefs.getString("latestTargets", null);
        // Nothing is loaded when there is no stored string or no target list to match it against.
        if (data != null && trackerItems != null) {
            loadTargets(data, trackerItems);
        }
    }

    public final void addRecent(final BaseTarget item) {
        // indexOf uses equals; e.g. [A, B, C] with addRecent(B) becomes [B, A, C], and a new item
        // on a full list of 10 evicts the last, oldest one.
        int index = targets.indexOf(item);
        if (index == -1) {
            if (targets.size() >= 10) {
                targets.remove(targets.size() - 1);
            }
            targets.add(0, item);
        } else {
            targets.remove(index);
            targets.add(0, item);
        }
        this.save();
    }

    private final void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("latestTargets", this.toString());
        // apply writes asynchronously, so the call does not wait for storage.
        editor.apply();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        int len = targets.size();
        for (int index = 0; index < len; index++) {
            BaseTarget item = targets.get(index);
            // Null entries are skipped, so no empty field or stray comma is stored.
            if (item != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item.getTargetId());
            }
        }
        return sb.toString();
    }

    private final List<BaseTarget> loadTargets(final String data, final List<BaseTarget> allTargets) {
        String[] splitted = data.split(",");
        for (String value : splitted) {
            if (value != null) {
                try {
                    // Pieces that are not integers are skipped, as are ids matching no target, so
                    // stale ids drop out; the stored order is kept.
                    int targetId = Integer.parseInt(value);
                    for (BaseTarget item : allTargets) {
                        if (item != null && item.matchesTargetId(targetId)) {
                            targets.add(item);
                            break;
                        }
                    }
                } catch (NumberFormatException ex) {
                    // NOT every data is what we want set...
                }
            }
        }
        return targets;
    }

    public final BaseTarget getFirst() {
        if (targets.size() > 0) {
            return targets.get(0);
        }
        return null;
    }

    public final List<BaseTarget> getTargets() {
        // Returns the backing list itself; changes made through it are not persisted until the
        // next save.
        return targets;
    }

    public final List<BaseTarget> moveToFront(final TargetRepository data) {
        // Works on a copy and does not save, so the stored order is unchanged.
        List recent = new ArrayList<BaseTarget>(targets);

        if (recent.contains(data)) {
            recent.remove(data);
        }
        recent.add(0, data);

        return recent;
    }

    public final void removeTarget(final BaseTarget item) {
        targets.remove(item);
        this.save();
    }

    public final void fillFrom(final List<BaseTarget> allTargets) {
        int limit = 10;
        if (targets.size() < limit) {
            BaseTarget item = null;
            List<BaseTarget> candidates = new ArrayList<BaseTarget>();
            for (int index = 0, n = allTargets.size(); index < n; index++) {
                item = allTargets.get(index);
                if (item.isVisibleOnMap() && !item.isRemovable() && !item.isSpecial()) {
                    candidates.add(item);
                }
            }
            // Walks candidates from the end of allTargets backwards, adding those not already
            // present until the list holds 10; save runs even if nothing was added.
            for (int index = candidates.size() - 1; index >= 0 && targets.size() < limit; index--) {
                item = candidates.get(index);
                if (targets.indexOf(item) == -1) {
                    targets.add(item);
                }
            }
            this.save();
        }
    }
}
