/*
 * A base Activity that builds the mail client's screens in code. setup() creates a persistent root
 * column: header bar, thin progress bar, notice strip, then a scrolling page. screen() clears and
 * rebuilds the header and replaces the page on every screen change, so setup() must run first. The
 * other helpers create styled widgets, hand their drawables to NativeChrome, and append them to a
 * LinearLayout with dp margins through add, flex or wrap. Every button and tool click first asks
 * the subclass's inputBlocked(), which lets a subclass freeze interaction.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Éléments d'interface partagés par les écrans du client. */
abstract class MailViews extends Activity {
    /**
     * Packed ARGB colours shared by the screens; every literal colour in the file uses the same
     * 0xAARRGGBB form.
     */
    static final int PAPER = 0xFF1C1627, PINK = 0xFFFFB9E7, LILAC = 0xFFE8CAFF, DEEP = 0xFF100D18;

    /**
     * root holds header, loading, notice and scroll in that order; page is the scroll's only child
     * and is replaced on each screen() call.
     */
    LinearLayout root, header, page;
    ScrollView scroll;
    TextView subtitleView, notice;
    ProgressBar loading;
    /**
     * Decoded lazily by banner() and then reused; stays null when the asset cannot be read.
     */
    private Bitmap artwork;

    /**
     * mutate() gives this drawable its own state, so the tint does not leak into other drawables
     * loaded from the same resource.
     */
    Drawable glyph(int id, int color) {
        Drawable drawable = getDrawable(id).mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * Icon-only button with a 48dp minimum touch target; the description is its only accessible
     * label.
     */
    ImageButton tool(String description, int icon, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(glyph(icon, LILAC));
        button.setContentDescription(description);
        button.setMinimumWidth(px(48)); button.setMinimumHeight(px(48));
        button.setBackground(NativeChrome.feedback(this, NativeChrome.surface(this, 0xFF241A32, 0xFF473553, 24), 24));
        button.setOnClickListener(view -> { if (!inputBlocked()) action.run(); });
        return button;
    }

    /**
     * Places the icon above the label, because the drawable goes in the top slot, and swaps the
     * regular button background for a borderless 12dp surface.
     */
    Button shortcut(String label, int icon, Runnable action) {
        Button button = button(label, false, action);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, glyph(icon, LILAC), null, null);
        button.setCompoundDrawablePadding(px(4)); pad(button, 3, 8); button.setTextSize(14);
        button.setBackground(NativeChrome.feedback(this, NativeChrome.surface(this, 0, 0, 12), 12));
        return button;
    }

