/*
 * States of one bracket match; a BYE match has its winner set when the bracket is generated.
 */
package com.cyvenor.carena.tournament;

public enum BracketStatus {
    PENDING, IN_PROGRESS, COMPLETED, BYE
}
