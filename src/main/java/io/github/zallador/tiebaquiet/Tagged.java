package io.github.zallador.tiebaquiet;

/**
 * Declares no members; it only marks implementing types.
 */
public interface Tagged {}
