/*
 * A preference dialog that lets the user pick one of three file-name types and, for the third,
 * type a custom name. onBindDialogView fills the static mListItems from string resources for
 * FileNameAdapter to read, checks the row for the current type and remembers that type. Clicking a
 * row sets the type at once and enables the text field only for the third row. Typed text is
 * copied into m_strCustomFileName as it changes, and a negative close restores only the type saved
 * at open. Callers set the type and name before showing the dialog, read them back through the
 * getters, and may add a listener that runs after the base button handling.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 *
 * preference 的 file name图形配置画面
 *
 */
public class FileNameDialog extends DialogPreference {
	 /** 对话框的OK功能，在startup后需要执行的处理对应的事件监听*/
	 private DialogInterface.OnClickListener onClickListener = null;	
	 private EditText m_editText;
	 private ListView m_listView;	 
	 private Context mContext;
	 /**
	  * Static so the static FileNameAdapter can read it; it is rebuilt each time the dialog view
	  * is bound, and the adapter's getCount and getView rely on that.
	  */
	 private static String[] mListItems;  
	 // 文件名类型(0:standard 1:short 2：Custom)
	 private int m_nFileNameType = 0;
	 private String m_strCustomFileName = "";
	 /**
	  * Type captured when the dialog view is bound; onDialogClosed restores it on a negative
	  * result.
	  */
	 private int m_nFileNameTypeOnOpen = 0;
	 public FileNameDialog(Context context, AttributeSet attrs) {  
	        super(context, attrs);  
	        // The layout must contain lvFileNameType and etCustomFileName, which onBindDialogView
	        // looks up.
	        setDialogLayoutResource(R.layout.file_name_dialog);  
	        mContext = context;
	    }  

 	/**
     * Dialog中的List item click监听事件
     */
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    
    @Override  
    public void onItemClick(AdapterView<?> a, View view, int i, long id) {
    	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	    // Row index 2 is the custom type; only it enables the text field and raises the soft
    	    // keyboard. setFocusableInTouchMode(true) is needed because the setFocusable(false)
    	    // used for the other rows also turns off touch-mode focus.
    	    if(i == 2){
    	    	m_editText.setEnabled(true);
    	    	m_editText.setFocusableInTouchMode(true);
    	        if (m_editText.isFocusableInTouchMode()) {
    	        	imm.showSoftInput(m_editText, 0);
    	        }
    	    }else{
    	    	m_editText.setEnabled(false);
    	    	m_editText.setFocusable(false);
    	    	imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
    	    }
        	
        	// Stored at click time, not on OK. Closing with Cancel restores the earlier type in
        	// onDialogClosed.
        	m_nFileNameType = i;
    	}
    };

    @Override
    protected void onBindDialogView(View view) {  
    	super.onBindDialogView(view);    	
       	final ArrayList<String> items = new ArrayList<String>();  
       	items.add(mContext.getResources().getString(R.string.scanner_file_name_long));
       	items.add(mContext.getResources().getString(R.string.scanner_file_name_short));
       	items.add(mContext.getResources().getString(R.string.scanner_file_name_custom));
       	mListItems = new String[items.size()];
       	items.toArray(mListItems);
       	// ListView的处理
        m_listView = (ListView)view.findViewById(R.id.lvFileNameType); 
        // The adapter ignores the layout id passed here and inflates the same single-choice row
        // itself for each position.
        FileNameAdapter scanFileAdapter = new FileNameAdapter(mContext,android.R.layout.simple_list_item_single_choice,mListItems);
        m_listView.setAdapter(scanFileAdapter);
        m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row whose index equals the stored type, so the type must be 0, 1 or 2 when
        // the dialog opens.
        m_listView.setItemChecked(m_nFileNameType, true);
        m_nFileNameTypeOnOpen = m_nFileNameType;
        m_listView.setOnItemClickListener(itemClickListener);
        m_listView.setCacheColorHint(0);
        // 取得Edittext hwnd
        m_editText = (EditText)view.findViewById(R.id.etCustomFileName);
        // 设定Edittext的字符串
        m_editText.setText(m_strCustomFileName);
        //监听Edittext状态
        m_editText.addTextChangedListener(mTextWatcher);
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 

	    // Same enable and keyboard logic as the click listener, applied to the type in effect when
	    // the dialog opens.
	    if(m_nFileNameType == 2){
	    	m_editText.setEnabled(true);
	        m_editText.setFocusableInTouchMode(true);
	        if (m_editText.isFocusableInTouchMode()) {
		        	imm.showSoftInput(m_editText, 0);
		        }
	    }else{
	    	m_editText.setEnabled(false);
	        m_editText.setFocusable(false);
	        imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
	    }
    }  

    /**
     * Edittext变化listerner
     */
    TextWatcher mTextWatcher = new TextWatcher() { 		
			// Holds the sequence seen in beforeTextChanged; afterTextChanged reads it, so it
			// relies on that call coming first.
			private CharSequence temp;  
	        @Override  
	        public void afterTextChanged(Editable arg0) {
	        	// The custom name updates on every edit, so it changes even if the
	        	// dialog is canceled.
	        	m_strCustomFileName = temp.toString();
	        }  
	        @Override  
	        public void beforeTextChanged(CharSequence s, int start, int count,  
	                    int after) {
	             temp = s;
	        }  
	        @Override  
	        public void onTextChanged(CharSequence s, int start, int before,  
	                    int count) {  
	        }  
    };
	 
	 
    /**
     * 设定Dialog中的Button click事件监听
     */
    public void setOnClickListener(DialogInterface.OnClickListener li){
         this.onClickListener = li;
    } 
    
    //~ Methods ----------------------------------------------------------------------------------
    /**
     * Callback when the listener is called.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super.onClick runs first so the base preference records which button was pressed before
        // the caller's listener sees the event.
        super.onClick(dialog, which);
        if (onClickListener != null) {
        	onClickListener.onClick(dialog, which);
        } 
    }
    
    /**
     * 设定文件名类型
     * @param nFileNameType
     */
    public void setFileNameType(int nFileNameType){
    	m_nFileNameType = nFileNameType;
    }
    public int getFileNameType(){
    	return m_nFileNameType;
    }
    
    /**
     * 设定自定义文件名
     * @param strCustomFileName
     */
    public void setCustomFileName(String strCustomFileName){
    	m_strCustomFileName = strCustomFileName;
    }
    public String getCustomFileName(){
    	return m_strCustomFileName;
    }
    @Override
    protected void onDialogClosed(boolean  positiveResult) { 
 		super.onDialogClosed(positiveResult);
 		// Only the type is rolled back here.
 		if (!positiveResult) {
 			m_nFileNameType = m_nFileNameTypeOnOpen;
 		}
 	}
    
    
    public static class FileNameAdapter extends ArrayAdapter<Object>{
    	 private LayoutInflater mInflater;
    	 public FileNameAdapter(Context context,int textViewResourceId, Object[] objects) {
             super(context,textViewResourceId,objects);
             mInflater = LayoutInflater.from(context);
         }
        public int getCount(){
             return (mListItems.length);
        }
         /**
          * Returns the position itself, not the label; labels come from mListItems in getView.
          */
         public Object getItem(int position){
             return position;
        }
         public long getItemId(int position){
             return position;
        }
         //创建视图
         public View getView(int position, View convertView , ViewGroup parent){
             // A new row is inflated on every call, and convertView is not reused.
             View view = mInflater.inflate(android.R.layout.simple_list_item_single_choice, null);
             CheckedTextView checkedTextView = (CheckedTextView)view;
             checkedTextView.setText(mListItems[position]);
             return checkedTextView;
        }
    }
}
