package com.cyvenor.carena.ranking;

public class DivisionManager {

    /** Returns the highest unlocked division for the given ELO. */
    public static Division getDivision(int elo) {
        Division[] values = Division.values();
        // Scanning from the top returns the highest division whose minElo is reached. For example,
        // 1450 passes MESTRE through PLATINA and returns OURO.
        for (int i = values.length - 1; i >= 0; i--) {
            if (elo >= values[i].minElo) {
                return values[i];
            }
        }
        return Division.FERRO; // ELO < 0 edge case
    }

    /**
     * Returns how many ELO points the player needs to reach the next division.
     * Returns 0 if the player is already in the highest division.
     */
    public static int eloToNextDivision(int elo) {
        Division current = getDivision(elo);
        Division[] values = Division.values();
        int idx = current.ordinal();
        if (idx == values.length - 1) {
            return 0; // already top
        }
        // For example, 1450 is in OURO, so it needs 1700 - 1450 = 250 to reach PLATINA.
        return values[idx + 1].minElo - elo;
    }
}
