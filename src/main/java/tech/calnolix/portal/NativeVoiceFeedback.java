/*
 * Shows where a Business dictation stands, under the composer: nothing while idle, a spinner and a
 * line of text while the microphone opens or the speech is transcribed, and a live level meter while
 * recording. The text is a polite live region, so a screen reader announces each phase once; the
 * spinner and the meter are decorative.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class NativeVoiceFeedback extends LinearLayout {
    /**
     * STARTING until the recognizer is ready or hears audio, RECORDING while it listens, and
     * TRANSCRIBING from the end of speech until the result or the failure.
     */
    enum State {
        IDLE, STARTING, RECORDING, TRANSCRIBING
    }

    private final ProgressBar spinner;
    private final TextView label;
    private final ProgressBar meter;

    NativeVoiceFeedback(Activity activity) {
        super(activity);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setPadding(NativeChrome.dp(activity, 8), NativeChrome.dp(activity, 6),
                NativeChrome.dp(activity, 8), NativeChrome.dp(activity, 2));
        setVisibility(GONE);

        spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(NativeChrome.ACCENT));
        spinner.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams spinnerParams = new LayoutParams(
                NativeChrome.dp(activity, 18), NativeChrome.dp(activity, 18));
        spinnerParams.setMarginEnd(NativeChrome.dp(activity, 9));
        addView(spinner, spinnerParams);

        label = NativeChrome.text(activity, "", 13, NativeChrome.MUTED, false);
        label.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(label, new LayoutParams(0, NativeChrome.WRAP, 1));

        // The meter runs from 0 to 100 and follows setLevel.
        meter = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        meter.setMax(100);
        meter.setProgressTintList(ColorStateList.valueOf(NativeChrome.ONLINE));
        meter.setProgressBackgroundTintList(ColorStateList.valueOf(NativeChrome.BORDER));
        meter.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams meterParams = new LayoutParams(NativeChrome.dp(activity, 84), NativeChrome.WRAP);
        meterParams.setMarginStart(NativeChrome.dp(activity, 9));
        addView(meter, meterParams);
    }

    /**
     * The spinner shows while starting or transcribing, the meter only while recording, and a new
     * recording starts from an empty meter.
     */
    void setState(State next) {
        setVisibility(next == State.IDLE ? GONE : VISIBLE);
        if (next == State.IDLE) {
            return;
        }
        label.setText(next == State.STARTING ? R.string.dictation_starting
                : next == State.RECORDING ? R.string.dictation_recording
                : R.string.dictation_transcribing);
        spinner.setVisibility(next == State.RECORDING ? GONE : VISIBLE);
        meter.setVisibility(next == State.RECORDING ? VISIBLE : GONE);
        meter.setProgress(0);
    }

    /**
     * The recognizer's RMS level runs roughly from -2 dB (silence) to 10 dB (loud speech), so that
     * range is spread over the meter and anything outside it is clamped. For example, 4 dB fills
     * half of it.
     */
    void setLevel(float rmsDb) {
        meter.setProgress(Math.round(Math.max(0f, Math.min(1f, (rmsDb + 2f) / 12f)) * 100f));
    }
}
