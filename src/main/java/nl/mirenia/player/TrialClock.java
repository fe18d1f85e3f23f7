package nl.mirenia.player;

final class TrialClock {
    static final long WEEK = 7L * 24L * 60L * 60L * 1000L;
    static final long TOLERANCE = 2L * 60L * 1000L;

    static long estimate(long storedUsed,
            long anchorWall,
            long anchorElapsed,
            int anchorBoot,
            long nowWall,
            long nowElapsed,
            int currentBoot) {
        // -1 means no usable estimate. days() turns any negative value into 0 days.
        if (storedUsed <= 0 || anchorWall <= 0 || anchorElapsed < 0 || nowElapsed < 0) return -1;
        // SystemClock.elapsedRealtime is monotonic only within a boot. Otherwise
        // fall back to wall time, and treat a wall clock set back beyond the
        // tolerance as possible tampering.
        if (anchorBoot != currentBoot || nowElapsed < anchorElapsed) {
            if (nowWall < anchorWall - TOLERANCE) return -1;
            return storedUsed + Math.max(0, nowWall - anchorWall);
        }
        // Same boot and elapsed time going forward, so wall clock changes have no effect here.
        return storedUsed + (nowElapsed - anchorElapsed);
    }

    static int days(long used, long trial) {
        if (used < 0) return 0;
        // Rounds up to whole days, clamped at 0. E.g. trial WEEK with used 1 ms gives 7, and used
        // ≥ WEEK gives 0.
        return (int) Math.max(0, (trial - used + 86_400_000L - 1) / 86_400_000L);
    }
}
