/*
 * Shows documents as rows pairing a type icon with the document name. iconResourceFor picks the
 * icon from the type field or the end of the lowercased name. Rows are inflated and scaled on
 * first use against a 720 or 1280 design width, and their views are cached in a holder.
 * setDocuments swaps the list, empties the previous one and redraws.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class DocumentAdapter extends BaseAdapter {
	private static final String TAG = DocumentAdapter.class.getSimpleName();
    private Context context = null;
    /**
     * Stays null until setDocuments is called; getCount treats null as empty.
     */
    private ArrayList<DocumentDocsEntity> documents = null;
    
	public DocumentAdapter(Context context) {
		this.context = context;
	}
    
    
    /**
     * The type check runs first, so a folder gets the folder icon whatever its name. Other names
     * are matched case-insensitively by their trailing characters: "Report.DOCX" becomes
     * "report.docx" and gets type_doc. "photo.jpeg" ends in "jpeg", not "jpg", so it falls through
     * to type_unknown.
     */
    private int iconResourceFor(DocumentDocsEntity doc) {
    	if (doc.getType().equals("文件夹")) 
    	    return R.drawable.type_folder;
    	
    	String docName = doc.getDocumentName().toLowerCase();
    	if (docName.endsWith("doc") || docName.endsWith("docx") ||
    			docName.endsWith("dot") || docName.endsWith("dotx")) {
    		return R.drawable.type_doc;
    	} else if (docName.endsWith("ppt") || docName.endsWith("pptx")) {
    		return R.drawable.type_ppt;
    	} else if (docName.endsWith("xls") || docName.endsWith("xlsx")) {
    		return R.drawable.type_xls;
    	} else if (docName.endsWith("pdf")) {
    		return R.drawable.type_pdf;
    	} else if (docName.endsWith("jpg")) {
    		return R.drawable.type_jpg;
    	} else if (docName.endsWith("png")) {
    		return R.drawable.type_png;
    	} else if (docName.endsWith("bmp")) {
    		return R.drawable.type_bmp;
    	} else if (docName.endsWith("gif")) {
    		return R.drawable.type_gif;
    	} else if (docName.endsWith("txt")) {
    		return R.drawable.type_txt;
    	} else if (docName.endsWith("htm") || docName.endsWith("html")) {
    		return R.drawable.type_htm;
    	} else {
    		return R.drawable.type_unknown;
    	}
    }
    
    
	/**
	 * The old list is cleared after being replaced, so other holders of it see it empty. Passing
	 * the same list again skips the clear, which would otherwise wipe the new data.
	 */
	public void setDocuments(ArrayList<DocumentDocsEntity> documents) {
		ArrayList<DocumentDocsEntity> prevDocs = this.documents;		
		this.documents = documents;
		if (prevDocs != null && prevDocs != documents) {
			prevDocs.clear();
		}
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return this.documents == null ? 0 : this.documents.size();
	}


	@Override
	public Object getItem(int position) {
		// Logs every lookup under TAG at debug level.
		Log.d(TAG, "getItem" + position);
		return this.documents.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		DocumentViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.item_document_docs_entity, parent, false);
			
			Resources res = context.getResources();
			// Any orientation other than portrait picks the 1280 design width.
			final boolean isLand = (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
			final int screenWidth = isLand ? 1280 : 720; // 指定的分辨率。
			
			holder = new DocumentViewHolder();
			holder.iconView = (ImageView) v.findViewById(R.id.icon_imageView); 
			ViewUtil.setViewLayout(screenWidth, v, R.id.icon_imageView,
					   120, 120, 0, 0, 0, 0, 20, 20, 20, 20);
			
			holder.docView = (TextView) v.findViewById(R.id.doc_textView);
			// The text is 34 design units, converted to raw pixels so it follows layout scaling
			// and not the system font scale.
			holder.docView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					ViewUtil.scaleToScreen(res, 34, screenWidth));
			ViewUtil.setViewLayout(screenWidth, v, R.id.doc_textView,
					0, 0, 0, 0, 0, 0, 0, 0, 20, 0);
			
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (DocumentViewHolder) convertView.getTag();
		}
		
		
		// Data is rebound on every call, new or recycled, because recycled rows still show their
		// old icon and name.
		DocumentDocsEntity doc = this.documents.get(position);
		// set icon image.
		holder.iconView.setImageResource(iconResourceFor(doc)); 
		// set file name.
		holder.docView.setText(doc.getDocumentName());
		
		
		return v;
	}
	
	public class DocumentViewHolder {
		ImageView iconView;
		TextView docView;
	}


}
