/*
 * Shows several sections, each backed by an MHMultipleCursorAdaptor, as one ListView list. A list
 * position is mapped to a section by walking the sections in order: a section with a nonzero
 * header layout takes one header row, then its adaptor's rows unless it is collapsed. Header rows
 * are inflated and bound here, and the Binder is told of each one; other rows are drawn by the
 * section's adaptor at the position inside it. SLHeaderAdapter feeds a spinner whose item i stands
 * for section i and whose checkbox mirrors that section's expanded state.
 */
package net.pritenia.adaptation.ccal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata;

/**
 * Sections of cursor adaptors in one list. A section may have a header row, and a collapsed
 * section shows only its header.
 */
public class MHSectionedAdapter extends BaseAdapter {
    private final ListView iList;
    /**
     * Sections in display order; an index into this vector is the section number used by every
     * method here and by the spinner items.
     */
    private final Vector<Section> iSections = new Vector<Section>();
    private Binder iBinder;

    /** Told about each header row it binds, with the section and 1 when it is expanded. */
    public interface Binder {
        void binderBindListenerTo(View parent, int idx, int state);
    }

    private static class Section {
        MHMultipleCursorAdaptor iAdapter;
        MHMetadata.BookListEntry iEntry;
        String iTitle;
        int iHeaderLayout;
        int iTitleId;
        Drawable iIcon;
        boolean ibCollapsed;
    }

    public static class SectionInfo {
        public boolean ibHeaderAtPosition;
        public int iSection;
        /** The position inside the section's adaptor. */
        public int iPosition;
    }

    public MHSectionedAdapter(ListView aList) {
        iList = aList;
    }

    /** A section without a header row. */
    public void addSection(MHMultipleCursorAdaptor aAdapter, MHMetadata.BookListEntry aEntry) {
        addSection(0, null, aAdapter, aEntry, 0, null, false);
    }

    public void addSection(int aHeaderLayout, String aTitle, MHMultipleCursorAdaptor aAdapter, MHMetadata.BookListEntry aEntry,
                           int aTitleTextViewId, Drawable aIcon, boolean bCollapsed) {
        Section s = new Section();
        s.iHeaderLayout = aHeaderLayout;
        s.iTitle = aTitle;
        s.iAdapter = aAdapter;
        s.iEntry = aEntry;
        s.iTitleId = aTitleTextViewId;
        s.iIcon = aIcon;
        s.ibCollapsed = bCollapsed;
        iSections.add(s);
        // Each added section shifts the positions of the rows after it, so the list is told to
        // redraw.
        notifyDataSetChanged();
    }

    public void clear() {
        iSections.clear();
        notifyDataSetChanged();
    }

    public void setBinder(Binder aBinder) {
        iBinder = aBinder;
    }

    private Section section(int aSection) {
        return aSection >= 0 && aSection < iSections.size() ? iSections.get(aSection) : null;
    }

    /** Null past the last section. */
    public MHMultipleCursorAdaptor adapterAtSection(int aSection) {
        Section s = section(aSection);
        return s != null ? s.iAdapter : null;
    }

    public MHMetadata.BookListEntry bookEntryForSection(int aSection) {
        Section s = section(aSection);
        return s != null ? s.iEntry : null;
    }

    /**
     * Only the flag changes; the row count and positions follow on the next notifyDataSetChanged
     * of this adapter.
     */
    public void collapseSection(int aSection) {
        if (section(aSection) != null)
            section(aSection).ibCollapsed = true;
    }

    public void expandSection(int aSection) {
        if (section(aSection) != null)
            section(aSection).ibCollapsed = false;
    }

    /**
     * Subtracts each section's rows until the position falls inside one, or returns null past the
     * end. The decrement runs only for sections with a header, as && stops before it otherwise.
     * Example: A (header, 3 rows), B (header, collapsed), C (no header, 2 rows) give 7 positions;
     * position 4 becomes 3 after A's header and 0 after A's rows, then hits B's header; position 5
     * ends at 0 after B and is row 0 of C.
     */
    public SectionInfo getSectionInfoForPosition(int aPosition) {
        for (int i = 0; i < iSections.size(); i++) {
            Section s = iSections.get(i);
            SectionInfo info = new SectionInfo();
            info.iSection = i;
            if (s.iHeaderLayout != 0 && aPosition-- == 0) {
                info.ibHeaderAtPosition = true;
                return info;
            }
            int n = s.ibCollapsed ? 0 : s.iAdapter.getCount();
            if (aPosition < n) {
                info.iPosition = aPosition;
                return info;
            }
            aPosition -= n;
        }
        return null;
    }

    /**
     * Null for a header row or a position past the end, so callers need not check which kind of
     * row it is.
     */
    private MHMultipleCursorAdaptor.Info cursorInfoAtPosition(int aPosition) {
        SectionInfo info = getSectionInfoForPosition(aPosition);
        return info != null && !info.ibHeaderAtPosition ? adapterAtSection(info.iSection).getCursorInfoForPosition(info.iPosition) : null;
    }

    public MHCursorIntf cursorAtPosition(int aPosition) {
        MHMultipleCursorAdaptor.Info info = cursorInfoAtPosition(aPosition);
        return info != null ? info.iCursor : null;
    }

