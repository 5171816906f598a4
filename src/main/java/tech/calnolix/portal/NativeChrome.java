/*
 * Builds a dark, purple-tinted Android interface entirely in code: text labels, rounded gradient
 * surfaces, ripple buttons, linear layouts, a full-screen backdrop image under a scrim, and
 * stroked vector icons. Size arguments are in dp and pass through dp() when applied, so results
 * depend on the Context's display density. Buttons are assembled in layers: action and iconButton
 * choose a fill from gradient or surface, wrap it with feedback for a ripple, and iconButton
 * paints its image with glyph. glyph draws one Symbol in a 24-unit grid scaled to its bounds.
 * Every helper is static and keeps no state beyond the objects it returns.
 */
package tech.calnolix.portal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Small helpers for the native chrome.
final class NativeChrome {
    /**
     * These equal the platform's MATCH_PARENT and WRAP_CONTENT layout values, so they can be
     * passed straight to any LayoutParams constructor.
     */
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Colors are packed ARGB, with alpha in the top byte, so BORDER (0x66) and GLASS (0xE0) are
     * partly see-through and the others are opaque.
     */
    static final int INK = 0xFFF7F3FF;
    static final int MUTED = 0xFFCBC0E6;
    static final int ACCENT = 0xFFD2ADFF;
    static final int ONLINE = 0xFF83ECC1;
    static final int ERROR = 0xFFFFC0DC;
    static final int BORDER = 0x66B990FF;
    static final int GLASS = 0xE0190E32;
    static final int BACKGROUND = 0xFF0C0921;

    private NativeChrome() {
    }

    /**
     * Rounds to the nearest pixel. For example, 12dp at density 2.75 is 33 pixels, and anything
     * under half a pixel rounds to 0.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize with a bare float is read as sp, so the text follows the user's font scale. bold
     * selects the medium-weight family instead of a bold style, and the style flag stays NORMAL.
     */
    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * A flat fill comes from giving both gradient stops the same color.
     */
    static GradientDrawable surface(Context context, int fill, int stroke, float radius) {
        return gradient(context, fill, fill, stroke, radius);
    }

