package com.tencent.ugc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): the recorded parts, each a path
 * with its length in ms.
 */
public class TXUGCPartsManager {
    private final List<String> mPaths = new ArrayList<>();
    private final List<Integer> mDurations = new ArrayList<>();

    void addPart(String path, int durationMs) {
        mPaths.add(path);
        mDurations.add(durationMs);
    }

    public List<String> getPartsPathList() {
        return new ArrayList<>(mPaths);
    }

    /** The sum of the parts' lengths in ms. */
    public int getDuration() {
        int sum = 0;
        for (int duration : mDurations) sum += duration;
        return sum;
    }

    public void deleteLastPart() {
        if (!mPaths.isEmpty()) deletePart(mPaths.size() - 1);
    }

    public void deletePart(int index) {
        if (index < 0 || index >= mPaths.size()) return;
        mPaths.remove(index);
        mDurations.remove(index);
    }

    public void deleteAllParts() {
        mPaths.clear();
        mDurations.clear();
    }

    /** Inserts the video at path before index; its length is read with jcodec. */
    public void insertPart(String path, int index) {
        if (index < 0 || index > mPaths.size()) return;
        mPaths.add(index, path);
        mDurations.add(index, (int) VideoFrames.durationMs(path));
    }
}
