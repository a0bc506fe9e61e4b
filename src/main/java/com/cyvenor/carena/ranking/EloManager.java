package com.cyvenor.carena.ranking;

public class EloManager {

    /**
     * K is 64 until placement completes. After that it steps down by ELO: 40 below 1200, 32 below
     * 1800, and 20 from 1800 up.
     */
    public static int computeK(PlayerRecord record) {
        if (!record.isPlacementComplete()) {
            return 64;
        }
        int elo = record.getElo();
        if (elo < 1200) {
            return 40;
        } else if (elo < 1800) {
            return 32;
        } else {
            return 20;
        }
    }

    /** Standard ELO expected score: P(A beats B) given elos */
    public static double expectedScore(int playerElo, int opponentElo) {
        return 1.0 / (1.0 + Math.pow(10.0, (opponentElo - playerElo) / 400.0));
    }

    /**
     * Computes ELO deltas for winner and loser using current ELO values (BEFORE applying).
     * Returns int[2]: {winnerDelta (positive), loserDelta (negative)}.
     */
    public static int[] computeDeltas(PlayerRecord winner, PlayerRecord loser) {
        // Each side uses its own K, so the two deltas need not be equal and opposite.
        int kWinner = computeK(winner);
        int kLoser  = computeK(loser);

        double eWinner = expectedScore(winner.getElo(), loser.getElo());
        // The two expected scores always sum to 1. At equal ELO with K 32 both are 0.5, giving +16
        // and -16.
        double eLoser  = expectedScore(loser.getElo(), winner.getElo());

        int winnerGain = (int) Math.round(kWinner * (1.0 - eWinner));
        int loserLoss  = (int) Math.round(kLoser  * (0.0 - eLoser));

        // Ensure at least 1 gain / -1 loss
        winnerGain = Math.max(1, winnerGain);
        loserLoss  = Math.min(-1, loserLoss);

        return new int[]{ winnerGain, loserLoss };
    }
}
