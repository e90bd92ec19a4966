/*
 * Calls static methods of the two helper classes with real platform values, so each call runs
 * against Robolectric's Android SDK. Calls that return an object must give a non-null result, or
 * one whose getter hands back an argument that was passed in. Calls whose result is not used pass
 * as long as they do not throw.
 */
package androidx.emoji2.text.flatbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.measurement.WebSourceParams;
import android.app.slice.Slice;
import android.app.slice.SliceSpec;
import android.media.MediaCodecInfo;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;

import com.google.firebase.Timestamp$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

/** Both outline helper files: each method builds its platform type under SDK 35. */
@RunWith(RobolectricTestRunner.class)
public class OutlineHelpersTest {
	@Test
	public void eachHelperBuildsItsPlatformType() {
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_3());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_4());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_5());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_6());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_7());
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m_8());
		// The list holds one WebSourceParams built on an https Uri, and the same Uri is the second
		// argument; only a non-null result is required.
		assertNotNull(Utf8Old$$ExternalSyntheticApiModelOutline0.m(
				Collections.singletonList(new WebSourceParams.Builder(Uri.parse("https://example.com")).build()), Uri.parse("https://example.com")));
		// The package name passed first must come back from getPackageName() on the result;
		// nothing checks the two numbers.
		assertEquals("com.example", Utf8Old$$ExternalSyntheticApiModelOutline0.m("com.example", 1, 2).getPackageName());
		// AdSelectionConfig.EMPTY gives a config without a builder; only the id 7 is read back.
		AdSelectionConfig config = AdSelectionConfig.EMPTY;
		assertEquals(7, Utf8Old$$ExternalSyntheticApiModelOutline0.m(7, config).getAdSelectionId());
		// The result's getSlice() must equal the slice passed in.
		Slice slice = new Slice.Builder(Uri.parse("content://example/slice"), new SliceSpec("example", 1)).build();
		assertEquals(slice, Utf8Old$$ExternalSyntheticApiModelOutline0.m(slice).getSlice());
		// The results of these two calls are not used, so the test only needs them not to throw.
		Utf8Old$$ExternalSyntheticApiModelOutline0.m_9();
		Utf8Old$$ExternalSyntheticApiModelOutline0.m$1();

		// PerformancePoint takes width, height and frame rate; the result must equal a point built
		// directly from the same three numbers.
		MediaCodecInfo.VideoCapabilities.PerformancePoint point = Timestamp$$ExternalSyntheticApiModelOutline0.m(640, 480, 30);
		assertEquals(new MediaCodecInfo.VideoCapabilities.PerformancePoint(640, 480, 30), point);
		assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m());
		assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m_3());
		assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m_4());
		assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m_5());
		assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m(TrackChangeEvent.TRACK_TYPE_AUDIO));
		// A null argument must give back null.
		assertNull(Timestamp$$ExternalSyntheticApiModelOutline0.m((Object) null));
		// The comparator reverses String order, so after adding "a" and "b" the head is "b"; a
		// queue that ignored the comparator would peek "a".
		PriorityQueue<Object> queue = Timestamp$$ExternalSyntheticApiModelOutline0.m((Comparator<Object>) (a, b) -> ((String) b).compareTo((String) a));
		queue.add("a");
		queue.add("b");
		assertEquals("b", queue.peek());
		// As above, these calls only have to run without throwing.
		Timestamp$$ExternalSyntheticApiModelOutline0.m_6();
		Timestamp$$ExternalSyntheticApiModelOutline0.m$1();
		Timestamp$$ExternalSyntheticApiModelOutline0.m$2();
	}
}
