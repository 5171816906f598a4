/*
 * Puts a floating avatar button into the content FrameLayout of the supported activities and shows
 * an AnimaChat when it is tapped. attach creates at most one dock per Activity instance, keeps it
 * in a static identity map, and mounts the button. A global layout listener then runs place on
 * every layout pass. place sizes the button, keeps it clear of system bars, hides it over a
 * dashboard or while the keyboard is up, and reserves matching bottom space under the page. detach
 * must run for the same Activity to drop the listener, dismiss the chat and release the map entry.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

final class AnimaDock {
    /**
     * Keyed by identity so each Activity instance gets its own dock; an entry holds its Activity
     * until detach removes it.
     */
    private static final Map<Activity, AnimaDock> attached =
            new IdentityHashMap<>();

    private final Activity activity;
    private final FrameLayout host;
    private final ImageButton button;
    /**
     * Kept as a field so detach removes the exact instance that was registered; a fresh method
     * reference would be a different object.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layout =
            this::place;
    private AnimaChat chat;

    /**
     * Needs the content view to be a FrameLayout, which attach checks first. Any exception while
     * opening or decoding the avatar asset falls back to the brand drawable.
     */
    private AnimaDock(Activity activity) {
        this.activity = activity;
        this.host = activity.findViewById(android.R.id.content);
        host.setBackgroundColor(0xff0d0a13);
        button = new ImageButton(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream image = activity.getAssets().open(
                "anima/avatar.webp")) {
            button.setImageBitmap(BitmapFactory.decodeStream(image));
        } catch (Exception ignored) {
            button.setImageResource(R.drawable.brand);
        }
        button.setContentDescription("Parler à Anima, mon assistant");
        button.setTooltipText("Parler à Anima");
        button.setBackground(NativeChrome.feedback(activity,
                NativeChrome.gradient(activity, 0xff402157, 0xff100c25,
                        0xffca8efa, 28), 28));
        int pad = NativeChrome.dp(activity, 3);
        button.setPadding(pad, pad, pad, pad);
        button.setElevation(NativeChrome.dp(activity, 8));
        button.setOnClickListener(view -> open(this.activity));
        host.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    /**
     * Any other activity, including NativeDnsActivity, reports "network".
     */
    static String screen(Activity activity) {
        if (activity instanceof MainActivity)
            return ((MainActivity) activity).animaScreen();
        if (activity instanceof MailActivity) return "mail";
        if (activity instanceof BusinessActivity) return "business";
        if (activity instanceof BillingActivity) return "billing";
        return "network";
    }

    /**
     * Only the five listed activity types get a dock. Repeated calls reuse the existing dock and
     * just remount it.
     */
    static void attach(Activity activity) {
        if (!(activity instanceof MainActivity || activity instanceof MailActivity
                || activity instanceof BillingActivity
                || activity instanceof BusinessActivity
                || activity instanceof NativeDnsActivity))
            return;
        if (!(activity.findViewById(android.R.id.content) instanceof FrameLayout))
            return;
        AnimaDock dock = attached.get(activity);
        if (dock == null) {
            dock = new AnimaDock(activity);
            attached.put(activity, dock);
        }
        dock.mount();
    }

    /**
     * Does nothing for an activity that was never attached. Removing a listener from a dead
     * ViewTreeObserver throws, so removal is attempted only on a live one.
     */
    static void detach(Activity activity) {
        AnimaDock dock = attached.remove(activity);
        if (dock == null) return;
        ViewTreeObserver observer = dock.host.getViewTreeObserver();
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(dock.layout);
        if (dock.chat != null) dock.chat.dismiss();
    }

    /**
     * attach runs first so an eligible activity always has a dock here; otherwise this returns. A
     * call while the chat is showing does nothing, and a dismissed chat is replaced by a new one.
     * Any exception from creating or showing it becomes a toast.
     */
    static void open(Activity activity) {
        attach(activity);
        AnimaDock dock = attached.get(activity);
        if (dock == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (dock.chat != null && dock.chat.isShowing()) return;
        try {
            dock.chat = new AnimaChat(activity);
            dock.chat.show();
        } catch (Exception ignored) {
            Toast.makeText(activity,
                    "Anima ne peut pas ouvrir cet espace. Réessayez depuis votre portail.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void mount() {
        if (button.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    NativeChrome.dp(activity, 52),
                    NativeChrome.dp(activity, 52),
                    Gravity.BOTTOM | Gravity.RIGHT);
            // Starts hidden so it only appears once place has decided visibility.
            button.setVisibility(View.GONE);
            host.addView(button, params);
        }
        // Keeps the button above any page views added to host after it.
        button.bringToFront();
        place();
    }

    // Keeps the button above system bars and reserves room for it under the page.
    private void place() {
        // Needs a page plus the button. The page is expected at index 0; if the button sits there,
        // there is no page to adjust.
        if (host.getChildCount() < 2) return;
        View content = host.getChildAt(0);
        if (content == button) return;
        ViewGroup.LayoutParams raw = content.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) raw;
        boolean dashboard = content instanceof ViewGroup
                && ((ViewGroup) content).getChildAt(0) instanceof Dashboard;
        int right = 0;
        int bottom = 0;
        boolean keyboard = false;
        WindowInsets insets = host.getRootWindowInsets();
        // From API 30, keyboard visibility comes from insets. Bar and cutout insets are added only
        // from API 35, so on 30 to 34 right and bottom stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
            keyboard = insets.isVisible(WindowInsets.Type.ime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                right = bars.right;
                bottom = bars.bottom;
            }
        } else {
            // Older versions treat a gap of more than 120dp between the root height and the
            // visible frame bottom as an open keyboard.
            Rect visible = new Rect();
            host.getWindowVisibleDisplayFrame(visible);
            keyboard = host.getRootView().getHeight() - visible.bottom
                    > NativeChrome.dp(activity, 120);
        }
        boolean visible = !dashboard && !keyboard;
        // Hosts under 480dp tall get a 48dp button with 4dp gaps, others a 52dp button with 8dp
        // gaps. The page reserves the button plus two gaps, e.g. 52 + 2×8 = 68dp, or 0 when the
        // button is hidden.
        int raise = host.getHeight() < NativeChrome.dp(activity, 480) ? 48 : 52;
        int gap = NativeChrome.dp(activity, raise == 48 ? 4 : 8);
        int safeBottom = visible ? NativeChrome.dp(activity, raise) + 2 * gap : 0;
        // Params are set only on change, because setLayoutParams requests a layout that fires this
        // listener again and would otherwise repeat endlessly.
        if (page.bottomMargin != safeBottom) {
            page.bottomMargin = safeBottom;
            content.setLayoutParams(page);
        }
        FrameLayout.LayoutParams docked =
                (FrameLayout.LayoutParams) button.getLayoutParams();
        // The button sits 12dp plus the right inset from the edge, and one gap above the bottom
        // inset.
        if (docked.width != NativeChrome.dp(activity, raise)
                || docked.rightMargin != NativeChrome.dp(activity, 12) + right
                || docked.bottomMargin != bottom + gap) {
            docked.width = docked.height = NativeChrome.dp(activity, raise);
            docked.rightMargin = right + NativeChrome.dp(activity, 12);
            docked.bottomMargin = bottom + gap;
            button.setLayoutParams(docked);
        }
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
