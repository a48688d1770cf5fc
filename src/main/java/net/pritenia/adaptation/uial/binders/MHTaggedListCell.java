/*
 * Builds its views in code: an image on the left, hidden until set, and a column of a bold main
 * label, a description and a grey tag label, hidden until addTag. create inflates a row and
 * measures and lays it out before it is attached. The state methods rewrite the same labels:
 * setWaiting shows a searching text and clears the description and tag, showError sets a retry
 * text and the flag that isShowingError reports, and addTag fills the description and tag.
 * attributeDescriptionBasedOn then restyles whatever description is shown.
 */
package net.pritenia.adaptation.uial.binders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritenia.adaptation.sal.MHSystem;
import net.pritenia.adaptation.uial.MHBitmapWithText;

/**
 * A result row: an optional book icon, a main label, a description and a tag naming where the
 * result comes from. A cell without a book id holds no image.
 */
public class MHTaggedListCell extends LinearLayout {
    private final ImageView iImage;
    private final TextView iMainLabel, iDescriptionLabel, iTagLabel;
    private String iBookID;
    private boolean ibShowingError;

    public MHTaggedListCell(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        // Sizes are in dp converted through MHScreen, so init must have run; at density 2, the 6
        // dp padding is 12 px, the minimum height 96 px and the icon 80 px.
        int pad = Math.round(MHSystem.MHScreen.dpi2px(6));
        setPadding(pad, pad, pad, pad);
        setMinimumHeight(Math.round(MHSystem.MHScreen.dpi2px(48)));
        iImage = new ImageView(aContext);
        int size = Math.round(MHSystem.MHScreen.dpi2px(40));
        addView(iImage, new LayoutParams(size, size));
        iImage.setVisibility(View.GONE);
        LinearLayout texts = new LinearLayout(aContext);
        texts.setOrientation(VERTICAL);
        // A width of 0 with weight 1 gives the text column all the width the icon leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iMainLabel = label(texts, Color.BLACK);
        iMainLabel.setTypeface(Typeface.DEFAULT_BOLD);
        iDescriptionLabel = label(texts, Color.BLACK);
        iTagLabel = label(texts, Color.DKGRAY);
        iTagLabel.setVisibility(View.GONE);
    }

    private static TextView label(LinearLayout aParent, int aColor) {
        TextView t = new TextView(aParent.getContext());
        t.setTextColor(aColor);
        aParent.addView(t);
        return t;
    }

    /** Inflates the row and lays it out once, so that its height is known at once. */
    public static MHTaggedListCell create(Context aContext, int aLayoutRes, ViewGroup aParent) {
        // The parent only supplies layout params and the caller adds the cell; the layout's root
        // must be this class or the cast fails.
        MHTaggedListCell cell = (MHTaggedListCell) LayoutInflater.from(aContext).inflate(aLayoutRes, aParent, false);
        int w = aParent.getWidth();
        // A parent that is not laid out yet has width 0, and the row then takes the width it
        // wants; the height is always unspecified.
        cell.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Placed at the origin with its measured size, so getHeight is valid before the row is
        // attached.
        cell.layout(0, 0, cell.getMeasuredWidth(), cell.getMeasuredHeight());
        return cell;
    }

    /** A row whose result has not arrived yet. */
    public void setWaiting(boolean bWaiting) {
        // Every call clears the error state; with false the labels keep their text.
        ibShowingError = false;
        if (bWaiting) {
            setMainLabelText("Searching online...");
            iDescriptionLabel.setText(null);
            removeTags(false);
        }
    }

    /** A row that failed; a tap on it tries again. */
    public void showError(String aError) {
        ibShowingError = true;
        setMainLabelText("Tap to try again");
        iDescriptionLabel.setText(aError);
    }

    public boolean isShowingError() {
        return ibShowingError;
    }

    public void setBookID(String aBookID) {
        iBookID = aBookID;
        // Clearing the id also drops the image; a new id keeps the old image until setImage is
        // called.
        if (aBookID == null)
            setImage(null);
    }

    public String bookID() {
        return iBookID;
    }

    public boolean hasImage() {
        // Reads the drawable, not the visibility.
        return iImage.getDrawable() != null;
    }

    public void setImage(MHBitmapWithText aImage) {
        iImage.setImageDrawable(aImage);
        iImage.setVisibility(aImage != null ? View.VISIBLE : View.GONE);
    }

    /** Integer.MAX_VALUE: no colour of its own. */
    public void setCellColor(int aColor) {
        // Uses the same Integer.MAX_VALUE sentinel as MHBitmapWithText.
        setBackgroundColor(aColor == Integer.MAX_VALUE ? Color.TRANSPARENT : aColor);
    }

    public void setMainLabelText(String aText) {
        iMainLabel.setText(aText);
        // Null or empty hides the main label, so a row can show only its description.
        iMainLabel.setVisibility(aText == null || aText.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void addTag(String aText, String aTag) {
        iDescriptionLabel.setText(aText);
        iTagLabel.setText(aTag);
        iTagLabel.setVisibility(View.VISIBLE);
    }

    /**
     * bAll is not read; only the tag label is cleared and the description stays.
     */
    public void removeTags(boolean bAll) {
        iTagLabel.setText(null);
        iTagLabel.setVisibility(View.GONE);
    }

    public TextView descriptionLabel() {
        return iDescriptionLabel;
    }

    /**
     * The description's matches of aDisplayHint, a regex whose group 1 is the matched text (as
     * "<b>(.*?)</b>"), are shown in bold without their markers.
     */
    public void attributeDescriptionBasedOn(String aDisplayHint) {
        CharSequence t = iDescriptionLabel.getText();
        if (aDisplayHint == null || t == null)
            return;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Compiled on each call; an invalid pattern throws PatternSyntaxException, and a pattern
        // without group 1 throws IndexOutOfBoundsException at group(1).
        Matcher m = Pattern.compile(aDisplayHint).matcher(t);
        int last = 0;
        // With "<b>(.*?)</b>" and the text "a <b>x</b> b", this appends "a ", then "x" in bold,
        // then the tail " b" after the loop, giving "a x b".
        while (m.find()) {
            sb.append(t, last, m.start());
            int start = sb.length();
            sb.append(m.group(1));
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), 0);
            last = m.end();
        }
        // With no match the text is copied unchanged, and a second call finds no markers left to
        // remove.
        iDescriptionLabel.setText(sb.append(t, last, t.length()));
    }
}