    /**
     * Needs page to exist, so call it after screen(). Adds the hero frame to page and returns the
     * inner lockup column, so callers can append text under the headline.
     */
    LinearLayout banner(String title) {
        // Decodes at most once after a success. On IOException artwork stays null, the hero shows
        // only its background, and the next call tries again.
        if (artwork == null) try (InputStream stream = getAssets().open("shell/hero.webp")) {
            artwork = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {}
        FrameLayout hero = add(page, new FrameLayout(this) {
            private final Rect crop = new Rect(), bounds = new Rect();
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas); if (artwork == null || getWidth() == 0 || getHeight() == 0) return;
                int sourceWidth = artwork.getWidth(), sourceHeight = artwork.getHeight();
                // Center-crop scale, so the bitmap always covers the view. For an 800x800 bitmap
                // in a 400x200 view, scale = max(0.5, 0.25) = 0.5, giving an 800x400 crop window.
                float scale = Math.max((float) getWidth() / sourceWidth, (float) getHeight() / sourceHeight);
                int cropWidth = Math.max(1, Math.round(getWidth() / scale));
                int cropHeight = Math.max(1, Math.round(getHeight() / scale));
                // The window is placed at a fixed fraction of the slack in each axis. In the
                // example, left = 0 and top = round(400 * 0.55) = 220, so the crop leans toward
                // the lower part of the image.
                int left = Math.round((sourceWidth - cropWidth) * 0.72f);
                int top = Math.round((sourceHeight - cropHeight) * 0.55f);
                crop.set(left, top, left + cropWidth, top + cropHeight); bounds.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(artwork, crop, bounds, null);
            }
        }, 4);
        // FrameLayout skips onDraw by default, so this flag is what lets the artwork paint.
        hero.setWillNotDraw(false); hero.setBackground(NativeChrome.surface(this, PAPER, 0, 20));
        NativeChrome.clipRound(hero, 20);
        LinearLayout lockup = col(); pad(lockup, 17, 14);
        // Horizontal fade behind the headline that keeps the white text readable over the artwork.
        lockup.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF130C21, 0xDF180E29, 0x21150825}));
        hero.addView(lockup, new FrameLayout.LayoutParams(-1, -2));
        // French locale is used for uppercasing.
        TextView headline = add(lockup, txt(title.toUpperCase(Locale.FRANCE), 31, 0xFFF7F3FF, true), 0);
        headline.setTypeface(getResources().getFont(R.font.mail_anton));
        headline.setShadowLayer(px(5), 0, 1, 0xFF000000);
        // setAccessibilityHeading exists only from API 28, hence the guard.
        if (Build.VERSION.SDK_INT >= 28) headline.setAccessibilityHeading(true);
        // An 83x4dp gradient bar under the headline, tilted two degrees.
        View accent = new View(this); accent.setRotation(-2);
        accent.setBackground(NativeChrome.gradient(this, 0xFF9742FF, 0xFFFF47BF, 0, 3));
        LinearLayout.LayoutParams mark = new LinearLayout.LayoutParams(px(83), px(4));
        mark.topMargin = px(4); lockup.addView(accent, mark); return lockup;
    }

    /**
     * Strips leading whitespace, quotes and '<' from the sender and takes the first code point, so
     * a surrogate pair is never split. An empty result shows '@'. For "\"Bob\" <b@x>" the initial
     * is "B".
     */
    void avatar(LinearLayout row, String sender) {
        String stripped = sender.replaceFirst("^\\s*[\"<]*", "").trim();
        String initial = stripped.isEmpty() ? "@" : stripped.substring(0, stripped.offsetByCodePoints(0, 1)).toUpperCase(Locale.FRANCE);
        int[] colors = {0xFF713690, 0xFF374D96, 0xFF87335D, 0xFF126761, 0xFF624193};
        TextView mark = txt(initial, 19, 0xFFF7F3FF, true);
        mark.setGravity(Gravity.CENTER); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // floorMod keeps the index in 0..4 even for a negative hashCode (floorMod(-7, 5) = 3), and
        // the same sender always gets the same colour.
        mark.setBackground(NativeChrome.gradient(this, colors[Math.floorMod(stripped.hashCode(), colors.length)],
                0xFF211536, 0x66B990FF, 23));
        row.addView(mark, new LinearLayout.LayoutParams(px(40), px(40)));
    }

    /**
     * All dimensions in this class pass through here as dp and become pixels via NativeChrome.
     */
    int px(int dp) { return NativeChrome.dp(this, dp); }
    LinearLayout col() { return NativeChrome.stack(this); }
    LinearLayout line() { return NativeChrome.row(this); }

    void pad(View view, int horizontalDp, int verticalDp) {
        view.setPadding(px(horizontalDp), px(verticalDp), px(horizontalDp), px(verticalDp));
    }

    <T extends View> T add(LinearLayout parent, T child, int topDp) {
        // Full width and wrap-content height, with a dp top margin; returns the child with its own
        // type so callers can keep configuring it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = px(topDp); parent.addView(child, params); return child;
    }

    void flex(LinearLayout row, View child, int startMarginDp) {
        // Zero width with weight 1 makes the child take whatever width the row has left after the
        // wrap children.
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, -2, 1); w.setMarginStart(px(startMarginDp));
        row.addView(child, w);
    }

    void wrap(LinearLayout row, View child, int startMarginDp) {
        // Natural-size child, used in header rows next to flex.
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(-2, -2); w.setMarginStart(px(startMarginDp));
        row.addView(child, w);
    }

    /**
     * bold chooses the 600-weight face rather than a synthetic bold. Each line gets 1dp extra
     * spacing and a 1.04 multiplier.
     */
    TextView txt(String text, int sp, int color, boolean bold) {
        TextView view = NativeChrome.text(this, text, sp, color, bold);
        view.setTypeface(getResources().getFont(bold ? R.font.mail_barlow600 : R.font.mail_barlow));
        view.setTextIsSelectable(false); view.setLineSpacing(px(1), 1.04f); return view;
    }

    /**
     * One line, cut with an ellipsis at the end; used where long text must not grow the header.
     */
    TextView shortText(String text, int sp, int color, boolean bold) {
        TextView view = txt(text, sp, color, bold);
        view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view;
    }

    TextView note(LinearLayout parent, String text) { return add(parent, txt(text, 15, 0xFFCBC0E6, false), 8); }

    /**
     * Marked as an accessibility heading on API 28+ so screen readers can jump between sections.
     */
    void heading(LinearLayout parent, String text) {
        TextView title = add(parent, txt(text, 21, 0xFFF7F3FF, true), 12);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    }

    /**
     * Same as a bold line but in the marker font at LILAC.
     */
    void tag(LinearLayout parent, String text) {
        TextView title = add(parent, txt(text, 19, LILAC, true), 4); title.setTypeface(getResources().getFont(R.font.mail_marker));
    }

    /**
     * Padded column with a gradient fill, added 12dp below the previous child; callers fill it and
     * get it back.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = add(parent, col(), 12); pad(card, 15, 12);
        card.setBackground(NativeChrome.gradient(this, 0xFF22192E, 0xFF17121F, 0xFF453451, 18)); return card;
    }

    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(getResources().getFont(R.font.mail_barlow600));
        button.setTextColor(primary ? DEEP : 0xFFF7F3FF);
        // Both the TextView and the View minimum widths are reset, so short labels are not forced
        // to the default button width. The 48dp height keeps the touch target.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(px(48)); button.setMinimumHeight(px(48));
        pad(button, 12, 9);
        Drawable fill = primary
                ? NativeChrome.gradient(this, LILAC, 0xFFFFC4EF, 0, 23)
                : NativeChrome.surface(this, 0xFF271D35, 0xFF58416A, 16);
        button.setBackground(NativeChrome.feedback(this, fill, 16));
        // The click is dropped entirely while inputBlocked() is true, not queued.
        button.setOnClickListener(view -> { if (!inputBlocked()) action.run(); }); return button;
    }

    Button push(LinearLayout parent, String label, boolean primary, Runnable action) { return add(parent, button(label, primary, action), 10); }

    /**
     * Adds a label above an input and returns the input.
     */
    EditText field(LinearLayout parent, String label, String value, int inputType) {
        TextView title = add(parent, txt(label, 15, LILAC, true), 13);
        EditText input = add(parent, new EditText(this), 5);
        // The generated id lets setLabelFor announce the label with the field. Disabling state
        // saving stops the system from restoring old text over value.
        input.setId(View.generateViewId()); title.setLabelFor(input.getId()); input.setSaveEnabled(false);
        input.setTextSize(17); input.setTextColor(0xFFF7F3FF); input.setHintTextColor(0xFFCBC0E6);
        // Single line unless the caller passes the multi-line flag.
        input.setSingleLine((inputType & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0); input.setInputType(inputType);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The plain password variation keeps the default typeface; all other types get the regular
        // face.
        if ((inputType & android.text.InputType.TYPE_MASK_VARIATION) != android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
            input.setTypeface(getResources().getFont(R.font.mail_barlow));
        input.setText(value); input.setMinimumHeight(px(50)); pad(input, 12, 11);
        input.setBackground(NativeChrome.surface(this, DEEP, 0xFF655372, 12));
        // The border turns PINK while focused and returns to the muted border on blur, by
        // rebuilding the surface each time.
        input.setOnFocusChangeListener((view, focused) -> view.setBackground(
                NativeChrome.surface(this, DEEP, focused ? PINK : 0xFF655372, 12)));
        return input;
    }

    CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox box = add(parent, new CheckBox(this), 8); box.setText(label); box.setTextColor(0xFFF7F3FF); box.setTextSize(15);
        box.setChecked(checked); box.setMinHeight(px(48)); return box;
    }

    /**
     * Trimmed, so a field holding only spaces reads as empty.
     */
    String value(EditText input) { return input.getText().toString().trim(); }

    void hint(String text) { android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show(); }

    /**
     * run fires only on the positive button; "Annuler" just dismisses.
     */
    void confirm(String title, String message, String action, Runnable run) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Annuler", null)
                .setPositiveButton(action, (dialog, choice) -> run.run()).show();
    }

    /**
     * Whitespace-only input is silently ignored, and the callback receives the trimmed text.
     */
    void ask(String title, String hintText, java.util.function.Consumer<String> run) {
        LinearLayout box = col(); pad(box, 22, 3); EditText input = field(box, hintText, "", android.text.InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(title).setView(box).setNegativeButton("Annuler", null)
                .setPositiveButton("Créer", (dialog, choice) -> { if (!value(input).isEmpty()) run.accept(value(input)); }).show();
    }

    /**
     * Passes the tapped item's index into values; cancelling calls nothing.
     */
    void choose(String title, String[] values, java.util.function.Consumer<Integer> choice) {
        new AlertDialog.Builder(this).setTitle(title).setItems(values, (dialog, which) -> choice.accept(which))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Must run once before screen(), tell() or banner(), which all use the fields it creates.
     */
    void setup() {
        root = col(); root.setBackgroundColor(DEEP); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Insets are read only on API 30+ and applied as padding only on API 35+. The listener
            // never consumes them, so children still receive them.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                int mask = android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout()
                        | android.view.WindowInsets.Type.ime();
                android.graphics.Insets safe = insets.getInsets(mask);
                if (android.os.Build.VERSION.SDK_INT >= 35) {
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                }
            }
            return insets;
        });
        header = add(root, line(), 0); pad(header, 12, 7); header.setBackgroundColor(0xFF130E1C);
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loading.setIndeterminate(true); root.addView(loading, new LinearLayout.LayoutParams(-1, px(4)));
        // INVISIBLE rather than GONE keeps the 4dp slot, so showing the bar does not shift the
        // page.
        loading.setVisibility(View.INVISIBLE);
        notice = add(root, txt("", 14, PINK, false), 0); pad(notice, 14, 5);
        // Polite live region: screen readers announce new notice text without interrupting.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setMaxLines(3); notice.setEllipsize(TextUtils.TruncateAt.END);
        // The strip is capped at three lines; tapping it shows the full text in a dialog.
        notice.setOnClickListener(view -> new AlertDialog.Builder(this).setMessage(notice.getText())
                .setPositiveButton("Fermer", null).show());
        notice.setVisibility(View.GONE);
    }

    /**
     * Null or empty text hides the strip entirely.
     */
    void tell(String text) { notice.setText(text); notice.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE); }

    /**
     * Subclasses can override this to change the header title.
     */
    String headerName() { return "Anima Mail"; }

    /**
     * Clears the notice, rebuilds the header, and discards the previous page.
     */
    void screen(String subtitle, String actionText, Runnable action) {
        tell(""); header.removeAllViews();
        wrap(header, tool("Retour", R.drawable.mail_back, this::onBackPressed), 0);
        // Narrow screens (under 355dp) or font scale above 1.2 hide the logo and drop the action
        // icon.
        boolean compact = getResources().getConfiguration().screenWidthDp < 355
                || getResources().getConfiguration().fontScale > 1.2f;
        ImageView bird = new ImageView(this); bird.setImageResource(R.drawable.brand);
        bird.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams birdParams = new LinearLayout.LayoutParams(px(42), px(42));
        birdParams.setMarginStart(px(9)); header.addView(bird, birdParams);
        bird.setVisibility(compact ? View.GONE : View.VISIBLE);
        // Re-checks the logo against the header's real width after each layout.
        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A later screen() call detaches this bird with removeAllViews, so the stale
                // listener removes itself on the next layout instead of piling up.
                if (bird.getParent() != header) {
                    header.removeOnLayoutChangeListener(this);
                    return;
                }
                bird.setVisibility(right - left < px(355)
                        || getResources().getConfiguration().fontScale > 1.2f
                        ? View.GONE : View.VISIBLE);
            }
        });
        LinearLayout titleCol = col(); flex(header, titleCol, 9);
        add(titleCol, shortText(headerName(), 20, 0xFFF7F3FF, true), 0);
        subtitleView = add(titleCol, shortText(subtitle, 13, LILAC, false), 0);
        if (action != null) {
            Button button = button(actionText, true, action);
            // The icon is added only for the "Écrire" and "Envoyer" labels; any other label gets a
            // text-only button.
            if (!compact && ("Écrire".equals(actionText) || "Envoyer".equals(actionText))) {
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(glyph("Écrire".equals(actionText)
                        ? R.drawable.mail_write : R.drawable.mail_send, DEEP), null, null, null);
                button.setCompoundDrawablePadding(px(6));
            }
            wrap(header, button, 6);
        }
        if (scroll != null) root.removeView(scroll);
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setSaveEnabled(false);
        page = col(); page.setFocusableInTouchMode(true);
        // Centres content in a column at most 720dp wide. At 1000dp the side padding is
        // (1000-720)/2 = 140; at 400dp the result is negative, so it falls back to 14.
        int side = Math.max(14, (getResources().getConfiguration().screenWidthDp - 720) / 2);
        page.setPadding(px(side), px(5), px(side), px(40));
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 fills the space below the notice. Focusing the page keeps any
        // EditText from taking initial focus.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); page.requestFocus();
    }

    /**
     * While this returns true, every tool and button click is ignored; dialog buttons are not
     * gated.
     */
    abstract boolean inputBlocked();
}
