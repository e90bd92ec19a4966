/*
 * The non-empty methods each pass their arguments unchanged to one Android media or java.util call
 * and return the result, so callers reach those calls through one shared object. No state is kept,
 * so calls need no particular order.
 */
package com.google.firebase

import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.MediaCodecInfo
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent

import java.util.Comparator
import java.util.PriorityQueue

// Static wrappers around framework calls that need a newer API level.
public object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m_6() {
    }

    @JvmStatic
    public fun `m$1`() {
    }

    @JvmStatic
    public fun `m$2`() {
    }

    @JvmStatic
    public fun m(audioRouting: AudioRouting): AudioDeviceInfo? {
        // Yields null when no device is currently routed.
        return audioRouting.getRoutedDevice()
    }

    @JvmStatic
    public fun m(`object`: Any?): AudioRouting.OnRoutingChangedListener? {
        // A null argument comes back as null, while any other object that is not a routing
        // listener throws ClassCastException.
        return `object` as AudioRouting.OnRoutingChangedListener?
    }

    @JvmStatic
    public fun m(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        // For example, 1920, 1080 and 30 describe 1080p video at 30 frames per second.
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    public fun m(): NetworkEvent.Builder {
        return NetworkEvent.Builder()
    }

    @JvmStatic
    public fun m_3(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    public fun m_4(): PlaybackMetrics.Builder {
        return PlaybackMetrics.Builder()
    }

    @JvmStatic
    public fun m_5(): PlaybackStateEvent.Builder {
        return PlaybackStateEvent.Builder()
    }

    @JvmStatic
    public fun m(trackType: Int): TrackChangeEvent.Builder {
        // The track type is not range-checked here.
        return TrackChangeEvent.Builder(trackType)
    }

    @JvmStatic
    public fun m(comparator: Comparator<Any?>?): PriorityQueue<Any?> {
        // A null comparator makes the queue use natural ordering, so elements must then be
        // Comparable.
        return PriorityQueue<Any?>(comparator)
    }
}
