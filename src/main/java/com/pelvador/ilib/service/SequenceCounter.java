package com.pelvador.ilib.service;

/**
 * Base of the position snapshots (TrackSnapshot); it adds no members of its own.
 */
class SequenceCounter {
}
