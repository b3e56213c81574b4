/*
 * Draws a small rounded badge that shows either a count capped at "9+", a single text label, or a
 * two-part contact label whose second part sits on a white inset patch. Setting the text size,
 * which the constructor does, refreshes the font metrics and calls measure, which derives width,
 * height and corner radius from the text size, the mode and the texts. draw centres the background
 * inside the bounds and lays out the text for the current mode. setBounds trims the text widths
 * when the bounds are narrower than the measured width, unless boundsFixed is set, in which case
 * measure pushes its own size into the bounds instead. Mode, count and texts are public fields, so
 * the measured sizes only follow them once measure runs again.
 */
package co.sybera.app.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class BadgeDrawable extends Drawable {

	/**
	 * Scales by the system display density and adds 0.5, so a later int cast rounds to nearest: 3
	 * dp at density 1.5 gives 5.0. The result is returned as a float with the 0.5 included.
	 */
	public static float dp(float dp)
	{
		return (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Same as dp but uses scaledDensity, which also follows the user's font size setting.
	 */
	public static float sp(float sp)
	{
		return (sp * Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static final float DEFAULT_TEXT_SIZE = sp(12f);
	public static final float DEFAULT_RADIUS = dp(2f);

	/**
	 * Any mode value other than TEXT or CONTACT falls into the default branches and is drawn as a
	 * count.
	 */
	public static final int BADGE_MODE_NUMBER = 1;
	public static final int BADGE_MODE_TEXT = 2;
	public static final int BADGE_MODE_CONTACT = 4;

	/**
	 * Eight values, an x and a y radius for each corner in RoundRectShape's order: top-left,
	 * top-right, bottom-right, bottom-left.
	 */
	public float[] radii = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
	/**
	 * Same layout as radii, but setRadius rounds only the top-right and bottom-right corners;
	 * countBackground uses it for the inset patch in contact mode.
	 */
	public float[] bottomRadii = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
	public float radius;
	public float textSize;
    public int backgroundColor;
    public int textColor;

	public int width, height;
	public int firstTextWidth, secondTextWidth;

	public Paint paint;
	public Paint.FontMetrics fontMetrics;

	public int count = 0;
	public int badgeMode;

	public ShapeDrawable background, countBackground;

	public String firstText = "", secondText = "";
	public int alpha = 255;
	/**
	 * When true, measure sets the bounds to the measured size and setBounds skips its trimming.
	 */
	public boolean boundsFixed = false;

	public static class Builder {

		public Builder()
		{
			new BadgeDrawable();
		}
	}

	public BadgeDrawable() 
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(255);

		badgeMode = BADGE_MODE_NUMBER;

		setRadius(DEFAULT_RADIUS);

		RoundRectShape shape = new RoundRectShape(radii, null, null);
		background = new ShapeDrawable(shape);

		RoundRectShape cshape = new RoundRectShape(bottomRadii, null, null);
		countBackground = new ShapeDrawable(cshape);

		// Must come after paint exists, because it measures text and sets fontMetrics, which draw
		// reads.
		setTextSize(DEFAULT_TEXT_SIZE);
		setBackgroundColor(0xffcc3333);
		setTextColor(0xffffffff);
	}

	/**
	 * Counts up to 9 show as digits and anything larger shows "9+", e.g. 12 gives "9+"; negative
	 * counts also pass the check and print as digits, e.g. "-3".
	 */
	public final String formatCount(int count)
	{
		String formatted;

		if (count <= 9)
		{
			formatted = String.valueOf(count);
		}
		else
		{
			formatted = "9+";
		}

		return formatted;
	}

	/**
	 * Returns text unchanged when it fits maxWidth in the current paint; otherwise it trims until
	 * text plus dots fits, so "Front door" might become "Front do...", and the result can be
	 * empty.
	 */
	public final String ellipsize(String text, int maxWidth)
	{
		if (paint.measureText(text) <= maxWidth)
		{
			return text;
		}

		String dots = "...";

		// Trim the text first; once it is empty, trim the dots until the result fits
		while (paint.measureText(text + dots) > maxWidth)
		{
			if (text.length() > 0)
			{
				text = text.substring(0, text.length() - 1);
			}

			if (text.length() != 0)
			{
				continue;
			}

			dots = dots.substring(0, dots.length() - 1);

			if (dots.length() == 0)
			{
				break;
			}
		}

		return text + dots;
	}

	/**
	 * Count mode gives a square 1.6 text sizes wide with a corner radius equal to its full width,
	 * e.g. a text size of 24 px gives a 38 by 38 badge. Text mode is 1.4 text sizes high, with 0.2
	 * text size of padding on each side of the label. Contact mode adds 0.6 text size to both text
	 * widths.
	 */
	public final void measure()
	{
		switch (badgeMode)
		{
			case BADGE_MODE_TEXT:
				{
					firstTextWidth = (int)paint.measureText(firstText);
					height = (int)(textSize * 1.4f);
					width = (int)(firstTextWidth + textSize * 0.4f);

					setRadius(DEFAULT_RADIUS);

					break;
				}
			default:
				{
					height = width = (int)(textSize * 1.6f);

					setRadius(width);

					break;
				}
			case BADGE_MODE_CONTACT:
				{
					firstTextWidth = (int)paint.measureText(firstText);
					secondTextWidth = (int)paint.measureText(secondText);
					height = (int)(textSize * 1.4f);
					width = (int)(firstTextWidth + secondTextWidth + textSize * 0.6f);

					setRadius(DEFAULT_RADIUS);

					break;
				}
		}

		if (boundsFixed)
		{
			setBounds(0, 0, width, height);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		// The colours set below replace the paints' alpha, so setAlpha's value applies to the whole
		// badge as a layer.
		int saveCount = canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha);

		// Insets all four sides by half the extra height so the background is centred in taller
		// bounds, e.g. bounds 50 high and height 34 give an offset of 8.
		int offset = (int)((bounds.height() - height) / 2f);

		background.setBounds(bounds.left + offset, bounds.top + offset, bounds.right - offset, bounds.bottom - offset);
		background.getPaint().setColor(backgroundColor);
		background.draw(canvas);

		float x = bounds.centerX();
		float y = bounds.centerY();
		// ascent is negative, so this moves the baseline down by half the ascent, less 1 dp, to
		// centre the glyphs vertically.
		y += -fontMetrics.ascent / 2f - dp(1f);

		switch (badgeMode)
		{
			case BADGE_MODE_TEXT:
				{
					paint.setColor(textColor);
					canvas.drawText(ellipsize(firstText, firstTextWidth), x, y, paint);

					break;
				}
			default:
				{
					paint.setColor(textColor);
					canvas.drawText(formatCount(count), x, y, paint);

					break;
				}
			case BADGE_MODE_CONTACT:
				{
					paint.setColor(textColor);
					canvas.drawText(firstText, (bounds.left + offset + firstTextWidth / 2f) + textSize * 0.2f, y, paint);

					// The white patch is inset one dot, a tenth of the text size, from the top,
					// bottom and right, and spans secondTextWidth plus two dots.
					int dot = (int)(textSize * 0.1f);

					countBackground.setBounds(
							(bounds.right - offset - secondTextWidth - dot * 3), (bounds.top + offset + dot),
							(bounds.right - offset - dot), (bounds.bottom - offset - dot));
					countBackground.getPaint().setColor(0xffffffff);
					countBackground.draw(canvas);

					// Uses the badge colour so the second text stands out on the white patch.
					paint.setColor(backgroundColor);
					canvas.drawText(ellipsize(secondText, secondTextWidth), (bounds.right - offset - secondTextWidth / 2f)
							- textSize * 0.2f, y, paint);

					break;
				}
		}
		canvas.restoreToCount(saveCount);
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

    public void setBackgroundColor(final int color)
	{
		backgroundColor = color;
	}

	/**
	 * Returns early when the radius is unchanged. measure calls this on every run, so in count
	 * mode the radius tracks the width.
	 */
	public void setRadius(final float radius)
	{
		if (this.radius == radius)
		{
			return;
		}

		this.radius = radius;

		radii[0] = radius;
		radii[1] = radius;
		radii[2] = radius;
		radii[3] = radius;
		radii[4] = radius;
		radii[5] = radius;
		radii[6] = radius;
		radii[7] = radius;

		bottomRadii[0] = 0f;
		bottomRadii[1] = 0f;
		bottomRadii[2] = radius;
		bottomRadii[3] = radius;
		bottomRadii[4] = radius;
		bottomRadii[5] = radius;
		bottomRadii[6] = 0f;
		bottomRadii[7] = 0f;
	}

    public void setTextColor(int color)
	{
		textColor = color;
	}

	/**
	 * Re-measures straight away, so the widths and radius follow the new size.
	 */
	public void setTextSize(final float size)
	{
		textSize = size;
		paint.setTextSize(size);

		fontMetrics = paint.getFontMetrics();

		measure();
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	/**
	 * super.setBounds runs first, so getBounds always holds the requested rectangle. In text mode,
	 * bounds narrower than the measured width cut firstTextWidth to fit, floored at 0, and draw
	 * then ellipsizes to it: text size 20, measured width 108 and bounds 80 wide give
	 * firstTextWidth 72 and width 80. Contact mode trims secondTextWidth the same way. Wider
	 * bounds later do not restore the width; only a new measure call does.
	 */
	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		super.setBounds(left, top, right, bottom);

		if (boundsFixed)
		{
			return;
		}

		int width = right - left;

		switch (badgeMode)
		{
			case BADGE_MODE_TEXT:
				{
					if (!boundsFixed && width < this.width)
					{
						firstTextWidth = (int)(width - textSize * 0.4f);
						firstTextWidth = (firstTextWidth > 0) ? firstTextWidth : 0;

						this.width = (int)(firstTextWidth + textSize * 0.4f);
					}

					break;
				}
			default:
				{
					break;
				}
			case BADGE_MODE_CONTACT:
				{
					if (!boundsFixed && width < this.width)
					{
						secondTextWidth = (int)(width - firstTextWidth - textSize * 0.6f);
						secondTextWidth = (secondTextWidth > 0) ? secondTextWidth : 0;

						this.width = (int)(firstTextWidth + secondTextWidth + textSize * 0.6f);
					}

					break;
				}
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}
}
