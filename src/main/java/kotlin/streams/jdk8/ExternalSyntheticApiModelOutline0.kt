package kotlin.streams.jdk8

import android.app.Notification
import android.content.Context
import android.graphics.SurfaceTexture
import android.location.altitude.AltitudeConverter
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Arrays
import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import java.util.stream.IntStream
import org.qtproject.qt.android.QtActivityBase

// Constructs an instance of the builder class.
fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
    // On API 26 and later, a notification whose channel id names no created channel is not posted.
    return Notification.Builder(context, channelId)
}

// Constructs a SurfaceTexture.
fun newSurfaceTexture(singleBufferMode: Boolean): SurfaceTexture {
    return SurfaceTexture(singleBufferMode)
}

// Constructs an AltitudeConverter.
fun newAltitudeConverter(): AltitudeConverter {
    return AltitudeConverter()
}

// Constructs a CollectionInfo with the specified attributes.
fun newCollectionInfo(rowCount: Int, columnCount: Int, hierarchical: Boolean):
        AccessibilityNodeInfo.CollectionInfo {
    return AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, hierarchical)
}

// Get the cached value for the specified class value.
fun lookupCachedConstructor(value: ClassValue<*>, clazz: Class<*>): Any? {
    // The first get for a class runs the ClassValue's computeValue and stores the result; later
    // calls for that class return the stored object.
    return value.get(clazz)
}

// Constructs a StringJoiner with the given delimiter, prefix and suffix.
fun newStringJoiner(joinDelimiter: CharSequence, openingDelimiter: CharSequence,
                    closingDelimiter: CharSequence): StringJoiner {
    // With no elements added, toString yields just the prefix followed by the suffix.
    return StringJoiner(joinDelimiter, openingDelimiter, closingDelimiter)
}

// Creates a new, not yet completed CompletableFuture.
fun newCompletableFuture(): CompletableFuture<Any?> {
    // Stays incomplete until complete or completeExceptionally is called, so get on it blocks
    // until then.
    return CompletableFuture<Any?>()
}

// Creates a stream over the whole provided array.
fun streamOf(ints: IntArray): IntStream {
    return Arrays.stream(ints)
}

// Stub function that does nothing
fun noOp() { }

// Configures how the window should layout in the display cutout area.
fun setLayoutInDisplayCutoutMode(layoutParameters: WindowManager.LayoutParams, value: Int) {
    layoutParameters.layoutInDisplayCutoutMode = value
}

// Returns true if this activity is in multi-window mode.
fun QtActivityBase.isActivityInMultiWindow(): Boolean {
    return isInMultiWindowMode
}