    /**
     * The gradient runs from top-left to bottom-right, and radius is in dp. A stroke of 0 means no
     * border. Any other value draws a 1dp border, so a fully transparent stroke color is simply
     * skipped.
     */
    static GradientDrawable gradient(Context context, int start, int end, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) {
            drawable.setStroke(dp(context, 1), stroke);
        }
        return drawable;
    }

    /**
     * The third argument is the ripple mask, and only its shape counts. Callers must pass the same
     * radius their content drawable uses, or the ripple corners will not line up.
     */
    static Drawable feedback(Context context, Drawable content, float radius) {
        // Keep Android's touch feedback inside the same silhouette.
        return new RippleDrawable(
                ColorStateList.valueOf(0x39DFBAFF),
                content,
                surface(context, Color.WHITE, 0, radius));
    }

    /**
     * Vertical stack. row instead keeps LinearLayout's default horizontal orientation and centers
     * children vertically.
     */
    static LinearLayout stack(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Sets the background and adds two full-size children, so call it before adding content. Views
     * added afterwards draw above the image and scrim. Both layers are decorative and hidden from
     * accessibility services.
     */
    static void addWorld(FrameLayout layout) {
        Context context = layout.getContext();
        layout.setBackgroundColor(BACKGROUND);

        ImageView world = new ImageView(context);
        world.setScaleType(ImageView.ScaleType.CENTER_CROP);
        world.setImageResource(R.drawable.anima_world);
        world.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layout.addView(world, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Vertical scrim over the world image so the chrome on top stays readable.
        View overlay = new View(context);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The four stops are spaced evenly from top to bottom. Their alpha bytes (D8, 28, B0, FF)
        // darken the top and bottom far more than the upper middle, where the image shows through
        // most.
        overlay.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD808051A, 0x2808041A, 0xB0090619, 0xFF0D071A}));
        layout.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    /**
     * The outline is rebuilt from the view's current size whenever the system asks for it, so it
     * follows later resizes. Clipping keeps content and children inside the rounded rectangle.
     */
    static void clipRound(View view, float radiusDp) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), dp(target.getContext(), radiusDp));
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * A primary action gets INK text on a gradient and is marked selected. A secondary one gets
     * MUTED text on a translucent flat surface. Both use 12dp corners for the fill and the ripple,
     * and a 44dp minimum height.
     */
    static TextView action(Context context, String label, boolean primary) {
        TextView button = text(context, label, 14, primary ? INK : MUTED, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        button.setMinHeight(dp(context, 44));
        button.setFocusable(true);
        button.setSelected(primary);
        button.setBackground(feedback(context, primary
                ? gradient(context, 0xC4713DC0, 0xAD4D2696, BORDER, 12)
                : surface(context, 0x751C1335, BORDER, 12), 12));
        return button;
    }

    /**
     * The label becomes the content description, since the button shows no text. A solid button
     * pairs a white glyph with an opaque gradient and 24dp corners. Otherwise an ACCENT glyph sits
     * on a translucent surface with 15dp corners, and the same radius is handed to feedback.
     */
    static ImageButton iconButton(Context context, Symbol symbol, String label, boolean solid) {
        ImageButton button = new ImageButton(context);
        button.setContentDescription(label);
        button.setImageDrawable(glyph(context, symbol, solid ? Color.WHITE : ACCENT, 21));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        button.setBackground(feedback(context, solid
                ? gradient(context, 0xFFB85CF0, 0xFF8038C6, 0xFFEFC8FF, 24)
                : surface(context, 0x931E1039, BORDER, 15), solid ? 24 : 15));
        return button;
    }

    /**
     * Decorative 24dp glyph that screen readers skip.
     */
    static ImageView icon(Context context, Symbol symbol, int color) {
        ImageView icon = new ImageView(context);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(glyph(context, symbol, color, 24));
        return icon;
    }

    /**
     * pixels is only the intrinsic size. draw scales the 24-unit grid to whatever bounds are set.
     * The 1.75 stroke width is applied after that scale, so a 21dp glyph at density 3 (63px, scale
     * 2.625) strokes about 4.6px.
     */
    private static Drawable glyph(Context context, Symbol symbol, int color, int size) {
        final int pixels = dp(context, size);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            {
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.75f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
            }

            @Override
            public int getIntrinsicWidth() {
                return pixels;
            }

            @Override
            public int getIntrinsicHeight() {
                return pixels;
            }

            // Paint alpha replaces the alpha of the color set in the initializer.
            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
                invalidateSelf();
            }

            // Only strokes are painted, and the rest of the bounds stays transparent.
            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }

            @Override
            public void draw(Canvas canvas) {
                // save and restore keep the translate and scale from leaking into the caller's
                // canvas.
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                switch (symbol) {
                    case MENU:
                        canvas.drawLine(4, 6, 20, 6, paint);
                        canvas.drawLine(4, 12, 17, 12, paint);
                        canvas.drawLine(4, 18, 20, 18, paint);
                        break;
                    case PLUS:
                        canvas.drawLine(12, 5, 12, 19, paint);
                        canvas.drawLine(5, 12, 19, 12, paint);
                        break;
                    case CHEVRON:
                        lines(canvas, 5, 9, 12, 16, 19, 9);
                        break;
                    // In Android, 0 degrees points right and positive sweeps run clockwise, so
                    // this half-circle hangs below the capsule as its cradle.
                    case MIC:
                        canvas.drawRoundRect(9, 2.7f, 15, 14.2f, 3, 3, paint);
                        canvas.drawArc(5.4f, 7, 18.6f, 18.4f, 0, 180, false, paint);
                        canvas.drawLine(12, 18.5f, 12, 21.8f, paint);
                        canvas.drawLine(9, 21.8f, 15, 21.8f, paint);
                        break;
                    case SEND:
                        // Closed arrowhead outline that returns to its start at (21,3), plus an
                        // inner fold line from the crease point toward the tip.
                        lines(canvas, 21, 3, 14.5f, 21, 11, 13, 3, 9.5f, 21, 3);
                        canvas.drawLine(11, 13, 16.7f, 7.3f, paint);
                        break;
                    case STOP:
                        canvas.drawRoundRect(6, 6, 18, 18, 2, 2, paint);
                        break;
                    case CHART:
                        lines(canvas, 3, 3, 3, 21, 21, 21);
                        canvas.drawLine(8f, 17f, 8f, 12f, paint);
                        canvas.drawLine(13.2f, 17f, 13.2f, 8f, paint);
                        canvas.drawLine(18.4f, 17f, 18.4f, 4f, paint);
                        break;
                    case CREATE:
                        // Page outline with a cut corner, left open at the lower right where the
                        // plus sign centered on (17.75,16.5) is drawn.
                        lines(canvas, 17, 20.5f, 5, 20.5f, 5, 3, 14, 3, 19, 8, 19, 12);
                        lines(canvas, 14, 3, 14, 8, 19, 8);
                        canvas.drawLine(13.5f, 16.5f, 22f, 16.5f, paint);
                        canvas.drawLine(17.75f, 12.25f, 17.75f, 20.75f, paint);
                        break;
                    case CALENDAR:
                        canvas.drawRoundRect(3, 5, 21, 21, 3, 3, paint);
                        canvas.drawLine(8, 3, 8, 8, paint);
                        canvas.drawLine(16, 3, 16, 8, paint);
                        canvas.drawLine(3, 10, 21, 10, paint);
                        // Check mark inside the calendar body, below the header line at y=10.
                        lines(canvas, 8, 15, 11, 18, 16, 13);
                        break;
                    default:
                        break;
                }
                canvas.restore();
            }

            // Strokes a polyline through the given x/y pairs.
            private void lines(Canvas canvas, float... values) {
                path.reset();
                path.moveTo(values[0], values[1]);
                for (int index = 2; index < values.length; index += 2) {
                    path.lineTo(values[index], values[index + 1]);
                }
                canvas.drawPath(path, paint);
            }
        };
    }

    /**
     * Every value needs a case in glyph's draw method, because the default branch draws nothing.
     */
    enum Symbol {
        MENU, PLUS, CHEVRON, MIC, SEND, STOP, CHART, CREATE, CALENDAR
    }
}