    public MHMetadata.BookListEntry bookEntryForPosition(int aPosition) {
        MHMultipleCursorAdaptor.Info info = cursorInfoAtPosition(aPosition);
        // A header row, or a row whose cursor info names no book, falls back to the section's own
        // book entry.
        SectionInfo s = getSectionInfoForPosition(aPosition);
        return info != null && info.iBookListEntry != null ? info.iBookListEntry : s != null ? bookEntryForSection(s.iSection) : null;
    }

    /** The row's view while it is on the screen, else null. */
    public View cellAtPosition(int aPosition) {
        // ListView keeps child views only for the visible rows, indexed from the first visible
        // position; getChildAt gives null outside that range.
        return iList.getChildAt(aPosition - iList.getFirstVisiblePosition());
    }

    @Override
    public int getCount() {
        // Counts exactly the positions getSectionInfoForPosition resolves: one per header plus the
        // adaptor's rows for each expanded section.
        int n = 0;
        for (Section s : iSections)
            n += (s.iHeaderLayout != 0 ? 1 : 0) + (s.ibCollapsed ? 0 : s.iAdapter.getCount());
        return n;
    }

    @Override
    public Object getItem(int aPosition) {
        return aPosition;
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 for adaptor rows and type 1 for headers, so ListView recycles a header view only
        // into a header position.
        return 2;
    }

    @Override
    public int getItemViewType(int aPosition) {
        SectionInfo info = getSectionInfoForPosition(aPosition);
        return info != null && info.ibHeaderAtPosition ? 1 : 0;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        SectionInfo info = getSectionInfoForPosition(aPosition);
        Section s = iSections.get(info.iSection);
        if (!info.ibHeaderAtPosition)
            return s.iAdapter.getView(info.iPosition, aConvertView, aParent);
        // A recycled convertView is reused as it is; the title, icon and binder call below are
        // applied again on every bind.
        View v = aConvertView != null ? aConvertView
                : LayoutInflater.from(aParent.getContext()).inflate(s.iHeaderLayout, aParent, false);
        ((TextView) v.findViewById(s.iTitleId)).setText(s.iTitle);
        // The icon view is optional in a header layout; without a view with id icon the section's
        // drawable is not shown.
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        if (icon != null)
            icon.setImageDrawable(s.iIcon);
        // The binder gets 1 for an expanded and 0 for a collapsed section, along with the section
        // index.
        if (iBinder != null)
            iBinder.binderBindListenerTo(v, info.iSection, s.ibCollapsed ? 0 : 1);
        return v;
    }

    /** A spinner row of a section: title, icon and a checkbox that reports its changes. */
    public static class SLHeader {
        public interface OnViewStateChangeListener {
            void slHeaderOnViewStateChange(View v, int state, Object aData);
        }

        final String iTitle;
        final Drawable iIcon;
        final OnViewStateChangeListener iListener;
        final int iCheckBoxId;
        final Object iData;
        /**
         * Set each time this header's row is bound, so it holds the last view, which may be the
         * spinner's own view or a drop-down row.
         */
        View iView;

        public SLHeader(String aTitle, Drawable aIcon, OnViewStateChangeListener aListener, Integer aCheckBoxId, Object aData) {
            iTitle = aTitle;
            iIcon = aIcon;
            iListener = aListener;
            iCheckBoxId = aCheckBoxId;
            iData = aData;
        }

        /** The view last bound for this header. */
        public View getView() {
            return iView;
        }

        @Override
        public String toString() {
            return iTitle;
        }
    }

    /** The spinner's rows, one per section; a row's checkbox shows whether it is expanded. */
    public class SLHeaderAdapter extends ArrayAdapter<SLHeader> {
        private final int iIconViewId;

        public SLHeaderAdapter(Context aContext, int aItemLayout, int aTextViewId, int aIconViewId, List<SLHeader> aHeaders) {
            super(aContext, aItemLayout, aTextViewId, aHeaders);
            iIconViewId = aIconViewId;
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            return bind(aPosition, super.getView(aPosition, aConvertView, aParent));
        }

        @Override
        public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent) {
            return bind(aPosition, super.getDropDownView(aPosition, aConvertView, aParent));
        }

        private View bind(int aPosition, View aView) {
            final SLHeader h = getItem(aPosition);
            ((ImageView) aView.findViewById(iIconViewId)).setImageDrawable(h.iIcon);
            CompoundButton cb = (CompoundButton) aView.findViewById(h.iCheckBoxId);
            // The old listener is removed first, so setting the checked state of a recycled view
            // does not report a change for the header it showed before.
            cb.setOnCheckedChangeListener(null);
            // The adaptor is an inner class so it can read the outer sections; spinner item i is
            // checked when section i exists and is expanded.
            cb.setChecked(section(aPosition) != null && !section(aPosition).ibCollapsed);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton aButton, boolean bChecked) {
                    // Reports 1 for checked and 0 for unchecked, with the header's data, to that
                    // header's own listener.
                    h.iListener.slHeaderOnViewStateChange(aButton, bChecked ? 1 : 0, h.iData);
                }
            });
            h.iView = aView;
            return aView;
        }
    }
}
