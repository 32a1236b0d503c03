package com.mivorio.dev283381.app336264;

/**
 * Why a playlist moves to its next track: MANUAL (the user asked, so a repeated single track is left) or
 * AUTOMATIC (the track ended, so a repeated single track plays again).
 */
public enum AdvanceReason { MANUAL, AUTOMATIC }
