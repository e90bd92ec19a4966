/*
 * Most of these static methods build one Android platform object with `new` and return it
 * unconfigured or built straight from the arguments. They cover ad selection, custom audiences,
 * measurement registration, a media notification style, media session caller info and credential
 * actions. No state is kept between calls, so they can be called in any order, and each call
 * yields a fresh instance.
 */
package androidx.emoji2.text.flatbuffer;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.app.Notification;
import android.app.slice.Slice;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.service.credentials.Action;

import java.util.List;

public final /* synthetic */ class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    /**
     * The ad selection id and config go to the constructor unchanged; any checks on them happen
     * there.
     */
    public static /* synthetic */ ReportImpressionRequest m(long j, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(j, adSelectionConfig);
    }

    public static /* synthetic */ void m_9() {
    }

    public static /* synthetic */ AdData.Builder m_3() {
        return new AdData.Builder();
    }

    public static /* synthetic */ CustomAudience.Builder m_4() {
        return new CustomAudience.Builder();
    }

    public static /* synthetic */ JoinCustomAudienceRequest.Builder m_5() {
        return new JoinCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ LeaveCustomAudienceRequest.Builder m_6() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ TrustedBiddingData.Builder m_7() {
        return new TrustedBiddingData.Builder();
    }

    /**
     * The source list and top-origin Uri are passed in that order to the builder.
     */
    public static /* synthetic */ WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m_8() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * The arguments map, in order, to package name, process id and user id.
     */
    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    /**
     * The Action wraps the given Slice.
     */
    public static /* synthetic */ Action m(Slice slice) {
        return new Action(slice);
    }
}
