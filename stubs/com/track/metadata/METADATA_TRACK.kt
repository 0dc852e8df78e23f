/*
 * Stand-in for com.track.metadata.METADATA_TRACK, a metadata-key holder whose library is not
 * served by any package registry (nor known): the value put under
 * "com.track.metadata.cover_default" when the media session shows the fallback cover.
 */
package com.track.metadata

object METADATA_TRACK {
    /** Marks the session's cover as the default one. */
    const val METADATA_VALUE_COVER_DEFAULT = 1L
}
