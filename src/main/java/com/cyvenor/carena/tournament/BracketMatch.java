package com.cyvenor.carena.tournament;

/**
 * Fields are package-private for BracketEngine to fill; outside the package only winner and status
 * change.
 */
public class BracketMatch {
    int id;
    String player1Uuid; // null = bye slot (auto-advances player2)
    String player2Uuid; // null = bye slot (auto-advances player1)
    String winnerUuid;
    int nextMatchIndex; // index in flat matches list of the match this winner feeds into; -1 for final
    int round; // 0-based; 0=first round
    boolean isBye;
    BracketStatus status = BracketStatus.PENDING;

    public BracketMatch() {
        // -1 marks a terminal match until generate assigns a successor.
        nextMatchIndex = -1;
    }

    public int getId() { return id; }
    public String getPlayer1Uuid() { return player1Uuid; }
    public String getPlayer2Uuid() { return player2Uuid; }
    public String getWinnerUuid() { return winnerUuid; }
    public int getNextMatchIndex() { return nextMatchIndex; }
    public int getRound() { return round; }
    public boolean isBye() { return isBye; }
    public BracketStatus getStatus() { return status; }
    public void setWinnerUuid(String u) { this.winnerUuid = u; }
    public void setStatus(BracketStatus s) { this.status = s; }
}
