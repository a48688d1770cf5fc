package net.pritenia.adaptation.uial;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Map;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHCursorIntf;
import net.pritenia.adaptation.ccal.MHMultipleCursorAdaptor;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

public class MHTableDropDownView extends ListView
{
	private static final float MHSearchSuggestionsView_kCellRowHeight = 35.0f;
	
	private MHMultipleCursorAdaptor iMHMultipleCursorAdaptor = null;
	
	private MHTableDropDownViewIntf iTableDropDownViewIntf = null;
	private int iSection2Add = 0;

    public interface MHTableDropDownViewIntf
    {
    	abstract int tableDropDownView_onSelectedText(String aText, MHCursorIntf aCursor);
    }
    
    public MHTableDropDownViewIntf tableDropDownViewIntf() { return iTableDropDownViewIntf; }
    public void setTableDropDownViewIntf(MHTableDropDownViewIntf atableDropDownViewIntf) { iTableDropDownViewIntf = atableDropDownViewIntf; }
	
	public MHTableDropDownView(Context aContext, AttributeSet aAttrSet, int aStyle) 
	{ 	//	Called from XML
		super(aContext, aAttrSet, aStyle);

		init();
	}
	
	public MHTableDropDownView(Context aContext)
	{	//	Called from Java
		super(aContext);	//	needed for android constructor

		init();
	}
	
	public MHTableDropDownView(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);	//	If not explicitly called or inflation fails when instantiated from an XML
		
		init();		
	}
	
	private void init()
	{
		iMHMultipleCursorAdaptor = new MHMultipleCursorAdaptor(R.layout.search_suggestions_row);
		iMHMultipleCursorAdaptor.setShowSections(false);
		iMHMultipleCursorAdaptor.setRowHeight(MHSearchSuggestionsView_kCellRowHeight);	//	need to do the same when sections are added/removed
		// Stays hidden until showBelow is called.
		this.setVisibility(View.GONE);
		
		this.setOnItemClickListener(new SelectedItemClick());
		
		this.setAdapter(iMHMultipleCursorAdaptor);
				
	}

	/**
	 * Resets the section counter so the next addCursorNlist calls fill sections again from index
	 * 0.
	 */
	public void clear() { iSection2Add = 0; }

	
	private static int backgroundColor = Color.argb(190, 167, 206, 230);
	public void addCursorNlist(MHCursorIntf aCursor, Map<String, String> aMap, int aCellClr)
	{
		// Integer.MAX_VALUE means no colour was given, so the default background is used. Each
		// call takes the next section index, in the order cursors are added.
		iMHMultipleCursorAdaptor.addOrReplaceCursor(aCursor, null, aMap, aCellClr == Integer.MAX_VALUE ? backgroundColor : aCellClr, iSection2Add++);
        
		iMHMultipleCursorAdaptor.notifyDataSetChanged();
		this.invalidateViews();
	}

	public void showBelow(View aView)
    {
    	this.setBackgroundColor(backgroundColor);
    	
    	ViewGroup.LayoutParams lParams = this.getLayoutParams();
    	if(MarginLayoutParams.class.isInstance(lParams))
    	{
    		// The 5 dp side margins apply only when the parent supplies margin layout params.
    		int lZeroOffsetMargin = Math.round(MHSystem.MHScreen.dpi2px(5.0f));
    		((MarginLayoutParams)lParams).setMargins(lZeroOffsetMargin, 0, lZeroOffsetMargin, 0);
    		this.setLayoutParams(lParams);
    	}
 
		this.setVisibility(View.VISIBLE);
    }
	
    public void hide() 
    { 
    	this.setVisibility(View.GONE);
    }

    public boolean hidden() 
    { 
    	return this.getVisibility() != View.VISIBLE;
    } 

    /**
     * Counts rows across sections in section order until aRows rows are measured or the sections
     * run out. Heights are summed in dp and converted to px once at the end. For example, 3 rows
     * with no suggested height give 3 * 35 = 105 dp.
     */
    public boolean resizeToFit(int aRows, float aWidth)	//	aRows < 0 show ALL
    {
    	if(aRows < 0)
    		aRows = iMHMultipleCursorAdaptor.getCount();
    	
    	float lHeight = 0.0f;
    	
 	   	int lSection = 0;

 	   	// The width arrives in px and is converted to dp, so the rows are measured in the same
 	   	// units as the 35 dp default height.
 	   	MHUtils.MHSize lParentSize = new MHUtils.MHSize(MHSystem.MHScreen.px2dpi(aWidth), MHSearchSuggestionsView_kCellRowHeight);
 	   	Outter: while(aRows > 0)    		   	
 	   	{
 	   		MHCursorIntf lCursor = iMHMultipleCursorAdaptor.cursorForSection(lSection++);
 	   		if(lCursor == null)
 	   			break Outter;
 	   		
 	   		for(int lRow = 0 ; lRow < lCursor.count() ; ++lRow)
 	   		{
 	   			// The post-decrement lets exactly aRows rows be measured before the loop leaves.
 	   			if(aRows-- <= 0)
 	   				break Outter;
 	   			
 	   			{	   			
 					int lRowHeight = lCursor.suggestedDisplayRowHeightForSize(lParentSize, lRow);
 					// A suggested height of zero or less falls back to the default 35 dp.
 					lHeight += lRowHeight > 0 ? lRowHeight : lParentSize.height;	//	NOTE: need to know this will result in the same height in ListView layout 												
 	   			}
 	   		} 
 	   		 
 	   	}  	

 	   	// Zero height hides the view, so the return value is false whenever nothing was measured.
 	   	if(lHeight == 0.0f)	//	no rows measured, nothing to show
 	   	{
	    	this.hide();
		}
		else
		{
			ViewGroup.LayoutParams lParams = this.getLayoutParams();
			lParams.height = Math.round(MHSystem.MHScreen.dpi2px(lHeight));
			
			this.setLayoutParams(lParams);
		}
    	return !this.hidden();
    }    
	
	private class SelectedItemClick implements AdapterView.OnItemClickListener
	{
		public int multipleAdaptorOnSelectRow(int aPosition, View view)
		{
			// Returns 0 only when a description column is mapped and the listener was called, and
			// 1 otherwise. The listener must be set before such a row is clicked.
			int lRetVal = 1;
			
	 	   	MHMultipleCursorAdaptor.Info lInfo = iMHMultipleCursorAdaptor.getCursorInfoForPosition(aPosition);
	 	   	if(lInfo != null)
	 	   	{	 	   		 	   		
	 	   		MHCursorIntf lCursor = lInfo.iCursor;
	 	   		if(lCursor.moveToPosition(lInfo.iPosition))	 	   			
	 	   		{	 	   				 	   			
	 	   			String lClmNameDescription = lInfo.iDisplayMap.get(MHMultipleCursorAdaptor.DESCRIPTION);
	 	   			if(lClmNameDescription != null)
	 	   			{
						String lString = lCursor.getString(lClmNameDescription);
						iTableDropDownViewIntf.tableDropDownView_onSelectedText(lString, lCursor);
						lRetVal = 0;
	 	   			}
	 	   		} 	   		
	 	   	}
			
			return lRetVal;
		}
	   /**
	     * Callback method to be invoked when an item in this view has been
	     * clicked.
	     *
	     * @param parent The AdapterView where the click happened.
	     * @param view The view within the AdapterView that was clicked (this
	     *            will be a view provided by the adapter)
	     * @param position The position of the view in the adapter.
	     * @param id The row id of the item that was clicked.
	     */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			multipleAdaptorOnSelectRow(position, view);
		}
	}	    
}
